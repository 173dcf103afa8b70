/*
 * Talks to a PINsafe server over HTTP. login and getUserAttribute each build their action-specific
 * XML fields and hand them to post, which wraps them with the agent secret and username, sends the
 * request and parses the reply into a DOM Document; text then reads the Result and Value elements
 * from it. The five settings live in fields that every post reads, so all setters must be called
 * before the first request. The username, password, code, attribute name and secret are passed
 * through escape before they go into the XML.
 */
package com.cylalor.swivelclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Client of the PINsafe authentication server. Each request is an SASRequest XML document with
 * the agent secret, posted to http(s)://server:port/context/AgentXML; the answer is an
 * SASResponse whose Result is PASS or FAIL.
 */
public class SwivelClient {

    /**
     * Unset fields stay null and appear as the text "null" in the URL; ssl defaults to false,
     * which gives plain http.
     */
    private String server;
    private String port;
    private String context;
    private String secret;
    private boolean ssl;

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * Returns whether PINsafe passes the user with this password and one-time code.
     */
    public boolean login(String username, String password, String otc) throws IOException {
        Document answer = post("login", username,
                "<Password>" + escape(password) + "</Password><OTC>" + escape(otc) + "</OTC>");
        // A missing Result element makes text return null, so any answer other than PASS, an
        // absent one included, counts as a failed login.
        return "PASS".equals(text(answer, "Result"));
    }

    /**
     * Returns the value that PINsafe holds for the user's attribute, or null where it has none.
     */
    public String getUserAttribute(String username, String name) {
        try {
            Document answer = post("GetUserAttribute", username,
                    "<Attribute>" + escape(name) + "</Attribute>");
            // Value is read only on PASS; a PASS without a Value element still yields null, and an
            // empty Value yields an empty string.
            return "PASS".equals(text(answer, "Result")) ? text(answer, "Value") : null;
        } catch (IOException e) {
            // The method declares no IOException, so network and parse failures reach the caller
            // wrapped as unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private Document post(String action, String username, String fields) throws IOException {
        String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SASRequest>"
                + "<Version>3.4</Version><Secret>" + escape(secret) + "</Secret>"
                + "<Action>" + action + "</Action><Username>" + escape(username) + "</Username>"
                + fields + "</SASRequest>";
        URL url = new URL((ssl ? "https" : "http") + "://" + server + ":" + port + "/" + context + "/AgentXML");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        // The body is written before the response is read. HttpURLConnection throws IOException
        // here for an error status, and the first catch passes that on unchanged, while parser
        // setup and XML errors are wrapped as IOException.
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("PINsafe answered no SASResponse: " + e, e);
        }
    }

    private static String text(Document document, String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        // Only the first element with this tag anywhere in the document counts, with surrounding
        // whitespace trimmed.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private static String escape(String value) {
        // & is replaced before < so the entity made for < is not escaped a second time;
        // String.valueOf turns null into the text "null". Only element content is built this way,
        // so quotes are left as they are.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;");
    }
}

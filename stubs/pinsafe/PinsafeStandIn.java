/*
 * STAND-IN for the PINsafe authentication server, which is a sign-in server and is not rebuilt
 * here. It answers the portal's SwivelClient on localhost:8080, context "pinsafe", agent secret
 * "secret": a login passes when the secret, the password and the one-time code match a user of
 * users.properties beside this file, and attribute requests are answered from the same file. Its
 * one-time codes are fixed, unlike the real server's. Run it with:
 *     java stubs/pinsafe/PinsafeStandIn.java
 */
package pinsafe;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PinsafeStandIn {

    public static final int PORT = 8080;
    public static final String CONTEXT = "pinsafe";
    public static final String SECRET = "secret";
    public static final String USERS_FILE = "stubs/pinsafe/users.properties";

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : USERS_FILE);
        System.out.println("PINsafe stand-in on http://localhost:" + PORT + "/" + CONTEXT + "/");
    }

    public static HttpServer start(String usersFile) throws IOException {
        Properties users = new Properties();
        try (Reader reader = new FileReader(usersFile, StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/" + CONTEXT + "/AgentXML", exchange -> answer(exchange, users));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Properties users) throws IOException {
        String result = "FAIL";
        String value = "";
        try {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody());
            // user: password, one-time code, email
            String[] user = users.getProperty(String.valueOf(text(request, "Username")), "").split(",");
            if (SECRET.equals(text(request, "Secret")) && user.length == 3) {
                String action = text(request, "Action");
                if ("login".equals(action) && user[0].equals(text(request, "Password"))
                        && user[1].equals(text(request, "OTC"))) {
                    result = "PASS";
                } else if ("GetUserAttribute".equals(action) && "email".equals(text(request, "Attribute"))) {
                    result = "PASS";
                    value = user[2];
                }
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SASResponse><Version>3.4</Version>"
                + "<Result>" + result + "</Result><Value>" + value.replace("&", "&amp;").replace("<", "&lt;")
                + "</Value></SASResponse>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(Document document, String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}

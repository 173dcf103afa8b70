package com.cylalor.authenticationportal.util;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the SAMLRequest parameter that a service provider sends with the user's browser.
 */
public class GoogleSAMLRequestTranslation {

    /**
     * Base64-decodes the SAMLRequest and inflates it where it is deflated (HTTP-Redirect binding);
     * an HTTP-POST request is not deflated and is returned as it is.
     */
    public static String decodeAuthnRequestXML(String encodedRequestXmlString) throws SamlException {
        byte[] decoded;
        try {
            decoded = Base64.getMimeDecoder().decode(encodedRequestXmlString);
        } catch (RuntimeException e) {
            throw new SamlException("SAMLRequest is not Base64: " + encodedRequestXmlString, e);
        }
        Inflater inflater = new Inflater(true);
        inflater.setInput(decoded);
        ByteArrayOutputStream inflated = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && inflater.needsInput()) {
                    throw new DataFormatException("incomplete deflate stream");
                }
                inflated.write(buffer, 0, count);
            }
            return new String(inflated.toByteArray(), StandardCharsets.UTF_8);
        } catch (DataFormatException e) {
            // Not deflated: the HTTP-POST binding sends the XML as it is.
            return new String(decoded, StandardCharsets.UTF_8);
        } finally {
            inflater.end();
        }
    }

    /**
     * Returns the AuthnRequest's ID, Issuer and AssertionConsumerServiceURL, in that order; an
     * absent one is null.
     */
    public static String[] getRequestAttributes(String xmlString) throws SamlException {
        Element authnRequest;
        try {
            authnRequest = new BasicParserPool().parse(new StringReader(xmlString)).getDocumentElement();
        } catch (XMLParserException e) {
            throw new SamlException("SAMLRequest is not XML", e);
        }
        NodeList issuers = authnRequest.getElementsByTagNameNS(SAMLConstants.SAML20_NS, "Issuer");
        return new String[] {
            authnRequest.hasAttribute("ID") ? authnRequest.getAttribute("ID") : null,
            issuers.getLength() > 0 ? issuers.item(0).getTextContent().trim() : null,
            authnRequest.hasAttribute("AssertionConsumerServiceURL")
                    ? authnRequest.getAttribute("AssertionConsumerServiceURL") : null
        };
    }
}

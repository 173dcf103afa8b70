/*
 * Drives the deployed portal end to end. It fetches the two metadata servlets and checks the files
 * they write, then posts SAML AuthnRequests to the sign-in page and ProcessResponseServlet and
 * parses the HTML forms that come back. A PINsafe server from PinsafeStandIn is started once for
 * the whole class, so sign-ins are checked against fixed one-time codes. Helpers send requests
 * (http, encode, authnRequest), pull values out of returned pages (field, formAction), and turn
 * XML into OpenSAML objects and check their signatures (unmarshall, certificate, verify); all of
 * this needs OpenSAML bootstrapped first.
 */
package com.cylalor.authenticationportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import pinsafe.PinsafeStandIn;

/**
 * The portal's jobs through HTTP against the webapp that the build deploys on Jetty, signing in
 * at the PINsafe stand-in.
 */
public class PortalIT {

    /**
     * Besides being the base of every request, this is the entity ID and issuer the portal is
     * expected to report.
     */
    private static final String PORTAL = "http://localhost:8081/AuthenticationPortal";
    /**
     * Relative path, so the tests must run from the project root to find the key and certificate
     * files.
     */
    private static final String WEBAPP = "src/main/webapp";
    private static final String SP = "http://localhost:8082/sp";
    /**
     * The tests expect the portal to hold this as the registered ACS URL for issuer SP.
     */
    private static final String REGISTERED_ACS = "http://localhost:8082/sp/acs";

    /**
     * Shared by all tests and stopped only after the last one.
     */
    private static HttpServer pinsafe;

    @BeforeClass
    public static void startPinsafe() throws Exception {
        // unmarshall looks up unmarshallers in OpenSAML's Configuration, which bootstrap fills, so
        // this must run before any test parses metadata or a response.
        DefaultBootstrap.bootstrap();
        // Listens on localhost port 8080 with users read from the relative users file; sign-in
        // tests fail without it.
        pinsafe = PinsafeStandIn.start(PinsafeStandIn.USERS_FILE);
    }

    @AfterClass
    public static void stopPinsafe() {
        // A zero delay stops the server at once and frees port 8080.
        pinsafe.stop(0);
    }

    @Test
    public void idpMetadataIsWrittenWithIssuerCertificateAndSsoLocation() throws Exception {
        EntityDescriptor metadata = writtenMetadata("/IdpMetaDataOutputServlet", "Metadata successfully written to ");
        assertEquals("http://localhost:8081/AuthenticationPortal", metadata.getEntityID());
        // Selects the SAML 2.0 role descriptor; without it getIDPSSODescriptor gives null and the
        // next line throws.
        IDPSSODescriptor idp = metadata.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
        assertEquals(PORTAL + "/identity_provider.jsp", idp.getSingleSignOnServices().get(0).getLocation());
        // X509Certificate equality compares encoded bytes, so the metadata must embed exactly the
        // certificate in dsacert.pem.
        assertEquals(certificate(WEBAPP + "/WEB-INF/keys/dsacert.pem"),
                KeyInfoHelper.getCertificates(idp.getKeyDescriptors().get(0).getKeyInfo()).get(0));
    }

    @Test
    public void wsMetadataIsSignedWithTheWsCertificate() throws Exception {
        EntityDescriptor metadata = writtenMetadata("/IdpWSMetaDataOutputServlet", "Idp WS-Metadata successfully written to ");
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                metadata.getSignature().getSignatureAlgorithm());
        // WS metadata is checked against Oraclecert.pem, not the dsacert.pem used for the SAML
        // metadata.
        verify(metadata.getSignature(), WEBAPP + "/keys/pinsafe/ssl/Oraclecert.pem");
    }

    @Test
    public void signInPageCarriesSamlRequestAndRelayState() throws Exception {
        // Raw DEFLATE then Base64, as the HTTP-Redirect binding carries it.
        String samlRequest = authnRequest(SP, REGISTERED_ACS, true);
        // Base64 may contain +, / and =, so the value is URL-encoded before it goes into the
        // query.
        String page = http("GET", "/identity_provider.jsp?SAMLRequest=" + encode(samlRequest) + "&RelayState=x", null);
        assertTrue(page, page.contains("action=\"ProcessResponseServlet\""));
        // The page must echo the request unchanged; field undoes the HTML escaping first.
        assertEquals(samlRequest, field(page, "SAMLRequest"));
        assertEquals("x", field(page, "RelayState"));
        assertTrue(page, page.contains("name=\"otc\""));
    }

    @Test
    public void goodSignInPostsSignedResponseForTheUsersEmailToTheAcsUrl() throws Exception {
        String page = signIn(authnRequest(SP, REGISTERED_ACS, true), "1234");
        assertEquals(REGISTERED_ACS, formAction(page));
        // The MIME decoder also accepts Base64 broken into lines.
        Response response = (Response) unmarshall(
                new String(Base64.getMimeDecoder().decode(field(page, "SAMLResponse")), StandardCharsets.UTF_8));
        assertEquals(REGISTERED_ACS, response.getDestination());
        assertEquals(PORTAL, response.getIssuer().getValue());
        Assertion assertion = response.getAssertions().get(0);
        // The name ID must be the email address, not the sign-in name alice.
        assertEquals("alice@example.com", assertion.getSubject().getNameID().getValue());
        assertEquals(SP, assertion.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI());
        // The response is signed with the same certificate that the metadata publishes.
        verify(response.getSignature(), WEBAPP + "/WEB-INF/keys/dsacert.pem");
    }

    @Test
    public void signInWithoutRelayStateStillPostsTheResponse() throws Exception {
        String page = http("POST", "/ProcessResponseServlet", "SAMLRequest=" + encode(authnRequest(SP, REGISTERED_ACS, true))
                + "&username=alice&password=alicepass&otc=1234");
        assertEquals(REGISTERED_ACS, formAction(page));
        // A missing RelayState must still produce the hidden field, with an empty value.
        assertEquals("", field(page, "RelayState"));
    }

    @Test
    public void wrongOneTimeCodeFailsTheSignIn() throws Exception {
        // Only 1234 is expected to pass for alice; 0000 must be refused.
        String page = signIn(authnRequest(SP, REGISTERED_ACS, true), "0000");
        assertTrue(page, page.contains("Login Failed: Invalid user."));
        assertTrue(page, !page.contains("SAMLResponse"));
    }

    @Test
    public void registeredAcsUrlFillsAMissingOneOverridesADifferentOneAndAnUnregisteredIssuerIsRefused() throws Exception {
        // Plain Base64, as the HTTP-POST binding sends it.
        assertEquals(REGISTERED_ACS, formAction(signIn(authnRequest(SP, null, false), "1234")));
        // An ACS URL that differs from the registered one is replaced by the registered URL.
        assertEquals(REGISTERED_ACS, formAction(signIn(authnRequest(SP, "http://elsewhere.example/acs", false), "1234")));
        // An issuer with no registration gets an error page and no response form.
        String page = signIn(authnRequest("http://elsewhere.example/sp", "http://elsewhere.example/acs", false), "1234");
        assertTrue(page, page.contains("Login Failed: Authorisation Error."));
        assertTrue(page, !page.contains("SAMLResponse"));
    }

    /**
     * Fixed credentials alice/alicepass with RelayState x; only the request and one-time code vary
     * between tests.
     */
    private static String signIn(String samlRequest, String otc) throws Exception {
        return http("POST", "/ProcessResponseServlet", "SAMLRequest=" + encode(samlRequest)
                + "&RelayState=x&username=alice&password=alicepass&otc=" + otc);
    }

    /**
     * A minimal AuthnRequest: acsURL null leaves out AssertionConsumerServiceURL, and deflate true
     * applies DEFLATE without a zlib header (nowrap).
     */
    private static String authnRequest(String issuer, String acsURL, boolean deflate) {
        byte[] xml = ("<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " ID=\"_request\" Version=\"2.0\" IssueInstant=\"2026-01-01T00:00:00Z\""
                + (acsURL == null ? "" : " AssertionConsumerServiceURL=\"" + acsURL + "\"")
                + "><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + issuer
                + "</saml:Issuer></samlp:AuthnRequest>").getBytes(StandardCharsets.UTF_8);
        if (deflate) {
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            deflater.setInput(xml);
            deflater.finish();
            // One deflate call is enough because the compressed XML is a few hundred bytes at
            // most; copyOf trims the 4096-byte buffer to the length written.
            byte[] buffer = new byte[4096];
            int length = deflater.deflate(buffer);
            xml = java.util.Arrays.copyOf(buffer, length);
        }
        return Base64.getEncoder().encodeToString(xml);
    }

    private static String http(String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PORTAL + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status is checked first because getInputStream throws on error statuses, and a failed
        // assertion says more.
        assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * For example "a+b=" becomes "a%2Bb%3D", so a form decoder does not turn + into a space.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** GETs the servlet, checks its message and reads the metadata file that the message names. */
    private static EntityDescriptor writtenMetadata(String path, String message) throws Exception {
        String page = http("GET", path, null);
        assertTrue(page, page.startsWith(message));
        // The servlet answers with the message followed by the file path; trim drops the trailing
        // newline. The test therefore has to share a filesystem with the webapp.
        byte[] written = Files.readAllBytes(Paths.get(page.substring(message.length()).trim()));
        return (EntityDescriptor) unmarshall(new String(written, StandardCharsets.UTF_8));
    }

    /**
     * The name attribute must be followed directly by value in exactly this form. &amp; is undone
     * last so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private static String field(String page, String name) {
        Matcher matcher = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&");
    }

    private static String formAction(String page) {
        // Only the first form whose opening tag reads exactly method="post" action=... is matched.
        Matcher matcher = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page);
        assertTrue(page, matcher.find());
        return matcher.group(1);
    }

    private static XMLObject unmarshall(String xml) throws Exception {
        // The unmarshaller is picked by the root element's name, so the root decides the returned
        // type that callers cast to.
        Element element = new BasicParserPool().parse(new StringReader(xml)).getDocumentElement();
        return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    private static X509Certificate certificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * validate throws when the signature does not verify with the certificate's public key, which
     * fails the test; on success nothing is returned.
     */
    private static void verify(Signature signature, String certificatePath) throws Exception {
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(certificate(certificatePath));
        new SignatureValidator(credential).validate(signature);
    }
}

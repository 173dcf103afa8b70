/*
 * Feeds three unreadable SAMLRequest values through decodeAuthnRequestXML and then
 * getRequestAttributes, and requires the chain to end in SamlException for each of them.
 */
package com.cylalor.authenticationportal;

import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.cylalor.authenticationportal.util.GoogleSAMLRequestTranslation;
import com.cylalor.authenticationportal.util.SamlException;

public class GoogleSAMLRequestTranslationTest {

    @Test
    public void unreadableSamlRequestThrowsSamlException() {
        String notXml = Base64.getEncoder().encodeToString("not a request".getBytes(StandardCharsets.UTF_8));
        // The three inputs are null, a string with Base64 padding in the middle, and valid Base64
        // of text that is not XML; any other exception type escapes the catch and errors the test.
        for (String samlRequest : new String[] {null, "abc=d", notXml}) {
            try {
                GoogleSAMLRequestTranslation.getRequestAttributes(
                        GoogleSAMLRequestTranslation.decodeAuthnRequestXML(samlRequest));
                fail("read " + samlRequest);
            } catch (SamlException expected) {
            }
        }
    }
}

/*
 * Builds a SAML 2.0 Response that asserts a signed-in user's identity and signs it with DSA.
 * createSAMLResponse puts one bearer Assertion (subject, audience conditions and authentication
 * statement) inside a Success Response, and every time in it comes from a single instant.
 * signResponse then attaches a Signature that carries the certificate, marshals the Response to
 * DOM and signs that DOM. The two calls must run in that order on the same Response object.
 * createSAMLResponse bootstraps OpenSAML, and the build helper needs that bootstrap for every
 * element it creates.
 */
package com.cylalor.authenticationportal.saml;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509Util;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;

/** Builds and signs the SAML Response that names the signed-in user to the service provider.
 */
public class ResponseGenerator {

    /** Minutes for which the assertion may be used after it is issued. */
    private static final int VALIDITY_MINUTES = 5;

    /** Create a Success Response with one bearer Assertion for the user
     * @param federatedID - the user's email, the NameID of the assertion
     * @param acsURL - assertion consumer service URL of the service provider
     * @param issuer - entity id of the service provider that sent the request, the audience
     * @param certificateIssuer - entity id of the IDP, the issuer of the response
     */
    public Response createSAMLResponse(String federatedID, String acsURL, String issuer,
            String certificateIssuer) throws ConfigurationException {
        // Bootstrapping runs on every call and registers the builders and marshallers that build
        // and the later marshalling look up, so it must come before the first build.
        DefaultBootstrap.bootstrap();
        // One timestamp serves as the issue instants, NotBefore and AuthnInstant, so they are all
        // equal. If now is 10:00:00, both NotOnOrAfter values become 10:05:00.
        DateTime now = new DateTime();

        NameID nameID = build(NameID.DEFAULT_ELEMENT_NAME);
        // With the email format, the service provider reads the value as an email address rather
        // than an opaque identifier.
        nameID.setFormat(NameIDType.EMAIL);
        nameID.setValue(federatedID);

        SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        // Recipient and the Response Destination both hold acsURL, so the service provider can
        // check that the assertion came to its own endpoint.
        confirmationData.setRecipient(acsURL);
        confirmationData.setNotOnOrAfter(now.plusMinutes(VALIDITY_MINUTES));
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        // Bearer confirmation means whoever presents the assertion before NotOnOrAfter is treated
        // as the subject, which is why the window is kept short.
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(confirmationData);

        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameID);
        subject.getSubjectConfirmations().add(confirmation);

        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        // The audience is the requesting service provider's entity id, so only that provider
        // should accept the assertion.
        audience.setAudienceURI(issuer);
        AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        audienceRestriction.getAudiences().add(audience);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now);
        conditions.setNotOnOrAfter(now.plusMinutes(VALIDITY_MINUTES));
        conditions.getAudienceRestrictions().add(audienceRestriction);

        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        // The class ref records that the user authenticated with a password over a protected
        // transport.
        classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
        AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        authnContext.setAuthnContextClassRef(classRef);
        AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(now);
        authnStatement.setAuthnContext(authnContext);

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        // The underscore comes first because an XML ID must not start with a digit, and a random
        // UUID can. The Response below gets its own, separate ID.
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(now);
        // createIssuer is called again for the Response because an XMLObject can be attached to
        // only one parent.
        assertion.setIssuer(createIssuer(certificateIssuer));
        assertion.setSubject(subject);
        assertion.setConditions(conditions);
        assertion.getAuthnStatements().add(authnStatement);

        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(StatusCode.SUCCESS_URI);
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(statusCode);

        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(now);
        response.setDestination(acsURL);
        response.setIssuer(createIssuer(certificateIssuer));
        response.setStatus(status);
        // The Assertion has no Signature of its own, so the signature that signResponse adds to
        // the Response is the only one.
        response.getAssertions().add(assertion);
        return response;
    }

    /** Sign the Response with DSA-SHA1 and exclusive canonicalization, the certificate in its
     * KeyInfo. The Response keeps the signed DOM, so marshalling it again gives the signed XML.
     */
    public Response signResponse(Response response, DSAPublicKey publicKey, DSAPrivateKey privateKey,
            String certificateFilePath) throws Exception {
        // Only the first certificate decoded from the file is used. If the file holds none, next()
        // throws NoSuchElementException.
        X509Certificate certificate = X509Util.decodeCertificate(
                Files.readAllBytes(Paths.get(certificateFilePath))).iterator().next();
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(certificate);
        // The credential holds both keys. The private key signs, and the public key must belong to
        // the certificate for the signature to verify.
        credential.setPublicKey(publicKey);
        credential.setPrivateKey(privateKey);

        KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
        // The certificate goes into KeyInfo so the receiver can see which key to verify with.
        KeyInfoHelper.addCertificate(keyInfo, certificate);

        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        // The DSA algorithm URI must match the DSA private key set on the credential.
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_DSA);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        signature.setKeyInfo(keyInfo);
        // The Signature must be attached before marshalling so that its element is created in the
        // DOM that signObject fills in.
        response.setSignature(signature);

        // The signature is computed over the marshalled DOM.
        Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        // Any change to the Response after this call does not match the signature value now in its
        // DOM.
        Signer.signObject(signature);
        return response;
    }

    /**
     * Each call returns a new Issuer, so the same value can go under both the Assertion and the
     * Response.
     */
    private Issuer createIssuer(String value) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        // T is inferred from the variable that takes the result, so the element name must match
        // that type or a ClassCastException follows. The builder comes from the factory that
        // bootstrap fills.
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }
}

/*
 * Builds SAML 2.0 identity provider metadata with OpenSAML and checks it against the library's
 * metadata schema validator. createMetaData bootstraps the library and reads an X.509 certificate
 * from disk into a signing KeyDescriptor. It combines that with an email NameID format and an
 * HTTP-POST single sign-on endpoint in an IDPSSODescriptor, which becomes the one role of a new
 * EntityDescriptor. validateMetaData uses a validator suite that library bootstrap registers, so
 * bootstrap must have run before it is called.
 */
package com.cylalor.authenticationportal.saml;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.IDPSSODescriptorBuilder;
import org.opensaml.saml2.metadata.impl.KeyDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.NameIDFormatBuilder;
import org.opensaml.saml2.metadata.impl.SingleSignOnServiceBuilder;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;

public class MetaDataGenerator {

    /**
     * Returns normally when the descriptor passes every schema rule in the suite, and throws
     * ValidationException when any rule fails.
     */
    public void validateMetaData(EntityDescriptor entityDescriptor) throws ValidationException{
        ValidatorSuite validatorSuite = Configuration.getValidatorSuite("saml2-metadata-schema-validator");
        validatorSuite.validate(entityDescriptor);
    }

    public EntityDescriptor createMetaData(String webAppRoot, String certificateLocation, String entityID) throws Exception {
        // Bootstrap registers the default builders, marshallers and validator suites, so it must
        // come before any builder or validator lookup; it runs again on every call.
        DefaultBootstrap.bootstrap();

        // Create object to be added to keyDescriptor
        KeyInfoBuilder keyInfoBuilder = new KeyInfoBuilder();
        KeyInfo keyInfo = keyInfoBuilder.buildObject();
        // Add certificate to keyInfo
        KeyInfoHelper.addCertificate(keyInfo, getCertificate(certificateLocation));
        
        // Create object to be added to roleDescriptor
        KeyDescriptorBuilder keyDescriptorBuilder = new KeyDescriptorBuilder();
        KeyDescriptor keyDescriptor = keyDescriptorBuilder.buildObject();
        // SIGNING limits this key to signature checks; no encryption key is published by this
        // method.
        keyDescriptor.setUse(UsageType.SIGNING);
        keyDescriptor.setKeyInfo(keyInfo);
        
        NameIDFormatBuilder nameIdFormatBuilder = new NameIDFormatBuilder();
        NameIDFormat nameIdFormat = nameIdFormatBuilder.buildObject();
        nameIdFormat.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");

        //New build to go into SSO
        SingleSignOnServiceBuilder singleSignOnServiceBuilder = new SingleSignOnServiceBuilder();
        SingleSignOnService singleSignOnService = singleSignOnServiceBuilder.buildObject();
        singleSignOnService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        // The endpoint is plain string concatenation, so webAppRoot "/portal" gives
        // "/portal/identity_provider.jsp"; a trailing slash on webAppRoot would produce a double
        // slash.
        singleSignOnService.setLocation(webAppRoot + "/identity_provider.jsp");
         
        // Create object IDPRoleDescriptor end put it into entity descriptor
        IDPSSODescriptorBuilder iDPSSODescriptorBuilder = new IDPSSODescriptorBuilder();
        IDPSSODescriptor iDPSSODescriptor = iDPSSODescriptorBuilder.buildObject();
        iDPSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
        iDPSSODescriptor.getKeyDescriptors().add(keyDescriptor);
        // Tells service providers that their authentication requests need not be signed.
        iDPSSODescriptor.setWantAuthnRequestsSigned(false);
        // The metadata expires one year after the moment this method runs, so it has to be
        // regenerated before then.
        iDPSSODescriptor.setValidUntil(new DateTime().plusYears(1));
        iDPSSODescriptor.getNameIDFormats().add(nameIdFormat);        
        iDPSSODescriptor.getSingleSignOnServices().add(singleSignOnService);
        iDPSSODescriptor.setErrorURL(webAppRoot + "/error.html");

        // Create Entity Descriptor object
        EntityDescriptorBuilder entityDescriptorBuilder = new EntityDescriptorBuilder();
        EntityDescriptor entityDescriptor = entityDescriptorBuilder.buildObject();
        // entityID is stored as given, with no checks; validateMetaData is where a missing value
        // would be reported.
        entityDescriptor.setEntityID(entityID);
        entityDescriptor.getRoleDescriptors().add(iDPSSODescriptor);
      
        return entityDescriptor;
    }

    // Helper function to get the certificate from a file location
    private X509Certificate getCertificate(String location) throws Exception{
        // The file may hold one DER or PEM encoded certificate; a missing file raises
        // FileNotFoundException to the caller.
        InputStream inStream = new FileInputStream(location);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);
        inStream.close();
        return cert;
    }

}

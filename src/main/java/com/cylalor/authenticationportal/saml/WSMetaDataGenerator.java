/*
 * Builds SAML 2.0 identity provider metadata with OpenSAML and prepares an XML signature for it.
 * createMetaData creates each element through createSAMLObject, which finds the library builder by
 * reflection. Each credential pairs a public certificate file with a PKCS#8 RSA private key file;
 * both files are read again for every credential built. The credentials feed KeyInfo generation
 * for the key descriptors and the Signature attached to the EntityDescriptor. The method also sets
 * SHA-256 as the reference digest in the global security configuration, which affects later code
 * that reads that configuration. Nothing here computes the signature value; that requires
 * marshalling the descriptor and signing it afterward.
 */
package com.cylalor.authenticationportal.saml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;

/** This class creates to object relating to the SAML metadata specification and allows validations on that sepcification
 */
public class WSMetaDataGenerator {

    /**
     * Digest algorithm URI that createMetaData writes into the global security configuration.
     */
    public static String ALGO_ID_DIGEST_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

    /** Validate the metaData and throw a exception if its not valid
     */
    public void validateMetaData(EntityDescriptor entityDescriptor) throws ValidationException{
        ValidatorSuite validatorSuite = Configuration.getValidatorSuite("saml2-metadata-schema-validator");
        validatorSuite.validate(entityDescriptor);
    }
    /** Create Metadata object according to SAML specifications
     * @param webAppRoot - root of the website absoluate path
     * @param pubCertLoc - public certificate location, inc filename
     * @param privCertLoc - PKCS#8 private key location, inc filename
     * @param entityID - entity id of the IDP
     * @return info object to be used as metadata
     */
    public EntityDescriptor createMetaData(String webAppRoot, String pubCertLoc, String privCertLoc, String entityID) throws Exception {
        // Bootstrap fills the builder factory that createSAMLObject reads, so it has to run before
        // the first element is created.
        DefaultBootstrap.bootstrap();
        
        EntityDescriptor entityDescriptor = createSAMLObject(EntityDescriptor.class);
        entityDescriptor.setEntityID(entityID);
        // hardcoded id for the entity descriptor
        entityDescriptor.setID("_8136feb2-2c2d-4ef7-af2f-8bc0dbb4016f");

        IDPSSODescriptor iDPSSODescriptor = createSAMLObject(IDPSSODescriptor.class);
        // Service providers may send unsigned authentication requests.
        iDPSSODescriptor.setWantAuthnRequestsSigned(false);

        KeyInfoGenerator keyInfoGen;
        X509KeyInfoGeneratorFactory keyInfFac = new X509KeyInfoGeneratorFactory();
        // Without this flag the generated KeyInfo would not include the certificate itself; with
        // it, the certificate is emitted as X509Data.
        keyInfFac.setEmitEntityCertificate(true);
        // One generator is reused for both KeyInfo elements below.
        keyInfoGen = keyInfFac.newInstance();

           // create the KeyDescriptor to hold key material/info
        KeyDescriptor endKeyDesc = createSAMLObject(KeyDescriptor.class);
        
        endKeyDesc.setUse(UsageType.ENCRYPTION);
    		// generate the KeyInfo from the actual certificate/key
        try {
            endKeyDesc.setKeyInfo(keyInfoGen.generate(getCredential(getCertificate(pubCertLoc), getPrivateKey(privCertLoc))));
        } catch (SecurityException e) {
            throw new Exception(e.toString());
        }
        KeyDescriptor signKeyDesc = createSAMLObject(KeyDescriptor.class);
        
        signKeyDesc.setUse(UsageType.SIGNING);
    		// generate the KeyInfo from the actual certificate/key
        try {
            // Any checked exception from generate leaves through the method's throws Exception;
            // this catch only turns java.lang.SecurityException into a plain Exception that
            // carries its toString text.
            signKeyDesc.setKeyInfo(keyInfoGen.generate(getCredential(getCertificate(pubCertLoc), getPrivateKey(privCertLoc))));
        } catch (SecurityException e) {
            throw new Exception(e.toString());
        }
        iDPSSODescriptor.getKeyDescriptors().add(signKeyDesc);  

        NameIDFormat nameIdFormat = createSAMLObject(NameIDFormat.class);
        nameIdFormat.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");

        //New build to go into SSO
        SingleSignOnService singleSignOnService = createSAMLObject(SingleSignOnService.class);
        singleSignOnService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        // Concatenation only, so webAppRoot "/portal" yields "/portal/identity_provider.jsp".
        singleSignOnService.setLocation(webAppRoot + "/identity_provider.jsp");

        // Fill in the IDP role descriptor and put it into entity descriptor
        iDPSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
        // Metadata validity ends one year after this call.
        iDPSSODescriptor.setValidUntil(new DateTime().plusYears(1));
        iDPSSODescriptor.getNameIDFormats().add(nameIdFormat);
        iDPSSODescriptor.getSingleSignOnServices().add(singleSignOnService);
        iDPSSODescriptor.setErrorURL(webAppRoot + "/error.html");

        entityDescriptor.getRoleDescriptors().add(iDPSSODescriptor);
        BasicSecurityConfiguration sec =
            (BasicSecurityConfiguration) Configuration.getGlobalSecurityConfiguration();
        // This changes the shared global configuration, not just this signature, so every later
        // signing setup that reads it gets SHA-256 reference digests.
        sec.setSignatureReferenceDigestMethod( ALGO_ID_DIGEST_SHA256 );

        Signature sig = getSignature();

       // create a Credential for signing
       Credential cred = getCredential(getCertificate(pubCertLoc), getPrivateKey(privCertLoc));
       sig.setSigningCredential(cred);

       
       Credential signingCred = sig.getSigningCredential();
       try {
              // OpenSAML completes the Signature's parameters from sec and the signing credential;
              // the algorithm and canonicalization already set in getSignature are passed in with
              // it.
              SecurityHelper.prepareSignatureParams(sig, signingCred, sec, null);
        } catch (SecurityException e) {
                throw new Exception(e.toString());
        }
       // Attaching the signature makes the descriptor signable, but the signature value stays
       // empty until the marshalled element is signed.
       entityDescriptor.setSignature(sig);

       return entityDescriptor;
    }  
    
    /**
     * Reads the static DEFAULT_ELEMENT_NAME QName from clazz by reflection, then looks up the
     * builder registered for it and builds the element. For example, EntityDescriptor.class gives
     * the EntityDescriptor element name and its builder. getDeclaredField only sees fields
     * declared on clazz itself, so clazz must declare the constant directly. If no builder is
     * registered for the name, for example before bootstrap, getBuilder returns null and the call
     * ends in a NullPointerException.
     */
    public static <T> T createSAMLObject(Class<T> clazz) throws Exception {
        XMLObjectBuilderFactory fac = Configuration.getBuilderFactory();
        QName qName;
        try {
            qName = (QName) clazz.getDeclaredField("DEFAULT_ELEMENT_NAME").get(null);
            T object = (T) fac.getBuilder(qName).buildObject(qName);
            return object;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new Exception(e.toString());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Exception(e.toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new Exception(e.toString());
        }catch (SecurityException e) {
            e.printStackTrace();
            throw new Exception(e.toString());
        }
    }

    private Signature getSignature() throws CertificateEncodingException, Exception {
        Signature sig = createSAMLObject(Signature.class );
        // Signs with RSA over SHA-256 and uses exclusive XML canonicalization.
        sig.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        sig.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
        return sig;
    }

    // Helper function to get the certificate from a file location
    private X509Certificate getCertificate(String location) throws Exception{
        // The file may hold one DER or PEM encoded certificate.
        InputStream inStream = new FileInputStream(location);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);
        inStream.close();
        return cert;
    }

    private PrivateKey getPrivateKey(String location) throws Exception{
        BufferedInputStream bis = null ;
        File privKeyFile = new File(location);
        try {
            bis = new BufferedInputStream(new FileInputStream(privKeyFile));
        } catch (FileNotFoundException e) {
            // Reports the path in the message and keeps the original exception as the cause.
            throw new Exception("Could not locate keyfile at '" +location+ "'", e);
        }
        // The buffer is sized to the file length; the int cast only holds for files under 2 GB.
        byte[] privKeyBytes = new byte[(int) privKeyFile.length()];
        bis.read(privKeyBytes);
        bis.close();
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The bytes must be an unencrypted DER PKCS#8 key; PEM text or other key formats make
        // generatePrivate throw InvalidKeySpecException.
        KeySpec ks = new PKCS8EncodedKeySpec(privKeyBytes);
        PrivateKey privKey = keyFactory.generatePrivate(ks);

        return privKey;
    }

    private Credential getCredential(X509Certificate pubCert, PrivateKey pk) {
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(pubCert);
        credential.setPrivateKey(pk);
        return credential;
    }
}

package com.cylalor.authenticationportal.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Reads the IdP's key pair from DER files.
 */
public class Util {

    /**
     * Expects a DER X.509 (SubjectPublicKeyInfo) public key of the given algorithm.
     */
    public static PublicKey getPublicKey(String location, String algorithm) throws Exception {
        byte[] pubKeyBytes = Files.readAllBytes(Paths.get(location));
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(pubKeyBytes));
    }

    /**
     * Expects an unencrypted DER PKCS#8 private key of the given algorithm.
     */
    public static PrivateKey getPrivateKey(String location, String algorithm) throws Exception {
        byte[] privKeyBytes = Files.readAllBytes(Paths.get(location));
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(privKeyBytes));
    }
}

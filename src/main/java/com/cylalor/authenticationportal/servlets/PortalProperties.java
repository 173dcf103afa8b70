/*
 * Reads portal settings from an XML properties file into public fields, and each field keeps its
 * default when its key is absent. The parsed table sits in a static field, so every instance sees
 * the table from the most recent successful load. A failed load leaves the earlier table in place,
 * and the fields are filled from that.
 */
package com.cylalor.authenticationportal.servlets;

import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

/**
 * This is the property parser for the consolidate portal.
 */
public class PortalProperties extends HttpServlet {
    /**
     * The table is static and is replaced as a whole on each successful load, never edited in
     * place.
     */
    private static Properties properties = new Properties();


    public String serviceProviderEndpointURL = "";
    /** audience */
    public String audience = "";

    /** issuer */
    public String certificateIssuer = "";

    public String publicKeyFilePath = "";

    public String privateKeyFilePath = "";

    public String certificateFilePath = "";

    public String pinsafeServer = "localhost";               

    public int pinsafePort = 8080;

    public String pinsafeContext = "pinsafe";

    public String pinsafeSecret = "secret";

    public boolean pinsafeSSL = false;

    public Properties getProperties() {
        return properties;
    }

    /**
     * With no argument, the settings path is taken from the servlet context.
     */
    public PortalProperties() {
        this(null);
    }
    
    
    public PortalProperties(String filename) {
        try {
            if (filename==null) {
                filename = getServletContext().getRealPath("/WEB-INF/settings.xml");
            }
            FileInputStream is = new FileInputStream(filename);
            try {
                // Loaded apart, so that readers never see a half-loaded table
                Properties loaded = new Properties();
                loaded.loadFromXML(is);
                // The table is swapped in only after loadFromXML has finished, so a parse error
                // leaves the old one untouched.
                properties = loaded;
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // A missing or unreadable file is only logged, and the fields below are then read from
            // whatever table is already loaded.
            System.out.println("Exception in PortalProperties when getting properties file:" + e);
        } 

        String param = null;
        param = properties.getProperty("serviceProviderEndpointURL");
        serviceProviderEndpointURL = (param == null ? serviceProviderEndpointURL: param);

        param = properties.getProperty("audience");
        audience = (param == null ? audience: param);

        param = properties.getProperty("certificateIssuer");
        certificateIssuer = (param == null ? certificateIssuer: param);

        param = properties.getProperty("certificateFilePath");
        certificateFilePath = (param == null ? certificateFilePath: param);

        param = properties.getProperty("publicKeyFilePath");
        publicKeyFilePath = (param == null ? publicKeyFilePath: param);

        param = properties.getProperty("privateKeyFilePath");
        privateKeyFilePath = (param == null ? privateKeyFilePath: param);

        // These keys are all lower case ("pinsafeserver", "pinsafeport" and the rest), unlike the
        // field names.
        param = properties.getProperty("pinsafeserver");
        pinsafeServer = (param == null ? pinsafeServer: param);

        param = properties.getProperty("pinsafecontext");
        pinsafeContext = (param == null ? pinsafeContext: param);

        param = properties.getProperty("pinsafesecret");
        pinsafeSecret = (param == null ? pinsafeSecret: param);
        
        try {
            param = properties.getProperty("pinsafeport");
            // A value that is not an integer, such as "80a", falls back to 8080. A missing key
            // keeps the current default, which is also 8080.
            pinsafePort = (param == null ? pinsafePort: Integer.parseInt(param));
        } catch (NumberFormatException nfe) {
            pinsafePort = 8080;  // default
        }
        
        param = properties.getProperty("pinsafessl");
        // Only "true" in any letter case turns SSL on. Any other value present, such as "yes",
        // turns it off.
        pinsafeSSL = (param == null ? pinsafeSSL: param.equalsIgnoreCase("true"));

    }
}

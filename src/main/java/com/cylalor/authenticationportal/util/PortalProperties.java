/*
 * Reads portal settings and user-facing messages from an XML properties file into public fields.
 * Every field except pinsafePort keeps its default when its key is absent. The parsed table is
 * held in a static field, so all instances share the most recently loaded table, and getProperties
 * exposes it for lookups by key, such as the URL registered for an issuer. The constructor loads
 * the file first and then copies each key into its field.
 */
package com.cylalor.authenticationportal.util;

import java.io.FileInputStream;
import java.util.Properties;

public class PortalProperties{
    /**
     * The table is static and is replaced only by a complete, successful load, so a failed load
     * leaves the last good table to all instances.
     */
    private static Properties properties = new Properties();

    public Properties getProperties()
    {
        return properties;
    }
    
    //Attribute
    public String serviceProviderEndpointURL = "";
    public String audience = "";
    public String certificateIssuer = "";
    public String publicKeyFilePath = "";
    public String privateKeyFilePath = "";
    public String certificateFilePath = "";
    public String metaDataOutputFilePath = "";
    public String pinsafeServer = "localhost"; //Default
    /**
     * Unlike the other fields, the port has no default: it is null whenever the key "pinsafeport"
     * is missing.
     */
    public String pinsafePort = "";
    public String pinsafeContext = "pinsafe"; //Default is pinsafe
    public String pinsafeSecret = "secret"; //Default is secret
    public boolean pinsafeSSL = false; //Default
    //User feedback messages
    public String messageLoginFailedInvalidUser = "Login Failed: Invalid user.";
    /**
     * The message fields have built-in defaults that the file can override key by key.
     */
    public String messageLoginFailedAuthorisationError = "Login Failed: Authorisation Error.";
    public String messageMetadataWritten = "Metadata successfully written to ";
    public String messageMetadataFailed = "Metadata failed to write to ";
   
    public PortalProperties() {
        // The no-argument form passes null as the filename, and that reaches the file open.
        this(null);
    }
        
    public PortalProperties(String filename)
    {
       try
       {
           // Logging the path helps when the relative path resolves to a location that does not
           // exist.
           System.out.println("Attempting to load properties file:"+filename);
           FileInputStream is=new FileInputStream(filename);
           try
           {
               // Loaded apart, so that readers never see a half-loaded table
               Properties loaded = new Properties();
               loaded.loadFromXML(is);
               // The new table replaces the shared one only after parsing has succeeded.
               properties = loaded;
           }
           finally
           {
               is.close();
           }
       }
       catch (Exception e)
       {
           // Any failure to open or parse the file is caught here, and the fields are then filled
           // from the table already loaded, which is empty if nothing has loaded before.
           System.out.println("Exception in PortalProperties when getting properties file:"+e);
           System.out.println("Using default properties");
       }
       
       String param = null;
       // Each line below reads one key and keeps the field's current value when that key is
       // missing. Keys for the pinsafe settings are lower case, such as "pinsafeserver".
       param = properties.getProperty("serviceProviderEndpointURL"); serviceProviderEndpointURL = param==null ? serviceProviderEndpointURL : param;
       param = properties.getProperty("audience"); audience = param==null ? audience : param;
       param = properties.getProperty("certificateIssuer"); certificateIssuer = param==null ? certificateIssuer : param;
       param = properties.getProperty("certificateFilePath"); certificateFilePath = param==null ? certificateFilePath : param;
       param = properties.getProperty("publicKeyFilePath"); publicKeyFilePath = param==null ? publicKeyFilePath : param;
       param = properties.getProperty("privateKeyFilePath"); privateKeyFilePath = param==null ? privateKeyFilePath : param;
       param = properties.getProperty("pinsafeserver"); pinsafeServer = param==null ? pinsafeServer : param;
       param = properties.getProperty("pinsafecontext"); pinsafeContext = param==null ? pinsafeContext : param;
       param = properties.getProperty("pinsafesecret"); pinsafeSecret = param==null ? pinsafeSecret : param;
       param = properties.getProperty("metaDataOutputFilePath"); metaDataOutputFilePath = param==null ? metaDataOutputFilePath : param;
       // The port is copied without a null check, so a missing key replaces the field with null.
       param = properties.getProperty("pinsafeport"); pinsafePort = param;
       param = properties.getProperty("messageLoginFailedInvalidUser"); messageLoginFailedInvalidUser = param==null ? messageLoginFailedInvalidUser : param;
       param = properties.getProperty("messageLoginFailedAuthorisationError"); messageLoginFailedAuthorisationError = param==null ? messageLoginFailedAuthorisationError : param;
       param = properties.getProperty("messageMetadataWritten"); messageMetadataWritten = param==null ? messageMetadataWritten : param;
       param = properties.getProperty("messageMetadataFailed"); messageMetadataFailed = param==null ? messageMetadataFailed : param;
       // Only "true" in any letter case enables SSL, and any other value present disables it.
       param = properties.getProperty("pinsafessl"); pinsafeSSL = param==null ? pinsafeSSL : param.equalsIgnoreCase("true");
    }
}

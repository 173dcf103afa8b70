package com.cylalor.authenticationportal.servlets;

import com.cylalor.authenticationportal.saml.ResponseGenerator;
import com.cylalor.authenticationportal.util.SamlException;
import com.cylalor.authenticationportal.util.Util;
import com.cylalor.swivelclient.SwivelClient;

import java.io.IOException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.impl.ResponseMarshaller;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Process pinsafe login response.
 */
public class ProcessResponseServlet extends HttpServlet {
    private PortalProperties props = null;
    private Response response;
    private SwivelClient swivelClient;
    
    public void init() throws ServletException {
        super.init();
        props = new PortalProperties(getServletContext().getRealPath("/WEB-INF/settings.xml"));
    }
    
    private SwivelClient createSwivelClient() {
        SwivelClient sc = new SwivelClient();
        sc.setContext(props.pinsafeContext);
        sc.setPort(props.pinsafePort);
        sc.setSecret(props.pinsafeSecret);
        sc.setServer(props.pinsafeServer);
        sc.setSSL(props.pinsafeSSL);
        return sc;
    }
    
    /**
     * Create Swivel SAML Response
     * @param acsURL
     * @param username
     * @param issuer
     * @return SAML response
     * @throws ConfigurationException
     * @throws MarshallingException
     */
    private String createSwivelSAMLResponse(String acsURL, String username, String issuer)
            throws ConfigurationException,MarshallingException {

        // get swivel user attribute
        String federatedID = swivelClient.getUserAttribute(username,"email");
        
        response = new ResponseGenerator().createSAMLResponse(federatedID,acsURL, issuer, props.certificateIssuer);
        Element element = new ResponseMarshaller().marshall(response);
        String responseString = XMLHelper.prettyPrintXML(element);
        return responseString;
    }

    /**
     * Sign the SAML response
     * @param publicKey
     * @param privateKey
     * @param certificateFilePath
     * @return signed response
     * @throws Exception
     */
    private String signSwivelSAMLResponse(DSAPublicKey publicKey,
            DSAPrivateKey privateKey,String certificateFilePath) throws Exception {
        
        response = new ResponseGenerator().signResponse(response,publicKey,privateKey,certificateFilePath);
        Element element = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        String responseString = XMLHelper.nodeToString(element);
        return responseString;
    }

    public void doPost(HttpServletRequest request,HttpServletResponse response)
            throws ServletException,IOException {
        String issuer = Util.extractIssuerString(request.getParameter("SAMLRequest"));
        String acsURL = Util.extractAssertionConsumerServiceURL(request.getParameter("SAMLRequest"));
        
        if (acsURL==null) {
            System.out.println("getting from properties");
            acsURL=props.getProperties().getProperty(issuer);
        } else if (issuer != null) {
            String registeredURL = props.getProperties().getProperty(issuer);
            if (registeredURL != null && !registeredURL.equals(acsURL)) {
                acsURL = registeredURL;
            }
        }

        //
        // Validate credentials and one-time code provided by user
        // on swivel server
        //
        swivelClient = createSwivelClient();
        try {
            String username = request.getParameter("username");
            String password = request.getParameter("password");
            String otc = request.getParameter("otc");

            if (swivelClient.login(username,password,otc)) {
                String publicKeyFilePath = getServletContext().getRealPath(props.publicKeyFilePath);
                String privateKeyFilePath = getServletContext().getRealPath(props.privateKeyFilePath);
                String certificateFilePath = getServletContext().getRealPath(props.certificateFilePath);

                DSAPublicKey publicKey = (DSAPublicKey)Util.getPublicKey(publicKeyFilePath,"DSA");
                DSAPrivateKey privateKey = (DSAPrivateKey)Util.getPrivateKey(privateKeyFilePath,"DSA");

                createSwivelSAMLResponse(acsURL, username, issuer);
                String samlResponseString = signSwivelSAMLResponse(publicKey,privateKey,certificateFilePath);
                System.out.println("samlResponseString created");

                request.setAttribute("samlResponse",Base64.encodeBytes(samlResponseString.getBytes()));  

                request.setAttribute("recipitantURL",acsURL);
            } else {
                request.setAttribute("error","Login Failed: Invalid user.");
            }
        } catch (SamlException e) {
            e.printStackTrace();
            request.setAttribute("error",e.getMessage());
        } catch (ConfigurationException e) {
            e.printStackTrace();
            request.setAttribute("error",e.getMessage());
        } catch (MarshallingException e) {
            e.printStackTrace();
            request.setAttribute("error",e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("error",e.getMessage());
        }

        request.getRequestDispatcher("identity_provider.jsp").include(request,response);
    }
}

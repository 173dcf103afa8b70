package com.cylalor.authenticationportal.servlets;

import com.cylalor.authenticationportal.saml.ResponseGenerator;
import com.cylalor.authenticationportal.util.GoogleSAMLRequestTranslation;
import com.cylalor.authenticationportal.util.PortalProperties;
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
 *         Servlet implementation class ProcessResponseServlet
 */
public class ProcessResponseServlet extends HttpServlet {

	private PortalProperties props = null;
	private Response response;
	private SwivelClient swivelClient;

	/**
	 * @see GenericServlet#init()
	 */
	@Override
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

	private String createSwivelSAMLResponse(String acsURL, String username,
			String issuer) throws ConfigurationException, MarshallingException {
		String federatedID = swivelClient.getUserAttribute(username, "email");
		response = new ResponseGenerator().createSAMLResponse(
				federatedID, acsURL, issuer, props.certificateIssuer);
		Element element = new ResponseMarshaller().marshall(response);
		String responseString = XMLHelper.prettyPrintXML(element);
		return responseString;

	}

	private String signSwivelSAMLResponse(DSAPublicKey publicKey,
			DSAPrivateKey privateKey, String certificateFilePath)
			throws Exception {
		response = new ResponseGenerator().signResponse(response, publicKey,
				privateKey, certificateFilePath);
        // marshall and set response
        Element element =  Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        String responseString = XMLHelper.nodeToString(element);
		return responseString;
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Retrieve the SAMLRequest and the RelayState
		String SAMLRequest = request.getParameter("SAMLRequest");
		String relayState = request.getParameter("RelayState");

		// Decode the base64 encoded SAMLRequest's XML String
		String requestXmlString = "";
		String[] requestAttributes = null;
		String issuer = null;
		String acsURL = null;
		try {
			requestXmlString = GoogleSAMLRequestTranslation
					.decodeAuthnRequestXML(SAMLRequest);

			// Parse the decoded XML String to get the value of the atributes
			requestAttributes = GoogleSAMLRequestTranslation
					.getRequestAttributes(requestXmlString);

			// Retrieve the Issuer's value
			issuer = requestAttributes[1];

			// Retrieve the ACSURL's value
			acsURL = requestAttributes[2];
		} catch (SamlException e) {
			e.printStackTrace();
		}

        // Only an issuer registered in the settings gets a response, and only at its registered URL
        if (issuer == null) {
            acsURL = null;
        } else if (acsURL==null) {
            System.out.println("getting from properties");
            acsURL=props.getProperties().getProperty(issuer);
        } else {
            String registeredURL = props.getProperties().getProperty(issuer);
            if (!acsURL.equals(registeredURL)) {
                acsURL = registeredURL;
            }
        }

		swivelClient = createSwivelClient();

		try {

			// Retrieve the username, password and one-time code
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			String otc = request.getParameter("otc");

			if (acsURL == null)
				throw new SamlException(props.messageLoginFailedAuthorisationError, null);

			// Attempt to login using the swivelClient
			if (swivelClient.login(username, password, otc)) {

				// Construct the paths to the private key file,
				// public key file and certificate file.
				String publicKeyFilePath = getServletContext().getRealPath(
						props.publicKeyFilePath);
				String privateKeyFilePath = getServletContext().getRealPath(
						props.privateKeyFilePath);
				String certificateFilePath = getServletContext().getRealPath(
						props.certificateFilePath);

				// Get the public key from the public key file
				DSAPublicKey publicKey = (DSAPublicKey) Util.getPublicKey(
						publicKeyFilePath, "DSA");

				// Get the private key from the private key file
				DSAPrivateKey privateKey = (DSAPrivateKey) Util.getPrivateKey(
						privateKeyFilePath, "DSA");

				// One request at a time: the response field is shared by all requests.
				String samlResponseString;
				synchronized (this) {
					// Create a response to a SAMLRequest
					createSwivelSAMLResponse(acsURL, username, issuer);

					// Sign it with the given private/public key pair.
					samlResponseString = signSwivelSAMLResponse(publicKey,
							privateKey, certificateFilePath);
				}

				// Set attributes
				request.setAttribute("samlResponse", Base64
						.encodeBytes(samlResponseString.getBytes()));
				if (relayState != null)
					request.setAttribute("RelayState", Base64
							.encodeBytes(relayState.getBytes()));
				request.setAttribute("recipitantURL", acsURL);
			} else
				request.setAttribute("error", "Login Failed: Invalid user.");
		} catch (SamlException e) {
			e.printStackTrace();
			request.setAttribute("error", e.getMessage());
		} catch (org.opensaml.xml.ConfigurationException e) {
			e.printStackTrace();
			request.setAttribute("error", e.getMessage());
		}
		catch (org.opensaml.xml.io.MarshallingException e) {
			e.printStackTrace();
			request.setAttribute("error", e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("error", e.getMessage());
		}
		response.setContentType("text/html;charset=utf-8");
		request.getRequestDispatcher("identity_provider.jsp").include(request,
				response);
	}
}

package com.cylalor.authenticationportal.servlets;

import com.cylalor.authenticationportal.saml.WSMetaDataGenerator;
import com.cylalor.authenticationportal.util.PortalProperties;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.impl.EntityDescriptorMarshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Servlet implementation class IdpWSMetaDataOutputServlet
 */
public class IdpWSMetaDataOutputServlet extends HttpServlet {

	private static final String GENERATED_IDP_METADATA_FILENAME = "generatedIdPWS-Metadata.xml";
    PortalProperties props = null;

	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public IdpWSMetaDataOutputServlet() {
		super();
	}

	/**
	 * @see GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		props = new PortalProperties(getServletContext().getRealPath("/WEB-INF/settings.xml"));
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		try {
			// Get the base of the web app - this will be needed for the unique
			// AuthenticationPortal serviceURL and the unique redirectURL to
			// access it
			String servletURL = request.getRequestURL().toString();
			String webAppRoot = servletURL.substring(0,
					servletURL.lastIndexOf("/"));

            String certificatePath = "/keys/pinsafe/ssl/Oraclecert.pem";
            String keyPath = "/keys/pinsafe/ssl/rsaprivkey.der";
			
			// Generate the required Metadata for the Identity Provider
            WSMetaDataGenerator metaDataGenerator = new WSMetaDataGenerator();
			EntityDescriptor metaData = metaDataGenerator.createMetaData(
                webAppRoot, 
                getServletContext().getRealPath(certificatePath), 
                getServletContext().getRealPath(keyPath),
                "http://idp-host.example:8081/AuthenticationPortal" 
            );

			// Validate the metadata
			metaDataGenerator.validateMetaData(metaData);

			// Output the metadata to file
			String fileFilePath = outputToFile(metaData);

			// Feedback the result to the user
			feedbackResultToUser(response, fileFilePath);

		} catch (Exception e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					props.messageMetadataFailed + getServletContext().getRealPath(GENERATED_IDP_METADATA_FILENAME));
		}
	}

	/** 
	 * Converts the generated metaData to an XML String 
	 * in a user readable format and outputs the result to a file. 
	 * Returns the full filepath where the file was saved. 
	 * @param entityDescriptor 
	 * @return 
	 * @throws MarshallingException 
	 * @throws IOException 
	 */
    private String outputToFile(EntityDescriptor entityDescriptor) throws MarshallingException, IOException { 
                        // Get an EntityDescriptorMarshaller for the EntityDescriptor 
            EntityDescriptorMarshaller marshaller = new EntityDescriptorMarshaller(); 

            Element el = marshaller.marshall(entityDescriptor);
            Signature sig = entityDescriptor.getSignature();
            try {
                  Signer.signObject(sig);
            }
            catch (Exception e) {}
 
            // Get the xml of the metaData in a user readable format 
            String metaDataString = XMLHelper.nodeToString(el); 
 
            // Create an output file and get its filepath 
            String fullFilePath = getServletContext().getRealPath( 
            		GENERATED_IDP_METADATA_FILENAME); 
            FileWriter fstream; 
 
                        fstream = new FileWriter(fullFilePath); 
 
                        // Create a writer for the file 
            BufferedWriter writerOut = new BufferedWriter(fstream); 
 
            // Write the metaData to the file 
            writerOut.write(metaDataString); 
 
            // Close the writer 
            writerOut.close(); 
 
            // Return the full filepath where the metaData was written to 
            return fullFilePath; 
    } 

    /** 
	 * Feedback the result to the user 
	 * @param response 
	 * @param outputFilePath 
	 * @throws IOException 
	 */
    void feedbackResultToUser(HttpServletResponse response, 
                    String outputFilePath) throws IOException { 
            // Create a writer to output to the screen 
            PrintWriter responseWriterOut = response.getWriter(); 
 
            // Output the result to the screen. 
			responseWriterOut
					.println("Idp WS-Metadata successfully written to "
							+ outputFilePath);
                        responseWriterOut.close(); 
    } 

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		doGet(request, response);
	}
}

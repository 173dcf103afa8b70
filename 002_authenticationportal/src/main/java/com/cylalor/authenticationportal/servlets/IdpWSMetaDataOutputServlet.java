package com.cylalor.authenticationportal.servlets;

import com.cylalor.authenticationportal.saml.WSMetaDataGenerator;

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

public class IdpWSMetaDataOutputServlet extends HttpServlet {
    private static final String GENERATED_IDP_METADATA_FILENAME = "generatedIdPWS-Metadata.xml";
    PortalProperties props = new PortalProperties();
    private static final long serialVersionUID = 1L;

    public void init()throws ServletException {
        super.init();
    }

    protected void doGet(HttpServletRequest request,HttpServletResponse response)
            throws ServletException,IOException {

        try {
            String servletURL = request.getRequestURL().toString();
            String webAppRoot = servletURL.substring(0,servletURL.lastIndexOf("/"));
            String certificatePath = "/keys/pinsafe/ssl/Oraclecert.pem";
            String keyPath = "/keys/pinsafe/ssl/rsaprivkey.der";

            WSMetaDataGenerator metaDataGenerator = new WSMetaDataGenerator();
            EntityDescriptor metadata =
                metaDataGenerator.createMetaData(webAppRoot,
                         getServletContext().getRealPath(certificatePath),
                         getServletContext().getRealPath(keyPath),
                         "http://portal-host.example:8081/AuthenticationPortal");
            metaDataGenerator.validateMetaData(metadata);

            // dump the result to a file
            String fileFilePath = outputToFile(metadata);

            // Feedback the result to user on the screen
            feedbackResultToUser(response, fileFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Output metadata into server local file system.
     * @param entityDescriptor the root node
     * @throws MarshallingException marshalling exception
     * @throws IOException IOException
     */
    private String outputToFile(EntityDescriptor entityDescriptor) throws MarshallingException,
            IOException {
        EntityDescriptorMarshaller marshaller = new EntityDescriptorMarshaller();
        Element el = marshaller.marshall(entityDescriptor);
        Signature sig = entityDescriptor.getSignature();

        try {
            Signer.signObject(sig);
        } catch (Exception e) {
            // do nothing
        }

        String metaDataString =
            XMLHelper.prettyPrintXML(el);

        String fullFilePath = getServletContext().getRealPath(GENERATED_IDP_METADATA_FILENAME);
        FileWriter fstream = new FileWriter(fullFilePath);
        BufferedWriter writerOut = new BufferedWriter(fstream);
        writerOut.write(metaDataString);
        writerOut.close();
        return fullFilePath;
    }

    void feedbackResultToUser(HttpServletResponse response,
                              String fileFilePath) throws IOException {
        PrintWriter responseWriterOut = response.getWriter();
        responseWriterOut.println("Idp WS-Metadata successfully written to " + fileFilePath);
        responseWriterOut.close();
    }

    protected void doPost(HttpServletRequest request,HttpServletResponse response)
            throws ServletException,IOException {
        doGet(request,response);
    }

}

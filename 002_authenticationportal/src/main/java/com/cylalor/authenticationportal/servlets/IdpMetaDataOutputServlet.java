package com.cylalor.authenticationportal.servlets;

import com.cylalor.authenticationportal.saml.MetaDataGenerator;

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
import org.opensaml.xml.util.XMLHelper;

public class IdpMetaDataOutputServlet extends HttpServlet {
    private static final String GENERATED_IDP_METADATA_FILENAME = "generatedIdPMetadata.xml";
    private static final long serialVersionUID = 1L;

    public void init()throws ServletException {
        super.init();
    }

    protected void doGet(HttpServletRequest request,HttpServletResponse response)
            throws ServletException,IOException {

        PortalProperties props = new PortalProperties(getServletContext().getRealPath("/WEB-INF/settings.xml"));

        try {
            String servletURL = request.getRequestURL().toString();
            String webAppRoot = servletURL.substring(0,servletURL.lastIndexOf("/"));

            MetaDataGenerator metaDataGenerator = new MetaDataGenerator();
            EntityDescriptor metadata =
                metaDataGenerator.createMetaData(webAppRoot,
                                                 getServletContext().getRealPath(props.certificateFilePath),
                                                 props.certificateIssuer);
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
        String metaDataString =
            XMLHelper.prettyPrintXML(marshaller.marshall(entityDescriptor));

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
        responseWriterOut.println("Metadata successfully written to " + fileFilePath);
        responseWriterOut.close();
    }

    protected void doPost(HttpServletRequest request,HttpServletResponse response)
            throws ServletException,IOException {
        doGet(request,response);
    }

}

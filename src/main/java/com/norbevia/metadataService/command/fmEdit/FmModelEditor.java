/*
 * Keeps one model document in memory, edits it and writes it back. loadModel fetches the content
 * at a path, parses it and remembers both the document and the path. setNodeValue finds a single
 * node by XPath in that document and replaces its text. saveToContentManager looks up the object
 * at the remembered path, gzips the serialized document into a SOAP attachment, points the model
 * property at it and issues an update. loadModel must run before the other two, since they read
 * the fields it sets. Checked failures are rethrown as RuntimeException; XPath problems become
 * UIException with a localized message.
 */
package com.norbevia.metadataService.command.fmEdit;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.AnyTypeMIMEProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.Model;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.metadataService.ui.MessageHelper;
import com.norbevia.metadataService.ui.UIHandler;
import com.norbevia.metadataService.ui.exceptions.UIException;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
import javax.xml.rpc.ServiceException;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.attachments.OctetStream;
import org.apache.axis.attachments.OctetStreamDataSource;
import org.apache.axis.client.Stub;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;
import org.xml.sax.SAXException;

public class FmModelEditor {

    /**
     * The parsed model; it is replaced on each successful loadModel and written back whole by
     * saveToContentManager.
     */
    private Document m_model;
    /**
     * Search path the model was loaded from; saveToContentManager queries the same path to find
     * the object to update.
     */
    private String m_modelPath;
    private MessageHelper m_messageHelper;

    // Messages in the request's locale.
    public FmModelEditor(String locale) {
        m_messageHelper = new UIHandler.MessageHelperImpl(locale);
    }

	
	
	/**
	 * The header is attached to the service stub so every call below carries the caller's context.
	 */
	public void saveToContentManager( BiBusHeader header ) {

		
		ContentManagerService_PortType cmService = getCMSerivce(header);

        Model model=null;

        AnyTypeMIMEProp mimeProp = new AnyTypeMIMEProp();

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {

            BaseClass[] models = cmService.query(new SearchPathMultipleObject(this.m_modelPath),
                    new PropEnum[0], null, new QueryOptions());

            // Takes the first query result, so the path is expected to match at least one Model
            // object.
            model = (Model) models[0];

            GZIPOutputStream stream = new GZIPOutputStream(outStream);
            XMLWriter writer = new XMLWriter(stream);
            writer.write(m_model.getDocument());

            // Closing the writer and the gzip stream before reading outStream is required: the
            // gzip trailer is only written on close, and without it the bytes would be an
            // incomplete archive.
            writer.flush();
            writer.close();
            stream.flush();
            stream.close();

            OctetStream aStream = new OctetStream(outStream.toByteArray());

            OctetStreamDataSource ds = new OctetStreamDataSource("somename", aStream);

            DataHandler dh = new DataHandler(ds);
            AttachmentPart attachment = new AttachmentPart(dh);
            // The header tells the receiver that the attachment bytes are gzip-compressed XML.
            attachment.setMimeHeader("Content-Encoding", "gzip");

            ((Stub) cmService).addAttachment(attachment);
            // The property refers to the attachment by its content id rather than embedding the
            // bytes; the attachment was added to the stub so it goes out with the update call.
            mimeProp.setValue("[attribute]" + attachment.getContentIdRef());

            model.setModel(mimeProp);

            UpdateOptions updateOptions = new UpdateOptions();

            BaseClass[] objects = new BaseClass[1];

            objects[0] = model;

            cmService.update(objects, updateOptions);

        } catch (IOException io) {
            // RemoteException is a subclass of IOException, so failed query and update calls are
            // wrapped here as well as serialization errors.
            throw new RuntimeException(io.getMessage(), io);
        }

	}
	
	
	/**
	 * Derives the header from the incoming envelope, then saves through the header overload.
	 */
	public void saveToContentManager( BIBusEnvelope envelope ) {
		int iLastModel = m_modelPath.lastIndexOf("/model");
		
		BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom( envelope );
		
		saveToContentManager( header );
	}


	
	/**
	 * Reads the dispatcher URL from the configuration key internalDispatcher on every call and
	 * builds a new stub for it. Turning off sendMultiRefs makes Axis serialize objects inline
	 * instead of as separate multiRef elements referenced by href.
	 */
	private ContentManagerService_PortType getCMSerivce( BiBusHeader header ) {
	        
	        ContentManagerService_PortType cmService = null;

	        try {
	            ICCLConfiguration config = CCLConfigurationFactory.getInstance();

	            config.init();
	            String url = config.getValue("internalDispatcher", false);

	            ContentManagerService_ServiceLocator cmServiceLocator = new ContentManagerService_ServiceLocator();
	            // Need to figure out how to set option globally...
	            cmServiceLocator.getEngine().setOption("sendMultiRefs", Boolean.FALSE);

	            // A configured value that is not a valid URL raises MalformedURLException, which
	            // is wrapped below.
	            cmService = cmServiceLocator.getcontentManagerService(new URL(url));

	            ((Stub) cmService).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);

	        } catch (CCLConfigurationException cce) {
	            throw new RuntimeException(cce.getMessage(), cce);
	        } catch (ServiceException se) {
	            throw new RuntimeException(se.getMessage(), se);
	        } catch (MalformedURLException mu) {
	            throw new RuntimeException(mu.getMessage(), mu);
	        }
			return cmService;
	}
	    
    /**
     * Queries every object under the package path plus "/model", asking only for their search
     * paths, and deletes them all with force and recursion; when the query finds nothing, no
     * delete is sent.
     */
    private void deleteAllModelsInPackage(String cmPackagePath, ContentManagerService_PortType cmService) {

        // Get all models in package ...

        String searchPath = cmPackagePath + "/model";

        PropEnum[] propArray = new PropEnum[1];

        propArray[0] = PropEnum.searchPath;

        QueryOptions queryOpts = new QueryOptions();
        queryOpts.setPermission("read");
        queryOpts.setSchemaInfo(false);
        queryOpts.setMaxObjects(BigInteger.valueOf(0));
        queryOpts.setSkipObjects(BigInteger.valueOf(0));
        queryOpts.setDataEncoding(EncodingEnum.base64);
        queryOpts.setMaxDataBytes(BigInteger.valueOf(0));
        queryOpts.setSkipDataBytes(BigInteger.valueOf(0));

        try {
            // Get all models
            BaseClass[] models = cmService.query(new SearchPathMultipleObject(searchPath),
                    propArray, null, queryOpts);

            // Delete all models
            if (models.length > 0) {
                DeleteOptions deleteOpt = new DeleteOptions();
                deleteOpt.setForce(true);
                deleteOpt.setRecursive(true);

                cmService.delete(models, deleteOpt);
            }
        } catch (RemoteException re) {
            throw new RuntimeException(re.getMessage(), re);
        }

    }
    
    /**
     * Fetches the content at modelPath using the request envelope's context and parses it into a
     * DOM.
     */
    public void loadModel( String modelPath, BIBusEnvelope envelope) {
        MFWContentHelper contentHelper = MFWContentHelper.create("", "", "",
                envelope);

        InputStream stream = null;
        try {
            stream = contentHelper.queryPackage(modelPath);
            SAXReader reader = new SAXReader();

            // The parser rejects any DOCTYPE declaration and resolves no external entities; a
            // parser that does not support these features throws SAXException, which is wrapped
            // below.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            Document document = reader.read(stream);

            // The fields are assigned only after a successful parse, so a failed load keeps the
            // earlier model and path.
            m_model = document;
            m_modelPath = modelPath;
        } catch (DocumentException dte) {
            throw new RuntimeException(dte.getMessage(), dte);
        } catch (SAXException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The stream is closed on every path; a failure while closing is ignored so that it
            // cannot hide the original exception.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A path that matches nothing raises UIException whose message includes the path; when several
     * nodes match, only the first is changed.
     */
    public void setNodeValue(String xpath, String value) {
        Node node = selectSingleNode(m_model, xpath);
        if (node == null)
            throw new UIException(m_messageHelper.getMessage("MSR_LIN_XPathNoMatch", xpath));
        node.setText(value);
    }

    public Node selectSingleNode(Node node, String xpath) {
        // here we have a live document being edited live so its really easy to be malicious
        // things like xpath document('') or evaluate('')
        Pattern p = Pattern.compile("(document|evaluate)\\s*\\(");
        Matcher m = p.matcher(xpath);
        if (m.find())
        {
            throw new UIException(m_messageHelper.getMessage("MSR_LIN_MaliciousXPath"));
        }
        SimpleNamespaceContext context = new SimpleNamespaceContext();
        // Binds the prefix "bus" to the root element's namespace, so XPaths must qualify names as
        // bus:name to match elements in that namespace.
        context.addNamespace("bus", node.getDocument().getRootElement().getNamespaceURI());

        DefaultXPath path = new DefaultXPath(xpath);
        path.setNamespaceContext(context);

        // Returns the first matching node in document order, or null when none matches.
        Node n = path.selectSingleNode(node);
        return n;
    }

}

// Stand-in for the service bus's metadata service port: an Axis Stub callers cast for headers (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3.standin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailMIMEAttachment;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEncoding;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ConversationContext;
import com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem;
import com.norbevia.developer.schemas.bibus._3.MetadataService_PortType;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.norbevia.pogo.pdk.BIBusEnvelope;

/**
 * Each operation is an HTTP POST of a SOAP envelope to the endpoint (the dispatcher), with the
 * biBusHeader set through setHeader (CAM passport, conversation id). The reply's biBusHeader is the
 * response header, the parts of a multipart reply are the attachments, and a SOAP fault is thrown
 * as an AxisFault.
 */
public class MetadataServicePort extends Stub implements MetadataService_PortType {

	private static final String NS = "http://developer.norbevia.com/schemas/bibus/3/";

	private SOAPHeaderElement m_responseHeader;

	public MetadataServicePort(URL endpoint) {
		this.cachedEndpoint = endpoint;
	}

	public AsynchReply runSpecification(AsynchSpecification specification, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		BIBusEnvelope request = request("runSpecification");
		Element call = request.getBody().element("runSpecification");
		Element spec = call.addElement("specification");
		// The xsi:type is fixed here whatever the runtime class of the specification, while Axis
		// writes the type of the object actually passed.
		spec.addAttribute(BIBusEnvelope.XSI_TYPE, "bus:metadataServiceLineageSpecification");
		if (specification.getValue() != null) {
			spec.addElement("value").setText(specification.getValue().get_value());
		}
		addParameterValues(call, parameterValues);
		addOptions(call, options);
		return reply(call(request));
	}

	public AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		BIBusEnvelope request = request("wait");
		Element call = request.getBody().element("wait");
		// The conversation argument is ignored and an empty conversation element is sent, whereas
		// an Axis-generated stub serializes every argument of the call, including this
		// AsynchRequest.
		call.addElement("conversation");
		addParameterValues(call, parameterValues);
		addOptions(call, options);
		return reply(call(request));
	}

	public void cancel(AsynchRequest conversation) throws RemoteException {
		BIBusEnvelope request = request("cancel");
		// As in wait, the given conversation is not sent: the cancel call carries an empty
		// conversation element, where a generated stub would serialize the AsynchRequest.
		request.getBody().element("cancel").addElement("conversation");
		call(request);
	}

	/**
	 * Only the biBusHeader of the last reply is answered and any other namespace or part name
	 * gives null, whereas Axis's Stub.getResponseHeader looks up any header of the last response
	 * by namespace and name.
	 */
	public SOAPHeaderElement getResponseHeader(String namespace, String partName) {
		if (m_responseHeader != null && NS.equals(namespace) && "biBusHeader".equals(partName)) {
			return m_responseHeader;
		}
		return null;
	}

	// An envelope whose biBusHeader carries the passport and conversation id of the header set on this stub.
	private BIBusEnvelope request(String operation) {
		BIBusEnvelope request = new BIBusEnvelope();
		SOAPHeaderElement set = getHeader(NS, "biBusHeader");
		BiBusHeader header = null;
		try {
			header = set == null ? null : (BiBusHeader) set.getObjectValue(BiBusHeader.class);
		}
		catch (Exception e) {
			throw new IllegalStateException("MetadataServicePort: the biBusHeader is no BiBusHeader", e);
		}
		if (header != null && header.getCAM() != null && header.getCAM().getCAMPassport() != null
				&& header.getCAM().getCAMPassport().getId() != null) {
			request.getBIBusHeader().addElement("CAM").addElement("CAMPassport").addElement("id").setText(header.getCAM().getCAMPassport().getId());
		}
		if (header != null && header.getTracking() != null && header.getTracking().getConversationContext() != null) {
			request.setConversationContextID(header.getTracking().getConversationContext().getId());
		}
		request.getBody().addElement(org.dom4j.QName.get(operation, BIBusEnvelope.NS_BUS));
		return request;
	}

	private static void addParameterValues(Element call, ParameterValue[] parameterValues) {
		Element values = call.addElement("parameterValues");
		for (int i = 0; parameterValues != null && i < parameterValues.length; i++) {
			Element item = values.addElement("item");
			item.addAttribute(BIBusEnvelope.XSI_TYPE, "bus:parameterValue");
			item.addElement("name").setText(parameterValues[i].getName());
			Element value = item.addElement("value");
			ParmValueItem[] items = parameterValues[i].getValue();
			for (int j = 0; items != null && j < items.length; j++) {
				addParmValueItem(value, "item", items[j]);
			}
		}
	}

	private static void addParmValueItem(Element parent, String name, ParmValueItem item) {
		if (item == null) {
			return;
		}
		Element e = parent.addElement(name);
		String type = item.getClass().getSimpleName();
		e.addAttribute(BIBusEnvelope.XSI_TYPE, "bus:" + Character.toLowerCase(type.charAt(0)) + type.substring(1));
		if (item instanceof SimpleParmValueItem) {
			SimpleParmValueItem simple = (SimpleParmValueItem) item;
			e.addElement("inclusive").setText(Boolean.toString(simple.isInclusive()));
			if (simple.getUse() != null) {
				e.addElement("use").setText(simple.getUse());
			}
			if (simple.getDisplay() != null) {
				e.addElement("display").setText(simple.getDisplay());
			}
		}
		else if (item instanceof BoundRangeParmValueItem) {
			addParmValueItem(e, "start", ((BoundRangeParmValueItem) item).getStart());
			addParmValueItem(e, "end", ((BoundRangeParmValueItem) item).getEnd());
		}
		else if (item instanceof UnboundedStartRangeParmValueItem) {
			addParmValueItem(e, "end", ((UnboundedStartRangeParmValueItem) item).getEnd());
		}
		else if (item instanceof UnboundedEndRangeParmValueItem) {
			addParmValueItem(e, "start", ((UnboundedEndRangeParmValueItem) item).getStart());
		}
		else if (item instanceof HierarchicalParmValueItem) {
			HierarchicalParmValueItem node = (HierarchicalParmValueItem) item;
			addParmValueItem(e, "value", node.getValue());
			Element subNodes = e.addElement("subNodes");
			for (int i = 0; node.getSubNodes() != null && i < node.getSubNodes().length; i++) {
				addParmValueItem(subNodes, "item", node.getSubNodes()[i]);
			}
		}
	}

	private static void addOptions(Element call, Option[] options) {
		Element list = call.addElement("options");
		for (int i = 0; options != null && i < options.length; i++) {
			Element item = list.addElement("item");
			// An option of any other class leaves an empty item with neither name nor value, where
			// a generated stub serializes every Option subclass.
			if (options[i] instanceof AsynchOptionEncoding) {
				item.addElement("name").setText(((AsynchOptionEncoding) options[i]).getName().getValue());
				item.addElement("value").setText(((AsynchOptionEncoding) options[i]).getValue().getValue());
			}
			else if (options[i] instanceof AsynchOptionInt) {
				item.addElement("name").setText(((AsynchOptionInt) options[i]).getName().getValue());
				item.addElement("value").setText(Integer.toString(((AsynchOptionInt) options[i]).getValue()));
			}
			else if (options[i] instanceof AsynchOptionBoolean) {
				item.addElement("name").setText(((AsynchOptionBoolean) options[i]).getName().getValue());
				item.addElement("value").setText(Boolean.toString(((AsynchOptionBoolean) options[i]).isValue()));
			}
		}
	}

	// Posts the envelope; keeps the reply's header and attachments (the stub's, as getAttachments
	// answers them); a SOAP fault is thrown.
	private BIBusEnvelope call(BIBusEnvelope request) throws RemoteException {
		clearAttachments();
		m_responseHeader = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) cachedEndpoint.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			connection.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getDocument().asXML().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new AxisFault("HTTP status " + status + " from " + cachedEndpoint);
			}
			byte[] body;
			try (InputStream stream = in) {
				body = stream.readAllBytes();
			}
			String type = connection.getContentType();
			if (type != null && type.toLowerCase().startsWith("multipart/")) {
				MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(body, type));
				body = parts.getBodyPart(0).getInputStream().readAllBytes();
				for (int i = 1; i < parts.getCount(); i++) {
					BodyPart part = parts.getBodyPart(i);
					AttachmentPart attachment = new AttachmentPart(new DataHandler(new ByteArrayDataSource(part.getInputStream(), part.getContentType())));
					for (Enumeration<?> headers = part.getAllHeaders(); headers.hasMoreElements();) {
						Header header = (Header) headers.nextElement();
						attachment.addMimeHeader(header.getName(), header.getValue());
					}
					addAttachment(attachment);
				}
			}
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			BIBusEnvelope response = new BIBusEnvelope(reader.read(new ByteArrayInputStream(body)));
			m_responseHeader = new SOAPHeaderElement(NS, "biBusHeader", header(response));
			if (response.getFaultCode() != null) {
				throw fault(response);
			}
			if (status >= 400) {
				throw new AxisFault("HTTP status " + status + " from " + cachedEndpoint);
			}
			return response;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AxisFault(e.getMessage(), e);
		}
	}

	private static BiBusHeader header(BIBusEnvelope response) {
		BiBusHeader header = new BiBusHeader();
		if (response.getPassportID() != null) {
			CAMPassport passport = new CAMPassport();
			passport.setId(response.getPassportID());
			CAM cam = new CAM();
			cam.setCAMPassport(passport);
			header.setCAM(cam);
		}
		if (response.getConversationContextID() != null) {
			ConversationContext context = new ConversationContext();
			context.setId(response.getConversationContextID());
			Tracking tracking = new Tracking();
			tracking.setConversationContext(context);
			header.setTracking(tracking);
		}
		return header;
	}

	private static AxisFault fault(BIBusEnvelope response) throws Exception {
		Element fault = response.getBody().element("Fault");
		String code = response.getFaultCode();
		QName faultCode = new QName("http://schemas.xmlsoap.org/soap/envelope/", code.substring(code.indexOf(':') + 1));
		List<org.w3c.dom.Element> details = new ArrayList<org.w3c.dom.Element>();
		Element detail = fault.element("detail");
		if (detail != null) {
			for (Element e : detail.elements()) {
				details.add(new DOMWriter().write(DocumentHelper.createDocument(e.createCopy())).getDocumentElement());
			}
		}
		return new AxisFault(faultCode, response.getFaultString(), null, details.toArray(new org.w3c.dom.Element[0]));
	}

	private static AsynchReply reply(BIBusEnvelope response) {
		List<Element> calls = response.getBody().elements();
		Element result = calls.isEmpty() ? null : calls.get(0).element("result");
		if (result == null) {
			throw new IllegalStateException("MetadataServicePort: the reply has no result");
		}
		AsynchReply reply = new AsynchReply();
		String status = result.elementTextTrim("status");
		for (AsynchReplyStatusEnum e : new AsynchReplyStatusEnum[] {AsynchReplyStatusEnum.working, AsynchReplyStatusEnum.stillWorking,
				AsynchReplyStatusEnum.complete, AsynchReplyStatusEnum.conversationComplete}) {
			if (e.getValue().equals(status)) {
				reply.setStatus(e);
			}
		}
		List<AsynchDetail> details = new ArrayList<AsynchDetail>();
		Element list = result.element("details");
		if (list != null) {
			for (Element item : list.elements()) {
				String type = item.attributeValue(BIBusEnvelope.XSI_TYPE);
				if (type != null && type.endsWith(":asynchDetailMIMEAttachment")) {
					AsynchDetailMIMEAttachment attachment = new AsynchDetailMIMEAttachment();
					Element data = item.element("data");
					// data that refers to an attachment (href) stays null: the attachment carries it
					if (data != null && data.attribute("href") == null) {
						attachment.setData(Base64.getMimeDecoder().decode(data.getTextTrim()));
					}
					details.add(attachment);
				}
				else {
					// Every detail other than a MIME attachment becomes an empty AsynchDetail with
					// its content dropped, whereas Axis deserializes each detail into the subclass
					// its xsi:type names.
					details.add(new AsynchDetail());
				}
			}
		}
		reply.setDetails(details.toArray(new AsynchDetail[0]));
		return reply;
	}
}

// Stand-in for the service bus's report service port: an Axis Stub callers cast for headers (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3.standin;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportMetadata;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ConversationContext;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;

/**
 * Runs a report of the content store in process (the endpoint URL is only recorded). The result of a
 * report (or query, analysis) is its property "data", an xmldata dataset, as the one output page; a
 * report whose specification asks for a parameter (?name? in a filterExpression) that the run gives
 * no value for answers with its prompt page instead. run answers "working" and opens a conversation
 * whose id comes back in the tracking of the response biBusHeader; with that header set, wait
 * answers "complete" with the status responseReady, getOutput answers "conversationComplete" with
 * the page and ends the conversation, and release (or cancel) ends it. Only the XML output format is made. A
 * path that selects no report, a report without data and an unknown conversation give an AxisFault.
 * runSpecification answers metadata requests from a package's stored model.
 */
public class ReportServicePort extends Stub implements ReportService_PortType {

	private static final String NS = "http://developer.norbevia.com/schemas/bibus/3/";
	private static final Pattern PARAMETER = Pattern.compile("\\?([^?'\"\\[\\]]+)\\?");
	private static final Map<String, String[]> CONVERSATIONS = new ConcurrentHashMap<String, String[]>();

	private SOAPHeaderElement m_responseHeader;

	public ReportServicePort(URL endpoint) {
		this.cachedEndpoint = endpoint;
	}

	public AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		if (!asksForXML(options)) {
			throw new AxisFault("The report service stand-in makes only the XML output format");
		}
		StoredObject report = report(objectPath.get_value());
		Set<String> missing = parameters(report.getProperty("specification"));
		for (int i = 0; parameterValues != null && i < parameterValues.length; i++) {
			missing.remove(parameterValues[i].getName());
		}
		String page;
		if (!missing.isEmpty()) {
			page = promptPage(report, missing);
		} else if (report.getProperty("data") != null) {
			page = report.getProperty("data");
		} else {
			throw new AxisFault("The report " + report.getSearchPath() + " has no data");
		}
		String id = UUID.randomUUID().toString();
		CONVERSATIONS.put(id, new String[] {page});
		return reply(id, AsynchReplyStatusEnum.working, new AsynchDetail[0]);
	}

	/**
	 * A metadataRequest (a ReportServiceMetadataSpecification) is answered "complete" at once with the
	 * metadata of the model of the package its connection names: from the project down to Depth
	 * levels (all when empty), the objects that ./kind properties ask for (a model's dataSources
	 * count as children of the project), each with the attributes that kind/@a asks for (a kind *
	 * stands for any): name (a property's name, else the object's name), value (the text of a
	 * property without elements), type, or the text of a child of that name.
	 */
	public AsynchReply runSpecification(AsynchSpecification specification, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		Element request = parse(specification.getValue().get_value(), "The metadata request");
		if (!"metadataRequest".equals(request.getName()) || request.element("Metadata") == null) {
			throw new AxisFault("The report service stand-in answers only metadataRequest specifications");
		}
		List<StoredObject> found = find(request.attributeValue("connection") + "/model");
		if (found.isEmpty() || found.get(found.size() - 1).getProperty("model") == null) {
			throw new AxisFault("No package with a model at " + request.attributeValue("connection"));
		}
		Element model = parse(found.get(found.size() - 1).getProperty("model"), "The package's model");
		Element metadata = request.element("Metadata");
		String depth = metadata.attributeValue("Depth");
		Document answer = DocumentHelper.createDocument();
		describe(model, answer.addElement("metadata").addElement(model.getName()), metadata.selectNodes("Properties/Property/@name"),
				depth == null || depth.trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(depth.trim()));
		AsynchDetailReportMetadata detail = new AsynchDetailReportMetadata();
		detail.setMetadata(new XmlEncodedXML(answer.asXML()));
		return reply(UUID.randomUUID().toString(), AsynchReplyStatusEnum.complete, new AsynchDetail[] {detail});
	}

	private static Element parse(String xml, String what) throws AxisFault {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return reader.read(new java.io.StringReader(xml)).getRootElement();
		} catch (DocumentException | org.xml.sax.SAXException e) {
			throw new AxisFault(what + " cannot be read: " + e.getMessage());
		}
	}

	// The asked attributes of the model object, then its asked child objects down to levels more levels.
	private static void describe(Element object, Element out, List<?> asked, int levels) {
		for (Object property : asked) {
			String name = ((Attribute) property).getValue();
			int at = name.indexOf("/@");
			if (at < 0 || !(name.startsWith("*") || name.substring(0, at).equals(object.getName()))) {
				continue;
			}
			String attribute = name.substring(at + 2);
			String value = attribute.equals("name") && !object.getName().equals("property") ? object.elementText("name")
					: attribute.equals("value") ? (object.elements().isEmpty() ? object.getText() : null)
					: object.attributeValue(attribute) != null ? object.attributeValue(attribute) : object.elementText(attribute);
			if (value != null) {
				out.addAttribute(attribute, value);
			}
		}
		if (levels <= 0) {
			return;
		}
		for (Element child : object.elements()) {
			for (Element c : child.getName().equals("dataSources") ? child.elements() : List.of(child)) {
				for (Object property : asked) {
					if (("./" + c.getName()).equals(((Attribute) property).getValue())) {
						describe(c, out.addElement(c.getName()), asked, levels - 1);
					}
				}
			}
		}
	}

	public AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		String id = conversation();
		pages(id);
		AsynchDetailReportStatus status = new AsynchDetailReportStatus();
		status.setStatus(AsynchDetailReportStatusEnum.responseReady);
		return reply(id, AsynchReplyStatusEnum.complete, new AsynchDetail[] {status});
	}

	public AsynchReply getOutput(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		String id = conversation();
		AsynchDetailReportOutput output = new AsynchDetailReportOutput();
		output.setOutputPages(pages(id));
		CONVERSATIONS.remove(id);
		return reply(id, AsynchReplyStatusEnum.conversationComplete, new AsynchDetail[] {output});
	}

	public void cancel(AsynchRequest conversation) throws RemoteException {
		release(conversation);
	}

	public void release(AsynchRequest conversation) throws RemoteException {
		CONVERSATIONS.remove(conversation());
	}

	public SOAPHeaderElement getResponseHeader(String namespace, String partName) {
		return m_responseHeader != null && NS.equals(namespace) && "biBusHeader".equals(partName) ? m_responseHeader : null;
	}

	private static boolean asksForXML(Option[] options) {
		for (int i = 0; options != null && i < options.length; i++) {
			if (options[i] instanceof RunOptionStringArray && ((RunOptionStringArray) options[i]).getName() == RunOptionEnum.outputFormat) {
				return Arrays.asList(((RunOptionStringArray) options[i]).getValue()).contains("XML");
			}
		}
		return false;
	}

	// An invalid search path gives an AxisFault.
	private static List<StoredObject> find(String searchPath) throws AxisFault {
		try {
			return ContentStore.getInstance().find(searchPath);
		} catch (IllegalArgumentException e) {
			throw new AxisFault(e.getMessage());
		}
	}

	private static StoredObject report(String searchPath) throws AxisFault {
		List<StoredObject> found = find(searchPath);
		if (found.isEmpty() || !Arrays.asList("report", "query", "analysis").contains(found.get(0).getObjectClass())) {
			throw new AxisFault("No report at " + searchPath);
		}
		return found.get(0);
	}

	// The parameter names of the filter expressions, in order.
	private static Set<String> parameters(String specification) throws AxisFault {
		Set<String> names = new LinkedHashSet<String>();
		if (specification == null) {
			return names;
		}
		for (Object node : parse(specification, "The report specification").selectNodes("//*[local-name()='filterExpression']")) {
			for (Matcher m = PARAMETER.matcher(((Element) node).getText()); m.find();) {
				names.add(m.group(1));
			}
		}
		return names;
	}

	// The page the service answers when it needs parameter values: its script starts the prompt manager.
	private static String promptPage(StoredObject report, Set<String> names) {
		StringBuilder page = new StringBuilder("<html><head><title>").append(escape(report.getName()))
				.append("</title><script>var promptManager = new C_PromptManager();</script></head><body><form>");
		for (String name : names) {
			page.append("<label>").append(escape(name)).append("</label><input name=\"p_").append(escape(name)).append("\"/>");
		}
		return page.append("</form></body></html>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// The conversation id in the tracking of the biBusHeader set on this stub.
	private String conversation() throws AxisFault {
		SOAPHeaderElement set = getHeader(NS, "biBusHeader");
		try {
			BiBusHeader header = set == null ? null : (BiBusHeader) set.getObjectValue(BiBusHeader.class);
			if (header != null && header.getTracking() != null && header.getTracking().getConversationContext() != null) {
				return header.getTracking().getConversationContext().getId();
			}
		} catch (Exception e) {
			throw new AxisFault("The biBusHeader is no BiBusHeader", e);
		}
		throw new AxisFault("The request names no conversation");
	}

	private static String[] pages(String id) throws AxisFault {
		String[] pages = id == null ? null : CONVERSATIONS.get(id);
		if (pages == null) {
			throw new AxisFault("No conversation " + id);
		}
		return pages;
	}

	private AsynchReply reply(String id, AsynchReplyStatusEnum status, AsynchDetail[] details) {
		ConversationContext context = new ConversationContext();
		context.setId(id);
		Tracking tracking = new Tracking();
		tracking.setConversationContext(context);
		BiBusHeader header = new BiBusHeader();
		header.setTracking(tracking);
		m_responseHeader = new SOAPHeaderElement(NS, "biBusHeader", header);
		AsynchReply reply = new AsynchReply();
		reply.setStatus(status);
		reply.setPrimaryRequest(new AsynchRequest());
		reply.setDetails(details);
		return reply;
	}
}

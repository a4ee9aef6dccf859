/*
 * Builds a SOAP request from an embedded envelope template, sends it as a queryModelDataSources
 * call and reports what kinds of data source the model uses. The constructor normalises the search
 * path and calls setup, which fills the template with the search path and passport, then moves its
 * header and body into a request envelope held in a fresh message context.
 * testQueryModelDataSources sends that context and appends each returned interface value to a
 * shared list. The three has* queries only read that list, so they return false until
 * testQueryModelDataSources has added entries.
 */
package com.norbevia.metadataService.command.lineage.adapters.request;

import com.norbevia.metadataService.command.queryMD.CommandQueryDataSources;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class DataTypeAquisition 
{	
	/**
	 * After construction this always contains "/model" somewhere, not necessarily at the end;
	 * setup writes it into cmSearchPath.
	 */
	private String m_connectionString = null;
	private String m_passport = null;
	/**
	 * Created by setup; carries the request under "request.envelope", and after invokeRequest the
	 * response is read back from it under "response.envelope".
	 */
	private MessageContextImpl m_msgCntx = null;
	/**
	 * Interface texts in response order, with duplicates kept; each call to
	 * testQueryModelDataSources appends to it without clearing.
	 */
	private ArrayList<String> datasources = null;
	/**
	 * Compared with equals, so a match must be exact and case-sensitive.
	 */
	private String rolapDatasource = "RO"; 
	
	public DataTypeAquisition(String connString, String passport) {
		String modelPath = "/model";
		// the request expects the model in the search path, so append it when it is missing
		if (connString.contains(modelPath)) {
			this.m_connectionString = connString;
		} else {
			// Only a missing substring triggers the suffix: "/content/package[@name='P']" becomes
			// "/content/package[@name='P']/model", while "/a/model/b" is kept unchanged.
			this.m_connectionString = connString + modelPath; 
		}
		this.m_passport = passport;
		this.datasources = new ArrayList<String>();
		// Must run after the two fields above are set, because setup reads both of them.
		setup();
	}
	
	/**
	 * check to see if a ROLAP data source was returned
	 * @return true if one of the data source interfaces is ROLAP
	 */
	public boolean hasROLAPDatasource() {
		boolean hasRolap = false;
		if (this.datasources.isEmpty()) {
			return false;
		}
		Iterator<String> it = this.datasources.iterator();
		while(it.hasNext()) {
			String datasource = it.next();
			// Calling equals on the constant keeps a null entry from throwing.
			if (this.rolapDatasource.equals(datasource))
				return true;
		}		
		return hasRolap;
	}
	
	/**
	 * Checks for more than one data source where one of them is ROLAP
	 * @return true if the data sources are mixed
	 */
	public boolean hasMixedDatasources() {
		boolean hasMixedDatasources = false;
		
		if (this.datasources.isEmpty()) {
			return false;
		}
		
		// Example: ["RO","OL"] gives true; ["RO"] gives false because the size is 1; ["OL","XX"]
		// gives false because no entry is "RO".
		if (this.datasources.size() > 1 && hasROLAPDatasource()) {
			return true;
		}
		return hasMixedDatasources;
	}
	
	public boolean hasMultipleDatasources() {
		// Counts entries, not distinct values, so ["OL","OL"] counts as multiple.
		return this.datasources.size() > 1;
	}
	
	/**
	 * Runs the queryModelDataSources request and collects the interface of every returned data source.
	 */
	public void testQueryModelDataSources() {		
		CommandQueryDataSources myCommand = new CommandQueryDataSources();
		try {
			String outResult = null;
			// Sends the envelope stored under "request.envelope"; the response is expected in the
			// same context afterwards.
			myCommand.invokeRequest(m_msgCntx);
			BIBusEnvelope soapResp = (BIBusEnvelope) m_msgCntx.getProperty("response.envelope");		
			Element body = soapResp.getBody();			
			if (body != null) {				
				// The path starts with "/", so it is evaluated from the root of the body's
				// document rather than from the body element itself.
				String elmStrin = "/SOAP-ENV:Envelope/SOAP-ENV:Body/queryModelDataSources/output";
				Element elmOutput = (Element) body.selectSingleNode(elmStrin);
				if (elmOutput != null) {
					// Each child of output is treated as one data source element, and each of its
					// children named "interface" adds one entry.
					List<Node> dbs = elmOutput.content();
					Iterator<Node> dbsIt = dbs.iterator();
					while(dbsIt.hasNext()) {
						Element elmDatasource = (Element) dbsIt.next();
						if (elmDatasource != null) {
							List<Node> content = elmDatasource.content();
							Iterator<Node> it = content.iterator();							
							while(it.hasNext()) {
								Element child = (Element) it.next();
								String name = child.getName();
								// getName returns the local name without a prefix, so a prefixed
								// interface element still matches.
								if ("interface".equals(name)) {
									this.datasources.add(child.getText());
								}
							}		
						}
					}
				}
			}

			outResult = soapResp.getBody().asXML();
			System.out.println(outResult);
		}
		catch(Exception e)	{
			// Every failure, including the request itself, is logged and swallowed; entries added
			// before the failure stay in the list.
			MDSRVLogUtil.getLogUtilInstance().unexpectedHandledException("Error occured when trying get a list of the datasources: ", e);
		}
	}
	
	private void setup() {
		Element envelope = initEnvelope();
		// The value element is empty in the template and receives the request markup as text.
		String elmStrin = "/SOAP-ENV:Envelope/SOAP-ENV:Body/runSpecification/specification/value";
		Element search = (Element) envelope.selectSingleNode(elmStrin);		
		String path = "<queryModelDataSources> <input> " +
				      "<cmSearchPath>" + this.m_connectionString + "</cmSearchPath> " +
				      "</input> " +
				      "</queryModelDataSources>";
		// setText stores the markup as character data, not as child elements, and replaces any
		// existing text.
		search.setText(path);
		
		//set the passport for the soap call
		elmStrin = "/SOAP-ENV:Envelope/SOAP-ENV:Header/biBusHeader/CAM/CAMPassport/id";
		// The template always contains this element, so the lookup finds it.
		Element elmPassport = (Element) envelope.selectSingleNode(elmStrin);
		// CAMPassport/id and the cam_passport cookie in hdrSession receive the passport.
		elmPassport.setText(this.m_passport);
		
		// the session values in the template do not belong to this passport, so they are cleared
		setNodeText(envelope, "/SOAP-ENV:Envelope/SOAP-ENV:Header/biBusHeader/CAM/userSessionID", "");
		String cookiePath = "/SOAP-ENV:Envelope/SOAP-ENV:Header/biBusHeader/hdrSession/cookieVars/item";
		// The predicate picks the cookie item whose name child has the text "cam_passport"; only
		// its value is replaced, and the other cookies keep their template values.
		setNodeText(envelope, cookiePath + "[name='cam_passport']/value", this.m_passport);
		setNodeText(envelope, cookiePath + "[name='usersessionid']/value", "");
		setNodeText(envelope, cookiePath + "[name='userCapabilities']/value", "");
		setNodeText(envelope, cookiePath + "[name='caf']/value", "");
		
		//create message context
		elmStrin = "/SOAP-ENV:Envelope/SOAP-ENV:Header/biBusHeader";
		// Read after all header edits above, so the header it returns already carries the passport
		// and the cleared session values.
		Element elmHeader = (Element) envelope.selectSingleNode(elmStrin);
		
		m_msgCntx = new MessageContextImpl();
		BIBusEnvelope requestEnvelope = new BIBusEnvelope();
		m_msgCntx.setProperty("request.envelope", requestEnvelope);
		// dom4j will not add an element that still has a parent, so the header is detached from
		// the template before it is attached to the request envelope.
		requestEnvelope.setBIBusHeader((Element) elmHeader.detach());
		
		//copy the body of the template into the request envelope
		elmStrin = "/SOAP-ENV:Envelope/SOAP-ENV:Body";
		Element elmBody = (Element)envelope.selectSingleNode(elmStrin);
		
		Element elmRequestBody = requestEnvelope.getBody();
		// Moves the template body's children, the filled runSpecification, and its attributes into
		// the request body; nothing else from the template is reused.
		elmRequestBody.setContent(elmBody.content());
		elmRequestBody.setAttributes(elmBody.attributes());	
		
	}
	
	/**
	 * The path must select an existing element; otherwise selectSingleNode returns null and
	 * setText throws a NullPointerException.
	 */
	private static void setNodeText(Element root, String xpath, String text) {
		Element elm = (Element) root.selectSingleNode(xpath);
		elm.setText(text);
	}
	
	/**
	 * Parses the fixed template on every call, so each instance edits its own tree.
	 */
	private  Element initEnvelope() {
		String queryText = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
				"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
				"<SOAP-ENV:Header>" +
				"<biBusHeader xmlns:ns1=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:ns5=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"soapenc:root=\"0\" " +
				"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
				"soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xsi:type=\"ns5:biBusHeader\">" +
				"<CAM xmlns:ns16=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
				"soapenc:root=\"0\" " +
				"soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns16:CAM\">" +
				"<CAMPassport xmlns:ns30=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" " +
				"soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns30:CAMPassport\">" +
				"<id xsi:type=\"xsd:string\">CAM_PASSPORT_PLACEHOLDER</id>" +
				"<shareable xsi:type=\"xsd:boolean\">false</shareable>" +
				"</CAMPassport>" +
				"<action xsi:type=\"xsd:string\" xsi:nil=\"true\"/>" +
				"<authenticityToken xsi:type=\"xsd:base64Binary\" xsi:nil=\"true\"/>" +
				"<securityBlob xsi:type=\"soapenc:base64\" xsi:nil=\"true\"/>" +
				"<CAMCredentialPath xsi:type=\"xsd:string\" xsi:nil=\"true\"/>" +
				"<exception xsi:type=\"ns16:CAMException\" xsi:nil=\"true\"/>" +
				"<roles xsi:type=\"xsd:string\" xsi:nil=\"true\"/>" +
				"<userSessionID xsi:type=\"xsd:base64Binary\">AQgAAADo8b9J6PG/SQoAAADLGKIxWBwLMA0BFAAAAC6ZJkYVgjTrlW69HrNFKa3g1SuCFAAAAIQXX6W2dvDgjDOagoF0h9L3VJmn</userSessionID>" +
				"</CAM>" +
				"<hdrSession xmlns:ns19=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" " +
				"soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns19:hdrSession\">" +
				"<cookieVars xsi:type=\"soapenc:Array\" soapenc:arrayType=\"ns19:cookieVar[8]\">" +
				"<item xmlns:ns40=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns40:cookieVar\">" +
				"<name xsi:type=\"xsd:string\">cam_passport</name>" +
				"<value xsi:type=\"xsd:string\">CAM_PASSPORT_PLACEHOLDER</value>" +
				"</item>" +
				"<item xmlns:ns31=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns31:cookieVar\">" +
				"<name xsi:type=\"xsd:string\">cea-ssa</name>" +
				"<value xsi:type=\"xsd:string\">false</value>" +
				"</item>" +
				"<item xmlns:ns37=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns37:cookieVar\">" +
				"<name xsi:type=\"xsd:string\">usersessionid</name>" +
				"<value xsi:type=\"xsd:string\">AQgAAADo8b9J6PG/SQoAAADLGKIxWBwLMA0BFAAAAC6ZJkYVgjTrlW69HrNFKa3g1SuCFAAAAIQXX6W2dvDgjDOagoF0h9L3VJmn</value>" +
				"</item>" +
				"<item xmlns:ns39=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns39:cookieVar\">" +
				"<name xsi:type=\"xsd:string\">CRN</name>" +
				"<value xsi:type=\"xsd:string\">listViewSeparator%3Dnone%26skin%3Dcorporate%26useAccessibilityFeatures%3Dfalse%26format%3DHTML%26timeZoneID%3DEST%26contentLocale%3Den-ca%26showHiddenObjects%3Dfalse%26productLocale%3Den%26columnsPerPage%3D3%26showWelcomePage%3Dtrue%26linesPerPage%3D15%26displayMode%3Dlist%26automaticPageRefresh%3D30%26showOptionSummary%3Dtrue%26</value>" +
				"</item>" +
				"<item xmlns:ns38=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns38:cookieVar\">" +
				"<name xsi:type=\"xsd:string\">userCapabilities</name>" +
				"<value xsi:type=\"xsd:string\">7e6d%3B6f%3Bff87defa%26ARQAAAAumSZGFYI065VuvR6zRSmt4NUrglu7hDOVjJTy6woJ5Qfad03%2B5R%2Fw</value>" +
				"</item>" +
				"<item xmlns:ns32=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns32:cookieVar\">" +
				"<name xsi:type=\"xsd:string\">caf</name>" +
				"<value xsi:type=\"xsd:string\">CAFW000000b0Q0FGQTNjMDAwMDAwM2FGQUFBQUM2WkprWVZnalRybFc2OUhyTkZLYTNnMVN1QzBXQXBSYmoyYVo2R3BGVExUeHhCKjg0a2Fja18zNDM1MzB8MDEwOmIzZDVhZjNiLTBkYTQtMTFkZS1hMDFlLWYwY2RjYTkyYmEzZTozMTE0NTkzOTI3</value>" +
				"</item>" +
				"<item xmlns:ns34=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns34:cookieVar\">" +
				"<name xsi:type=\"xsd:string\">cogbktbsug_cratab</name>" +
				"<value xsi:type=\"xsd:string\">mtoc</value>" +
				"</item>" +
				"<item xmlns:ns56=\"http://developer.norbevia.com/schemas/bibus/3/\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"ns56:cookieVar\">" +
				"<name xsi:type=\"xsd:string\">CM_TESTER_UI_2</name>" +
				"<value xsi:type=\"xsd:string\">txtURL.http*3A//localhost*3A9300/p2pd/servlet.txtNamespace.LDAP.txtUsername.sampleuser.txtFormat.HTML.txtProductLocale.en.txtContentLocale.en-US.txtTimeZone.America/New_York.txtTimeFormat.h*3Amm*20a.txtDateFormatShort.M/d/yy.txtDateFormatLong.MMMM*20d*2C*20yyyy.txtSkin.corporate.txtListViewSeparator.none.txtAutomaticPageRefresh.30.txtShowOptionSummary.true.txtLinesPerPage.15.txtDisplayMode.list.txtColumnsPerPage.3.txtShowWelcomePage.true.txtUseAccessibilityFeatures.false.txtSOAPAction.http*3A//developer*2Ecognos*2Ecom/schemas/bibus/3*23contentManagerService.*23PATH*23.CAMID*28*22*3A*3AAnonymous*22*29/folder*5B@name*3D*27My*20Folders*27*5D/package*5B@name*3D*27Personality*27*5D/model.*23PROPERTY1*23.defaultName.*23PROPERTY2*23.model.*23SORT_BY*23.defaultName</value>" +
				"</item>" +
				"</cookieVars>" +
				"</hdrSession>" +
				"</biBusHeader>" +
				"</SOAP-ENV:Header>" +
				"<SOAP-ENV:Body>" +
				"<runSpecification><specification><value></value></specification>" +
				"</runSpecification>" +
				"</SOAP-ENV:Body>" +
				"</SOAP-ENV:Envelope>";
		try
		{
			ByteArrayInputStream isFile = new ByteArrayInputStream(queryText.getBytes());
			SAXReader saxReader = new SAXReader();
			// Parsing rejects any DOCTYPE declaration and does not resolve external general or
			// parameter entities.
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document requestDoc = saxReader.read(isFile);	
			// The root element is the SOAP-ENV:Envelope, so setup can use absolute paths starting
			// at it.
			return requestDoc.getRootElement();
		}
		catch(Exception e)
		{
			// Wraps parse and feature errors unchecked, so a failure surfaces from the
			// constructor.
			throw new RuntimeException(e);			
		}
	}

}

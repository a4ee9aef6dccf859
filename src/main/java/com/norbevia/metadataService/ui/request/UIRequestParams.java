package com.norbevia.metadataService.ui.request;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.base64;
import com.norbevia.metadataService.ui.MessageHelper;
import com.norbevia.metadataService.ui.util.DOMUtil;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/*
 * Holds the request information passed through the form fields of the envelope
 */
public class UIRequestParams {
	/**
	 * m_requestType stays UNKNOWN_REQUEST unless a lineagerequest or selectioncontext field is
	 * present.
	 */
	public static final int LINEAGE_UI_REQUEST 	= 0;
	public static final int UNKNOWN_REQUEST 	= -1;
 
	public static final String META_ONLY = "meta-only";

	private String m_iis;
	private int m_requestType = UNKNOWN_REQUEST;
	private LineageUIParams m_lineageUIParam;
	private MessageHelper m_messageHelper;
	private String m_pid;
	private String m_fragDirective;
	private String m_executionParams;
	private String m_lineageRequest; 
	private String m_selectionContext; 
	private String m_launchPoint = "";
	private String m_querySetXml;
	private Element m_reportLineageElem;
	private String m_scriptName;
	private Configuration m_configuration;

	/**
	 * UIRequestParams constructor comment.
	 */
	public UIRequestParams(BIBusEnvelope envelope, MessageHelper messageHelper) {
		m_requestType = UNKNOWN_REQUEST;
		m_messageHelper = messageHelper;
		// The lineage XML is parsed here, so malformed input throws from this constructor.
		extractFormFieldParams(envelope);
	}

	/**
	 * Also keeps the configuration, which supplies the gateway when the request has no
	 * SCRIPT_NAME.
	 */
	public UIRequestParams(BIBusEnvelope envelope, MessageHelper messageHelper, Configuration configuration) {
		this(envelope, messageHelper);
		m_configuration = configuration;
		m_scriptName = envelope.getEnvironmentValue("SCRIPT_NAME");
	}

	/**
	 * getLineageRequest
	 * 
	 * @return String
	 */
	public String getLineageRequest() {
		return m_lineageRequest;
	}

	/**
	 * getSelectionContext
	 * 
	 * @return String
	 */
	public String getSelectionContext() {
		return m_selectionContext;
	}

	public LineageUIParams getLineageUIParams(){
		return m_lineageUIParam;
	}

	protected int getRequestType(){
		return m_requestType;
	}

	/**
	 * getFragDirective
	 * 
	 * @return String
	 */
	public String getFragDirective() {
		return m_fragDirective;
	}

	/**
	 * getPid
	 * 
	 * @return String
	 */
	public String getPid() {
		return m_pid;
	}
	
	/**
	 * getIIS
	 * 
	 * @return String
	 */
	public String getIIS() {
		return m_iis;
	}
	
	/**
	 * getExecutionParams
	 * 
	 * @return String
	 */
	public String getExecutionParams() {
		return m_executionParams;
	}

	/**
	 * getLaunchPoint: the launchPoint form field, "" when absent. "indirect" keeps an iis request
	 * on the lineage page.
	 * 
	 * @return String
	 */
	public String getLaunchPoint() {
		return m_launchPoint;
	}

	/**
	 * getGateway: the gateway the request came through (environment SCRIPT_NAME), else the
	 * configured gateway.
	 * 
	 * @return String
	 */
	public String getGateway() {
		String gateway = m_scriptName;
		if ((gateway == null || gateway.length() == 0) && m_configuration != null) {
			try {
				gateway = m_configuration.getICCLConfiguration().getValue("gateway", true);
			}
			catch (CCLConfigurationException ccf) {
				throw new RuntimeException(ccf.getMessage(), ccf);
			}
		}
		return gateway;
	}

	/**
	 * getQuerySetXml: the querySet form field (the report's query set XML), or null.
	 * 
	 * @return String
	 */
	public String getQuerySetXml() {
		return m_querySetXml;
	}

	/**
	 * getReportLineageElem: the reportLineage form field parsed (a lineageResponse root), or null.
	 * 
	 * @return Element
	 */
	public Element getReportLineageElem() {
		return m_reportLineageElem;
	}
	
	private void extractFormFieldParams(BIBusEnvelope envelope)
	{
		Element formFieldVars = envelope.getFormFieldVars();
Element formFields = formFieldVars;

// Without form fields, every value stays null except the pid, which gets its default below.
if (formFields != null)
{
	List items = formFields.selectNodes("item");

	for (int i=0;i<items.size();i++)
	{
		Node name = ((Element)items.get(i)).selectSingleNode("name");
		Node value = ((Element)items.get(i)).selectSingleNode("value");

		// Items that lack either a name or a value are skipped.
		if (name != null && value != null) 
		{
	  	// Values are trimmed before the prefix check, so leading whitespace does not hide
	  	// "BASE64:". The check applies to every field.
	  	String nameValue = ((Element)name).getTextTrim();
	  	String valueValue = ((Element)value).getTextTrim();

	  	//
	  	// lineage & selection request xml strings can be base64 encoded
	  	//
	  	if (valueValue != null && valueValue.startsWith("BASE64:"))
	  	{
	  		// 7 is the length of "BASE64:", so only the text after the prefix is decoded.
	  		String subStr = valueValue.substring(7);
		    byte result[] = base64.decode(0,subStr);
		    try
				{
					valueValue = new String(result,"UTF8");					
				}
				catch (UnsupportedEncodingException e)
				{
					// Every Java platform supports UTF-8, so this is not expected to run.
					throw new RuntimeException(e);
				}
      }
	  
	  /*
	   * Lineage Request looks like:
	    <lineageInfo>
	      <item queryRef="Query1">
		    <modelItem refId="[samples].[Period].[Period]"
		     id="59"
		     usage="r"
		     parentLevel="0"
		     refType="cmRef"
		     displayName="Period"
		     busName="Period">HJ3193D08CE8441C0B92BEFEEEA71D8B3.59</modelItem>
	      </item>
	      <packagePath>../content/packages[@name='GO Data Warehouse (analysis)']
	      </packagePath>
	    </lineageInfo>
	    */
			if ("lineagerequest".equals(nameValue)) {
				// If both lineagerequest and selectioncontext appear, the later field's parameters
				// win, while both raw strings are kept.
				m_lineageRequest = valueValue;
				m_lineageUIParam = new LineageUIParamsLineageRequest(valueValue);
				m_requestType = LINEAGE_UI_REQUEST;	
			}
			else if ("selectioncontext".equals(nameValue)) {
				m_selectionContext = valueValue;
				m_lineageUIParam = new LineageUIParamsSelectionContext(valueValue, m_messageHelper);
				m_requestType = LINEAGE_UI_REQUEST;
			}
			else if ("pid".equals(nameValue))
			{
				m_pid = valueValue;
			}
			/*
			 *  this is the frag directive passed in as a form field
			 */
			else if ("frag-directive".equals(nameValue)) {
				m_fragDirective = valueValue;
			}
				else if ("executionParams".equals(nameValue)) {
					m_executionParams = valueValue;
				}
				else if ("iis".equals(nameValue)) {
					m_iis = valueValue;
				}
				else if ("launchPoint".equals(nameValue)) {
					m_launchPoint = valueValue;
				}
				// An empty querySet or reportLineage field counts as absent.
				else if ("querySet".equals(nameValue) && valueValue.length() > 0) {
					m_querySetXml = valueValue;
				}
				else if ("reportLineage".equals(nameValue) && valueValue.length() > 0) {
					// Parsed here like the lineage XML, so malformed input throws from the constructor.
					m_reportLineageElem = DOMUtil.parse(valueValue);
				}
			}
		}
	}            
	
	// The default is applied after the loop, so an explicit pid field always takes precedence.
	if (m_pid == null) {
		m_pid = "lineageMain";
	}
	
	}
}

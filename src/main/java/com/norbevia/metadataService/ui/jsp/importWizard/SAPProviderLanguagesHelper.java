/*
 * Builds a metadata provider transaction that sets the project query mode and asks a data source
 * connection for its supported languages, then turns the reply into a JSON list of languages.
 * buildRequestBody wraps the XML from buildAction, which draws the connection, credentials and the
 * data server flag from request parameters. The reply passes through setResponse, which unescapes
 * markup and hands it to parseReturnValue. parseReturnValue keeps only language ids found in the
 * content locale list and produces {"lang":[{"localeName":...,"localeId":...}]}.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.metadataService.ui.jsp.base.BaseRequestHelper;
import com.norbevia.metadataService.util.misc.XMLHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAPProviderLanguagesHelper extends BaseRequestHelper implements QFFaultHelper {

	/**
	 * Reads the encoded dataSourceCredentials request parameter and returns it decoded by
	 * UtilitiesHelper.
	 */
	public String getCredentials() {
		String strCredentials = m_request.getParameter("dataSourceCredentials");
		return UtilitiesHelper.decodeCredentials(strCredentials);
	}
	
	// Builds the metadata provider transaction that sets the query mode and requests the provider languages
	String buildAction() {
		// The connection is escaped because it is placed as element text inside the
		// GetProviderLanguages value.
		String strConnection = XMLHelper.escapeXMLCharacters(m_request.getParameter("datasource"));
		String strUseV5DataServer = XMLHelper.escapeXMLCharacters(m_request.getParameter("useV5DataServer"));

		StringBuffer strAction = new StringBuffer();
		strAction.append("<mdprovider type=\"transientAction\" action=\"execute\">");
		strAction.append("<transaction saved=\"false\" seq=\"1\">");
		
		String strCredentials = m_request.getParameter("dataSourceCredentials");
		// A credential action is added only when credentials were sent, so it comes ahead of the
		// Modify and GetProviderLanguages actions in the transaction.
		if (strCredentials != null && strCredentials.length() > 0) {
			String strCredentialAction = UtilitiesHelper.buildCredentialAction(strCredentials, strConnection);
			strAction.append(strCredentialAction);
		}
		
		//set action parameters
		String useV5DataServer = strUseV5DataServer.equals("true") ? "dynamic" : "mixed";
		
		// The Modify action writes project/@queryMode: the parameter value "true" gives "dynamic",
		// and any other value gives "mixed".
		StringBuffer setqueryMode = new StringBuffer();
		setqueryMode.append(
				"<action seq=\"1\" type=\"Modify\"><inputparams><param seq=\"1\" type=\"handle\">"+
				"<mappingpath>project/@queryMode</mappingpath><value>/O/@queryMode/O/[]</value></param>"+
				"<param seq=\"2\" type=\"i18nstring\">"+
				"<value>");
		setqueryMode.append(useV5DataServer);
		setqueryMode.append("</value></param></inputparams><domchanges/><result success=\"t\"><outputparams/></result></action>");
		strAction.append(setqueryMode);
		
		// The provider fills the empty stringCollection output parameter with the language ids
		// that parseReturnValue reads back as item elements.
		strAction.append("<action seq=\"1\" type=\"GetProviderLanguages\">");
		strAction.append("<inputparams>");
		strAction.append("<param seq=\"1\" type=\"i18nstring\">");
		strAction.append("<value>");
		strAction.append(strConnection);
		strAction.append("</value>");
		strAction.append("</param>");
		strAction.append("</inputparams>");
		strAction.append("<domchanges/>");
		strAction.append("<result success=\"t\">");
		strAction.append("<outputparams>");
		strAction.append("<param seq=\"0\" type=\"stringCollection\">");
		strAction.append("<value/>");
		strAction.append("</param>");
		strAction.append("</outputparams>");
		strAction.append("</result>");
		strAction.append("</action>");
		
		strAction.append("</transaction>");
		strAction.append("</mdprovider>");
		
		return strAction.toString();
	}
	
	public String parseReturnValue(String strResponse) {
		String strResult = null;
		ICCLConfiguration pcfg = null;
		Map maps = null;
		try {
			pcfg = CCLConfigurationFactory.createConfiguration();
			pcfg.init();
			// The map goes from locale id to display name, in the caller's content locale.
			maps = pcfg.getContentLocaleList(getContentLocale());
			
			InputSource is = new InputSource(new StringReader(strResponse));	
			SAXReader reader = new SAXReader();
			// With doctype declarations disallowed, a reply carrying a DOCTYPE fails in
			// reader.read and surfaces as a RuntimeException.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //CWE-776 remediation
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false); //CWE-611 remediation
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //CWE-611 remediation
	        
			Document document = null;
			document = reader.read(is);

			// Every item element at any depth is a candidate language id.
			List lst =  document.selectNodes("//item");
	        Iterator it = lst.iterator();
			JSONObject rootnode = null;
			rootnode = new JSONObject();
	       	JSONArray nodeChildren = new JSONArray();
	       	rootnode.put("lang",nodeChildren);
			while (it.hasNext())
			{
				Element elmnode = (Element) it.next();
				// Ids missing from the locale map are dropped. For example, item "en" with the map
				// entry en -> English adds {"localeName":"English","localeId":"en"}, while an
				// unknown "xx" adds nothing.
				if ( maps.get(elmnode.getStringValue()) != null) {
					JSONObject langnode = new JSONObject();
					langnode.put("localeName", maps.get(elmnode.getStringValue()).toString());
					langnode.put("localeId", elmnode.getStringValue());
					nodeChildren.add(langnode);
				}
			}
			// With no items, or no known ids, the result is {"lang":[]}.
			strResult = rootnode.toString();
			maps.clear();
			return strResult;
			
		} catch (CCLConfigurationException e) {
			// Each checked parsing or configuration failure is rethrown unchecked, with its
			// message and cause kept.
			throw new RuntimeException(e.getMessage(), e);
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the response, removes escapes and parses the provider languages into a JSON string
	 */
	protected String setResponse(InputStream strResponse) throws DocumentException {
		// The reply holds escaped markup. Only "&amp;gt;", "&amp;lt;" and "&quot;" are turned back
		// before parsing, so the item elements become visible to parseReturnValue.
		String strResult = super.setResponse (strResponse);
		//Remove escapes
		strResult = strResult.replaceAll("&amp;gt;", ">");
		strResult = strResult.replaceAll("&amp;lt;", "<");
		strResult = strResult.replaceAll("&quot;", "\"");		
		return parseReturnValue(strResult);
	}
	
	/**
	 * Builds metadata service request body.
	 * @return MetadataServiceLineageSpecification 
	 */
	public MetadataServiceLineageSpecification buildRequestBody() {
		MetadataServiceLineageSpecification requestSpec = null;
		String sRequestSpec = null;
		requestSpec = new MetadataServiceLineageSpecification();
		
		sRequestSpec = buildAction();
		// The generated transaction XML is the specification value sent to the metadata service.
		requestSpec.setValue(new Specification(sRequestSpec));
		return requestSpec;
	}
	/**
	 * Get datasource for request to be forwarded to MS.  
	 * @return  always null, no datasource is used
	 */
	public String getDataSource() {
		return null;
	}
}

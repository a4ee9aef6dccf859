/*
 * Asks metadata access for a package's data sources and their properties, then turns the reply
 * into JSON that lists each data source with its SAP BW variables. buildMetadataRequest builds the
 * request from the packageLocation and packageName parameters. setResponse strips the XML
 * declaration from the reply, parses it and passes the document to buildJsonString.
 * buildJsonString walks the dataSource elements and uses buildAttribute and addVariableProperty to
 * copy attributes and pick five named properties per variable.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.metadataService.ui.jsp.base.BaseMARequestHelper;
import com.norbevia.metadataService.ui.util.EncodingUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SAPVariablesHelper extends BaseMARequestHelper  {
	/**
	 * Construct the Metadata Access request xml connection String
	 * 
	 * @return String xml for MA connection
	 */
	protected String buildMetadataRequest() {
		String strPackageLocation = m_request.getParameter("packageLocation");
		String strPackageName = m_request.getParameter("packageName");
		String strEnquotedPackageName = EncodingUtility.encloseInQuotes(strPackageName);
		// The model path appends a package predicate to the location, with the name in quotes. For
		// example, location "/content" selects the package named by the quoted packageName under
		// it.
		String sModel = strPackageLocation + "/package[@name=" + strEnquotedPackageName + "]";
		// The path is XML-escaped because it is written into the connection attribute.
		sModel = StringEscapeUtils.escapeXml(sModel);
		StringBuffer strActionBuffer = new StringBuffer();
		strActionBuffer.append("<metadataRequest connection=\"");
		strActionBuffer.append(sModel);
		strActionBuffer.append("\">");
		strActionBuffer.append("<Metadata Depth='' no_collections='1'>");
		strActionBuffer.append("<Properties>");
		strActionBuffer.append("<Property name=\"*/@name\"/>");
		strActionBuffer.append("<Property name=\"*/@cube\"/>");
		strActionBuffer.append("<Property name=\"*/@catalog\"/>");
		strActionBuffer.append("<Property name=\"property/@type\"/>");
		strActionBuffer.append("<Property name=\"property/@value\"/>");
		strActionBuffer.append("<Property name=\"./dataSource\"/>");
		strActionBuffer.append("<Property name=\"./property\"/>");
		strActionBuffer.append("</Properties>");
		strActionBuffer.append("</Metadata>");
		strActionBuffer.append("</metadataRequest>");

		return strActionBuffer.toString();
	}

	/**
	 * setResponse
	 * 
	 * @param strResult
	 *            the response from MA
	 * @return String return back to client browser
	 */
	protected String setResponse(String strResult) throws DocumentException {
		String strResponse = null;
		Document oDom = null;
		try {
			
			// Only the text after the first "?>" is parsed, which drops the reply's XML
			// declaration.
			String sMetaData = strResult.substring(strResult.indexOf("?>") + 2);
			SAXReader xmlReader = new SAXReader();

			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //CWE-776 remediation
	        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //CWE-611 remediation
	        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //CWE-611 remediation
			
			// getBytes can throw UnsupportedEncodingException, an IOException, which the catch
			// below rethrows unchecked.
			ByteArrayInputStream bais = new ByteArrayInputStream(sMetaData.getBytes("UTF-8"));
			oDom = xmlReader.read(bais);
			//Build display JSON string for the data sources and their variables
			strResponse = buildJsonString(oDom);
			

			return strResponse;
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	// Returns the attributes of the last element matching the XPath, or null if none matches
	private JSONObject addVariableProperty(Element elmnodeVar, String strXPath) {
		JSONObject varObj = null;
		List lstVariables = elmnodeVar.selectNodes(strXPath);
		Iterator itrElement = lstVariables.iterator();
		while (itrElement.hasNext()) {
			Element elmnodeVar1 = (Element) itrElement.next();
			varObj = buildAttribute(elmnodeVar1, true);
		}
		return varObj;
	}

	// Copies the element's attributes; optionally adds a localized display name for the "name" attribute
	private JSONObject buildAttribute(Element elmnode, boolean bAddLocalizedString) {
		JSONObject varObj = new JSONObject();
		Iterator itrAttrib = elmnode.attributeIterator();
		while (itrAttrib.hasNext()) {
			Attribute attr = (Attribute) itrAttrib.next();
			varObj.put(attr.getName(), attr.getValue());
			if(bAddLocalizedString){
				// The display name comes from the message key "MSR_SAP_" plus the name value, so
				// name "promptType" looks up "MSR_SAP_promptType". displayName is set only when a
				// message exists.
				if (attr.getName().compareTo("name") == 0) {
					String strLocalizedName = getMessage("MSR_SAP_" + attr.getValue());
					if (strLocalizedName != null) {
						varObj.put("displayName", strLocalizedName);
					}
				}
			}
		}
		return varObj;
	}

	private String buildJsonString(Document oDom) {
		String strResponse = null;
		JSONObject rootnode = new JSONObject();
		JSONArray rootChildren = new JSONArray();
		rootnode.put("dataSource", rootChildren);

		// Each dataSource element becomes one entry in the "dataSource" array, holding its own
		// attributes without localized names.
		List lst = oDom.selectNodes("//dataSource");
		Iterator it = lst.iterator();
		while (it.hasNext()) {
			Element elmnode = (Element) it.next();
			// Variables sit under property elements named 'SAP BW Variables', found at any depth
			// inside the data source.
			List lstVariables = elmnode.selectNodes(".//property[@name='SAP BW Variables']");
			Iterator itrVar = lstVariables.iterator();
			JSONObject varDatasource = buildAttribute(elmnode, false);
			// The entry is added even when no variables are found, and then carries an empty
			// "variables" array.
			rootChildren.add(varDatasource);
			JSONArray arrayNodes = new JSONArray();
			varDatasource.put("variables", arrayNodes);
			while (itrVar.hasNext()) {
				Element elmnodeVar = (Element) itrVar.next();
				// Each child element of a variables property is one variable, and its attributes
				// become a JSON object.
				Iterator itrElement = elmnodeVar.elementIterator();
				while (itrElement.hasNext()) {
					Element elmnodeVar1 = (Element) itrElement.next();
					JSONObject varObj = buildAttribute(elmnodeVar1, false);
					ArrayList<String> arrSearch = new ArrayList<String>();				
					arrSearch.add(".//property[@name='defaultLow']");
					arrSearch.add(".//property[@name='defaultHigh']");
					arrSearch.add(".//property[@name='promptType']");
					arrSearch.add(".//property[@name='showKeyAndCaption']");
					arrSearch.add(".//property[@name='isKeyDate']");
					JSONArray arrayChildren = new JSONArray();
					JSONObject jsonObj = null;
					// Each search keeps the last matching property's attributes plus its localized
					// displayName. Properties that are missing are skipped, so "children" holds
					// zero to five objects in the listed order.
					for (int i=0; i< arrSearch.size(); i++){					
						jsonObj = addVariableProperty(elmnodeVar1, arrSearch.get(i));
						if ( jsonObj != null) {
							arrayChildren.add(jsonObj);
						}
					}
					
					varObj.put("children", arrayChildren);
					arrayNodes.add(varObj);
				}
			}

		}
		strResponse = rootnode.toString();
		return strResponse;
	}

}

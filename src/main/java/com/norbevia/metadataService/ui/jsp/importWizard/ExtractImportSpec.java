/*
 * Fetches a package's import specification with a metadata request and turns it into a JSON tree.
 * buildMetadataRequest builds the request from the packageLocation and packageName parameters.
 * getJSONImportSpec takes the response from the base class and finds the first importSpec
 * property. It parses that property's value attribute as a second XML document.
 * convertImportSpecToBrowseSpec turns that document into nested JSON objects, with attributes as
 * keys and child elements under "children". Element text is not copied.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.metadataService.ui.jsp.base.BaseMARequestHelper;
import com.norbevia.metadataService.ui.util.EncodingUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ExtractImportSpec extends BaseMARequestHelper {
	
	@Override
	protected String buildMetadataRequest() {
		String strPackageLocation = m_request.getParameter("packageLocation"); 
		String strPackageName = m_request.getParameter("packageName");
		String strEnquotedPackageName = EncodingUtility.encloseInQuotes(strPackageName);
		// The package path becomes a package[@name=…] step below the location. The whole path is
		// XML-escaped because it is placed inside a quoted attribute of hand-built XML, where "
		// and < would otherwise break it.
		String sModel = strPackageLocation + "/package[@name=" + strEnquotedPackageName + "]";
		sModel = StringEscapeUtils.escapeXml(sModel);
		
		// request the package's namespaces and properties
		StringBuffer strActionBuffer = new StringBuffer();
		strActionBuffer.append("<metadataRequest connection=\"");
		strActionBuffer.append(sModel);
		strActionBuffer.append("\">");
		strActionBuffer.append("<Metadata Depth=\"2\" authoringLocale=\"en-us\" start_at=\"\" showHidden=\"true\">");
		strActionBuffer.append("<Properties>");
		strActionBuffer.append("<Property name=\"./namespace\" /> ");
		strActionBuffer.append("<Property name=\"./property\" /> ");
		strActionBuffer.append("<Property name=\"*/@name\" /> ");
		strActionBuffer.append("<Property name=\"*/@value\" />");
		strActionBuffer.append("</Properties>");
		strActionBuffer.append("</Metadata>");
		strActionBuffer.append("</metadataRequest>");

		return strActionBuffer.toString();
	}

	public String getJSONImportSpec() {
		String response = super.getResponse();
		
		InputSource is = new InputSource(new StringReader(response));
		SAXReader reader = new SAXReader();
		
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			Document document = reader.read(is);
					
			// Only the first property element named importSpec, found anywhere in the response, is
			// used. Its value attribute holds the import spec as escaped XML text.
			Node  property = document.selectSingleNode("//property[@name='importSpec']");
		
			if (property != null) {

				String importSpec = ((Element)property).attributeValue("value");

				return convertImportSpecToBrowseSpec(importSpec);				
			}
		} catch (DocumentException de) {
			throw new RuntimeException(de.getMessage(), de);
		} catch (SAXException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		
		// the package has no import spec
		throw new RuntimeException("Package does not support edit");
	}
	
	private String convertImportSpecToBrowseSpec(String str) {
		String strResults = null;
		JSONObject rootnode = new JSONObject();
		try{
			InputSource is = new InputSource(new StringReader(str));
			SAXReader reader = new SAXReader();
		
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			Document document = reader.read(is);
		
			// For example, <a x="1"><b Value="v"/></a> gives
			// {"node":{"x":"1","children":[{"Value":"v","Selected":"v"}]}}. A root element with no
			// child elements gets "children": null, because buildElementJSONString returns null
			// when there is nothing to iterate.
			JSONObject obj =buildItemJsonString(document.getRootElement());
			JSONArray arr = buildElementJSONString (document.getRootElement());
			obj.put("children", arr);
			rootnode.put("node", obj);
		
			strResults = rootnode.toString();
		}catch (DocumentException e){
			throw new RuntimeException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return strResults;
	}

	@SuppressWarnings("unchecked")
	private JSONArray buildElementJSONString (Element elm){
		JSONArray obj = null;
		// Recursion follows the XML depth; each child's object is added before its own children
		// are built.
		for (Iterator itrElement = elm.elementIterator();itrElement.hasNext() ;){
			Element elm2	= (Element)itrElement.next();

			if (obj== null) obj = new JSONArray();
			JSONObject objItem = buildItemJsonString(elm2);
			obj.add(objItem);
			
			JSONArray objChildren = buildElementJSONString(elm2);
			// Leaf elements get no children key at all, rather than an empty array.
			if (objChildren != null && objChildren.size()>0 )objItem.put("children", objChildren);
		}		
				
		return obj;			
	}
	
	@SuppressWarnings("unchecked")
	private JSONObject buildItemJsonString (Element elm){
		Iterator itr = elm.attributes().iterator();		     
		JSONObject nodeObj = new JSONObject();
		
		while (itr.hasNext()){				
			Attribute attr = (Attribute)itr.next();					
			// Keys are attribute local names, so a later attribute with the same local name
			// overwrites an earlier one.
			nodeObj.put(attr.getName(), attr.getValue());
			// An attribute named exactly "Value" is also copied under "Selected", so Selected
			// starts out equal to Value.
			if ("Value".equals(attr.getName())) nodeObj.put("Selected", attr.getValue());
		}
		
		return nodeObj;
	}	
}

/*
 * Turns the JSON carried in the request parameters "importSpec", "parameters" and "packageInfo"
 * into XML fragments and parameter lists for an import-and-publish request. The selection tree in
 * "importSpec" is a database node whose children are catalogs and cubes, and each level is
 * serialized as nested item elements, either as one string or as one string per selected cube.
 * Subclasses put these pieces together in buildImportPublishAction, which buildRequestBody wraps
 * in a lineage specification. Fields filled by buildPackageInfo are shared state and can be read
 * only after that method has run. Every JSON parse failure is rethrown as an unchecked
 * RuntimeException.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.metadataService.ui.jsp.base.BaseRequestHelper;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.DocumentException;

public abstract class ImportPublishHelper extends BaseRequestHelper implements QFFaultHelper{

	/**
	 * Package name, location, description and screen tip, set only by buildPackageInfo and null
	 * until it runs.
	 */
	protected String m_strPackageName = null;
	protected String m_strPkgDesc = null;
	protected String m_strPkgScreepTip = null;
	protected String m_strPackageLocation = null ;

	
	public ImportPublishHelper() {}
	
	@Override
	public String getCredentials() {
			// The raw parameter is handed to UtilitiesHelper.decodeCredentials, and its decoded
			// form is what callers get.
			String strCredentials = m_request.getParameter("dataSourceCredentials");
	
			return UtilitiesHelper.decodeCredentials(strCredentials);
	}

	/**
	 * Serializes the selection tree, with all of each node's descendants added through
	 * buildItemString. strVal is reassigned on each pass of the outer loop, so the returned string
	 * holds only the last node's item. With an empty node array the method returns null.
	 */
	protected String buildImportSpec(){
		String importSpec = m_request.getParameter("importSpec");
		String strVal = null ;

		try{
			JSONObject sobj = JSONObject.parse(importSpec);
			
			JSONArray arr = (JSONArray)sobj.get("node");
			for(int i=0; i<arr.size(); i++){
				JSONObject jobj = (JSONObject)arr.get(i);
				String nName = StringEscapeUtils.escapeXml((String)jobj.get("Name"));
			
				String nDualStructures = StringEscapeUtils.escapeXml((String)jobj.get("dualStructures"));
				String nType = StringEscapeUtils.escapeXml((String)jobj.get("Type"));
				String nIsSystem = StringEscapeUtils.escapeXml((String)jobj.get("isSystem"));
				String nDBType = StringEscapeUtils.escapeXml((String)jobj.get("dbType"));
				String nValue = StringEscapeUtils.escapeXml((String)jobj.get("Value"));
				
				// Every attribute value was passed through escapeXml above, so quotes and angle
				// brackets in names cannot break the markup.
				strVal = "<item Name=\"" + nName + "\" Type=\"" + nType + "\" " +
						"Value=\"" + nValue + "\" dbType=\"" + nDBType + 
						"\" dualStructures=\"" + nDualStructures + "\"" + 
						" storeSpec=\"true\"" +
						" origin=\"portal\"" + 
						" isSystem=\"" + nIsSystem + "\">";

				
				JSONArray arrChildren = (JSONArray)jobj.get("children"); 
				for(int j=0; j<arrChildren.size(); j++){
					JSONObject jobj1 = (JSONObject)arrChildren.get(j);
					if (jobj1 != null) {
						String strItem = buildItemString(jobj1);
						strVal += strItem;
					}
				}
				// Closes the node's element after its children, which gives well-formed nesting.
				strVal += "</item>";
			}
		}catch(IOException e){	
			throw new RuntimeException(e.getMessage(),e);			
		}

		return strVal ;
	}

	@Override
	public String getDataSource(){
		String importSpec = m_request.getParameter("importSpec");
		String strDataSource = null ;
		try{
			JSONObject sobj = JSONObject.parse(importSpec);
						
			JSONArray arr = (JSONArray)sobj.get("node");		

			// The loop reads at most index 0, because the first node is the data source. With an
			// empty array the result stays null.
			for(int i=0; i < 1 && i < arr.size(); i++){ //only the first is the datasource
				JSONObject jobj = (JSONObject)arr.get(i);
				strDataSource = StringEscapeUtils.escapeXml((String)jobj.get("Name"));
			}
		}catch(IOException e){	
			throw new RuntimeException(e.getMessage(),e);			
		}		
		return strDataSource ;
		
	}
	
	
	/**
	 * Produces one complete spec per selected cube, each being database item, then catalog item,
	 * then cube subtree. A node counts as selected when its Value is "partial" or "true". The
	 * caller's list is changed in place: each selected cube's name is made unique against it and
	 * then appended, so names accumulate across calls that share the list. Example: one database
	 * with two catalogs holding 1 and 2 selected cubes gives three strings.
	 */
	protected ArrayList<String> buildArrayImportSpec(ArrayList<String> strCubeNameArray){
	

		// import is done for one cube per single publish request
	
		ArrayList<String> strImportArray = new ArrayList<String>();
		
	
		String importSpec = m_request.getParameter("importSpec");

	
		try{
			JSONObject sobj = JSONObject.parse(importSpec);
	
			JSONArray arr = (JSONArray)sobj.get("node");
			if(!arr.isEmpty())
			{
				JSONObject jdbObj =  (JSONObject)arr.get(0);//db
				String nValue = (String)jdbObj.get("Value");
				
				if(nValue.equals("partial") || nValue.equals("true")){
					// The name is escaped here, before it is appended. The other database
					// attributes are escaped as they are appended.
					String nName = StringEscapeUtils.escapeXml((String)jdbObj.get("Name"));
					String nType = (String)jdbObj.get("Type");
					String nDBType = (String)jdbObj.get("dbType");
					
					
					StringBuffer strDatabase =  new StringBuffer();
					strDatabase.append("<item Name=\"");
					strDatabase.append(nName);
					strDatabase.append("\" Type=\""); 
					strDatabase.append(StringEscapeUtils.escapeXml(nType));
					strDatabase.append("\" Value=\"");
					strDatabase.append(StringEscapeUtils.escapeXml(nValue));
					strDatabase.append("\" dbType=\"");
					strDatabase.append(StringEscapeUtils.escapeXml(nDBType));
					// The opening tag is built only once, and the same buffer is appended into
					// every per-cube string without being closed.
					strDatabase.append("\" storeSpec=\"true\" origin=\"portal\">");
		
							
					
					
					JSONArray catalogs =  (JSONArray) jdbObj.get("children");
					for(int j=0; j < catalogs.size(); j++)
					{
						
						JSONObject jcatObj = (JSONObject) catalogs.get(j);
						if(jcatObj != null)
						{
							// nValue is reused for each catalog and cube, so the database's Value
							// has already gone into strDatabase before it is overwritten.
							nValue = (String)jcatObj.get("Value");
							
							if(nValue.equals("partial") || nValue.equals("true") ){
							
								nName = (String)jcatObj.get("Name");
								nType =  (String) jcatObj.get("Type");
								String nUniqueName = (String) jcatObj.get("uniqueName");
								
								StringBuffer strCat =  new StringBuffer();
								strCat.append("<item Name=\""); 
								strCat.append(StringEscapeUtils.escapeXml(nName));
								strCat.append("\" Type=\""); 
								strCat.append(StringEscapeUtils.escapeXml(nType));
								strCat.append("\" Value=\"");
								strCat.append(StringEscapeUtils.escapeXml(nValue));		
								strCat.append("\" uniqueName=\""); 
								strCat.append(StringEscapeUtils.escapeXml(nUniqueName));
								strCat.append("\">");
		
								JSONArray cubes = (JSONArray)jcatObj.get("children");
							
								for(int k=0; k<cubes.size(); k++){
									JSONObject jcubeObj = (JSONObject) cubes.get(k);
									if(jcubeObj != null)
									{
										nValue = (String)jcubeObj.get("Value");
										
										if(nValue.equals("partial") || nValue.equals("true"))
										{
											nName = (String)jcubeObj.get("Name");
											String uName = MFWStringHelper.makeUnique(nName,  strCubeNameArray, false);
											
											strCubeNameArray.add(uName);
											
											String strCube = buildItemString(jcubeObj);
																				
											StringBuffer strVal = new StringBuffer();
											strVal.append(strDatabase);
											strVal.append(strCat);
											strVal.append(strCube);
											// The two closing tags end the catalog item and then
											// the database item, because the cube subtree from
											// buildItemString closes itself.
											strVal.append("</item></item>");
											
											strImportArray.add(strVal.toString());
																				
										}			
									} //jcubeObj != null
								}// cub	
							}
						} //jcatobj != null
					}//catalog containers
			
				}
			}
		}catch(IOException e){	
			throw new RuntimeException(e.getMessage(),e);			
		}

		return strImportArray;
	}
	
	
	/**
	 * Recursively serializes a node and all of its descendants, depth first, into nested item
	 * elements. Children that are null are skipped, and a node without a "children" key yields an
	 * empty element.
	 */
	protected String buildItemString(JSONObject jobj){
	
		String strSpec = null ;
		String nName = StringEscapeUtils.escapeXml((String)jobj.get("Name"));
		
		String nType = StringEscapeUtils.escapeXml((String)jobj.get("Type"));
		String nValue = StringEscapeUtils.escapeXml((String)jobj.get("Value"));
		String nUniqueName = StringEscapeUtils.escapeXml((String)jobj.get("uniqueName"));
		String nAttributeDimensionsAsProperties = StringEscapeUtils.escapeXml((String)jobj.get("attributeDimensionsAsProperties"));
		String nAttribDimAsProp = "" ;
		
		if(nAttributeDimensionsAsProperties != null) {
			
			// The fragment begins by closing the uniqueName quote, and the final "\">" closes this
			// attribute. For example, uniqueName [a] with value true gives uniqueName="[a]"
			// attributeDimensionsAsProperties="true".
			nAttribDimAsProp = "\" attributeDimensionsAsProperties=\"" + nAttributeDimensionsAsProperties ;
		}
		
		strSpec = "<item Name=\"" + nName + "\" " +
					"Type=\"" + nType + "\" " + 
					"Value=\"" + nValue + "\" " + 
					"uniqueName=\"" + nUniqueName +
					 nAttribDimAsProp +
					"\">";
			
		if(jobj.containsKey("children")){
			JSONArray arrChildren = (JSONArray)jobj.get("children"); 
			for(int j=0; j<arrChildren.size(); j++){
				JSONObject jobj1 = (JSONObject)arrChildren.get(j);
				if (jobj1 != null) {
					String strItem = buildItemString(jobj1);
					strSpec += strItem;
				}
			}			
		}

		strSpec += "</item>";		
		return strSpec;
	}

	
/**
 * The design locale always takes seq 2, and each entry in "languages" follows from seq 3. Example:
 * languages [en, fr] give seq 3 for en and seq 4 for fr.
 */
protected String buildPackageLocales(String designLocale) {
	
		
		String param = m_request.getParameter("parameters");
		try {
			JSONObject sobj = JSONObject.parse(param);
			JSONObject sobj1 = (JSONObject)sobj.get("params");
			JSONArray locales = (JSONArray)sobj1.get("languages");
			StringBuilder sb = new StringBuilder();
			
			sb.append("<param seq=\"2\" type=\"i18nstring\">");
			sb.append("<value>");
			sb.append(StringEscapeUtils.escapeXml(designLocale)); // first parameter is the design Locale
			sb.append("</value>");
			sb.append("</param>");
	
			for (int i = 0; i < locales.size(); i++ ) {
				sb.append("<param seq=\"");
				int seqNo = 3+i;
				sb.append(seqNo);
				sb.append("\" type=\"i18nstring\">");
				sb.append("<value>");
				sb.append(StringEscapeUtils.escapeXml(locales.get(i).toString()));
				sb.append("</value>");
				sb.append("</param>");
			}
			
			return sb.toString();
			
		} catch (IOException io) {
			throw new RuntimeException(io.getMessage(), io);
		}
		
	
	}
	
	
	/**
	 * Produces params seq 3 to 8 only when both ObjectName and ObjectLayout are present; otherwise
	 * it returns an empty string.
	 */
	protected String buildImportParameters() {		
		
		StringBuffer strImportSpec = new StringBuffer();
		String parameters = m_request.getParameter("parameters");		
		
		 try{
			 JSONObject sobj = JSONObject.parse(parameters);
				
			JSONObject sobj1 = (JSONObject)sobj.get("params");
			
			// object selection
			String objectName = (String) sobj1.get("ObjectName");
			String objectLayout = (String) sobj1.get("ObjectLayout");
			if (  objectName != null   &&  objectLayout != null ) {
				Integer objectSelction = 0;
				// ShortName maps to 0, TechnicalName to 1 and LongName to 2, compared without
				// regard to case. Any other name keeps the default of 0.
				if (objectName.compareToIgnoreCase("ShortName")==0) {
					objectSelction = 0;
				} else if (objectName.compareToIgnoreCase("TechnicalName")==0) {
					objectSelction = 1;
				} else if (objectName.compareToIgnoreCase("LongName")==0) {
					objectSelction = 2;
				}
				
				// Layout "true" (any case) gives 0, and any other text gives 1.
				Integer objectValue = objectLayout.compareToIgnoreCase("true")==0 ? 0: 1;
				
				
				
				JSONArray arr = (JSONArray)sobj1.get("languages");
				
				
				
				String strCollection = "<stringCollection>";
				
				String strLang = "";
				
				for (int i=0; i< arr.size(); i++) {
					strLang = strLang + "<item>" + StringEscapeUtils.escapeXml((String)arr.get(i)) + "</item>";
				}
				String designLocale = StringEscapeUtils.escapeXml((String) sobj1.get("designLocale"));
				// The design locale is added after the listed languages, so the collection always
				// holds one more item than "languages".
				strLang = strLang + "<item>" + designLocale + "</item>";	// add design locale			
				
				strCollection = strCollection + strLang ;
				
				strCollection = strCollection + "</stringCollection>";		
							
				
				strImportSpec.append("<param seq=\"3\" type=\"integer\">");
				strImportSpec.append("<value>");
				strImportSpec.append(objectSelction.toString());
				strImportSpec.append("</value>");
				strImportSpec.append("</param>");
				
				strImportSpec.append("<param seq=\"4\" type=\"integer\">");
				strImportSpec.append("<value>");
				strImportSpec.append(objectValue.toString());
				strImportSpec.append("</value>");
				strImportSpec.append("</param>");
				
				strImportSpec.append("<param seq=\"5\" type=\"stringCollection\">");
				strImportSpec.append("<value>");
				// The whole stringCollection markup is passed through encodeString before it is
				// placed inside the value element.
				strImportSpec.append(encodeString(strCollection));
				strImportSpec.append("</value>");
				strImportSpec.append("</param>");
				
				strImportSpec.append("<param seq=\"6\" type=\"integer\">");
				strImportSpec.append("<value>0</value>");
				strImportSpec.append("</param>");
				
				strImportSpec.append("<param seq=\"7\" type=\"integer\">");
				strImportSpec.append("<value>0</value>");
				strImportSpec.append("</param>");
				
				strImportSpec.append("<param seq=\"8\" type=\"integer\">");
				strImportSpec.append("<value>1</value>");
				strImportSpec.append("</param>");
			}
						
		}catch(IOException e){	
			throw new RuntimeException(e.getMessage(),e);			
		}
			
		return strImportSpec.toString() ;
	}
	
	/**
	 * Must be called before the package fields are read. Location and Name are stored as given,
	 * and may be null if absent. Description and ScreenTip default to an empty string when their
	 * keys are missing.
	 */
	protected void buildPackageInfo(){
		
		String pkgInfo = m_request.getParameter("packageInfo");
		try{
			JSONObject sobj = JSONObject.parse(pkgInfo);
			JSONObject jsonPkgInfo = (JSONObject)sobj.get("pkgInfo");
			 
			 m_strPackageLocation = (String) jsonPkgInfo.get("Location");
			 m_strPackageName = (String) jsonPkgInfo.get("Name");
			 if(jsonPkgInfo.containsKey("Description"))
				 m_strPkgDesc = (String) jsonPkgInfo.get("Description");
			 else
				 m_strPkgDesc = "";
			 
			 if(jsonPkgInfo.containsKey("ScreenTip"))
				 m_strPkgScreepTip = (String) jsonPkgInfo.get("ScreenTip");
			 else
				 m_strPkgScreepTip = "";
		}catch(IOException e){	
			throw new RuntimeException(e.getMessage(),e);			
		}
		 
	}
	
	
	/**
	 * Doubles every closing bracket, so "a]b" becomes "a]]b". Null passes through as null.
	 */
	protected String escapeIdString(String s)
	{
		if (s == null)
		{
			return null;
		}

		// ] is escaped by doubling it

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			if (c == ']')
			{
				sb.append("]]");
			}
			else
			{
				sb.append(c);
			}
		}

		return sb.toString();
	}
	
	/**
	 * Each subclass returns the complete request specification text, usually assembled from the
	 * builders above.
	 */
	abstract protected String buildImportPublishAction();

	@Override
	protected String setResponse(InputStream strResponse) throws DocumentException {
		
		// The superclass reads the stream first. The text it returns then goes through
		// ParseReturnValue, which passes it back unchanged.
		String strResult = super.setResponse(strResponse);		
		return ParseReturnValue(strResult);			
	}
	
	/**
	 * Returns the result of the request unchanged.
	 */
	private String ParseReturnValue(String strResult) {
		return strResult;		
	}
	
	@Override
	public MetadataServiceLineageSpecification buildRequestBody(){

		MetadataServiceLineageSpecification requestSpec = 
				new MetadataServiceLineageSpecification();
	
		// The abstract builder is called at this point, so the subclass's request text is produced
		// on each call to buildRequestBody.
		String sRequestSpec = buildImportPublishAction();
		requestSpec.setValue(new Specification(sRequestSpec));
		return requestSpec;
	}

	@Override
	public boolean requiresPassportRefreshing() {
		// Always true, so the passport is refreshed for every import-publish request.
		return(true);
	}		
	
}

/*
 * Builds and returns the XML transaction that imports OLAP cubes into a new package, secures it
 * and publishes it. ImportPublishHelperOLAP overrides one builder method of ImportPublishHelper.
 * That method first fills the inherited package fields through buildPackageInfo and reads the
 * design locale and data-server flag from the request's JSON parameters. It then appends actions
 * in a fixed order: optional credentials, the two locales, the project and namespace names, one
 * import per cube, package creation, security settings and the publish step. Cube names and their
 * import specs come from the inherited buildArrayImportSpec as two lists paired by index. Names,
 * locale, description, screen tip, location and the flag are XML-escaped before they go into
 * element text, while import specs and security nodes are placed inside CDATA sections.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Specializes the inherited import/publish flow for OLAP sources. Its only member is the
 * transaction builder, which reads the request and package fields (m_request, m_strPackageName and
 * the rest) that belong to the superclass.
 */
public class  ImportPublishHelperOLAP extends ImportPublishHelper
{

    /**
     * Returns the whole mdprovider document as one string. Fragments are appended in order, so the
     * order of the append calls is the order of the actions in the transaction. A malformed
     * parameters value shows up as an IOException from the JSON parse and is rethrown unchecked.
     */
    @Override
    protected String buildImportPublishAction()
    {
        // set the package info members
        buildPackageInfo() ;
    	
        // The data source name is used twice. It becomes the new name of the Model namespace, and
        // each DynamicImport uses it as the bracketed handle of its target namespace, so both
        // places must see the same string.
        String strDataSource = getDataSource() ;
        
        // These values are escaped once up front because several of them are appended into more
        // than one element. escapeXml turns characters such as & and < into entities, so a package
        // named A & B is written as A &amp; B and the document stays well-formed.
        String strPackageLocationEscaped = StringEscapeUtils.escapeXml(m_strPackageLocation)  ;
        String strPackageNameEscaped     = StringEscapeUtils.escapeXml(m_strPackageName)  ;
        String strPackageDescriptionEscaped = StringEscapeUtils.escapeXml(m_strPkgDesc)  ;
        String strPackageScreenTipEscaped = StringEscapeUtils.escapeXml(m_strPkgScreepTip)  ;
        String strDataSourceEscaped = StringEscapeUtils.escapeXml(strDataSource)  ;
        
        try 
        {
        	// The parameters request value is a JSON object whose nested params object holds the
        	// wizard settings. An IOException from parse is caught at the end of the method and
        	// rethrown as a RuntimeException.
        	JSONObject parameters = JSONObject.parse(m_request.getParameter("parameters"));
            JSONObject params = (JSONObject)parameters.get("params");
        	// Both settings are read as strings. The later equals call on useV5DataServer requires
        	// the UseV5DataServer key to be present in params.
        	String useV5DataServer = (String )params.get("UseV5DataServer") ;
        	String designLocale = (String )params.get("designLocale") ;
		
	        // One buffer collects the whole document, and nothing is produced until toString at
	        // the end.
	        StringBuffer strImportBuf   = new StringBuffer() ;
	        
	        // default import/publish transaction start
	        strImportBuf.append("<mdprovider type=\"transientAction\" action=\"execute\">")    ;
	        // Every action below is nested in this one saved transaction. The closing tags
	        // appended at the end must stay paired with these two opening tags.
	        strImportBuf.append("<transaction saved=\"true\" seq=\"1\">")   ;
	        
	        // check if we need credentials
	        String strCredentials  = m_request.getParameter("dataSourceCredentials") ;
	
	        // normal CreateCredential Action     
	        if(strCredentials != null && strCredentials.length() > 0)
	        {
	            // The credential action goes ahead of the locale actions. It is added only when a
	            // non-empty dataSourceCredentials parameter was posted; a missing or empty value
	            // skips it and leaves no placeholder.
	            String strCredentialAction = UtilitiesHelper.buildCredentialAction(strCredentials, strDataSource) ;
	            strImportBuf.append(strCredentialAction)    ;
	        }
	        
	        // Set the default locale
	        strImportBuf.append("<action seq=\"1\" type=\"SetDefaultLocale\">")   ;
	        // The default locale here and the active locale in the next action both receive the
	        // design locale, which is escaped each time it is appended.
	        strImportBuf.append("<inputparams>")   ;
	        strImportBuf.append("<param seq=\"1\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(StringEscapeUtils.escapeXml(designLocale))   ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("</inputparams>")   ;
	        strImportBuf.append("<domchanges/>")   ;
	        strImportBuf.append("<result success=\"t\">")   ;
	        strImportBuf.append("<outputparams/>")   ;
	        strImportBuf.append("</result>")   ;
	        strImportBuf.append("</action>")   ;

	        // Set the active locale
	        strImportBuf.append("<action seq=\"2\" type=\"SetActiveLocale\">")   ;
	        strImportBuf.append("<inputparams>")   ;
	        strImportBuf.append("<param seq=\"1\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(StringEscapeUtils.escapeXml(designLocale))   ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("</inputparams>")   ;
	        strImportBuf.append("<domchanges/>")   ;
	        strImportBuf.append("<result success=\"t\">")   ;
	        strImportBuf.append("<outputparams/>")   ;
	        strImportBuf.append("</result>")   ;
	        strImportBuf.append("</action>")   ;

	        // set the package name
	        strImportBuf.append("<action seq=\"3\" type=\"Modify\">")   ;
	        strImportBuf.append("<inputparams>")   ;
	        strImportBuf.append("<param seq=\"1\" type=\"handle\">")   ;
	        strImportBuf.append( "<mappingpath>project/name</mappingpath>")   ;
	        // This renames the project to the escaped package name. Unlike the namespace action
	        // below, its handle path ends in empty brackets instead of [Model].
	        strImportBuf.append("<value>/O/name[0]/O/[]</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(strPackageNameEscaped)   ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("</inputparams>")   ;
	        strImportBuf.append("<domchanges/>")   ;
	        strImportBuf.append("<result success=\"t\">")   ;
	        strImportBuf.append("<outputparams/>")   ;
	        strImportBuf.append("</result>")   ;
	        strImportBuf.append("</action>")   ;
	        
	        
	        // set the namespace name
	        strImportBuf.append("<action seq=\"4\" type=\"Modify\">")   ;
	        strImportBuf.append("<inputparams>")   ;
	        strImportBuf.append("<param seq=\"1\" type=\"handle\">")  ;
	        strImportBuf.append( "<mappingpath>namespace/name</mappingpath>")   ;
	        // This renames the namespace at [Model] to the data source name. The DynamicImport
	        // actions below address their namespace by that same escaped name in brackets.
	        strImportBuf.append("<value>/O/name[0]/O/[Model]</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(strDataSourceEscaped)   ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("</inputparams>")   ;
	        strImportBuf.append("<domchanges/>")   ;
	        strImportBuf.append("<result success=\"t\">")   ;
	        strImportBuf.append("<outputparams/>")   ;
	        strImportBuf.append("</result>")   ;
	        strImportBuf.append("</action>")   ;
	
	        // The comparison is exact and case-sensitive, so only the string true adds the
	        // queryMode action; values such as True or yes leave queryMode unchanged. The flag
	        // itself is still stored on the package by the later seq 14 action in every case.
	        if (useV5DataServer.equals("true")) { 
            // Set queryMode to "dynamic"
	            strImportBuf.append("<action seq=\"1\" type=\"Modify\">") ;
	            strImportBuf.append("<inputparams>") ;
	            strImportBuf.append("<param seq=\"1\" type=\"handle\">") ;
	            strImportBuf.append("<mappingpath>project/@queryMode</mappingpath>") ;
	            strImportBuf.append("<value>/O/@queryMode/O/[]</value>") ;
	            strImportBuf.append("</param>") ;
	            strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">") ;
	            strImportBuf.append("<value>dynamic</value>") ;
	            strImportBuf.append("</param>") ;
	            strImportBuf.append("</inputparams>") ;
	            strImportBuf.append("<domchanges/>") ;
	            strImportBuf.append("<result success=\"t\">") ;
	            strImportBuf.append("<outputparams/>") ;
	            strImportBuf.append("</result>") ;
	            strImportBuf.append("</action>") ;
			}
	        
	        // Get the CCL import specs for each package to be imported
	        // save away the cube name for each call in the strCubeNameArray
	        ArrayList<String> strCubeNameArray = new ArrayList<String>();  
	        // buildArrayImportSpec fills strCubeNameArray as a side effect and returns the
	        // matching specs, so entry i of one list belongs with entry i of the other.
	        ArrayList<String> importSpecArray = buildArrayImportSpec(strCubeNameArray) ;

	        // The size check runs only when the JVM has assertions enabled with -ea. Without it, a
	        // cube list shorter than the spec list would fail on get(i) in the import loop.
	        assert(strCubeNameArray.size() == importSpecArray.size());

	        // Import each package 
	       for (int i = 0; i < importSpecArray.size(); i++)
	       {
	            // Add import action
	            strImportBuf.append("<action seq=\"5\" type=\"DynamicImport\">")   ;
	            strImportBuf.append("<inputparams>");
	            strImportBuf.append("<param seq=\"1\" type=\"i18nstring\">")   ;
	            strImportBuf.append("<value>");
	            // Each pass emits a DynamicImport followed by a DBRelease. With cubes A and B the
	            // transaction gets import A, release, import B, release, and an empty spec list
	            // emits neither action.
	            strImportBuf.append(StringEscapeUtils.escapeXml(strCubeNameArray.get(i))) ;
	            strImportBuf.append("</value>");
	            strImportBuf.append("</param>");
	            strImportBuf.append("<param seq=\"2\" type=\"handle\">")   ;
	            strImportBuf.append("<mappingpath>namespace</mappingpath>");
	            strImportBuf.append("<value>[");
	            // The target namespace is the data source name set by the seq 4 action, placed in
	            // brackets; for example, a source named Sales gives [Sales].
	            strImportBuf.append(strDataSourceEscaped);
	            strImportBuf.append("]</value>");
	            strImportBuf.append("</param>");
	            strImportBuf.append("<param seq=\"3\" type=\"cclnode\">")   ;
	            // The spec is appended unescaped because text inside CDATA is not parsed as
	            // markup. For the same reason the spec must not contain the ]]> sequence, which
	            // would close the section early.
	            strImportBuf.append("<value><![CDATA[") ;
	            strImportBuf.append(importSpecArray.get(i)) ;
	            strImportBuf.append("]]></value>");
	            strImportBuf.append("</param>") ;
	            strImportBuf.append("</inputparams>");
	            strImportBuf.append("<domchanges/>")   ;
	            strImportBuf.append("<result success=\"t\">")   ;
	            strImportBuf.append("<outputparams/>")   ;
	            strImportBuf.append("</result>")   ;
	            strImportBuf.append("</action>")   ;
	
	            // Add DBRelease
	            strImportBuf.append("<action seq=\"6\" type=\"DBRelease\">")   ;
	            // DBRelease takes no inputs and is appended after every import, not once after the
	            // loop.
	            strImportBuf.append("<inputparams/>");
	            strImportBuf.append("<domchanges/>")   ;
	            strImportBuf.append("<result success=\"t\">")   ;
	            strImportBuf.append("<outputparams/>")   ;
	            strImportBuf.append("</result>")   ;
	            strImportBuf.append("</action>")   ; 
	        }
	        
	
	        // create a dynamic package
	        strImportBuf.append("<action seq=\"7\" type=\"CreateDynamicPackage\">") ;
	        strImportBuf.append("<inputparams>")   ;
	              
	        // Add name
	        strImportBuf.append("<param seq=\"1\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(strPackageNameEscaped)   ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>")   ;
	        
	        // One seq 2 handle is added per cube, each naming the namespace [cubeName], so a
	        // package built from three cubes carries three seq 2 params. With no cubes, the
	        // package gets only its name, description, screen tip and the two security nodes.
	        for (int i = 0; i < strCubeNameArray.size(); i++) {
	            strImportBuf.append("<param seq=\"2\" type=\"handle\">")   ;
	            strImportBuf.append("<mappingpath>namespace</mappingpath>")   ;
	            strImportBuf.append("<value>[") ;
	            strImportBuf.append(StringEscapeUtils.escapeXml(strCubeNameArray.get(i))) ; 
	            strImportBuf.append("]</value>")   ;
	            strImportBuf.append("</param>")   ;
	        }
	
	        // Add description
	        strImportBuf.append("<param seq=\"3\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(strPackageDescriptionEscaped)   ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>")   ;
	
	        // Add screentip
	        strImportBuf.append("<param seq=\"4\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(strPackageScreenTipEscaped)   ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>") ;
	        
	        // The first security list grants access to the Everyone group. Its display path and
	        // CAMID search path are fixed strings and are not taken from the request.
	        strImportBuf.append("<param seq=\"5\" type=\"cclnode\">")   ;
	        strImportBuf.append("<value><![CDATA[")   ;
	        // Inside CDATA, the &gt; and &quot; entities reach the inner CCL as written and are
	        // only decoded when that document is parsed.
	        strImportBuf.append("<securityObjects><securityObject type=\"group\"><displayPath>Everyone [Directory &gt; Norbevia]</displayPath>")   ;
	        strImportBuf.append("<cmSearchPath>CAMID(&quot;::Everyone&quot;)</cmSearchPath></securityObject></securityObjects>")   ;		
	        strImportBuf.append("]]></value>") ;
	        strImportBuf.append("</param>")   ;
	
	        // The second security cclnode is an empty securityObjects list.
	        strImportBuf.append("<param seq=\"6\" type=\"cclnode\">")   ;
	        strImportBuf.append("<value><![CDATA[")   ;
	        strImportBuf.append("<securityObjects/>")   ;		
	        strImportBuf.append("]]></value>") ;
	        strImportBuf.append("</param>") ;
	
	        strImportBuf.append("</inputparams>");
	        strImportBuf.append("<domchanges/>")   ;
	        strImportBuf.append("<result success=\"t\">")   ;
	        strImportBuf.append("<outputparams/>")   ;
	        strImportBuf.append("</result>")   ;
	        strImportBuf.append("</action>")   ;
	
	        // Use UpdateObject to set the security view's functionSet property to "none".
	        strImportBuf.append("<action seq=\"8\" type=\"UpdateObject\">");
	        strImportBuf.append("<inputparams>");
	        strImportBuf.append("<param seq=\"1\" type=\"handle\">");
	        strImportBuf.append("<mappingpath>securityView</mappingpath>");
	        // The security view is looked up under securityViews by the same escaped package name
	        // used for the package itself. Its functionSet property is added through an
	        // addProperty task inside the CDATA request.
	        strImportBuf.append("<value>[].[securityViews].[");
	        strImportBuf.append(strPackageNameEscaped);
	        strImportBuf.append("]</value>");
	        strImportBuf.append("</param>");
	        strImportBuf.append("<param seq=\"2\" type=\"cclnode\">");
	        strImportBuf.append("<value><![CDATA[<updateObjectRequest><tasks>");
	        strImportBuf.append("<task name=\"addProperty\"><parameters><param name=\"propertyType\" value=\"functionSet\"/><param name=\"propertyValue\" value=\"none\"/></parameters></task>");
	        strImportBuf.append("</tasks></updateObjectRequest>]]></value>");
	        strImportBuf.append("</param>");
	        strImportBuf.append("</inputparams>");
	        strImportBuf.append("<domchanges/>");
	        strImportBuf.append("<result success=\"t\">");
	        strImportBuf.append("<outputparams/>");
	        strImportBuf.append("</result>");
	        strImportBuf.append("</action>");
	
	        // Set the useV5DataServer attribute
	        strImportBuf.append("<action seq=\"14\" type=\"Modify\">") ;
	        strImportBuf.append("<inputparams>") ;
	        strImportBuf.append("<param seq=\"1\" type=\"handle\">") ;
	        strImportBuf.append("<mappingpath>package/useV5DataServer</mappingpath>") ;
	        // This action is written on every run, whether or not the queryMode branch ran. The
	        // escaped flag, for example false, is stored as the package's useV5DataServer value.
	        strImportBuf.append("<value>/O/useV5DataServer[0]/O/[].[packages].[" + strPackageNameEscaped + "]</value>") ;
	        strImportBuf.append("</param>") ;
	        strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">") ;
	        strImportBuf.append("<value>" + StringEscapeUtils.escapeXml(useV5DataServer) + "</value>") ;
	        strImportBuf.append("</param>") ;
	        strImportBuf.append("</inputparams>") ;
	        strImportBuf.append("<domchanges/>") ;
	        strImportBuf.append("<result success=\"t\">") ;
	        strImportBuf.append("<outputparams/>") ;
	        strImportBuf.append("</result>") ;
	        strImportBuf.append("</action>") ;
	
	        // set the security view
	        strImportBuf.append("<action seq=\"1\" type=\"SetSecurityViewAccess\">")   ;
	        strImportBuf.append("<inputparams>")   ;
	        strImportBuf.append("<param seq=\"1\" type=\"handle\">")   ;
	        strImportBuf.append("<mappingpath>securityView</mappingpath>")   ;
	        strImportBuf.append("<value>[].[securityViews].[")   ;
	        strImportBuf.append(strPackageNameEscaped)   ;
	        strImportBuf.append("]</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"2\" type=\"integer\">")   ;
	        strImportBuf.append("<value>1</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"3\" type=\"cclnode\">")   ;
	        strImportBuf.append("<value><![CDATA[")   ;
	        strImportBuf.append("<securityObjects/>")   ;		
	        strImportBuf.append("]]></value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("</inputparams>")   ;
	        strImportBuf.append("<domchanges/>")   ;
	        strImportBuf.append("<result success=\"t\">")   ;
	        strImportBuf.append("<outputparams/>")   ;
	        strImportBuf.append("</result>")   ;
	        strImportBuf.append("</action>")   ;
	
	        // set the package access
	        strImportBuf.append("<action seq=\"2\" type=\"SetSecurityViewAccess\">")   ;
	        strImportBuf.append("<inputparams>")   ;
	        strImportBuf.append("<param seq=\"1\" type=\"handle\">")   ;
	        strImportBuf.append("<mappingpath>package</mappingpath>")   ;
	        strImportBuf.append("<value>[].[packages].[")   ;
	        strImportBuf.append(strPackageNameEscaped)   ;
	        strImportBuf.append("]</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"2\" type=\"integer\">")   ;
	        strImportBuf.append("<value>1</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"3\" type=\"cclnode\">")   ;
	        strImportBuf.append("<value><![CDATA[")   ;
	        strImportBuf.append("<securityObjects/>")   ;		
	        strImportBuf.append("]]></value>")   ;
	        strImportBuf.append("</param>") ;
	        strImportBuf.append("</inputparams>") ;
	        strImportBuf.append("<domchanges/>")   ;
	        strImportBuf.append("<result success=\"t\">")   ;
	        strImportBuf.append("<outputparams/>")   ;
	        strImportBuf.append("</result>")   ;
	        strImportBuf.append("</action>")   ;
	
	
	        // publish package
	        strImportBuf.append("<action seq=\"3\" type=\"Publish\">")   ;
	        strImportBuf.append("<inputparams>");
	        strImportBuf.append("<param seq=\"1\" type=\"handle\">")   ;
	        strImportBuf.append("<mappingpath>package</mappingpath>")   ;
	        strImportBuf.append("<value>[].[packages].[")   ;
	        strImportBuf.append(strPackageNameEscaped)   ;
	        strImportBuf.append("]</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"2\" type=\"integer\">")   ;
	        strImportBuf.append("<value>2</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"3\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(strPackageLocationEscaped)    ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"4\" type=\"i18nstring\">")   ;
	        strImportBuf.append("<value>")   ;
	        strImportBuf.append(strPackageNameEscaped)   ;
	        strImportBuf.append("</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"5\" type=\"integer\">")   ;
	        strImportBuf.append("<value>0</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"6\" type=\"integer\">")   ;
	        strImportBuf.append("<value>0</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("<param seq=\"7\" type=\"integer\">")   ;
	        strImportBuf.append("<value>0</value>")   ;
	        strImportBuf.append("</param>")   ;
	        strImportBuf.append("</inputparams>")   ;
	        strImportBuf.append("<domchanges/>")   ;
	        strImportBuf.append("</action>")   ; 
	
	        // These tags close the transaction and provider elements opened before the credential
	        // check. Any action appended after them would fall outside the document root.
	        strImportBuf.append("</transaction>")   ;
	        strImportBuf.append("</mdprovider>")    ;
	        
	        // The caller receives the complete document as a single String.
	        return strImportBuf.toString() ;
        }
	    catch(IOException e)
	    {
	   	 // Wrapping the checked IOException from the JSON parse means the method needs no throws
	   	 // clause, and the original exception is kept as the cause.
	   	 throw new RuntimeException(e.getMessage(), e);
	    }
    }
}

/*
 * Builds the XML command string that a metadata provider runs as one saved transaction to import a
 * data source as a linked node and publish it as a package. Input comes from three request
 * parameters (importSpec, parameters and the optional dataSourceCredentials) and from the package
 * fields of ImportPublishHelper. Actions are appended in a fixed order. The project is renamed and
 * switched to dynamic query mode, and a hidden property and a linked node are added to the Model
 * namespace. A security view and a package sharing the package name are then created, linked,
 * configured and opened, and the package is published last. JSON read failures are rethrown as
 * unchecked RuntimeException, so callers see no checked exception.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Only the inherited buildImportPublishAction hook is overridden; all request reading and XML
 * assembly happen in that one method, which keeps no state of its own between calls.
 */
public class ImportPublishHelperLinkedNode extends ImportPublishHelper
{
    /**
     * Returns the complete mdprovider document as a single string, built fresh on each call from
     * the current m_request.
     */
    @Override
    protected String buildImportPublishAction()
    {
        // Called before anything else, ahead of the first read of the inherited package fields
        // (m_strPackageLocation, m_strPackageName, m_strPkgDesc, m_strPkgScreepTip) further down.
        buildPackageInfo();
		// importSpec must be a JSON text with a "node" object carrying "Name" and "dbType";
		// nothing else from it is used.
		String importSpec = m_request.getParameter("importSpec");
		
		String strDataSource = null;
		String dbType = null;

		try {
			// A malformed importSpec makes parse throw IOException, handled below. If "node" is
			// absent, jInfo is null and the next line throws NullPointerException, which this
			// catch does not intercept.
			JSONObject sobj = JSONObject.parse(importSpec);
			JSONObject jInfo = (JSONObject)sobj.get("node");
			
			// escapeXml returns null for a null value, and StringBuffer.append writes a null
			// String as the four characters "null". A missing Name or dbType therefore ends up as
			// that text in the credential action and the linked node.
			strDataSource = StringEscapeUtils.escapeXml((String) jInfo.get("Name"));
            dbType = StringEscapeUtils.escapeXml((String) jInfo.get("dbType"));
		} catch (IOException ioe) {
			// Keeps the original exception as the cause so the parse error's stack trace survives
			// the unchecked rethrow.
			throw new RuntimeException(ioe.getMessage(), ioe);
		}
		
		// Each package value is escaped once here and reused in every action below, so the name
		// text is identical wherever it appears as a value or inside a handle.
		String strPackageLocationEscaped = StringEscapeUtils.escapeXml(m_strPackageLocation);
		String strPackageNameEscaped = StringEscapeUtils.escapeXml(m_strPackageName);		
		String strPackageDescriptionEscaped = StringEscapeUtils.escapeXml(m_strPkgDesc);
		String strPackageScreenTipEscaped = StringEscapeUtils.escapeXml(m_strPkgScreepTip);
		
		try {
			// The second JSON source; only its "params" object is read, and from that only
			// UseV5DataServer and designLocale.
			JSONObject parameters = JSONObject.parse(m_request.getParameter("parameters"));
			JSONObject params = (JSONObject) parameters.get("params");

			// Like the node values, a missing key here yields null and is written out as "null" in
			// the action that uses it.
			String useV5DataServer = StringEscapeUtils.escapeXml((String) params.get("UseV5DataServer"));
			// designLocale feeds three actions, the default locale, the active locale and the
			// package locale, so all three always carry the same value.
			String designLocale = StringEscapeUtils.escapeXml((String) params.get("designLocale"));


		// The append order below is the order of the actions inside the transaction; moving a
		// block changes which objects exist when a later action refers to them by name.
		StringBuffer strImportBuf = new StringBuffer();

	
		// Opens the root element and the single saved transaction; both are closed just before the
		// return.
		strImportBuf.append("<mdprovider type=\"transientAction\" action=\"execute\">");
		// create package
		strImportBuf.append("<transaction saved=\"true\" seq=\"1\">");
        
		String strCredentials = m_request.getParameter("dataSourceCredentials");
		// The credential action is added only for a non-null, non-empty parameter, and it then
		// precedes every other action. It is keyed by the escaped data source Name, the same text
		// later used as the linked node's connection value.
		if (strCredentials != null && strCredentials.length() > 0) {
			// This fragment is appended as returned, without the escapeXml pass applied to the
			// other request values.
			String strCredentialAction = UtilitiesHelper.buildCredentialAction(strCredentials, strDataSource);
			strImportBuf.append(strCredentialAction);
		}
		
		// SetDefaultLocale
		strImportBuf.append("<action seq=\"1\" type=\"SetDefaultLocale\">");
		strImportBuf.append("<inputparams>");
		// The locale goes in as an i18nstring parameter; the block is repeated unchanged for
		// SetActiveLocale right after.
		strImportBuf.append("<param seq=\"1\" type=\"i18nstring\">");
		strImportBuf.append("<value>");
		strImportBuf.append(designLocale);
		strImportBuf.append("</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>"); 
		
		// SetActiveLocale
		strImportBuf.append("<action seq=\"2\" type=\"SetActiveLocale\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"i18nstring\">");
		strImportBuf.append("<value>");
		strImportBuf.append(designLocale);
		strImportBuf.append("</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>"); 

		// Modify package name to be imported
		strImportBuf.append("<action seq=\"3\" type=\"Modify\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>project/name</mappingpath>");
		// The handle pairs mappingpath project/name with a path ending in [], which addresses the
		// project root rather than a named child. Param 2 then supplies the new name.
		strImportBuf.append("<value>/O/name[0]/O/[]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
		strImportBuf.append("<value>");
		// The package name also becomes the project name, so the project, security view and
		// package all end up named alike.
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>"); 
		
		// Modify package queryMode to be 'dynamic'
		strImportBuf.append("<action seq=\"1\" type=\"Modify\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>project/@queryMode</mappingpath>");
		// Same handle pattern as the rename, targeting the queryMode attribute; the value
		// "dynamic" below is a fixed literal, not read from the request.
		strImportBuf.append("<value>/O/@queryMode/O/[]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
		strImportBuf.append("<value>dynamic</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>"); 
		
		// Insert hidden dynamic content property into namespace
		strImportBuf.append("<action seq=\"8\" type=\"ModifyComplex\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>namespace</mappingpath>");
		// Both ModifyComplex actions target the namespace addressed by the literal handle [Model];
		// the security view definition later points at this same handle.
		strImportBuf.append("<value>[Model]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"cclnode\">");
		// A cclnode parameter carries an XML fragment inside CDATA. Here it is a fixed hidden
		// dynamicContent property set to true.
		strImportBuf.append("<value><![CDATA[<property name=\"dynamicContent\" type=\"hidden\">true</property>]]></value>");
		strImportBuf.append("</param>");
		// Params 3 and 4 are literal integers, both 1, and the linked-node insert below repeats
		// them unchanged.
		strImportBuf.append("<param seq=\"3\" type=\"integer\"><value>1</value></param>");
		strImportBuf.append("<param seq=\"4\" type=\"integer\"><value>1</value></param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>");
        
        // create linked node (data server connection)
        strImportBuf.append("<action seq=\"8\" type=\"ModifyComplex\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>namespace</mappingpath>");
		strImportBuf.append("<value>[Model]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"cclnode\">");
		// The linked node's source type comes from dbType and its cmDataSource connection value
		// from the data source Name. Both are spliced directly into the CDATA fragment, and its
		// queryPath points at the first namespace of the project.
		strImportBuf.append("<value><![CDATA[<linkedNode type=\"querySubject\"><source type=\"");
        strImportBuf.append(dbType);
        strImportBuf.append("\"><connection name=\"cmDataSource\" value=\"");
        strImportBuf.append(strDataSource);
        strImportBuf.append("\"/></source><queryPath value=\"/project/namespace[0]\"/></linkedNode>]]></value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"3\" type=\"integer\"><value>1</value></param>");
		strImportBuf.append("<param seq=\"4\" type=\"integer\"><value>1</value></param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>");
		
		// create a security view with the same name
		strImportBuf.append("<action seq=\"7\" type=\"Create\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"integer\">");
		// Literal integer given as the first Create parameter. The package Create further down
		// passes 6 in the same position, so this value is what differs between the two Create
		// actions.
		strImportBuf.append("<value>16</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"handle\">");
		strImportBuf.append("<mappingpath>securityViews</mappingpath>");
		// The parent handle [].[securityViews] places the new object under the project's
		// securityViews collection, and param 3 gives it the package name.
		strImportBuf.append("<value>[].[securityViews]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"3\" type=\"i18nstring\">");
		strImportBuf.append("<value>");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"4\" type=\"integer\">");
		strImportBuf.append("<value>1</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>");
		
		// set security view definition for the created security view
		strImportBuf.append("<action seq=\"8\" type=\"SetSecurityViewDefinition\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>securityView</mappingpath>");
		// Builds the handle [].[securityViews].[name], which resolves only because the Create just
		// before used the same escaped name.
		strImportBuf.append("<value>[].[securityViews].[");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"handle\">");
		strImportBuf.append("<mappingpath>namespace</mappingpath>");
		// Points the security view definition at the same [Model] namespace that received the
		// hidden property and the linked node.
		strImportBuf.append("<value>[Model]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"3\" type=\"integer\">");
		strImportBuf.append("<value>2</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>");
		
		// create package 
		strImportBuf.append("<action seq=\"9\" type=\"Create\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"integer\">");
		strImportBuf.append("<value>6</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"handle\">");
		strImportBuf.append("<mappingpath>packages</mappingpath>");
		// Same Create shape as the security view, but under [].[packages] with the package name.
		strImportBuf.append("<value>[].[packages]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"3\" type=\"i18nstring\">");
		strImportBuf.append("<value>");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"4\" type=\"integer\">");
		strImportBuf.append("<value>1</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>");
		
		 // Set Security View Definition to package
		strImportBuf.append("<action seq=\"10\" type=\"SetSecurityViewDefinition\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>package</mappingpath>");
		// The package and the security view are referenced by name through two handles in one
		// action, so both Create actions must come before it.
		strImportBuf.append("<value>[].[packages].[");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"handle\">");
		strImportBuf.append("<mappingpath>securityView</mappingpath>");
		strImportBuf.append("<value>[].[securityViews].[");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"3\" type=\"integer\">");
		strImportBuf.append("<value>2</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>");
        
        strImportBuf.append("<action seq=\"11\" type=\"SetPackageLocales\">");
        strImportBuf.append("<inputparams>");
        strImportBuf.append("<param seq=\"1\" type=\"handle\">");
        strImportBuf.append("<mappingpath>package</mappingpath>");
        strImportBuf.append("<value>[].[packages].["); 
        // The handle and value are closed by string concatenation here instead of separate
        // appends, producing the same markup shape as the earlier blocks.
        strImportBuf.append(strPackageNameEscaped + "]</value>");
        strImportBuf.append("</param>");
        strImportBuf.append("<param seq=\"2\" type=\"i18nstring\"><value>");
        strImportBuf.append(designLocale + "</value></param>");
        strImportBuf.append("</inputparams>");
        strImportBuf.append("<domchanges/>");
        strImportBuf.append("<result success=\"t\">");
        strImportBuf.append("<outputparams/>");
        strImportBuf.append("</result>");
        strImportBuf.append("</action>");
        
        // Package Description
        strImportBuf.append("<action seq=\"12\" type=\"Modify\">");
        strImportBuf.append("<inputparams>");
        strImportBuf.append("<param seq=\"1\" type=\"handle\">");
        strImportBuf.append("<mappingpath>package/description</mappingpath>");
        // The handle path /O/description[0]/O/ prefixed to the package handle selects the
        // package's description; the screen tip and useV5DataServer blocks below follow the same
        // pattern.
        strImportBuf.append("<value>/O/description[0]/O/[].[packages].[");
        strImportBuf.append(strPackageNameEscaped + "]</value>");
        strImportBuf.append("</param>");
        strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
        // A null m_strPkgDesc escapes to null and is written as the text "null" rather than an
        // empty value.
        strImportBuf.append("<value>" + strPackageDescriptionEscaped + "</value>");
        strImportBuf.append("</param>");
        strImportBuf.append("</inputparams>");
        strImportBuf.append("<domchanges/>");
        strImportBuf.append("<result success=\"t\">");
        strImportBuf.append("<outputparams/>");
        strImportBuf.append("</result>");    
        strImportBuf.append("</action>");
        
        // Package Screen Tip
        strImportBuf.append("<action seq=\"13\" type=\"Modify\">");
        strImportBuf.append("<inputparams>");
        strImportBuf.append("<param seq=\"1\" type=\"handle\">");
        strImportBuf.append("<mappingpath>package/screenTip</mappingpath>");
        strImportBuf.append("<value>/O/screenTip[0]/O/[].[packages].[");
        strImportBuf.append(strPackageNameEscaped + "]</value>");
        strImportBuf.append("</param>");
        strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
        strImportBuf.append("<value>" + strPackageScreenTipEscaped + "</value>");
        strImportBuf.append("</param>");
        strImportBuf.append("</inputparams>");
        strImportBuf.append("<domchanges/>");
        strImportBuf.append("<result success=\"t\">");
        strImportBuf.append("<outputparams/>");
        strImportBuf.append("</result>");    
        strImportBuf.append("</action>");
		
		// Set UseV5DataServer
		strImportBuf.append("<action seq=\"14\" type=\"Modify\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>package/useV5DataServer</mappingpath>");
		// The useV5DataServer setting is taken as-is from the request parameter and sent as an
		// i18nstring, not as an integer.
		strImportBuf.append("<value>/O/useV5DataServer[0]/O/[].[packages].[" + strPackageNameEscaped + "]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
		strImportBuf.append("<value>" + useV5DataServer + "</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");    
		strImportBuf.append("</action>");
		
		 // Set security view access
		strImportBuf.append("<action seq=\"1\" type=\"SetSecurityViewAccess\">");
		// Access is set first on the security view and then on the package, each with an empty
		// securityObjects fragment and the literal integer 1.
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>securityView</mappingpath>");
		strImportBuf.append("<value>[].[securityViews].[");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"integer\">");
		strImportBuf.append("<value>1</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"3\" type=\"cclnode\">");
		// The empty securityObjects element is the whole access list passed; no users or groups
		// are added here.
		strImportBuf.append("<value><![CDATA[<securityObjects/>]]></value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");   
		strImportBuf.append("</action>");
		
		// Set package security view access
		strImportBuf.append("<action seq=\"2\" type=\"SetSecurityViewAccess\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>package</mappingpath>");
		strImportBuf.append("<value>[].[packages].[");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"integer\">");
		strImportBuf.append("<value>1</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"3\" type=\"cclnode\">");
		strImportBuf.append("<value><![CDATA[<securityObjects/>]]></value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		strImportBuf.append("<result success=\"t\">");
		strImportBuf.append("<outputparams/>");
		strImportBuf.append("</result>");
		strImportBuf.append("</action>");
 
        // Publishing comes last so it acts on a package whose locale, description, screen tip,
        // data server flag and access were all set by the earlier actions.
        strImportBuf.append("<action seq=\"3\" type=\"Publish\">");
		strImportBuf.append("<inputparams>");
		strImportBuf.append("<param seq=\"1\" type=\"handle\">");
		strImportBuf.append("<mappingpath>package</mappingpath>");
		strImportBuf.append("<value>[].[packages].[");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("]</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"2\" type=\"integer\">");
		strImportBuf.append("<value>2</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"3\" type=\"i18nstring\">");
		strImportBuf.append("<value>");
		// Param 3 carries the escaped package location and param 4 the package name again; params
		// 5 to 10 are fixed literals, including an empty string for param 9.
		strImportBuf.append(strPackageLocationEscaped);
		strImportBuf.append("</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"4\" type=\"i18nstring\">");
		strImportBuf.append("<value>");
		strImportBuf.append(strPackageNameEscaped);
		strImportBuf.append("</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"5\" type=\"integer\">");
		strImportBuf.append("<value>1</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"6\" type=\"integer\">");
		strImportBuf.append("<value>1</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"7\" type=\"integer\">");
		strImportBuf.append("<value>1</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"8\" type=\"integer\">");
		strImportBuf.append("<value>0</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"9\" type=\"i18nstring\">");
		strImportBuf.append("<value></value>");
		strImportBuf.append("</param>");
		strImportBuf.append("<param seq=\"10\" type=\"integer\">");
		strImportBuf.append("<value>1</value>");
		strImportBuf.append("</param>");
		strImportBuf.append("</inputparams>");
		strImportBuf.append("<domchanges/>");
		// Unlike every earlier action, the Publish block has no result element and ends straight
		// after domchanges.
		strImportBuf.append("</action>");
		
		// These closing tags must match the transaction and mdprovider openings at the start of
		// the buffer.
		strImportBuf.append("</transaction>");
		strImportBuf.append("</mdprovider>");
		
		return strImportBuf.toString();
		} catch (IOException je) {
			// Any IOException raised inside the second try, including a failed parse of the
			// parameters text, surfaces as a RuntimeException carrying the same message and cause,
			// and no partial XML is returned.
			throw new RuntimeException(je.getMessage(), je);
		}
    }    
}

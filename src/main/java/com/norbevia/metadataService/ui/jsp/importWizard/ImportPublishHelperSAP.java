/*
 * Builds one XML request string that imports SAP metadata into a model namespace, creates a
 * security view and a package named after the package, and publishes that package. The single
 * method reads the package fields and the data source, XML-escapes them, takes designLocale and
 * UseV5DataServer from the JSON "parameters" request parameter, then appends a fixed, ordered list
 * of actions inside one transaction element. The import spec, import parameters, package locales
 * and an optional credential action are produced by other methods and spliced in at fixed points.
 * Every later action reaches the namespace, view and package through bracketed ids built from the
 * escaped names, so names and ids must stay in step.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Declares no fields of its own; it overrides buildImportPublishAction to emit the SAP-specific
 * action list and relies on the m_ fields and helper methods it inherits.
 */
public class ImportPublishHelperSAP extends ImportPublishHelper
{
	/**
	 * Appends every action into one StringBuffer and returns the whole document as a string. An
	 * IOException from parsing the JSON request parameter is rethrown as a RuntimeException
	 * carrying the same message and cause, so the caller gets either the full document or an
	 * exception, never a partial string.
	 */
	@Override
	protected String buildImportPublishAction()
	{
		// Runs first because the m_strPackage and m_strPkg fields are read right after this call.
		buildPackageInfo();

		// The unescaped data source is kept as well, because the credential action below receives
		// the raw value while XML element text uses the escaped copy.
		String strDataSource			= this.getDataSource();
		
		// SAP data for package
		String strPackageLocationEscaped		= StringEscapeUtils.escapeXml(m_strPackageLocation); 
		// Every name is XML-escaped because it is placed as element text. For example, "A&B"
		// becomes "A&amp;B".
		String strPackageNameEscaped			= StringEscapeUtils.escapeXml(m_strPackageName); 
		// The description and screen tip are used only by actions 12 and 13, as the values of
		// their Modify requests.
		String strPackageDescriptionEscaped	= StringEscapeUtils.escapeXml(m_strPkgDesc); 
		String strPackageScreenTipEscaped		= StringEscapeUtils.escapeXml(m_strPkgScreepTip); 
		String strDataSourceEscaped			= StringEscapeUtils.escapeXml(strDataSource);
		
		// The ids are derived from the already-escaped text, so escapeIdString receives "A&amp;B",
		// not "A&B". Every [..] path below uses these ids, so they must come from the same names
		// passed to the Create and Modify actions.
		String strDataSourceIdEscaped = escapeIdString(strDataSourceEscaped);
		String strPackageIdEscaped = escapeIdString(strPackageNameEscaped);
		
	    try {
	    	// JSONObject.parse throws IOException on unreadable JSON, which the catch at the end
	    	// wraps. The values read below are cast to String, so a non-string value fails with
	    	// ClassCastException, which that catch does not handle.
	    	JSONObject parameters = JSONObject.parse(m_request.getParameter("parameters"));
			JSONObject params = (JSONObject) parameters.get("params");
			
			String designLocale = (String) params.get("designLocale");
			String useV5DataServer = (String) params.get("UseV5DataServer");
		
			// The transaction and mdprovider elements opened here are closed only at the very end,
			// so any new action must be appended between them.
			StringBuffer strImportBuf = new StringBuffer();
			strImportBuf.append("<mdprovider type=\"transientAction\" action=\"execute\">");
			strImportBuf.append("<transaction saved=\"true\" seq=\"1\">");
		
			String strCredentials = m_request.getParameter("dataSourceCredentials");
			// The credential action is added only when the request parameter is present and
			// non-empty, and it goes before the locale actions, so it is the first action in the
			// transaction.
			if (strCredentials != null && strCredentials.length() > 0)
			{
				String strCredentialAction = UtilitiesHelper.buildCredentialAction(strCredentials, strDataSource);
				strImportBuf.append(strCredentialAction);
			}
	
		
			// SetDefaultLocale and SetActiveLocale both receive the same designLocale, escaped
			// separately at each use.
			strImportBuf.append("<action seq=\"1\" type=\"SetDefaultLocale\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"i18nstring\">");
			strImportBuf.append("<value>");
			strImportBuf.append( StringEscapeUtils.escapeXml(designLocale) );
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
		
			strImportBuf.append("<action seq=\"2\" type=\"SetActiveLocale\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"i18nstring\">");
			strImportBuf.append("<value>");
			strImportBuf.append( StringEscapeUtils.escapeXml(designLocale) );
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
			
			// The comparison is exact and case-sensitive: only "true" adds this Modify, which sets
			// the project queryMode to dynamic; "True" or "false" skip it. Action 14 below still
			// stores whatever string was passed.
			if (useV5DataServer.equals("true")){
				strImportBuf.append("<action seq=\"1\" type=\"Modify\">");
				strImportBuf.append("<inputparams>");
				strImportBuf.append("<param seq=\"1\" type=\"handle\">");
				strImportBuf.append("<mappingpath>project/@queryMode</mappingpath>");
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
			}
			
			// Action 3 renames the project to the escaped package name. Action 4 then sets the
			// Model namespace name to the escaped data source, which is why DBImport and action 8
			// can address that namespace as "[" + data source id + "]".
			strImportBuf.append("<action seq=\"3\" type=\"Modify\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>project/name</mappingpath>");
			strImportBuf.append("<value>/O/name[0]/O/[]</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
			
			strImportBuf.append("<value>");
			strImportBuf.append(strPackageNameEscaped);
			strImportBuf.append("</value>");
	
	
	
			strImportBuf.append("</param>");
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
	
	
			strImportBuf.append("<action seq=\"4\" type=\"Modify\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>namespace/name</mappingpath>");
			strImportBuf.append("<value>");
			strImportBuf.append("/O/name[0]/O/[Model]");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
			strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
			strImportBuf.append("<value>");
			strImportBuf.append(strDataSourceEscaped);
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
	
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
	
	
			// For a data source id of X, the namespace handle written here is "[X]".
			strImportBuf.append("<action seq=\"5\" type=\"DBImport\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>namespace</mappingpath>");
			strImportBuf.append("<value>");
			strImportBuf.append("[");
			strImportBuf.append(strDataSourceIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"2\" type=\"cclnode\">");
			// The import spec goes inside a CDATA section without escaping, so its text must not
			// contain the sequence "]]>", which would close the section early and break the
			// request.
			strImportBuf.append("<value><![CDATA[");
	
	
	
			String strImportSpec = this.buildImportSpec();
			strImportBuf.append(strImportSpec);
	
			strImportBuf.append("]]>");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
	
			// build parameters node
			String strImportParams = this.buildImportParameters();
			// An empty parameters string adds nothing, leaving DBImport with only its handle and
			// spec params.
			if (strImportParams.length() > 0)
				strImportBuf.append(strImportParams);
	
	
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
	
	
			// DBRelease takes no inputs and sits right after the import, before the security view
			// and package are created.
			strImportBuf.append("<action seq=\"6\" type=\"DBRelease\">");
			strImportBuf.append("<inputparams/>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
	
			//
			// create SV & package
			//
	
	
			strImportBuf.append("<action seq=\"7\" type=\"Create\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"integer\">");
			strImportBuf.append("<value>16</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"2\" type=\"handle\">");
			strImportBuf.append("<mappingpath>securityViews</mappingpath>");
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
		
			// Action 8 binds the new security view to the imported namespace; action 10 below then
			// binds the package to that view, so the view must already exist and be defined when
			// the package is linked.
			strImportBuf.append("<action seq=\"8\" type=\"SetSecurityViewDefinition\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>securityView</mappingpath>");
			strImportBuf.append("<value>");
			strImportBuf.append("[].[securityViews].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"2\" type=\"handle\">");
			strImportBuf.append("<mappingpath>namespace</mappingpath>");
			strImportBuf.append("<value>");
			strImportBuf.append("[");
			strImportBuf.append(strDataSourceIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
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
		
	
			strImportBuf.append("<action seq=\"9\" type=\"Create\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"integer\">");
			strImportBuf.append("<value>6</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"2\" type=\"handle\">");
			strImportBuf.append("<mappingpath>packages</mappingpath>");
			strImportBuf.append("<value>");
			strImportBuf.append("[].[packages]");
			strImportBuf.append("</value>");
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
		
			strImportBuf.append("<action seq=\"10\" type=\"SetSecurityViewDefinition\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>package</mappingpath>");
			strImportBuf.append("<value>");
			strImportBuf.append("[].[packages].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"2\" type=\"handle\">");
			strImportBuf.append("<mappingpath>securityView</mappingpath>");
			strImportBuf.append("<value>");
			strImportBuf.append("[].[securityViews].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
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
	
			// set locale
			strImportBuf.append("<action seq=\"11\" type=\"SetPackageLocales\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>package</mappingpath>");
			strImportBuf.append("<value>");
			strImportBuf.append("[].[packages].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
			// the locale parameter
			strImportBuf.append(buildPackageLocales(designLocale));
	
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
				
	
			
			// set package description
			strImportBuf.append("<action seq=\"12\" type=\"Modify\">");
			strImportBuf.append("<inputparams>");
			
			
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>package/description</mappingpath>");
			// The Modify handle puts the property in front of the package path; for an id P it
			// reads /O/description[0]/O/[].[packages].[P]. Action 13 follows the same pattern with
			// screenTip.
			strImportBuf.append("<value>/O/description[0]/O/[].[packages].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]</value>");
			strImportBuf.append("</param>");
	
	
			strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
			strImportBuf.append("<value>");
			strImportBuf.append(strPackageDescriptionEscaped);
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
	
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
			
	
		
			// set package screenTip
			strImportBuf.append("<action seq=\"13\" type=\"Modify\">");
			strImportBuf.append("<inputparams>");
			
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>package/screenTip</mappingpath>");
			strImportBuf.append("<value>/O/screenTip[0]/O/[].[packages].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]</value>");
			strImportBuf.append("</param>");
			
			strImportBuf.append("<param seq=\"2\" type=\"i18nstring\">");
			strImportBuf.append("<value>");
			strImportBuf.append(strPackageScreenTipEscaped);
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
	
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
			
			// set package useV5DataServer
			strImportBuf.append("<action seq=\"14\" type=\"Modify\">");
			// The tab characters fall between elements, not inside any value, so the stored values
			// match those of the other actions.
			strImportBuf.append("\t<inputparams>");
			strImportBuf.append("\t\t<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("\t\t\t<mappingpath>package/useV5DataServer</mappingpath>");
			strImportBuf.append("\t\t\t<value>/O/useV5DataServer[0]/O/[].[packages].[" + strPackageIdEscaped + "]</value>");
			strImportBuf.append("\t\t</param>");
			strImportBuf.append("\t\t<param seq=\"2\" type=\"i18nstring\">");
			// Unlike the branch near the top, this stores the request value as is, after
			// XML-escaping, whether it is "true" or anything else.
			strImportBuf.append("\t\t\t<value>" + StringEscapeUtils.escapeXml(useV5DataServer) + "</value>");
			strImportBuf.append("\t\t</param>");
			strImportBuf.append("\t</inputparams>");
			strImportBuf.append("\t<domchanges/>");
			strImportBuf.append("\t<result success=\"t\">");
			strImportBuf.append("\t\t<outputparams/>");
			strImportBuf.append("\t</result>");
			strImportBuf.append("</action>");
	
			
			// clear security view access
			strImportBuf.append("<action seq=\"15\" type=\"SetSecurityViewAccess\">");
			strImportBuf.append("<inputparams>");
	
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>securityView</mappingpath>");
			strImportBuf.append("<value>[].[securityViews].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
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
			
			// clear package access
			strImportBuf.append("<action seq=\"16\" type=\"SetSecurityViewAccess\">");
			strImportBuf.append("<inputparams>");
	
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>package</mappingpath>");
			strImportBuf.append("<value>[].[packages].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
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
	
			// add the SAP BW function set to the security view
			strImportBuf.append("<action seq=\"17\" type=\"UpdateObject\">");
			strImportBuf.append("<inputparams>");
	
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>securityView</mappingpath>");
			strImportBuf.append("<value>[].[securityViews].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
			strImportBuf.append("<param seq=\"2\" type=\"cclnode\">");
			// This CDATA payload is a fixed literal with no request data in it, so nothing here
			// needs escaping.
			strImportBuf.append("<value><![CDATA[<updateObjectRequest><tasks><task name=\"addProperty\"><parameters><param name=\"propertyType\" value=\"functionSet\"/><param name=\"propertyValue\" value=\"V_SAPBW\"/></parameters></task></tasks></updateObjectRequest>]]></value>");
			strImportBuf.append("</param>");
	
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
	
			// clear security view access
			strImportBuf.append("<action seq=\"18\" type=\"SetSecurityViewAccess\">");
			strImportBuf.append("<inputparams>");
	
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>securityView</mappingpath>");
			strImportBuf.append("<value>[].[securityViews].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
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
	
			// clear package access
			strImportBuf.append("<action seq=\"19\" type=\"SetSecurityViewAccess\">");
			strImportBuf.append("<inputparams>");
	
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>package</mappingpath>");
			strImportBuf.append("<value>[].[packages].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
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
	
	
			//
			// publish action
			//
			strImportBuf.append("<action seq=\"20\" type=\"Publish\">");
			strImportBuf.append("<inputparams>");
			strImportBuf.append("<param seq=\"1\" type=\"handle\">");
			strImportBuf.append("<mappingpath>package</mappingpath>");
			strImportBuf.append("<value>[].[packages].[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"2\" type=\"integer\">");
			strImportBuf.append("<value>2</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"3\" type=\"i18nstring\">");
			strImportBuf.append("<value>" + strPackageLocationEscaped + "</value>");
			strImportBuf.append("</param>");
			strImportBuf.append("<param seq=\"4\" type=\"i18nstring\">");
			strImportBuf.append("<value>");
			strImportBuf.append("[");
			strImportBuf.append(strPackageIdEscaped);
			strImportBuf.append("]");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
			strImportBuf.append("<param seq=\"5\" type=\"integer\">");
			strImportBuf.append("<value>");
			strImportBuf.append("0");
			strImportBuf.append("</value>");
			strImportBuf.append("</param>");
	
			strImportBuf.append("<param seq=\"6\" type=\"integer\">");
			strImportBuf.append("<value>1</value>");
			strImportBuf.append("</param>");
	
			strImportBuf.append("<param seq=\"7\" type=\"integer\">");
			strImportBuf.append("<value>1</value>");
			strImportBuf.append("</param>");
	
			strImportBuf.append("</inputparams>");
			strImportBuf.append("<domchanges/>");
	
			strImportBuf.append("<result success=\"t\">");
			strImportBuf.append("<outputparams/>");
			strImportBuf.append("</result>");
			strImportBuf.append("</action>");
	
				// These close the elements opened at the start of the buffer; all actions must be
				// appended before them.
				strImportBuf.append("</transaction>");
				strImportBuf.append("</mdprovider>");
		
			return strImportBuf.toString();

	} catch (IOException je) {
            // The message and the original exception are both kept, so the JSON parse failure
            // stays visible to the caller.
            throw new RuntimeException(je.getMessage(), je);
        }
		
	}
	
}

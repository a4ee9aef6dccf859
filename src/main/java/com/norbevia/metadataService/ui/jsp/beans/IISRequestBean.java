/*
 * Builds a link to the lineage page for the report or package in the current request, by wrapping
 * a relative runLineage.do query inside the request's iis base string. getIISURL first strips any
 * marker suffix from that base, which may turn off namespace parameters and set the debug flag,
 * then appends autoLoadTarget and a URL-encoded autoLoadURL. The object type, name and namespace
 * come from the package or report path, and the collection and member parameters come from the
 * first query item. For reports they are read directly; for packages they are split out of the
 * item's object ID.
 */
package com.norbevia.metadataService.ui.jsp.beans;

import com.norbevia.metadataService.ui.request.LineageUIParams;
import com.norbevia.metadataService.ui.request.UIQueryItem;
import com.norbevia.metadataService.ui.request.UIRequestParams;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceReferenceValue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

public class IISRequestBean extends LineageBean {

	/**
	 * Set only as a side effect of getIISURL and never reset to false, so isDebug is meaningful
	 * only after the URL has been built.
	 */
	private boolean m_debug = false;

	public String getIISURL() {

		// Requires setRequest to have run first; otherwise the request params are null.
		UIRequestParams uiParms = getRequestParams();
		LineageUIParams lineageParams = uiParms.getLineageUIParams();
		return getIISURL(lineageParams, uiParms.getIIS());

	}
	
	public boolean isDebug(){
		return m_debug;
	}

	String getIISURL(LineageUIParams lineageParams, String iis) {

		StringBuffer finalURL = new StringBuffer();
		boolean namespaces = true;

		// Only one suffix is stripped. For example, "base?noNamespace" leaves "base" with
		// namespaces off and debug unchanged, and the "?" is then re-added below.
		if (iis.endsWith("?noNamespaceAndDebugIISURL")) {
			namespaces = false;
			m_debug = true;
			finalURL.append(iis.substring(0, iis.lastIndexOf("?noNamespaceAndDebugIISURL")));
		}else if(iis.endsWith("?noNamespace")){
			namespaces = false;
			finalURL.append(iis.substring(0, iis.lastIndexOf("?noNamespace")));
		}else if(iis.endsWith("?debugIISURL")){
			m_debug = true;
			finalURL.append(iis.substring(0, iis.lastIndexOf("?debugIISURL")));
		}else{
			finalURL.append(iis);
		}

		// Avoids a doubled "?" when the base already ends with one.
		if (finalURL.toString().endsWith("?") ==false)
			finalURL.append("?");

		finalURL.append("autoLoadTarget=mainFrame&autoLoadURL=");

		// Parameter values are encoded as they are appended to lineageURL. The whole string is
		// encoded once more below, so its own '&' and '=' stay inside the single autoLoadURL value.
		try {
			StringBuffer lineageURL = new StringBuffer();

			// This key has no leading '&' because it begins the relative path.
			addLineageURLParameter("runLineage.do?objectType", getObjectType(lineageParams), lineageURL);
			addLineageURLParameter("&objectName", getObjectName(lineageParams), lineageURL);
			
			if(namespaces)				
				addLineageURLParameter("&objectNS",getObjectNS(lineageParams), lineageURL);
						
			// model type 1 is a report
			if (lineageParams.getModelType() == 1) {
				populateIISParamsForReport(lineageParams, lineageURL);
			} else {

				populateIISParamsForPackage(lineageParams,namespaces, lineageURL);

			}

			// run the query
			lineageURL.append("&autoRun=true");

			// After this second encoding, a value containing '&' sits in the final URL as %2526,
			// while the separators of the inner query appear as %26.
			finalURL.append(URLEncoder.encode(lineageURL.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException us) {
			// Every Java platform must support UTF-8, so this path is not expected to run.
			throw new RuntimeException(us.getMessage(), us);
		}
		
		return finalURL.toString();

	}

	/**
	 * Appends key=value with the value URL-encoded. Every key except the first carries its own leading '&'.
	 */
	private void addLineageURLParameter(String key, String value, StringBuffer buffer) throws UnsupportedEncodingException {
		buffer.append(key);
		buffer.append("=");
		// String.valueOf turns a null value into the text "null" rather than failing.
		buffer.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
	}

	private void populateIISParamsForReport(LineageUIParams lineageParams, StringBuffer finalURL) throws UnsupportedEncodingException {

		Vector items = lineageParams.getQueryItems();

		// With no query items, no collection or member parameters are added; only the first item
		// is ever used.
		if (items.size() > 0) {
			UIQueryItem item = (UIQueryItem) items.get(0);
			addLineageURLParameter("&collectionName", item.getQuery(), finalURL);
			addLineageURLParameter("&memberName",item.getQueryItem(), finalURL);
			
			//No namespaces for a report!
		}
	}

	// Reduces a member unique name to the reference value of its metadata piece
	private String eliminateMUN(String objectId)
	{
		// The member unique name is parsed, and only the reference value of its metadata piece is
		// kept for ID parsing.
		IV5UniqueName identifier = new V5UniqueNamePieceReferenceValue(objectId);
		IV5UniqueNamePiece metadata = identifier.metadataPiece();
		return metadata.referenceValue();
	}

	private void populateIISParamsForPackage(LineageUIParams lineageParams,boolean namespaces, StringBuffer finalURL) throws UnsupportedEncodingException {

		Vector items = lineageParams.getQueryItems();

		if (items.size() > 0) {
			UIQueryItem item = (UIQueryItem) items.get(0);

			ArrayList list = new ArrayList();
			
			String objectId = item.getObjectID();
			
			objectId = eliminateMUN(objectId);
			
			MFWCrnIDHelper.parseID(objectId, list);

			// For pieces [a,b,c,d] this adds collectionName=b, collectionNS=a, memberName=d and
			// memberNS=[a].[b].[c]. Three pieces [a,b,c] give memberName=c but no memberNS, and a
			// single piece adds nothing.
			if (list.size() > 1) {
				addLineageURLParameter("&collectionName", list.get(1).toString(), finalURL);
				if (namespaces)
					addLineageURLParameter("&collectionNS", list.get(0).toString(), finalURL);
				
			if (list.size() > 2){
				addLineageURLParameter("&memberName", list.get(list.size() - 1).toString(),finalURL);
			}
				if (namespaces && list.size() > 3) {
					StringBuffer pId = new StringBuffer();
					// Joins every piece except the last, each in brackets, with dots between them.
					for (int i = 0; i < list.size() - 1; i++) {
						if (i != 0)
							pId.append(".");
						pId.append("[");
						pId.append(list.get(i).toString());
						pId.append("]");
					}

					addLineageURLParameter("&memberNS", pId.toString(),finalURL);
				}

			}
		}
	}

	/**
	 * Only model type 0 is "olap"; every other value, including 1, is "report".
	 */
	private String getObjectType(LineageUIParams linParams) {

		// model type 0 is a package
		if (linParams.getModelType() == 0)
			return "olap";
		else
			return "report";

	}

	private String getObjectName(LineageUIParams linParms) {
		
		//objectNS=package[@name='']
		String path = getObjectNS(linParms);
		String name = null;
		
		if(linParms.getModelType() == 0){
			int nameIdx = path.indexOf("package[@name='");
			int endIdx = path.indexOf("']",nameIdx);			
			name = path.substring(nameIdx+"package[@name='".length(),endIdx);
		}else{
			int nameIdx = path.lastIndexOf("[@name='");
			int endIdx = path.indexOf("']",nameIdx);			
			name = path.substring(nameIdx+"[@name='".length(),endIdx);
		}
		
		return name;

	}
	private String getObjectNS(LineageUIParams linParms){
		
			// A package with an empty or null package path falls back to the report path.
			if(linParms.getModelType() == 0){
				String pkgPath = linParms.getPackagePath();
				if(pkgPath != null && pkgPath.length() >0)
					return pkgPath;
					
			}

			return linParms.getReportPath();

	}

}

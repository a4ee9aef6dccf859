package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.metadataService.ui.jsp.base.BaseRequestHelper;
import com.norbevia.metadataService.ui.util.EncodingUtility;
import com.norbevia.metadataService.util.misc.LocalizedStrings;
import com.norbevia.metadataService.util.misc.MDSRVLocaleUtils;
import com.norbevia.metadataService.util.misc.XMLHelper;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Helper class to handle browse request for namespaces, packages and database nodes which are generically called nodes
 * from now on
 * </p>
 * <p>
 * The browse information is sent from the browser to the helper in JSON format. The helper builds an mdprovider action
 * spec and sends the specification to query engine. The response from query engine is in nested XML format, therefore
 * has to be merged with the JSON information sent from the browser.
 * </p>
 */
public class BrowseHelper extends BaseRequestHelper implements QFFaultHelper {

    /**
     * @see com.norbevia.metadataService.ui.jsp.base.BaseRequestHelper#getDataSource()
     */
    @Override
    public String getDataSource() {
        String parentNodePath = m_request.getParameter("nodePath");
        return getDataSourceName(parentNodePath);
    }

    /**
     * @see com.norbevia.metadataService.ui.jsp.base.BaseRequestHelper#getCredentials()
     */
    @Override
    public String getCredentials() {
        String strCredentials = m_request.getParameter("dataSourceCredentials");
        return UtilitiesHelper.decodeCredentials(strCredentials);
    }

    /**
     * Builds the action to be sent to query engine.
     * 
     * @return An action to be sent to query engine
     */
    private String buildAction() {
        String parentNodePath = m_request.getParameter("nodePath");
        String strCredentials = m_request.getParameter("dataSourceCredentials");
        String strUseV5DataServer = m_request.getParameter("useV5DataServer");
        String useV5DataServer = null;

        if (strUseV5DataServer.equals("true")) {
            useV5DataServer = "dynamic";
        } else {
            useV5DataServer = "mixed";
        }

        String mdHeader = "<mdprovider type=\"transientAction\" action=\"execute\">\n" + "\t" + "<transaction saved=\"true\" seq=\"1\">"
                + "\n";
        StringBuffer strAction = new StringBuffer();
        strAction.append(mdHeader);

        if (strCredentials != null && strCredentials.length() > 0) {
            String strCredentialAction = UtilitiesHelper.buildCredentialAction(strCredentials, getDataSourceName(parentNodePath));
            strAction.append(strCredentialAction);
        }

        // call modify action to set the desired query mode for
        // the current request on the project
        StringBuffer setqueryMode = new StringBuffer();
        setqueryMode
                .append("<action seq=\"1\" type=\"Modify\"><inputparams><param seq=\"1\" type=\"handle\"><mappingpath>project/@queryMode</mappingpath><value>/O/@queryMode/O/[]</value></param><param seq=\"2\" type=\"i18nstring\"><value>");
        setqueryMode.append(useV5DataServer);
        setqueryMode.append("</value></param></inputparams><domchanges/><result success=\"t\"><outputparams/></result></action>");

        strAction.append(setqueryMode);

        String dbBrowse = "\t\t" + "<action seq=\"2\" type=\"DBBrowse\">" + "\n" + "\t\t\t" + "<inputparams>" + "\n" + "\t\t\t\t"
                + "<param seq=\"1\" type=\"cclnode\">" + "\n" + "\t\t\t\t\t" + "<value><![CDATA[" + "\n";
        strAction.append(dbBrowse);

        String browseSpec = buildBrowseSpec(parentNodePath);

        strAction.append(browseSpec);

        String strActionFooter = "\t\t\t\t\t" + "]]></value>" + "\n" + "\t\t\t\t" + "</param>" + "\n" + "\t\t\t" + "</inputparams>"
                + "\n" + "\t\t\t" + "<domchanges/>" + "\n" + "\t\t\t" + "<result success=\"t\">" + "\n" + "\t\t\t\t" + "<outputparams>"
                + "\n" + "\t\t\t\t\t" + "<param seq=\"0\" type=\"cclnode\">" + "\n" + "\t\t\t\t\t\t" + "<value/>" + "\n"
                + "\t\t\t\t\t" + "</param>" + "\n" + "\t\t\t\t" + "</outputparams>" + "\n" + "\t\t\t" + "</result>" + "\n"
                + "\t\t" + "</action>" + "\n";

        strAction.append(strActionFooter);

        String mdFooter = "\t\t" + "<action seq=\"2\" type=\"DBRelease\">" + "\n" + "\t\t\t" + "<inputparams/>" + "\n" + "\t\t\t"
                + "<domchanges/>" + "\n" + "\t\t\t" + "<result success=\"t\">" + "\n" + "\t\t\t\t" + "<outputparams/>" + "\n" + "\t\t\t"
                + "</result>" + "\n" + "\t\t" + "</action>" + "\n" + "\t" + "</transaction>" + "\n" + "</mdprovider>" + "\n";
        strAction.append(mdFooter);

        return strAction.toString();
    }

    /**
     * Parse the JSON string from the browser to find the selected name and type
     * 
     * @return Node name and type
     */
    private String[] getSelectedNameAndType() {
        // assuming only one selected node
        String res[] = new String[2];
        String parentNodePath = m_request.getParameter("nodePath");
        JSONObject sobj = null;
        try {
            sobj = JSONObject.parse(parentNodePath);
            JSONArray arr = (JSONArray) sobj.get("node");
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject jobj = (JSONObject) arr.get(i);
                    if (jobj != null) {
                        String nName = (String) jobj.get("Name");
                        String nType = (String) jobj.get("Type");
                        if (jobj.containsKey("Selected")) {
                            res[0] = nName;
                            res[1] = nType;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return res;
    }

    /**
     * Parse the JSON string from the browser to find the data source name
     * 
     * @param browseStr
     *            JSON string sent by the browser
     * @return Datasource name
     */
    private String getDataSourceName(String browseStr) {
        // assuming only one data source requested
        try {
            JSONObject sobj = JSONObject.parse(browseStr);
            JSONArray arr = (JSONArray) sobj.get("node");
            if (arr != null && arr.size() > 0) {
                JSONObject jobj = (JSONObject) arr.get(0);
                if (jobj != null) {
                    String nName = (String) jobj.get("Name");
                    return XMLHelper.escapeXMLCharacters(nName);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (IOException io) {
            throw new RuntimeException(io.getMessage(), io);
        }
    }

    /**
     * Translate JSON string from the browser to XML as required by query engine
     * 
     * @param browseStr
     *            JSON string sent by the browser
     * @return XML spec based on the JSON string sent by the browser
     */
    String buildBrowseSpec(String browseStr) {
        StringBuffer spec = new StringBuffer();

        try {
            spec.append("<importSpec>");
            JSONObject sobj = JSONObject.parse(browseStr);
            JSONArray arr = (JSONArray) sobj.get("node");
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject jobj = (JSONObject) arr.get(i);
                    if (jobj != null) {
                        String nName = (String) jobj.get("Name");
                        nName = XMLHelper.escapeXMLCharacters(nName);
                        String nType = StringEscapeUtils.escapeXml((String) jobj.get("Type"));
                        String nValue = StringEscapeUtils.escapeXml((String) jobj.get("Value"));

                        String uniqueName = null;
                        String dbType = null;
                        String isSystem = null;

                        if (jobj.containsKey("dbType")) {
                            dbType = StringEscapeUtils.escapeXml((String) jobj.get("dbType"));
                            isSystem = StringEscapeUtils.escapeXml((String) jobj.get("isSystem"));
                        }
                        if (jobj.containsKey("uniqueName")) {
                            uniqueName = (String) jobj.get("uniqueName");
                            uniqueName = XMLHelper.escapeXMLCharacters(uniqueName);
                        }

                        if (dbType != null) {
                            // is it database
                            spec.append("<item Name=\"" + nName + "\"");
                            spec.append(" Type=\"" + nType + "\"");
                            spec.append(" dbType=\"" + dbType + "\"");
                            spec.append(" isSystem=\"" + isSystem + "\"");
                            spec.append(">");
                        } else {
                            spec.append("<item Name=\"" + nName + "\"");
                            spec.append(" Type=\"" + nType + "\"");
                            spec.append(" Value=\"" + nValue + "\"");
                            spec.append(" uniqueName=\"" + uniqueName + "\"");
                            spec.append(">");
                        }

                        if (jobj.containsKey("expansion")) {
                            String sExpansion = (String) jobj.get("expansion");
                            if (sExpansion.compareToIgnoreCase("true") == 0) {
                                spec.append("<namePattern/>");
                            }
                        }
                        spec.append("</item>");

                    }
                }
            }
            spec.append("</importSpec>");

        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return spec.toString();
    }

    /**
     * Translate XML browse spec to JSON
     * 
     * @param xmlString
     *            XML spec
     * @return JSON spec
     */
    String parseReturnValue(String xmlString) {
        // translate the xml returned from query engine to json string
        JSONObject rootnode = new JSONObject();
        try {
            JSONObject node = new JSONObject();
            JSONArray nodeChildren = new JSONArray();
            node.put("children", nodeChildren);
            rootnode.put("node", node);

            // parse xml to find the children
            InputSource is = new InputSource(new StringReader(xmlString));
            SAXReader reader = new SAXReader();
            // Prevent XXE - disallow DTDs and external entities
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(is);
            String pathSelection = "//item[@Name = ";
            String[] nameAndType = getSelectedNameAndType();
            pathSelection = pathSelection + EncodingUtility.encloseInQuotes(String.valueOf(nameAndType[0]));
            pathSelection = pathSelection + " and @Type = " + EncodingUtility.encloseInQuotes(String.valueOf(nameAndType[1]))
                    + "]";
            List lst = document.selectNodes(pathSelection);
            Iterator it = lst.iterator();
            while (it.hasNext()) {
                // children are under namepattern
                Element elm = (Element) it.next();
                Iterator itr2 = elm.attributes().iterator();
                while (itr2.hasNext()) {
                    Attribute attr = (Attribute) itr2.next();
                    node.put(attr.getName(), attr.getValue());
                }

                // parse children
                Iterator itrElement = elm.elementIterator();
                while (itrElement.hasNext()) {
                    Element elm1 = (Element) itrElement.next();
                    Iterator itr = elm1.attributes().iterator();
                    JSONObject nodeObj = new JSONObject();
                    while (itr.hasNext()) {
                        Attribute attr = (Attribute) itr.next();
                        nodeObj.put(attr.getName(), attr.getValue());
                    }
                    nodeChildren.add(nodeObj);
                }
            }

            rootnode = mergeNodesfromBrowseSpec(rootnode);
            String strRootNode = rootnode.toString();
            return strRootNode;

        } catch (DocumentException de) {
            throw new RuntimeException(de.getMessage(), de);
        } catch (SAXException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Translate XML browse spec to JSON, the second level nodes will be included
     * 
     * @param xmlString
     *            XML spec
     * @return JSON spec
     */
    String parseReturnValueTwoLevels(String xmlString) {
        // translate the xml returned from query engine to json string
        // the second level nodes will be included
        JSONObject rootnode = new JSONObject();
        try {
            JSONObject node = new JSONObject();
            JSONArray nodeChildren = new JSONArray();
            node.put("children", nodeChildren);
            rootnode.put("node", node);

            // parse xml to find the children
            InputSource is = new InputSource(new StringReader(xmlString));
            SAXReader reader = new SAXReader();
            // Prevent XXE - disallow DTDs and external entities
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(is);
            String pathSelection = "//item[@Name = ";
            String[] nameAndType = getSelectedNameAndType();
            pathSelection = pathSelection + EncodingUtility.encloseInQuotes(String.valueOf(nameAndType[0]));
            pathSelection = pathSelection + " and @Type = " + EncodingUtility.encloseInQuotes(String.valueOf(nameAndType[1]))
                    + "]";
            List lst = document.selectNodes(pathSelection);
            Iterator it = lst.iterator();
            while (it.hasNext()) {
                // children are under namepattern
                Element elm = (Element) it.next();
                Iterator itr2 = elm.attributes().iterator();
                while (itr2.hasNext()) {
                    Attribute attr = (Attribute) itr2.next();
                    node.put(attr.getName(), attr.getValue());
                }

                // parse children
                Iterator itrElement = elm.elementIterator();
                while (itrElement.hasNext()) {
                    Element elm1 = (Element) itrElement.next();
                    Iterator itr = elm1.attributes().iterator();
                    JSONObject nodeObj = new JSONObject();
                    while (itr.hasNext()) {
                        Attribute attr = (Attribute) itr.next();
                        nodeObj.put(attr.getName(), attr.getValue());
                    }
                    nodeChildren.add(nodeObj);

                    // parse second level children and add the information to nodeObj
                    JSONArray childNodes = new JSONArray();
                    Iterator itChildren = elm1.elementIterator();
                    while (itChildren.hasNext()) {
                        Element child = (Element) itChildren.next();
                        JSONObject childNodeObj = new JSONObject();
                        Iterator itChild = child.attributes().iterator();
                        while (itChild.hasNext()) {
                            Attribute attr = (Attribute) itChild.next();
                            childNodeObj.put(attr.getName(), attr.getValue());
                        }
                        childNodes.add(childNodeObj);
                    }
                    if (childNodes.size() > 0) {
                        nodeObj.put("children", childNodes);
                    }
                }
            }

            rootnode = mergeNodesfromBrowseSpec(rootnode);
            String strRootNode = rootnode.toString();
            return strRootNode;

        } catch (DocumentException de) {
            throw new RuntimeException(de.getMessage(), de);
        } catch (SAXException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Decode the encoded XML response and translate it to JSON
     */
    @Override
    protected String setResponse(InputStream strResponse) throws DocumentException {
        String strResult = super.setResponse(strResponse);
        mResponseTwoLevels = parseReturnValueTwoLevels(decodeResultString(strResult));

        return parseReturnValue(decodeResultString(strResult));
    }

    /**
     * Merge the data from the JSON sent from the browser with information XML spec
     * @param node JSON object built from the query engine response
     * @return returned JSON object including the already selected items from the browser
     */
    @SuppressWarnings("unchecked")
    private JSONObject mergeNodesfromBrowseSpec(JSONObject node) {
        try {
            String m_browseString = m_request.getParameter("nodePath");
            JSONObject objBrowse = (JSONObject) node.get("node");
            JSONArray arrBrowse = (JSONArray) objBrowse.get("children");
            JSONObject sobjBrowse = JSONObject.parse(m_browseString);
            JSONArray arr = (JSONArray) sobjBrowse.get("node");

            for (int i = 0; i < arr.size(); i++) {
                JSONObject jobj = (JSONObject) arr.get(i);
                if (jobj != null && jobj.containsKey("expansion") && jobj.containsKey("children")) {
                    JSONArray arrChild = (JSONArray) jobj.get("children");
                    for (int nChild = 0; nChild < arrChild.size(); nChild++) {
                        JSONObject objChild = (JSONObject) arrChild.get(nChild);
                        for (int j = 0; j < arrBrowse.size(); j++) {
                            JSONObject jobjBrowse = (JSONObject) arrBrowse.get(j);
                            if (((String) objChild.get("Name")).compareTo((String) jobjBrowse.get("Name")) == 0 && ((String) objChild.get("Type")).compareTo((String) jobjBrowse.get("Type")) == 0) {
                                jobjBrowse.put("Selected", "true");
                                // check if the jobjBrowse has children
                                if (objChild.containsKey("children")) {
                                    JSONArray arrayChildren = (JSONArray) objChild.get("children");
                                    jobjBrowse.put("children", arrayChildren);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            return node;

        } catch (IOException je) {
            throw new RuntimeException(je.getMessage(), je);
        }

    }

    /**
     * Builds the MDProvider request with the action set
     * @return an instance of MetadataServiceLineageSpecification 
     */
    @Override
    public com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification buildRequestBody() {
        com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification requestSpec = new MetadataServiceLineageSpecification();
        String sRequestSpec = buildAction();
        requestSpec.setValue(new Specification(sRequestSpec));
        return requestSpec;
    }

    /**
     * Appends a localized hint to the fault string when the query engine reports that multiple connections are in use.
     */
    @Override
    protected void handleMultipleConnectionsFault(RemoteException e, MessageContext context) {

        // extract the error code and message from the fault trace
        String strTrace = ExceptionHandler.throwableToString(null, e, 0, false, null);

        // The first item in the fault string should be error code number
        int indexErrorCode, indexMessageString;
        String errorCodeTag = "errorCode>";
        char beginTag = '<';
        indexErrorCode = strTrace.indexOf(errorCodeTag);

        if (indexErrorCode >= 0) {
            indexErrorCode += errorCodeTag.length();

            String remainder = strTrace.substring(indexErrorCode);
            int indexEndOfErrorCode = remainder.indexOf(beginTag, 0);
            String errorCodeStr = remainder.substring(0, indexEndOfErrorCode);
            if (errorCodeStr.length() > 3) {
                errorCodeStr = errorCodeStr.substring(errorCodeStr.length() - 3);
            }
            int errorCode = Integer.parseInt(errorCodeStr);

            // update fault string with localized text
            // Find the error message inside the fault string, if there is
            // one.

            String messageStringTag = "messageString>";

            remainder = remainder.substring(indexEndOfErrorCode);
            indexMessageString = remainder.indexOf(messageStringTag);

            if (indexMessageString >= 0) {

                indexMessageString += messageStringTag.length();
                int indexEndOfMessageString = remainder.indexOf(beginTag, indexMessageString);
                String messageString = remainder.substring(indexMessageString, indexEndOfMessageString);

                String QEErr = "QE-DEF-0283";
                if (errorCode == 801 && messageString.startsWith(QEErr) && e instanceof AxisFault) {
                    AxisFault axisFault = (AxisFault) e;
                    String faultString = axisFault.getFaultString();
                    LocalizedStrings localizedStrings = new LocalizedStrings(MDSRVLocaleUtils.getLocale(context));
                    String errorMsg = localizedStrings.getLocalizedValue("MSR_LW_ui_use_fm_multiple_connections");
                    StringBuffer buildErrorMsg = new StringBuffer(faultString);
                    buildErrorMsg.append(": ");
                    buildErrorMsg.append(errorMsg);

                    axisFault.setFaultString(buildErrorMsg.toString());
                }
            }
        }
    }

}

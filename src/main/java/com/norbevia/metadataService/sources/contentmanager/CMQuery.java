package com.norbevia.metadataService.sources.contentmanager;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVSoapFaultException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.logging.ServicePerfMarker;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.util.CROneCookie;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Helper class for performing common CM queries and dessicating the XML structure returned by them.
 * 
 */
public class CMQuery {

    /**
     * Search path queried for the current account's locale preferences.
     */
    static final String SEARCH_PATH_ACCOUNT = "~";
    
    protected MDSRVLogUtil m_logUtil = MDSRVLogUtil.getLogUtilInstance();
    protected Element m_bibusHeaderElem;
    protected String m_productLocale;
    protected String m_contentLocale;

    /**
     * Constructor
     * 
     * @param bibusHeaderElem <bibusHeader> element for this query
     * @param cookie Cookie object for this query - locale preferences will be taken from this cookie if available
     */
    public CMQuery(Element bibusHeaderElem, CROneCookie cookie) {
        // The header must be set before determineLocales, which may query Content Manager through
        // querySingleObj.
        m_bibusHeaderElem = bibusHeaderElem;
        determineLocales(cookie);
    }

    /**
     * Performs a search path query to Content Manager for a single object while specifying the output properties. Assumes query is trusted.
     * 
     * @param objectPath Search path to be queried
     * @param props Set of properties to be returned
     * @return The object matching the given query
     */
    public CMObject querySingleObj(String objectPath, PropEnum[] props) {
        return querySingleObj(objectPath, props, true);
    }
    
    /**
     * Performs a search path query to Content Manager for a single object while specifying the output properties
     * 
     * @param objectPath Search path to be queried
     * @param props Set of properties to be returned
     * @param isTrusted Flag indicating if query should be performed as a trusted request
     * @return The object matching the given query
     */
    public CMObject querySingleObj(String objectPath, PropEnum[] props, boolean isTrusted) {
        CMClass resultObj = null;

        ContentManagerQueryCommand queryCommand = new ContentManagerQueryCommand(objectPath);
        
        // create a new copy of the BIBUS header for this query so that we do not parent the original header
        try {
            // A parentless clone is given to the command and the original stays where it is, so
            // repeated queries can reuse the same header.
            Element bibusHeaderElem = (Element) m_bibusHeaderElem.clone();
            bibusHeaderElem.detach();
            queryCommand.setBIBusHeader(bibusHeaderElem); 
            
            boolean bParent = false;
            for (int propsIdx = 0; propsIdx < props.length; propsIdx++) {
                PropEnum prop = props[propsIdx];
                queryCommand.addQueryPropertyName(prop.getValue());
                if (prop.equals(PropEnum.parent)) {
                    bParent = true;
                }
            }
            // When parent is requested, the parent's objectClass, searchPath, storeID and
            // defaultName are fetched too, so CMObject can read them from the parent item without
            // another query.
            if (bParent) {
                queryCommand.addRefPropName(PropEnum.parent.getValue());
                queryCommand.addQueryParentProperty(PropEnum.objectClass.getValue());
                queryCommand.addQueryParentProperty(PropEnum.searchPath.getValue());
                queryCommand.addQueryParentProperty(PropEnum.storeID.getValue());
                queryCommand.addQueryParentProperty(PropEnum.defaultName.getValue());
            }
            // When false, the request runs without trust.
            queryCommand.setDoTrustedRequest(isTrusted);
            
            ServicePerfMarker perfMarker = new ServicePerfMarker(
                    getClass().getName() + "querySingleObj, calling searchPath:" + objectPath, 
                    "CALL");
            queryCommand.execute();
            perfMarker.endPerf();
            
            Element queryResponseElem = queryCommand.getQueryResponseElement();
            
            // Only the first result is kept; further matches are ignored.
            if (!queryCommand.isResultEmpty()) {
                resultObj = queryCommand.getFirstResultClass();
            }
            
            if (queryResponseElem != null) queryResponseElem.detach();
            
        } catch (SoapFaultException e) {
            // Content Manager returned a SOAP fault
            throw new MDSRVSoapFaultException(e, MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_MSR_CMException, new String[] {queryCommand.getRequestEnvelope().getBody().asXML()}, queryCommand.getResponseEnvelope());
        
        } catch (CommandExecutionException e) {
            // An error occurred during the processing of the command
            m_logUtil.rethrownException(getClass().getName() + "Error occurring when querying CM for searchPath: " + objectPath, e);
            throw new RuntimeException(e);
        }
        if (resultObj == null) {
            // An empty result is logged but not thrown; callers get null.
            m_logUtil.unexpectedSituation(getClass().getName() + "querying Content Manager for object '" + objectPath + "' returned a null response");
        }
        return resultObj == null ? null : new CMObject(this, resultObj.getItemElement());
    }

    /**
     * Performs a search path query to Content Manager for multiple objects while specifying the output properties
     * 
     * @param searchPaths Search paths to be queried
     * @param props Set of properties to be returned
     * @return The objects matching the given query
     */
    public List<CMObject> queryMultipleObjs(List<String> searchPaths, PropEnum[] props) {

        // Joins paths with "|"; for example, ["a","b"] gives "a|b|", trimmed to "a|b".
        // Precondition: the list is non-empty, otherwise substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        StringBuilder searchPath = new StringBuilder();
        for (String pathItem : searchPaths) {
            searchPath.append(pathItem);
            searchPath.append("|");            
        }

        return queryMultipleObjs(searchPath.substring(0, searchPath.length() - 1), props);
        
    }

    /**
     * Performs a search path query to Content Manager for multiple objects while specifying the output properties
     * 
     * @param searchPath Search path to be queried
     * @param props Set of properties to be returned
     * @return The objects matching the given query
     */
    public List<CMObject> queryMultipleObjs(String searchPath, PropEnum[] props) {
        List<CMObject> resultObjs = new ArrayList<CMObject>();

        ContentManagerQueryCommand queryCommand = new ContentManagerQueryCommand(searchPath);
        
        try {
            queryCommand.setBIBusHeader((Element) m_bibusHeaderElem.clone()); 
            
            boolean bParent = false;
            for (int propsIdx = 0; propsIdx < props.length; propsIdx++) {
                PropEnum prop = props[propsIdx];
                queryCommand.addQueryPropertyName(prop.getValue());
                if (prop.equals(PropEnum.parent)) {
                    bParent = true;
                }
            }
            if (bParent) {
                queryCommand.addRefPropName(PropEnum.parent.getValue());
                queryCommand.addQueryParentProperty(PropEnum.objectClass.getValue());
                queryCommand.addQueryParentProperty(PropEnum.searchPath.getValue());
                queryCommand.addQueryParentProperty(PropEnum.storeID.getValue());
                queryCommand.addQueryParentProperty(PropEnum.defaultName.getValue());
            }
            
            ServicePerfMarker perfMarker = new ServicePerfMarker(
                    getClass().getName() + "queryMultipleObjs, calling searchPath:" + searchPath, 
                    "CALL");
            queryCommand.execute();
            perfMarker.endPerf();
            
            Element queryResponseElem = queryCommand.getQueryResponseElement();
            
            // Null entries are skipped, so the list may be shorter than the command's result list.
            for (CMClass result : queryCommand.getResultList()) {
                if (result != null) {
                    resultObjs.add(new CMObject(this, result.getItemElement()));
                }
            }
            
            if (queryResponseElem != null) queryResponseElem.detach();
            
        } catch (SoapFaultException e) {
            // Content Manager returned a SOAP fault
            throw new MDSRVSoapFaultException(e, MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_MSR_CMException, new String[] {queryCommand.getRequestEnvelope().getBody().asXML()}, queryCommand.getResponseEnvelope());
        
        } catch (CommandExecutionException e) {
            // An error occurred during the processing of the command
            m_logUtil.rethrownException(getClass().getName() + "Error occurring when querying CM for searchPath: " + searchPath, e);
            throw new RuntimeException(e);
        }
        // An empty result is logged, and the list returned is never null.
        if (resultObjs == null || resultObjs.isEmpty()) {
            m_logUtil.unexpectedSituation(getClass().getName() + "querying Content Manager for object '" + searchPath + "' returned a null response");
        }
        return resultObjs;
    }

    /**
     * @return Current product locale preference (part of the current user's preference settings maintained in CM)
     */
    public String getProductLocale() {
        return m_productLocale;
    }

    /**
     * @return Current content locale preference (part of the current user's preference settings maintained in CM)
     */
    public String getContentLocale() {
        return m_contentLocale;
    }
    
    /**
     * Helper method that determines product and content locale preferences for the operation.
     * 
     * @param cookie Cookie used as part of request if available
     */
    protected void determineLocales(CROneCookie cookie) {
 
        // get locale info from cookie if possible and if not, from current CM account's properties
        boolean searchLocales = (cookie == null); 
        // Cookie values are kept; the account is queried only if either locale is missing from the
        // cookie or there is no cookie.
        if (!searchLocales) {
            m_productLocale = (String)cookie.getPreferences().get("productLocale");
            m_contentLocale = (String)cookie.getPreferences().get("contentLocale");
            searchLocales = (m_productLocale == null) || (m_contentLocale == null);
        }
        if (searchLocales) {
            // get locale preference settings from CM account
            PropEnum[] props = { PropEnum.contentLocale, PropEnum.productLocale };
            CMObject accountObj = querySingleObj(SEARCH_PATH_ACCOUNT, props);
            // Both locales are set here, so the null checks below are skipped and accountObj is
            // never dereferenced when null.
            if (accountObj == null) {
                m_logUtil.unexpectedSituation("ContentManagerQueryHelper.init: Got null when trying to query cm for content and product locale preferences of current account");
                m_productLocale = "en";
                m_contentLocale = "en";
            }        
            // Only locales the cookie did not supply are filled from the account, falling back to
            // "en".
            if (m_productLocale == null) {
                m_productLocale = accountObj.getStringPropValue(PropEnum.productLocale);
                if (m_productLocale == null) {
                    m_logUtil.unexpectedSituation("ContentManagerQueryHelper.init: Got null for product locale of current account");
                    m_productLocale = "en";
                }
            }
            if (m_contentLocale == null) {
                m_contentLocale = accountObj.getStringPropValue(PropEnum.contentLocale);
                if (m_contentLocale == null) {
                    m_logUtil.unexpectedSituation("ContentManagerQueryHelper.init: Got null for content locale of current account");
                    m_contentLocale = "en";
                }
            }
        }
    }
    
    /**
     * Helper to concatenate two property arrays into a single one containing all the elements of the inputs
     * @param props1 Input set of properties
     * @param props2 Input set of properties
     * @return Combined set of properties
     */
    public static PropEnum[] concatProps(PropEnum[] props1, PropEnum[] props2) {
        // For example, lengths 2 and 3 give 5, with props2 starting at index 2; duplicates are
        // kept and null arrays throw.
        PropEnum[] resultProps = new PropEnum[props1.length + props2.length];
        
        System.arraycopy(props1, 0, resultProps, 0, props1.length);
        System.arraycopy(props2, 0, resultProps, props1.length, props2.length);
        
        return resultProps;
    }

    public static final String MODEL_LAST_SUFFIX = "/model[last()]";
    /**
     * Contains parent, so queries with these props also fetch the parent's basic reference
     * properties.
     */
    public static final PropEnum[] baseClassProps = {PropEnum.storeID, PropEnum.searchPath, 
        PropEnum.objectClass, PropEnum.defaultName, PropEnum.owner, PropEnum.parent  };

}

/*
 * Reads named option values from the request envelope held in the message context, so it must be
 * constructed after that envelope is stored. The constructor keeps the first element anywhere in
 * the body whose local name is options, in any namespace. getStringValue scans that element's
 * children for a matching name, and getIntValue parses the result.
 */
package com.norbevia.metadataService.bibusHandler.soaphelpers;

import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.Iterator;

import org.dom4j.Element;

public class RequestOptions {
    
    Element m_optionsElem;
    
    private static final String OPTIONS_XPATH = "//*[local-name()='options']";
    
    public RequestOptions (MessageContext mc) {
    	BIBusEnvelope biBusEnv = (BIBusEnvelope) mc.getProperty (MessageContextPropertyNames.REQUEST_ENVELOPE);
	    Element body = biBusEnv.getBody();
	    m_optionsElem = (Element) body.selectSingleNode (OPTIONS_XPATH);
    }
    
    public int getIntValue (String optionName) {
        // Returns -1 when the option is missing or does not parse. For example, "12a" gives -1,
        // which cannot be told apart from a real value of -1.
        int intOptionValue = -1;
        String optionValue = getStringValue (optionName);
        if (optionValue != null) {
            try {
                intOptionValue = Integer.parseInt (optionValue);
            } catch (Throwable t) {
                // keep -1
            }
        }
        
        return intOptionValue;
    }
    
    public String getStringValue (String optionName) {
        String optionStringValue = null;
        // With no options element found, every lookup logs and returns null.
        if (m_optionsElem == null) {
        	MDSRVLogUtil.getLogUtilInstance().unexpectedSituation ("Request does not contain any options, unable to retrieve option " + optionName);
        } else {
            // The loop stops at the first child whose name matches and has a value; children
            // without a name child are skipped.
            for (Iterator<Element> optionsSubElemsIter = m_optionsElem.elementIterator();
        		null == optionStringValue && optionsSubElemsIter.hasNext();)
            {
            	Element optionsSubElem = optionsSubElemsIter.next();
            	Element nameElem = optionsSubElem.element ("name");
            	if (null != nameElem) {
                    String currentName = nameElem.getText();
                    if (optionName.equals (currentName)) {		    	
                        // elementText gives null when there is no value child, so the scan then
                        // continues to later children with the same name.
                        optionStringValue = optionsSubElem.elementText ("value");
                    }
            	}
            }
        }
        
        return optionStringValue;
    }
}

/*
 * Turns a testDataSourceConnection request into an md1:updateMetadata request and then sends it
 * through the MDProviderCommand path. The body gains a namespace declaration and a new
 * updateMetadata/request element, whose text is an mdprovider transaction built from the
 * connectionString and credentials children of the original element, which stays in the body. A
 * missing element makes buildRequestXML throw an invalid-parameter error before anything is sent.
 */
package com.norbevia.metadataService.command.mdprovider;

import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.misc.XMLHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.Element;

public class TestDataSourceConnectionCommand extends MDProviderCommand
{
    private static final String TESTDATASOURCECONNECTION = "testDataSourceConnection";
    private static final String UPDATEMETADATA = "md1:updateMetadata";
    private static final String XMLNS_MD = "md1";
    private static final String MDNAMESPACE = "http://developer.norbevia.com/schemas/metadataService/1";
    private static final String REQUEST = "request";
    private static final String CONNECTIONSTRING = "connectionString";
    private static final String CREDENTIALS = "credentials";

    @Override
    public boolean invokeRequest(MessageContext mc)
    {
        BIBusEnvelope request = (BIBusEnvelope) mc.getProperty("request.envelope");
        Element requestBody = request.getBody();
        
        // Declaring the prefix first lets addElement place md1:updateMetadata in that namespace.
        requestBody.addNamespace(XMLNS_MD, MDNAMESPACE);
        Element queryMetadataElem = requestBody.addElement(UPDATEMETADATA);
        Element requestElem = queryMetadataElem.addElement(REQUEST);
        
        // Built after the new elements are added; it reads only the testDataSourceConnection
        // child, so the added sibling does not affect it.
        String requestXML = buildRequestXML(requestBody);
        
        // The XML goes in as a single text node, not as parsed child elements.
        requestElem.addText(requestXML);
         
        return super.invokeRequest(mc);
    }

    private String buildRequestXML(Element requestBody)
    {
        Element testElem = requestBody.element(TESTDATASOURCECONNECTION);
        // element() returns the first child of that name, or null when there is none.
        if( testElem == null )
        {
            throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_InvalidParameter );
        }
        
        Element connStringElem = testElem.element(CONNECTIONSTRING);
        Element credentialsElem = testElem.element(CREDENTIALS);
        // Both children are required; empty text in either is accepted.
        if(connStringElem==null || credentialsElem==null)
        {
            throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_InvalidParameter );
        }
        // The connection string lands in plain element content and so is escaped, while the
        // credentials go into a CDATA section instead.
        String connectionString = XMLHelper.escapeXMLCharacters(connStringElem.getText());
        // split any CDATA terminator so the credentials cannot close the CDATA section
        String credentials = credentialsElem.getText().replace("]]>", "]]]]><![CDATA[>");
        
        // The CDATA split keeps the value intact: credentials x]]>y become x]]]]><![CDATA[>y,
        // which XML reads back as x]]>y across two adjacent CDATA sections.
        String requestXML = "<mdprovider type=\"transientAction\" action=\"execute\" seq=\"1\" xmlns:xtsext=\"xalan://com.norbevia.xts.ext.XTSExt\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:md1=\"http://developer.norbevia.com/schemas/metadataService/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><transaction saved=\"false\" seq=\"1\"><action seq=\"1\" type=\"TestDataSourceConnection\"><inputparams><param seq=\"1\" type=\"i18nstring\"><value>" + 
                                connectionString +
                                "</value></param><param seq=\"2\" type=\"cclnode\"><value><![CDATA[" + 
                                credentials +
                                "]]></value></param></inputparams><domchanges/><result success=\"t\"><outputparams/></result></action></transaction></mdprovider>"; 
        
        return requestXML;
    
    }
}

/*
 * Runs a stored report and imports its output as personal data. invokeRequest finds the package
 * that owns the report path, routes the request to that package's server group when one is set,
 * and creates a ReportRunner. For a non-empty reportSearchPath it then calls doProcessReport,
 * which runs the report and rejects empty results and prompt pages. It converts the first output
 * page as XML with a PersonalDataConvertor named after the report, saves it and describes it under
 * a reportExtract element. The runner is kept in a volatile field so cancelRequest can reach the
 * runner of a request in progress.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/*
   <command docLocale="..." name="pdExtractReport" requestID="">
      <input>
         <reportSearchPath>found report</reportSearchPath>
      </input>
   </command>

<output>
   <reportExtract>
    <reportSearchPath>...</reportSearchPath>
    ...
   </reportExtract>
</output>
   
 */

public final class CommandProcessExtractReport	extends Command
{
    /**
     * Created during invokeRequest(). cancelRequest() uses it when it already exists.
     */
    private volatile ReportRunner	mReportRunner = null;

    @Override
    public final boolean invokeRequest(MessageContext mc)
    {
        mCommandKey = new CommandKey(mc);
        // prepare data
        Element elmCommand = mCommandKey.getCommandElem();
        // Returns true without a response when there is no command element, no reportSearchPath
        // element or an empty path; false is returned after a response has been stored.
        if( elmCommand == null )
            return true;

        // get report search path
        String routingServerGroup = "";
        Element elmReport = (Element)elmCommand.selectSingleNode("input/reportSearchPath");  
        if( elmReport != null ) {
            // get report search path
            String sReportPath = elmReport.getText();
            
            // get package search path
            String sourcePackageSearchPath = null;
            _package sourcePackage = null;
            // The package path is the report path up to the end of the first package step:
            // "/content/package[@name='Sales']/report[@name='Q1']" yields
            // "/content/package[@name='Sales']". Without such a step, the package path is looked
            // up from the report path instead.
            String regex = "package\\[@name='[^']*'\\]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(sReportPath);
            if( m.find() )
                sourcePackageSearchPath = sReportPath.substring(0,m.end());
            else
                // try find the package from CM
                sourcePackageSearchPath = getPackagePathFromCM(sReportPath);

            // read the sourcePackage from CM
            if( sourcePackageSearchPath != null )
                sourcePackage = getPackageFromCM(sourcePackageSearchPath);
            
            if( sourcePackage != null )
            {
                StringProp serverGroupProp = sourcePackage.getRoutingServerGroup();
                // The assert is evaluated only when assertions are enabled; the group is applied
                // only when its value is non-empty.
                assert(serverGroupProp!=null);
                routingServerGroup = serverGroupProp.getValue();
                if ( routingServerGroup != null &&
                      routingServerGroup.length() > 0 )
                {
                    // The request envelope held by the command key and the runner created below
                    // get the same server group.
                    BIBusEnvelope envelope = this.mCommandKey.getRequest();
                    // route the request to the appropriate server
                    envelope.setRoutingServerGroup(routingServerGroup);
                }
            }
        }
        
        BIBusEnvelope   soapRequest = (BIBusEnvelope)mc.getProperty("request.envelope");
        // The runner is created even when the report element is missing, and before the path
        // checks that may return true, so cancelRequest finds a runner from here on.
        mReportRunner = new ReportRunner( soapRequest );
        if ( routingServerGroup != null &&
                routingServerGroup.length() > 0 )
        {
            mReportRunner.setRoutingServerGroup(routingServerGroup);
        }
        
        if ( elmReport == null )
            return true;

        // check report specification
        String sReportPath = elmReport.getText();
        if( sReportPath == null || sReportPath.length() == 0 )
            return true;
        
        // process the report
        DocumentFactory fac = new DocumentFactory();
        Element elmResponse = fac.createElement("output");
        
        doProcessReport(mc, sReportPath, elmResponse);  
        
        BIBusEnvelope soapResponse = new BIBusEnvelope();
        soapResponse.getBody().add( elmResponse);
        mc.setProperty("response.envelope", soapResponse);
        return false;
    }

    /**
     * Only flags the runner, if invokeRequest() has created mReportRunner.
     */
    @Override
    public boolean  cancelRequest( MessageContext mc, AsyncContext ac )
    {
        // Reads the volatile field once, so the null check and the call use the same runner; true
        // is returned whether or not a runner existed.
        ReportRunner runner = mReportRunner;
        if( runner != null )
            runner.setIsCanceled(true);
        return true;
    }

    private final void doProcessReport( MessageContext mc, String sReportPath, Element elmResponse ) {
        // Only the first page is used below; a null or empty page array is a client error.
        String[] outPages = mReportRunner.runReport( sReportPath);
        if ( outPages == null || outPages.length == 0 )
            throw new MDSRVException( MDSRVErrorType.CLIENT, 
                                      MDSRVErrorCode.MSR_PD_NoReportResult);
        
        // create stream from data
        ByteArrayInputStream stContent = null;
        try 
        {
            stContent = new ByteArrayInputStream(outPages[0].getBytes("UTF8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // this should not happen because UTF-8 encoding should be always present
            throw new RuntimeException(e.getMessage(), e);
        }
        
        // check that returned value is really the result of the report and not the prompt page
        int length = stContent.available();
        // available() on a fresh ByteArrayInputStream is the full byte count, so buff receives the
        // whole page.
        byte[] buff = new byte[length];

        try 
        {
            stContent.read(buff);
        }
        catch( IOException e )
        {
        }
        // reset() rewinds to the stream's default mark at the start, so the convertor below reads
        // the whole page rather than an exhausted stream.
        stContent.reset();

        // Decoded with the platform charset; this copy serves only the search for the prompt
        // marker.
        String sBuff = new String(buff);
        if( sBuff.indexOf("C_PromptManager();") >= 0 )
        {
            throw new MDSRVException( MDSRVErrorType.CLIENT, 
                                      MDSRVErrorCode.MSR_PD_ReportInvalidPrompt);
        }
        
        // extract report name to use as data set name
        String repName = extractReportName(sReportPath);
        
        // convert the returned value
        PersonalDataConvertor myConvertor = PersonalDataConvertor.create(   repName, 
                                                                            "XML",
                                                                            mc,
                                                                            null ); // package base fake
        // The convertor type is fixed to "XML", and the returned element is not used here; only
        // the saved data and the metadata matter.
        myConvertor.convert(stContent);
        myConvertor.save(mc);

        // create response
        Element elmRepExt =  elmResponse.addElement("reportExtract");
        Element child = elmRepExt.addElement("reportSearchPath");
        child.addText(sReportPath);
        // Metadata is added under reportExtract with the "reportSubject" label, next to the report
        // path.
        myConvertor.addMetadata(mc,elmRepExt,"reportSubject");
        return;
    }

    /**
     * Checks report, then analysis, then query steps and uses the first kind found; a path with
     * none of them is an invalid-parameter client error.
     */
    private final String extractReportName( String sReportPath )
    {
        // extract report name from search path
        int idx = sReportPath.indexOf("/report[@name='");
        if( idx != -1 )
        {
            // 15, 17 and 14 are the lengths of the "/report[@name='", "/analysis[@name='" and
            // "/query[@name='" prefixes, so the name runs from after the quote to the next "']":
            // "/content/folder[@name='F']/report[@name='Q1 Sales']" gives "Q1 Sales".
            return sReportPath.substring(idx+15,sReportPath.indexOf("']", idx));
        }
        idx = sReportPath.indexOf("/analysis[@name='");
        if( idx != -1 )
        {
            return sReportPath.substring(idx+17,sReportPath.indexOf("']", idx));
        }
        idx = sReportPath.indexOf("/query[@name='");
        if( idx != -1 )
        {
            return sReportPath.substring(idx+14,sReportPath.indexOf("']", idx));
        }
        throw new MDSRVException( MDSRVErrorType.CLIENT, 
                MDSRVErrorCode.MSR_API_InvalidParameter,
                "reportSearchPath",
                sReportPath);
    }
}

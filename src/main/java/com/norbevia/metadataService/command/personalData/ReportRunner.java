/*
 * Runs a stored report through the report service over an Axis SOAP stub and returns its XML
 * output pages. runReport gets a port from getReportService, which attaches a biBusHeader. That
 * header is built either from a CAM passport with an optional content locale, or from the incoming
 * request envelope with an optional routing group. The report is then submitted with the default
 * run options. While the reply is neither complete nor conversation-complete and the run is not
 * canceled, it copies the last response header onto the stub and calls wait; once ready it fetches
 * the output and getOutputPages picks the pages. The cancel flag is volatile, so another thread
 * can stop the polling, and setting it before the pages are picked makes runReport return null.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.ReportService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.RoutingInfo;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Element;

/*
 * Executes a report by invoking BIBus methods via the Axis client
 * 
 */
public final class ReportRunner {
	/**
	 * Shared by all instances and overwritten on every getDispatcherURL call.
	 */
	private static URL gDispatcherURL = null;
    private String routingServerGroup = "";
    
    /** 
     * gets the internal dispatcher URL to fulfill BIBus requests
     */
    static URL getDispatcherURL() {
        // Reads and initializes the configuration on each call rather than reusing gDispatcherURL,
        // so every report service lookup sees the current 'internalDispatcher' value;
        // configuration or URL errors become unchecked RuntimeExceptions.
        try
        {
            // Get the cclcfgapi configuration instance
            ICCLConfiguration x = CCLConfigurationFactory.getInstance();
            x.init();
    
            // Get the internal dispatcher URL from the store
            String value = x.getValue( "internalDispatcher",
                                       false );
    
            gDispatcherURL = new URL(value);
        }
        catch(CCLConfigurationException ce)
        {
            throw new RuntimeException(ce.getMessage(), ce);
        }
        catch(MalformedURLException me)
        {
            throw new RuntimeException(me.getMessage(), me);
        }
        
        return gDispatcherURL;
    }

    /**
     * Method to fix up the result metadata:
     * items with a non-positive length get the default precision of their type.
     */
    public static void fixupResultMetadata( Element elmResultPage )
    {
        // Only a length that parses to zero or less is replaced, e.g. length='0' on an item
        // becomes the default precision of its type's mapping; a missing or empty length is left
        // as is, and a non-numeric one throws NumberFormatException.
        List lstItems = elmResultPage.element("metadata").elements("item");
        for (int idx=0; idx<lstItems.size(); idx++)
        {
            Element elm = (Element)lstItems.get(idx);
            String sLen = elm.attributeValue("length");
            if( sLen != null && sLen.length() > 0 )
            {
                if( Integer.parseInt(sLen) <= 0 )
                {
                    final PersonalDataConvertorHelper.DataTypeInfo infoMapping = PersonalDataConvertorHelper.getMapingInfo( elm.attributeValue("type") );
                    elm.addAttribute("length", Integer.toString(infoMapping.getDefaultPrecision()));
                }
            }
        }
    }
    
    /**
     * Volatile so a setIsCanceled call from another thread is seen by the polling loop in
     * runReport and by getOutputPages.
     */
    private volatile boolean mIsCanceled   = false;
    private BIBusEnvelope    mReqEnvelope  = null;
    private String 			 mCAMPassport  = null;
    private String 			 mContentLocale = null;

    /**
     * Leaves the passport null, which makes getReportService build its header from this envelope.
     */
    public ReportRunner( BIBusEnvelope reqEnvelope )
    {
        mReqEnvelope = reqEnvelope; 
        mCAMPassport  = null;
    }
    
    /**
     * With a passport set, the envelope is ignored and the routing server group is not applied.
     */
    public ReportRunner( final String camPassport, final String contentLocale )
    {
        mReqEnvelope  = null;
        mCAMPassport  = camPassport;
        mContentLocale = contentLocale;
    }

    public final void setIsCanceled( final boolean isCanceled )
    {
        mIsCanceled = isCanceled;
    }
    
    /**
     * sets the routing server group used when the header is built from the request envelope
     */
    public void setRoutingServerGroup( String routingServerGroup )
    {
        this.routingServerGroup = routingServerGroup;
    }
             
    public final String[] runReport( String sReportPath )
    {
        AsynchReply  rsr 	             = null;
        Option[]     execReportRunOptions	 = getDefaultRunOptions();

        try
        {
            ReportService_PortType myRSPort = getReportService();
        	// No parameters are sent, and prompting is turned off in the run options.
        	ParameterValue[] sharedParms = new ParameterValue[0];
        	// If the first reply is already complete, the waiting and getOutput steps are skipped
        	// and its own details are searched for output pages.
        	rsr = myRSPort.run(new SearchPathSingleObject(sReportPath), sharedParms, execReportRunOptions);

        	// wait for it to complete
        	if (!rsr.getStatus().equals(AsynchReplyStatusEnum.complete) && !rsr.getStatus().equals(AsynchReplyStatusEnum.conversationComplete)) 
        	{
        		// status of request is not complete
				while (!mIsCanceled && 
					   !rsr.getStatus().equals(AsynchReplyStatusEnum.complete) && 
					   !rsr.getStatus().equals(AsynchReplyStatusEnum.conversationComplete))
				{
					// Each wait carries the header the server last returned, not the one built in
					// getReportService.
					roundTripHeader(myRSPort);
    			
	        		rsr = myRSPort.wait(rsr.getPrimaryRequest(),
	        							new ParameterValue[0],
	        							new Option[0]);
	        	}
	        	
	        	// A loop left through cancellation, or a final reply without a responseReady
	        	// status, yields null instead of fetching output.
	        	if(!outputIsReady(rsr)) return null;

        		rsr = myRSPort.getOutput(rsr.getPrimaryRequest(),
	        							 new ParameterValue[0],
	        							 new Option[0]);
        	}	
        }
        catch(java.rmi.RemoteException re)
        {
            // Remote faults and any other failure, including the RuntimeException from
            // getReportService, are reported as a server error carrying the report path.
            throw new MDSRVException(MDSRVErrorType.SERVER,
                    				 MDSRVErrorCode.MSR_PD_FailedRunReport,
                    				 re, new String[]{ sReportPath });
        }
        catch(Exception e)
        {
            throw new MDSRVException(MDSRVErrorType.SERVER,
                    				 MDSRVErrorCode.MSR_PD_FailedRunReport,
                    				 e,
                    				 new String[]{ sReportPath });
        }
        
        return getOutputPages(rsr);
    }
    
	/**
	 * method to provide a ReportService
	 */
	private ReportService_PortType getReportService()
	{
	    try
	    {
	        ReportService_ServiceLocator serviceLocator = new ReportService_ServiceLocator();
	        // Each call of getReportService builds a new locator and port, so the headers set here
	        // belong to this port alone.
	        ReportService_PortType port = serviceLocator.getreportService(getDispatcherURL());
	
            //add biBusHeader to the call
            BiBusHeader header = null;
            
            // Passport mode builds a minimal header holding only the CAM passport and, when given,
            // a single contentLocale preference.
            if (mCAMPassport != null)
            {
                CAMPassport pp = new CAMPassport();
                pp.setId( mCAMPassport );
                CAM mycam = new CAM();
                mycam.setCAMPassport( pp );
                header = new BiBusHeader();
                header.setCAM( mycam );
                
                // Only set the user preference vars if a content locale was given
                if( null != mContentLocale )
                {
                    // create array to hold the user preference vars
                    UserPreferenceVar[] userPreferenceVars = new UserPreferenceVar[1];
                    
                    // create User preference variable for ContentLocale
                    UserPreferenceVar contentLocalePref = new UserPreferenceVar();
                    contentLocalePref.setName("contentLocale");
                    contentLocalePref.setValue( mContentLocale );
                 
                    userPreferenceVars[0] = contentLocalePref;
                    
                    header.setUserPreferenceVars( userPreferenceVars );
                }
            }
            else
            {
                // Envelope mode copies the caller's header; an empty routing group, the default,
                // adds no routing info.
                header = MFWBiBusHelper.buildBiBusHeaderFrom(mReqEnvelope);
                // Default Routing Server group if it's set.
                if (routingServerGroup.length() > 0)
                {
                    RoutingInfo rinfo = new RoutingInfo();
                    rinfo.setRoutingServerGroup(routingServerGroup);
                    header.setRouting(rinfo);
                }
            }
	        ((Stub)port).setHeader(
	                "http://developer.norbevia.com/schemas/bibus/3/",
	                "biBusHeader",
	                header);

	        //tell Axis we do not want multi-refs.
	        ((Stub)port)._setProperty("sendMultiRefs", Boolean.FALSE);
		    
	        return port;
	    }
	    catch(ServiceException se)
	    {
	    	throw new RuntimeException(se.getMessage(), se);
	    }
        catch(Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
	    
	}
	
	/**
	 * This method copies the biBusHeader of the last response onto the next request. 
	 */
	private void roundTripHeader(ReportService_PortType aReportService) throws Exception
	{
		Stub myRSStub = (Stub) aReportService;
		SOAPHeaderElement responseHeader = 
			myRSStub.getResponseHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
	                
		// Without a response header the current request headers stay in place; otherwise all
		// headers are cleared first so only the returned biBusHeader is sent.
		if(responseHeader != null){	
                
			// replace the request headers with the biBusHeader from the response
			myRSStub.clearHeaders();
			BiBusHeader bibus = (BiBusHeader) responseHeader.getObjectValue(BiBusHeader.class);
			myRSStub.setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", bibus);
		}
	}
	
	/*
	 * Checks whether the reply reports that the response is ready
	 */
	private static boolean outputIsReady(AsynchReply response)
	{
		// Returns true at the first status detail equal to responseReady; an empty details array
		// gives false.
		for(int i=0; i<response.getDetails().length; i++)
		{
			if(response.getDetails()[i] instanceof AsynchDetailReportStatus &&
			   ((AsynchDetailReportStatus)response.getDetails()[i]).getStatus() == AsynchDetailReportStatusEnum.responseReady)
			{
				return true;
			}
		}
	    return false;		
	}
	/*
	 * Builds the default run options: no saved output, XML format, no prompting
	 */
	private Option[] getDefaultRunOptions()
	{
        RunOptionBoolean saveOutputRunOption = new RunOptionBoolean();
        saveOutputRunOption.setName(RunOptionEnum.saveOutput);
    	saveOutputRunOption.setValue(false);
	
        RunOptionStringArray outputFormat = new RunOptionStringArray();
        outputFormat.setName(RunOptionEnum.outputFormat);
        outputFormat.setValue( new String[] {"XML"} );
        
        RunOptionBoolean promptFlag = new RunOptionBoolean();
        promptFlag.setName(RunOptionEnum.prompt);
        promptFlag.setValue(false);

    	AsynchOptionBoolean includePrimaryRequest = new AsynchOptionBoolean();
    	includePrimaryRequest.setName(AsynchOptionEnum.alwaysIncludePrimaryRequest);
    	includePrimaryRequest.setValue(false);

    	// alwaysIncludePrimaryRequest, set to false, is the fourth option alongside the three
    	// described above.
    	Option[] outReportRunOptions = new Option[4];
    	outReportRunOptions[0]       = saveOutputRunOption;
    	outReportRunOptions[1]       = outputFormat;
    	outReportRunOptions[2]       = promptFlag;
    	outReportRunOptions[3]       = includePrimaryRequest;
        
    	return outReportRunOptions;
	} 
		
    /*
     * Returns the output pages of the reply, or null if canceled or no output is present
     */
	private String[] getOutputPages(AsynchReply response)
	{
	    AsynchDetailReportOutput reportOutput = null;
	    
	    // The cancel flag is checked before each detail, so a run canceled before this point gets
	    // null even when output is present; only the first report-output detail is used.
	    for (int i=0; (!mIsCanceled && (i<response.getDetails().length)) ; i++) 
	    {
	    	if(response.getDetails()[i] instanceof AsynchDetailReportOutput) 
	    	{
	    		reportOutput = (AsynchDetailReportOutput)response.getDetails()[i];
	    		break;
	        }
	    }
	    if(reportOutput == null) return null;

	    return reportOutput.getOutputPages();
	}
}

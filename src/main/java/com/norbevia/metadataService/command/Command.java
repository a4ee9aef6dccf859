/*
 * Abstract base for metadata-service commands. It implements IConnection with hooks that do
 * nothing and return false, and keeps a private copy of the fixtures and a CommandKey for the
 * current request. Its helpers build an MFW request context from the envelope's cookie and
 * passport, build a Content Manager stub from the passport in the command key, and query Content
 * Manager for a report's package path or for a package object. The Content Manager helpers
 * dereference mCommandKey, so it must be assigned before they run.
 */
package com.norbevia.metadataService.command;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.CROneCookie;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Base class for all Metadata Service commands implementations
 * A command is an object that can handle a specific request from a requestor, runs it and create a response.
 *
 * <code>Fault</code> is the MFW-form of sending errors back to the client. Use the <code>Fault</code> with its <code>setFault()</code> API on
 * <code>MessageContext</code> for any errors being sent back.
 */
public abstract class Command implements  IConnection
{
   /**
    * Starts empty and is replaced, not merged into, by setFixtures.
    */
   protected HashMap<CommandFixtures, Object> m_fixtures = new HashMap<CommandFixtures, Object>();

   protected CommandKey mCommandKey;
   
   public static final String SEARCH_PATH_SESSION = "~~";
   

   /**
    * Copies the entries into a new map, so later changes to the caller's map are not seen here,
    * though the fixture objects themselves are shared.
    */
   public void setFixtures(HashMap<CommandFixtures, Object> serviceParams){
	  m_fixtures=new HashMap<CommandFixtures, Object>();
      m_fixtures.putAll(serviceParams);
   }

   /**
    * Each asynchronous lifecycle hook here does nothing and reports false.
    */
   public boolean waitReceivedForRequest(MessageContext mc,
                                         AsyncContext ac) {
      return false;
    }

    public boolean getOutputForRequest(MessageContext mc) {
      return false;
    }

    public boolean release() {
      return false;
    }

    public boolean releaseRequest(MessageContext mc) {
      return false;
    }

    public boolean abandonRequest(MessageContext mc,
                                  AsyncContext ac) {
      return false;
    }

    public boolean cancelRequest(MessageContext mc,
                                 AsyncContext ac) {
      return false;
    }
   

	/**
	* Hook for request validation before the request is invoked; does nothing by default.
	*/
	public void validate()
	{
		return;
	}

	/**
	* Hook to interrupt the running of the command in progress; does nothing by default.
	*/
	public void cancel()
	{
	}
	
	    
    /**
     *  Make MFWRequestContext Object from the BIBusEnvelope.
     */
    public static MFWRequestContext MakeMFWReqContext(BIBusEnvelope soapEnvelope)
    {
        // Locales come from the "CRN" cookie preferences, and with no cookie both default to "en";
        // if the cookie exists but lacks a preference, that locale is null.
        String cookieString = soapEnvelope.getCookieValue("CRN");
        CROneCookie aCookie = (cookieString == null) ? null : new CROneCookie(cookieString);
        MFWRequestContext aReqContext = MFWRequestContext.create((aCookie == null) ? "en" : (String) aCookie.getPreferences().get("productLocale"), (aCookie == null) ? "en" : (String) aCookie.getPreferences().get("contentLocale"), soapEnvelope.getPassportID());
        // Every context built here carries the noLWMCluster connection spec.
        addNoLWM2RequestContext(aReqContext);
        return aReqContext;
    }

    /**
     * Parses a fixed snippet and sets its root element as the context's connection spec. Doctype
     * declarations and external entities are disabled on the parser, and parse or feature errors
     * are rethrown unchecked.
     */
    public static void addNoLWM2RequestContext(MFWRequestContext aReqContext) 
    {
        //add the noLWMCluster connection spec
    	try{
	        StringReader myReader = new StringReader("<noLWMCluster/>");
		    SAXReader myParser = new SAXReader();
		    myParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    myParser.setFeature("http://xml.org/sax/features/external-general-entities",false);
		    myParser.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		    Document document = myParser.read(myReader);    
		    aReqContext.setConnectionSpec(document.getRootElement());
    	}catch(DocumentException de){
    		throw new RuntimeException(de);
    	} catch (SAXException e) {
    		throw new RuntimeException(e.getMessage(),e);
		}
    }
    
    /**
     * Initializes the configuration on each call; an unreadable or malformed dispatcher value
     * becomes a RuntimeException.
     */
    private URL getDispatcherURL(){
	     try{
		        ICCLConfiguration x = CCLConfigurationFactory.getInstance();
		        x.init();
		        final String key = "internalDispatcher";
		        
		        String value = x.getValue(key, false);
		
		        return new URL(value);
		      }
		      catch (MalformedURLException mue)
		      {
		        throw new RuntimeException(mue);
		      }
		      catch (CCLConfigurationException mue)
		      {
		        throw new RuntimeException(mue);
		      }
    }

	
	protected ContentManagerService_PortType getContentManagerServicePort() {
		// The passport comes from the request held by the command key.
		String sPassport = mCommandKey.getRequest().getPassportID();

		if( sPassport == null )
		{
		    throw new MDSRVException( MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_MissingParameter, "m_passportID=CAMPAssport()");
		}
		try
		{
	      CAMPassport pp = new CAMPassport();
	      pp.setId(sPassport);
	      CAM mycam = new CAM();
	      mycam.setCAMPassport(pp);
	      
		  BiBusHeader header = new BiBusHeader();
	      header.setCAM(mycam);
	        
	        ContentManagerService_ServiceLocator serviceLocator = new ContentManagerService_ServiceLocator();
	        ContentManagerService_PortType port = null;
        	port = serviceLocator.getcontentManagerService(getDispatcherURL());
        	// add the header to be able to call CM correctly.
        	((Stub)port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);
	        // Also set the send MultiRefs property to false to turn off multi ref encoding.
	        ((Stub)port)._setProperty("sendMultiRefs", Boolean.FALSE);
	        return port;
		}
		catch (ServiceException mue)
		{
		      throw new RuntimeException(mue);
		}
		
	}

	protected String getPackagePathFromCM(String reportSearchPath) {
		try{
			PropEnum [] propArray = {PropEnum.defaultName, PropEnum.searchPath, PropEnum.metadataModel, PropEnum.metadataModelPackage};
			Sort [] sortOptions = {new Sort()};
			
			ContentManagerService_PortType portCM = getContentManagerServicePort();
			BaseClass [] results = portCM.query ( new SearchPathMultipleObject(reportSearchPath), propArray, sortOptions, new QueryOptions());
			String packagePath = null; 
			Report targetReport = null;

	        // Matches a package step, anywhere in the path, whose name contains no single quote.
	        String regex = "package\\[@name='[^']*'\\]";
	        Pattern p = Pattern.compile(regex);
	        
	        for (int i=0; i < results.length; i++) 
			{
				BaseClass baseClass = results[i];
		      	if (baseClass instanceof Report){
		      		targetReport = (Report)baseClass;
		      		break;
		      	}
			}
            
			if(targetReport != null){
				BaseClassArrayProp baseClassArrayPropModelPackage = targetReport.getMetadataModelPackage();
	            BaseClass[] baseClassArrayModelPackage = baseClassArrayPropModelPackage.getValue();
	            // An empty model package list leaves packagePath null, so the model fallback below
	            // runs.
	            if (baseClassArrayModelPackage.length > 0){
	            	BaseClass modelPackage = baseClassArrayModelPackage[0];
	            	StringProp theModelPackageSearchPath = modelPackage.getSearchPath();
	            	String theModelPackageSearchPathStr = theModelPackageSearchPath.getValue();
	            	if (theModelPackageSearchPathStr!=null && theModelPackageSearchPathStr.length() > 0){
	            		Matcher m = p.matcher(theModelPackageSearchPathStr);
	            		//Only if the search path matches the regexp of a 'normal' model path ...
	            		if ( m.find() ) { 
	            		    packagePath = theModelPackageSearchPathStr;
	            		}
	            	}
	            }
				
				//no cm model package, get it from the model.
				if (packagePath==null){
		            BaseClassArrayProp baseClassArrayPropModel = targetReport.getMetadataModel();
		            BaseClass[] baseClassArrayModel = baseClassArrayPropModel.getValue();
		            if (baseClassArrayModel.length > 0){
		            	BaseClass model = baseClassArrayModel[0];
		            	StringProp theModelSearchPath = model.getSearchPath();
		            	String theModelSearchPathStr = theModelSearchPath.getValue();
		            	if (theModelSearchPathStr!=null && theModelSearchPathStr.length() > 0){
	                        String modelPart = "/model[@name='model']";
	                        int index = theModelSearchPathStr.indexOf(modelPart);
	                        // index > 0 rules out both a missing step (-1) and one at position 0,
	                        // which would leave an empty path.
	                        if (index > 0) {
	                            Matcher m = p.matcher(theModelSearchPathStr);
	                            //Only if the search path matches the regexp of a 'normal' model path ...
	                            if ( m.find() ) { 
	                                packagePath = theModelSearchPathStr.substring(0, index);
	                            }
	                        }
		            	}
		            }
				}
			}
		  return packagePath;
		  
		}catch(Exception e){
			// Every failure, including an MDSRVException for a missing passport, is wrapped in a
			// RuntimeException carrying the original message.
			throw new RuntimeException(e.getMessage(),e);
		}
	}

	
	/**
	 * Queries the given search path for the listed properties and returns the last _package among
	 * the results, or null if there is none. Unlike the report lookup above, the loop does not
	 * stop at the first match.
	 */
	protected _package getPackageFromCM(String packageSearchPath) {
		try{
			PropEnum [] propArray = {PropEnum.searchPath, PropEnum.defaultName, PropEnum.routingHints, PropEnum.permissions, PropEnum.storeID, PropEnum.routingServerGroup}; 
			Sort [] sortOptions = {new Sort()};
			ContentManagerService_PortType portCM = getContentManagerServicePort();
			BaseClass [] results = portCM.query ( new SearchPathMultipleObject(packageSearchPath), propArray, sortOptions, new QueryOptions());
			_package tpackage = null;
			
			for (int i=0; i < results.length; i++) 
			{
				BaseClass baseClass = results[i];
		      	if (baseClass instanceof _package)
		         	tpackage = (_package) baseClass;
			}
            	
		    return tpackage;  
			  
		}catch(Exception e){
			throw new RuntimeException(e.getMessage(),e);
		}
	}
	
		
	
}

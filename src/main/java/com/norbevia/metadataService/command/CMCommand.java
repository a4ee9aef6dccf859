/*
 * Abstract command that builds SOAP stubs for the Content Manager and SaCAM services. Each stub is
 * pointed at the dispatcher URL read from CCL configuration and carries a bus header holding the
 * caller's CAM passport. A null passport raises a server-side MDSRVException, while configuration,
 * URL and locator failures are rethrown as RuntimeException. Two static helpers format Content
 * Manager search-path text.
 */
package com.norbevia.metadataService.command;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.SaCAMService_PortType;
import com.norbevia.developer.schemas.bibus._3.SaCAMService_ServiceLocator;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;

/**
 * See <code>Command</code> base class
 * This command subclass will call the CM service and deal with exceptions.
 */
public abstract class CMCommand extends Command{
	
	public CMCommand() {
		super();
	}
	
	/**
	 * Takes the passport as an argument, unlike the base class variant that reads it from the
	 * command key.
	 */
	protected ContentManagerService_PortType getContentManagerServicePort(String sPassport)
	{
		if( sPassport == null )
		{
		    throw new MDSRVException( MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_MissingParameter, "m_passportID=CAMPAssport()");
		}
		try
		{
	        ContentManagerService_ServiceLocator serviceLocator = new ContentManagerService_ServiceLocator();
	        ContentManagerService_PortType port = null;
        	port = serviceLocator.getcontentManagerService(getDispatcherURL());
        	configurePort((Stub)port,sPassport);
	        return port;
		}
		catch (ServiceException mue)
		{
		      throw new RuntimeException(mue);
		}
	}
	
	private SaCAMService_PortType getSaCAMServicePort(String sPassport)
	{
		if( sPassport == null )
		{
		    throw new MDSRVException( MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_MissingParameter, "m_passportID=CAMPAssport()");
		}
		try
		{
	        SaCAMService_ServiceLocator serviceLocator = new SaCAMService_ServiceLocator();
	        SaCAMService_PortType port = null;
        	port = serviceLocator.getsaCAMService(getDispatcherURL());
        	configurePort((Stub)port,sPassport);
	        return port;
		}
		catch (ServiceException mue)
		{
		      throw new RuntimeException(mue);
		}
	}
	
	/**
	 * The header is sent with every call made through this stub, and multi-ref encoding is turned
	 * off for its requests.
	 */
	private void configurePort(Stub port, String sPassport) {
		BiBusHeader header = createBiBusHeader(sPassport);
		port.setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);
		port._setProperty("sendMultiRefs", Boolean.FALSE);
	}

	private BiBusHeader createBiBusHeader(String sPassport) {
		CAMPassport pp = new CAMPassport();
		pp.setId(sPassport);
		CAM mycam = new CAM();
		mycam.setCAMPassport(pp);
		BiBusHeader header = new BiBusHeader();
		header.setCAM(mycam);
		return header;
	}
	
	/**
	 * Re-initializes the configuration and reads "internalDispatcher" on every call; a value that
	 * is not a valid URL surfaces as a RuntimeException.
	 */
	private URL getDispatcherURL()
	{
	      try
	      {
		        ICCLConfiguration x = CCLConfigurationFactory.getInstance();
		        x.init();
		        String value = x.getValue("internalDispatcher",false);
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

	// see CM APIs.....
	public static final String cmEncode(String searchPath)
	{
		// Doubles each single quote so the text can sit inside a quoted search-path literal, e.g.
		// O'Neil becomes O''Neil.
		return searchPath.replaceAll("'", "''");
	}

	// see CM APIs......
    public static final String getSearchPath(String storeID)
    {
    	// Wraps the ID as given, so "abc" gives storeID('abc'); the ID is not passed through
    	// cmEncode here.
    	return "storeID('"+storeID+"')";
    }
    

    
	
}

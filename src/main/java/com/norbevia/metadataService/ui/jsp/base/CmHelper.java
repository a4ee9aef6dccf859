/*
 * Talks to the content manager web service through an Axis stub. Each public call builds a fresh
 * stub aimed at the configured internal dispatcher, attaches the request header taken from the
 * current envelope, and then sends one request. addCredential stores a data source credential
 * object under a given parent search path. refreshPassport sends a small query and throws its
 * result away. Remote failures in addCredential surface as RuntimeException, while refreshPassport
 * only prints them.
 */
package com.norbevia.metadataService.ui.jsp.base;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.AnyTypeProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.DataSourceCredential;
import com.norbevia.developer.schemas.bibus._3.MultilingualToken;
import com.norbevia.developer.schemas.bibus._3.MultilingualTokenProp;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.UpdateActionEnum;
import com.norbevia.metadataService.util.misc.XMLHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;

public class CmHelper extends BaseHelper{
	
	/**
	 * A new stub is built on every call, so each request carries the header current at that
	 * moment.
	 */
	private ContentManagerService_PortType getCMService(){
		
		return getCMSerivceImpl(getHeaderFromEnvelope() );
		
	}
	
	private ContentManagerService_PortType getCMSerivceImpl(BiBusHeader header){
		try
		{
			// The dispatcher address is read from the configuration key internalDispatcher, and
			// init() runs each time a stub is built.
			ICCLConfiguration config = CCLConfigurationFactory.getInstance();
			config.init();
			String url = config.getValue ("internalDispatcher", false);

			ContentManagerService_ServiceLocator cmServiceLocator = new ContentManagerService_ServiceLocator();
			
			// Disable sendMultiRefs
			cmServiceLocator.getEngine().setOption("sendMultiRefs",  Boolean.FALSE);
			
			ContentManagerService_PortType cmService = null;
			// Once the stub exists for the dispatcher URL, the header is attached under the bibus
			// schema namespace as biBusHeader, so every request sent through the returned stub
			// carries it.
			cmService = cmServiceLocator.getcontentManagerService(new URL(url));

			((Stub)cmService).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader",header);
			return cmService;
		}	
		catch ( CCLConfigurationException cce ){
			// Configuration, stub-creation and URL errors are all rethrown unchecked with their
			// cause kept, so a malformed internalDispatcher value fails here rather than at the
			// remote call.
			throw new RuntimeException(cce.getMessage(), cce);
		}	
		catch ( ServiceException se ){
			throw new RuntimeException(se.getMessage(), se);
		}catch (MalformedURLException mu){
			throw new RuntimeException(mu.getMessage(), mu);
		}
	}
	
	/**
	 * Creates a DataSourceCredential under parentSearchPath for the named data source and
	 * connection. The password travels only inside the credentials XML.
	 */
	public void addCredential(String parentSearchPath, String dataSourceName, String connectionName, String userName, String password ){

		try
		{
			// The credential is an XML fragment in the form
			// <credential><username>…</username><password>…</password></credential>. Both values
			// are inserted with XML special characters escaped.
			String credentials = "<credential><username>";
			credentials += XMLHelper.escapeXMLCharacters(userName);			
			credentials += "</username><password>";
			credentials += XMLHelper.escapeXMLCharacters(password);
			credentials += "</password></credential>";
			
			ContentManagerService_PortType cmService = getCMService();
		
			DataSourceCredential dsc = new DataSourceCredential();
			
			// Set the name property
			MultilingualTokenProp nameProp = new MultilingualTokenProp();
			MultilingualToken [] token = new MultilingualToken[1];
			token[0] = new MultilingualToken();
			token[0].setLocale("en");
			// The object name is the two names joined with no separator, under the single locale
			// en; for example, data source "sales" and connection "prod" give "salesprod".
			token[0].setValue(dataSourceName+connectionName );
			nameProp.setValue(token);
			dsc.setName(nameProp);
						
			StringProp conNameProp = new StringProp();
			conNameProp.setValue(connectionName);
			dsc.setDataSourceConnectionName(conNameProp);

			StringProp dsNameProp = new StringProp();
			dsNameProp.setValue(dataSourceName);
			dsc.setDataSourceName(dsNameProp);
			
			AnyTypeProp credentialProp = new AnyTypeProp();
			credentialProp.setValue(credentials);
			dsc.setCredentials(credentialProp);

			SearchPathSingleObject sso = new SearchPathSingleObject(parentSearchPath);
			
			BaseClass[] credentialsToAdd = new BaseClass[1];
			credentialsToAdd[0] = dsc;

			AddOptions addOptions = new AddOptions();
			// The update action tells the add call how to treat an object of that name that
			// already exists.
			addOptions.setUpdateAction(UpdateActionEnum.update);
			
			// One add request carries the single credential, and a RemoteException from it is
			// rethrown with the original cause.
			cmService.add(sso, credentialsToAdd, addOptions);
			
		}
		catch ( RemoteException re ){
			
			throw new RuntimeException(re.getMessage(), re);
		}

	}

	/**
	 * Queries defaultName at search path "~~" and discards the answer, so the only effect is the
	 * remote round trip with the current header. A RemoteException is printed to standard output
	 * and not rethrown.
	 */
	public void refreshPassport(){
		try{
			ContentManagerService_PortType m_cmService= getCMService();
			PropEnum[] propArray= {PropEnum.defaultName};
			QueryOptions queryOpts= new QueryOptions();
			m_cmService.query(new SearchPathMultipleObject("~~"), propArray, null, queryOpts);
		}catch (RemoteException e){
			System.out.println(e.getMessage());
		}
		
	}
}

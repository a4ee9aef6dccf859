/*
 * Serves the import wizard pages with configuration lookups, credential handling and model
 * updates, working from the request held in m_request. The limit and flag getters read the
 * configuration of the UIHandler stored under the "producer" request attribute and fall back to
 * fixed defaults when a key is missing or unusable. Credential strings travel between pages
 * encrypted with a CAM encrypting session and base64-encoded. updateCredentials decrypts the
 * posted values, keeps the new ones, and passes them to saveCredentials, which stores them through
 * CmHelper only when they are marked to persist. buildCredentialAction turns a stored credential
 * document into action XML, and the last two methods read and write model options through the
 * content manager service.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.GenericOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.Model;
import com.norbevia.developer.schemas.bibus._3.OptionArrayProp;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.metadataService.ui.UIHandler;
import com.norbevia.metadataService.ui.jsp.base.BaseHelper;
import com.norbevia.metadataService.ui.jsp.base.CmHelper;
import com.norbevia.metadataService.util.misc.XMLHelper;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.pogo.bibus.CryptoFacility;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jaxen.JaxenHandler;
import org.jaxen.expr.EqualityExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.LiteralExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Predicate;
import org.jaxen.expr.XPathExpr;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathReader;
import org.jaxen.saxpath.helpers.XPathReaderFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UtilitiesHelper extends BaseHelper {
    
	/**
	 * Used when the key is absent, its lookup throws, or its value is not an integer.
	 */
	private static final int MAX_CUBES_DEFAULT = 2;
	private static final int MAX_INFOQUERIES_DEFAULT = 5;
	
	/**
	 * A stored "7" yields 7, while a missing key or a value such as "seven" yields 2; any value
	 * Integer.parseInt accepts, including zero or a negative number, is returned as is.
	 */
	public int getMaxCubes()
    {
        UIHandler handler = (UIHandler) m_request.getAttribute("producer");
        ICCLConfiguration config = handler.getConfiguration();

        try
        {
	        String value = config.getValue("com.ibm.norbevia.metadatauiservice.sap.maxcubes", false);
	        if( value == null )
	            return MAX_CUBES_DEFAULT;
	        else
	            return Integer.parseInt(value);
        }
        catch(CCLConfigurationException e)
        {
            return MAX_CUBES_DEFAULT;
        }
        catch(NumberFormatException e)
        {
        	return MAX_CUBES_DEFAULT;
        }
    }
	
	/**
	 * Same lookup pattern as getMaxCubes, for its own key and a default of 5.
	 */
	public int getMaxInfoQueries()
    {
        UIHandler handler = (UIHandler) m_request.getAttribute("producer");
        ICCLConfiguration config = handler.getConfiguration();

        try
        {
	        String value = config.getValue("com.ibm.norbevia.metadatauiservice.sap.maxInfoQueries", false);
	        if( value == null )
	            return MAX_INFOQUERIES_DEFAULT;
	        else
	            return Integer.parseInt(value);
        }
        catch(CCLConfigurationException e)
        {
            return MAX_INFOQUERIES_DEFAULT;
        }
        catch(NumberFormatException e)
        {
        	return MAX_INFOQUERIES_DEFAULT;
        }
    }
	
	/**
	 * Returns true only for "yes" or "true" in any letter case, so "TRUE" gives true and "1" or
	 * "on" give false; a missing value or a configuration error also gives false.
	 */
	public boolean getOlapDQMFlag() {
		UIHandler handler = (UIHandler) m_request.getAttribute("producer");
		ICCLConfiguration config = handler.getConfiguration();

		try {
			String value = config.getValue("com.ibm.norbevia.metadataservice.olap.disable.classic", false);
			if (value == null || value=="")
				return false;
			else
				if ((value.toLowerCase().equals("yes"))||(value.toLowerCase().equals("true")))
					return true;
				else
					return false;
		} catch (CCLConfigurationException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}
    
    
	
	/**
	 * Encrypts the UTF-8 bytes of the text and base64-encodes the result with flag 0;
	 * decodeCredentials reverses these steps. The argument must not be null, and checked crypto or
	 * encoding errors come back wrapped in RuntimeException.
	 */
	public static String encodeCredentials(String credentials)
	{
		try
		{
			CAMFactory factory = CryptoFacility.getCAMFactory();			
			EncryptingSession session = factory.createEncryptingSession();		
			byte[] data =session.encryptData(credentials.getBytes("UTF-8"));
			String res =  base64.encode(0, data);
			return res;
		}
		catch (CAMCryptoException cce)
		{
			throw new RuntimeException(cce.getMessage(), cce);
		}
		catch (UnsupportedEncodingException  use)
		{
			throw new RuntimeException(use.getMessage(), use);
		}		
	}
		
	/**
	 * Package-private counterpart of encodeCredentials: base64-decode with flag 0, decrypt, then
	 * build a UTF-8 string.
	 */
	static String decodeCredentials(String sCredentials)
	{
		try
		{
			CAMFactory factory = CryptoFacility.getCAMFactory();			
			EncryptingSession session = factory.createEncryptingSession();	
	
			// Null or empty input skips decryption and is returned unchanged, so callers can pass
			// an absent value straight through.
			if (sCredentials != null && sCredentials.length() > 0){
				byte[] decoded =base64.decode(0, sCredentials);
				byte[] unencoded = session.decryptData(decoded);
				sCredentials = new String(unencoded, "UTF-8");
			}			
			return sCredentials;
		}
		catch (CAMCryptoException crypto)
		{
			throw new RuntimeException(crypto.getMessage(), crypto);
		}
		catch (UnsupportedEncodingException  use)
		{
			throw new RuntimeException(use.getMessage(), use);
		}
		
	}
	

	/**
	 * Reads the two request parameters, decrypts each one only when it is non-empty using the same
	 * steps as decodeCredentials, and returns the merged text in plain form after saving it.
	 */
	public String updateCredentials()
	{
		String currentCredentials= m_request.getParameter("current_credentials");
		String newCredentials = m_request.getParameter("newcredentials_password");
		try
		{
			CAMFactory factory = CryptoFacility.getCAMFactory();			
			EncryptingSession session = factory.createEncryptingSession();		
	
			if (currentCredentials != null && currentCredentials.length() > 0){
				byte[] decoded =base64.decode(0, currentCredentials);
				byte[] unencoded = session.decryptData(decoded);
				currentCredentials= new String(unencoded, "UTF-8");
			}
					
			if (newCredentials != null && newCredentials.length() > 0){
				byte[] decoded =base64.decode(0, newCredentials);
				byte[] unencoded = session.decryptData(decoded);
				newCredentials= new String(unencoded, "UTF-8");
			}
			
			//Merge the currentCredentials with the newCredentials
			String credentials = mergeCredentials(currentCredentials, newCredentials);
	
			// Saving must come before the return; it stores the credentials only if their document
			// is marked to persist.
			saveCredentials(credentials);
			return credentials;
		}
		catch (CAMCryptoException crypto)
		{
			throw new RuntimeException(crypto.getMessage(), crypto);
		}
		catch (UnsupportedEncodingException  use)
		{
			throw new RuntimeException(use.getMessage(), use);
		}
	}
	
	
    /**
     * Template for a connection-test action; the {ACT} token sits in the action seq attribute and
     * {DS} in the dataSource value inside the CDATA command.
     */
    public static final String testDataSourceAction = "<action seq=\"{ACT}\" type=\"DoQueryServicesRequest4MFWA4J\"><inputparams><param seq=\"1\" type=\"cclnode\"><value><![CDATA[<command><connection><dataSourceType value=\"QueryFrameworkService\"/><connection><dataSource value=\"{DS}\"/><dataSourceType value=\"Database\"/><connectionString value=\"\"/></connection></connection><testConnection/></command>]]></value></param></inputparams><domchanges/><result success=\"t\"><outputparams><param seq=\"0\" type=\"cclnode\"><value/></param></outputparams></result></action>";
    
	/**
	 * The current credentials are not consulted: the result is always the new value, which is null
	 * when that parameter was not posted.
	 */
	private String mergeCredentials(String current, String newCredentials) {
		return newCredentials;
	}
	
	/**
	 * Decrypts the credential text, parses it as XML, and picks one of two action builders
	 * depending on whether a user name is present.
	 */
	public static String buildCredentialAction (String strCredentials, String strDataSource)
	{		
		try
		{
			strCredentials = decodeCredentials(strCredentials);
			InputSource is = new InputSource(new StringReader(strCredentials));
			SAXReader reader = new SAXReader();
			// These settings reject a DOCTYPE declaration and turn off external entity loading
			// before the document is read.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(is);
					
			// The dataSourceConnection text is a path expression, and the connection name is the
			// text between the last "@name='" and the last quote. For
			// "dataSource[@name='DS1']/dataSourceConnection[@name='Conn A']" the start index lands
			// on the second "@name='", plus 7 skips those characters, and the slice ends before
			// the final quote, giving "Conn A".
			Node node = document.selectSingleNode(".//dataSourceConnection");
			String strConnection = node.getStringValue();
			if (strConnection!= null && strConnection.length() > 0)
			{
				int nIndexStart = strConnection.lastIndexOf("@name='");
				int nIndexEnd = strConnection.lastIndexOf("'");
				strConnection = strConnection.substring(nIndexStart + 7, nIndexEnd);
			}
			
			Node nodeUserName = document.selectSingleNode(".//username");
			Node nodePassword = document.selectSingleNode(".//password");
			
			String strAction;
			// A named connection with an empty user name produces the SelectDataSourceConnection
			// action; any other case, including a blank connection, sends the user name and
			// password as well. The document must contain username and password elements, since
			// their text is read without a null check.
			if (strConnection != null &&  strConnection.length() > 0 && nodeUserName.getStringValue().length() == 0)
			{
				strAction = BuildSelectDataSourceConnectionAction(strDataSource, strConnection);				
			
			}else {

				strAction = BuildSelectDataSourceCredentials(strDataSource, strConnection, nodeUserName.getStringValue(), nodePassword.getStringValue());
			}
			
			return strAction;
		}
		catch(DocumentException be)
		{
			throw new RuntimeException (be.getMessage(), be);
		}
		catch (SAXException be)
		{
			throw new RuntimeException (be.getMessage(), be);
		}
	

	}
	
	
	/**
	 * Builds the seq 5 action with four i18nstring parameters in a fixed order: data source,
	 * connection, user name, password. Only the user name and password pass through
	 * XMLHelper.escapeXMLCharacters; the data source and connection are appended verbatim.
	 */
	private static String BuildSelectDataSourceCredentials(String strDataSource, String strConnection, String userName, String userPasswd)
	{
		StringBuffer buff = new StringBuffer();
		buff.append("<action seq=\"5\" type=\"SelectDataSourceCredentials\">");
		buff.append("<inputparams>");
		buff.append("<param seq=\"1\" type=\"i18nstring\">");
		buff.append("<value>");
		buff.append(strDataSource);
		buff.append("</value>");
		buff.append("</param>");
		buff.append("<param seq=\"2\" type=\"i18nstring\">");
		buff.append("<value>");
		buff.append(strConnection);
		buff.append("</value>");
		buff.append("</param>");
		buff.append("<param seq=\"3\" type=\"i18nstring\">");
		buff.append("<value>");
		buff.append(XMLHelper.escapeXMLCharacters(userName));
		buff.append("</value>");
		buff.append("</param>");
		buff.append("<param seq=\"4\" type=\"i18nstring\">");
		buff.append("<value>");
		buff.append(XMLHelper.escapeXMLCharacters(userPasswd));
		buff.append("</value>");
		buff.append("</param>");
		buff.append("</inputparams>");
		buff.append("<domchanges/>");
		buff.append("<result success=\"t\">");
		buff.append("<outputparams/>");
		buff.append("</result>");
		buff.append("</action>");		
		
		return buff.toString();
	}
	
	/**
	 * Builds the seq 3 action carrying only the data source and connection names, for when no user
	 * name is supplied.
	 */
	private static String BuildSelectDataSourceConnectionAction(String strDataSource, String strConnection)
	{
		StringBuffer buff = new StringBuffer();
		buff.append("<action seq=\"3\" type=\"SelectDataSourceConnection\">");
		buff.append("<inputparams>");
		buff.append("<param seq=\"1\" type=\"i18nstring\">");
		buff.append("<value>");
		buff.append(strDataSource);
		buff.append("</value>");
		buff.append("</param>");
		buff.append("<param seq=\"2\" type=\"i18nstring\">");
		buff.append("<value>");
		buff.append(strConnection);
		buff.append("</value>");
		buff.append("</param>");
		buff.append("</inputparams>");
		buff.append("<domchanges/>");
		buff.append("<result success=\"t\">");
		buff.append("<outputparams/>");
		buff.append("</result>");
		buff.append("</action>");		
		
		return buff.toString();
	}
	
	
	/**
	 * Parses the credentials with the same reader settings as buildCredentialAction and stores
	 * them through a CmHelper bound to this request. The document must contain a credential
	 * element; nothing is stored unless its persist attribute is exactly "true".
	 */
	private void saveCredentials (String credentials)
  	{
	  	CmHelper cmHelper = new CmHelper();
	  	cmHelper.setRequest(m_request);	
	  	try
	  	{
		  	InputSource is = new InputSource(new StringReader(credentials));
		  	SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  	Document document = reader.read(is);
		  	Element root =(Element)document.selectSingleNode(".//credential");
		  			
		  	if ("true".equals(root.attributeValue("persist")))
		  	{
			  	Node node = document.selectSingleNode(".//dataSourceConnection");
			  	String dsConnection = node.getStringValue();
			  	
				//treat specially the connections name that contain "/"
			  	String [] arr = new String [2];
			  	// Fills arr[0] with the data source name and arr[1] with the connection name; a
			  	// slot stays null when its step has no equality predicate with a literal value.
			  	solvePathForDataSourceAndConnection(dsConnection, arr);
			  	String dataSourceName = arr[0]; 
			  	String connectionName = arr[1];
			
			  	Node usr = document.selectSingleNode(".//username");
			  	Node pswd = document.selectSingleNode(".//password");
			  	// The user name and password are read from element text as they appear in the
			  	// decrypted document.
			  	cmHelper.addCredential("~",dataSourceName, connectionName, usr.getText(), pswd.getText());
		  	}
	  	}
	  	catch (DocumentException de)
	  	{
	  		throw new RuntimeException(de.getMessage(), de);
	  	}
	  	catch (SAXException de)
	  	{
	  		throw new RuntimeException(de.getMessage(), de);
	  	}
	
  	}

    private void solvePathForDataSourceAndConnection(String xpathStr, String [] outValue)
    {
    	 try
      	 {
             XPathReader xpathReader = XPathReaderFactory.createReader();
          	 JaxenHandler handler = new JaxenHandler() ;
             xpathReader.setXPathHandler(handler);
			 xpathReader.parse(xpathStr);
			 XPathExpr xpath = handler.getXPathExpr();
			 LocationPath expr = (LocationPath)xpath.getRootExpr();
			 List steps = expr.getSteps();
			 Iterator it= steps.iterator();
	
			 while (it.hasNext())
			 {
				 NameStep nameStep = (NameStep)it.next();
				 // Only the first predicate of a matching step is examined, and only its
				 // right-hand side is used when it is a literal.
				 if ("dataSource".equals(nameStep.getLocalName()))
				 {
					 Predicate pred = (Predicate)nameStep.getPredicates().get(0);
					 if (pred.getExpr() instanceof EqualityExpr)
					 {
						 EqualityExpr ex = (EqualityExpr)pred.getExpr();
						 Expr rhs = ex.getRHS();
						 if (rhs != null && rhs instanceof LiteralExpr)
						 {
							 outValue[0] = ((LiteralExpr)rhs).getLiteral();
						 }
					 }
				 }
				 else if("dataSourceConnection".equals(nameStep.getLocalName()))
				 {
					 Predicate pred = (Predicate)nameStep.getPredicates().get(0);
					 if (pred.getExpr() instanceof EqualityExpr)
					 {
						 EqualityExpr ex = (EqualityExpr)pred.getExpr();
						 Expr rhs = ex.getRHS();
						 if (rhs != null && rhs instanceof LiteralExpr)
						 {
							 outValue[1] = ((LiteralExpr)rhs).getLiteral();
						 }
					 }
				 }
			 }
      	 }
      	 catch (SAXPathException  spe)
      	 {
      		throw new RuntimeException(spe.getMessage(), spe);
      	 }
    }

    
   	
   	/**
   	 * Fetches the "options" property of the object at searchPath with "en" locales, treats the
   	 * first returned entry as its option list, and returns true only when the query stack reported
   	 * for those options is "queryService".
   	 */
   	public boolean GetPackageProperty_UseV5DataServer(String passport, String searchPath)
   	{
   			MFWContentHelper helper = MFWContentHelper.create(passport, "en", "en", getEnvelope());
   			String [] props = new String[]{"options"};
   			List objectProperties = helper.getObjectProperties(searchPath, props);
   			
   			List<MFWContentHelper.Option> opts = (List<MFWContentHelper.Option>)objectProperties.get(0);
   			boolean bIsV5DataServer = ("queryService".equals(MFWContentHelper.getQueryStack(opts))) ? true : false;  
   			return bIsV5DataServer;   			
   	}
   	
   	/**
   	 * Sends one update to the content manager service located through getInternalDispatcher. The
   	 * header is built from the current envelope and set on the Axis stub before the call.
   	 */
   	public void SetModelOption(String searchPath, String propertyName, String propertyValue)
   	{
  	
	  	try
	  	{
    			ContentManagerService_ServiceLocator serviceLocator = new ContentManagerService_ServiceLocator();
				ContentManagerService_PortType cmService = serviceLocator.getcontentManagerService( new URL( this.getInternalDispatcher() ) );
				BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(this.getEnvelope());
								
   				( (org.apache.axis.client.Stub)cmService). setHeader("http://developer.norbevia.com/schemas/bibus/3/","biBusHeader", header);
   			
		 	 	// The update carries exactly one option, named propertyName with propertyValue.
		 	 	GenericOptionAnyURI[] values = new GenericOptionAnyURI[1];
			  	values[0] = new GenericOptionAnyURI();
			  	values[0].setName(propertyName);
			  	values[0].setValue(propertyValue);
			
				OptionArrayProp options = new OptionArrayProp();
				options.setValue(values);
			  	
				StringProp searchPathStrProp = new StringProp();
				searchPathStrProp.setValue(searchPath);
				
			  	// The model sent has only its search path and options set.
			  	Model m = new Model();
				m.setSearchPath(searchPathStrProp);
			  	m.setOptions(options);
			  	
				BaseClass models[] = new BaseClass[1];
				models[0] = m;
				// The second argument to update is passed as null; service, remote and URL errors
				// are all rethrown wrapped in RuntimeException.
				cmService.update(models, null);   		
	  	}
	  	catch(javax.xml.rpc.ServiceException se)
	  	{  		
	  		throw new RuntimeException(se.getMessage(), se);
	  	}
	  	catch(RemoteException re)
	  	{
	  		
	  		throw new RuntimeException(re.getMessage(), re);
	  	
	  	}
	  	catch(MalformedURLException mue)
	  	{
	  		throw new RuntimeException(mue.getMessage(), mue);
	  	
	  	}
   	}
}

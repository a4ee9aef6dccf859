/*
 * Serves one personal data source as an XML dataset string for a servlet request, using the "st"
 * parameter to choose between a file-backed path and a report-backed path. Both paths first look
 * in the content store for an output already saved under the "pds" name and return it if one
 * exists. Otherwise they read the data source's details from the model through a metadata gateway
 * and then either convert a file on disk, run a report, or build a fault dataset. Converted
 * results are saved back under the same name. Every content store call goes through a port that
 * carries the request's passport ID and uses the dispatcher URL from configuration.
 */
package com.norbevia.metadataService.ui.jsp.personalDataBeans;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.Output;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.metadataService.command.personalData.CommandGetData;
import com.norbevia.metadataService.command.personalData.PersonalDataConvertor;
import com.norbevia.metadataService.command.personalData.PersonalDataGovernors;
import com.norbevia.metadataService.command.personalData.ReportRunner;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.misc.XMLHelper;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Holds only the request, and every method reads its parameters ("st", "pds", "model",
 * "m_passportID", "contentLocale") from it on demand, so an instance works for the one request it
 * was built with.
 */
public final class XMLDataStreamHandler {
	protected HttpServletRequest mRequest;
	
	/**
	 * Filled by getDataSourceInfo with the base model search path, the data source's file path,
	 * whether the data source's directAccess property is exactly "true", and per-column rows of
	 * external name, datatype, precision and scale, which are gathered only when "st" is "s".
	 */
	private class PersonalDataInfo {		
		String mBaseModel = null;
		String mSourcePath = null;
		boolean mAccessDirect = false;
		ArrayList<ArrayList<String>> mMetadata = new ArrayList<ArrayList<String>>();
		String mExternalPackage = null;
	}
	
	public XMLDataStreamHandler(HttpServletRequest request) {
		mRequest = request;
	}
	
	/**
	 * The message context is read from the request attribute "bibus.context" and is passed to
	 * every convertor created here.
	 */
	protected MessageContext getContext() {
		return (MessageContext)mRequest.getAttribute("bibus.context");
	}
	
	/**
	 * The setting's value is lowercased and trimmed before it is compared, so "Yes", " TRUE " and
	 * similar values also count as on.
	 */
	static String ADDVANCED_SETTING_NAME  = "ExternalDataAlwaysPromptForFile";
	static String ADDVANCED_SETTING_VALUE1 = "true";
	static String ADDVANCED_SETTING_VALUE2 = "yes";
	
	/**
	 * "s" selects the session/file path and "r" selects the report path. Any other value,
	 * including a missing parameter, raises a client error that names "st" and the value received.
	 */
	public String getData(){
		String sourceType = mRequest.getParameter("st");
		
		if("s".equals(sourceType)){
			return querySession();
		} 
		else if("r".equals(sourceType)){
			return reportExtract();
		} else {
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, 
					"st", sourceType);	
		}
	}
	
	/**
	 * The advanced setting is read before the session lookup, so every call costs those
	 * configuration queries even when a saved output exists. With no saved output, a fault dataset
	 * is built unless directAccess is set and the override is off. For example, directAccess
	 * "true" with the setting "yes" gives a fault, while directAccess "true" with no setting reads
	 * the file.
	 */
	private String querySession() {
		String advancedSetting = configurationAdvancedSettings();
		boolean overrideAccessDirect = findAdvancedSetting(advancedSetting,ADDVANCED_SETTING_NAME);
		String sSourceXML = lookupSourceInSession();		
		
		//no data avaiable currently
		if( sSourceXML == null || sSourceXML.length() == 0){
			PersonalDataInfo infoPD = getDataSourceInfo();		
			if(!infoPD.mAccessDirect || overrideAccessDirect){
				sSourceXML = makeFault(infoPD);
			}
			else{
				sSourceXML = getAndConvertFile(infoPD);
			}
		}
		
		return sSourceXML;
	}
	
	/**
	 * Queries the content store for outputs named by "pds" under the "~~" path, with read
	 * permission and data in base64. Only the first result is used: its bytes are decoded as
	 * UTF-8. The method returns null when there are no results, when the first result is not an
	 * Output, or when it has no data. Any failure is rethrown as a RuntimeException.
	 */
	private String lookupSourceInSession(){
		// query the session by name
        try {
        	// The "pds" value is placed between the single quotes exactly as received.
        	StringBuffer searchPath = new StringBuffer("~~/output[@name='");
        	searchPath.append(mRequest.getParameter("pds"));
        	searchPath.append("']");
        	
	        PropEnum [] propArray = {PropEnum.data, PropEnum.name}; 
	        QueryOptions queryOpts = new QueryOptions(EncodingEnum.MIME, null, null, null, null, false, null, null);
	        queryOpts.setPermission("read");		
	        queryOpts.setSchemaInfo(false);		
	        queryOpts.setDataEncoding(EncodingEnum.base64);
	        
	        ContentManagerService_PortType cmPort =	getContentManagerServicePort();
	        BaseClass[] results = cmPort.query(new SearchPathMultipleObject(searchPath.toString()), propArray, null ,queryOpts );
	        if(results != null && results.length > 0 && results[0] instanceof Output){
	        	Output cmOutput = (Output)results[0];
	            Base64BinaryMIMEProp mimeProp = cmOutput.getData();	            
	            if (mimeProp != null){
	            	byte [] bytes = mimeProp.getValue();
	            	return new String( bytes, "UTF8" );
	            }
	        }
        } catch (Exception e) {
        	throw new RuntimeException(e.getMessage(), e);
        }
        return null;
	}
	/**
	 * Asks for only defaultName, searchPath, objectClass and hasChildren. These are enough for
	 * callers to read each object's search path and then requery it with all of its properties.
	 */
	private BaseClass[] getObjectsForSearchPath(String aSearchPath){
		BaseClass[] myCMObjects = null;
        SearchPathMultipleObject cmSearchPath = new SearchPathMultipleObject( aSearchPath );
        try { 
        	PropEnum[] properties=new PropEnum[4];
        	properties[0] = PropEnum.defaultName;
        	properties[1] = PropEnum.searchPath;
        	properties[2] = PropEnum.objectClass;
        	properties[3] = PropEnum.hasChildren;
        	ContentManagerService_PortType cmPort = getContentManagerServicePort();
            myCMObjects = cmPort.query(cmSearchPath,properties,new Sort[0], 
    				new QueryOptions());
        } catch ( Exception e ){			
    	    throw new RuntimeException( e.getMessage(), e );
    	}
        return myCMObjects;
	}
	/**
	 * Reads one property of a content store object by getter name in two rounds. First, each
	 * public getter whose name maps to a known property is collected, so the object can be fetched
	 * again by its own search path with all of those properties. Then the zero-argument method
	 * named methodName is invoked on the fetched object, and its result is unwrapped through
	 * getValue. The method returns "" when the refetch finds nothing, the getter is absent, or the
	 * value is null.
	 */
	private String getConfigurationObjectValue(BaseClass myCMObject, String methodName) {
		String returnValue ="";
    	//collect the properties behind the object's getters
		Class cmObjectClass = myCMObject.getClass();		
		Method[] cmObjectMethods  = cmObjectClass .getMethods();		
		HashMap<Method, PropEnum> objectProperties = new HashMap<Method, PropEnum>();
		for (int i = 0; i < cmObjectMethods.length; i ++ ){
			String methodNameCurrent = cmObjectMethods[i].getName();  
			try{
				// Names that map to no known property throw IllegalArgumentException, and their
				// array slot is nulled so the second loop skips them.
				PropEnum theProperty = PropEnum.fromString(propertyFromGetMethod(methodNameCurrent ));
				objectProperties.put(cmObjectMethods[i],theProperty);

			}catch (IllegalArgumentException isEx){
				cmObjectMethods[i] = null;
				continue;
			}
			
		}
		// The map is keyed by distinct Method objects, so its size equals the number of slots left
		// non-null by the first loop.
		PropEnum [] allTheProps = new PropEnum[objectProperties.size()]; 
		int j = 0;
		for (int i = 0; i < cmObjectMethods.length; i ++){
			if (cmObjectMethods[i]== null) continue;
			try{							
				allTheProps[j++] = PropEnum.fromString(objectProperties.get(cmObjectMethods[i]).getValue());
			}catch (IllegalArgumentException isEx){
				// Stepping j back on failure keeps the filled entries contiguous from index 0.
				j--;
				continue;
			}				
		}	
		BaseClass ResCMObject;
		try { 
			//query the object again with all of its properties
			SearchPathMultipleObject cmObjPath = new SearchPathMultipleObject();
			cmObjPath.set_value(myCMObject.getSearchPath().getValue());
			ContentManagerService_PortType cmPort = getContentManagerServicePort();
			BaseClass[] ResCMObjects = cmPort.query(cmObjPath,allTheProps,new Sort[0],new QueryOptions());
		if (ResCMObjects.length <=0) {return returnValue;}
			ResCMObject = ResCMObjects[0];			
			
		} catch ( Exception e ){			
			throw new RuntimeException( e.getMessage(), e );
		}

			
		Method[] objectMethods = ResCMObject.getClass().getMethods();
		if(objectMethods.length<=0) {return returnValue;}
		Method method = null;
		for(int i = 0; i< objectMethods.length;i++){
			// The search stops at the first method with the requested name, and that method is
			// used only if it starts with "get" and takes no arguments.
			if(objectMethods[i].getName().equals(methodName)) {
				if((objectMethods[i].getName().indexOf("get") == 0)  && (objectMethods[i].getParameterTypes().length==0)) {
					method = objectMethods[i];									
				}
				break;
			}
				
		}
		Object propertyValue = null;
		if(method!=null){
			try {
				propertyValue = method.invoke(ResCMObject, new Object[0]);
				if(propertyValue != null) {
					Class propertyValueClass = propertyValue.getClass();
					Method[] propertyValueMethods  = propertyValueClass.getMethods();
					for (int i = 0; i < propertyValueMethods.length; i ++ ){
						// Property values arrive wrapped, so the first public method named
						// getValue is invoked to reach the plain value.
						if (propertyValueMethods[i].getName().compareTo("getValue") == 0) {
							propertyValue = propertyValueMethods[i].invoke(propertyValue,new Object[0]);
							break;
						}
						
					}
				}
				
			} catch (InvocationTargetException ex) {
				
			} catch (IllegalAccessException ex) {
				
			} catch ( ClassCastException coException){
				
			}				
			if (propertyValue != null ) {
				returnValue = (String)propertyValue;
			}
			
		}	
		return returnValue;
	}
	/**
	 * Turns a getter name into a property name by dropping "get" and lowercasing the next letter,
	 * for example "getAdvancedSettings" becomes "advancedSettings". Names not starting with "get"
	 * give null.
	 */
	private String propertyFromGetMethod(String methodName){
		String propertyName = null;
		if (methodName.indexOf("get")==0){
			 propertyName = methodName.substring(3,4).toLowerCase() +  methodName.substring(4);
		} 
		return propertyName;
	}
	/**
	 * Walks the dispatcher objects in the order returned. For each one it reads the dispatcher
	 * path and looks for that dispatcher's "MetadataService" child. It returns the advanced
	 * settings of the first dispatcher that has such a child, or "" when none does.
	 */
	private String configurationAdvancedSettings(){
		BaseClass[] myCMObjects = null;
		//an string like  <setting name="ExternalDataAlwaysPromptForFile">yes</setting>
		String advancedSetting = "";
		
		String searchPath = "/configuration/dispatcher";
		myCMObjects = getObjectsForSearchPath(searchPath);

		for (int i = 0; i < myCMObjects.length; i ++) {
			BaseClass myCMObject = myCMObjects[i];
			String dispather = getConfigurationObjectValue(myCMObject,"getDispatcherPath");
			searchPath = "/configuration/dispatcher[@name='"+dispather+"']/metadataService[@name='MetadataService']";
			BaseClass[] metadataServiceObjects = getObjectsForSearchPath(searchPath);
			if (metadataServiceObjects.length > 0) {
				advancedSetting = getConfigurationObjectValue(metadataServiceObjects[0],"getAdvancedSettings");
				break;
			}
			
		}
		return advancedSetting;  
	}
	/**
	 * Returns true only when a "setting" element directly under the parsed root has a name
	 * attribute matching setName, ignoring case and surrounding whitespace, and text of "true" or
	 * "yes" in any case. Empty settings or an empty name give false. Unparsable settings print a
	 * stack trace and give false. A failure to set a parser feature is rethrown.
	 */
	private boolean findAdvancedSetting(String settings, String setName){
		if(settings.isEmpty() || setName.isEmpty()){
			return false;
		}
		String settingName = setName.toLowerCase();
		
		// An XML declaration is prefixed because the stored settings are a bare fragment.
		String addvancedSettings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + settings;
		SAXReader settingsReader = new SAXReader();
		Document settingsDoc = null;
		try{
			// DOCTYPE declarations are refused and external entities are turned off before the
			// stored text is parsed.
			settingsReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);    
			settingsReader.setFeature("http://xml.org/sax/features/external-general-entities", false);    
			settingsReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			settingsDoc = settingsReader.read(new StringReader(addvancedSettings));
		} catch (DocumentException e){
			e.printStackTrace();
			return false;
		} catch(SAXException e){
			throw new RuntimeException( e.getMessage(), e );
		}
		
		if(settingsDoc != null){
			Element rootElem = settingsDoc.getRootElement();
			List<Node> nodes = rootElem .selectNodes("setting");
			Node node;
			for(Iterator<Node> iter = nodes.iterator(); iter.hasNext();){
				node = iter.next();
				if(node.getNodeType() == Node.ELEMENT_NODE){
					Element elem = (Element)node;
					String name = elem.attributeValue("name");
					String nameLowCase = name.toLowerCase().trim();
					if(nameLowCase.equals(settingName)){
						String value = elem.getText().toLowerCase().trim();
						if(value.equals(ADDVANCED_SETTING_VALUE1)){
							return true;
						}
						if(value.equals(ADDVANCED_SETTING_VALUE2)){
							return true;	
						}
					}
					
				}
			}
		}
		return false;
	}
	/**
	 * Reads the data source's file, converts it, and enforces the governor limits: file size
	 * before the file is opened and row count after conversion. A missing or unopenable file, or
	 * an empty conversion result, gives the fault dataset instead. Non-empty XML is saved under
	 * "pds" before it is returned. The stream is closed in finally, and errors from closing are
	 * ignored.
	 */
	private String getAndConvertFile(PersonalDataInfo infoPD){
		FileInputStream stContent = null;
		try{
			// The file type is chosen from the source path alone, before any path separators are
			// rewritten.
			String sPDFileType = PersonalDataConvertor.getDefaultPDSType(infoPD.mSourcePath);
			PersonalDataGovernors myGovernor = new PersonalDataGovernors( mRequest.getParameter("m_passportID"),  infoPD.mBaseModel);
			String sName = infoPD.mSourcePath;
			String OS = System.getProperty("os.name").toLowerCase();
		    if ( !OS.contains("windows") ){
		    	// On non-Windows hosts, doubled backslashes become one slash first and single ones
		    	// second. For example, \\host\dir\f.xls becomes /host/dir/f.xls.
		    	sName = sName.replace("\\\\", "/");	    	
		    	sName = sName.replace('\\', '/');
		    }
			
			File aFile = new File(sName);
			if(!aFile.exists()) {
				return makeFault(infoPD);
			}
			long length = aFile.length();
			myGovernor.enforceMaxDataFileSize((int)length);
			
			stContent = new FileInputStream(aFile);
			
			// The convertor gets the column metadata rows from getDataSourceInfo, so names and
			// types in the dataset follow the model's query items.
			PersonalDataConvertor myConvertor =PersonalDataConvertor.create( mRequest.getParameter("pds"), sPDFileType, getContext(), infoPD.mMetadata ); 
			Element elmDataset = myConvertor.convert(stContent);
			myGovernor.enforceMaxDataRowCount(elmDataset);
			String sSourceXML = elmDataset.asXML();	  
			if( sSourceXML == null || sSourceXML.length() == 0){
				return makeFault(infoPD);
			}else{
				PersonalDataConvertor.persistInSession(getContentManagerServicePort(), mRequest.getParameter("pds"), sSourceXML);
				return sSourceXML;
			}
		} catch (FileNotFoundException e){
			return makeFault(infoPD);
		} finally {
			if(stContent != null){
				try{
					stContent.close();
				} catch (IOException e){
				}
			}
		}
	}

	/**
	 * Encodes the first report page as UTF-8 bytes and runs it through a convertor of type "XML"
	 * named "reportOutput". It returns the converted root element as XML text, and an encoding
	 * failure is rethrown as a CCLRuntimeException.
	 */
	private String manipulateReportResult(String aResultPage, ArrayList<ArrayList<String>> metadataMap){
		try{
			ByteArrayInputStream iStream = new ByteArrayInputStream(aResultPage.getBytes("UTF-8"));
			PersonalDataConvertor Convertor = PersonalDataConvertor.create( "reportOutput", "XML", getContext(), metadataMap); 
			Element elmRoot = Convertor.convert(iStream);
			return elmRoot.asXML();
		}
		catch(UnsupportedEncodingException e){
			throw new CCLRuntimeException( e, e.getMessage());
		}
		
	}
	/**
	 * Report path: a saved output is returned first. Otherwise the data source must have a
	 * non-empty source path, or a server error naming "dataSource/sourcePath" is raised. The
	 * report at that path runs with the request's passport and contentLocale. A run that gives no
	 * pages raises an error naming the path.
	 */
	private String reportExtract(){
		String sSourceXML = lookupSourceInSession();
		if( sSourceXML == null || sSourceXML.length() == 0){
			PersonalDataInfo infoPD = getDataSourceInfo();
			if(infoPD == null || infoPD.mSourcePath == null || infoPD.mSourcePath.length() == 0){
				throw new MDSRVException( MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_MissingParameter, "dataSource/sourcePath");
			}
			
			ReportRunner  myRunner = new ReportRunner( mRequest.getParameter("m_passportID"), mRequest.getParameter("contentLocale") );
			String [] outPages = myRunner.runReport( infoPD.mSourcePath );
			if( outPages == null || outPages.length == 0){
				throw new MDSRVException( MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_PD_FailedRunReport, infoPD.mSourcePath);
			}
			
			// Only the first output page is converted, and no column metadata is passed.
			String outResult = manipulateReportResult(outPages[0], null);
			// The result is saved under "pds" so later requests find it through
			// lookupSourceInSession.
			PersonalDataConvertor.persistInSession(getContentManagerServicePort(), mRequest.getParameter("pds"), outResult);
			return outResult;
		}
		return sSourceXML;
	}
	
	/**
	 * Builds a placeholder dataset with a Fault element and an empty data element. The Fault holds
	 * CDATA text carrying the "pds" name, the default source path and the base model. Its metadata
	 * has a single item named "dummy" of type xs:integer. The dataset element's XML is returned,
	 * not the whole document.
	 */
	private String makeFault(PersonalDataInfo infoPD){
		Document document = DocumentHelper.createDocument();
		Element elmDataset = document.addElement( "xd:dataset" );
	    elmDataset.addNamespace("xd","http://developer.norbevia.com/schemas/xmldata/1/" ); 
	    elmDataset.addNamespace("xs","http://www.w3.org/2001/XMLSchema" );	    
	    //add fault
	    Element elmFault = elmDataset.addElement( "xd:Fault" );
		
	    //add CDATA
	    StringBuffer cData = new StringBuffer("<personalData>");
	    cData.append("<name value=\"");
	    // Each value is escaped because it lands inside a quoted attribute in the CDATA text.
	    cData.append(MFWStringHelper.escapeXMLChars( mRequest.getParameter("pds")));
	    cData.append("\"/>");
	    cData.append("<defaultPath value=\"");
	    cData.append(MFWStringHelper.escapeXMLChars( infoPD.mSourcePath));
	    cData.append("\"/>");
	    cData.append("<baseModelSearchPath value=\"");
	    cData.append(XMLHelper.escapeXMLCharacters(	infoPD.mBaseModel ));
	    cData.append("\"/>");
	    cData.append("</personalData>");
		elmFault.addCDATA(cData.toString());

		//add metadata
		Element elmMD = elmDataset.addElement( "xd:metadata" );
		Element elmItem = elmMD.addElement( "xd:item" );
		elmItem.addAttribute("name", "dummy");
		elmItem.addAttribute("type", "xs:integer");
		
		//add data
	    elmDataset.addElement( "xd:data" );

		return elmDataset.asXML();
	}
	
	/**
	 * Opens a gateway on the model named by "model" with the request's passport. It reads the
	 * personalDataBaseModel property of the first namespace, then the source path and directAccess
	 * property of the data source named by "pds". When "st" is "s", it also collects column
	 * metadata for that data source. The gateway is closed in finally whether or not a query
	 * fails.
	 */
	private PersonalDataInfo getDataSourceInfo() {		

		PersonalDataInfo outInfo = new PersonalDataInfo();
		String modelPath = mRequest.getParameter("model");
		outInfo.mExternalPackage = modelPath;
		MFWRequestContext myReqContext = MFWRequestContext.create( "en", "en", mRequest.getParameter("m_passportID"));
		CommandGetData.addNoLWM2RequestContext(myReqContext);
		MFWMetadataSource myMDSource = MFWMetadataSource.create("modelFM");
		myMDSource.addConnectionItem("cmSearchPath",modelPath );
		MFWModelRes gRes = MFWModelRes.getInstance();

        MFWGateway aGW = null;
        try {
        	outInfo = new PersonalDataInfo();
				// The gateway is opened after the fresh PersonalDataInfo is created, so every
				// field set below lands on the instance that is returned.
				aGW = MFWGateway.open( "XMLDataStream", myReqContext, myMDSource);

		        MFWQuerySpec baseQuerySpec = MFWQuerySpec.create("/project/namespace[0]/property[name='personalDataBaseModel']");
		        	MFWNodeHandle[] hBase = aGW.query(baseQuerySpec);
		        		if (hBase.length > 0)
			        		outInfo.mBaseModel = aGW.getObjectPropertyValue(hBase[0], gRes.RID__Value );	        
		        
            
                // The "pds" value is placed inside the quoted name test unchanged.
                MFWQuerySpec dsQuerySpec = MFWQuerySpec.create("/project/dataSource[name='" + mRequest.getParameter("pds") + "']");
                MFWNodeHandle[] hDataSrcs = aGW.query(dsQuerySpec);
                if ( hDataSrcs.length > 0 ) {   
                	
                	 outInfo.mSourcePath = aGW.getObjectPropertyValue(hDataSrcs[0], gRes.getResourceID("sourcePath") );    
                	 MFWNodeHandle [] hCustProps = aGW.queryObject(hDataSrcs[0], MFWQuerySpec.create("property[name='directAccess']") );
                	 if(hCustProps.length > 0){
                		 // Only the exact string "true" sets mAccessDirect, so "TRUE" or "yes"
                		 // leave it false.
                		 outInfo.mAccessDirect =  "true".equals(aGW.getObjectPropertyValue(hCustProps[0], gRes.RID__Value ));
                	 }
                }
                String sourceType = mRequest.getParameter("st");
                if(sourceType.equals("s")){
                	
                	ArrayList<String> externalNames = new ArrayList<String>();
                	ArrayList<String> datatypes = new ArrayList<String>();
                	ArrayList<String> precisions = new ArrayList<String>();
                	ArrayList<String> scales = new ArrayList<String>();
                	String pdsName = mRequest.getParameter("pds");
                	// The "pds" name is turned into an ID entry and resolved, and the last node of
                	// the resolved ancestry is used as the namespace whose first query subject
                	// supplies the columns.
                	String namespaceID = MFWCrnIDHelper.addEntryToID("", pdsName);
                	MFWNodeHandle[] hQSAncestry = aGW.resolveCrnID(namespaceID);
                	if(hQSAncestry.length > 0){
                		MFWNodeHandle ns = hQSAncestry[hQSAncestry.length-1];
                        aGW.getObjectPropertyValue( ns, MFWModelRes.getInstance().RID_ID);
                        MFWNodeHandle[] hMDNames = aGW.queryObject( ns,  MFWQuerySpec.create( "querySubject[0]/queryItem/externalName"));
                        String value;
                        // Only property handles contribute values, so each of the four lists holds
                        // one value per query item that has that property.
                        for ( MFWNodeHandle h : hMDNames ) {
                            if ( h.isProperty() ) {
                            	value = aGW.getPropertyValue( h );
                            	externalNames.add(value);
                            }
                        }
                        MFWNodeHandle[] hMDDataTypes = aGW.queryObject(ns, MFWQuerySpec.create("querySubject[0]/queryItem/datatype"));
                        for ( MFWNodeHandle h : hMDDataTypes ) {
                            if ( h.isProperty() ) {
                            	value = aGW.getPropertyValue( h );
                            	datatypes.add( value);
                            }
                        }
                        MFWNodeHandle[] hMDDataPrecision = aGW.queryObject(ns, MFWQuerySpec.create("querySubject[0]/queryItem/precision"));
                        for ( MFWNodeHandle h : hMDDataPrecision ) {
                            if ( h.isProperty() ) {
                            	value = aGW.getPropertyValue( h );
                            	precisions.add( value);
                            }
                        }
                        MFWNodeHandle[] hMDDataScale = aGW.queryObject(ns, MFWQuerySpec.create("querySubject[0]/queryItem/scale"));
                        for ( MFWNodeHandle h : hMDDataScale ) {
                            if ( h.isProperty() ) {
                            	value = aGW.getPropertyValue( h );
                            	scales.add( value);
                            }
                        }
                	}
                	// Columns are paired by index. For example, three names, types, precisions and
                	// scales give three rows of [name, type, precision, scale]. If any list has a
                	// different length, for example two scales against three names, no rows are
                	// added and mMetadata stays empty.
                	if(externalNames.size() == datatypes.size() && externalNames.size() == precisions.size() && externalNames.size() == scales.size()){
                		for(int i = 0; i < externalNames.size(); ++i){
                			ArrayList<String> row = new ArrayList<String>();
                			row.add(externalNames.get(i));
                			row.add(datatypes.get(i));
                			row.add(precisions.get(i));
                			row.add(scales.get(i));
                			outInfo.mMetadata.add(row);
                		}
                	}
                }
           }
                finally {
                	if(aGW != null)
                		aGW.close();
                    }
        
        return outInfo;
	}
	/**
	 * A new port is built on every call, so repeated content store calls also repeat the
	 * configuration read done by getDispatcherURL. A missing passport raises a server error.
	 */
	private ContentManagerService_PortType getContentManagerServicePort()
	{      
		String sPassport = mRequest.getParameter("m_passportID");
		if( sPassport == null ){
			throw new MDSRVException( MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_MissingParameter, "m_passportID=CAMPAssport()");
		}
	
		try{ 
			CAMPassport pp = new CAMPassport();
			pp.setId(sPassport);		
			CAM mycam = new CAM();
			mycam.setCAMPassport(pp);
			BiBusHeader  header = new BiBusHeader();
			header.setCAM(mycam);
			ContentManagerService_ServiceLocator serviceLocator = new ContentManagerService_ServiceLocator();	
			ContentManagerService_PortType port = null;
			// The passport travels in the biBusHeader SOAP header, and multi-ref encoding is
			// turned off on the stub.
			port = serviceLocator.getcontentManagerService(getDispatcherURL());
			((Stub)port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);
			((Stub)port)._setProperty("sendMultiRefs", Boolean.FALSE);
			return port;
		}catch (ServiceException mue) {				     
		 	throw new RuntimeException( mue);
		}
	}
	/**
	 * Initializes the configuration and reads "internalDispatcher" on each call. A malformed URL
	 * or a configuration error is rethrown as a RuntimeException.
	 */
	private URL getDispatcherURL( ){
	       URL dispatcherURLLink;
	       
	       try {
	           ICCLConfiguration x = CCLConfigurationFactory.getInstance();
	           x.init();
	           String value = x.getValue( "internalDispatcher", false);
	           dispatcherURLLink = new URL(value) ;
	       } catch ( MalformedURLException mue) {				     
	           throw new RuntimeException( mue);
	       } catch ( CCLConfigurationException mue) {    	
	           throw new RuntimeException( mue);
	       }
	       return dispatcherURLLink;
	     }




}

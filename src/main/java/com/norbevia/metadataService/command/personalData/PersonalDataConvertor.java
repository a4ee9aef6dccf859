/*
 * Turns uploaded personal data sources into dom4j XML and describes their columns as query items.
 * The static create factory picks a subclass by source type. Callers then run convert, which hands
 * parsing to convertContent and then fixes the name attributes of the items in the element from
 * getXMLMetadata, and addMetadata, which turns those items into item elements with datatype, size,
 * usage and aggregate attributes. For a reportSubject tag, usage comes from the data items of a
 * report specification fetched from the content manager and stripped of namespaces by
 * normaliseXml. Each content manager call uses a port whose header is built from the request
 * envelope of the message context.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLFileUtils;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.AnyTypeProp;
import com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.Configuration;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.NmtokenProp;
import com.norbevia.developer.schemas.bibus._3.OrderEnum;
import com.norbevia.developer.schemas.bibus._3.Output;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.TokenProp;
import com.norbevia.developer.schemas.bibus._3.UpdateActionEnum;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class PersonalDataConvertor
{
  /**
   * Source type keys: create compares the type argument against these exact strings, and
   * getDefaultPDSType returns one of them.
   */
  public static final String SourceTYPE_XML = "XML";
  public static final String SourceTYPE_CSV = "CSV";
  public static final String SourceTYPE_EXCEL2003 = "Excel2003";

  /**
   * Resolved once in the static initializer and shared by every instance; it is read through
   * getPersonalDataDirectoryPath.
   */
  private static String sPersonalDataDir = null;
  /**
   * Name of the data source, used as the query subject name in addMetadata and as the default name
   * of the stored output in persistInSession.
   */
  protected String mPersonalDataName = null;
  /**
   * Kept for subclasses; nothing in this class reads it.
   */
  protected ArrayList<ArrayList<String>> mMetadataMap = null;

  /**
   * Builds the personal data directory from the configured "data" value plus "/mdsrv/pds",
   * resolves it to an effective path and creates it if it is missing. Any failure is rethrown as
   * an unchecked CCLRuntimeException, so the class fails to initialise and no convertor can be
   * created.
   */
  static 
  {
    try
    {
      ICCLConfiguration icclConfig = CCLConfigurationFactory.createConfiguration();
      icclConfig.init();
      String dataDir = icclConfig.getValue("data", true);
      StringBuffer pdsDir = new StringBuffer(dataDir);
      pdsDir.append("/mdsrv/pds");
      sPersonalDataDir = icclConfig.resolveEffectivePath(pdsDir.toString());
      // mkdirs also creates any missing parent directories of the resolved path.
      if (!CCLFileUtils.isDirectory(sPersonalDataDir))
        new File(sPersonalDataDir).mkdirs();
    }
    catch (Exception e)
    {
      throw new CCLRuntimeException(e, e.getMessage());
    }
  }

  static String getPersonalDataDirectoryPath() {
    return sPersonalDataDir;
  }

  /**
   * The comparison is exact and case-sensitive, so a null or unknown type such as "xml" falls
   * through and the method returns null. The CSV and Excel subclasses also receive the message
   * context, but the XML one does not.
   */
  public static PersonalDataConvertor create(String dataSrcName, String dataSrcType, MessageContext mc, ArrayList<ArrayList<String>> metadataMap)
  {
    PersonalDataConvertor outConvertor = null;

    if ("XML".equals(dataSrcType))
    {
      outConvertor = new PersonalDataConvertorXML(dataSrcName, metadataMap);
    }
    else if ("CSV".equals(dataSrcType))
    {
      outConvertor = new PersonalDataConvertorCSV(dataSrcName, mc, metadataMap);
    }
    else if ("Excel2003".equals(dataSrcType))
    {
      outConvertor = new PersonalDataConvertorExcel03(dataSrcName, mc, metadataMap);
    }
    return outConvertor;
  }

  protected PersonalDataConvertor(String dataSrcName, ArrayList<ArrayList<String>> metadataMap) {
    this.mPersonalDataName = dataSrcName;
    this.mMetadataMap = metadataMap;
  }
  
  
  /**
   * The extension is the text after the last dot. For "sales.final.XLSX" that is "XLSX", which
   * maps to Excel2003. With no dot, lastIndexOf gives -1, so the whole name is tested: "data"
   * matches nothing and falls back to CSV. A null name returns null.
   */
  public static String getDefaultPDSType(String FileName){
	  if (FileName == null)
		  return null;
	  
	  String sExtension = FileName.substring(FileName.lastIndexOf(".") + 1);
	  
	  if (sExtension.equalsIgnoreCase("csv")){
		  return SourceTYPE_CSV;
	  }else if (sExtension.equalsIgnoreCase("xls") || sExtension.equalsIgnoreCase("xlsx")){
		  return SourceTYPE_EXCEL2003;
	  }else if (sExtension.equalsIgnoreCase("xml")){
		  return SourceTYPE_XML;
	  }else {
		  return SourceTYPE_CSV;
	  }
  }

  /**
   * Passes 0 as the line limit. What 0 means is left to convertContent.
   */
  public Element convert(InputStream isContent)
  {
    return convert(isContent, 0);
  }

  /**
   * Parses the stream through the subclass, then walks the metadata items in order so each ends up
   * with a non-empty cleaned name that differs from every earlier one. It returns the converted
   * content, not the metadata. The names are written onto the element that getXMLMetadata returns.
   */
  public Element convert(InputStream isContent, int lineLimit)
  {
    Element elmDataSource = convertContent(isContent, lineLimit);

    Element elmMetadata = getXMLMetadata();
    List lstItems = elmMetadata.elements("item");    
    ArrayList<String> tempList = new ArrayList<String>(lstItems.size());

    for (int idx = 0; idx < lstItems.size(); ++idx) {
      Element elm = (Element)lstItems.get(idx);
      
      String qName = "";      
      // Names are cleaned before they are compared, so two raw names that clean to the same ID
      // count as duplicates.
      if (elm.attributeValue("name") != null){
    	  qName = MFWCrnIDHelper.cleanIDEntry(elm.attributeValue("name"));
      }
      
      // When an item has no usable name, it takes the cleaned simple type name of its type, or
      // "Text" if it has no type attribute. The chosen name is written back onto the item.
      if (qName.isEmpty()){
          if (elm.attributeValue("type") != null){
        	  String type = elm.attributeValue("type");
              PersonalDataConvertorHelper.DataTypeInfo dataTypeInfo = PersonalDataConvertorHelper.getMapingInfo(type);
       	      qName = MFWCrnIDHelper.cleanIDEntry(dataTypeInfo.getSimpleTypeName());     	  
          }else {
        	  qName = "Text";
          }
          elm.addAttribute("name", qName);
      }
	
      // A repeated name is replaced with one from makeUnique that does not clash with tempList.
      // For two columns both named "Amount", the second is renamed and the first keeps "Amount".
      if (tempList.contains(qName)){
    	  qName = MFWStringHelper.makeUnique(qName, tempList, true);
    	  elm.addAttribute("name", qName);
      }    	  
      // The final name of each item is recorded, so later items are checked against renamed names
      // too.
      tempList.add(qName);
    }
    return elmDataSource;
  }

  /**
   * Subclass hook that parses the raw stream into the data source element, honouring the given
   * line limit.
   */
  public abstract Element convertContent(InputStream paramInputStream, int paramInt);

  abstract String save(MessageContext paramMessageContext);

  /**
   * Expected to return an element whose item children carry name, type and optional length,
   * precision and scale attributes, which convert and addMetadata read.
   */
  abstract Element getXMLMetadata();

  /**
   * May return null; addMetadata then adds no preview.
   */
  abstract Element getXMLPreviewData();

  /**
   * Adds no preview and passes favourFacts as false.
   */
  public void addMetadata(MessageContext mc, Element elmResponse, String tagName)
  {
    addMetadata(mc, elmResponse, tagName, false, false);
  }
  
  
  /**
   * Appends one element named tagName to the response, with the source name and an ID built from
   * the cleaned name. Under it goes one item element per metadata item, with an ID extending that
   * ID, plus datatype, simpletype, size, usage and aggregate attributes. Item names are cleaned
   * again here, so calling convert first means every item has a name.
   */
  public void addMetadata(MessageContext mc, Element elmResponse, String tagName, boolean includePreview, boolean favourFacts)
  {
    //Read report Specification - getting usage info for each data item
	
	HashMap<String, HashMap<String, String>> reportMetadata = null; 
	// reportMetadata stays null for any other tag. Its only later use sits behind the same
	// reportSubject test.
	if (tagName.equals("reportSubject")) {
		reportMetadata = this.readReportSpecification(mc);
	}
	
    Element elmMetadata = getXMLMetadata();
    String cleanedName = MFWCrnIDHelper.cleanIDEntry(mPersonalDataName);
    String qsID = MFWCrnIDHelper.addEntryToID("", cleanedName);

    Element elmQS = elmResponse.addElement(tagName);
    elmQS.addAttribute("name", mPersonalDataName);
    elmQS.addAttribute("ID", qsID);
    
    List lstItems = elmMetadata.elements("item");

    for (int idx = 0; idx < lstItems.size(); ++idx) {
      Element elm = (Element)lstItems.get(idx);

      String qName = MFWCrnIDHelper.cleanIDEntry(elm.attributeValue("name"));
      String type = elm.attributeValue("type");
      PersonalDataConvertorHelper.DataTypeInfo dataTypeInfo = PersonalDataConvertorHelper.getMapingInfo(type);

      Element elmQItem = elmQS.addElement("item");
      elmQItem.addAttribute("name", qName);
      elmQItem.addAttribute("ID", MFWCrnIDHelper.addEntryToID(qsID, qName));

      String typeName = dataTypeInfo.getTypeName();
      elmQItem.addAttribute("datatype", typeName);
      elmQItem.addAttribute("simpletype", dataTypeInfo.getSimpleTypeName());

      // For type categories 11 and 4, a non-empty length attribute is copied as precision, and the
      // length is set to twice that plus 2. A length of "10" gives precision 10 and length 22.
      // With no length attribute, neither is written. A non-numeric length throws
      // NumberFormatException.
      if ((dataTypeInfo.getTypeCategory() == 11) || (dataTypeInfo.getTypeCategory() == 4))
      {
        String aPrecision = elm.attributeValue("length");
        if ((aPrecision != null) && (!aPrecision.isEmpty())) {
          elmQItem.addAttribute("precision", aPrecision);

          int length = Integer.parseInt(aPrecision) * 2 + 2;
          elmQItem.addAttribute("length", Integer.toString(length));
        }
      }
      else
      {
        // Precision comes from the item or from the type's default. Scale is capped at 7, so "9"
        // becomes "7" while "3" stays, and a missing scale uses the default. Length is always the
        // type's default size here.
        if (dataTypeInfo.hasPrecision()) {
          String aPrecision = elm.attributeValue("precision");
          elmQItem.addAttribute("precision", (aPrecision != null) && (aPrecision.length() > 0) ? aPrecision : Integer.toString(dataTypeInfo.getDefaultPrecision()));
        }
        if (dataTypeInfo.hasScale()) {
          String aScale = elm.attributeValue("scale");
          if (aScale != null && aScale.length() > 0) {
            int x = Integer.parseInt(aScale);
            if (x > 7) {
              aScale = "7";
            }
          }
          else aScale = Integer.toString(dataTypeInfo.getDefaultScale());
            
          elmQItem.addAttribute("scale", aScale);
        }
        elmQItem.addAttribute("length", Integer.toString(dataTypeInfo.getDefaultSize()));
      }
      
      // The returned array is read as usage at index 0, regular aggregate at 1 and semi aggregate
      // at 2.
      String[] outValues = PersonalDataConvertorHelper.calculateBasicUsageAggregate(dataTypeInfo, false, favourFacts);
      
      // The spec map is looked up by the cleaned item name. If no data item or RS_dataUsage value
      // matches, the item gets no usage attribute. The aggregate attributes still come from
      // outValues.
      if (tagName.equals("reportSubject")) {
    	  HashMap<String, String> props = reportMetadata.get(qName);
    	  if (props != null) {
    		  String value = props.get("RS_dataUsage");
    		  if (value != null) {
    			  elmQItem.addAttribute("usage", value);
    		  }
    	  }   	  
      } else {
    	  elmQItem.addAttribute("usage", outValues[0]);
      }
      
      elmQItem.addAttribute("regularAggregate", outValues[1]);
      elmQItem.addAttribute("semiAggregate", outValues[2]);
    }
    // getXMLPreviewData is called once for the null check and again for the element that is
    // wrapped in personalPreview and appended to the response.
    if (includePreview)
    {
      Element ePreview = getXMLPreviewData();
      if (ePreview != null) {
        Element pp = DocumentHelper.createElement("personalPreview");
        pp.add(getXMLPreviewData());
        elmResponse.add(pp);
      }
    }
  }

  /**
   * Stores the XML text as an output object in the content manager. The object carries the
   * identifier as its default name, format XML and the content as UTF-8 bytes, and is added under
   * the search path "~~" with update action replace. It returns the search path of the first added
   * object, or "" when none comes back. Any exception becomes an MDSRVException that names the
   * identifier.
   */
  public static String persistInSession(ContentManagerService_PortType portCM, String sXMLIdentifier, String sXMLContent)
  {
    try
    {
      Output cmOutput = new Output();
      TokenProp nameToken = new TokenProp();
      nameToken.setValue(sXMLIdentifier);
      cmOutput.setDefaultName(nameToken);
      NmtokenProp frmt = new NmtokenProp();
      frmt.setValue("XML");
      cmOutput.setFormat(frmt);
      Base64BinaryMIMEProp mimeProp = new Base64BinaryMIMEProp();
      mimeProp.setValue(sXMLContent.getBytes("UTF8"));
      cmOutput.setData(mimeProp);

      AddOptions addOptions = new AddOptions();
      addOptions.setUpdateAction(UpdateActionEnum.replace);
      addOptions.setReturnProperties(new PropEnum[] { PropEnum.searchPath });

      BaseClass[] baseClassObjects = new BaseClass[1];
      baseClassObjects[0] = cmOutput;
      String actualPath = "";
      BaseClass[] addedItems = null;

      addedItems = portCM.add(new SearchPathSingleObject("~~"), baseClassObjects, addOptions);
      if (addedItems.length > 0) {
        actualPath = addedItems[0].getSearchPath().getValue();
      }
      return actualPath;
    }
    catch (Exception e) {
      throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_PD_FailedPersistSource, e, new String[] { sXMLIdentifier });
    }
  }

  /**
   * Returns the text of the named setting from the advanced settings, or "" when the settings are
   * empty, unparsable or lack that setting. DOCTYPE declarations are rejected and external
   * entities are off. A SAXException, which can only come from setFeature here, is rethrown
   * unchecked; every other exception yields "".
   */
  public static String getAdvancedProperty(MessageContext mc, String sPropName)
  {
    try
    {
      String sAdvancedSettings = getAdvancedSettings(mc);
      if (sAdvancedSettings.length() <= 0) return "";

      StringReader myReader = new StringReader(sAdvancedSettings);
      SAXReader myParser = new SAXReader();
      myParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      myParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      myParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document document = myParser.read(myReader);
      // Match the setting name directly rather than building it into the XPath expression
      String sName = String.valueOf(sPropName);
      Element eSetting = null;
      // The "//setting" query searches the whole document, and the first match in document order
      // wins, so later settings with the same name are ignored. String.valueOf turns a null name
      // into "null", which only matches a setting literally named "null".
      for (Object node : document.getRootElement().selectNodes("//setting")) {
        Element candidate = (Element)node;
        if (sName.equals(candidate.attributeValue("name"))) {
          eSetting = candidate;
          break;
        }
      }
      if (eSetting == null) return "";
      return eSetting.getText();
    }
    catch (SAXException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    catch (Exception e) {
    }
    return "";
  }

  /**
   * Queries the "/configuration" search path for default name, search path and advanced settings,
   * sorted ascending by default name. It returns the advanced settings of the first result if that
   * is a Configuration. Any exception, including a null settings property, no result or another
   * class, yields "".
   */
  public static String getAdvancedSettings(MessageContext mc)
  {
    try
    {
      String searchPath = "/configuration";
      ContentManagerService_PortType portCM = getContentManagerServicePort(mc);
      PropEnum[] properties = { PropEnum.defaultName, PropEnum.searchPath, PropEnum.advancedSettings };

      Sort[] sortBy = { new Sort() };
      sortBy[0].setOrder(OrderEnum.ascending);
      sortBy[0].setPropName(PropEnum.defaultName);
      QueryOptions options = new QueryOptions();

      BaseClass[] results = portCM.query(new SearchPathMultipleObject(searchPath), properties, sortBy, options);
      if ((results != null) && (results.length > 0) && ((results[0] instanceof Configuration))) {
        Configuration config = (Configuration)results[0];
        AnyTypeProp anyTypeProp = config.getAdvancedSettings();
        return anyTypeProp.getValue();
      }
    }
    catch (Exception e) {
    }
    return "";
  }

  /**
   * Stores this source's XML under its own name. The static overload already wraps its own
   * failures, so only the ServiceException from building the port is converted here.
   */
  protected String persistInSession(MessageContext mc, Element pdsContent)
  {
    try
    {
      return persistInSession(getContentManagerServicePort(mc), this.mPersonalDataName, pdsContent.asXML());
    }
    catch (ServiceException e) {
      throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_PD_FailedPersistSource, e, new String[] { this.mPersonalDataName });
    }
  }

  /**
   * Reads the "gateway" value from the configuration instance after initialising it.
   */
  static String getGateway() throws CCLConfigurationException {
    ICCLConfiguration x = CCLConfigurationFactory.getInstance();
    x.init();
    String value = x.getValue("gateway", true);
    return value;
  }

  /**
   * Builds a content manager port for the URL from ReportRunner.getDispatcherURL. It attaches the
   * header built from the "request.envelope" property of the message context, so calls carry the
   * caller's request context, and turns off Axis multi-reference encoding.
   */
  private static ContentManagerService_PortType getContentManagerServicePort(MessageContext mc) throws ServiceException {
    BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
    BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(requestEnvelope);

    ContentManagerService_ServiceLocator serviceLocator = null;
    serviceLocator = new ContentManagerService_ServiceLocator();
    ContentManagerService_PortType port = null;
    port = serviceLocator.getcontentManagerService(ReportRunner.getDispatcherURL());
    ((Stub)port).setHeader(
      "http://developer.norbevia.com/schemas/bibus/3/", 
      "biBusHeader", 
      header);
    ((Stub)port)._setProperty("sendMultiRefs", Boolean.FALSE);
  	
    return port;
  }

  
  
  /**
   * Maps each data item name in the report of the command's input/reportSearchPath to its
   * properties. It returns an empty map when there is no command element, no such path, or an
   * empty path. When selection dataItem elements exist, each entry holds aggregate,
   * rollupAggregate and every XMLAttribute name and value; otherwise dataItemMeasure elements are
   * read instead. A later item with the same name replaces an earlier one.
   */
  private HashMap<String, HashMap<String, String>> readReportSpecification(MessageContext mc){
	  HashMap<String, HashMap<String, String>> reportMetadata = 
                    new HashMap<String, HashMap<String, String>>();

	  CommandKey mCommandKey = new CommandKey(mc);
	  Element elmCommand = mCommandKey.getCommandElem();
	  if (elmCommand == null){
		  return reportMetadata;
	  }
	  
	  Element elmReport = (Element) elmCommand.selectSingleNode("input/reportSearchPath");
	  if (elmReport == null) {
		  return reportMetadata;
	  }

	  String searchPath = elmReport.getText();
	  if (searchPath == null || searchPath.length() == 0) {
	    return reportMetadata;
		}

	  // The specification text is read reflectively through the object's getSpecification getter.
	  String reportSpecification = getContentObjectValue(mc, searchPath, "getSpecification");
	  if (reportSpecification.length() > 0) {
		  // Namespaces are stripped first, so the unprefixed XPath paths below match elements that
		  // carried a namespace in the stored specification.
		  String repSpec = this.normaliseXml(reportSpecification);
		  SAXReader saxReader = new SAXReader();
      try {
    	  saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	  StringReader valueReader = new StringReader(repSpec);
        Document requestDoc = saxReader.read(valueReader);
        List dataItems = requestDoc.selectNodes("//report/queries/query/selection/dataItem");
        if (dataItems.size() > 0){
        	
        	Iterator it = dataItems.iterator();
            while(it.hasNext()){
            	Element dataItem = (Element)it.next();
            	String dataItemName = dataItem.attributeValue("name");
            	String aggregate = dataItem.attributeValue("aggregate");
            	String rollupAggregate = dataItem.attributeValue("rollupAggregate");
            	HashMap<String, String> props = new HashMap<String, String>();
            	props.put("aggregate", aggregate);
            	props.put("rollupAggregate", rollupAggregate);
            	List XMLAttributes = dataItem.selectNodes(".//XMLAttributes/XMLAttribute");
            	Iterator itattr = XMLAttributes.iterator();
            	while(itattr.hasNext()){
            		Element XMLAttribute = (Element)itattr.next();
            		String RS_Name = XMLAttribute.attributeValue("name");
            		String RS_Value = XMLAttribute.attributeValue("value");
            		props.put(RS_Name, RS_Value);
            	}
            	reportMetadata.put(dataItemName, props);
            }
          
        } else {
        	// Measure items carry no aggregate entries, and their usage falls back to "fact" when
        	// no RS_dataUsage attribute is present.
        	dataItems = requestDoc.selectNodes("//report/queries/query/selection/dataItemMeasure");
        	Iterator it = dataItems.iterator();
            while(it.hasNext()){
            	Element dataItem = (Element)it.next();
            	String dataItemName = dataItem.attributeValue("name");
            	HashMap<String, String> props = new HashMap<String, String>();
            	boolean usageFound = false;
            	List XMLAttributes = dataItem.selectNodes(".//XMLAttributes/XMLAttribute");
            	Iterator itattr = XMLAttributes.iterator();
            	while(itattr.hasNext()){
            		Element XMLAttribute = (Element)itattr.next();
            		String RS_Name = XMLAttribute.attributeValue("name");
            		String RS_Value = XMLAttribute.attributeValue("value");
            		if (RS_Name.equals("RS_dataUsage") && usageFound == false) {
            			usageFound = true;
            		}
            		props.put(RS_Name, RS_Value);
            	}
            	if (!usageFound) {
            		props.put("RS_dataUsage", "fact");  
            	}
            	reportMetadata.put(dataItemName, props);
            }
        }
 
      }
      catch (DocumentException e) {
    	  throw new RuntimeException(e); 
      } catch (SAXException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
	  }

	  return reportMetadata;
  }

  
  /**
   * Makes two queries. The first fetches the object at searchPath with four basic properties. Its
   * public getters are then mapped to property names, and the second query asks for all those
   * properties by the object's own search path, so the requested getter returns a populated value.
   * An empty first result fails at index 0 and is rethrown unchecked.
   */
  private String getContentObjectValue(MessageContext mc, String searchPath, String methodName) {
	  
    String returnValue = "";
    SearchPathMultipleObject cmSearchPath = new SearchPathMultipleObject(searchPath);
    BaseClass myCMObject;
    try {
      PropEnum[] properties = { PropEnum.defaultName, PropEnum.searchPath, PropEnum.objectClass, PropEnum.hasChildren };
      myCMObject = getContentManagerServicePort(mc).query(cmSearchPath, properties, new Sort[0], new QueryOptions())[0];
    }
    catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e); 
    }
    
    // Inspect the returned object to find all of its properties.
    Class cmObjectClass = myCMObject.getClass();
    Method[] cmObjectMethods = cmObjectClass.getMethods();
    HashMap objectProperties = new HashMap();
    
    // Methods whose derived name PropEnum.fromString rejects with IllegalArgumentException are set
    // to null here, so the second loop visits only the accepted getters.
    for(int i = 0; i < cmObjectMethods.length; i++){
      String methodNameCurrent = cmObjectMethods[i].getName();
      try{
          PropEnum theProperty = PropEnum.fromString(propertyFromGetMethod(methodNameCurrent));
          objectProperties.put(cmObjectMethods[i], theProperty);
      } catch(IllegalArgumentException isEx) {
        cmObjectMethods[i] = null;
      }
    }

    // Build a list of properties to retrieve with another call.
    PropEnum[] allTheProps = new PropEnum[objectProperties.size()];
    int j = 0;
       
    for(int i = 0; i < cmObjectMethods.length; i++) {
        if (cmObjectMethods[i] != null) {
            try{
              allTheProps[j++] = PropEnum.fromString(
                ((PropEnum) objectProperties.get(cmObjectMethods[i])).getValue());
            } catch(IllegalArgumentException isEx){
              j--;
            }
        }  
    }

    BaseClass ResCMObject;
    try {
      SearchPathMultipleObject cmObjPath = new SearchPathMultipleObject();
      // Querying by the resolved search path targets the same object as the first result.
      cmObjPath.set_value(myCMObject.getSearchPath().getValue());
      ResCMObject = getContentManagerServicePort(mc).query(cmObjPath, allTheProps, new Sort[0], new QueryOptions())[0];
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e); 
    }

    Method[] objectMethods = ResCMObject.getClass().getMethods();
    if (objectMethods.length <= 0){
        return returnValue;
    }

    // Now, find the desired getter method to call.
    Method method = null;
    int i = 0;
    // The search stops at the first method with the requested name. It is used only if it starts
    // with "get" and takes no parameters.
    while(i < objectMethods.length){
        if( objectMethods[i].getName().equals(methodName)){
            if ((objectMethods[i].getName().indexOf("get") == 0) &&
                (objectMethods[i].getParameterTypes().length == 0)) {
                    method = objectMethods[i];
            }
            break;
        } else
            i++;
    }

    // Call the method we found and unwrap its value.
    Object propertyValue = null;
    // The getter result is unwrapped by calling its getValue method when it has one. Reflective
    // failures are swallowed, and if no getter matched or it returned null, the result stays "".
    if (method != null){
      try{
          propertyValue = method.invoke(ResCMObject);
          if (propertyValue != null){
              Class propertyValueClass = propertyValue.getClass();
              Method[] propertyValueMethods = propertyValueClass.getMethods();
              for(int i1 = 0; i1 < propertyValueMethods.length; i1++)
                  if (propertyValueMethods[i1].getName().compareTo("getValue") == 0){
                      propertyValue = propertyValueMethods[i1].invoke(propertyValue);
                      break;
                  }
          }
      } catch(InvocationTargetException | IllegalAccessException | ClassCastException e) {
      }
      if (propertyValue != null) {
          returnValue = (String) propertyValue;
    
      }
    }

    return returnValue;
  }

  /**
   * Lowercases the first letter after "get", so "getDefaultName" gives "defaultName". Names not
   * starting with "get" give null.
   */
  private String propertyFromGetMethod(String methodName){
    String propertyName = null;
    
    if(methodName.indexOf("get") == 0){
        propertyName = 
          methodName.substring(3, 4).toLowerCase() + 
            methodName.substring(4);
    }
    
    return propertyName;
  }

    /**
     * Parses with external entities and external DTD loading off. A DocumentException prints its
     * stack trace and returns "", while a SAXException from setFeature is rethrown unchecked. The
     * tree is then walked without recursion, and the document is returned as XML with every
     * element and attribute name stripped of its namespace.
     */
    public String normaliseXml(String message) {

        Document document = null;
        try {
            SAXReader saxReader = new SAXReader();
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = saxReader.read(new StringReader(message));
        } catch (DocumentException e) {
            e.printStackTrace();
            return "";
        } catch (SAXException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // The LIFO queue acts as a stack holding both elements and their child iterators. poll
        // returns null once it is empty, which ends the walk.
        Queue<Object> stack = Collections.asLifoQueue(new LinkedList<Object>());

        //Normalise the XML Document and strip all namespaces
        Object current = document.getRootElement();
        // The walk strips each element after all of its descendants. For root, A and B nested in
        // that order, the strip order is B, A, root. A leaf is stripped at once; a parent is
        // stripped when its exhausted iterator is popped and the parent below it is reached.
        while (current != null) {
            if (current instanceof Element) {
                Element element = (Element) current;
                Iterator it = element.elementIterator();
                if (it.hasNext()) {
                    stack.offer(element);
                    current = it;
                } else {
                    stripNamespace(element);
                    current = stack.poll();
                }
            } else {
                Iterator iter = (Iterator) current;
                if (iter.hasNext()) {
                    stack.offer(iter);
                    current = iter.next();
                } else {
                    current = stack.poll();
                    if (current instanceof Element) {
                        stripNamespace((Element) current);
                        current = stack.poll();
                    }
                }
            }

        }

        return document.asXML();
    }    
    
    /**
     * Renames the element to its local name with no namespace. Each attribute is re-added under
     * its local name with the same value, and the namespace declarations the element itself makes
     * are removed. An element named report in any namespace becomes a plain report element.
     */
    private void stripNamespace(Element element) {

        //Strip namespace from Element name
        QName name = new QName(element.getName(), Namespace.NO_NAMESPACE, element.getName());
        element.setQName(name);

        //Strip namespace from attribute names
        for (Object o : element.attributes()) {
            Attribute attribute = (Attribute) o;

            QName attributeName = new QName(attribute.getName(), Namespace.NO_NAMESPACE, attribute.getName());
            String attributeValue = attribute.getValue();
            element.remove(attribute);
            element.addAttribute(attributeName, attributeValue);

        }

        //Remove namespaces
        for (Object o : element.declaredNamespaces()) {
            Namespace namespace = (Namespace) o;
            element.remove(namespace);
        }

    }  
}

/*
 * Turns the page's request parameters into a metadata-service lineage request, runs it as an
 * asynchronous SOAP conversation and gives the resulting lineage XML, or the fault, to the page.
 * setRequest builds m_lineageRequest from the parsed parameters. doConversation either sends that
 * request with runSpecification or resumes an earlier round from a serialized Tracking token, then
 * waits or cancels. It returns a token for the next round, or stores the parsed lineageResponse
 * element. A RemoteException is kept in m_soapFault for isFaulted, isQFException, getFaultDetails
 * and commitFault rather than thrown, while other getters merge the response with a
 * client-supplied report lineage, fetch report specifications and check studio capabilities
 * through content manager queries.
 */
package com.norbevia.metadataService.ui.jsp.beans;

import com.norbevia.caf.CAFValidator;
import com.norbevia.caf.common.CAFException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLWeb64;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailMIMEAttachment;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEncoding;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem;
import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.MetadataService_PortType;
import com.norbevia.developer.schemas.bibus._3.MetadataService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.Output;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.ReportVersion;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.metadataService.command.lineage.api.client.LineageRequest;
import com.norbevia.metadataService.command.lineage.api.client.RequestQuery;
import com.norbevia.metadataService.ui.jsp.LookAheadObjectInputStream;
import com.norbevia.metadataService.ui.jsp.beans.response.LineageResponse;
import com.norbevia.metadataService.ui.jsp.beans.response.LineageResponseHelper;
import com.norbevia.metadataService.ui.log.LogControl;
import com.norbevia.metadataService.ui.request.LineageUIParams;
import com.norbevia.metadataService.ui.request.UIQueryItem;
import com.norbevia.metadataService.ui.util.DOMUtil;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class LineageRequestBean extends LineageBean
{
  /**
   * Parsed lineageResponse element from the last completed conversation; null until
   * setLineageResponse runs, which is exactly what isDataRetrieved tests.
   */
  private Element m_elemLineageResponse;
  /**
   * RemoteException caught in doConversation; non-null means the conversation failed and
   * commitFault has something to report.
   */
  private Exception m_soapFault;
  /**
   * Built by buildLineageRequestFromParameters during setRequest; serialized into the
   * runSpecification body and by getRawLineageRequest.
   */
  private LineageRequest m_lineageRequest;
  /**
   * Helper parsed from the client's report lineage element; built at most once and then reused by
   * buildLineageRequestFromParameters and getMergedLineageResponse.
   */
  private LineageResponseHelper m_reportLineageResponse;

  public LineageRequestBean()
  {
  }

  /**
   * dumpToParentElem appends a lineageRequest child to the element it is given, so a throwaway
   * request root is created and that child is selected and serialized. m_lineageRequest must
   * already have been built by setRequest.
   */
  public String getRawLineageRequest()
  {
    DocumentFactory fac = new DocumentFactory();
    Element requestRootElem = fac.createElement("request");
    m_lineageRequest.dumpToParentElem(requestRootElem);
    return ((Element)requestRootElem.selectSingleNode("lineageRequest")).asXML();
  }

  public void setRequest(HttpServletRequest request)
  {
    // buildLineageRequestFromParameters reads m_requestParams, so it runs only after the base
    // class has handled the request.
    super.setRequest(request);
    buildLineageRequestFromParameters();
  }

  public boolean isDataRetrieved()
  {
    return m_elemLineageResponse != null;
  }

  public boolean isQFException()
  {
    // True only for an AxisFault whose fault detail holds an errorCode element starting with
    // QE-DEF; no fault, or any other kind of stored exception, gives false.
    if(!isFaulted() || !((Object) m_soapFault instanceof AxisFault))
    {
      return false;
    }
    AxisFault axisFault = (AxisFault) (Object) m_soapFault;
    SOAPFault fault = new SOAPFault(axisFault);
    try
    {
      // The Axis fault goes to DOM and then dom4j so the errorCode can be found by XPath anywhere
      // in the detail; a conversion failure is treated as not a QE-DEF fault.
      Element dom4jFault = DOMUtil.toDOM4J(fault.getAsDOM());
      // <errorCode>QE-DEF-0353</errorCode>
      Element error = (Element) dom4jFault.selectSingleNode("//errorCode");
      if( error!=null && error.getTextTrim().startsWith("QE-DEF"))
      {
        return true;
      }
    }
    catch(Exception e)
    {
      return false;
    }

    return false;
  }

  public boolean isFaulted()
  {
    return m_soapFault != null;
  }

  public boolean isReportRequest()
  {
    LineageUIParams linRequest = m_requestParams.getLineageUIParams();

    // A null report path and an empty one both count as absent.
    if ((linRequest.getReportPath() != null) && !"".equals(linRequest.getReportPath()))
    {
      return true;
    }
    return false;
  }

  public boolean isTechViewAvailable()
  {
    // Depends on the studio capabilities of each package in the stored response; see
    // canUserLaunchReportStudio.
    return canUserLaunchReportStudio();
  }

  //retrieve report specification
  public String getSpecification()
  {
    // Resolves the requested path to a report and returns its specification text, or null on a
    // service, remote or URL error. The first query asks for type and ancestors so an output or
    // report version can be traced up to its report; the second asks that report's search path for
    // its specification.
    try
    {
      ContentManagerService_ServiceLocator serviceLocator = new ContentManagerService_ServiceLocator();
      ContentManagerService_PortType port = null;
      port = serviceLocator.getcontentManagerService(new URL(
          m_producer.getInternalDispatcher()));

      // The caller's bibus header from the incoming envelope is reused so the queries run with the
      // caller's session.
      BIBusEnvelope requestEnvelope = (BIBusEnvelope) m_context.getProperty("request.envelope");
      BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(requestEnvelope);
      ((org.apache.axis.client.Stub) port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);
      ((Stub) port)._setProperty("sendMultiRefs", Boolean.FALSE);
      LineageUIParams linRequest = m_requestParams.getLineageUIParams();

      //query 1 : Getting the path of the report
      com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject sp = new com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject();
      sp.set_value(linRequest.getReportPath());
      com.norbevia.developer.schemas.bibus._3.PropEnum[] properties = new com.norbevia.developer.schemas.bibus._3.PropEnum[2];
      properties[0] = com.norbevia.developer.schemas.bibus._3.PropEnum.type;
      properties[1] = com.norbevia.developer.schemas.bibus._3.PropEnum.ancestors;
      com.norbevia.developer.schemas.bibus._3.BaseClass[] res = port.query(sp, properties, null, null);
      String reportPath = null;
      if(res != null)
      {
        // There is no break: when several returned objects match, the last one decides reportPath.
        // Objects of other classes leave the previous value, so if none match it stays null.
        for (int i = 0; i < res.length; i++)
        {
          com.norbevia.developer.schemas.bibus._3.BaseClass bc = res[i];
          String defaultName=bc.getDefaultName();
          if(bc instanceof Output)
          {
            // Outputs and report versions sit below a report, so their ancestor list is searched
            // for it.
            reportPath = fetchReportPath(((Output)bc).getAncestors());
          }
          else if(bc instanceof ReportVersion)
          {
            reportPath = fetchReportPath(((ReportVersion)bc).getAncestors());
          }
          else if(bc instanceof Report)
          {
            // A report is already the target, so the requested path is used as is.
            reportPath = linRequest.getReportPath();
          }
        }
      }

      //query 2 : Getting the specification using the searchpath of the report
      com.norbevia.developer.schemas.bibus._3.PropEnum[] specProperties = new com.norbevia.developer.schemas.bibus._3.PropEnum[1];
      specProperties[0] = com.norbevia.developer.schemas.bibus._3.PropEnum.specification;
      com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject spec = new com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject();
      // reportPath is used as is, even when the first query matched nothing.
      spec.set_value(reportPath);
      com.norbevia.developer.schemas.bibus._3.BaseClass[] specRes = port.query(spec, specProperties, null, null);
      String specStr = null;
      // The first Report in the reply supplies the specification; with none, null is returned.
      for (int i = 0; i < specRes.length; i++)
      {
        if(specRes[i] instanceof Report)
        {
          specStr = ((Report)specRes[i]).getSpecification().getValue();
          break;
        }
      }
      return specStr;
    }
    catch (ServiceException e)
    {
      return null;
    }
    catch (RemoteException e)
    {
      return null;
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  /**
   * Scans the ancestors in array order and returns the search path of the first whose class is
   * report, or null when none is.
   */
  static String fetchReportPath(com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp ancestors)
  {
    com.norbevia.developer.schemas.bibus._3.AncestorInfo[] info = ancestors.getValue();
    for (int i=0; i<info.length; i++)
    {
      com.norbevia.developer.schemas.bibus._3.AncestorInfo inf = info[i];
      if(inf.getObjectClass().equals(ClassEnum.fromString("report")))
      {
        return inf.getSearchPath();
      }
    }
    return null;
  }

  /**
   * Copies the stored fault onto the request context. For an AxisFault the response envelope gets
   * the fault's SOAP headers and the fault element in its body; if any of that throws, a plain
   * fault with the Axis text dump as detail is used instead. Other exceptions are wrapped
   * directly. Nothing happens when no fault is stored.
   */
  public void commitFault()
  {
    if (isFaulted())
    {
      if((Object) m_soapFault instanceof AxisFault)
      {
        AxisFault axisFault = (AxisFault) (Object) m_soapFault;

        SOAPFault fault = new SOAPFault(axisFault);
        try
        {
          BIBusEnvelope responseEnvelope = (BIBusEnvelope) m_context.getProperty("response.envelope");

          // Each SOAP header element on the fault replaces the envelope's bibus header in turn, so
          // with several the last one wins.
          ArrayList al = axisFault.getHeaders();
          for(int i=0; i<al.size(); i++)
          {
            Object obj = al.get(i);
            if(obj instanceof SOAPHeaderElement)
            {
              String xml = obj.toString();
              // this header contains an empty exception. If we leave it in the
              // response, it's possible that another object will "add"
              // it's exception to the same element, thus creating an invalid
              // response
              Element header = DOMUtil.parse(xml);
              responseEnvelope.setBIBusHeader(header);
              Element cam = responseEnvelope.getCAM();
              // Only a CAM exception element marked nil="true" is removed; a real exception
              // element is kept.
              Element exc = cam.element("exception");
              if(exc != null)
              {
                Attribute att = exc.attribute("nil");
                if(att != null && "true".equals(att.getValue()))
                {
                  cam.remove(exc);
                }
              }
            }
          }

          Element dom4jFault = DOMUtil.toDOM4J(fault.getAsDOM());
          // dom4j will not add a node that already has a parent, so the fault element is detached
          // before going into the body.
          dom4jFault.detach();
          Element responseBody = responseEnvelope.getBody();
          responseBody.add(dom4jFault);
          Fault f = new Fault(axisFault.getMessage(), responseEnvelope);
          m_context.setFault(f);
        }
        catch(Exception e)
        {
          // Fallback used when parsing or envelope edits fail: message plus the Axis fault's dump,
          // without the envelope.
          Fault f = new Fault(axisFault.getMessage());
          f.addDetail(axisFault.dumpToString());
          m_context.setFault(f);
        }
      }
      else
      {
        // Non-Axis exceptions are kept as the fault's cause.
        Fault f = new Fault(m_soapFault.getMessage(), m_soapFault);
        m_context.setFault(f);
      }
    }
  }

  /**
   * toString of the stored exception, or null when no fault is stored.
   */
  public String getFaultDetails()
  {
    if (m_soapFault != null)
    {
      return m_soapFault.toString();
    }
    return null;
  }

  public String getModelPath()
  {
    // Prefers the package path and falls back to the report path, turning double quotes into
    // single ones, e.g. /content/package[@name="Sales"] becomes /content/package[@name='Sales'].
    // Returns "" when there are no lineage params or neither path is set.
    String sModelPath = "";
    if (m_requestParams.getLineageUIParams()!=null)
    {
      //If the request has a package path, it is package or model
      String sPath = m_requestParams.getLineageUIParams().getPackagePath();
      if ((sPath == null) || (sPath.length() == 0))  //if we had a report
      {
        sPath = m_requestParams.getLineageUIParams().getReportPath();
      }
      if (sPath != null)
      {
        sModelPath = sPath.replace('"', '\'');
      }
    }
    return sModelPath;
  }

  public String getPID()
  {
    return m_requestParams.getPid();
  }

  public String getFragmentDirective()
  {
    return m_requestParams.getFragDirective();
  }

  public String getQueryItem()
  {
    // Only the first query item is reported; "" when there are none or no lineage params.
    if (m_requestParams.getLineageUIParams() != null)
    {
      Vector items = m_requestParams.getLineageUIParams().getQueryItems();
      if (items.size() > 0)
      {
        return items.elementAt(0).toString();
      }
    }

    return "";
  }

  public String getRequestGateway()
  {
    return  m_requestParams.getGateway();
  }

  public String getExtensionURL()
  {
    // A missing IIS value becomes "" rather than null.
    return (m_requestParams.getIIS() != null ? m_requestParams.getIIS() : "");
  }

  public String getExtensionLaunchPoint()
  {
    return (m_requestParams.getLaunchPoint());
  }

  public String getMetadataInformationURI()
  {
    ICCLConfiguration cclConfiguration = m_producer.getConfiguration();
    try {
      // Any configuration failure is rethrown unchecked as CCLRuntimeException.
      return cclConfiguration.getValue("metadataInformationURI", true);

    } catch (Exception e) {
      throw new CCLRuntimeException(e, e.getMessage());
    }
  }

  public String getRawLineageResponse()
  {
    // Returns the response XML with > and < replaced by &gt; and &lt;; "" when no response is
    // stored.
    if (m_elemLineageResponse != null)
    {
      String value = m_elemLineageResponse.asXML();
      value = value.replaceAll(">", "&gt;");
      value = value.replaceAll("<", "&lt;");
      return value;
    }
    return "";
  }

  /**
   * In report lineage mode the cached report helper supplies all query results and its objects
   * first, followed by the model response's objects; the model helper is rebuilt from
   * m_elemLineageResponse on every call. Otherwise the result holds only the model response.
   */
  public LineageResponseHelper getMergedLineageResponse()
  {
    LineageResponseHelper mergedLineageResponse = new LineageResponseHelper();

    if (isUsingReportLineage())
    {
      // Built here only if buildLineageRequestFromParameters did not already build it.
      if (m_reportLineageResponse == null)
      {
        m_reportLineageResponse = new LineageResponseHelper();
        m_reportLineageResponse.buildFromInstanceElem(getReportLineageResponseElem());
      }
      LineageResponseHelper modelLineageResponse = new LineageResponseHelper();
      modelLineageResponse.buildFromInstanceElem(getLineageResponseElem());
     {
        mergedLineageResponse.addQueryResults(m_reportLineageResponse);
        mergedLineageResponse.addObjects(m_reportLineageResponse);
        mergedLineageResponse.addObjects(modelLineageResponse);

      m_reportLineageResponse.dumpToParentElem(null);
     }

    }
    else
    {
      mergedLineageResponse.buildFromInstanceElem(getLineageResponseElem());
    }
    return mergedLineageResponse;
  }

  public Element getMergedLineageResponseElem()
  {
    // Report lineage mode serializes a fresh merge on each call; otherwise the stored element
    // itself is returned, not a copy.
    if (isUsingReportLineage())
    {
      LineageResponseHelper mergedLineageResponse = getMergedLineageResponse();
      Element elemMergedLineageResponse = mergedLineageResponse.dumpToParentElem(null);
      return elemMergedLineageResponse;
    }

    return getLineageResponseElem();
  }

  public Element getLineageResponseElem()
  {
    return m_elemLineageResponse;
  }


  public String decodeExecutionParameters()
  {
    // Values prefixed CAFS have their signature unwrapped and the payload decoded and decompressed
    // with CCLWeb64; a signature failure yields null. Any other value, including null, is returned
    // unchanged.
    String executionParams = m_requestParams.getExecutionParams();
    String result = null;

    if((executionParams != null) && executionParams.startsWith("CAFS"))
    {
      try
      {
        String unsigned = CAFValidator.unwrapSignature(executionParams, null);
        result = CCLWeb64.decodeAndDecompress(unsigned);
      }
      catch(CAFException e)
      {
        result = null;
      }
    }
    else
      result = executionParams;

    return result;
  }

  public String getExecutionParametersString()
  {
    // Double quotes become single quotes and newlines become spaces, so the result stays on one
    // line.
    String sExecParams = decodeExecutionParameters();
    sExecParams = sExecParams.replace('"', '\'');
    sExecParams = sExecParams.replace('\n', ' ');
    return sExecParams;
  }

  /**
   * Parses the execution parameters as XML; if that fails, the value is treated as CCLWeb64
   * compressed text and parsed again. Missing or empty parameters give null, and so does a failed
   * second attempt, which is logged with the first parse error.
   */
  private Element getExecutionParameters()
  {
    String params = decodeExecutionParameters();
    if (params == null || "".equals(params))
      return null;
    Element busParameters = null;
    try
    {
      busParameters = DOMUtil.parse(params);
    }
    catch (Throwable e)
    {
      try
      {
        String straight64 = CCLWeb64.decodeAndDecompress(params);
        busParameters = DOMUtil.parse(straight64);
      }
      catch (Throwable e2)
      {
        LogControl.GetInstance().unexpectedHandledException("Failed to parse execution paramters", e);
        return null;
      }
    }
    return busParameters;
  }

  /**
   * Copies the optional bus:display, bus:use and bus:inclusive children; inclusive becomes true
   * only for the exact text "true", and absent children leave the item's defaults.
   */
  private SimpleParmValueItem buildSimpleParmValueItem(Element item)
  {
    SimpleParmValueItem vi = new SimpleParmValueItem();
    Node displayNode = item.selectSingleNode("./bus:display");
    if (displayNode != null)
    {
      String display = displayNode.getText();
      vi.setDisplay(display);
    }
    Node useNode = item.selectSingleNode("./bus:use");
    if (useNode != null)
    {
      String use = useNode.getText();
      vi.setUse(use);
    }
      Node inlcusiveNode = item.selectSingleNode("./bus:inclusive");
      if (inlcusiveNode != null)
      {
        String inclusive = inlcusiveNode.getText();
        vi.setInclusive("true".equals(inclusive));
      }
    return vi;
  }

  /**
   * Builds the tree recursively: the value child typed bus:simpleParmValueItem becomes this node's
   * value, and each hierarchicalParmValueItem item under subNodes becomes a child in document
   * order. A node without subNodes gets an empty child array, not null.
   */
  private HierarchicalParmValueItem buildHierarchialParmValueItem(Element item)
  {
    HierarchicalParmValueItem hi = new HierarchicalParmValueItem();
    Element value = (Element) item.selectSingleNode("./*[local-name()='value' and @xsi:type='bus:simpleParmValueItem']");
    if (value != null)
    {
      hi.setValue(buildSimpleParmValueItem(value));
    }
    Element subNodes = (Element) item.selectSingleNode("subNodes");
    LinkedList subNodesList = new LinkedList();
    if (subNodes != null)
    {
      List items = subNodes.selectNodes("./*[local-name()='item' and @xsi:type='bus:hierarchicalParmValueItem']");
      for (int itemIdx = 0; itemIdx < items.size(); itemIdx++)
      {
        Element hiElement = (Element) items.get(itemIdx);
        subNodesList.add(buildHierarchialParmValueItem(hiElement));
      }
    }
    HierarchicalParmValueItem[] subNodesArray = new HierarchicalParmValueItem[subNodesList.size()];
    for (int i = 0; i < subNodesList.size(); i++)
    {
      subNodesArray[i] = (HierarchicalParmValueItem) subNodesList.get(i);
    }
    hi.setSubNodes(subNodesArray);
    return hi;
  }

  /**
   * Converts the execution parameters XML into the ParameterValue array sent with runSpecification
   * and wait. Only item elements typed bus:parameterValue are used; each bus:value's item is
   * mapped by its type to the matching ParmValueItem class, and unknown types are skipped. No
   * parameters give an empty array.
   */
  private ParameterValue[] getParamterValues()
  {
    Element busParameters = getExecutionParameters();
    if (busParameters == null)
      return new ParameterValue[0];
    List items = busParameters.selectNodes("item");
    List parameterValues = new LinkedList();
    for (int i = 0; i < items.size(); i++)
    {
      Element item = (Element) items.get(i);
      String type = item.attributeValue("type");
      if ("bus:parameterValue".equals(type))
      {
        ParameterValue pv = new ParameterValue();
        //get name
        Element name = (Element) item.selectSingleNode("./bus:name");
        // A parameterValue item is expected to carry a bus:name child.
        pv.setName(name.getText());
        List values = item.selectNodes("./bus:value");
        LinkedList paramValues = new LinkedList();
        //get values
        for (int valueIdx = 0; valueIdx < values.size(); valueIdx++)
        {
          Element value = (Element) values.get(valueIdx);
          // Only the first item under each value element is read.
          Element busItem = (Element) value.selectSingleNode("item");
          if (busItem != null)
          {
            String valueType = busItem.attributeValue("type");
            if ("bus:simpleParmValueItem".equals(valueType))
            {
              SimpleParmValueItem vi = buildSimpleParmValueItem(busItem);
              paramValues.add(vi);
            }
            else if ("bus:boundRangeParmValueItem".equals(valueType))
            {
              // A bound range takes both ends from the start and end children typed
              // bus:simpleParmValueItem.
              BoundRangeParmValueItem vi = new BoundRangeParmValueItem();
              Element endItem = (Element) busItem.selectSingleNode("./*[local-name()='end' and @xsi:type='bus:simpleParmValueItem']");
              SimpleParmValueItem endVal = buildSimpleParmValueItem(endItem);
              Element startItem = (Element) busItem.selectSingleNode("./*[local-name()='start' and @xsi:type='bus:simpleParmValueItem']");
              SimpleParmValueItem startVal = buildSimpleParmValueItem(startItem);
              vi.setStart(startVal);
              vi.setEnd(endVal);
              paramValues.add(vi);
            }
            else if ("bus:hierarchicalParmValueItem".equals(valueType))
            {
              HierarchicalParmValueItem vi = buildHierarchialParmValueItem(busItem);
              paramValues.add(vi);
            }
            else if ("bus:unboundedEndRangeParmValueItem".equals(valueType))
            {
              // Open-ended ranges set only the side present; a missing start here is simply left
              // unset.
              UnboundedEndRangeParmValueItem vi = new UnboundedEndRangeParmValueItem();
              Element spv = (Element) busItem.selectSingleNode("./*[local-name()='start' and @xsi:type='bus:simpleParmValueItem']");
              if (spv != null)
              {
                SimpleParmValueItem startVal = buildSimpleParmValueItem(spv);
                vi.setStart(startVal);
              }
              paramValues.add(vi);
            }
            else if ("bus:unboundedStartRangeParmValueItem".equals(valueType))
            {
              UnboundedStartRangeParmValueItem vi = new UnboundedStartRangeParmValueItem();
              Element spv = (Element) busItem.selectSingleNode("./*[local-name()='end' and @xsi:type='bus:simpleParmValueItem']");
              if (spv != null)
              {
                SimpleParmValueItem endVal = buildSimpleParmValueItem(spv);
                vi.setEnd(endVal);
              }
              paramValues.add(vi);
            }
          }
        }
        // Values keep the order in which their bus:value elements appear.
        ParmValueItem[] pValues = new ParmValueItem[paramValues.size()];
        for (int vIdx = 0; vIdx < paramValues.size(); vIdx++)
        {
          pValues[vIdx] = (ParmValueItem) paramValues.get(vIdx);
        }
        pv.setValue(pValues);
        parameterValues.add(pv);
      }
    }
    ParameterValue[] array = new ParameterValue[parameterValues.size()];
    for (int i = 0; i < parameterValues.size(); i++)
    {
      array[i] = (ParameterValue) parameterValues.get(i);
    }
    return array;
  }

  /**
   * Builds m_lineageRequest from the request parameters. With a report lineage element from the
   * client, the request is taken from that parsed response once it passes the count checks.
   * Otherwise a new request gets a connection path and one object query per UI query item. Nothing
   * is built when there are no lineage params.
   */
  public void buildLineageRequestFromParameters()
  {
    LineageUIParams linRequest = m_requestParams.getLineageUIParams();
    if (linRequest != null)
    {
      if (m_requestParams.getReportLineageElem() != null)
      {
        if (m_reportLineageResponse == null)
        {
          m_reportLineageResponse = new LineageResponseHelper();
          m_reportLineageResponse.buildFromInstanceElem(m_requestParams.getReportLineageElem());

          boolean bError = false;
          if (m_reportLineageResponse.getQueryResults().size() == 0)
          {
            bError = true;
            MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("RSVP lineage response does NOT contain query results.");
          }
          // Objects must outnumber query results: with 2 query results, 3 or more objects pass and
          // 2 fail.
          if (m_reportLineageResponse.getObjects().size() == 0 || m_reportLineageResponse.getObjects().size() <= m_reportLineageResponse.getQueryResults().size())
          {
            bError = true;
            MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("RSVP lineage response does NOT contain report lineage objects.");
          }
          // Both problems are logged first, then a single missing-parameter exception names
          // lineageResponse.
          if (bError)
          {
            throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "lineageResponse");
          }
        }

        m_lineageRequest = m_reportLineageResponse.getQueryLineageRequest();
        // The query set from the parameters is set on the request taken from the report response;
        // it may be null.
        m_lineageRequest.setQuerySet(m_requestParams.getQuerySetXml());
        m_lineageRequest.dumpToParentElem(null);
      }
      else
      {
        m_lineageRequest = new LineageRequest();
        // Model types 0 and 2 connect by package path; any other type uses the query set when one
        // is given, else the report path.
        if ((linRequest.getModelType() == 0) || (linRequest.getModelType() == 2))
        {
          m_lineageRequest.addConnectionParam(PropEnum.searchPath.getValue(), linRequest.getPackagePath());
        }
        else
        {
          if(m_requestParams.getQuerySetXml() != null)
            m_lineageRequest.setQuerySet(m_requestParams.getQuerySetXml());
          else
            m_lineageRequest.addConnectionParam(PropEnum.searchPath.getValue(), linRequest.getReportPath());
        }
        Vector queryItems = linRequest.getQueryItems();
        for (int i = 0; i < queryItems.size(); i++)
        {
          UIQueryItem uq = (UIQueryItem) queryItems.elementAt(i);
          RequestQuery oq = new RequestQuery();
          // Ids are 1-based positions, so three items get ids 1, 2 and 3.
          oq.setId(String.valueOf(i + 1));
          // An object ID is sent as modelItemRef; without one the item is named by its query and
          // data item names.
          if (uq.getObjectID() != null)
          {
            oq.addParam("modelItemRef", uq.getObjectID());
          }
          else
          {
            oq.addParam("queryName", uq.getQuery());
            oq.addParam("dataItemName", uq.getQueryItem());
          }
          m_lineageRequest.addObjectQuery(oq);
        }
      }
    }
  }

  /**
   * For the five listed names, a non-null value not already starting with BASE64: or CAFS is
   * base64-encoded from UTF-8 and prefixed with BASE64:. Prefixed values pass through, so encoding
   * twice changes nothing; other names are never encoded.
   */
  public String encodeParameter(String paramName, String paramValue)
  {
    if ((("selectioncontext".equals(paramName)) || ("lineagerequest".equals(paramName))
        || ("querySet".equals(paramName)) || ("reportLineage".equals(paramName))
        || ("executionParams".equals(paramName))) && ((paramValue != null) && (!paramValue.startsWith("BASE64:")) && (!paramValue.startsWith("CAFS"))))
    {
      try
      {
        String base64Str = base64.encode(0, paramValue.getBytes("UTF8"));
        paramValue = "BASE64:" + base64Str;
      }
      catch (UnsupportedEncodingException ue)
      {
        throw new RuntimeException(ue);
      }
    }
    return paramValue;
  }

  /**
   * For selectioncontext, lineagerequest, querySet and reportLineage, a value prefixed BASE64: has
   * the 7-character prefix stripped and the rest decoded as UTF-8, e.g. BASE64:xyz decodes xyz.
   * Anything else is returned unchanged.
   */
  public String decodeParameterValue(String paramName, String paramValue)
  {
    String retValue = paramValue;
    if ((("selectioncontext".equals(paramName)) || ("lineagerequest".equals(paramName))
        || ("querySet".equals(paramName)) || ("reportLineage".equals(paramName)))
        && ((paramValue != null) && paramValue.startsWith("BASE64:")))
    {
      String subStr = paramValue.substring(7);
      try
      {
        retValue = new String(base64.decode(0, subStr), "UTF8");
      }
      catch (UnsupportedEncodingException ue)
      {
        throw new RuntimeException(ue);
      }
    }
    return retValue;
  }

  /**
   * Runs one round of the asynchronous lineage conversation. convoField names the parameter
   * holding the previous round's tracking token, and actionField the one that may say cancel.
   * Returns a new token while the service is still working, or null once the response is stored,
   * after a cancel, or when a RemoteException was stored as the fault.
   */
  public String doConversation(String convoField, String actionField)
  {
    MetadataService_PortType port = null;
    try
    {
      Object str = m_request.getParameter(convoField);
      String convo = str != null ? str.toString() : "";
      // convo is never null here, so this is true for any non-empty value.
      boolean hasConvo = !"".equals(convo) && convo != null;

      AsynchReply reply = null;
      port = getMetadataServicePort();
      ParameterValue[] paramValues = getParamterValues();
      Option[] options = getOptions();

      BIBusEnvelope requestEnvelope = (BIBusEnvelope) m_context.getProperty("request.envelope");
      boolean cancelRequested = "cancel".equals(m_request.getParameter(actionField));

      // A resumed round or a cancel starts no new run: reply stays null and control falls through
      // to wait or cancel. Only a first round, with no token and no cancel, sends the
      // specification.
      if (cancelRequested || !(convo.equals("") || convo.equals("null")))
      {
        if(hasConvo)
        {
          // The earlier tracking goes into the header so the following wait or cancel continues
          // the earlier request.
          BiBusHeader header = reconstructBiBusHeader(requestEnvelope, convo);
          Stub stub = (Stub) port;
          stub.setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);
        }
      }
      else
      {
        MetadataServiceLineageSpecification requestSpec = buildLineageSpecification();
        BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(requestEnvelope);
        ((org.apache.axis.client.Stub) port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);
        LogControl.GetInstance().logMDSRVRunSpec(requestEnvelope, requestSpec, paramValues, options);
        reply = port.runSpecification(requestSpec, paramValues, options);
        LogControl.GetInstance().logMDSRVRunSpecReply(requestEnvelope, requestSpec, paramValues, options, reply);
      }

      boolean cancelled = false;
      // Entered with reply null on every resumed or cancel round, or after runSpecification
      // reports working or stillWorking.
      if (reply == null || AsynchReplyStatusEnum.working == reply.getStatus() || AsynchReplyStatusEnum.stillWorking == reply.getStatus())
      {
        if (cancelRequested)
        {
          if(hasConvo)
          {
            // On a resumed round reply is null, so primary is null here.
            AsynchRequest primary = reply != null?reply.getPrimaryRequest():null;
            LogControl.GetInstance().logMDSRVCancel(requestEnvelope);
            port.cancel(primary);
            LogControl.GetInstance().logMDSRVCancelEnd(requestEnvelope);
          }
          cancelled = true;
        }
        else
        {
          AsynchRequest primary = reply != null?reply.getPrimaryRequest():null;

          LogControl.GetInstance().logMDSRVWait(requestEnvelope, primary, paramValues, options);

          // The bibus header from the last response replaces the outgoing header before wait.
          SOAPHeaderElement responseHeader = ((Stub) port).getResponseHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
          if (responseHeader != null)
          {
            ((Stub) port).clearHeaders();
            BiBusHeader bibus = (BiBusHeader) responseHeader.getObjectValue(BiBusHeader.class);
            ((Stub) port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", bibus);
          }
          reply = port.wait(primary, paramValues, options);
          LogControl.GetInstance().logMDSRVWaitReply(requestEnvelope, primary, paramValues, options, reply);
        }
      }

      if (reply == null || AsynchReplyStatusEnum.working == reply.getStatus() || AsynchReplyStatusEnum.stillWorking == reply.getStatus())
      {
        // Still working after wait: the header's tracking is serialized and returned for the next
        // round to send back as convoField; a cancel returns null.
        if (!cancelled)
        {
          Stub stub = (Stub) port;
          SOAPHeaderElement header = stub.getHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
          BiBusHeader bibus = (BiBusHeader) header.getObjectValue(BiBusHeader.class);
          return serializeTracking(bibus);
        }
        return null;
      }

      // Only the first detail is read; it or the first SOAP attachment carries the lineage XML.
      AsynchDetail[] details = reply.getDetails();
      InputStream ds = getResultStream(port, details[0]);

      SAXReader reader = new SAXReader();
      try
      {
        // DOCTYPE declarations and external entities are disabled before the service output is
        // parsed.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        org.dom4j.Document document = reader.read(ds);
        // The root lineageResponse is stored; for model type 2, setLineageResponse first adds
        // report entries to it.
        setLineageResponse((Element) document.selectSingleNode("lineageResponse"));
        return null;
      }
      catch (SAXException e)
      {
        throw new CCLRuntimeException(e, e.getMessage());
      }
    }
    catch (RemoteException e)
    {
      // Remote failures are kept for the fault getters rather than thrown; other exceptions,
      // including wrapped parse errors, propagate as RuntimeException.
      m_soapFault = e;
      return null;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Inverse of serializeTracking: base64-decodes the token, reads one Tracking object through
   * LookAheadObjectInputStream and sets it on a header rebuilt from the request envelope.
   */
  private BiBusHeader reconstructBiBusHeader(BIBusEnvelope requestEnvelope, String convo) throws IOException, ClassNotFoundException
  {
    byte[] decodedValue = base64.decode(0, convo);
    ByteArrayInputStream inStream = new ByteArrayInputStream(decodedValue);
    LookAheadObjectInputStream laoistream = new LookAheadObjectInputStream(inStream);
    Tracking tracking = (Tracking) laoistream.readObject();
    BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(requestEnvelope);
    header.setTracking(tracking);
    return header;
  }

  /**
   * Java-serializes the header's Tracking and base64-encodes it; this is the token doConversation
   * returns and reconstructBiBusHeader reads back.
   */
  private String serializeTracking(BiBusHeader header) throws IOException
  {
    Tracking tracking = header.getTracking();
    ByteArrayOutputStream outArray = new ByteArrayOutputStream();
    ObjectOutputStream outStream = new ObjectOutputStream(outArray);
    outStream.writeObject(tracking);
    outStream.close();
    return base64.encode(0, outArray.toByteArray());
  }

  /**
   * Prefers the first SOAP attachment on the stub, wrapped in a GZIPInputStream when its first
   * Content-Encoding header is gzip. Without attachments the detail is cast to
   * AsynchDetailMIMEAttachment and its data decoded and re-encoded as UTF-8. IO and SOAP errors
   * are rethrown unchecked.
   */
  private InputStream getResultStream(MetadataService_PortType port, AsynchDetail detail)
  {
    try
    {
      Object[] attachments = ((Stub) port).getAttachments();
      final int x2 = 0x3;
      if (attachments.length > 0)
      {
        AttachmentPart attach = (AttachmentPart) attachments[0];
        InputStream is = attach.getDataHandler().getInputStream();
        String[] contentEncodingHeader = attach.getMimeHeader("Content-Encoding");
        if (contentEncodingHeader != null && contentEncodingHeader.length > 0 && contentEncodingHeader[0].equals("gzip"))
        {
          return new GZIPInputStream(is);
        }
        else
        {
          return is;
        }
      }
      else
      {
        String result = new String(((AsynchDetailMIMEAttachment) (Object)detail).getData(), "UTF8");
        return new ByteArrayInputStream(result.getBytes("UTF8"));
      }
    }

    catch (IOException io)
    {
      throw new RuntimeException(io.getMessage(), io);
    }
    catch (SOAPException se)
    {
      throw new RuntimeException(se.getMessage(), se);
    }
  }

  /**
   * Asks for MIME-compressed attachments and sets primaryWaitThreshold to 2; the same array goes
   * to runSpecification and wait.
   */
  private Option[] getOptions()
  {
    AsynchOptionEncoding encoding = new AsynchOptionEncoding();
    encoding.setName(AsynchOptionEnum.attachmentEncoding);
    encoding.setValue(EncodingEnum.MIMECompressed);
    AsynchOptionInt primaryWaitThreshold = new AsynchOptionInt();
    primaryWaitThreshold.setName(AsynchOptionEnum.primaryWaitThreshold);
    primaryWaitThreshold.setValue(2);
    Option[] options = {
        encoding, primaryWaitThreshold};
    return options;
  }

  /**
   * Each call creates a new stub on the internal dispatcher URL with multi-ref serialization off;
   * callers set the bibus header themselves.
   */
  private MetadataService_PortType getMetadataServicePort() throws MalformedURLException, ServiceException
  {
    MetadataService_ServiceLocator serviceLocator = new MetadataService_ServiceLocator();
    MetadataService_PortType port = null;

    String dispatcherURL = m_producer.getInternalDispatcher();
    port = serviceLocator.getmetadataService(new URL(
          dispatcherURL));
    ((Stub) port)._setProperty("sendMultiRefs", Boolean.FALSE);
    return port;
  }

  /**
   * Wraps the serialized lineageRequest element in a Specification; with no request built, the
   * spec is returned without a value.
   */
  private MetadataServiceLineageSpecification buildLineageSpecification()
  {
    MetadataServiceLineageSpecification requestSpec = new MetadataServiceLineageSpecification();
    DocumentFactory fac = new DocumentFactory();
    Element elem = fac.createElement("response");
    if (m_lineageRequest != null)
    {
      m_lineageRequest.dumpToParentElem(elem);
      Element root = (Element) elem.selectSingleNode("lineageRequest");
      String lineageSpec = root.asXML();
      requestSpec.setValue(new Specification(lineageSpec));
    }
    return requestSpec;
  }

  private void setLineageResponse(Element lineageResponse)
  {
    LineageUIParams linRequest = m_requestParams.getLineageUIParams();
    if (linRequest.getModelType() == 2)
    {
      String reportPath = linRequest.getReportPath();
      int idx = reportPath.indexOf("/report[@name='");
      String reportName = reportPath.substring(idx + 15, reportPath.indexOf("']", idx));

      LineageResponse response = new LineageResponse(lineageResponse, this);
      Element packageElm = response.getPackages().get(0);
      Element parentRef = packageElm.addElement("parentRef");
      parentRef.addText(reportPath);

      String owner = LineageResponse.getPropertyValue(packageElm, "owner");

      // The appended object is keyed by the full report path, and its childRef points at the
      // package path.
      Element objElm = lineageResponse.addElement("object");
      objElm.addAttribute("id", reportPath);
      Element typeElm = objElm.addElement("type");
      typeElm.addText("baseReport");

      Element nameElm = objElm.addElement("name");
      nameElm.addText(reportName);

      Element childRefElm = objElm.addElement("childRef");
      childRefElm.addText(linRequest.getPackagePath());

      Element propertyElm = objElm.addElement("property");
      propertyElm.addText("report");
      propertyElm.addAttribute("name", "objectType");
      propertyElm.addAttribute("displayName", "Type");
      propertyElm.addAttribute("displayValue", "Report");

      Element propertyElm2 = objElm.addElement("property");
      propertyElm2.addText(owner);
      propertyElm2.addAttribute("name", "owner");
      propertyElm2.addAttribute("displayName", "Owner");
    }
    m_elemLineageResponse = lineageResponse;
  }

  /**
   * Returns true when the response has no packages, or when every package grants at least one of
   * the three capabilities below; the loop stops at the first package granting none. Each package
   * costs one content manager query to the configured sdk URL with the caller's header. Failures
   * become CCLRuntimeException.
   */
  private boolean canUserLaunchReportStudio()
  {
    ICCLConfiguration cclConfiguration = m_producer.getConfiguration();
    boolean canLaunch = false;
    try
    {
      LineageResponse response = new LineageResponse(m_elemLineageResponse, this);
      List<Element> elemPackages = response.getPackages();
      if (elemPackages.isEmpty())
        canLaunch = true;
      for (Element elemPackage : elemPackages)
      {
        // Check whether at least 1 of the relevant capabilities is present
        canLaunch = false;
        // canLaunch is reset per package, so a true result from an earlier package cannot carry
        // over.
        String pkgPath = LineageResponse.getPackagePath(elemPackage);
        BIBusEnvelope requestEnvelope = (BIBusEnvelope) m_context.getProperty("request.envelope");
        String cmURL = cclConfiguration.getValue("sdk", true);
        ContentManagerService_ServiceLocator cmServiceLocator = new ContentManagerService_ServiceLocator();
        com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType port = null;
        port = cmServiceLocator.getcontentManagerService(new URL(cmURL));
        BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(requestEnvelope);
        ((org.apache.axis.client.Stub) port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);

        PropEnum[] properties = new PropEnum[2];
        properties[0] = PropEnum.objectClass;
        properties[1] = PropEnum.effectiveUserCapabilities;

        BaseClass[] results = port.query(new SearchPathMultipleObject(pkgPath), properties, new Sort[0], new QueryOptions(EncodingEnum.MIME,
            null, null, null, null, false, null, null));

        // Any one of these capabilities allows launching
        UserCapabilityEnum[] requiredCapabilities = {
            UserCapabilityEnum.canUseReportStudio,
            UserCapabilityEnum.canUseQueryStudio,
            UserCapabilityEnum.canUseAnalysisStudio};

        for (int i = 0; i < results.length; i++)
        {
          BaseClass obj = results[i];
          UserCapabilityEnumArrayProp uceaProp = null;
          // Session objects give userCapabilities and package objects effectiveUserCapabilities;
          // other classes in the reply are ignored. Class names come from each type's XML local
          // part.
          if (obj.getObjectClass().getValue().equals(
              (ClassEnum.fromValue(Session.getTypeDesc().getXmlType().getLocalPart()))))
          {
            uceaProp = ((Session) (Object) obj).getUserCapabilities();
          }
          else if (obj.getObjectClass().getValue().equals((
              ClassEnum.fromValue(_package.getTypeDesc().getXmlType().getLocalPart()))))
          {
            uceaProp = ((_package) obj).getEffectiveUserCapabilities();
          }
          if (uceaProp != null)
          {
            UserCapabilityEnum[] ucE = uceaProp.getValue();
            for (int capIdx = 0; capIdx < ucE.length; capIdx++)
            {
              for (int reqCapIdx = 0; reqCapIdx < requiredCapabilities.length; reqCapIdx++)
              {
                // One matching capability in the reply is enough for this package.
                if (ucE[capIdx].equals(requiredCapabilities[reqCapIdx]))
                  canLaunch = true;
              }
            }
          }
        }
        if (!canLaunch)
          break;
      }
    }
    catch (Exception e)
    {
      throw new CCLRuntimeException(e, e.getMessage());
    }

    return canLaunch;
  }

}

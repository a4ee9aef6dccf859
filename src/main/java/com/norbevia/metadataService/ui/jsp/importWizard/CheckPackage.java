/*
 * Checks whether a named package already exists at a content store location by querying the
 * content manager service. The no-argument entry point reads packageName and packageLocation from
 * the request and delegates to the two-argument check. That check rejects names that hold both
 * quote kinds, builds a search path from the location and the quoted name, and queries through a
 * client that carries a header built from the current request envelope. A remote fault is recorded
 * on the helper, and the result is then reported as not found.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.metadataService.ui.exceptions.UIException;
import com.norbevia.metadataService.ui.jsp.base.BaseHelper;
import com.norbevia.metadataService.ui.util.EncodingUtility;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

/**
 * Checks for package existence.
 * 
 * <p>Must be an instance of <code>BaseHelper</code>. And in fact, 
 * acts mostly like a query helper.
 * 
 */

public class CheckPackage extends BaseHelper{

  /**
   * Creates a client bound to the internal dispatcher URL and attaches a BiBus header built from
   * the current envelope, so the query runs in this request's context. A malformed URL or a
   * locator failure is rethrown as an unchecked exception.
   */
  private ContentManagerService_PortType getCMService()  {
    try  {
      String url = getInternalDispatcher();
      ContentManagerService_ServiceLocator cmServiceLocator = new ContentManagerService_ServiceLocator();
      ContentManagerService_PortType cmService = cmServiceLocator.getcontentManagerService(new java.net.URL(url));
      // initialize the BiBus header based on the current request
      BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(this.getEnvelope()) ;
      ((org.apache.axis.client.Stub) cmService).setHeader("http://developer.norbevia.com/schemas/bibus/3/","biBusHeader", header);
     return cmService;
    } catch (ServiceException se) {
      throw new RuntimeException(se.getMessage(),se);
    } catch (java.net.MalformedURLException mu){
      throw new RuntimeException(mu.getMessage(),mu);
    }  
  }
  
  public boolean checkIfPackageExists(){
    String strPackageLocation = m_request.getParameter("packageLocation");
    String strPackageName     = m_request.getParameter("packageName");
    return checkIfPackageExists(strPackageName,strPackageLocation);
  }
  
  /*
   * check that package name does not contain both
   * double quotes and single quotes
   */
  private void checkPackageNameValidity(String pkgName){
    
    // Both kinds of quote must be present to fail: a"b'c throws UIException, while a"b or a'b
    // passes on to quoting.
    if (pkgName.indexOf("\"") != -1 && pkgName.indexOf("'") != -1) {
        throw new UIException(getMessageWithParams(
            "MSR_SAP_invalidPackageName", pkgName));
    }
  }

  /*
   * checks if the package exists 
   */

  public boolean checkIfPackageExists(String strPackageName, String strPackageLocation){
    
    checkPackageNameValidity(strPackageName);
    
    String strEnquotedPackageName  = EncodingUtility.encloseInQuotes(strPackageName);
    // For example, location L and name N give L/package[@name=<N as quoted by encloseInQuotes>],
    // which matches only direct package children named N.
    String searchPath              = strPackageLocation+"/package[@name="+strEnquotedPackageName+"]";
    boolean packageFound           = false;
    try  {
      
      PropEnum[] propArray = new PropEnum[1];
      propArray[0] = PropEnum.defaultName;
      QueryOptions queryOpts = new QueryOptions();
     
      queryOpts.setPermission("read");
      queryOpts.setSchemaInfo(false);
      queryOpts.setMaxObjects(java.math.BigInteger.valueOf(0));
      queryOpts.setSkipObjects(java.math.BigInteger.valueOf(0));
      queryOpts.setDataEncoding(com.norbevia.developer.schemas.bibus._3.EncodingEnum.base64);
      queryOpts.setMaxDataBytes(java.math.BigInteger.valueOf(0));
      queryOpts.setSkipDataBytes(java.math.BigInteger.valueOf(0));
    
      
      ContentManagerService_PortType cmService = getCMService();
      
      BaseClass[] packages = cmService.query(new SearchPathMultipleObject(searchPath), propArray, null, queryOpts);
      // Any returned object counts as a match, and an empty array means not found.
      packageFound = (packages.length > 0);
    }
    catch (RemoteException re)  {
      // The fault is stored on the helper instead of being thrown, so packageFound keeps its
      // initial false and false is returned.
      super.setFault(re);
    }
    return packageFound;
  }
}

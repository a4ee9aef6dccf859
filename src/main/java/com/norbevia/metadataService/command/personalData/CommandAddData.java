/*
 * Builds a personal data package on top of an existing base model. invokeRequest reads the command
 * element, trims dataset names, and works out the locales and the target package path. It then
 * fills static #TOKEN# templates with the namespace, query subject, data source and relationship
 * XML, writes the model to a temporary file, and publishes it by running a generated script.
 * Instance fields carry state from one step to the next, so the call order in invokeRequest
 * matters: prepareState runs first, then processPersonalDataDefinitions fills the StringBuffers
 * that generateModel splices in. Finally it deletes the session output if the item metadata
 * changed, copies routing hints when a routing server group is present, and puts the new package
 * path into the response envelope.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.OrderEnum;
import com.norbevia.developer.schemas.bibus._3.Output;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.StringArrayProp;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.misc.XMLHelper;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.RequestInvoker;
import com.norbevia.pogo.util.CROneCookie;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
* WHAT: Command entry point.
*/
public final class CommandAddData extends Command
{
    /**
     * Returns true only when the request carries no command element, so the request passes on
     * unhandled. Otherwise it runs every step and returns false. An exception from any step
     * propagates out of this method, so generateResponse is never reached and no response envelope
     * is set.
     */
    @Override
    public boolean invokeRequest(MessageContext mc)
    {
        // Keeps the key in the inherited field, because the command element is taken from it here.
        mCommandKey = new CommandKey(mc);
        Element elmCommand = mCommandKey.getCommandElem();
        if (elmCommand == null)
        {
            return true; // 'true' means continue to MDProvider !!!
        }
        
        // Runs before prepareState because prepareState copies the personalData name attribute
        // into mDatasetName, which later builds the session output search path.
        fixupNamespaceName(elmCommand);
        prepareState(mc, elmCommand);
        // Appends the namespace, data source and relationship XML to the instance buffers that
        // generateModel reads, and closes the relation builder's gateway.
        processPersonalDataDefinitions(elmCommand);

        // The model is built in memory, written to a temporary file, and publishModel deletes that
        // file after use.
        String sModel = generateModel(mc, elmCommand);
        String sModelFilePath = writeBmeModel(mc, sModel);

        String sScript = generateScript();

        publishModel(mc, sModelFilePath, sScript);
        // True when the items sent in the command differ from the metadata stored in the session
        // output, in which case that output is deleted.
        if (  metadataChanged() )
        {
            deletePdSpecInSession();
        }
        
        // The routing server group comes from the request envelope in prepareState; without it the
        // routing hints are not copied.
        if (mRoutingServerGroup != null)
        {
            // Cuts everything from the last "/model" onward, so
            // "~/folder[@name='A']/package[@name='P']/model" becomes
            // "~/folder[@name='A']/package[@name='P']". If "/model" is absent, lastIndexOf gives
            // -1 and replace throws StringIndexOutOfBoundsException.
            StringBuilder sourcePackageSearchPath = new StringBuilder(mBaseModel);
            sourcePackageSearchPath.replace(sourcePackageSearchPath.lastIndexOf(mModelPathElement), sourcePackageSearchPath.length(), "");

            // A null package means the search path matched nothing, which is reported as an
            // invalid search path.
            _package sourcePackage = getPackageFromCM(sourcePackageSearchPath.toString());
            
            if (sourcePackage == null)
            {
              throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_LIN_InvalidCMSearchPath, sourcePackageSearchPath.toString());
            }
            
            StringProp serverGroupProp = sourcePackage.getRoutingServerGroup();
            
            // Java asserts are checked only when assertions are enabled in the JVM; otherwise
            // these two lines have no effect.
            assert(serverGroupProp != null);
            
            String routingServerGroup = serverGroupProp.getValue();
            
            assert(mRoutingServerGroup.equals(routingServerGroup));
            
        
            // getTargetModelPath always ends in "']/model", so stripping the last "/model" leaves
            // the new package's search path.
            StringBuilder externalPackageSearchPath = new StringBuilder(getTargetModelPath());
            externalPackageSearchPath.replace(externalPackageSearchPath.lastIndexOf(mModelPathElement), externalPackageSearchPath.length(), "");
          
            _package externalPackage = getPackageFromCM(externalPackageSearchPath.toString());
            if (externalPackage == null)
            {
              throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_LIN_InvalidCMSearchPath, externalPackageSearchPath.toString());
            }
     
            // The source package's routing hints are written onto the newly published package.
            StringArrayProp packageRoutingHints = sourcePackage.getRoutingHints();
            updateRoutingHintCMPackage(externalPackage, packageRoutingHints);
        }
        // Runs only after publishing succeeded, so the returned path names a package that was
        // published.
        generateResponse(mc);

        // The command was fully handled here, so processing stops.
        return false;
    }

    /**
     * Remove leading/trailing blanks in the namespace (i.e. dataset) collection.
     * Remove leading/trailing blanks in the namespaceID and in the external ID (i.e containerID)
     * @param elmCommand The command element.
     */
    private void fixupNamespaceName(Element elmCommand)
    {
        // locate and fix the dataset collection namespace name.
        Element elmName = (Element) elmCommand.selectSingleNode("input/pdCollection/pdSpec/dataSet/name");
        // Without a dataset name, nothing is trimmed, including the personalData name and the
        // containerID.
        if(elmName == null)
        {
            return; // Nothing to do
        }
        String namespaceName = elmName.getText();
        String namespaceNameTrimmed = namespaceName.trim();
        // Returns early when the name needs no trimming, which also leaves the personalData name
        // attribute and the IDs untouched.
        if ( namespaceName.equals(namespaceNameTrimmed) )
        {
            return; // String is already trimmed.
        }
        // quoteReplacement escapes '$' and '\' so the replacement inserts the name literally; for
        // "  Sales " the replacement is "[Sales]".
        String namespaceNameTrimBrackets=Matcher.quoteReplacement("["+  namespaceNameTrimmed+ "]");
        elmName.setText(namespaceNameTrimmed);
        
        //create search string with white space
        String regex =  "\\[\\s*"+Pattern.quote(namespaceNameTrimmed)+ "\\s*\\]";
        Pattern p =  Pattern.compile(regex);
        
        // Next check the personalData node and then the item element
        // container id.
        Element elmPersonalData = (Element) elmCommand.selectSingleNode("input/pdCollection/pdSpec/personalData");
        if ( elmPersonalData!=null)
        {
            // dom4j's attributeValue returns null for a missing attribute, so a personalData
            // element without "name" or "ID" ends in a NullPointerException here or in the
            // matcher.
            String name = elmPersonalData.attributeValue("name");
            name = name.trim();
            elmPersonalData.addAttribute("name",name);
            
            String id = elmPersonalData.attributeValue("ID");
            Matcher m =  p.matcher(id);
            id= m.replaceAll(namespaceNameTrimBrackets);
            elmPersonalData.addAttribute("ID",id);
        }        
        // Every item ID that holds the bracketed dataset name with blanks is rewritten the same
        // way.
        List<?> listPersonalDataItems = elmCommand.selectNodes("input/pdCollection/pdSpec/personalData/item");
        for (Iterator<?> it = listPersonalDataItems.iterator(); it.hasNext();)
        {
            Element elmItem = (Element) it.next();
            String name = elmItem.attributeValue("ID");
            Matcher m =  p.matcher(name);
            name= m.replaceAll(namespaceNameTrimBrackets);
            elmItem.addAttribute("ID",name);
        }
        
        // The containerID is looked up directly under the command element, not inside pdSpec.
        Element elmCntID = (Element) elmCommand.selectSingleNode("containerID");
        if(elmCntID!=null)
        {
            String containerID = elmCntID.getText();
            
            Matcher m =  p.matcher(containerID);
            containerID= m.replaceAll(namespaceNameTrimBrackets);
            elmCntID.setText(containerID);
        }
    }

    /**
     * Build the response holding the search path of the generated personal package.
     * @param mc The message context.
     */
    void generateResponse(MessageContext mc)
    {
        // For path "~/folder[@name='My Folders']" and name "Sales", the result is
        // "~/folder[@name='My Folders']/package[@name="Sales"]"; for a name containing a double
        // quote, apostrophes are used instead.
        StringBuffer targetPkgPath = new StringBuffer(mTargetSavePath);
        // quote the package name with a character it does not contain
        String packageNameSeparator = mTargetSaveName.contains("\"") ? "'" : "\"";
        targetPkgPath.append("/package[@name=");
        targetPkgPath.append(packageNameSeparator);
        targetPkgPath.append(mTargetSaveName);
        targetPkgPath.append(packageNameSeparator);
        targetPkgPath.append("]");

        DocumentFactory fac = new DocumentFactory();
        Element elmResponse = fac.createElement("output");
        elmResponse.addElement("personalPackagePath").addText(targetPkgPath.toString());

        // The SOAP response goes back to the caller through the "response.envelope" property of
        // the message context.
        BIBusEnvelope soapResponse = new BIBusEnvelope();
        soapResponse.getBody().add(elmResponse);
        mc.setProperty("response.envelope", soapResponse);
    }
    
    /**
     * Extract request state and pre-process the command.<br>
     * <i>Things done:</i><ul>
     * <li>determine session locale (as in Contextual ribbon retrieval)
     * <li>determine the target package path and name
     * <li>load and parse the base metadata model
     * <li>determine the default design locale of the base metadata model (with the
     * session locale as a guide).
     * <li>collect the metadata of the personal data items</ul>
     */
    void prepareState(MessageContext mc, Element elmCommand)
    {
        BIBusEnvelope soapRequest = (BIBusEnvelope) mc.getProperty("request.envelope");

        // Extract and parse the CRN cookie
        String cookieString = soapRequest.getCookieValue("CRN");
        // The cookie is parsed only when present; without it the locale falls through to the user
        // preference header.
        CROneCookie aCookie = (cookieString == null) ? null : new CROneCookie(cookieString);
        
        // Stored here and tested in invokeRequest to decide whether routing hints are copied.
        mRoutingServerGroup = soapRequest.getRoutingServerGroup();
        if ( aCookie != null )
        {
            // Get locale from Cookie
            mReqContentLocale = (String) aCookie.getPreferences().get("contentLocale");
        }
        // Fallback order: cookie preference, then the envelope's contentLocale user preference,
        // then "en".
        if (mReqContentLocale == null)
        {
            // locale is set from a different soap header. first we verify if Cookie exists
            mReqContentLocale = soapRequest.getUserPreferenceValue("contentLocale");
        }
        if (mReqContentLocale == null)
        {
            mReqContentLocale = "en";
        }

        // ".//" finds baseModelSearchPath at any depth below the command; generateModel reads it
        // again the same way.
        Element elmModel = (Element) elmCommand.selectSingleNode(".//baseModelSearchPath");
        if ( elmModel != null )
        {
            mBaseModel = elmModel.getText();
        }

        // A missing or empty base model path is a client error, raised before any model is loaded.
        if ( (mBaseModel == null) || (mBaseModel.length() == 0) )
        {
            throw new MDSRVException (MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "pdCollection/baseModelSearchPath");
        }

        // Must follow the mBaseModel check because it parses that path.
        setTargetPackagePath(elmCommand);

        // on the base model ... load it and parse it
        mRelBuilder = new PersonalDataRelationBuilder(soapRequest, mBaseModel);
        mContentLocale = mRelBuilder.getBaseDesignLocale(mReqContentLocale);

        //Create an arrayList of the personal data metadata(name, type).

       Element elmPersonalData = (Element) elmCommand.selectSingleNode("input/pdCollection/pdSpec/personalData");
       // mDatasetName stays null when there is no personalData element; getSessionOutputSearchPath
       // then searches for the text "null".
       if(elmPersonalData !=null)
       {
           mDatasetName = elmPersonalData.attributeValue("name");
           
           List<?> listPersonalDataItems = elmCommand.selectNodes("input/pdCollection/pdSpec/personalData/item");
           if(listPersonalDataItems.size()>0)
           {
               for (Iterator<?> it = listPersonalDataItems.iterator(); it.hasNext();)
               {
                   Element elmItem = (Element) it.next();
                   String name = elmItem.attributeValue("name"); 
                   String datatype = elmItem.attributeValue("datatype"); 
                   String precision = elmItem.attributeValue("precision"); 
                   String scale = elmItem.attributeValue("scale");
                   // Each row holds name, datatype, precision and scale in that order, with null
                   // for missing attributes; metadataChanged relies on datatype being at index 1.
                   ArrayList<String> itemInfo= new ArrayList<String>();
                   itemInfo.add(name);
                   itemInfo.add(datatype);
                   itemInfo.add(precision);
                   itemInfo.add(scale);
                   mMetadataInfo.add(itemInfo);
               }
           }
       }
    }

    /**
     * Validate the names, enforce the governors and generate the BME XML
     * for every PD spec of the command.
     * @param elmCommand The command element.
     */
    void processPersonalDataDefinitions(Element elmCommand)
    {
        // The finally block closes the relation builder's gateway even when validation, the
        // governor check or generation throws.
        try
        {
            // Duplicates are rejected before fixNamespaceCollisions renames anything.
            ensureNameUniqueness(elmCommand);
            fixNamespaceCollisions(elmCommand);

            // The governor limits the number of sources and is consulted only when at least one
            // pdSpec exists.
            List<?> lstSpecs = elmCommand.selectNodes(".//pdSpec");
            if (lstSpecs.size() > 0)
            {
                PersonalDataGovernors myGov = new PersonalDataGovernors(mRelBuilder.getMFWGateway());
                myGov.enforceMaxSources(lstSpecs.size());
            }

            // Base model data source names are used in createPersonalData to rename clashing
            // personal data sources.
            ArrayList<String> baseModelDSNames = mRelBuilder.collectBaseModelDataSourceNames();
            for (int idx = 0; idx < lstSpecs.size(); idx++)
            {
                Element elmSpec = (Element) lstSpecs.get(idx);
                // Each spec appends its namespace, data sources and relationship references to the
                // instance buffers.
                createPersonalData(elmSpec, baseModelDSNames);
            }
        }
        finally
        {
            mRelBuilder.closeGateway();
        }
    }

    /**
     * Make sure that the dataset names and report subject names are unique.
     * @param elmCommand The command element.
     */
    private void ensureNameUniqueness(Element elmCommand)
    {
        // Dataset names and report subject names share one list, so a report subject named like a
        // dataset is also rejected; for example, datasets "A" and "A" fail with "A". The capacity
        // is only a sizing hint.
        List<?> lstNames = elmCommand.selectNodes(".//pdSpec/dataSet/name");
        ArrayList<String> tempList = new ArrayList<String>(lstNames.size() + 2);
        for (int idx = 0; idx < lstNames.size(); idx++)
        {
            String aName = ((Element) lstNames.get(idx)).getTextTrim();
            if (tempList.contains(aName))
            {
                throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_DuplicateSpecName, aName);
            }
            tempList.add(aName);
        }

        List<?> lstRSubjs = elmCommand.selectNodes(".//pdSpec/reportExtract/reportSubject");
        for (int idx = 0; idx < lstRSubjs.size(); idx++)
        {
            // Report subject names are compared untrimmed, while dataset names were trimmed above;
            // comparison is case-sensitive String.equals.
            String aName = ((Element) lstRSubjs.get(idx)).attributeValue("name");
            if (tempList.contains(aName))
            {
                throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_DuplicateSpecName, aName);
            }
            tempList.add(aName);
        }
    }

    /**
     * Rename the root namespace and the dataset names where they collide with
     * namespace names of the base model.
     * @param elmCommand The command element.
     */
    private void fixNamespaceCollisions(Element elmCommand)
    {
        // The root namespace defaults to "Model" and is renamed through makeUnique only when the
        // base model already has a namespace with that name.
        ArrayList<String> namesToCheck = mRelBuilder.collectBaseModelNamespaceNames();
        if (namesToCheck.contains(mRootNamespaceName))
        {
            mRootNamespaceName = MFWStringHelper.makeUnique(mRootNamespaceName, namesToCheck, false);
        }

        List<?> lstNames = elmCommand.selectNodes(".//pdSpec/dataSet/name");
        for (int idx = 0; idx < lstNames.size(); idx++)
        {
            // Renamed dataset names are written back into the command, so createPersonalData and
            // generateModel read the new names.
            String pdsName = ((Element) lstNames.get(idx)).getTextTrim();
            if (namesToCheck.contains(pdsName))
            {
                pdsName = MFWStringHelper.makeUnique(pdsName, namesToCheck, false);
                ((Element) lstNames.get(idx)).setText(pdsName);
            }
        }
    }
    
    /**
     * Determine the package portion of the base searchPath and separate it into a
     * package folder path and a package name. If there was provided a specific
     * target path and name, then verify that this is not identical with the base
     * package.
     * @param elmCommand The Command element.
     */
    private void setTargetPackagePath(Element elmCommand)
    {
        // 0 or -1 means the package step is missing or has no container path before it, both
        // rejected as an invalid base model path.
        int idxStart = mBaseModel.indexOf("/package[@name='");
        if(idxStart <= 0)
        {
            throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_InvalidParameter, mBaseModel, "pdCollection/baseModelSearchPath"); 
        }
        
        // Separate out the package container path and the package name
        String baseModelPkgCont = mBaseModel.substring(0, idxStart);
        // 16 is the length of "/package[@name='". For
        // "~/folder[@name='A']/package[@name='Sales']/model" this gives container
        // "~/folder[@name='A']" and name "Sales". Only apostrophe-quoted package names are
        // recognised.
        int idxEnd = mBaseModel.indexOf("']" , idxStart + 16);
        if(idxEnd <= 0)
        {
            throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_API_InvalidParameter, mBaseModel, "pdCollection/baseModelSearchPath");
        }
        
        String baseModelPkgName = mBaseModel.substring(idxStart + 16, idxEnd);
        

        // Without a targetPath, the package is saved under the user's "My Folders".
        mTargetSavePath = "~/folder[@name='My Folders']";
        Element elmPath = (Element)elmCommand.selectSingleNode(".//pdCollection/targetPath");
        if ( (elmPath != null) && (elmPath.getText() != null) && (elmPath.getText().length() > 0) )
        {
            mTargetSavePath = elmPath.getText();
        }

        // Without a targetName, the base package name is reused, so the target differs from the
        // base only when the folder differs.
        mTargetSaveName = baseModelPkgName;
        Element elmName = (Element)elmCommand.selectSingleNode(".//pdCollection/targetName");
        if ( (elmName != null) && (elmName.getText() != null) && (elmName.getText().length() > 0) )
        {
            mTargetSaveName = elmName.getText();
        }

        // Verify that the new package is not the same as the base package.
        if(  baseModelPkgCont.equals(mTargetSavePath) && baseModelPkgName.equals(mTargetSaveName) )
        {
            throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_PD_InvalidTargetPkgPath, getTargetModelPath());
        }
    }
    
    /**
     * Build the searchPath of the model which should be generated.
     * @return String The search path to model within the package.
     */
    private String getTargetModelPath()
    {
        // For "~/folder[@name='My Folders']" and "Sales" this returns "~/folder[@name='My
        // Folders']/package[@name='Sales']/model".
        StringBuffer outStr = new StringBuffer(mTargetSavePath);
        outStr.append("/package[@name='");
        outStr.append(mTargetSaveName);
        outStr.append("']/model");
        
        return outStr.toString();
    }

    /**
     * Generate a data source connection string for a personal data source.
     * @param pdsName String The name of the data source. This must not be escaped.
     * @param isPersonalData If set, this is a personal data source, else it is a
     * report extract.
     * @return String The generated connection string to access a personal data source.
     */
    private String getPersonalDataConnectionString(String pdsName, boolean isPersonalData)
    {
        try
        {
            // Builds a '#'-delimited expression that is evaluated later. It concatenates the "sdk"
            // configuration entry, the passport, and the URL-encoded model path, with '&' written
            // as "&amp;" because the result is placed inside XML.
            StringBuffer outPath = new StringBuffer("#'' + getConfigurationEntry(\"sdk\") + ");
            outPath.append("'/metadataUIService?pid=xml_dstream&amp;m_passportID=' + CAMPassport() + '&amp;");
            
            // st=s marks personal data and st=r marks a report extract.
            if(isPersonalData)
            {
                outPath.append("st=s&amp;pds=");
            }
            else
            {
                outPath.append("st=r&amp;pds=");
            }
            
            // URL encoding already turns XML-special characters and blanks into escapes (for
            // example "My Data" becomes "My+Data"), which is why the name is passed unescaped.
            outPath.append(URLEncoder.encode(pdsName, "UTF8"));
            outPath.append("&amp;contentLocale=");
            outPath.append(URLEncoder.encode(mReqContentLocale, "UTF8"));
            outPath.append("&amp;model=' + urlencode($modelPath) + ''#");

            return outPath.toString();
        }
        catch(Exception e)
        {
            // The only checked failure here is the encoding name, rethrown unchecked with its
            // message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * Validate a PDSpec and generate the BME XML in the BME model.
     * @param elmSpec The PD spec.
     * @param baseModelDSNames The list of known dataset names which were present in the
     * source (base model).
     */
    private void createPersonalData(Element elmSpec, ArrayList<String> baseModelDSNames)
    {
        // Steps included:
        // * Attach containerID to the spec.
        // * Generate main personal data namespace
        // ** generate query subject for personalData section
        // ** generate query subject for reportExtract section (if present)
        // ** generate data source for personal data
        // ** generate data source for report extract
        // ** generate relationships
        
        String pdsName = ((Element) elmSpec.selectSingleNode("dataSet/name")).getText();
        
        // The namespace ID is built from an empty ID plus the dataset name. It is stored in
        // containerID before elmSpec is serialised below, so the saved pdSpec carries it.
        String namespaceID = MFWCrnIDHelper.addEntryToID("", pdsName);
        Element elmCntID = (Element) elmSpec.selectSingleNode("containerID");
        if(elmCntID == null)
        {
            elmSpec.addElement("containerID").addText(namespaceID);
        }
        else
        {
            elmCntID.setText(namespaceID);
        }
        
        // Each copy of the static template is filled independently; the template itself is never
        // changed.
        String pdNamespace = gTemplatePDNamespace.toString();
        pdNamespace = MFWStringHelper.replaceAll(pdNamespace, "#PDSNAME#", MFWStringHelper.escapeXMLChars(pdsName));
        pdNamespace = MFWStringHelper.replaceAll(pdNamespace, "#LOCALE#", mContentLocale);
        // The whole spec is XML-escaped so it can sit as text inside the "pdSpec" property.
        pdNamespace = MFWStringHelper.replaceAll(pdNamespace, "#PDSPEC#", MFWStringHelper.escapeXMLChars(elmSpec.asXML()));
        
        // construct and generate relationship definitions
        mRelBuilder.makeRelationships(namespaceID, elmSpec);
        
        // makeRelationships must run first: this spec, the relationship references appended below,
        // and the isRelated checks inside createQuerySubject all read its result.
        pdNamespace = MFWStringHelper.replaceAll(pdNamespace, "#RELATIONSHIPS#", mRelBuilder.getRelationshipsSpec());
        
        // The personal data source reuses the dataset name unless the base model already has a
        // data source of that name, in which case makeUnique renames it; the query subject and the
        // data source use the same name.
        String dataSrcName = pdsName;
        if ( baseModelDSNames.contains(dataSrcName) ) 
        {
            dataSrcName = MFWStringHelper.makeUnique(dataSrcName, baseModelDSNames, false);
        }
        // The personalData element is required; without it this line throws a
        // NullPointerException.
        String qsName = elmSpec.element("personalData").attributeValue("name");
        String sQuerySubjects = createQuerySubject(elmSpec, qsName, dataSrcName, "personalData/item");
        String sDataSources = createDataSource(elmSpec, dataSrcName, true);
        // A report extract adds a second query subject and a second data source, named after the
        // report subject and flagged as not personal data.
        if ( elmSpec.element("reportExtract") != null )
        {
            String reportExtName = (((Element) elmSpec.selectSingleNode("reportExtract/reportSubject")).attributeValue("name"));
            dataSrcName = reportExtName;
            if ( baseModelDSNames.contains(dataSrcName) ) 
            {
                dataSrcName = MFWStringHelper.makeUnique(dataSrcName, baseModelDSNames, false);
            }
            sQuerySubjects += createQuerySubject(elmSpec, reportExtName, dataSrcName, "reportExtract/reportSubject/item");
            sDataSources += createDataSource(elmSpec, dataSrcName, false);
        }
        pdNamespace = MFWStringHelper.replaceAll(pdNamespace, "#QUERYSUBJECTS#", sQuerySubjects);
        
        // The fragments accumulate across specs and are inserted by generateModel: namespaces
        // under the root namespace, references in the security view, and sources in dataSources.
        mPersonalDataNamespaces.append(pdNamespace);
        mRelationshipIDs.append(mRelBuilder.getRelationshipRefs());
        mPersonalDataSources.append(sDataSources);
    }
    
    /**
     * Fills the query subject template and appends one query item for each item under xpathItems
     * that is not hidden.
     */
    private String createQuerySubject(Element elmSpec, String nameQuerySubj, String nameDataSrc, String xpathItems)
    {
        String sQuerySubj = gTemplateQSubj.toString();
        sQuerySubj = MFWStringHelper.replaceAll(sQuerySubj, "#LOCALE#", mContentLocale);
        sQuerySubj = MFWStringHelper.replaceAll(sQuerySubj, "#PDQSUBJNAME#", MFWStringHelper.escapeXMLChars(nameQuerySubj));
        String pdsName_esc = MFWStringHelper.escapeXMLChars(nameDataSrc);
        sQuerySubj = MFWStringHelper.replaceAll(sQuerySubj, "#PDSNAME#", pdsName_esc);
        // Inside bracketed references a ']' is doubled; for example, "A]B" becomes
        // "[].[dataSources].[A]]B]".
        sQuerySubj = MFWStringHelper.replaceAll(sQuerySubj, "#PDSNAME_ESC#", pdsName_esc.replaceAll("]", "]]"));
        
        StringBuffer qItems = new StringBuffer();
        String tmplQItem = "";
        List<?> lstItems = elmSpec.selectNodes(xpathItems);
        for(int idx=0; idx < lstItems.size(); idx++)
        {
            Element elm = (Element) lstItems.get(idx);
            String type = elm.attributeValue("datatype");
            boolean qiStrType = false;
            
            // Character types with a precision use the full template. Without one, they use
            // gTemplateQItem2, which has no precision or scale, and qiStrType makes the code skip
            // those placeholders.
            if ( "characterLength16".equals(type) || "characterLength32".equals(type) )
            {
                String precision = elm.attributeValue("precision");

                if  ( (precision!=null) && ( precision.length()!=0 ) ) 
                {
                    // use charComplex
                    tmplQItem = gTemplateQItem.toString();
                }
                else
                {
                    //use charNoLengthy
                    tmplQItem = gTemplateQItem2.toString();
                    qiStrType = true;
                }
            }
            else
            {
                // use complex template
                tmplQItem = gTemplateQItem.toString();
            }
                
                
            
            String sHidden = elm.attributeValue("hidden");
            // Only the exact value "true" hides an item; hidden items produce no query item at
            // all.
            if(sHidden == null || !sHidden.contentEquals("true"))
            {
                String qName = elm.attributeValue("name");
                String qItem = MFWStringHelper.replaceAll(tmplQItem, "#COLNAME#", MFWStringHelper.escapeXMLChars(qName));
                qItem = MFWStringHelper.replaceAll(qItem, "#LOCALE#", mContentLocale);
                
                PersonalDataConvertorHelper.DataTypeInfo dTypeInfo = PersonalDataConvertorHelper.getMFWMapingInfo(elm.attributeValue("datatype"));
                qItem = MFWStringHelper.replaceAll(qItem, "#DATATYPE#", elm.attributeValue("datatype"));
                // Defaults for usage, regular aggregate and semi aggregate, in that order, depend
                // on the data type and on whether the item's ID takes part in a relationship.
                String[] outValues = PersonalDataConvertorHelper.calculateBasicUsageAggregate(dTypeInfo, mRelBuilder.isRelated(elm.attributeValue("ID")));

                String sUsage = elm.attributeValue("usage");
                // Explicit non-empty attributes override each computed default.
                if ( (sUsage == null) || (sUsage.length() == 0) )
                {
                    sUsage = outValues[0];
                }
                String sRegAgg = elm.attributeValue("regularAggregate");
                if ( (sRegAgg == null) || (sRegAgg.length() == 0) )
                {
                    sRegAgg = outValues[1];
                }
                String sSemiAgg = elm.attributeValue("semiAggregate");
                if ( (sSemiAgg == null) || (sSemiAgg.length() == 0) )
                {
                    sSemiAgg = outValues[2];
                }
                qItem = MFWStringHelper.replaceAll(qItem, "#USAGE#", sUsage);
                qItem = MFWStringHelper.replaceAll(qItem, "#REGULARAGGREGATE#", sRegAgg);
                qItem = MFWStringHelper.replaceAll(qItem, "#SEMIAGGREGATE#", sSemiAgg);
                
                // Precision and scale are filled only when the template has those placeholders; an
                // empty attribute takes the type's default.
                if (! qiStrType)
                {
                    String precision = elm.attributeValue("precision");
                    if ( (precision == null) || (precision.length() == 0) )
                    {
                        precision = Integer.toString(dTypeInfo.getDefaultPrecision());
                    }
                    qItem = MFWStringHelper.replaceAll(qItem, "#PRECISION#", precision);
                    
                    String scale = elm.attributeValue("scale");
                    if ( (scale == null) || (scale.length() == 0) )
                    {
                        scale = Integer.toString(dTypeInfo.getDefaultScale());
                    }
                    qItem = MFWStringHelper.replaceAll(qItem, "#SCALE#", scale);
                }
                
                String size = elm.attributeValue("length");
                // A missing length or a value of 0 or less uses the type's default size; for
                // example, "0" gives the default. A non-numeric length throws
                // NumberFormatException.
                if (size == null || 0 >= Integer.parseInt(size))
                    {
                        size = Integer.toString(dTypeInfo.getDefaultSize());
                    }
                qItem = MFWStringHelper.replaceAll(qItem, "#SIZE#", size);
                    
                qItems.append(qItem);
            }
        }
        sQuerySubj = MFWStringHelper.replaceAll(sQuerySubj, "#QUERYITEMS#", qItems.toString());
        
        return sQuerySubj;
    }
    
    /**
     * Builds one data source with custom properties sourceType and sourcePath, plus directAccess
     * when present, and a connection string that streams the data back through the service.
     */
    private String createDataSource(Element elmSpec, String nameDataSrc, boolean isPersonalData)
    {
        String sDataSrc = gTemplateDataSrc.toString();
        sDataSrc = MFWStringHelper.replaceAll(sDataSrc, "#PDSNAME#", MFWStringHelper.escapeXMLChars(nameDataSrc));

        StringBuffer custProps = new StringBuffer();
        // property "sourceType"
        String sPropSrcType = gTemplateCustomProp.toString();
        sPropSrcType = MFWStringHelper.replaceAll(sPropSrcType, "#PROPNAME#", "sourceType");
        sPropSrcType = MFWStringHelper.replaceAll(sPropSrcType, "#PROPVALUE#", (isPersonalData ? "personalData" : "reportExtract"));
        custProps.append(sPropSrcType);
        // property "sourcePath" - the search path (if personal data) or report Search path (if report input)
        String sPropSrcPath = gTemplateCustomProp.toString();
        sPropSrcPath = MFWStringHelper.replaceAll(sPropSrcPath, "#PROPNAME#", "sourcePath");
        // The source path comes from dataSet/sourcePath for personal data and from
        // reportExtract/reportSearchPath otherwise; a missing element throws a
        // NullPointerException.
        sPropSrcPath = MFWStringHelper.replaceAll(sPropSrcPath, "#PROPVALUE#", (isPersonalData ? MFWStringHelper.escapeXMLChars(((Element) elmSpec.selectSingleNode("dataSet/sourcePath")).getTextTrim())
                : MFWStringHelper.escapeXMLChars(((Element) elmSpec.selectSingleNode("reportExtract/reportSearchPath")).getTextTrim())));
        custProps.append(sPropSrcPath);
        // property "directAccess" - access the database tables directly, or use a prepared view/query.
        Element elmAccessDirectly = (Element) elmSpec.selectSingleNode("dataSet/accessDirectly");
        // directAccess is written only when the element exists.
        if ( elmAccessDirectly != null )
        {
            String sPropSrcDirect = gTemplateCustomProp.toString();
            sPropSrcDirect = MFWStringHelper.replaceAll(sPropSrcDirect, "#PROPNAME#", "directAccess");
            sPropSrcDirect = MFWStringHelper.replaceAll(sPropSrcDirect, "#PROPVALUE#", elmAccessDirectly.getTextTrim());
            custProps.append(sPropSrcDirect);
        }
        sDataSrc = MFWStringHelper.replaceAll(sDataSrc, "#CUSTPROPERTIES#", custProps.toString());
        
        sDataSrc = MFWStringHelper.replaceAll(sDataSrc, "#CONNECTIONSTR#", getPersonalDataConnectionString(nameDataSrc, isPersonalData));
        
        return sDataSrc;
    }
    
    /**
     * Must run after processPersonalDataDefinitions, because it splices in the buffers filled
     * there.
     */
    String generateModel(MessageContext mc, Element elmCommand)
    {
        // add a root namespace
        // add a package
        
        Element elmFirstPD = (Element) elmCommand.selectSingleNode(".//pdSpec/dataSet/name");
        // The project is named after the first dataset, or "Proj" when there is none.
        String myProj = (elmFirstPD == null) ? "Proj" : elmFirstPD.getTextTrim();

        String sModel = gTemplateModel.toString();
        sModel = MFWStringHelper.replaceAll(sModel, "#MYPROJ#", MFWStringHelper.escapeXMLChars(myProj));
        sModel = MFWStringHelper.replaceAll(sModel, "#ROOTNAMESPACE#", mRootNamespaceName);
        String mRootNamespaceName_esc=mRootNamespaceName;
        // ']' is doubled for the bracketed root namespace reference in the security view; "Model"
        // stays unchanged.
        sModel = MFWStringHelper.replaceAll(sModel, "#ROOTNAMESPACE_ESC#", mRootNamespaceName_esc.replaceAll("]", "]]"));
        sModel = MFWStringHelper.replaceAll(sModel, "#LOCALE#", mContentLocale);
        // XML-escaped because the path appears both as element text and as an attribute value in
        // the template.
        sModel = MFWStringHelper.replaceAll(sModel, "#BASEMODELPATH#", XMLHelper.escapeXMLCharacters(((Element) elmCommand.selectSingleNode(".//baseModelSearchPath")).getText()));
        sModel = MFWStringHelper.replaceAll(sModel, "#PDNAMESPACES#", mPersonalDataNamespaces.toString());  
        sModel = MFWStringHelper.replaceAll(sModel, "#DATASOURCES#", mPersonalDataSources.toString()); 
        sModel = MFWStringHelper.replaceAll(sModel, "#RELATIONSHIPIDS#", mRelationshipIDs.toString());
        String mTargetSaveName_esc=MFWStringHelper.escapeXMLChars(mTargetSaveName);
        sModel = MFWStringHelper.replaceAll(sModel, "#TARGETPKGNAME#", mTargetSaveName_esc);
        sModel = MFWStringHelper.replaceAll(sModel, "#TARGETPKGNAME_ESC#", mTargetSaveName_esc.replaceAll("]", "]]"));
        // Yields "true" only when the base package's query stack is "queryService".
        String sUseV5 = isPackageConsumedByV5DataServer(mc) ? "true" : "false";
        sModel = MFWStringHelper.replaceAll(sModel, "#USEV5DATASERVER#", "<useV5DataServer>" + sUseV5 + "</useV5DataServer>");
        
        return sModel;
    }

    /**
     * Check how the base package will be consumed.
     * @param mc The message context;
     * @return boolean True if the base package uses the "queryService" query stack, otherwise false
     */
    private boolean isPackageConsumedByV5DataServer(MessageContext mc){
        // Reads the base model's content properties through a content helper that uses the request
        // passport and the design locale.
        BIBusEnvelope soapEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        MFWContentHelper hlprRCI = MFWContentHelper.create(soapEnvelope.getPassportID(), mContentLocale, mContentLocale, soapEnvelope);
        
        MFWRequestContext mfwContext = MakeMFWReqContext(soapEnvelope);
        MFWContentHelper.CMObjectInfo cmObjectInfo = hlprRCI.getCMObjectProperties(mBaseModel, mfwContext);
        
        String qo = cmObjectInfo.getQueryStack();
        // A null or any other query stack gives false.
        boolean isPackageConsumedByV6Server = "queryService".equals(qo);
        
        return isPackageConsumedByV6Server;
    }
    
    final String generateScript()
    {
        // The script is a saved transaction of two actions: it sets the active locale, then
        // publishes the package handle [].[packages].[name] to the target path and name.
        String sScript = gTemplateScript.toString();
        sScript = MFWStringHelper.replaceAll(sScript, "#LOCALE#", mContentLocale);
        sScript = MFWStringHelper.replaceAll(sScript, "#TARGETPKGPATH#", MFWStringHelper.escapeXMLChars(mTargetSavePath));
        String mTargetSaveName_esc = MFWStringHelper.escapeXMLChars(mTargetSaveName);
        sScript = MFWStringHelper.replaceAll(sScript, "#TARGETPKGNAME#", mTargetSaveName_esc);
        sScript = MFWStringHelper.replaceAll(sScript, "#TARGETPKGNAME_ESC#", mTargetSaveName_esc.replaceAll("]", "]]"));
        
        return sScript;
    }
    
    private void publishModel(MessageContext mc, String sModelFilePath, String sScript)
    {
        // Kept outside the try so the finally block can close a model that was opened.
        UpdateMetadataHandler updateHndlr = null;
        
        try
        {
            BIBusEnvelope reqEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
            RequestInvoker reqInvoker = (RequestInvoker) m_fixtures.get(CommandFixtures.MDPROVIDERREQUESTINVOKER);
        
            updateHndlr = new UpdateMetadataHandler(sModelFilePath, reqEnvelope, reqInvoker);
            // The model must be opened from the temporary file before the script runs against it.
            updateHndlr.openCreateModel(false);
            updateHndlr.execute(sScript);
        }
        finally
        {
            // closeModel is called only if the handler was constructed; the temporary file is
            // deleted whether publishing succeeded or failed.
            if (updateHndlr != null)
            {
                updateHndlr.closeModel();
            }
            // Cleanup: delete the temporary model file
            File aFile = new File(sModelFilePath);
            aFile.delete();
        }
    }

    private String writeBmeModel(MessageContext mc, String bmeModel)
    {
        // The file name is the personal data directory plus "/BME", the current time in
        // milliseconds, the cleaned UUID and ".xml", so concurrent requests get distinct files.
        StringBuffer bmeModelPath = new StringBuffer(PersonalDataConvertor.getPersonalDataDirectoryPath());
        bmeModelPath.append("/BME");
        // get unique id for the file
        UUID uuid = UUID.randomUUID();
        String sessionID = uuid.toString();
        bmeModelPath.append(Long.toString(Calendar.getInstance().getTimeInMillis()));
        sessionID = MFWStringHelper.cleanupFileName(sessionID);
        bmeModelPath.append(sessionID);
        
        bmeModelPath.append(".xml");
        
        try
        {
            try (FileOutputStream bmeFile = new FileOutputStream(bmeModelPath.toString()))
            {
                // The model is written as UTF-8, matching the encoding in its XML declaration.
                bmeFile.write(bmeModel.getBytes("UTF8"));
                bmeFile.flush();
                bmeFile.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // Both I/O failures are rethrown unchecked, which aborts the command before
            // publishing.
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (IOException io)
        {
            throw new RuntimeException(io.getMessage(), io);
        }
        return bmeModelPath.toString();
    }
    
    /**
     * Deletes the session output named after the dataset; nothing happens when no search path can
     * be built.
     */
    public void deletePdSpecInSession()
    {
        try
        {
            String searchPath = getSessionOutputSearchPath();
            if (searchPath == null)
            {
                return;
            }
        
            PropEnum[] propArray = {PropEnum.searchPath, PropEnum.defaultName};
        
            Sort[] sortOptions = {new Sort()};
            sortOptions[0].setOrder(OrderEnum.ascending);
            sortOptions[0].setPropName(PropEnum.defaultName);
        
            ContentManagerService_PortType portCM = getContentManagerServicePort();
            // Queries by search path with results sorted by default name, ascending.
            BaseClass[] results = portCM.query(new SearchPathMultipleObject(searchPath), propArray, sortOptions, new QueryOptions());
            
            // Deletion runs only when the first result is an Output; then every returned object is
            // deleted with force set.
            if (results != null && results.length > 0 && results[0] instanceof Output)
            {
                DeleteOptions delOptions = new DeleteOptions();
                delOptions.setForce(true);
                portCM.delete(results, delOptions);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * Compares the command's item rows with the session rows pairwise, stopping at the shorter
     * list, and returns true at the first difference. At index 1 the session type is first mapped
     * to a type name. At the other indexes the values are compared only when both are non-null.
     */
    private boolean metadataChanged()
    {
        // First load the metadata stored in the session
        getMetadataInfoSession();
        // Next check if the info is the same as what is in the GUI
        Iterator<ArrayList<String>> itInfo = mMetadataInfo.iterator();
        // Rows are matched by position, so reordered items count as a change.
        Iterator<ArrayList<String>> itInfoSession = mMetadataInfoSession.iterator();
        while( itInfo.hasNext() && itInfoSession.hasNext()  )
        {
            ArrayList<String> row = itInfo.next();
            ArrayList<String> rowSession = itInfoSession.next();
            Iterator<String> it1 = row.iterator();
            Iterator<String> it2 = rowSession.iterator();
            int counter =0;
            while( it1.hasNext() && it2.hasNext())
            {
                String s1 = it1.next();
                String s2 = it2.next();
                if(counter !=1)
                {
                    if( s1 !=null && s2 !=null && !s1.equals(s2) )
                    {
                        return true;
                    }  
                }
                else
                {   
                     // map database type to norbevia type.
                    PersonalDataConvertorHelper.DataTypeInfo typeInfo = PersonalDataConvertorHelper.getMapingInfo(s2);
                    String typename = typeInfo.getTypeName();
                    if( s1 !=null && !s1.equals(typename) )
                    {
                        return true;
                    } 
                    
                }
                counter++;
            }
        }
        return false;
    }
    
    /**
     * Appends each session item to mMetadataInfoSession, using the same name, type, precision and
     * scale order as mMetadataInfo.
     */
    private void getMetadataInfoSession()
    {
        String info = lookupSourceInSession();
        if(info !=null)
        {
            // The declaration is prepended because the stored content is parsed as a full XML
            // document.
            info = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+info;
            ByteArrayInputStream stContent = new ByteArrayInputStream(info.getBytes(StandardCharsets.UTF_8));
            
            try
            { 
                Reader reader = new InputStreamReader(stContent,"UTF-8");
                InputSource is = new InputSource(reader);
                is.setEncoding("UTF-8");

                SAXReader myParser = new SAXReader();
                // Used to block XXE
                myParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                myParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                myParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document requestDoc = myParser.read(is);
                Element elmRoot = requestDoc.getRootElement();

                // A root element without a metadata child ends in a NullPointerException, which is
                // rethrown as a RuntimeException below.
                Element elmMetadata = elmRoot.element("metadata");
                List<?> listItems = elmMetadata.elements("item");
                for (Iterator<?> it = listItems.iterator(); it.hasNext();)
                {
                    Element elmItem = (Element) it.next();
                    String name = elmItem.attributeValue("name"); 
                    String type = elmItem.attributeValue("type"); 
                    String precision = elmItem.attributeValue("precision"); 
                    String scale = elmItem.attributeValue("scale");
                    ArrayList<String> metadata= new ArrayList<String>();
                    metadata.add(name);
                    metadata.add(type);
                    metadata.add(precision);
                    metadata.add(scale);
                    mMetadataInfoSession.add(metadata);
                } 
            } 
            catch (Exception e)
            {
                throw new RuntimeException(e);
            } 
        }
    }
    
    /**
     * Build the search path of the session output holding the dataset, quoting the
     * dataset name with a character it does not contain.
     * @return String The search path, or null if the name cannot be quoted.
     */
    private String getSessionOutputSearchPath()
    {
        // String.valueOf turns a null name into "null". For "O'Neil" the result is
        // "~~/output[@name="O'Neil"]"; a name with both quote kinds cannot be quoted and gives
        // null.
        String name = String.valueOf(mDatasetName);
        boolean hasApos = name.indexOf('\'') >= 0;
        boolean hasQuot = name.indexOf('"') >= 0;
        if (hasApos && hasQuot)
        {
            return null;
        }
        String quote = hasApos ? "\"" : "'";
        return "~~/output[@name=" + quote + name + quote + "]";
    }

    /**
     * Returns the first matching Output's data, decoded as UTF-8. It returns null when there is no
     * search path, no result, the first result is not an Output, or the Output has no data.
     */
    private String lookupSourceInSession()
    {
        try
        {
            String searchPath = getSessionOutputSearchPath();
            if (searchPath == null)
            {
                return null;
            }
        
            PropEnum[] propArray = {PropEnum.data, PropEnum.name };
            // Data is requested base64-encoded with read permission and without schema info; the
            // returned property holds the decoded bytes.
            QueryOptions queryOpts = new QueryOptions(EncodingEnum.MIME,null,null,null,null,false,null,null);
            queryOpts.setPermission("read");
            queryOpts.setSchemaInfo(false);
            queryOpts.setDataEncoding(EncodingEnum.base64);
            
            ContentManagerService_PortType portCM = getContentManagerServicePort();
            BaseClass[] results = portCM.query(new SearchPathMultipleObject(searchPath), propArray, null, queryOpts);
        
            if(results != null && results.length > 0 && (results[0] instanceof Output))
            {
                Output cmOutput = (Output)results[0];
                Base64BinaryMIMEProp mimeProp = cmOutput.getData();
                if ( mimeProp == null )
                {
                    return null;
                }

                byte[] bytes = mimeProp.getValue();
                return new String(bytes, "UTF8");
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Helper function to update the external package with the routing hints
     * from the source package.
     * @param tPackage The package to be tagged with routing hints.
     * @param packageRoutingHints The list (may be empty) of the routing hints
     */
    private void updateRoutingHintCMPackage(_package tPackage, StringArrayProp packageRoutingHints)
    {
      try
      {
          // A fresh object carries only the store ID, the search path and the routing hints, so
          // the update sends only these properties.
          _package tempCopy = new _package();
          tempCopy.setStoreID(tPackage.getStoreID());
          tempCopy.setRoutingHints(packageRoutingHints);
          tempCopy.setSearchPath(tPackage.getSearchPath());
    
          BaseClass[] objects = new BaseClass[1];
          objects[0] = tempCopy;
      
          UpdateOptions updateOptions = new UpdateOptions();
      
          ContentManagerService_PortType portCM = getContentManagerServicePort();
          portCM.update(objects, updateOptions);
      }
      catch(Exception e)
      {
          throw new RuntimeException(e.getMessage(),e);
      }
    }
        

    // private (instance) attributes
    private String mBaseModel = null;
    /**
     * Request locale from cookie, header or "en"; used in connection strings and as the guide for
     * the design locale.
     */
    private String mReqContentLocale = null;
    /**
     * Base model design locale, used for every #LOCALE# placeholder in the model and script.
     */
    private String mContentLocale = null;
    /**
     * Loaded in prepareState; its gateway is closed at the end of processPersonalDataDefinitions.
     */
    private PersonalDataRelationBuilder mRelBuilder = null;

    // all of these are already escaped!!!
    private StringBuffer mRelationshipIDs = new StringBuffer();
    private StringBuffer mPersonalDataNamespaces = new StringBuffer();
    private StringBuffer mPersonalDataSources = new StringBuffer();

    /**
     * Set by setTargetPackagePath and used in the model, the script, the response and the routing
     * lookup.
     */
    private String mTargetSavePath, mTargetSaveName;

    /**
     * Renamed by fixNamespaceCollisions when the base model already uses "Model".
     */
    private String mRootNamespaceName = "Model";

    /**
     * Rows of name, datatype, precision and scale from the command, in item order.
     */
    private ArrayList<ArrayList<String> > mMetadataInfo = new ArrayList<ArrayList<String> >(); 
    /**
     * Same row layout loaded from the session output by getMetadataInfoSession.
     */
    private ArrayList<ArrayList<String> > mMetadataInfoSession = new ArrayList<ArrayList<String> >(); 
    /**
     * Trimmed personalData name, used to build the session output search path.
     */
    private String mDatasetName;
    /**
     * Suffix stripped from model paths to obtain package search paths.
     */
    private String mModelPathElement = "/model";
    /**
     * Non-null only when the request envelope names a routing server group.
     */
    private String mRoutingServerGroup = null;

    // static template strings and methods
    private static StringBuffer gTemplateModel = null; 
    private static StringBuffer gTemplateScript = null;
    private static StringBuffer gTemplatePDNamespace = null;
    private static StringBuffer gTemplateQSubj = null;
    private static StringBuffer gTemplateQItem = null;
    private static StringBuffer gTemplateQItem2 = null;
        
    private static StringBuffer gTemplateDataSrc = null;
    private static StringBuffer gTemplateCustomProp = null;


    /**
     * Built once when the class is loaded and afterwards only read; each use calls toString on a
     * template and fills the copy.
     */
    static
    {
        // create the basic template strings
        // 1) Personal Data Namespace
        // 2) Query Subject
        // 3) Query Item
        // 4) Script
        // 5) DataSource
        // 6) Custom Property (datasource)

        gTemplatePDNamespace = new StringBuffer();
        // #QUERYSUBJECTS# and #RELATIONSHIPS# sit next to each other, so both fragments become
        // children of the personal data namespace.
        gTemplatePDNamespace.append("<namespace>");
        gTemplatePDNamespace.append("<name locale=\"#LOCALE#\">#PDSNAME#</name>");
        gTemplatePDNamespace.append("<property name=\"pdSpec\">#PDSPEC#</property>");
        gTemplatePDNamespace.append("#QUERYSUBJECTS##RELATIONSHIPS#</namespace>");

        gTemplateQSubj = new StringBuffer();
        gTemplateQSubj.append("<querySubject status=\"valid\">");
        gTemplateQSubj.append("<name locale=\"#LOCALE#\">#PDQSUBJNAME#</name>");
        // The bracketed reference uses the ']'-doubled name, while the SQL table part also uses
        // the plain escaped name in double quotes.
        gTemplateQSubj.append("<definition><dbQuery><sources><dataSourceRef>[].[dataSources].[#PDSNAME_ESC#]</dataSourceRef></sources>");
        gTemplateQSubj.append("<sql type=\"norbevia\">Select <column>*</column>from<table>[#PDSNAME_ESC#].\"#PDSNAME#\"</table></sql>");
        gTemplateQSubj.append("<tableType>table</tableType>");
        gTemplateQSubj.append("</dbQuery></definition><determinants/>");
        gTemplateQSubj.append("#QUERYITEMS#</querySubject>");

        gTemplateDataSrc = new StringBuffer();
        gTemplateDataSrc.append("<dataSource>");
        gTemplateDataSrc.append("<name>#PDSNAME#</name>");
        gTemplateDataSrc.append("#CUSTPROPERTIES#");
        gTemplateDataSrc.append("<queryProcessing>limitedLocal</queryProcessing>");
        gTemplateDataSrc.append("<cmDataSource>#PDSNAME#</cmDataSource>");
        gTemplateDataSrc.append("<type><queryType>relational</queryType><interface>XML</interface></type>");
        // The generated '#'-delimited expression follows the fixed ";LOCAL;XML;validate=on;"
        // prefix.
        gTemplateDataSrc.append("<connectionString>;LOCAL;XML;validate=on;#CONNECTIONSTR#</connectionString>");
        gTemplateDataSrc.append("</dataSource>");

        gTemplateCustomProp = new StringBuffer();
        // Used for every hidden custom property of a data source.
        gTemplateCustomProp.append("<property name=\"#PROPNAME#\" type=\"hidden\">#PROPVALUE#</property>");

        gTemplateModel = new StringBuffer();
        gTemplateModel.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        gTemplateModel.append("<project xmlns=\"http://www.developer.norbevia.com/schemas/bmt/60/2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.developer.norbevia.com/schemas/bmt/60/2 BMTModelSpecification.xsd\">");
        gTemplateModel.append("<name>#MYPROJ#</name>");
        gTemplateModel.append("<locales><locale>#LOCALE#</locale></locales>");
        gTemplateModel.append("<defaultLocale>#LOCALE#</defaultLocale>");
        gTemplateModel.append("<namespace>");
        gTemplateModel.append("<name locale=\"#LOCALE#\">#ROOTNAMESPACE#</name>");
        // The base model path is stored both as a hidden property and as the linked node's
        // connection, so the root namespace links in the base model's first namespace.
        gTemplateModel.append("<property name=\"personalDataBaseModel\" type=\"hidden\">#BASEMODELPATH#</property>");
        gTemplateModel.append("<linkedNode type=\"namespace\">");
        gTemplateModel.append("<source type=\"modelFM\">");
        gTemplateModel.append("<connection name=\"cmSearchPath\" value=\"#BASEMODELPATH#\"/>");
        gTemplateModel.append("</source>");
        gTemplateModel.append("<queryPath value=\"/project/namespace[0]\"/>");
        gTemplateModel.append("</linkedNode>");
        gTemplateModel.append("#PDNAMESPACES#</namespace>");
        gTemplateModel.append("<dataSources>#DATASOURCES#</dataSources>");
        gTemplateModel.append("<parameterMaps/>");
        gTemplateModel.append("<securityViews><securityView>");
        gTemplateModel.append("<name>#TARGETPKGNAME#</name>");
        gTemplateModel.append("<definition><set includeRule=\"include\">");
        // The security view includes the root namespace plus each relationship reference produced
        // for the specs.
        gTemplateModel.append("<refobj>[#ROOTNAMESPACE_ESC#]</refobj>#RELATIONSHIPIDS#</set></definition>");
        gTemplateModel.append("<access/></securityView></securityViews>");
        gTemplateModel.append("<packages><package><name locale=\"#LOCALE#\">#TARGETPKGNAME#</name>");
        gTemplateModel.append("<locales><locale>#LOCALE#</locale></locales>");
        gTemplateModel.append("<definition><viewref>[].[securityViews].[#TARGETPKGNAME_ESC#]</viewref></definition>");
        // #USEV5DATASERVER# is replaced by a complete useV5DataServer element.
        gTemplateModel.append("<adminAccess/>#USEV5DATASERVER#</package></packages></project>");

        // Full query item with precision and scale, used for non-character types and for character
        // types with a precision.
        gTemplateQItem = new StringBuffer();
        gTemplateQItem.append("<queryItem>");
        gTemplateQItem.append("<name locale=\"#LOCALE#\">#COLNAME#</name>");
        gTemplateQItem.append("<externalName>#COLNAME#</externalName>");
        gTemplateQItem.append("<usage>#USAGE#</usage>");
        gTemplateQItem.append("<datatype>#DATATYPE#</datatype>");
        gTemplateQItem.append("<precision>#PRECISION#</precision>");
        gTemplateQItem.append("<scale>#SCALE#</scale>");
		gTemplateQItem.append("<size>#SIZE#</size>");
        gTemplateQItem.append("<nullable>true</nullable>");
        gTemplateQItem.append("<regularAggregate>#REGULARAGGREGATE#</regularAggregate>");
        gTemplateQItem.append("<semiAggregate>#SEMIAGGREGATE#</semiAggregate>");
        gTemplateQItem.append("</queryItem>");
        
        // Query item without precision and scale, used only for character types that have no
        // precision.
        gTemplateQItem2 = new StringBuffer();
        gTemplateQItem2.append("<queryItem>");
        gTemplateQItem2.append("<name locale=\"#LOCALE#\">#COLNAME#</name>");
        gTemplateQItem2.append("<externalName>#COLNAME#</externalName>");
        gTemplateQItem2.append("<usage>#USAGE#</usage>");
        gTemplateQItem2.append("<datatype>#DATATYPE#</datatype>");
        gTemplateQItem2.append("<size>#SIZE#</size>");
        gTemplateQItem2.append("<nullable>true</nullable>");
        gTemplateQItem2.append("<regularAggregate>#REGULARAGGREGATE#</regularAggregate>");
        gTemplateQItem2.append("<semiAggregate>#SEMIAGGREGATE#</semiAggregate>");
        gTemplateQItem2.append("</queryItem>");

        gTemplateScript = new StringBuffer();
        // Publish works on the package by its bracketed handle, with the ']'-doubled name, and
        // uses the XML-escaped target path and name as its text parameters.
        gTemplateScript.append("<transaction saved=\"true\" seq=\"1\">");
        gTemplateScript.append("<action seq=\"1\" type=\"SetActiveLocale\">");
        gTemplateScript.append("<inputparams><param seq=\"1\" type=\"i18nstring\"><value>#LOCALE#</value></param>");
        gTemplateScript.append("</inputparams><domchanges/><result success=\"t\"><outputparams/></result></action>");
        gTemplateScript.append("<action seq=\"2\" type=\"Publish\"><inputparams>");
        gTemplateScript.append("<param seq=\"1\" type=\"handle\"><mappingpath>package</mappingpath>");
        gTemplateScript.append("<value>[].[packages].[#TARGETPKGNAME_ESC#]</value></param>");
        gTemplateScript.append("<param seq=\"2\" type=\"integer\"><value>2</value></param>");
        gTemplateScript.append("<param seq=\"3\" type=\"i18nstring\"><value>#TARGETPKGPATH#</value></param>");
        gTemplateScript.append("<param seq=\"4\" type=\"i18nstring\"><value>#TARGETPKGNAME#</value></param>");
        gTemplateScript.append("<param seq=\"5\" type=\"integer\"><value>1</value></param>");
        gTemplateScript.append("<param seq=\"6\" type=\"integer\"><value>1</value></param>");
        gTemplateScript.append("<param seq=\"7\" type=\"integer\"><value>1</value></param>");
        gTemplateScript.append("<param seq=\"8\" type=\"integer\"><value>0</value></param>");
        gTemplateScript.append("<param seq=\"9\" type=\"i18nstring\"><value></value></param>");
        gTemplateScript.append("<param seq=\"10\" type=\"integer\"><value>1</value></param>");
        gTemplateScript.append("</inputparams><domchanges/><result success=\"t\"><outputparams/></result>");
        gTemplateScript.append("</action></transaction>");

    }
}

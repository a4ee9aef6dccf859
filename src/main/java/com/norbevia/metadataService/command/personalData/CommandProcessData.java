/*
 * Imports an uploaded data file as personal data. doProcessData checks the dataSet input and its
 * file extension, builds PersonalDataGovernors for the optional base model and checks memory and
 * size limits. It then base64-decodes the content and has a PersonalDataConvertor parse it into a
 * dataset element. After the row-count limit is enforced, the convertor saves the data when asked.
 * prepareResponse places a pdSpec description with the convertor's metadata, as escaped text,
 * inside a small HTML page stored on the context. Validation failures are thrown as client
 * MDSRVExceptions and are not caught here.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.cclcfgapi.base64;
import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/*
   <command docLocale="..." name="pdProcessData" requestID="">
      <input>
         <baseModelSearchPath>found model</baseModelSearchPath>
         <dataSet type="personalData">
            <name>Sales Employees</name>
		 	<sourcePath>c:\data\someFile.xls</sourcePath>
            <content>base64 encoded file content</content>
         </dataSet>
      </input>
   </command>

   <html>
     <head>...</head>
     <body>
       <div id="pdSpec">
         (as text)
         <pdSpec>
           <dataSet type="personalData">
             <name>Sales Employees</name>
             <sourcePath>...</sourcePath>
           </dataSet>
           ...
         </pdSpec>
       </div>
     </body>
   </html>
   
 */

public final class CommandProcessData extends Command {
    @Override
    public boolean invokeRequest(MessageContext mc)
    {
        mCommandKey = new CommandKey(mc);
        Element elmCommand = mCommandKey.getCommandElem();
        // True only when there is no command element; any other failure leaves this method as an
        // exception.
        if( elmCommand == null )
            return true;

        // process data
        doProcessData( mc, elmCommand, true);
        return false;
    }
    
    void doProcessData( MessageContext mc, Element elmCommand, boolean bSaveData )
    {
        // get data source
        Element elmDataSrc = (Element)elmCommand.selectSingleNode("input/dataSet");  
        // dataSet and its content are both required, and each is reported with its own
        // missing-parameter path.
        if ( elmDataSrc == null )
            throw new MDSRVException( MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "input/dataSet");
        Element elmContent = (Element)elmDataSrc.selectSingleNode("./content");
        if( elmContent == null )
            throw new MDSRVException( MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "input/dataSet/content");
        
        Element elmBaseModel = (Element)elmCommand.selectSingleNode("input/baseModelSearchPath");  
        // Trimmed; a missing or empty base model selects the default governors below.
        String baseModel = elmBaseModel == null ? null : elmBaseModel.getTextTrim();
        
        // Check valid file types of Excel, Text and CSV
        Element elmSourcePath = (Element)elmCommand.selectSingleNode("input/dataSet/sourcePath");  
        String sourcePath = elmSourcePath == null ? null : elmSourcePath.getTextTrim();
        if( sourcePath != null )
        {
            // The extension runs from the last dot and is compared case-insensitively:
            // "Staff.XLSX" gives ".xlsx" and passes, "staff.pdf" is rejected, and a path without
            // any dot is not checked.
            int dotPos = sourcePath.lastIndexOf('.');
            if( dotPos != -1 )
            {
                String extRaw = sourcePath.substring(dotPos);
                String ext = extRaw.toLowerCase();
                if( !(ext.equals(".csv") || ext.equals(".xml") || ext.equals(".xls")  || ext.equals(".xlsx") || ext.equals(".txt"))) 
                       throw new MDSRVException( MDSRVErrorType.CLIENT,
                                                 MDSRVErrorCode.MSR_PD_WrongFileType, 
                                                 "input/sourcePath");
            }
        }
 
        // Check file size here.
        PersonalDataGovernors myGovernor = null;
        if ( baseModel != null && baseModel.length() > 0 )
        {
            BIBusEnvelope soapRequest = (BIBusEnvelope)mc.getProperty("request.envelope");
            myGovernor = new PersonalDataGovernors(soapRequest,baseModel);
        }
        else
        {
            myGovernor = new PersonalDataGovernors();
        }
        String sEncodedContent = elmContent.getText();
        
        int inLength = sEncodedContent.length();
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Rejects content whose length times ten exceeds 80% of currently free heap: with
        // 100,000,000 bytes free the limit is 80,000,000, so encoded text over 8,000,000
        // characters fails. The check runs before decoding, so the decoded array is never
        // allocated for rejected input.
        if( (inLength * 10) > ((freeMemory / 10)*8))
            throw new MDSRVException( MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_ExceededAvailableFreeMemory);
        // This limit is applied to the base64 text length, not to the decoded byte count.
        myGovernor.enforceMaxDataFileSize(sEncodedContent.length());
        
        //
        // Get the actual content we want to process.
        //
        byte[] decodedValue = base64.decode(0, sEncodedContent );
        ByteArrayInputStream stContent = new ByteArrayInputStream(decodedValue);
        // The name element is required: without it selectSingleNode returns null and getText
        // throws NullPointerException.
        PersonalDataConvertor myConvertor = PersonalDataConvertor.create(elmDataSrc.selectSingleNode("./name").getText(),
                                                                         elmDataSrc.attributeValue("type"),
                                                                         mc,
              null );
        
        // load and parse it
        Element elmDataset = myConvertor.convert(stContent);
        
        // prevent matching too much data
        myGovernor.enforceMaxDataRowCount(elmDataset);
        
        // Saving happens only after the row-count check has returned; with bSaveData false the
        // data is converted and described but not stored.
        if( bSaveData )
            myConvertor.save(mc);
        
        // prepare response
        prepareResponse( mc, elmCommand, myConvertor );  
        return;
    }
    
    private void prepareResponse( MessageContext mc, Element elmCommand, PersonalDataConvertor myConvertor )
    {
        // prepare output
        DocumentFactory fac = new DocumentFactory();
        // Builds a minimal UTF-8 HTML page whose div with id pdSpec carries the spec.
        Element html = fac.createElement("html");
        Element head = html.addElement("head");
        Element meta = head.addElement("meta");
        meta.addAttribute("content","text/html; charset=UTF-8");
        meta.addAttribute("http-equiv","Content-Type");
        Element title = head.addElement("title");
        title.addText("External data response");

        Element body = html.addElement("body");
        Element div = body.addElement("div");
        div.addAttribute("id", "pdSpec");

        // prepare response
        Element respPDSpec = fac.createElement("pdSpec");
        Element respDS = respPDSpec.addElement("dataSet");
        // Re-reads dataSet from the request; doProcessData has already ensured it exists.
        Element elmDataSrc = (Element)elmCommand.selectSingleNode("input/dataSet");  
        respDS.addAttribute("type", elmDataSrc.attributeValue("type"));
        // Only type, name and an optional sourcePath are mirrored into the response dataSet; the
        // content element is not copied, so the file data is not echoed back.
        respDS.add(((Element)elmDataSrc.selectSingleNode("name")).createCopy());
        Element elmRespSourcePath = (Element)elmDataSrc.selectSingleNode("sourcePath");
        if( elmRespSourcePath != null )
            respDS.add(elmRespSourcePath.createCopy());
        // Metadata must be added before respPDSpec is serialized below. The name copied above
        // must exist in the request; sourcePath is copied only when present.
        myConvertor.addMetadata(mc,respPDSpec,"personalData");

        // construct and return response: as part of HTML
        div.addText(respPDSpec.asXML());

        BIBusEnvelope soapResponse = new BIBusEnvelope();
        soapResponse.getBody().add( html);
        mc.setProperty("response.envelope", soapResponse);
        return;
    }

    private CommandKey  mCommandKey;
}

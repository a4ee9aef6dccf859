/*
 * Handles a personal-data lookup. invokeRequest checks that the command carries a non-empty
 * input/modelSearchPath, then getPersonalDataSpecs opens a gateway on that model and fills an
 * "output" element. It first reads the model's personalDataBaseModel property to find the base
 * model, and PersonalDataGovernors adds the used values for that base model. It then parses every
 * stored pdSpec property as XML, stamps it with the ID of its owning object and collects it under
 * pdCollection. The finished element goes into a new envelope stored on the context as
 * "response.envelope".
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/*
   <command name="pdGet">
      <input>
         <modelSearchPath>found model</modelSearchPath>
      </input>
   </command>

<output>
<pdCollection>
<baseModelSearchPath></baseModelSearchPath>
<personalDataSpec>...</personalDataSpec>
...
</pdCollection>
<pdUsed>...</pdUsed>
</output>

   
 */

public class CommandGetData extends Command {
    /**
     * Set anew on every invokeRequest call; it gives access to the command element of the current
     * request.
     */
    private CommandKey mCommandKey;

	@Override
	public boolean invokeRequest(MessageContext mc)
	{
	    mCommandKey = new CommandKey(mc);
	    Element elmCommand = mCommandKey.getCommandElem();
	    // Returns true without a response when the command element, the modelSearchPath element or
	    // its text is missing; false is returned only after a response has been stored.
	    if( elmCommand == null )
	        return true;
	    
		BIBusEnvelope   soapRequest = (BIBusEnvelope)mc.getProperty("request.envelope");
        Element elmModel = (Element)elmCommand.selectSingleNode("input/modelSearchPath"); 
        if( elmModel == null )
            return true;

        String sModelPath = elmModel.getText();
        if( sModelPath == null || sModelPath.length() == 0 )
            return true;
        
        // A fresh DocumentFactory builds a detached root element, and getPersonalDataSpecs appends
        // pdCollection and the used values to it.
        DocumentFactory fac = new DocumentFactory();
        Element     elmResponse = fac.createElement("output");
    
        this.getPersonalDataSpecs(soapRequest, sModelPath, elmResponse);
        
        BIBusEnvelope soapResponse = new BIBusEnvelope();
        soapResponse.getBody().add( elmResponse);
        mc.setProperty("response.envelope", soapResponse);
        
        return false;
    }
    
    void getPersonalDataSpecs( BIBusEnvelope    soapEnvelope,
            String           modelPath,
            Element          elmResponse )
    {
        Element     elmPDs = elmResponse.addElement("pdCollection");

        // Falls back to the requested model when it has no personalDataBaseModel property, so the
        // governors still get a path.
        String baseModel = modelPath;

        // getPDSpecs
        MFWRequestContext myReqContext = MakeMFWReqContext(soapEnvelope);
        
        // The metadata source points at the requested model through its cmSearchPath connection
        // item, so the gateway opened below queries that model.
        MFWMetadataSource myMDSource = MFWMetadataSource.create("modelFM");
        myMDSource.addConnectionItem("cmSearchPath",modelPath);
        MFWGateway myGW = null;

        try
        {
            myGW =  MFWGateway.open("pdGet",
                                    myReqContext,
                                    myMDSource);

            // Added before the query so the element is present, but empty, when the model has no
            // base-model property.
            Element elmBaseModel = elmPDs.addElement("baseModelSearchPath");
            MFWQuerySpec baseQuerySpec = MFWQuerySpec.create("/project/"+
                    "namespace[0]/"+
                    "property[name='personalDataBaseModel']");

            // search
            MFWNodeHandle[] hBase = myGW.query(baseQuerySpec);
            // If several properties match, only the first is used.
            if( hBase.length > 0 )
            {
                baseModel =  myGW.getObjectPropertyValue(hBase[0],MFWModelRes.getInstance().RID__Value);
                elmBaseModel.addText(baseModel);
            }

            // find accumulated values in personal data top namespaces
            // +interpretation information
            PersonalDataGovernors myGovernor = new PersonalDataGovernors( soapEnvelope, baseModel);
            // Used values go directly under elmResponse as a sibling of pdCollection, not inside
            // it.
            myGovernor.addUsedValues(elmResponse);

            // define query to search for personal data
            MFWQuerySpec aQuerySpec = MFWQuerySpec.create("/project/"+
                    "namespace[0]/"+
                    "namespace/"+
                    "property[name='pdSpec']");

            // search
            MFWNodeHandle[] hPDSpecs = myGW.query(aQuerySpec);

            // Each pdSpec property sits in a namespace directly under the first top-level
            // namespace; with no matches, pdCollection holds only baseModelSearchPath.
            for( int idx = 0; idx < hPDSpecs.length; idx++)
            {
                // get property value
                String sPDSpec = myGW.getObjectPropertyValue(hPDSpecs[idx],MFWModelRes.getInstance().RID__Value);
                
                // internalize
                SAXReader           saxReader = new SAXReader();
                
                try
                {
                    // reject DTDs and external entities in the stored spec
                    saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                   
                    StringReader valueReader = new   StringReader ( sPDSpec );

                    Document requestDoc = saxReader.read ( valueReader );

                    // The parsed root element itself becomes the entry added to pdCollection.
                    Element elmPDSpec = requestDoc.getRootElement();

                    // find parent object id to attach it to the extract
                    String sParentID = myGW.getObjectPropertyValue(hPDSpecs[idx].getParent(),MFWModelRes.getInstance().RID_ID);
                    
                    // get the extract element
                    Element elmCntID = (Element)elmPDSpec.selectSingleNode("containerID");
                    // Example: a spec without containerID gets <containerID>parentID</containerID>
                    // appended, and one that has it gets its text replaced, so the value follows
                    // the property's current parent.
                    if( elmCntID == null )
                    {                       
                        // if not exist - create it    
                        elmPDSpec.addElement("containerID").addText(sParentID);
                    }
                    else
                    {
                        // if exists - set parent ID
                        elmCntID.setText(sParentID);
                    }
                    
                    elmPDs.add(elmPDSpec);
                }
                catch (DocumentException e)
                {
                    // A spec that fails to parse aborts the whole request rather than being
                    // skipped; the finally block still closes the gateway.
                    throw new RuntimeException(e); // forward unrecoverable error
                }
                catch (SAXException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }

        finally 
        {
            // myGW stays null if open itself threw, so close is called only on a gateway that was
            // opened.
            if( myGW != null )
            {
                myGW.close();
            }		
        }
    }	
}

/*
 * Returns a query subject filled in with linkable query items. invokeRequest checks for the
 * command, a non-empty input/modelSearchPath and an input/querySubject element.
 * getQuerySubjectSpecs then copies that query subject into an "output" element, and a
 * PersonalDataRelationBuilder opened on the model fills in the copy. The result is stored on the
 * context as "response.envelope".
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/*
   <command name="pdGet">
      <input>
        <modelSearchPath>found model</modelSearchPath>
        <querySubject>found query subject</querySubject>
      </input>
   </command>

<output>
<querySubject>
</querySubject>
</output>
   
 */

public class CommandGetQuerySubjectData extends Command {
    @Override
    public boolean invokeRequest(MessageContext mc)
    {
        mCommandKey = new CommandKey(mc);
        // prepare data
        Element elmCommand = mCommandKey.getCommandElem();
        // Each missing input ends the call with true and no response; false is returned only after
        // the response has been set.
        if( elmCommand == null )
            return true;

        BIBusEnvelope   soapRequest = (BIBusEnvelope)mc.getProperty("request.envelope");
        Element elmModel = (Element)elmCommand.selectSingleNode("input/modelSearchPath");  
        if( elmModel == null )
            return true;

        // check model search path
        String sModelPath = elmModel.getText();
        if( sModelPath == null || sModelPath.length() == 0 )
            return true;
        
        // check query subject presence
        Element elmQsubj = (Element)elmCommand.selectSingleNode("input/querySubject");  
        if( elmQsubj == null )
            return true;

        // prepare output
        DocumentFactory fac = new DocumentFactory();
        Element     elmResponse = fac.createElement("output");

        // process data
        this.getQuerySubjectSpecs(soapRequest, sModelPath, elmQsubj, elmResponse);

        BIBusEnvelope soapResponse = new BIBusEnvelope();
        soapResponse.getBody().add( elmResponse);
        mc.setProperty("response.envelope", soapResponse);
        
        return false;
    }



    void getQuerySubjectSpecs( BIBusEnvelope    soapRequest,
                               String           modelPath,
                               Element          elmQsubj,
                               Element          elmResponse )
                               
    {
        // The builder works on a copy, so the request's own querySubject element is not modified;
        // the copy is attached before it is filled.
        Element outputQsubj = elmQsubj.createCopy();
        elmResponse.add(outputQsubj);
        PersonalDataRelationBuilder builder = new PersonalDataRelationBuilder(soapRequest, modelPath);
        try {
            builder.setLinkableQueryItems(outputQsubj);
        } finally {
            // closeGateway runs even when setLinkableQueryItems throws.
            builder.closeGateway();
        }
    }

    	

    /**
     * Replaced on each invokeRequest call.
     */
    private CommandKey 	mCommandKey;
}

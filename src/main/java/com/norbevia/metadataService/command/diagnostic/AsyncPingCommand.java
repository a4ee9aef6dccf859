/*
 * Answers an asynchronous ping by building an envelope whose body holds an asyncPingResponse
 * element with fixed text and storing it on the message context under "response.envelope". Every
 * other hook does nothing and returns false.
 */
package com.norbevia.metadataService.command.diagnostic;

import com.norbevia.metadataService.command.Command;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.Element;

public class AsyncPingCommand extends Command
{
  public boolean abandonRequest( MessageContext mc ) { return false; }
  public boolean cancelRequest( MessageContext mc ) { return false; }
  public boolean getOutputForRequest(MessageContext mc) { return false; }

  public boolean invokeRequest( MessageContext mc )
  {
    BIBusEnvelope response = new BIBusEnvelope();
    Element responseBody = response.getBody();
    Element responseRoot = responseBody.addElement( "asyncPingResponse");
    responseRoot.addText("Been pinged");
    // The reply travels on the context property rather than in the return value, so the method
    // still returns false after setting it.
    mc.setProperty( "response.envelope", response);

    return false;
  }

  public boolean release() { return false; }
  public boolean releaseRequest( MessageContext mc) { return false; }
  public boolean waitReceivedForRequest( MessageContext mc, AsyncContext asyncContext) { return false; }
}

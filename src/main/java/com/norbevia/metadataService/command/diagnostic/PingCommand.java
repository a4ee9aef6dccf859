/*
 * Answers a synchronous ping. invokeRequest calls execute and stores the envelope it returns on
 * the message context under "response.envelope". execute reads none of its arguments and builds a
 * body holding a pingResponse element with fixed text.
 */
package com.norbevia.metadataService.command.diagnostic;

import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.HashMap;

import org.dom4j.Element;

public class PingCommand extends Command
{
  /**
   * Every lifecycle hook returns false; invokeRequest answers through execute.
   */
  public boolean abandonRequest( MessageContext mc ) { return false; }
  public boolean cancelRequest( MessageContext mc ) { return false; }
  public boolean getOutputForRequest(MessageContext mc) { return false; }
  /**
   * Passing nulls for the request element and service parameters works because execute never reads
   * them.
   */
  public boolean invokeRequest( MessageContext mc ) { mc.setProperty("response.envelope", execute( null, mc, null )); return false; }
  public boolean release() { return false; }
  public boolean releaseRequest( MessageContext mc) { return false; }
  public boolean waitReceivedForRequest( MessageContext mc, AsyncContext asyncContext) { return false; }

  /**
   * The same envelope is produced on every call, so callers that reach execute directly get the
   * identical reply that invokeRequest stores.
   */
  public BIBusEnvelope execute( Element request, MessageContext mc, HashMap<CommandFixtures, Object> serviceParams)
  throws MDSRVException
  {
    BIBusEnvelope response = new BIBusEnvelope();
    Element responseBody = response.getBody();
    // The element name pingResponse tells this reply apart from the asyncPingResponse reply of the
    // asynchronous variant.
    Element responseRoot = responseBody.addElement( "pingResponse");
    responseRoot.addText("Been pinged");

    return response;
  }
}

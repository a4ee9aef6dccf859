/*
 * Forwards each phase of a metadata-provider request either to a connection or, when none is
 * supplied, to a request invoker, and returns whether a fault answer should be sent. invokeRequest
 * must run first, because it loads both fields from the fixtures and every later phase reads
 * m_mdProviderConnection to pick the same path. Without a connection, each phase falls back to
 * mdproviderInvoke, which runs the invoker and turns a faulted context or a Fault element in the
 * response body into a true result.
 */
package com.norbevia.metadataService.command.mdprovider;

import com.norbevia.metadataService.bibusHandler.mdprovider.MDProviderRequestInvoker;
import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class MDProviderCommand extends Command
{
	IConnection m_mdProviderConnection;

	/**
	 * Only refreshed on the invoker path of invokeRequest, so it keeps any earlier value when a
	 * later call goes through the connection.
	 */
	MDProviderRequestInvoker m_requestInvoker;

	@Override
	public boolean abandonRequest(MessageContext mc, AsyncContext ac)
	{
		// Without a connection, the abandon message itself is sent through the invoker.
		return m_mdProviderConnection != null ? 
				m_mdProviderConnection.abandonRequest(mc,ac) : mdproviderInvoke(mc);
	}

	@Override
	public boolean cancelRequest(MessageContext mc, AsyncContext ac)
	{
		return m_mdProviderConnection != null ? 
				m_mdProviderConnection.cancelRequest(mc,ac) : mdproviderInvoke(mc);
	}

	@Override
	public boolean getOutputForRequest(MessageContext mc)
	{
		return m_mdProviderConnection != null ? 
				m_mdProviderConnection.getOutputForRequest(mc) : mdproviderInvoke(mc);
	}

	@Override
	public boolean invokeRequest(MessageContext mc)
	{
		boolean answerWithFault = false;             
		
		// The fixture chooses the path on every call. The connection is kept in the field for the
		// later calls of the conversation and released by release().
		m_mdProviderConnection = (IConnection) m_fixtures.get(CommandFixtures.MDPROVIDERCONNECTION);
		if( m_mdProviderConnection != null)
		{
			// Placed on the context before the call, so code handling this message can reach the
			// connection it went through.
			mc.setProperty("connection", m_mdProviderConnection);
			answerWithFault = m_mdProviderConnection.invokeRequest(mc);                        
		}
		else
		{
			m_requestInvoker = (MDProviderRequestInvoker) m_fixtures.get(CommandFixtures.MDPROVIDERREQUESTINVOKER);	
			answerWithFault = mdproviderInvoke(mc);
		}
		return answerWithFault;
	}

	private boolean mdproviderInvoke(MessageContext mc)
	{
		// Reached when invokeRequest never ran or the fixture held no invoker; false means no
		// fault answer.
		if (m_requestInvoker == null)
		{
			MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("null requestinvoker");
			return false;
		}

		m_requestInvoker.invoke(mc);

		boolean answerWithFault = false;

		if (mc.isFaulted())
		{
			answerWithFault = true;
			
			Fault fault = mc.getFault();
			if (fault != null)
			{
				BIBusEnvelope responseEnvelope;
				// The response envelope is built against the request envelope when one exists;
				// with a null fault the result is still true but no response envelope is set.
				BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
				if(requestEnvelope != null)
				{
					responseEnvelope = (BIBusEnvelope) fault.generateEnvelope(requestEnvelope);
				}
				else
				{
					responseEnvelope = (BIBusEnvelope) fault.generateEnvelope();
				}                            
				mc.setProperty("response.envelope", responseEnvelope);                            
			}
		}
		else
		{
			//check if the response body carries a fault
			BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
			// A missing response counts as a fault even though no Fault object is put on the
			// context.
			if (response == null)
			{
				answerWithFault = true;
				MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("null response");
			}
			else
			{
				Element responseBody = response.getBody();
				List<Node> bodyContent = responseBody.content();
				Element bodyContentElement = null;
				
				// Only the first Element child is examined: text nodes before it are skipped and
				// the loop breaks after it. A body of [whitespace, <Fault>] gives true; [<result>,
				// <Fault>] gives false.
				for( int i =0; !answerWithFault && i < bodyContent.size(); i++ )
				{
					if( bodyContent.get(i) instanceof Element)
					{
						bodyContentElement = (Element)bodyContent.get(i);
						if("Fault".equals(bodyContentElement.getName()))
						{
							answerWithFault = true;
							Fault fault = new Fault( "Error",response  );
							mc.setFault(fault);
						}
						break;
					}
				}					
			}
		}
		
		return answerWithFault;
	}

	@Override
	public boolean release()
	{
		// Without a connection there is nothing to release and false is returned.
		return m_mdProviderConnection != null? m_mdProviderConnection.release() : false;
	}

	@Override
	public boolean releaseRequest(MessageContext mc)
	{
		return  m_mdProviderConnection != null ? 
				m_mdProviderConnection.releaseRequest(mc) : mdproviderInvoke(mc);
	}

	@Override
	public boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac)
	{
		boolean answerWithFault = false;
		
		if(m_mdProviderConnection != null)
		{
			answerWithFault = m_mdProviderConnection.waitReceivedForRequest(mc, ac);
                }
		else
		{                        
			BIBusEnvelope primaryRequestEnvelope = (BIBusEnvelope) ac.getMessageContext().getProperty("request.envelope");
			BIBusEnvelope secondaryRequestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
			
			int processId = primaryRequestEnvelope.getConversationContextProcessID();
			// The invoker runs only when the primary request's process ID is -2 or positive, after
			// copying that ID onto this request; for 0 or -1 nothing is sent and false is
			// returned.
			if(processId == -2 || processId > 0 ) 
			{
				secondaryRequestEnvelope.setConversationContextProcessID(processId); 
				answerWithFault = mdproviderInvoke(mc);
		}
	}              

		return answerWithFault;
	}
}

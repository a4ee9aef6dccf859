package com.norbevia.metadataService.command.lineage;

import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.metadataService.command.api.ser.DomSerializer;
import com.norbevia.metadataService.command.lineage.adapters.request.MfwGatewayFactory;
import com.norbevia.metadataService.command.lineage.adapters.request.ObjectQuery;
import com.norbevia.metadataService.command.lineage.adapters.request.Request;
import com.norbevia.metadataService.command.lineage.adapters.response.ResponseSerializer;
import com.norbevia.metadataService.command.lineage.algorithm.ContextTraversal;
import com.norbevia.metadataService.command.lineage.algorithm.EmbeddedObjectTraversal;
import com.norbevia.metadataService.command.lineage.algorithm.IMfwLineageConnection;
import com.norbevia.metadataService.command.lineage.algorithm.Mediator;
import com.norbevia.metadataService.command.lineage.algorithm.TransformationTraversal;
import com.norbevia.metadataService.command.lineage.api.client.LineageRequest;
import com.norbevia.metadataService.command.lineage.api.client.LineageResponse;
import com.norbevia.metadataService.command.lineage.api.client.QuerySetParser;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObjectQuery;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageResponse;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.logging.ServicePerfMarker;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * <code>LineageCommand</code>
 * Represents the ReportStudio Lineage Command.  Will parse/validate the request
 * and dispatch work to handler classes and build/return a response object.
 *
 */
public class LineageCommand extends Command {
	MfwGatewayFactory m_mfwGatewayFactory = new MfwGatewayFactory();

	/**
	 * Set by each processRequest call to the connection of the element being processed; every
	 * connection opened is kept in m_connections, and release closes them all.
	 */
	IMfwLineageConnection m_connection;
	List<IMfwLineageConnection> m_connections = new ArrayList<IMfwLineageConnection>();

	/**
	 * invokeRequest - Process the request
	 */
	public boolean invokeRequest(MessageContext mc) {

		CommandKey commandKey = new CommandKey(mc);

		Element commandElem = commandKey.getCommandElem();
		String commandElemXml = commandElem.asXML();
		commandElemXml = commandElemXml.trim();

		ServicePerfMarker perfMarker = new ServicePerfMarker(this.getClass().getName()+"invokeRequest: "+ commandElemXml, "BEGIN");

		boolean bFault = false; // false status defaults to valid response
		Element elemOrigLineageRequest = commandElem;

		Element elemLineageRequest = elemOrigLineageRequest;

		LineageRequest m_lineageRequest = new LineageRequest();
		m_lineageRequest.buildFromInstanceElem(elemOrigLineageRequest);

		QuerySetParser m_parserQuerySet = new QuerySetParser(m_lineageRequest);

		/////////
		// Parse Request
		/////////

		//
		// Parse and validate querySet, if one exists.
		//
		List<Element> elemLineageRequests = new ArrayList<Element>();
		if (m_lineageRequest.isUsingQuerySet())
		{
			// The locale is set before parse so the parser sees the request's content locale.
			m_parserQuerySet.setContentLocale(commandKey.getLocale());
			m_parserQuerySet.parse();
			elemLineageRequests = m_parserQuerySet.getModelLineageRequestElems();
		} else
			elemLineageRequests.add(elemOrigLineageRequest);

		//
		// Process each request in orig or querySet expanded request
		//
		/////////
        // Build/return a response object
        /////////
		List<ILineageResponse> iResponses = new ArrayList<ILineageResponse>();
		// With a query set that yields no model object refs, nothing is processed and the reply is
		// the query set's own response with no objects added. Without a query set, the single
		// original element is always processed.
		if (!m_lineageRequest.isUsingQuerySet() || m_parserQuerySet.getModelObjectRefs().size() != 0)
		{
			for(Element elem : elemLineageRequests)
			{
				ILineageResponse resp = processRequest(elem, commandKey);
				iResponses.add(resp);
			}
		}

		//
		// multiple responses are combined as one response response
		//
		Element elemFullResponse;
		// Query-set replies merge every per-model response into the parser's response, in request
		// order.
		if( m_lineageRequest.isUsingQuerySet() ) {
            LineageResponse queryLineageResponse = m_parserQuerySet.getQueryLineageResponse();
            for(ILineageResponse resp: iResponses)
            {
                queryLineageResponse.addObjects(resp);
            }
            elemFullResponse = queryLineageResponse.dumpToParentElem(null);
        } else  {
        	ResponseSerializer responseSerializer =  new ResponseSerializer(new DomSerializer());
			// Only reached without a query set, where the loop above ran once on the original
			// element, so the list holds exactly one response.
			elemFullResponse = (Element) responseSerializer.serialize(iResponses.get(0)).getElemObj();
        }

		BIBusEnvelope soapResponse = new BIBusEnvelope();
		soapResponse.getBody().add(elemFullResponse);
		// The reply goes back through the message context, not through the return value.
		mc.setProperty( "response.envelope", soapResponse );

		// Skipped when any earlier step throws.
		perfMarker.endPerf();

		// Always false here, since bFault is never changed in this method.
		return bFault;
	}

	/**
	 * processRequest - processes one lineageRequest element.  Decomposes that request element into a Request object.
	 */
	private ILineageResponse processRequest(Element elemLineageRequest, CommandKey commandKey) {

		Request request = new Request(elemLineageRequest);

		// Each element gets its own CMQuery over a clone of the bus header, so the incoming header
		// is not shared between requests.
		CMQuery cmQuery = new CMQuery( (Element)commandKey.getRequest().getBIBusHeader().clone(),
				commandKey.getRequestCookie() ) ;

		request.bind(cmQuery, commandKey.getRequest().getPassportID(), m_mfwGatewayFactory, commandKey.getRequestParameterValues(), m_fixtures);

		// Earlier elements' connections stay open in m_connections until release.
		m_connection = (IMfwLineageConnection)request.getConnection();
		m_connections.add(m_connection);

		Mediator mediator = new Mediator( m_connection, new TransformationTraversal(), new ContextTraversal(),  new EmbeddedObjectTraversal()  );

		//
		// Run the primary lineage query
		//
		Collection<ILineageObjectQuery> objectQueryList = request.getObjectQueryList() ;
		Iterator<ILineageObjectQuery> objectQueryListIter = objectQueryList.iterator();
		while (objectQueryListIter.hasNext())
		{
			// Every entry must be an ObjectQuery; any other ILineageObjectQuery type fails this
			// cast.
			ObjectQuery objectQuery = (ObjectQuery)objectQueryListIter.next();
			mediator.runObjectQuery(objectQuery);
		}
		// The mediator gathers the results of all object queries into this one response.
		return mediator.getResponse();
	}

	/**
	 * cancel - cancel this request
	 */
	public void cancel() {
    	release();
    }

	/**
	 * cancelRequest - cancel an in-process request
	 */
	public boolean cancelRequest(MessageContext mc, AsyncContext ac) {
		// Cancelling closes the connections opened so far and reports no fault.
		cancel();
		return false; // no fault
	}


	public boolean release()
    {
		try {
			for( IMfwLineageConnection connection : m_connections )
			{
				connection.close();
			}
			m_connections.clear();
		} catch (Exception e) {
			// Close failures are logged, not rethrown.
			MDSRVLogUtil.getLogUtilInstance().unexpectedHandledException("Error occured when trying to close connections: ", e);
		}
		// Always false, whether or not close succeeded.
		return false;
    }

	public boolean releaseRequest(MessageContext mc)
    {
		return release();
    }
}

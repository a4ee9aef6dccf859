/*
 * Central dispatcher that decides which traversal colleague runs next. The constructor seeds the
 * response with content-store lineage objects, then initializes the three colleagues.
 * runObjectQuery sends each referenced object through context traversal and then transformation
 * traversal. processMfwLineageObj chooses the next colleagues from the originator and from whether
 * the object's id is already in the response. That response is both the returned result and the
 * registry that every duplicate check consults.
 */
package com.norbevia.metadataService.command.lineage.algorithm;

import com.norbevia.metadataService.command.lineage.adapters.request.ObjectQuery;
import com.norbevia.metadataService.command.lineage.adapters.response.CMLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageQuery;
import com.norbevia.metadataService.command.lineage.adapters.response.QueryResult;
import com.norbevia.metadataService.command.lineage.adapters.response.Response;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageResponse;
import com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.logging.ServicePerfMarker;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.Collection;
import java.util.Iterator;

public class Mediator implements IMediatorCallback
{
	MDSRVLogUtil m_logUtil = MDSRVLogUtil.getLogUtilInstance();
	IColleague m_transformationTraversal;
	IColleague m_contextTraversal;
	IColleague m_embeddedFilterTraversal;
	ILineageResponse m_response; 
	LocalizedSchemaValues m_localizedSchemaValues;
	MultilingualPropertyTranslater m_multilingualPropertyTranslater;
	MfwLineageQuery m_objectFactory;
	IMfwLineageConnection m_globalHelpers;

	/**
	 * Colleagues are initialized last because their initialize calls getGlobalHelpers and
	 * getObjectFactory, which need the fields set above.
	 */
	public Mediator (IMfwLineageConnection mdsrvConnection, IColleague transformationTraversal, IColleague contextTraversal, IColleague embeddFilterTraversal)
	{
		m_objectFactory = mdsrvConnection.getLineageObjectFactory();
		m_globalHelpers = mdsrvConnection;
		m_transformationTraversal = transformationTraversal;
		m_contextTraversal = contextTraversal;
		m_embeddedFilterTraversal = embeddFilterTraversal;
		m_response = new Response();
		
		ICMAccess cmAccessStrategy = mdsrvConnection.getCmAccessStrategy();
		ICMAccess cmAccess = cmAccessStrategy;
		// Without an access strategy the response starts with no content-store objects.
		if (cmAccess != null) {
			Collection<ILineageObject> lineageObjects = cmAccessStrategy.getLineageObjects();
			Iterator<ILineageObject> cmLineageObjectsIter = lineageObjects.iterator();
			while (cmLineageObjectsIter.hasNext()) {
				ILineageObject lineageObj = cmLineageObjectsIter.next();
				m_response.addLineageObject(lineageObj);
			}
		}
		
		m_transformationTraversal.initialize(this);
		m_contextTraversal.initialize(this);
		m_embeddedFilterTraversal.initialize(this);
	}
 
	public void runObjectQuery(ObjectQuery oq)
	{
		ServicePerfMarker m_perfMarker = new ServicePerfMarker(getClass().getName() + ".addObjectQuery, id: " + oq.getId(), "ENTER" );
		
		Collection<IMfwLineageObject> referencedObjects = oq.getReferencedObjects();
		Iterator<IMfwLineageObject> referencedObjectsIter = referencedObjects.iterator();
		while (referencedObjectsIter.hasNext())
		{
			IMfwLineageObject lineageObject = referencedObjectsIter.next();
			if (lineageObject == null)
			{
				m_logUtil.unexpectedSituation("ModelLineageQuery.queryObject: null object received!!!");
			}
			else
			{
				// One QueryResult per non-null referenced object, each tagged with the query's id.
				QueryResult queryResult = new QueryResult();
				queryResult.setObjectQuery(oq.getId());
				// Context runs first, so the object is linked into its containment chain and
				// recorded before its transformation sources are traced.
				m_contextTraversal.traverse(lineageObject, this);
				m_transformationTraversal.traverse(lineageObject, this);
                // Stores the object that was passed in, not the value returned by either traverse
                // call.
                queryResult.setLineageObject(lineageObject);
				m_response.addQueryResult(queryResult);
			}
		}
		m_perfMarker.endPerf();
	}
	
	public ILineageResponse getResponse()
	{
		return m_response;
	}

	public IMfwLineageObject getMfwLineageObject(String id)
	{
		// Id lookup in the response, which holds every recorded object; null means the id has not
		// been recorded yet.
		return (IMfwLineageObject)m_response.getLineageObject(id);
	}
	
	public CMLineageObject addCMLineageObject(CMLineageObject lineageObject, IColleague colleague)
	{
		// Added without any check against an existing entry with the same id.
		m_response.addLineageObject(lineageObject);
		return lineageObject;
	}

	public IMfwLineageObject processMfwLineageObj(IMfwLineageObject lineageObject, IColleague originator)
	{
		IMfwLineageObject resultObj = getMfwLineageObject(lineageObject.getId());
		// The empty default means no further traversal, for example for a known object reported
		// again by context traversal.
		IColleague[] colleaguesToInvoke = new IColleague[0];
		if (originator == m_transformationTraversal || originator == m_embeddedFilterTraversal)
		{
			if (resultObj == null)
			{
				resultObj = lineageObject;
				colleaguesToInvoke = new IColleague[] {m_contextTraversal, m_transformationTraversal};
			}
			else
			{
				// A known object that gains its first transformation is traced again, but only
				// through transformation traversal. If it already had one, nothing runs.
				if (resultObj.getTransformation() == null && lineageObject.getTransformation() != null)
				{
					resultObj.setTransformation(lineageObject.getTransformation());
					colleaguesToInvoke = new IColleague[] {m_transformationTraversal};
				}
			}
		}
		else if (originator == m_contextTraversal)
		{
			resultObj = getMfwLineageObject(lineageObject.getId());
			if (resultObj == null)
			{
				resultObj = lineageObject;
				MFWInfo info = resultObj.getNode().getInfo();
				// Query subject references are not added to the response
				if(info.getRID() != MFWModelRes.getInstance().RID_querySubjectRefs)
					m_response.addLineageObject(lineageObject);
				
				// Only newly recorded objects get embedded-filter traversal; a known id from
				// context traversal stops here.
				colleaguesToInvoke = new IColleague[] {m_embeddedFilterTraversal};
			}
		}

		// Runs on the recorded instance when one exists, so colleagues work on the object already
		// in the response.
		invokeColleagues(resultObj, colleaguesToInvoke);
		
		return resultObj;
	}
	
	/**
	 * Calls run in array order and synchronously, so each colleague's recursive work finishes
	 * before the next one starts.
	 */
	private void invokeColleagues(IMfwLineageObject lineageObj, IColleague []colleagues)
	{
		for (int colleaguesIdx = 0; colleaguesIdx < colleagues.length; colleaguesIdx++)
		{
			colleagues[colleaguesIdx].traverse(lineageObj, this);
		}
	}

	public MfwLineageQuery getObjectFactory() {
		return m_objectFactory;
	}
	
	public IMfwLineageConnection getGlobalHelpers() {
		return m_globalHelpers;
	}
}

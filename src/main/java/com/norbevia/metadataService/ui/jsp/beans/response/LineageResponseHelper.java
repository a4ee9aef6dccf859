/*
 * Extends the client-side lineage response so that the parsed model can be built from a response
 * element, rendered as JavaScript object text for the page, split in two, and turned into a
 * follow-up request. buildFromInstanceElem is the entry point. It fills the inherited query result
 * list and object map, and it records the report and package objects together with their paths.
 * The other methods only read those collections through the inherited getters, so they expect the
 * build step to have run first.
 */
package com.norbevia.metadataService.ui.jsp.beans.response;

import com.norbevia.metadataService.command.lineage.api.client.LineageObject;
import com.norbevia.metadataService.command.lineage.api.client.LineageRequest;
import com.norbevia.metadataService.command.lineage.api.client.QuerySetIDHelper;
import com.norbevia.metadataService.command.lineage.api.client.RequestQuery;
import com.norbevia.metadataService.command.lineage.api.client.TransformationSource;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class LineageResponseHelper extends com.norbevia.metadataService.command.lineage.api.client.LineageResponse
{
    /**
     * Set during the build to the last object typed "baseReport". The package field works the same
     * way for objects typed "package".
     */
    private LineageResponseObject    m_ReportObject;
    private LineageResponseObject    m_PackageObject;
	
	@Override
	public void buildFromInstanceElem(Element responseRootElem) 
	{			
		// Walks only the direct children of the root. Any element other than queryResult or object
		// is ignored.
		List childElems = responseRootElem.elements();
		ListIterator childElemsIter = childElems.listIterator();
		
		while(childElemsIter.hasNext() == true) {
			Element currentChildElem = (Element) childElemsIter.next();
			String elemName = currentChildElem.getName();
			
			if(elemName.equals("queryResult") == true) {	
				LineageResponseQuery queryResult = new LineageResponseQuery();
				queryResult.buildFromInstanceElem(currentChildElem);
				addQueryResult(queryResult);
			} else if(elemName.equals("object") == true) {		
				LineageResponseObject lineageObject = new LineageResponseObject();
				lineageObject.buildFromInstanceElem(currentChildElem);
				addObject(lineageObject);
      	  		// getType is called without a null check, so every object element is expected to
      	  		// carry a type.
      	  		if (lineageObject.getType().equals("baseReport"))
      	  		{
      	  			m_ReportObject = lineageObject;
      	  			setReportPath(lineageObject.getId());
      	  		}
      	  		else if (lineageObject.getType().equals("package"))
      	  		{
      	  			m_PackageObject = lineageObject;
      	  			setPackagePath(lineageObject.getId());
      	  		}
			}	
		}
	}
//======================================

   public LineageResponseObject getPackage()
   {
      return m_PackageObject;
   }
//======================================

   public LineageResponseObject getReport()
   {
      return m_ReportObject;
   }
//======================================

   public LineageResponseObject getRoot()
   {
      // Prefers the report and falls back to the package. It is null if the build saw neither.
      return (m_ReportObject != null)? m_ReportObject : m_PackageObject;
   }
//======================================

   public String toJavascript()
   {
   	// Produces text such as {query1:{objRef:'..'},object1:{..}}. Queries are numbered from 1, and
   	// objects are numbered separately from 1 in the map's iteration order.
   	StringBuffer       bufferJS = new StringBuffer(1024000);
      
   	bufferJS.append("{");
   	
   	int nQuery =  1;

   	Collection queryResults = getQueryResults();
   	for (Iterator queries = queryResults.iterator(); queries.hasNext();)
      {
   		LineageResponseQuery lo = (LineageResponseQuery)queries.next();
         bufferJS.append(lo.toJavascript(nQuery++));
         // A query entry gets a comma after it unless it is the last entry overall, while object
         // entries are separated only between items. For example, 2 queries and 1 object give
         // {query1:{..},query2:{..},object1:{..}}.
         if (queries.hasNext() || !getObjects().isEmpty())
         {
            bufferJS.append(",");
         }
      }

      int nObject = 1;
      for (Iterator objects = getObjects().values().iterator(); objects.hasNext();)
      {
      	LineageResponseObject lo = (LineageResponseObject)objects.next();
         bufferJS.append(lo.toJavascript(nObject++));
       	if (objects.hasNext())
       	{
               bufferJS.append(",");
       	}
      }
      bufferJS.append("}");
      return bufferJS.toString();
   }
//======================================
 
   /*
    * split   puts the report and its data items into response1
    *         and all other objects into response2
    */
   public void split(LineageResponseHelper response1, LineageResponseHelper response2)
   {
   	//props regarding the report should be set either one or the other
   	//doesnt matter - put it into both collections
      response1.setReportPath(getReportPath());
      // Both targets get the same report and package paths, but only response1 receives this
      // response's query results.
      response2.setReportPath(getReportPath());
      response1.setPackagePath(getPackagePath());
      response2.setPackagePath(getPackagePath());
      response1.addQueryResults(this);
      
      for (Iterator objects = getObjects().values().iterator(); objects.hasNext();)
      {
      	LineageResponseObject lo = (LineageResponseObject)objects.next();
         String sType = lo.getType();
         // Objects typed baseReport, dataItem or dataItemRef go to response1 and every other type
         // goes to response2, so each object lands in exactly one target. Each object must have a
         // non-null type.
         if (sType.equals("baseReport") ||
        	 sType.equals("dataItem") ||
        	 sType.equals("dataItemRef"))
         {
        	 response1.addObject(lo);
         }
         else
         {
        	   response2.addObject(lo);
         }
      }
   }
//======================================

   public void clear()
   {
      // Empties the query result collection and object map returned by the inherited getters. The
      // report and package fields are not reset.
      getQueryResults().clear();
      getObjects().clear();
   }
//======================================

   public LineageResponseObject getReportObject()
   {
   	LineageResponseObject objReport = null;
      // Scans the map at call time and stops at the first baseReport found. It therefore also sees
      // objects added after the build, such as those placed in a target by split, where the report
      // field stays null.
      for (Iterator objects = getObjects().values().iterator(); objects.hasNext();)
      {
      	LineageResponseObject lo = (LineageResponseObject)objects.next();
         String sType = lo.getType();
         if (sType.equals("baseReport"))
         {
        	 objReport = lo;
        	 break;
         }
      }
      return objReport;
   }
//======================================

   /*
    * validateReportID 
    *         If the report ID is the generic "[Report]", points the parent
    *         reference of each of the report's children at it.
    */
   public void validateReportID()
   {
   	LineageResponseObject objReport = getReportObject();
 
      if (objReport != null)
      {
      	String sReportID = objReport.getId();
         // Only the generic "[Report]" id causes the children's parent references to be rewritten.
         if (sReportID.equals("[Report]"))
         {
            for (Iterator childs = objReport.getChildRefs().iterator(); childs.hasNext(); )
            {
               String   childRef = (String)childs.next();
               // Each child id is looked up in the object map, and that child's parent reference
               // is then overwritten with the report id.
               LineageObject objChild = getObject(childRef);
               
               String sParentRef = objChild.getParentRef();
               objChild.setParentRef(sReportID);
            }
         }
      }
   }


   /*
    * getQueryLineageRequest
    * 		 Collects the data items referenced by the requested objects and
    *         creates a request for their location information
    */
   public LineageRequest getQueryLineageRequest()
   {
       // Every requested id must be present in the object map. Otherwise the situation is logged
       // and a client MissingParameter exception is thrown.
       Collection requestedObjectRefs = getRequestedObjectRefs();
       LineageRequest request = new LineageRequest();
       
       for( Iterator it = requestedObjectRefs.iterator(); it.hasNext(); ) {
           String sObjId = (String)it.next();
           LineageObject lineageObject = getObjects().get(sObjId);
           if( lineageObject == null ) {
               MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("The requested object '" + sObjId + "' not found in the Lineage Response.");
               throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "lineageResponse");
           }

           // A dataItem object gives one query. A reportItem object gives one query per
           // transformation source, using name part 1 as the query name and part 2 as the data
           // item name. All other types add nothing.
           if(lineageObject.getType().equals("dataItem") )
           {
        	   RequestQuery objQuery = createDataItemRequestQuery( request, lineageObject );
        	   request.addObjectQuery(objQuery);
           }
           else if (lineageObject.getType().equals("reportItem"))
           {
        	   // For report item try to locate the reference dataItem
        	   Iterator refs = lineageObject.getTransformation().getTransformationSourceList().iterator();
        	   while (refs.hasNext())
        	   {
        		   TransformationSource trSource = (TransformationSource)refs.next();
        		   String sObjectRef = trSource.getObjectRef();
        		   String[] nameParts = QuerySetIDHelper.parseNameParts(sObjectRef);
        		   RequestQuery objQuery = createDataItemRequestQuery( request, nameParts[1], nameParts[2] );
        	       request.addObjectQuery(objQuery);
        	   }
           }
       }
       
       // Fails the same way when no requested object produced a query, so a returned request
       // always holds at least one query.
       if (request.getObjectQueryList().size() == 0)
       {
           MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("RSVP lineage response does NOT contain referenced data items.");
           throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "lineageResponse");
       }
       
       return request;
   }


   //=================================================================
   private RequestQuery createDataItemRequestQuery( LineageRequest request, LineageObject lineageObject )
   {
	   String sQueryName = "";
	   // The query name is the parent object's name when the parent id is in the map. Otherwise it
	   // is name part 1 of the parent reference itself.
	   LineageObject lineageObjectParent = getObjects().get(lineageObject.getParentRef());
       if (lineageObjectParent != null)
       {
    	   sQueryName = lineageObjectParent.getName();
       }
       else
       {
    	   sQueryName = QuerySetIDHelper.parseNameParts(lineageObject.getParentRef())[1];
       }
       
       RequestQuery objQuery = createDataItemRequestQuery(request, sQueryName, lineageObject.getName());
	   return objQuery;
   }
   
   private RequestQuery createDataItemRequestQuery( LineageRequest request, String sQueryName, String sItemName )
   {
	   RequestQuery objQuery = new RequestQuery();
	   // The id is the list size plus one, read before the caller adds the query, so ids run "1",
	   // "2" and so on as long as each query is added right after creation. For example, with two
	   // queries already listed, the new one gets id "3".
	   objQuery.setId(Integer.toString(request.getObjectQueryList().size()+1));
	   objQuery.addParam("queryName", sQueryName);
	   objQuery.addParam("dataItemName", sItemName);
	   return objQuery;
   }

   
}

/*
 * Parses a lineage request's query set, an XML fragment holding a model path and report queries,
 * into registered query, data item and filter objects, and finds the model objects those items
 * depend on. A constructor turns the request's queries into query results on this object and hands
 * them to a second response. parse() then collects every data item id, builds each query, and
 * walks references from each query result's object ref until it reaches ids that are not
 * registered data items. Those ids are grouped by the owning query's metadata path, and
 * getModelLineageRequests turns each group into one request. getQueryLineageResponse adds the
 * visited items and the referencing filters to the second response. The getters that read parse
 * results need parse to have run.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.lineage.adapters.request.Request;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageQuerySetObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageRequestBase;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageRequestQuery;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.ui.util.DOMUtil;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.parser.V5ExpressionUniqueNameListingParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class QuerySetParser extends LineageResponse
	{
		/**
		 * Prepended to every key passed to getLocalizedString to form the message id.
		 */
		public final static String MSGPREFIX = "MSR_AU" + LocalizedSchemaValues.IDSEPARATOR;
		private static final String EXPRESSIONLOCAL = "expressionLocale";
		private static final String XMLNS = "xmlns";

		private String m_sModelPath;
		private String m_sContentLocale;
		/**
		 * Written as the xmlns attribute of the queries element by buildQuerySetDom.
		 */
		private String m_sXmlns = "http://schemas.example/report/6.0/";
		private Element m_elemOrigLineageRequest;
		/**
		 * The Element constructor fills this default request, the LineageRequest constructor
		 * replaces it, and the Request constructor leaves it empty.
		 */
		private LineageRequest m_lineageRequest = new LineageRequest();
		private Request m_request;
		private String m_sQuerySet;
		/**
		 * Qualified ids of every data item in every query's selection, filled by
		 * enumerateDataItems; the TreeSet keeps them sorted and drops repeats. registerObjectRef
		 * decides whether to keep or qualify a reference by checking this set.
		 */
		private TreeSet<String> m_setDataItemRefs = new TreeSet<String>();
		/**
		 * Queries in registration order, which is the order in which buildQuerySetDom writes them
		 * out.
		 */
		private Collection<ReportQueryObject> m_objectQueries = new LinkedHashSet<ReportQueryObject>();
		/**
		 * Ids reached by the traversal that are not registered data items.
		 */
		private Collection<String> m_modelObjectRefs = new LinkedHashSet<String>();
		/**
		 * Every id visited by findModelObjectRefs; it stops the filter walk from revisiting ids,
		 * and getQueryLineageResponse reads it.
		 */
		private Collection<String> m_traversedObjectRefs = new LinkedHashSet<String>();
		/**
		 * Keyed by object id and filled only through registerDataItem and registerFilter. An id
		 * missing from m_mapDataItems is what the traversal takes as a model object.
		 */
		private Map<String, QuerySetObject> m_mapDataItems = new LinkedHashMap<String, QuerySetObject>();
		private Map<String, QuerySetObject> m_mapFilters = new LinkedHashMap<String, QuerySetObject>();
		/**
		 * Query metadata path mapped to the model object ids found under it, in discovery order;
		 * updateModelObjectRefs does not clear it.
		 */
		private Map<String, ArrayList<String>> m_mapPathModelObjects = new LinkedHashMap<String, ArrayList<String>>();
		private LocalizedSchemaValues m_localizedSchemaValues;
		/**
		 * Separate from this object. It gets the query results in convertRequestToResponse and the
		 * data items and filters in getQueryLineageResponse, while parse adds the query objects to
		 * this object itself.
		 */
		private LineageResponse m_lineageResponse = new LineageResponse();
		private boolean m_bDebug = false;

		public QuerySetParser(Element elemLineageRequest)
		{
			super();

			m_elemOrigLineageRequest = elemLineageRequest;
			// The request model is built from the element before its query set and queries are
			// read.
			m_lineageRequest.buildFromInstanceElem(m_elemOrigLineageRequest);

			convertRequestToResponse(m_lineageRequest);
		}

		public QuerySetParser(LineageRequest lineageRequest)
		{
			super();
			// Keeps an element form of the given request alongside the request.
			m_elemOrigLineageRequest = lineageRequest.dumpToParentElem(null);
			m_lineageRequest = lineageRequest;
			convertRequestToResponse(m_lineageRequest);

		}

		public QuerySetParser(Request request)
		{
			super();
			// This is the only constructor that sets m_request, which isDataItemRequested reads.
			m_request = request;
			convertRequestToResponse(m_request);
		}

		/**
		 * Stores the raw query set string for parse, turns each request query into a query result
		 * on this object, and then passes this object's results to m_lineageResponse.
		 */
		public void convertRequestToResponse(ILineageRequestBase lineageRequest)
		{
			m_sQuerySet = lineageRequest.getQuerySet();

			for (Iterator<ILineageRequestQuery> it = lineageRequest.getRequestQueryList().iterator(); it.hasNext();)
			{
				ILineageRequestQuery requestQuery = it.next();
				addQueryResult(requestQuery.convertToQueryResult());
			}

			m_lineageResponse.addQueryResults(this);
		}

		/**
		 * Stores the query for buildQuerySetDom, then has it register its own child objects.
		 */
		private void registerReportQueryObject(ReportQueryObject objQuery)
		{
			m_objectQueries.add(objQuery);
			objQuery.registerChildObjects();
		}

		public void registerDataItem(QuerySetObject obj)
		{
			// A later object with the same id replaces the earlier one.
			m_mapDataItems.put(obj.getId(), obj);
		}

		public void registerFilter(QuerySetObject obj)
		{
			m_mapFilters.put(obj.getId(), obj);
		}

		public boolean isDataItemRequested(String sQueryName, String sDataItemName)
		{
			return m_request.containsDataItem(sQueryName, sDataItemName);
		}

		/**
		 * To take effect, call this before parse(Element); parse falls back to the
		 * expressionLocale attribute only when no locale is set.
		 */
		public void setContentLocale(String sLocale)
		{
			m_sContentLocale = sLocale;
		}

		/**
		 * Parses the stored query set string as XML and hands it to parse(Element). With m_bDebug
		 * set, it also rebuilds the DOM, dumps both responses, builds the model requests and
		 * prints the model object refs, which fills m_lineageResponse as a side effect.
		 */
		public void parse()
		{
			// Convert the querySet fragment from a string to an Element.
			Element rootQuerySet = DOMUtil.parse(m_sQuerySet);
			parse(rootQuerySet);

			if (m_bDebug)
			{
				buildQuerySetDom();
				dumpToParentElem(null);

				LineageResponse queryLineageResponse = getQueryLineageResponse();
				queryLineageResponse.dumpToParentElem(null);

				getModelLineageRequests();

				Iterator<String> modelRefs = getModelObjectRefs().iterator();
				System.out.println("========================================================");
				System.out.println("Model Object References");
				System.out.println("--------------------------------------------------------");
				while (modelRefs.hasNext())
				{
					String sObjRef = modelRefs.next();
					System.out.println("Object " + sObjRef);
				}
				System.out.println("--------------------------------------------------------");
			}
		}

		public String getModelPath()
		{
			return m_sModelPath;
		}

		public Collection<String> getModelObjectRefs()
		{
			return m_modelObjectRefs;
		}

		/**
		 * Marks the id visited. If the id is not a registered data item, it records it as a model
		 * object and returns true at once. For a data item, it recurses into every reference
		 * except the item itself. Each time a reference leads to a model object, the parent
		 * query's path gets a list, the reference is listed if it is itself a model object, and
		 * the query's detail filters, summary filters and slicer sets are searched under the same
		 * path. For example, an item A that references model object M lists M under A's query
		 * path.
		 */
		private boolean findModelObjectRefs(String sObjRefId)
		{
			m_traversedObjectRefs.add(sObjRefId);
			if (!m_mapDataItems.containsKey(sObjRefId))
			{
				m_modelObjectRefs.add(sObjRefId);
				return true;
			}

			boolean bFound = false;
			QuerySetObject objDataItem = m_mapDataItems.get(sObjRefId);
			for (Iterator<String> refs = objDataItem.getReferencedObjects().iterator(); refs.hasNext();)
			{
				String sRefId = refs.next();
				// Self references are skipped so that an item naming itself does not recurse
				// forever.
				if (sRefId.equals(sObjRefId))
				{
					// reference to self
				}
				else
				{
					boolean bRefFound = findModelObjectRefs(sRefId);
					if (bRefFound)
					{
						bFound = true;
						ReportQueryObject objQuery = objDataItem.getParent();
						
						String metadataPath = objQuery.getMetadataPath();
						// The list must exist before the filters are walked, because the overload
						// appends to it without checking for null.
						if (!m_mapPathModelObjects.containsKey(metadataPath))
						{
							m_mapPathModelObjects.put(metadataPath, new ArrayList<String>());
						}

						// Only direct model references are listed here; a data item reference
						// listed its own model objects under its own query's path during the
						// recursive call.
						if (m_mapDataItems.get(sRefId) == null)
						{
							m_mapPathModelObjects.get(metadataPath).add(sRefId);
						}
						
						// These loops run for every reference that resolves, but the overload
						// searches an id only if it has not been visited yet.
						for (Iterator<QuerySetObject> detailFilters = objQuery.getDetailFilters().iterator(); detailFilters
								.hasNext();)
						{
							ILineageQuerySetObject filter = detailFilters.next();
							findModelObjectRefs(filter, metadataPath);
						}
						
						for (Iterator<QuerySetObject> summaryFilters = objQuery.getSummaryFilters().iterator(); summaryFilters.hasNext();)
						{
							ILineageQuerySetObject filter = summaryFilters.next();
							findModelObjectRefs(filter, metadataPath);
						}

						for (Iterator<QuerySetObject> slicerMemberSets = objQuery.getSlicerMemberSets().iterator(); slicerMemberSets
								.hasNext();)
						{
							ILineageQuerySetObject slicer = slicerMemberSets.next();
							findModelObjectRefs(slicer, metadataPath);
						}

					}
				}
			}

			return bFound;
		}

		/**
		 * Searches each reference of a filter or slicer that has not yet been visited. A reference
		 * that is itself a model object is added under metadataPath; a reference that is a data
		 * item is searched for its own model objects instead. The caller has already created the
		 * list for metadataPath.
		 */
		private void findModelObjectRefs(ILineageQuerySetObject querySetObject, String metadataPath)
		{
			for (Iterator<String> refs = querySetObject.getReferencedObjects().iterator(); refs.hasNext();)
			{
				String sObjRefId = refs.next();
				// A model object the filter or slicer names directly is requested under its query's path.
				if (!isObjectTraversed(sObjRefId) && findModelObjectRefs(sObjRefId) && m_mapDataItems.get(sObjRefId) == null)
				{
					m_mapPathModelObjects.get(metadataPath).add(sObjRefId);
				}
			}
		}

		/**
		 * Gives the same result as m_traversedObjectRefs.contains(sObjRefId).
		 */
		private boolean isObjectTraversed(String sObjRefId)
		{
			for (Iterator<String> it = m_traversedObjectRefs.iterator(); it.hasNext();)
			{
				String sObjectRef = it.next();
				if (sObjectRef.equals(sObjRefId))
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * Restarts the traversal from each query result's object ref, clearing the visited and
		 * model sets first so that ids from a previous call do not remain. This must run after all
		 * queries are registered, because any id missing from m_mapDataItems is taken as a model
		 * object.
		 */
		private void updateModelObjectRefs()
		{
			m_modelObjectRefs.clear();
			m_traversedObjectRefs.clear();

			for (Iterator<QueryResult> it = getQueryResults().iterator(); it.hasNext();)
			{
				QueryResult objectQuery = it.next();
				String sObjRefId = objectQuery.getObjectRef();
				findModelObjectRefs(sObjRefId);
			}

			// An empty result is only logged; parse still completes.
			if (m_modelObjectRefs.size() == 0)
			{
				MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("No model object refs found in the QuerySet.");
			}
		}

		/**
		 * Fills m_setDataItemRefs with the id of every selection item in every query, built from
		 * the query and item names by QuerySetIDHelper.buildItemId. A null root throws a client
		 * invalid-parameter error; a root with no children leaves the set empty.
		 */
		public void enumerateDataItems(Element rootQuerySet)
		{
			if (rootQuerySet == null)
			{
				throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, "querySet");
			}

			m_setDataItemRefs.clear();

			// Iterate through the root children and collect the data items of every query
			for (List<Element> childElems = rootQuerySet.elements(); childElems.size() > 0;)
			{
				ListIterator<Element> childElemsIter = childElems.listIterator();
				while (childElemsIter.hasNext())
				{
					Element currentChildElem = childElemsIter.next();
					String currentChildElemName = currentChildElem.getName();

					if (currentChildElemName.equals("queries"))
					{
						List<Element> childQueries = currentChildElem.elements();
						ListIterator<Element> iterQueries = childQueries.listIterator();
						while (iterQueries.hasNext())
						{
							Element elemQuery = iterQueries.next();
							String sQueryName = elemQuery.attributeValue("name");

							// Each query is expected to have a selection child, and all of that
							// child's children are taken as data items.
							Element elemSelection = elemQuery.element("selection");
							List<Element> childDataItems = elemSelection.elements();
							ListIterator<Element> iterDataItems = childDataItems.listIterator();
							while (iterDataItems.hasNext())
							{
								Element elemDataItem = iterDataItems.next();
								String sDataItemName = elemDataItem.attributeValue("name");
								String sDataItemId = QuerySetIDHelper.buildItemId(sQueryName, sDataItemName, false);
								m_setDataItemRefs.add(sDataItemId);
							}

						}
					}
				}

				break;
			}

			if (m_bDebug)
			{
				System.out.println("========================================================");
				System.out.println(" QuerySet: ALL Data Item Ids");
				System.out.println("--------------------------------------------------------");
				for (Iterator<String> refs = m_setDataItemRefs.iterator(); refs.hasNext();)
				{
					String sObjId = refs.next();
					System.out.println("   Data Item Id: " + sObjId);
				}
			}
		}

		/**
		 * Data item ids are enumerated first because registerObjectRef, which the expression
		 * parsers use, checks references against them. The modelPath element sets the package
		 * path. Each query under queries is built, registered and added to this response as a
		 * lineage object. The model traversal then runs over the complete data item map.
		 */
		public void parse(Element rootQuerySet)
		{
			// Scrape all data item references from the query set
			enumerateDataItems(rootQuerySet);

			if (rootQuerySet == null)
			{
				throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, "querySet");
			}

			if (m_sContentLocale == null)
			{
				m_sContentLocale = rootQuerySet.attributeValue(EXPRESSIONLOCAL);
			}

			// Built only here, so getLocalizedString and getLocalizedValues have nothing to work
			// with before parse.
			m_localizedSchemaValues = new LocalizedSchemaValues(m_sContentLocale);

			// Iterate through the root children of the querySet element
			for (List<Element> childElems = rootQuerySet.elements(); childElems.size() > 0;)
			{
				// Get the querySet content (modelPath, queries)
				ListIterator<Element> childElemsIter = childElems.listIterator();
				while (childElemsIter.hasNext())
				{
					Element currentChildElem = childElemsIter.next();
					String elemName = currentChildElem.getName();

					if (elemName.equals("modelPath"))
					{
						m_sModelPath = currentChildElem.getText();
						
						// The package path is everything before "/model[":
						// "/content/pkg/model[@name='m']" gives "/content/pkg". If the text has no
						// "/model[", indexOf returns -1 and substring throws
						// StringIndexOutOfBoundsException.
						int nModelPart = m_sModelPath.indexOf("/model[");
						String sPackagePath = m_sModelPath.substring(0, nModelPart);
						setPackagePath(sPackagePath);
					}

					else if (elemName.equals("queries"))
					{
						List<Element> childQueryElems = currentChildElem.elements();

						// Get the query content (selection, description, detailFilters,
						// summaryFilters, ...)
						ListIterator<Element> childQueryIter = childQueryElems.listIterator();
						while (childQueryIter.hasNext())
						{
							Element currentQueryElem = childQueryIter.next();
							ReportQueryObject objQuery = new ReportQueryObject(this);
							objQuery.buildFromInstanceElem(currentQueryElem);
							// Queries are registered in document order, and buildQuerySetDom
							// reuses that order.
							registerReportQueryObject(objQuery);
							LineageObject lo = objQuery.convertToLineageObject();
							addObject(lo);

						}
					}
				}

				// After parsing is done, break out of the level enumeration loop
				break;
			}

			// Refine the list of object references
			updateModelObjectRefs();
		}

		public Element buildQuerySetDom()
		{
			Element elemQuerySet = buildQuerySetDom(null);
			return elemQuerySet;
		}

		/**
		 * Rebuilds a querySet element from the parsed state: an expressionLocale attribute, the
		 * modelPath text, and a queries element holding each registered query. With a null parent
		 * the element is standalone; otherwise it is appended to the parent.
		 */
		public Element buildQuerySetDom(Element targetParentElem)
		{
			Element rootElem = null;

			if (targetParentElem == null)
			{
				rootElem = DocumentHelper.createElement("querySet");
			}
			else
			{
				rootElem = targetParentElem.addElement("querySet");
			}

			rootElem.addAttribute(EXPRESSIONLOCAL, m_sContentLocale);

			Element elemModelPath = rootElem.addElement("modelPath");
			elemModelPath.addText(getModelPath());

			Element elemQueries = rootElem.addElement("queries");
			elemQueries.addAttribute(XMLNS, m_sXmlns);

			for (Iterator<ReportQueryObject> it = m_objectQueries.iterator(); it.hasNext();)
			{
				ReportQueryObject query = it.next();
				query.dumpToParentElem(elemQueries);
			}

			return rootElem;
		}

		/**
		 * Returns the same requests as getModelLineageRequests, each dumped to its own standalone
		 * element.
		 */
		public List<Element> getModelLineageRequestElems()
		{
			List<Element> elemLineageRequests = new ArrayList<Element>();

			List<LineageRequest> requests = getModelLineageRequests();
			for (LineageRequest request : requests)
			{
				Element elemLineageRequest = request.dumpToParentElem(null);
				elemLineageRequests.add(elemLineageRequest);
			}

			return elemLineageRequests;
		}

		/**
		 * Builds one request per metadata path found by the traversal, in discovery order, with
		 * the path as the searchPath connection parameter and one query per model object id. Query
		 * ids restart at 1 for each path, so a path with [A, B] gives query "1" for A and query
		 * "2" for B. The list is empty when no path was recorded.
		 */
		public List<LineageRequest> getModelLineageRequests()
		{
			List<LineageRequest> requests = new ArrayList<LineageRequest>();

			for (Map.Entry<String, ArrayList<String>> entry : m_mapPathModelObjects.entrySet())
			{
				LineageRequest request = new LineageRequest();

				String metadataPath = entry.getKey();
				request.addConnectionParam("searchPath", metadataPath);
				
				List<String> modelObjects = entry.getValue();
				
				int nObj = 0;
				for (String sObjId : modelObjects)
				{
					RequestQuery modelObjQuery = new RequestQuery();
					nObj++;
					modelObjQuery.setId(Integer.toString(nObj));
					modelObjQuery.addParam("modelItemRef", sObjId);
					request.addObjectQuery(modelObjQuery);
				}
				requests.add(request);
			}

			return requests;
		}

		/**
		 * Resolves obj's reference ids to registered data items and drops any id that is not a
		 * data item. The LinkedHashSet keeps reference order and drops repeated objects.
		 */
		private Collection<QuerySetObject> getReferencedObjectsForObject(QuerySetObject obj)
		{
			Collection<QuerySetObject> refObjects = new LinkedHashSet<QuerySetObject>();
			Collection<String> refs = obj.getReferencedObjects();
			Iterator<String> itRefs = refs.iterator();
			while (itRefs.hasNext())
			{
				String sObjRefId = itRefs.next();
				if (m_mapDataItems.containsKey(sObjRefId))
				{
					QuerySetObject refObj = m_mapDataItems.get(sObjRefId);
					refObjects.add(refObj);
				}
			}

			return refObjects;
		}

		/**
		 * A visited id that is a model object has no data item, so the lookup gives null and
		 * nothing is added.
		 */
		private void addDataItemToQueryResponse(String sObjRefId)
		{
			QuerySetObject obj = m_mapDataItems.get(sObjRefId);
			addObjectToQueryResponse(obj);
		}

		/**
		 * Only filters that reference something are added. The id comes from the keys of
		 * m_mapFilters, so the lookup always finds it.
		 */
		private void addFilterToQueryResponse(String sObjRefId)
		{
			QuerySetObject obj = m_mapFilters.get(sObjRefId);
			if (obj.hasReferencedObjects())
			{
				addObjectToQueryResponse(obj);
			}
		}

		/**
		 * The owning query's lineage object is added before the item's own, so each item follows
		 * its query in the response. A null object is ignored.
		 */
		private void addObjectToQueryResponse(QuerySetObject obj)
		{
			if (obj != null)
			{
				ReportQueryObject objParent = obj.getParent();
				LineageObject objQuery = objParent.convertToLineageObject();
				m_lineageResponse.addObject(objQuery);

				LineageObject objItem = obj.convertToLineageObject();
				m_lineageResponse.addObject(objItem);
			}
		}

		/**
		 * Passes every data item visited by the last traversal, and every filter with references,
		 * to m_lineageResponse.addObject, then returns that response. Each call passes them again.
		 */
		public LineageResponse getQueryLineageResponse()
		{
			for (Iterator<String> it = m_traversedObjectRefs.iterator(); it.hasNext();)
			{
				String sObjRefId = it.next();
				addDataItemToQueryResponse(sObjRefId);
			}
			
			for (Iterator<String> filters = m_mapFilters.keySet().iterator(); filters.hasNext();)
			{
				String sObjRefId = filters.next();
				addFilterToQueryResponse(sObjRefId);
			}

			return m_lineageResponse;
		}

		/**
		 * Looks up MSGPREFIX followed by the key in the locale chosen during parse.
		 */
		public String getLocalizedString(String sString)
		{
			String stLocalizedString = m_localizedSchemaValues.getMdsrvStrings().getLocalizedValue(MSGPREFIX + sString);
			return stLocalizedString;
		}

		public LocalizedSchemaValues getLocalizedValues()
		{
			return m_localizedSchemaValues;
		}

		/**
		 * Adds sObjId to refObjects, qualified when it names a report data item. A two-part id
		 * found in m_setDataItemRefs becomes "[Report]." plus the id; a two-part id not found is
		 * kept unchanged. A one-part id is first scoped to its parent: parent Q1 and "[Sales]"
		 * give "[Q1].[Sales]". That id is kept as "[Report].[Q1].[Sales]" if it is in the set and
		 * dropped otherwise. Ids with any other part count are kept unchanged.
		 */
		private void registerObjectRef(String sObjId, String[] idParts, String sParentName, Collection<String> refObjects)
		{
			boolean isValidObjectRef = true;

			if (idParts.length == 2)
			{
				if (m_setDataItemRefs.contains(sObjId))

				{
					sObjId = "[Report]" + "." + sObjId;
				}
			}
			else if (idParts.length == 1)
			{
				String sDataItemId = '[' + sParentName + ']' + '.' + sObjId;
				if (m_setDataItemRefs.contains(sDataItemId))

				{
					sObjId = "[Report]" + "." + sDataItemId;
				}
				else
				{
					isValidObjectRef = false;
				}

			}

			if (isValidObjectRef)
			{
				refObjects.add(sObjId);
			}

		}

		public boolean parseExpression2(String sExpression, Collection<String> refObjects, String sParentName)
		{
			if (sExpression == null)
			{
				throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "querySet");
			}

			boolean isObjectReference = false;
			refObjects.clear();

			String sRegex = "\\]\\.\\[";
			String sTempExpression = sExpression.replaceAll(sRegex, "*.*");

			String sObjId = "";
			int nLeftBracket = sTempExpression.indexOf('[', 0);
			int nRightBracket = 0;

			while (nLeftBracket != -1)
			{
				boolean isValidObjectRef = true;

				nRightBracket = sTempExpression.indexOf(']', nLeftBracket);
				if (nRightBracket == -1)
				{
					MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("Invalid expression '" + sExpression + "' in the QuerySet.");
					throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, "querySet");
				}
				else
				{
					sObjId = sExpression.substring(nLeftBracket, nRightBracket + 1);
					// Splitting on the join gives the part count that registerObjectRef checks:
					// "[Q1].[Sales]" gives two parts, "[Sales]" gives one.
					String[] idParts = sObjId.split(sRegex);

					isValidObjectRef = (sObjId.indexOf("@MEMBER") == -1) && (sObjId.indexOf("[all]") == -1);
					if (isValidObjectRef)
					{
						registerObjectRef(sObjId, idParts, sParentName, refObjects);
					}
				}

				// The search starts at the closing bracket of the token just read, so it finds the
				// next name after that token.
				nLeftBracket = sExpression.indexOf('[', nRightBracket);
			}

			// isObjectReference = true if the expression is a single reference
			if (refObjects.size() == 1 && sObjId.equals(sExpression))
			{
				// sObjId holds the last token scanned, so "[Sales]" alone gives true and "[Sales]
				// + 1" gives false.
				isObjectReference = true;
			}

			return isObjectReference;
		}

		/**
		 * Lists the expression's unique names with the V5 parser and passes each one's metadata
		 * piece through registerObjectRef, after clearing refObjects. Any exception during parsing
		 * or registering is logged with its message and rethrown as a client invalid-parameter
		 * error. Unlike parseExpression2, it returns true whenever exactly one reference is kept,
		 * even when the expression contains more than that reference.
		 */
		public boolean parseExpression(String sExpression, Collection<String> refObjects, String sParentName)
		{

			if (sExpression == null)
			{
				throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "querySet");
			}

			boolean isObjectReference = false;
			refObjects.clear();
			try
			{

				IV5ExpressionUniqueNameListing identifierListing = new V5ExpressionUniqueNameListingParser().parse(sExpression);
				for (IV5UniqueName identifier : identifierListing.uniqueNameList())
				{
					String sObjId = identifier.metadataPiece().referenceValue();
					// The debug output prints only names that also carry a logical or physical
					// piece.
					if (m_bDebug && (null != identifier.logicalPiece() || null != identifier.physicalPiece()))
					{
						System.out.println("---------");
						System.out.println("MUN Value: " + identifier.referenceValue());
					}
					// The part count from QuerySetIDHelper decides how registerObjectRef scopes
					// the id.
					String[] idParts = QuerySetIDHelper.parseNameParts(sObjId);
					registerObjectRef(sObjId, idParts, sParentName, refObjects);
				}
			}
			catch (Exception e)
			{
				MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("Invalid expression '" + sExpression + "' in the QuerySet. Reason: " + e.getMessage());
				throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, "querySet");
			}

			// isObjectReference = true if exactly one object is referenced
			if (refObjects.size() == 1)
			{
				// One-part names dropped by registerObjectRef do not count toward this total.
				isObjectReference = true;
			}

			return isObjectReference;
		}

	}

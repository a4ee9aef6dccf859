package com.norbevia.metadataService.command.lineage.adapters.request;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.LineageObjectId;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageQuery;
import com.norbevia.metadataService.command.lineage.algorithm.IMfwLineageConnection;
import com.norbevia.metadataService.command.lineage.api.client.QueryResult;
import com.norbevia.metadataService.command.lineage.api.client.QuerySetIDHelper;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObjectQuery;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageParam;
import com.norbevia.metadataService.command.lineage.source.model.MfwLineageExpression;
import com.norbevia.metadataService.sources.mfw.PropertyNodeRetrieval;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePartNameValue;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePartPartValue;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceNamePartList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * This class is the representation of an Object Query.
 */
public class ObjectQuery implements ILineageObjectQuery
{
    //######################################################################
    //                          MEMBER VARIABLES
    //######################################################################
    /**
     * This is the objectQueryRef member variable that uniquely identifies the objectQuery parameter.
     */
    String m_id;

    /**
     * This is the param container that the objectQuery will utilize to add/remove parameters.
     */
    ParamContainer m_paramContainer = new ParamContainer();

    /**
     * This is the list of referenced objects that the objectQuery resolved from its query parameters.
     */
    Collection<IMfwLineageObject> m_referencedObjects = new Vector<IMfwLineageObject>();


    //######################################################################
    //                              METHODS
    //######################################################################
    /**
     * The equality equivalence operator used when an equality check
     * between ObjectQuery objects is made.
     *
     * @param obj java.lang.Object - The ObjectQuery object to check for equality.
     * @return - true if equal, otherwise false
     */
    @Override
    public boolean equals(Object obj)
    {
    	boolean bEquals = false;
    		

        // Which branch applies depends only on this object's params. A query without a
        // modelItemRef never equals one that has it.
        if (this == obj)
        {
            return true;
        }
        
        if (obj == null || obj.getClass() != this.getClass())
        {
            return false;
        }
        
        ObjectQuery objQuery = (ObjectQuery)obj;

        // a modelItemRef is compared as a whole, otherwise the queryName and dataItemName must both match
        ILineageParam modelItemRef = getParam("modelItemRef");
        if (modelItemRef != null)
        {
        	// The other query's modelItemRef may be absent. Its null result is then passed to
        	// equals, which Param treats as not equal.
        	bEquals = getParam("modelItemRef").equals(objQuery.getParam("modelItemRef"));
        }
        else
        {
        	// Without a modelItemRef, this object must have both queryName and dataItemName, or a
        	// NullPointerException is thrown.
        	boolean bEqualQuery = getParam("queryName").equals( objQuery.getParam("queryName"));
	        	        
        	boolean bEqualItem = getParam("dataItemName").equals( objQuery.getParam("dataItemName"))
        			&& objQuery.getParam("modelItemRef") == null;
        	
	        bEquals = bEqualQuery & bEqualItem;	
        }
        
        return bEquals;
    }
    /**
     * The hash code numeric representation.
     * 
     * @return the hash code
     */
    @Override	
    public int hashCode()
	{
    	// Uses the same params as equals, so equal queries hash alike. For example, queryName hash
    	// 2 and dataItemName hash 5 give 31*2+5 = 67.
    	int hash = 31;

        ILineageParam modelItemRef = getParam("modelItemRef");
        if (modelItemRef != null)
        {
        	hash = hash * getParam("modelItemRef").hashCode();
        }
        else
        {
        	hash = hash * getParam("queryName").hashCode()+ 
        	 	 		getParam("dataItemName").hashCode();        			
        }
        
	    return hash;
	}
	
    /**
     * @param sQueryName The queryName parameter value to check.
     * @param sDataItemName The dataItemName parameter value to check.
     * @return true if this ObjectQuery contains the specified queryName and dataItemName parameter values.
     * Does not check modelItemRef
     */
    public boolean containsDataItem(String sQueryName, String sDataItemName)
    {
    	// Both params must be present. The arguments must be non-null, since equals is called on
    	// them.
    	String sQuery = getParam("queryName").getValue();
    	String sDataItem = getParam("dataItemName").getValue();
    	boolean bContains = sQueryName.equals(sQuery) && sDataItemName.equals(sDataItem);
    	
    	return bContains;
    }

    //************************** Getters/Setters ****************************
    
    /**
     * @return the objectQueryRef for this object.
     */
    @Override
    public String getId()
    {
        return m_id;
    }

    /**
     * This setter sets the objectQueryRef for this object.
     * 
     * @param id - the objectQueryRef to use for this object 
     */
    @Override
    public void setId(String id)
    {
        m_id = id;
    }

    /**
     * This method adds a ILineageParam to the internal ParamContainer.
     * 
     * @param param - the parameter to add
     */
    @Override
    public void addParam(ILineageParam param)
    {
        m_paramContainer.addParam(param);
    }

    /**
     * This method gets all of the parameters associated with this object.
     * 
     * @return the parameters
     */
    @Override
    public Collection<ILineageParam> getParamList()
    {
        return m_paramContainer.getParamList();
    }

    /**
     * This method is used to get a ILineageParam object from the internal ParamContainer.
     * 
     * @param name - name of the parameter they are looking for
     * @return ILineageParam - Parameter object
     */
    @Override
    public ILineageParam getParam(String name)
    {
        return m_paramContainer.getParam(name);
    }

    /**
     * This method concatenates the queryName and dataItemName
     * parameters and returns the result. If a pure modelItemRef
     * is set, that is returned instead
     * @param bAppendReportPrefix
     *            If true build the data item id with a "Report/" or "" list/crosstab prefix
     * @return The concatenated queryName and dataItemName parameters with a / between (ID for querysets|items)
     */
    public String getItemId(boolean bAppendReportPrefix)
    {
    	String sItemRefId = null;
    	ILineageParam modelItemParam = getParam("modelItemRef");
    	if (modelItemParam != null) 
    	{
    		sItemRefId = modelItemParam.getValue();
    	}
    	else 
        {
	        String sQueryName = getParam("queryName").getValue();
	        String sItemName = getParam("dataItemName").getValue();

	        sItemRefId = QuerySetIDHelper.buildItemId(sQueryName, sItemName, bAppendReportPrefix);
        }
        return sItemRefId;
    }

    //**************************** Operations *******************************

    /**
     * This method resolves the referenced objects either from the modelItemRef
     * expression or, when it is absent, by building the modelObjectId from the
     * root namespace, queryName and dataItemName parameters and querying the mfw model.
     * @param connection The IMfwLineageConnection object.
     *
     */
    public void bind(IMfwLineageConnection connection)
    {
    	// first check for an expression parameter 
    	ILineageParam expressionParam = getParam("modelItemRef");
    	// A modelItemRef takes precedence, and queryName and dataItemName are ignored.
    	if (expressionParam != null)
    	{
    		String expression = null;
    		expression = expressionParam.getValue();
    		// A modelItemRef param with a null value is reported as a missing parameter.
    		if (expression == null)
    		{
        	    // The expression parameter is missing. default/general message
    			throw new MDSRVException(MDSRVErrorType.CLIENT,MDSRVErrorCode.MSR_API_MissingParameter,"objectQuery");    			
    		}
    		
    		MfwLineageQuery lineageObjectFactory = connection.getLineageObjectFactory();
    		MfwLineageExpression expressionParser =  new MfwLineageExpression(lineageObjectFactory, expression);
    		
    		// get the objects referenced by the expression
    		m_referencedObjects = expressionParser.getReferencedObjects();
    		// An expression that resolves to nothing is a client error that names the expression.
    		if (m_referencedObjects.size() == 0)
    		{
				// modelItemRef expression return no objects
        	    throw new MDSRVException(MDSRVErrorType.CLIENT,MDSRVErrorCode.MSR_API_InvalidParameter, expression,"objectQuery");
    			
    		}
    		
    	
    	}
    	else
    	{	// build the object id using the queryName, itemName, and top-most namespace object.
	        ILineageParam queryParam = getParam("queryName");
	        if (queryParam == null)
	        {
	            // The queryName parameter is missing. default/general message
	            throw new MDSRVException(MDSRVErrorType.CLIENT,MDSRVErrorCode.MSR_API_MissingParameter,"objectQuery");
	        }
	        String query = queryParam.getValue();
	
	        ILineageParam queryItemParam = getParam("dataItemName");
	        // A missing dataItemName leaves the referenced objects unchanged and raises no error,
	        // unlike a missing queryName.
	        if (queryItemParam != null)
	        {
	            String queryItem = queryItemParam.getValue();
	
	            MFWGateway mfwGateway = connection.getMfwGateway();
	            // The id is built from three parts in this order: root namespace RID_ID value,
	            // query name, item name.
	            MFWNodeHandle node = connection.getModelRoots().getRootNamespaceNode();
	            PropertyNodeRetrieval nodeRetrieval = new PropertyNodeRetrieval(mfwGateway, node, MFWModelRes.getInstance().RID_ID);
	            String idPartValue = nodeRetrieval.getValue();
	            V5UniqueNamePartPartValue value = new V5UniqueNamePartPartValue(idPartValue);
	            List<IV5UniqueNamePart> modelObjectIdParts = new ArrayList<IV5UniqueNamePart>();
	            modelObjectIdParts.add(value);
	            modelObjectIdParts.add(new V5UniqueNamePartNameValue(query));
	            modelObjectIdParts.add(new V5UniqueNamePartNameValue(queryItem));
	            MfwLineageQuery lineageQuery = new MfwLineageQuery(mfwGateway, connection.getLocalizedSchemaValues(), connection.getMultilingualPropertyTranslater());
	            IV5UniqueNamePiece modelObjectIdNamedReference = new V5UniqueNamePieceNamePartList(modelObjectIdParts);
	            LineageObjectId modelObjectId = new LineageObjectId(modelObjectIdNamedReference);
	            IMfwLineageObject lineageObject = lineageQuery.query(modelObjectId);
	            // An id that resolves to nothing adds nothing and raises no error.
	            if (lineageObject != null)
	            {
	                // Appends to a Vector, so binding twice adds the same object again.
	                m_referencedObjects.add(lineageObject);
	            }
	        }
        }
    }

    /**
     * This method is used to get the object(s) referenced by the objectQuery's queryName and dataItemName.
     * 
     * @return Collection<IMfwLineageObject>
     */
    public Collection<IMfwLineageObject> getReferencedObjects()
    {
        // Returns the field itself, so callers see and can change the live collection.
        return m_referencedObjects;
    }

    /**
     * Converts this object query into a QueryResult object.
     *
     * @return - QueryResult The QueryResult object
     */
    @Override
    public QueryResult convertToQueryResult()
    {
        QueryResult queryResult = new QueryResult();
        queryResult.setObjectQueryRef(this.getId());
    	// The id is always built with the report prefix flag set.
    	queryResult.setObjectRef(this.getItemId(true));
        return queryResult;
    }
}

/*
 * Compares two models, each found by a search path, and writes their differences as one XML
 * report. A caller first stores connection values, either with a given passport or one obtained by
 * authenticating. It then opens the old model and the new model, each through its own gateway that
 * must hold at least one project guid, calls createDiffRecords, and finally calls
 * createDiffReport. createDiffRecords keys every diffable model object by guid and uses set
 * differences on guids and on property names to build added, deleted and changed records in one
 * shared list. The inner record classes read both FmModel fields of the enclosing instance, and
 * main runs the whole sequence standalone into a file.
 */
package com.norbevia.metadataService.command.modelDiff;

import com.norbevia.ccl4j.util.CCLXMLUtils;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Holds the two opened models, the guid dictionaries built from them and the ordered list of diff
 * records. createDiffRecords clears and rebuilds that shared state on each call, so one instance
 * serves one comparison at a time.
 */
public final class ModelDiff
{
    /**
     * Package-private constructor that sets nothing. Every field starts null or empty until the
     * init and open methods fill it in the order main shows.
     */
    ModelDiff()
    {
        
    }
    
    /**
     * Prepares the process-wide services a standalone run needs, in this order: configuration, IPF
     * logging configured from that configuration, the SAX reader pool, then the content manager
     * node id. Only a failed configure step stops the setup; the two earlier failures are just
     * reported.
     */
    public static void initStandaloneRequiredComponents()
    {
        ICCLConfiguration configuration = CCLConfigurationFactory.getInstance();
        try
        {
            // A failure here is printed and not rethrown, so the configure call below is what
            // decides whether the run can continue.
            configuration.init();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A false result from initialize is only traced; setup still goes on to configure.
        if(!LogIPFControl.initialize())
        {
            debugTrace(0, "MDSRV:  Model Diff failed to initialize");
        }
        
        // Configuring IPF from the configuration object is the one hard requirement here: a false
        // result both traces and throws DiffException, which ends the method before the XML and
        // node-id setup.
        if(!LogIPFControl.configure(configuration))
        {
            debugTrace(0, "MDSRV:  Model Diff failed to configure IPF");
            throw new DiffException("MDSRV:  Model Diff failed to configure IPF");
        }

        // Schema validation is turned on and the reader cache size is one; the pool is prepared
        // before any model XML is read through it.
        boolean sG_VALIDATEXMLSCHEMA = true;
        int sG_XMLCACHESIZE = 1;
        SAXReaderPool.prepare(sG_VALIDATEXMLSCHEMA, sG_XMLCACHESIZE);

        // The content manager node id is registered globally through NodeIdGuidMapper from a fixed
        // local servlet path, so every standalone run uses that same path.
        String contentManagerPath = "localhost:9300/p2pd/servlet";
        NodeIdGuidMapper.setContentManagerNID(NodeID.getNodeID(contentManagerPath));
    }

	/**
	 * Stores a ready passport together with the gateway id and locales. Nothing is checked here;
	 * openOldModel and openNewModel later reject the call if any of the four is null or empty.
	 */
	public void initConnectionVariables(
		String sGatewayID,
		String sProductLocale,
		String sContentLocale,
		String sPassport )
	{
		m_sGatewayID = sGatewayID;
		m_sProductLocale = sProductLocale;
		m_sContentLocale = sContentLocale;
		m_sPassport = sPassport;
	}
    
    /**
     * Overload that gets the passport by authenticating the namespace, user id and password
     * through an MFWContentHelper built for the same two locales. Whatever authenticateUser
     * returns becomes m_sPassport, and a null or empty result is only caught when a model is
     * opened.
     */
    public void initConnectionVariables(
		String sGatewayID,
		String sProductLocale,
		String sContentLocale,
		String sCMUserNamespace,
		String sCMUserId,
		String sCMPassword )
	{
		m_sGatewayID = sGatewayID;
		m_sProductLocale = sProductLocale;
		m_sContentLocale = sContentLocale;
		MFWContentHelper helper = MFWContentHelper.create( sProductLocale, sContentLocale );
		m_sPassport = helper.authenticateUser( sCMUserNamespace, sCMUserId, sCMPassword );
	}

	/**
	 * True only for a non-null string with at least one character. For example, null gives false,
	 * "" gives false, and " " gives true because whitespace is not trimmed.
	 */
	static boolean notEmpty(String sString)
	{
		return(    (sString != null)
		        && (sString.length() != 0) );
	}
	
	/**
	 * Opens the old model. It checks the connection values, builds a "modelFM" metadata source for
	 * the given search path, and opens a gateway whose request context carries the stored locales
	 * and passport. It validates the gateway and only then replaces m_fmModel_Old, so a rejected
	 * model leaves any earlier old model in place.
	 */
	public void openOldModel( String xpathOldModel )
	{
		// All four checks throw the same message, so the exception does not say which connection
		// value was missing.
		if( !notEmpty(m_sGatewayID) )
		{
			throw new DiffException("Failed to initialize connection variables");
		}
		if( !notEmpty(m_sProductLocale) )
		{
			throw new DiffException("Failed to initialize connection variables");
		}
		if( !notEmpty(m_sContentLocale) )
		{
			throw new DiffException("Failed to initialize connection variables");
		}
		if( !notEmpty(m_sPassport) )
		{
			throw new DiffException("Failed to initialize connection variables");
		}

        MFWMetadataSource sourceOld;
        // The search path is passed as the source's cmSearchPath connection item; the gateway
        // opened below reads the model through this source.
        sourceOld = MFWMetadataSource.create( "modelFM" );
        sourceOld.addConnectionItem( "cmSearchPath", xpathOldModel );

	    MFWGateway gw;
	    gw = MFWGateway.open(
	    	m_sGatewayID,
	    	MFWRequestContext.create( m_sProductLocale
	    					  , m_sContentLocale
	    					  , m_sPassport ),
	    	sourceOld );
	    
	    //*****************************************************************
	    // Check for a proper model.
	    //*****************************************************************
	    validateModel( gw );
	    
	    // The FmModel keeps this gateway. createDiffRecords and every record class reach the old
	    // model only through this field.
	    m_fmModel_Old = new FmModel( gw, xpathOldModel );
	}

	/**
	 * Same steps as openOldModel but fills m_fmModel_New. Every DiffRecord reads change-management
	 * values from the new model, so it must be opened before any record is built.
	 */
	public void openNewModel( String xpathNewModel )
	{
		if( !notEmpty(m_sGatewayID) )
		{
			throw new DiffException("Failed to initialize connection variables");
		}
		if( !notEmpty(m_sProductLocale) )
		{
			throw new DiffException("Failed to initialize connection variables");
		}
		if( !notEmpty(m_sContentLocale) )
		{
			throw new DiffException("Failed to initialize connection variables");
		}
		if( !notEmpty(m_sPassport) )
		{
			throw new DiffException("Failed to initialize connection variables");
		}

        MFWMetadataSource sourceNew;
        sourceNew = MFWMetadataSource.create( "modelFM" );
        sourceNew.addConnectionItem( "cmSearchPath", xpathNewModel );

	    MFWGateway gw;
	    gw = MFWGateway.open(
	    	m_sGatewayID,
	    	MFWRequestContext.create( m_sProductLocale
	    					  , m_sContentLocale
	    					  , m_sPassport ),
	    	sourceNew );
	    
	    //*****************************************************************
	    // Check for a proper model.
	    //*****************************************************************
	    validateModel( gw );

	    // Assigned only after validateModel passes, as for the old model.
	    m_fmModel_New = new FmModel( gw, xpathNewModel );
	}
	
    /**
     * Accepts a gateway only if the query "/project/guid" returns at least one node. Any count of
     * one or more passes, and zero throws DiffException.
     */
    private void validateModel(MFWGateway gw)
    {
        //*****************************************************************
        // The model must have at least one project guid.
        //*****************************************************************
        MFWQuerySpec querySpec;
        // The query runs against the gateway that was just opened, before any FmModel is built on
        // it.
        querySpec = MFWQuerySpec.create( "/project/guid" );
        MFWNodeHandle[] projectGuids;
        projectGuids = gw.query(querySpec);
        if( projectGuids.length < 1 )
        {
            throw new DiffException("Unsupported model for Model Diff:  No model objects with a guid property were found.");
        }
    }

    /**
     * Walks the model from its first "/project" node with findModelObjects, then keeps only the
     * objects that canDiffModelObject accepts, keyed by getGuid. The parameter is typed HashMap,
     * but createDiffRecords passes LinkedHashMaps, so entries keep discovery order.
     */
    private void loadModelObjectDictionary(
        FmModel fmModel,
        HashMap modelObjectDictionary )
    {
		MFWNodeHandle[] projectNodes = 
		        fmModel.getGateway().query( MFWQuerySpec.create( "/project" ) );

        ArrayList modelObjectsWithGuids = new ArrayList();

	    // Only projectNodes[0] is walked. Depth 0 is what makes the model-dump header print when
	    // tracing is on.
	    findModelObjects( fmModel, modelObjectsWithGuids, projectNodes[0], 0 );

	    for ( int i = 0; i < modelObjectsWithGuids.size(); i++ )
	    {
	        MFWNodeHandle modelObject = (MFWNodeHandle) modelObjectsWithGuids.get( i );
	        // Only model objects that can be compared are keyed by guid.
	        if( fmModel.canDiffModelObject( modelObject ) )
	        {
                String sGuid = fmModel.getGuid( modelObject );
	            // If two objects share a guid, the later one replaces the node, while the
	            // LinkedHashMap keeps the key at its first position.
	            modelObjectDictionary.put( sGuid, modelObject );
	        }
	    }
    }

    /**
     * Finds the model object for the guid and maps the name of each direct child property to that
     * child node. Child model objects are skipped, so their properties are compared under their
     * own guids. When two children share a name, the last one wins.
     */
    private void loadModelObjectPropertyNames(
        FmModel fmModel,
        HashMap guidDictionary,
        String sGuid,
        HashMap propertyNameDictionary )
    {
	    // Called only for guids in the common set, so the lookup finds an entry.
	    MFWNodeHandle node = (MFWNodeHandle) guidDictionary.get( sGuid ); // this is a model object
	    if( fmModel.isModelObject( node ) )
	    {
	        MFWNodeHandle[] childrenNodes = fmModel.getGateway().getAllObjectChildren( node );
	        for( int i = 0; i < childrenNodes.length; i++ )
	        {
	            MFWNodeHandle childNode = childrenNodes[ i ];
	            // if parent = Model Object, and child = Property, get name
	            if ( ! fmModel.isModelObject( childNode ) )
	            {
	                // Complex properties are tested first, so a node that passes both tests is
	                // named with getComplexPropertyName.
	                if( fmModel.isComplexProperty( childNode ) )
	                {
	                    String sComplexPropertyName = fmModel.getComplexPropertyName( childNode );
	                    propertyNameDictionary.put( sComplexPropertyName, childNode );
	                }
	                else if( fmModel.isProperty( childNode ) )
		            {
		                String sPropertyName = fmModel.getPropertyName( childNode );
		                propertyNameDictionary.put( sPropertyName, childNode );
		            }
	            }
	        }
	    }
    }

    /**
     * Maps each property node, not its name, to its value string. It uses the complex or the plain
     * getter in the same order as the name step. The keys are the very handles stored in the name
     * dictionary, so createDiffRecords can look up values with the handles it takes from there.
     */
    private void loadModelObjectPropertyValues(
        FmModel fmModel,
        HashMap propertyNameDictionary,
        HashMap propertyValueDictionary )
    {
        Set setPropertyNames = propertyNameDictionary.keySet();
        Iterator it = setPropertyNames.iterator();
        while( it.hasNext() )
        {
            String propertyName = (String) it.next();
            MFWNodeHandle propertyNode = (MFWNodeHandle) propertyNameDictionary.get( propertyName );
            // The test order matches loadModelObjectPropertyNames, so a node is named and valued
            // by the same kind of getter.
            if( fmModel.isComplexProperty( propertyNode ) )
            {
                String sPropertyValue = fmModel.getComplexPropertyValue( propertyNode );
                propertyValueDictionary.put( propertyNode, sPropertyValue );
            }
            else if( fmModel.isProperty( propertyNode ) )
            {
                String sPropertyValue = fmModel.getPropertyValue( propertyNode );
                propertyValueDictionary.put( propertyNode, sPropertyValue );
            }
        }
    }

    /**
     * Base class for one difference entry. It is an inner, non-static class, so every record reads
     * the enclosing instance's m_fmModel_Old and m_fmModel_New. Its constructor stores the guid
     * and reads the last-changed date, the last-changed user and the comment from the new model's
     * gateway.
     */
    abstract class DiffRecord
    {
        DiffRecord(
            String guidModelObject,
            MFWNodeHandle node)
        {
            // The base constructor asserts the guid is neither null nor empty before anything
            // else, and subclasses repeat the same checks after calling it.
            MFWException.ASSERT( guidModelObject != null,
                      	         "Model Objects cannot have null guids" );
            MFWException.ASSERT( ! "".equals( guidModelObject ),
                                 "Model Objects cannot have empty string guids" );
            m_guidModelObject = guidModelObject;
            String lastChangedDate = ""; // "Not Available"
            try
            {
                // A null node, which deleted-object records pass, skips the read and leaves the
                // value as the empty string.
                if( node != null )
                {
                    // Read through the new model's gateway even though the node handle comes from
                    // the caller.
                    lastChangedDate =
                           m_fmModel_New
                       .getGateway()
                       .getObjectPropertyValue(
                           node,
                           MFWModelRes.getInstance().RID_lastChanged );
                }
            }
            catch(MFWException e)
            {
                // Continue
                String message = e.getMessage();
            	System.err.println(message);
            	System.err.flush();
            }
            finally
            {
               // The finally assigns whatever value was reached, so the final field is set however
               // the try block exits. A caught MFWException is printed to stderr and leaves "".
               m_lastChangedDate = lastChangedDate;
            }
            String lastChangedUser = ""; // "Not Available"
            try
            {
                if( node != null )
                {
                    lastChangedUser =
                           m_fmModel_New
                       .getGateway()
                       .getObjectPropertyValue(
                           node,
                           MFWModelRes.getInstance().RID_lastChangedBy );
                }
            }
            catch(MFWException e)
            {
                // Continue
                String message = e.getMessage();
            	System.err.println(message);
            	System.err.flush();
            }
            finally
            {
                // The same pattern as the date: "" unless the read succeeds.
                m_lastChangedUser = lastChangedUser;
            }
            String lastChangedComment = ""; // "Not Available"
            try
            {
                if( node != null )
                {
                    lastChangedComment =
                           m_fmModel_New
                       .getGateway()
                       .getObjectPropertyValue(
                           node,
                           MFWModelRes.getInstance().RID_comment );
                }
            }
            catch(MFWException e)
            {
                // Continue
                String message = e.getMessage();
            	System.err.println(message);
            	System.err.flush();
            }
            // The comment read has no finally; the assignment after the catch still runs whenever
            // an MFWException was caught.
            m_lastChangedComment = lastChangedComment;
        }
        /**
         * Each subclass appends exactly one XML element to the writer, with no newline or
         * separator between records.
         */
        abstract void write(Writer xmlDiffReport) throws IOException;

        /**
         * Builds only the elements whose values are non-empty, each XML-encoded. For example, date
         * "x" with an empty user and comment yields just the lastChangedDate element, and all
         * three empty yields "".
         */
        protected String getXmlChangeManagementInfo() throws IOException
        {
            String sChangeMgmtInfo = ""; 
            
            if(m_lastChangedDate.length() > 0)
            {
                sChangeMgmtInfo += "<lastChangedDate>" 
                                    + CCLXMLUtils.xmlEncode(m_lastChangedDate)
                                    + "</lastChangedDate>";
            }
            
            if(m_lastChangedUser.length() > 0)
            {
                sChangeMgmtInfo += "<lastChangedUser>" 
                                    + CCLXMLUtils.xmlEncode(m_lastChangedUser)
                                    + "</lastChangedUser>";
            }
            
            if(m_lastChangedComment.length() > 0)
            {
                sChangeMgmtInfo += "<lastChangedComment>" 
                                    + CCLXMLUtils.xmlEncode(m_lastChangedComment)
                                    + "</lastChangedComment>";
            }
            
            return sChangeMgmtInfo;
        }
        
        protected final String m_guidModelObject;
        protected final String m_lastChangedDate;
        protected final String m_lastChangedUser;
        protected final String m_lastChangedComment;
            
    };
    
    /**
     * Record for a guid present only in the new model. The object id is read when the record is
     * built, but the type name is read only when the record is written.
     */
    public final class DiffRecord_ObjectAdded extends DiffRecord
    {
        DiffRecord_ObjectAdded(
            String guidModelObject,
            MFWNodeHandle nodeModelObject_NewModel)
        {
            super(guidModelObject, nodeModelObject_NewModel);
            // Beyond the base checks, the new-model node must be non-null, because the object id
            // is read from it on the next lines.
            MFWException.ASSERT( guidModelObject != null,
                                "Diff Record:  Invalid guid NULL value" );
            MFWException.ASSERT( ! "".equals( guidModelObject ),
                                "Diff Record:  Invalid guid empty string value" );
            MFWException.ASSERT( nodeModelObject_NewModel != null,
                                "Diff Record:  Invalid node NULL value" );
            m_nodeModelObject_NewModel = nodeModelObject_NewModel;
            // The object id is captured once here from the new model.
            m_objectID_NewModel = m_fmModel_New.getModelObjectID( nodeModelObject_NewModel );
        }

        @Override 
        void write(Writer xmlDiffReport) throws IOException
        {
	        // Queried through the new model's gateway at report time, so that gateway must still
	        // work when createDiffReport runs.
	        String sModelObjectType = 
	            	m_fmModel_New.getModelObjectTypeName( m_nodeModelObject_NewModel );
            String sRecordInfo = 
                "<modelObjectAdded>" +
                    "<objectType>" + CCLXMLUtils.xmlEncode(sModelObjectType) + "</objectType>" +
                    "<objectIDNewModel>" + CCLXMLUtils.xmlEncode(m_objectID_NewModel) + "</objectIDNewModel>" +
                    "<guid>" + CCLXMLUtils.xmlEncode(m_guidModelObject) + "</guid>" +
                    getXmlChangeManagementInfo() + 
                "</modelObjectAdded>";
            xmlDiffReport.write( sRecordInfo );
        }

        public final MFWNodeHandle m_nodeModelObject_NewModel;
        public final String m_objectID_NewModel;
    };
    
    /**
     * Record for a guid present only in the old model. The old-model node supplies the object id
     * and the type name.
     */
    public final class DiffRecord_ObjectDeleted extends DiffRecord
    {
        DiffRecord_ObjectDeleted(
                String guidModelObject,
                MFWNodeHandle nodeModelObject_OldModel
                )
        {
            // Null is passed because the object has no node in the new model. As a result, all
            // three change-management values stay empty.
            super(guidModelObject, null);
            MFWException.ASSERT( guidModelObject != null,
                                "Diff Record:  Invalid guid NULL value" );
            MFWException.ASSERT( ! "".equals( guidModelObject ),
                                "Diff Record:  Invalid guid empty string value" );
            MFWException.ASSERT( nodeModelObject_OldModel != null,
                                "Diff Record:  Invalid node NULL value" );
            m_nodeModelObject_OldModel = nodeModelObject_OldModel;
            m_objectID_OldModel = m_fmModel_Old.getModelObjectID( nodeModelObject_OldModel );
        }

        @Override 
        void write( Writer xmlDiffReport ) throws IOException
        {
            String sModelObjectType = 
	            	m_fmModel_Old.getModelObjectTypeName( m_nodeModelObject_OldModel );
                                  
            // Unlike the other records, this element has no change-management part.
            String sRecordInfo = 
                "<modelObjectDeleted>" +
                    "<objectType>" + CCLXMLUtils.xmlEncode(sModelObjectType) + "</objectType>" +
                    "<objectIDOldModel>" + CCLXMLUtils.xmlEncode(m_objectID_OldModel) + "</objectIDOldModel>" +
                    "<guid>" + CCLXMLUtils.xmlEncode(m_guidModelObject) + "</guid>" +
                "</modelObjectDeleted>";
            xmlDiffReport.write( sRecordInfo );
        }

        public final MFWNodeHandle m_nodeModelObject_OldModel;

        public final String m_objectID_OldModel;
    };
        
    /**
     * Record for a property name found on the new object but not on the old object with the same
     * guid. It keeps both object nodes, the new property node and its value.
     */
    public final class DiffRecord_PropertyAdded extends DiffRecord
    {
        DiffRecord_PropertyAdded(
            String guidModelObject,
            MFWNodeHandle nodeModelObject_OldModel,
            MFWNodeHandle nodeModelObject_NewModel,
            MFWNodeHandle nodeProperty_NewModel,
            String propertyID,
            String propertyValue_NewModel)
        {
            // Change-management values come from the object's node in the new model.
            super(guidModelObject, nodeModelObject_NewModel);
            MFWException.ASSERT( guidModelObject != null,
                                "Diff PropertyAdded Record:  Invalid guid NULL value" );
            MFWException.ASSERT( ! "".equals( guidModelObject ),
                                "Diff PropertyAdded Record:  Invalid guid empty string value" );
            MFWException.ASSERT( nodeModelObject_OldModel != null,
                                "Diff PropertyAdded Record:  Invalid model object node NULL value" );
            MFWException.ASSERT( nodeModelObject_NewModel != null,
                                "Diff PropertyAdded Record:  Invalid model object node NULL value" );
            MFWException.ASSERT( nodeProperty_NewModel != null,
                                "Diff PropertyAdded Record:  Invalid property node NULL value" );
            MFWException.ASSERT( propertyID != null,
                                "Diff PropertyAdded Record:  Invalid property ID null value" );
            MFWException.ASSERT( propertyID != "",
                                "Diff PropertyAdded Record:  Invalid property ID value" );
            MFWException.ASSERT( propertyValue_NewModel != null,
                                "Diff PropertyAdded Record:  Invalid property null value" );
            m_nodeModelObject_OldModel = nodeModelObject_OldModel;
            m_nodeModelObject_NewModel = nodeModelObject_NewModel;
            // Each object id is read from its own model, so the report can show the id on both
            // sides.
            m_objectID_NewModel = m_fmModel_New.getModelObjectID( nodeModelObject_NewModel );
            m_objectID_OldModel = m_fmModel_Old.getModelObjectID( nodeModelObject_OldModel );
            m_nodeProperty_NewModel = nodeProperty_NewModel;
            m_propertyID = propertyID;
            m_propertyValue_NewModel = propertyValue_NewModel;
        }

        @Override 
        void write( Writer xmlDiffReport ) throws IOException
        {
            String sModelObjectType = 
	            	m_fmModel_New.getModelObjectTypeName( m_nodeModelObject_NewModel );
            // The property records use capitalised element names, unlike the object records.
            String sRecordInfo =
                "<PropertyAdded>" +
                    "<objectType>" + CCLXMLUtils.xmlEncode(sModelObjectType) + "</objectType>" +
                    "<objectIDOldModel>" + CCLXMLUtils.xmlEncode(m_objectID_OldModel) + "</objectIDOldModel>" +
                    "<objectIDNewModel>" + CCLXMLUtils.xmlEncode(m_objectID_NewModel) + "</objectIDNewModel>" +
                    "<guid>" + CCLXMLUtils.xmlEncode(m_guidModelObject) + "</guid>" +
                    "<propertyName>" + CCLXMLUtils.xmlEncode(m_propertyID) + "</propertyName>" +
                    "<propertyNewValue>" + CCLXMLUtils.xmlEncode(m_propertyValue_NewModel) + "</propertyNewValue>" +
                    getXmlChangeManagementInfo() +
                "</PropertyAdded>";
            xmlDiffReport.write( sRecordInfo );
        }

        public final MFWNodeHandle m_nodeModelObject_OldModel;

        public final MFWNodeHandle m_nodeModelObject_NewModel;

        public final String m_objectID_NewModel;

        public final String m_objectID_OldModel;

        public final MFWNodeHandle m_nodeProperty_NewModel;

        public final String m_propertyID;

        public final String m_propertyValue_NewModel;
    }
    
    /**
     * Record for a property name present on the old object but missing on the new object with the
     * same guid. The value comes from the old model.
     */
    public final class DiffRecord_PropertyDeleted extends DiffRecord
    {
        DiffRecord_PropertyDeleted(
                String guidModelObject,
                MFWNodeHandle nodeModelObject_OldModel,
                MFWNodeHandle nodeModelObject_NewModel,
                MFWNodeHandle nodeProperty_OldModel,
                String propertyID,
                String propertyValue_OldModel)
            {
                // The object still exists in the new model, so change-management values are read
                // from its new node.
                super(guidModelObject, nodeModelObject_NewModel);
                MFWException.ASSERT( guidModelObject != null,
                                     "Diff PropertyDeleted Record:  Invalid guid NULL value" );
                MFWException.ASSERT( ! "".equals( guidModelObject ),
                                     "Diff PropertyDeleted Record:  Invalid guid empty string value" );
                MFWException.ASSERT( nodeModelObject_OldModel != null,
                                     "Diff PropertyDeleted Record:  Invalid model object node NULL value" );
                MFWException.ASSERT( nodeModelObject_NewModel != null,
                                     "Diff PropertyDeleted Record:  Invalid model object node NULL value" );
                MFWException.ASSERT( nodeProperty_OldModel != null,
                                     "Diff PropertyDeleted Record:  Invalid property node NULL value" );
                MFWException.ASSERT( propertyID != null,
                                     "Diff PropertyDeleted Record:  Invalid property ID null value" );
                MFWException.ASSERT( propertyID != "",
                                     "Diff PropertyDeleted Record:  Invalid property ID value" );
                MFWException.ASSERT( propertyValue_OldModel != null,
                                     "Diff PropertyDeleted Record:  Invalid property null value" );
                m_nodeModelObject_OldModel = nodeModelObject_OldModel;
                m_nodeModelObject_NewModel = nodeModelObject_NewModel;
                m_objectID_NewModel = m_fmModel_New.getModelObjectID( nodeModelObject_NewModel );
                m_objectID_OldModel = m_fmModel_Old.getModelObjectID( nodeModelObject_OldModel );
                m_nodeProperty_OldModel = nodeProperty_OldModel;
                m_propertyID = propertyID;
                m_propertyValue_OldModel = propertyValue_OldModel;
            }

        @Override 
        void write( Writer xmlDiffReport ) throws IOException
        {
            // The type name is read from the new model's object node.
            String sModelObjectType = 
	            	m_fmModel_New.getModelObjectTypeName( m_nodeModelObject_NewModel );

            String sRecordInfo =
                "<PropertyDeleted>" +
                    "<objectType>" + CCLXMLUtils.xmlEncode(sModelObjectType) + "</objectType>" +
                    "<objectIDOldModel>" + CCLXMLUtils.xmlEncode(m_objectID_OldModel) + "</objectIDOldModel>" +
                    "<objectIDNewModel>" + CCLXMLUtils.xmlEncode(m_objectID_NewModel) + "</objectIDNewModel>" +
                    "<guid>" + CCLXMLUtils.xmlEncode(m_guidModelObject) + "</guid>" +
                    "<propertyName>" + CCLXMLUtils.xmlEncode(m_propertyID) + "</propertyName>" +
                    "<propertyOldValue>" +CCLXMLUtils.xmlEncode( m_propertyValue_OldModel) + "</propertyOldValue>" +
                    getXmlChangeManagementInfo() +
                "</PropertyDeleted>";
            xmlDiffReport.write( sRecordInfo );
        }

        public final MFWNodeHandle m_nodeModelObject_OldModel;

        public final MFWNodeHandle m_nodeModelObject_NewModel;

        public final String m_objectID_NewModel;

        public final String m_objectID_OldModel;

        public final MFWNodeHandle m_nodeProperty_OldModel;

        public final String m_propertyID;

        public final String m_propertyValue_OldModel;
    };
        
    /**
     * Record for a property name present on both sides whose two value strings differ. It keeps
     * both property nodes and both values.
     */
    public final class DiffRecord_PropertyValueChanged extends DiffRecord
    {
        DiffRecord_PropertyValueChanged(
            String guidModelObject,
            MFWNodeHandle nodeModelObject_OldModel,
            MFWNodeHandle nodeModelObject_NewModel,
            MFWNodeHandle nodeProperty_OldModel,
            MFWNodeHandle nodeProperty_NewModel,
            String propertyID,
            String propertyValue_OldModel,
            String propertyValue_NewModel)
        {
            // Like the other property records, it reads change-management values from the new
            // object node.
            super(guidModelObject, nodeModelObject_NewModel);
            MFWException.ASSERT( guidModelObject != null,
                                "Diff PropertyValueChanged Record:  Invalid guid NULL value" );
            MFWException.ASSERT( ! "".equals( guidModelObject ),
                                "Diff PropertyValueChanged Record:  Invalid guid empty string value" );
            MFWException.ASSERT( nodeModelObject_OldModel != null,
                                "Diff PropertyValueChanged Record:  Invalid model object node NULL value" );
            MFWException.ASSERT( nodeModelObject_NewModel != null,
                                "Diff PropertyValueChanged Record:  Invalid model object node NULL value" );
            MFWException.ASSERT( nodeProperty_OldModel != null,
                                "Diff PropertyValueChanged Record:  Invalid property node NULL value" );
            MFWException.ASSERT( nodeProperty_NewModel != null,
                                "Diff PropertyValueChanged Record:  Invalid property node NULL value" );
            MFWException.ASSERT( propertyID != null,
                                "Diff PropertyValueChanged Record:  Invalid property ID null value" );
            MFWException.ASSERT( propertyID != "",
                                "Diff PropertyValueChanged Record:  Invalid property ID value" );
            MFWException.ASSERT( propertyValue_OldModel != null,
                                "Diff PropertyValueChanged Record:  Invalid property null value" );
            MFWException.ASSERT( propertyValue_NewModel != null,
                                "Diff PropertyValueChanged Record:  Invalid property null value" );
            m_nodeModelObject_OldModel = nodeModelObject_OldModel;
            m_nodeModelObject_NewModel = nodeModelObject_NewModel;
            m_objectID_OldModel = m_fmModel_Old.getModelObjectID( nodeModelObject_OldModel );
            m_objectID_NewModel = m_fmModel_New.getModelObjectID( nodeModelObject_NewModel );
            m_nodeProperty_OldModel = nodeProperty_OldModel;
            m_nodeProperty_NewModel = nodeProperty_NewModel;
            m_propertyID = propertyID;
            m_propertyValue_OldModel = propertyValue_OldModel;
            m_propertyValue_NewModel = propertyValue_NewModel;
        }

        @Override 
        void write(Writer xmlDiffReport) throws IOException
        {
            String sModelObjectType = 
            	m_fmModel_New.getModelObjectTypeName( m_nodeModelObject_NewModel );

            // Both the old and the new value are written, each XML-encoded, before the
            // change-management elements.
            String sRecordInfo =
                "<PropertyChanged>" +
                    "<objectType>" + CCLXMLUtils.xmlEncode(sModelObjectType) + "</objectType>" +
                    "<objectIDOldModel>" + CCLXMLUtils.xmlEncode(m_objectID_OldModel) + "</objectIDOldModel>" +
                    "<objectIDNewModel>" + CCLXMLUtils.xmlEncode(m_objectID_NewModel) + "</objectIDNewModel>" +
                    "<guid>" + CCLXMLUtils.xmlEncode(m_guidModelObject) + "</guid>" +
                    "<propertyName>" + CCLXMLUtils.xmlEncode(m_propertyID) + "</propertyName>" +
                    "<propertyOldValue>" + CCLXMLUtils.xmlEncode(m_propertyValue_OldModel) + "</propertyOldValue>" +
                    "<propertyNewValue>" + CCLXMLUtils.xmlEncode(m_propertyValue_NewModel) + "</propertyNewValue>" +
                    getXmlChangeManagementInfo() +
                "</PropertyChanged>";
            xmlDiffReport.write( sRecordInfo );
        }

        final MFWNodeHandle m_nodeModelObject_OldModel;
        final MFWNodeHandle m_nodeModelObject_NewModel;
        final String m_objectID_OldModel;
        final String m_objectID_NewModel;
        final MFWNodeHandle m_nodeProperty_OldModel;
        final MFWNodeHandle m_nodeProperty_NewModel;
        final String m_propertyID;
        final String m_propertyValue_OldModel;
        final String m_propertyValue_NewModel;
    }
        
    /***********************
    *
    * Create the difference records by comparing the model object
    * dictionaries of the old and new models.
    * 
    * Upon completion, the difference records are stored in the
    * member variable m_diffDatabase.
    * 
    * This function should be called after the old and new models
    * are opened with the openOldModel() and openNewModel functions
    * respectively, and prior to report generation via the 
    * createDiffReport() function.
    * 
    ***********************/
    public void createDiffRecords()
    {
        // Clear the database of old difference records that might
        // exist.
        m_diffDatabase.clear();
        
        // Create the two model object dictionaries, one for the
        // old model, another for the new.
        m_modelObjectDictionary_Old = new LinkedHashMap();
        // Both dictionaries are LinkedHashMaps, so discovery order sets the order of records in
        // the report.
        m_modelObjectDictionary_New = new LinkedHashMap();
        this.loadModelObjectDictionary( m_fmModel_Old, m_modelObjectDictionary_Old );
        this.loadModelObjectDictionary( m_fmModel_New, m_modelObjectDictionary_New );
        

        // Guids only in the new model are added objects.
        LinkedHashMap modelObjectsAdded = new LinkedHashMap( m_modelObjectDictionary_New );
        // removeAll on the keySet view removes whole entries from the copy. For example, old {A,B}
        // and new {B,C} give added {C}; the loop below gives removed {A} and the common set gives
        // {B}.
        modelObjectsAdded.keySet().removeAll( m_modelObjectDictionary_Old.keySet() );
        Set setModelObjectsAdded = modelObjectsAdded.keySet();
        Iterator it = setModelObjectsAdded.iterator();
        while( it.hasNext() )
        {
            String sGuidAdded = (String) it.next();
            // Records are appended in this order: all added objects, then all deleted objects,
            // then each common object's property records.
            m_diffDatabase.add( new DiffRecord_ObjectAdded(
                sGuidAdded, (MFWNodeHandle) modelObjectsAdded.get( sGuidAdded ) ) );
        }

        // Deleted objects are guids in the old dictionary with no match in the new one, and they
        // keep old-model order.
        LinkedHashMap modelObjectsRemoved = new LinkedHashMap( m_modelObjectDictionary_Old );
        modelObjectsRemoved.keySet().removeAll( m_modelObjectDictionary_New.keySet() );
        Set setModelObjectsRemoved = modelObjectsRemoved.keySet();
        Iterator it1 = setModelObjectsRemoved.iterator();
        while( it1.hasNext() )
        {
            String sGuidRemoved = (String) it1.next();
            m_diffDatabase.add( new DiffRecord_ObjectDeleted(
                sGuidRemoved, (MFWNodeHandle) modelObjectsRemoved.get( sGuidRemoved ) ) );
        }
        
        // Taking both difference sets out of a new-model copy leaves exactly the guids found in
        // both models, in new-model order.
        LinkedHashMap modelObjectsCommon = new LinkedHashMap( m_modelObjectDictionary_New );
        modelObjectsCommon.keySet().removeAll( modelObjectsRemoved.keySet() );
        modelObjectsCommon.keySet().removeAll( modelObjectsAdded.keySet() );
        Set setModelObjectsCommon = modelObjectsCommon.keySet();
        Iterator it2 = setModelObjectsCommon.iterator();
        while( it2.hasNext() )
        {
            String sGuid = (String) it2.next();
            
            // build property name dictionary
            LinkedHashMap propertyNamesDictionary_oldModel = new LinkedHashMap();
            // The names are gathered separately from each model's node for the same guid, so a
            // property is matched across models by name only.
            loadModelObjectPropertyNames(
                m_fmModel_Old, 
                m_modelObjectDictionary_Old, 
                sGuid, 
                propertyNamesDictionary_oldModel );

            LinkedHashMap propertyNamesDictionary_newModel = new LinkedHashMap();
            loadModelObjectPropertyNames(
                m_fmModel_New, 
                m_modelObjectDictionary_New, 
                sGuid, 
                propertyNamesDictionary_newModel );
            
            // build property values dictionary
            LinkedHashMap propertyValuesDictionary_oldModel = new LinkedHashMap();
            // Values are collected per node; the lookups below first map a name to a node, then
            // the node to its value.
            loadModelObjectPropertyValues( 
                m_fmModel_Old, 
                propertyNamesDictionary_oldModel, 
                propertyValuesDictionary_oldModel );
            
            LinkedHashMap propertyValuesDictionary_newModel = new LinkedHashMap();
            loadModelObjectPropertyValues( 
                m_fmModel_New, 
                propertyNamesDictionary_newModel, 
                propertyValuesDictionary_newModel );            
            
            // Both name dictionaries are keyed by property name, so set
            // difference shows which properties got added or deleted.

            LinkedHashMap propertiesAdded = new LinkedHashMap( propertyNamesDictionary_newModel );
            // For example, old names {x,y} and new names {y,z} give added {z}, deleted {x}, and
            // only y goes on to the value comparison.
            propertiesAdded.keySet().removeAll( propertyNamesDictionary_oldModel.keySet() );

            Set setPropertiesAdded = propertiesAdded.keySet();
            Iterator itPropAdded = setPropertiesAdded.iterator();

            while( itPropAdded.hasNext() )
            {
                String sPropertyName = (String) itPropAdded.next();
                MFWNodeHandle propertyNode = (MFWNodeHandle) propertiesAdded.get( sPropertyName );
                // The old and new object nodes for the guid both exist here because the guid is in
                // the common set.
                m_diffDatabase.add( new DiffRecord_PropertyAdded(
                    sGuid, 
                    (MFWNodeHandle) m_modelObjectDictionary_Old.get( sGuid ),
                    (MFWNodeHandle) m_modelObjectDictionary_New.get( sGuid ),
                    propertyNode,
                    sPropertyName,
                    (String) propertyValuesDictionary_newModel.get( propertyNode ) ) );
            }
             
            // Deleted properties take their value from the old model's value dictionary.
            LinkedHashMap propertiesDeleted = new LinkedHashMap( propertyNamesDictionary_oldModel );
            propertiesDeleted.keySet().removeAll( propertyNamesDictionary_newModel.keySet() );
            Set setPropertiesDeleted = propertiesDeleted.keySet();
            Iterator itPropDeleted = setPropertiesDeleted.iterator();
            while( itPropDeleted.hasNext() )
            {
                String sPropertyName = (String) itPropDeleted.next();
                MFWNodeHandle propertyNode = (MFWNodeHandle) propertiesDeleted.get( sPropertyName );
                m_diffDatabase.add( new DiffRecord_PropertyDeleted(
                    sGuid, 
                    (MFWNodeHandle) m_modelObjectDictionary_Old.get( sGuid ),
                    (MFWNodeHandle) m_modelObjectDictionary_New.get( sGuid ),
                    propertyNode,
                    sPropertyName,
                    (String) propertyValuesDictionary_oldModel.get( propertyNode ) ) );
            }
            
            // This is a HashSet, so unlike every other set here, the order of changed-property
            // records does not follow insertion order.
            HashSet propertiesChanged = new HashSet( propertyNamesDictionary_newModel.keySet() );
            propertiesChanged.removeAll( propertiesAdded.keySet() );
            propertiesChanged.removeAll( propertiesDeleted.keySet() );
            Iterator itPropChanged = propertiesChanged.iterator();
            while( itPropChanged.hasNext() )
            {
                String sPropertyName = (String) itPropChanged.next();
                MFWNodeHandle nodePropertyNewModel = 
                    (MFWNodeHandle) propertyNamesDictionary_newModel.get( sPropertyName );
                // Each side's value is found through that side's own property node for the same
                // name.
                String sPropertyValueNewModel = (String) propertyValuesDictionary_newModel.get( nodePropertyNewModel );
                MFWNodeHandle nodePropertyOldModel = 
                    (MFWNodeHandle) propertyNamesDictionary_oldModel.get( sPropertyName );
                String sPropertyValueOldModel= 
                    (String) propertyValuesDictionary_oldModel.get( nodePropertyOldModel );
                // Compare the two models at the current property name.
                if( sPropertyValueNewModel.compareTo( sPropertyValueOldModel ) != 0 )
                {
                    // Reached only when compareTo is non-zero, meaning any character difference:
                    // "Sales" against "sales" counts as a change, and identical strings give no
                    // record. The nodes fetched again here are the same handles read above.
                    MFWNodeHandle newPropertyNode = 
                        (MFWNodeHandle) propertyNamesDictionary_newModel.get( sPropertyName );
                    MFWNodeHandle oldPropertyNode = 
                        (MFWNodeHandle) propertyNamesDictionary_oldModel.get( sPropertyName );
                    m_diffDatabase.add( new DiffRecord_PropertyValueChanged(
                        sGuid, 
                        (MFWNodeHandle) m_modelObjectDictionary_Old.get( sGuid ),
                        (MFWNodeHandle) m_modelObjectDictionary_New.get( sGuid ),
                        oldPropertyNode,
                        newPropertyNode,
                        sPropertyName,
                        (String) propertyValuesDictionary_oldModel.get( oldPropertyNode ),
                        (String) propertyValuesDictionary_newModel.get( newPropertyNode ) ) );
                }
            }
        }
    }
    
    
    /**
     * Wraps the records in a ModelDiff root, in list order, with no XML declaration. It neither
     * flushes nor closes the writer, which stays the caller's to close. Before createDiffRecords
     * runs, the output is just an empty root element.
     */
    public void createDiffReport( Writer xmlDiffReport ) throws IOException
    {
        xmlDiffReport.write( "<ModelDiff>" );
        for( int i = 0; i < m_diffDatabase.size(); i++ )
        {
            DiffRecord diffRecord = (DiffRecord) m_diffDatabase.get( i );
            diffRecord.write( xmlDiffReport );
        }
        xmlDiffReport.write( "</ModelDiff>" );
    }

    /**
     * Prints to stdout with one tab per depth level, then flushes. For example, depth 2 prefixes
     * two tabs and depth 0 prints the message as is.
     */
    private static void debugTrace( int nDepth, String sMsg )
    {
        String sTraceIndent = "";
        for ( int i = 0; i < nDepth; i++ )
        {
            sTraceIndent += "\t";
        }
        System.out.println( sTraceIndent + sMsg );
        System.out.flush();
    }

    /**
     * Depth-first pre-order search that appends each model object before visiting its children. A
     * complex property is descended into but not added, so objects nested inside complex
     * properties are still found. Any other node, such as a plain property, ends that branch.
     */
    private void findModelObjects(
        FmModel fmModel,
        ArrayList nodesMatching,
        MFWNodeHandle currentNode,
        int nDepth )
    {
        // This is the recursive method to find model object nodes.
        //
        // 1. Check if the current node is a model object
        // 2. If so, add to the list of found nodes
        // 3. Recurse into the children of model objects and of
        //    complex properties.

        if ( fmModel.isModelObject( currentNode ) )
        {
            // Found a model object so add it to the list and recursively
            // drill down to find child nodes, if any.
            nodesMatching.add( currentNode );
            if ( m_bTraceModelObjects )
            {
                // The header prints only at depth 0, which happens when the start node is itself a
                // model object.
                if( nDepth == 0 )
                {
                    debugTrace( nDepth, "_________________________" );
                    debugTrace( nDepth, "Dumping contents of model:  " + fmModel.getModelXPath() );
                }
                debugTrace( nDepth, "_________________________" );
                debugTrace( nDepth, "Model Object Name:       "
                    + fmModel.getModelObjectName( currentNode ) );
                debugTrace( nDepth, "Model Object Type:       "
                    + fmModel.getModelObjectTypeName( currentNode ) );
                debugTrace( nDepth, "Model Object ID:         "
                    + fmModel.getModelObjectID( currentNode ) );
            }

            // The children include property nodes as well as objects. Each is passed back into
            // this method, and plain properties simply add nothing.
            MFWNodeHandle[] children = fmModel.getGateway().getAllObjectChildren( currentNode );

            if ( m_bTraceModelObjects )
            {
                debugTrace( nDepth, "Model Object Children#:  " + children.length );
            }
            
            for ( int i = 0; i < children.length; i++ )
            { 
                MFWNodeHandle child = children[ i ];
                findModelObjects( fmModel, nodesMatching, child, nDepth + 1 );
            }
        }
        else if ( fmModel.isComplexProperty(currentNode ) )
        {
            if ( m_bTraceComplexProperties )
            {
                debugTrace( nDepth, "Complex Property:        "
                    + fmModel.getComplexPropertyName( currentNode ) );
            }

             // Children of a complex property go one level deeper, so the trace indentation
             // follows the full nesting.
             MFWNodeHandle[] children = fmModel.getGateway().getAllObjectChildren( currentNode );
             
             if ( m_bTraceComplexProperties )
             {
                 debugTrace( nDepth, "Complex Children#:       " + children.length );
             }
             
             for ( int i = 0; i < children.length; i++ )
             {
                 MFWNodeHandle child = children[ i ];
                 findModelObjects( fmModel, nodesMatching, child, nDepth + 1 );
             }
        }
    }

    /**
     * Set by openOldModel and openNewModel, and read by the dictionary build, by createDiffRecords
     * and by every record class.
     */
    FmModel m_fmModel_Old = null;

    FmModel m_fmModel_New = null;

    /**
     * Raw list of DiffRecord objects, cleared at the start of createDiffRecords and read in order
     * by createDiffReport.
     */
    ArrayList m_diffDatabase = new ArrayList();

    /**
     * Both dictionaries map guid to model-object node and are rebuilt on every createDiffRecords
     * call.
     */
    LinkedHashMap m_modelObjectDictionary_Old = null;
    
    LinkedHashMap m_modelObjectDictionary_New = null;

    /**
     * Static trace switches shared by all instances. m_bTraceModelObjects and
     * m_bTraceComplexProperties gate the dumps in findModelObjects.
     */
    static boolean m_bTraceModelObjects = false;
    static boolean m_bTraceProperties = false;
    static boolean m_bTraceComplexProperties = false;
    
	/**
	 * The four connection values stay null until one of the initConnectionVariables overloads sets
	 * them.
	 */
	String m_sGatewayID = null;
	
	String m_sProductLocale = null;
	
	String m_sContentLocale = null;
	    
	String m_sPassport =
	    	null;

    /**
     * Standalone entry point that expects three arguments: the report file name, the old model's
     * search path and the new model's search path. The arguments are read before the try, so a
     * missing one throws outside the handlers below.
     */
    public static void main(String[] args)
    {
        String sDiffReportFilename            = args[ 0 ];
        String xpathOldModel                = args[ 1 ];
        String xpathNewModel               = args[ 2 ];
        // The credentials are fixed empty strings, so authentication below runs with an empty
        // namespace, user id and password.
        String sCMUserNamespace;
        sCMUserNamespace        = "";
        String sCMUserId;
        sCMUserId               = "";
        String sCMPassword;
        sCMPassword             = "";
        // Fixed gateway id and locales, passed to the instance together with the passport obtained
        // below.
        String sGatewayID       = "mfwTest";
        String sProductLocale   = "en";
        String sContentLocale   = "en";
        //
        // Drill into the input model using an MFWGateway to hook the
        // model file up to a Gateway for querying.
        //
        try
        {
            debugTrace( 0, "Status:  Initializing...");
            initStandaloneRequiredComponents();
            debugTrace( 0, "Status:  Initializing done.");
            debugTrace( 0, "Status:  Authenticating...");
		    // Authenticates once here and hands the passport to the four-argument
		    // initConnectionVariables overload, so the instance performs no authentication of its
		    // own.
		    MFWContentHelper helper = MFWContentHelper.create( "en", "en" );
		    String sPassport = helper.authenticateUser( sCMUserNamespace, sCMUserId, sCMPassword );
            debugTrace( 0, "Status:  Authenticating done.");
            debugTrace( 0, "Status:  Connecting...");
            
        	// The calls must follow this order: connection values, old model, new model, records,
        	// report. Each open method checks the connection values, and the records read both
        	// models.
        	ModelDiff myDiff = new ModelDiff();
        		myDiff.initConnectionVariables( sGatewayID
        									  , sProductLocale
        									  , sContentLocale
        									  , sPassport
        									  );
        	debugTrace( 0, "Status:  Connecting to old model \"" + xpathOldModel + "\"." );
            myDiff.openOldModel( xpathOldModel );
        	debugTrace( 0, "Status:  Connecting to new model \"" + xpathNewModel + "\"." );
        	myDiff.openNewModel( xpathNewModel );
            debugTrace( 0, "Status:  Connecting done.");
            debugTrace( 0, "Status:  Differenciating...");
            myDiff.createDiffRecords();
            debugTrace( 0, "Status:  Differenciating done.");

            debugTrace( 0, "Status:  Generating report...");
            debugTrace( 0, "--------------------------------------------------------------------------------");
            // FileWriter writes with the platform's default character encoding, and the buffered
            // writer gathers the many small record writes.
            FileWriter fw = new FileWriter( sDiffReportFilename );
            BufferedWriter bw = new BufferedWriter( fw );
            try
            {
                myDiff.createDiffReport( bw );
            }
            finally
            {
                // Closing in finally flushes and releases the file even when writing a record
                // throws.
                bw.close();
            }
            debugTrace( 0, "--------------------------------------------------------------------------------");
            debugTrace( 0, "Status:  Generating report done.");
        }
        catch( MFWException e )
        {
            // Each handler prints the message and stack trace to stderr. main then returns without
            // rethrowing, so a failed run ends the same way a finished one does.
            String message = e.getMessage();
        	System.err.println(message);
        	e.printStackTrace();
        }
        catch( Exception e )
        {
            String message = e.getMessage();
        	System.err.println(message);
        	e.printStackTrace();
        }
        catch( Throwable e )
        {
            // Throwable is caught last, so errors as well as exceptions are reported here instead
            // of escaping main.
            String message = e.getMessage();
        	System.err.println(message);
        	e.printStackTrace();
        }
    }
}

package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation;
import com.norbevia.metadataService.command.lineage.source.model.LineageProps;
import com.norbevia.metadataService.command.lineage.source.model.ObjectTypeInfo;
import com.norbevia.metadataService.sources.mfw.ContentManagerMetadataSourceRetrieval;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.metadataService.sources.mfw.NodeQuery;
import com.norbevia.metadataService.sources.mfw.ObjectAccessibility;
import com.norbevia.metadataService.sources.mfw.PropertyNodeRetrieval;
import com.norbevia.metadataService.sources.mfw.RIDHacks;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class represents a single lineage object. Lineage objects form the nodes of the graph which represents the calculated lineage of a
 * particular indicated object.
 * <dl>
 * <dt>The lineage object will contain it's immediate children in the lineage graph, and can contain the transformation which
 * represents the particular transformation of the object which was used in the generation of that particular lineage.</dt>
 * </dl>
 * 
 */
public class MfwLineageObject
	implements IMfwLineageObject
{
	/**
	 * serialVersionUID
	 * <p>
	 * Type: long
	 * </p>
	 */
	private static final long serialVersionUID = -4650691642506948715L;
	
	/**
	 * The {@link MDSRVLogUtil} that will be used to log any informative or trace items.
	 */
	private MDSRVLogUtil m_logUtil;
	
	/**
	 * Stored for performing MFW lookups during further expansion.
	 */
	private MFWGateway m_mfwGateway;
	
	/**
	 * This variable refers to a {@link MFWNodeHandle} from the model. This node handle represents the metadata model entry for the
	 * particular fact which needs to be exposed by this {@link IMfwLineageObject}.
	 */
	private final MFWNodeHandle m_node;

	/**
	 * This variable is a pointer to the metadata about the object from the model. This is useful for determining whether a particular
	 * object is in the model that should be handled. This value will be {@code null} if the object is not one that is handled.
	 */
	private final ObjectTypeInfo m_objectTypeInfo;

	/**
	 * Cache filled by getName. It stays null until then, and a null read from the model leaves it
	 * null, so the next call reads the model again.
	 */
	private String m_name;

	/**
	 * This is a collection of all of this object's properties reachable in the model.
	 */
	private BasicLineagePropertyContainer m_propertyContainer;

	/**
	 * The transformation associated with this object.
	 */
	private ILineageTransformation m_transformation;

	/**
	 * This is a pointer to this object's parent in the graph. This value may be {@code null} if no parent has been set.
	 */
	private ILineageObject m_parent;
	
	/**
	 * This is a collection of all of this object's immediate children in the graph.
	 */
	private Vector<ILineageObject> m_children = new Vector<ILineageObject>();

	/** This is the relative position amongst the {node}'s siblings. */
	private long m_position = -1;

	/** This contains the localized type */
	private LocalizedSchemaValues m_localizedSchemaValues;
	/**
	 * Passed to the name lookup and to id translation, and handed on to every child and parent
	 * object this object builds.
	 */
	private MultilingualPropertyTranslater m_multilingualPropertyTranslater;

	/**
	 * This is an instance of a rule set that is used to ensure that model-related objects and properties are only accessed in
	 * situations which are expected (as defined in the model for the set of objects of interest).
	 */
	private LineageProps m_lineageRules = new LineageProps();

	/**
	 * Stays null when the node type is unknown to the lineage rules. getTransformationProperty,
	 * getTransformationProperties and the first getProperties, getProperty or addProperty call all
	 * use it, so they require a supported type.
	 */
	private MfwLineageObjectProperties m_propertyFactory = null;
	/**
	 * Source of the RID constants compared against node types. The constructor sets it before any
	 * of them are read.
	 */
	private final MFWModelRes m_mfwModelRes;

	/**
	 * IMfwLineageObject CTOR
	 * <p>
	 * If the supplied node is a shortcut, the referenced object is resolved and used as the node of this lineage object.
	 * </p>
	 * 
	 * @param node The {@code node} that was retrieved from the Framework Manager Runtime Model.
	 */
	MfwLineageObject(MFWGateway mfwGateway, MFWNodeHandle node, LocalizedSchemaValues localizedSchemaValues,
			MultilingualPropertyTranslater multilingualPropertyTranslater)
	{
		// These fields are set before the shortcut lookup and the accessibility check, which read
		// m_mfwGateway. The trace path's getObjectId reads it too.
		m_mfwGateway = mfwGateway;
		m_localizedSchemaValues = localizedSchemaValues;
		m_multilingualPropertyTranslater = multilingualPropertyTranslater;		
		m_logUtil = MDSRVLogUtil.getLogUtilInstance();

		// don't think it should matter if you were passed in a shortcut or not, the m_node should be actual object
		// if shortcut, then go find the actual object and set the m_node to that, otherwise just set node variable
		MFWInfo nodeInfo = node.getInfo();
		short nodeInfoRid = nodeInfo.getRID();
		m_mfwModelRes = MFWModelRes.getInstance();
		// The check uses the node as passed in. A shortcut is replaced by the node its RID_refobj
		// property names, one level only: if that target is itself a shortcut, m_node holds that
		// shortcut.
		if (m_mfwModelRes.RID_shortcut != nodeInfoRid)
		{
			// not of type shortcut
			m_node = node;
		}
		else
		{
			// of type shortcut, so find the actual objects refobj
			PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(m_mfwGateway, node, m_mfwModelRes.RID_refobj);

			// get the id of the shortcuts refobj
			String idValue = propertyNodeRetrieval.getValue();
			// The id string is parsed only to get its named reference, which is what the node
			// query looks up.
			LineageObjectId lineageObjectId = new LineageObjectId(idValue);

			// go find the node, using the name-ref value for the node
			NodeQuery nodeQuery = new NodeQuery(m_mfwGateway);
			IV5UniqueNamePiece namedReference = lineageObjectId.getNamedReference();
			m_node = nodeQuery.findObjectNodeForId(namedReference);
		}

		// validate that it isn't a disabled node type here
		// make sure you test agisnt m_node, not the original node parameter
		MFWInfo m_nodeInfo = m_node.getInfo();
		// The type lookup uses the resolved node, so a shortcut to a supported type is treated as
		// that type.
		short m_nodeInfoRid = m_nodeInfo.getRID();
		// Null means the rules do not handle this type. The object is still built, but without a
		// property factory.
		m_objectTypeInfo = m_lineageRules.getObjectInfo(m_nodeInfoRid);

		if (m_objectTypeInfo != null)
		{
			// now used m_node for all querying, no the parameter
			ObjectAccessibility objectAccessibility = new ObjectAccessibility(mfwGateway, m_node);
			// An inaccessible object is only traced. Construction carries on and the property
			// factory is still created.
			if (!objectAccessibility.isAccessible())
			{
				// This guard keeps the id lookup, which queries the model, from running when
				// informative tracing is off.
				if (m_logUtil.isTraceInformativeEnabled())
				{
					LineageObjectId objectId = getObjectId();
					String objectIdValue = objectId.getValue();
					m_logUtil.traceInformative("object " + objectIdValue + ", type " + m_mfwModelRes.getResource(m_nodeInfoRid) + "is not accessible");
				}
			}

			m_propertyFactory = new MfwLineageObjectProperties(mfwGateway, localizedSchemaValues, multilingualPropertyTranslater,
				m_node, m_objectTypeInfo);
		}
	}

	/**
	 * getId
	 * <p>
	 * Return the lineage object id.
	 * </p>
	 * 
	 * @return {@linkplain String String} - String
	 * 
	 */
	@Override
	public String getId()
	{
		MFWNodeHandle node = getNode();
		// Read from the model on every call, unlike the name, which is cached.
		PropertyNodeRetrieval idRetrieval = new PropertyNodeRetrieval(m_mfwGateway, node, m_mfwModelRes.RID_ID);
		return idRetrieval.getValue();
	}

	/**
	 * getType
	 * <p>
	 * Returns the name indicating the type of the metadata which is represented by this particular object.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 * This is the non-localized version. The name is resolved from the RID of the node via {@link RIDHacks#getNameForRID(short)}.
	 * </dd>
	 * </dl>
	 * 
	 * @return The {@link String} representation of the type of metadata related to this object.
	 */
	@Override
	public String getType()
	{
		// Uses the resolved node, so an object built from a shortcut reports its target's type
		// name.
		return RIDHacks.getNameForRID(m_node.getInfo().getRID());
	}

	/**
	 * getParent
	 * <p>
	 * Returns the parent of this object in the lineage graph, as set by {@link #setParent(ILineageObject)}.
	 * </p>
	 * 
	 * @return {@link ILineageObject} - The lineage object which is representative of the parent of this particular lineage object.
	 *         This object may be {@code null} if no parent has been set.
	 */
	@Override
	public ILineageObject getParent()
	{
		return m_parent;
	}

	/**
	 * getName
	 * <p>
	 * Return the name of the object represented as a particular {@link ILineageObject}
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   The name is read from the node once and then cached.
	 * </dd>
	 * </dl>
	 * 
	 * @return {@linkplain String String} - String representing the name of the object being represented as a particular
	 *         {@link ILineageObject}
	 * 
	 */
	@Override
	public String getName()
	{
		// The translater is passed so that a multilingual name is resolved. A non-null result is
		// cached for later calls.
		if (m_name == null)
		{
			PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(m_mfwGateway, m_node, m_mfwModelRes.RID_name,
				m_multilingualPropertyTranslater);
			m_name = propertyNodeRetrieval.getValue();
		}
		return m_name;
	}

	/**
	 * getNode
	 * <p>
	 * Returns the node stored in the lineage object
	 * </p>
	 * 
	 * @return {@linkplain MFWNodeHandle}
	 */
	@Override
	public MFWNodeHandle getNode()
	{
		return m_node;
	}

	/**
	 * getTransformationProperty
	 * <p>
	 * This returns the {@link MfwLineageProperty} that contains the expression for the calculation of the object identified by the
	 * current {@link IMfwLineageObject}.
	 * </p>
	 * 
	 * @return a {@link MfwLineageProperty} that represent's the object identified by this {@link ILineageObject}'s calculation.
	 */
	@Override
	public MfwLineageProperty getTransformationProperty()
	{
		// Requires a node type known to the lineage rules; otherwise m_propertyFactory is null.
		return m_propertyFactory.transformationProperty();
	}

	/**
	 * getTransformation
	 * <p>
	 * Return the {@link ILineageTransformation} referenced by this {@link ILineageObject}.
	 * </p>
	 * 
	 * @return {@link ILineageTransformation} - The {@link ILineageTransformation} that this object is referencing.
	 */
	@Override
	public ILineageTransformation getTransformation()
	{
		return m_transformation;
	}

	/**
	 * setTransformation
	 * <p>
	 * Set the transformation which describes the calculation of the metadata entry which is represented by this object.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   The implementation of this method need only retain the
	 * {@link ILineageTransformation} for later retrieval via {@link #getTransformation()}.
	 * </dd>
	 * </dl>
	 * 
	 * @param transformation The {@link ILineageTransformation} to be associated with this calculated metadata entry.
	 */
	@Override
	public void setTransformation(ILineageTransformation transformation)
	{
		m_transformation = transformation;
	}

	/**
	 * setType
	 * <p>
	 * Do nothing. The type is derived from the {@link MFWNodeHandle}.
	 * </p>
	 * 
	 * @param type
	 */
	@Override
	public void setType(String type)
	{
	}

	/**
	 * setId
	 * <p>
	 * Do nothing. The ID is obtained from the node.
	 * </p>
	 * 
	 * @param id
	 */
	@Override
	public void setId(String id)
	{
	}

	/**
	 * setParent
	 * <p>
	 * Sets the parent of this lineage object
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   The provided parent is simply stored so that it can be returned later by {@link #getParent()}. The parent node can be
	 * constructed explicitly through {@link #buildParent()}.
	 * </dd>
	 * </dl>
	 * 
	 * @param parent {@link ILineageObject} - The parent for this particular lineage object.
	 */
	@Override
	public void setParent(ILineageObject parent)
	{
		m_parent = parent;
	}

	/**
	 * setName
	 * <p>
	 * Do nothing. Lineage graph objects are designed to be immutable
	 * </p>
	 * 
	 * @param name
	 */
	@Override
	public void setName(String name)
	{
	}

	/**
	 * addChild
	 * <p>
	 * Add an additional child to this lineage object.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   The provided children are simply stored so that they can be returned later by {@link #getChildren()}. Child nodes can be
	 * constructed explicitly through {@link #buildChildMfwObj(MFWNodeHandle)}.
	 * </dd>
	 * </dl>
	 * 
	 * @param child {@link ILineageObject} - The child lineage object to be added to this object.
	 */
	@Override
	public void addChild(ILineageObject child)
	{
		// There is no duplicate check, so a child added twice appears twice. Insertion order does
		// not survive, because getChildren re-sorts.
		m_children.add(child);
	}

	/**
	 * getChildren
	 * <p>
	 * Return the set of children of this node of the lineage graph, sorted by their position in the model.
	 * </p>
	 * 
	 * @return {@link Collection} - a {@code java.util} - derived collection which represent's the calculated lineage's children as
	 *         {@link ILineageObject}s.
	 */
	@Override
	public Collection<ILineageObject> getChildren()
	{
		// Go sort the m_children collection so that we can guarantee that the children are returned in the correct order from the model.
		ObjectPositionCompare objectPositionCompare = new ObjectPositionCompare();
		// Sorts the stored vector in place on every call and returns it, not a copy, so callers
		// see and can change the live list. Collections.sort is stable, so children with equal
		// positions keep the order they were added in.
		Collections.sort(m_children, objectPositionCompare);

		// return the now correctly sorted m_children collection.
		return m_children;
	}

	/**
	 * addProperty
	 * <p>
	 * Add a property to this lineage object.
	 * </p>
	 * 
	 * @param prop {@link ILineageProperty} - a property to be added to this object
	 */
	@Override
	public void addProperty(ILineageProperty prop)
	{
		BasicLineagePropertyContainer propertyContainer = getPropertyContainer();
		propertyContainer.addProperty(prop);
	}

	/**
	 * getProperty
	 * <p>
	 * Gets the property with the requested name.
	 * </p>
	 * 
	 * @param propertyName The name of the desired property.
	 * @return The {@link ILineageProperty} corresponding to the requested name.
	 */
	@Override
	public ILineageProperty getProperty(String propertyName)
	{
		BasicLineagePropertyContainer propertyContainer = getPropertyContainer();
		return propertyContainer.getProperty(propertyName);
	}

	/**
	 * getProperties
	 * <p>
	 * Returns all properties of this lineage object.
	 * </p>
	 * 
	 * @return The collection of properties of this lineage object.
	 */
	@Override
	public Collection<ILineageProperty> getProperties()
	{
		return getPropertyContainer().getProperties();
	}

	/**
	 * getPropertyContainer
	 * <p>
	 * Creates, if necessary, and returns the properties collection
	 * </p>
	 * 
	 * @return The collection of properties for this lineage object.
	 */
	private BasicLineagePropertyContainer getPropertyContainer()
	{
		// create the property container if necessary
		if (m_propertyContainer == null)
		{
			// Assigned before it is filled. The getName and getLocalizedId calls below do not come
			// back here, so there is no recursion.
			m_propertyContainer = new BasicLineagePropertyContainer();

			// if the object in the tree should have some properties, create them already
			MFWNodeHandle node = getNode();
			MFWInfo nodeInfo = node.getInfo();
			// objectId and objectName are added only when the node type has an ID child in the
			// schema; objectType is always added. These entries go in before the model properties,
			// with objectId first.
			if (null != nodeInfo.findChildInfo(m_mfwModelRes.RID_ID))
			{
				// add all of the objects predefined properties
				String localizedObjectIDPropertyName = m_localizedSchemaValues.getLocalizedObjectIDPropertyName();
				String localizedId = getLocalizedId();
				m_propertyContainer.addProperty("objectId", localizedObjectIDPropertyName, localizedId, null);

				String localizedObjectNamePropertyName = m_localizedSchemaValues.getLocalizedObjectNamePropertyName();
				String localizedObjectName = getName();
				m_propertyContainer.addProperty("objectName", localizedObjectNamePropertyName, localizedObjectName, null);
			}

			// add object type
			String localizedObjectTypePropertyName = m_localizedSchemaValues.getLocalizedObjectTypePropertyName();
			String localizedType = getLocalizedType();
			m_propertyContainer.addProperty("objectType", localizedObjectTypePropertyName, localizedType, null);

			// add object propertie
			List<MfwLineageProperty> props = m_propertyFactory.props();
			// Needs m_propertyFactory, which exists only for types known to the lineage rules.
			Iterator<MfwLineageProperty> m_modelPropsIter = props.iterator();
			while (m_modelPropsIter.hasNext())
			{
				MfwLineageProperty prop = m_modelPropsIter.next();
				m_propertyContainer.addProperty(prop);
			}
		}
		return m_propertyContainer;
	}

	/**
	 * getLocalizedId
	 * <p>
	 * Returns the id of the current object in the locale of the server.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   The id is only translated if the object has a multilingual name.
	 * </dd>
	 * </dl>
	 * 
	 * @return The id in the locale of the server.
	 */
	@Override
	public String getLocalizedId()
	{
		// The id stays untranslated unless the name carries locale information.
		boolean hasMultilingualName = hasMultilingualName();
		LineageObjectId localizedObjectId = getObjectId();
		if (hasMultilingualName)
		{
			LineageObjectId translated = localizedObjectId.translate(m_mfwGateway, m_multilingualPropertyTranslater);
			localizedObjectId = translated;
		}

		String localizedIdValue = localizedObjectId.getValue();
		return localizedIdValue;
	}

	/**
	 * hasMultilingualName
	 * <p>
	 * Return whether or not the current object has a multilingual name
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   This only checks whether the name of the node carries locale information, which is cheaper than getting all of the model
	 * properties for this object.
	 * </dd>
	 * </dl>
	 * 
	 * @return True or false indicating whether or not the current object has a multilingual name.
	 */
	@Override
	public boolean hasMultilingualName()
	{
		MFWInfo localeInfo = null;
		MFWNodeHandle node = getNode();
		MFWInfo nodeInfo = node.getInfo();
		// This checks type info, not values. A type without a name child, or whose name has no
		// locale child, counts as not multilingual.
		MFWInfo nameNodeInfo = nodeInfo.findChildInfo(m_mfwModelRes.RID_name);
		if (nameNodeInfo != null)
		{
			localeInfo = nameNodeInfo.findChildInfo(m_mfwModelRes.RID_locale);
		}

		return (localeInfo != null);
	}

	/**
	 * getPosition
	 * <p>
	 * Return the relative position of this object compared to the other nodes that have the same parent.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   This method simple returns the current objects position with respect to the other MFW nodes that have the same parent.
	 * This is then used to sort the children in the lineage graph into the same order as the nodes in the model.
	 * </dd>
	 * </dl>
	 * 
	 * @return The {@code long} representing the relative position of the object in the set of siblings in the model.
	 */
	@Override
	public long getPosition()
	{
		// -1 marks "not yet computed". Once computed the value is never -1 again, so the sibling
		// scan runs at most once.
		if (m_position == -1)
		{
			// look in the current object's parent's children list for this objects node
			MFWNodeHandle currentNode = getNode();
			MFWNodeHandle currentNodeParent = currentNode.getParent();
			// Position is the index among all object children of the parent, in model order. For
			// example, siblings [A, B, C] with this node as C give 2.
			MFWNodeHandle[] siblingNodes = m_mfwGateway.getAllObjectChildren(currentNodeParent);

			// if the current node is encountered, set the m_position variable, order is already set in the model
			for (int siblingNodesIdx = 0; ((m_position == -1) && (siblingNodesIdx < siblingNodes.length)); siblingNodesIdx++)
			{
				// The scan stops at the first equal sibling, because the loop condition requires
				// m_position to still be -1.
				MFWNodeHandle siblingNode = siblingNodes[siblingNodesIdx];
				if (currentNode.equals(siblingNode))
				{
					m_position = siblingNodesIdx;
				}
			}

			// A node not found among its parent's children falls back to 0, the same position as
			// the first sibling.
			m_position = (m_position == -1) ? 0 : m_position;
		}

		return m_position;
	}

	/**
	 * getLocalizedType
	 * <p>
	 * Return the type of the lineage object in the appropriate locale of the metadata service.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   This differs from {@link #getType()} since this will provide a value in the locale of the metadata service, resolved
	 * from the RID of the node through the {@link LocalizedSchemaValues}.
	 * </dd>
	 * </dl>
	 * 
	 * @return The {@link String} corresponding to the type name in the appropriate locale.
	 */
	@Override
	public String getLocalizedType()
	{
		// Keyed by the resolved node's RID, like getType.
		return m_localizedSchemaValues.getLocalizedValue(m_node.getInfo().getRID());
	}

	/**
	 * getSourceSearchPath
	 * <p>
	 * Returns the content manager search path of the source of this object.
	 * </p>
	 * 
	 * @return the {@link String} value of the content manager object's search path.
	 */
	@Override
	public String getSourceSearchPath()
	{
		ContentManagerMetadataSourceRetrieval metadataSourceRetrieval = new ContentManagerMetadataSourceRetrieval();
		return metadataSourceRetrieval.getCmSearchPath(m_mfwGateway, m_node);
	}

	/**
	 * getModelGateway
	 * <p>
	 * Returns the MFW Model Gateway that is being used by the current {@link MfwLineageObject}.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   This should simply return the Model Gateway that is referenced in the {@link MfwLineageObject}.
	 * </dd>
	 * </dl>
	 * 
	 * @return The {@link MFWGateway} that is referenced in the {@link MfwLineageObject} definition.
	 */
	public MFWGateway getModelGateway()
	{
		return m_mfwGateway;
	}

	/**
	 * getObjectId
	 * <p>
	 * Returns the {@link LineageObjectId} for the current object
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   This allows the instantiation of the {@link LineageObjectId} for the current object.
	 * </dd>
	 * </dl>
	 * 
	 * @return The {@link LineageObjectId} for the current object.
	 */
	@Override
	public LineageObjectId getObjectId()
	{
		// Builds a new LineageObjectId from a fresh id read on each call; nothing is cached.
		return new LineageObjectId(getId());
	}

	/**
	 * buildChildMfwObj
	 * <p>
	 * This method will build a {@link IMfwLineageObject} from the supplied {@link MFWNodeHandle}.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 *   This can be constructed as a {@link IMfwLineageObject}, as a {@link MfwLineageObjectViaShortcut} for shortcuts, or as a
	 * {@link MfwLineageObjectMissingId} for properties and for nodes without an ID.
	 * </dd>
	 * </dl>
	 * 
	 * @param childNode The {@link MFWNodeHandle} for which the returned {@link IMfwLineageObject} will be based upon.
	 * @return The {@link IMfwLineageObject} which has been created using the provided node.
	 */
	@Override
	public IMfwLineageObject buildChildMfwObj(MFWNodeHandle childNode)
	{
		// create a child lin-graph node object for the child node
		IMfwLineageObject childNodeObj = new MfwLineageObject(m_mfwGateway, childNode, m_localizedSchemaValues,
			m_multilingualPropertyTranslater);

		// if the current model node is NOT a property and the model node HAS an ID child, then keep evaluating,
		// otherwise decorate and used the decorated mfwLineageObject
		boolean childNodeIsProperty = childNode.isProperty();
		// The child constructor has already resolved a shortcut. The checks here use the raw child
		// node, so the shortcut case is still detected.
		MFWInfo childNodeInfo = childNode.getInfo();
		// A property, or a node whose type has no ID child, is wrapped in
		// MfwLineageObjectMissingId with this object passed in. Every other node goes on to the
		// shortcut check.
		if (!childNodeIsProperty && (null != childNodeInfo.findChildInfo(m_mfwModelRes.RID_ID)))
		{
			// if the current model node's type is a shortcut, decorate and use the decorated mfwLineageObject,
			// otherwise just use the normal mfwLineageObject
			short childNodeInfoRid = childNodeInfo.getRID();
			if (m_mfwModelRes.RID_shortcut == childNodeInfoRid)
			{
				// The ViaShortcutStack is built from the original shortcut node, while the wrapped
				// object holds the resolved target. A shortcut type without an ID child takes the
				// MissingId branch instead.
				childNodeObj = new MfwLineageObjectViaShortcut(m_mfwGateway, childNodeObj, new ViaShortcutStack(m_mfwGateway, childNode),
					m_localizedSchemaValues, m_multilingualPropertyTranslater);
			}
		}
		else
		{
			// there is no ID, decorate and used the decorated mfwLineageObject
			childNodeObj = new MfwLineageObjectMissingId(m_mfwGateway, childNodeObj, this, m_localizedSchemaValues,
				m_multilingualPropertyTranslater);
		}

		return childNodeObj;
	}

	/**
	 * buildParent
	 * <p>
	 * Create the {@link IMfwLineageObject} which is representative of this object's parent. This object must be a part of the set of
	 * metadata types which are supported by the adapter framework.
	 * </p>
	 * <dl>
	 * <dt><strong>Design Intent:</strong></dt>
	 * <dd>
	 * The parent is determined using {@link MFWNodeHandle#getParent()} and is only built if its type is known to the lineage rules.
	 * Namespaces have no parent built for them.
	 * </dd>
	 * </dl>
	 * 
	 * @return The {@link IMfwLineageObject} corresponding to the immediate parent of this object. This will be {@code null} in the
	 *         event that the parent's type is not supported by the adapter framework.
	 * 
	 */
	@Override
	public IMfwLineageObject buildParent()
	{
		// if the current node's type is the same type as "RID_namespace" then this should return null, otherwise, compute the parent
		IMfwLineageObject parentObj = null;
		MFWNodeHandle node = getNode();
		MFWInfo nodeInfo = node.getInfo();
		short nodeInfoRid = nodeInfo.getRID();
		// A namespace never gets a parent built, even when its model parent has a supported type.
		if (m_mfwModelRes.RID_namespace != nodeInfoRid)
		{
			// get the current node's parent
			MFWNodeHandle parentNode = node.getParent();
			if (null != parentNode)
			{
				// if the parent is a recognized type, create a mfwLineageObject for it, otherwise parentObj is null
				MFWInfo parentNodeInfo = parentNode.getInfo();
				short parentNodeInfoRid = parentNodeInfo.getRID();
				// A parent type unknown to the lineage rules gives null rather than an object
				// without a property factory.
				if (null != m_lineageRules.getObjectInfo(parentNodeInfoRid))
				{
					// create a lin-graph node object for the parent node
					parentObj = new MfwLineageObject(m_mfwGateway, parentNode, m_localizedSchemaValues, m_multilingualPropertyTranslater);
				}
			}
		}

		return parentObj;
	}

	/**
	 * getTransformationProperties
	 * <p>
	 * This returns a List of all {@link MfwLineageProperty} elements that contain expressions that need to be parsed to update the
	 * lineage graph and the overall transformations.
	 * </p>
	 *
	 * @return The {@linkplain List} of all {@link MfwLineageProperty}'s which represent's the transformation of this particular
	 *         {@link IMfwLineageObject}.
	 */
	@Override
	public List<MfwLineageProperty> getTransformationProperties()
	{
		// Same precondition as getTransformationProperty: the node type must be known to the
		// lineage rules.
		return m_propertyFactory.transformationProperties();
	}
}

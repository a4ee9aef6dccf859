package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.metadataService.sources.mfw.PropertyNodeRetrieval;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceNamePartList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Decorator that shows a model object as reached through shortcuts. Its id, name and
 * objectId/objectName properties come from the current shortcut, and the children and parents it
 * builds keep the via-shortcut stack.
 */
public class MfwLineageObjectViaShortcut
	extends MfwLineageObjectDecorator
{

	private static final long serialVersionUID = -1810685221154188690L;
	private LineageObjectId m_objectId;
	private String m_name;
	private ViaShortcutStack m_viaShortcutStack;

	private IMfwLineageObject m_parent;
	private MFWGateway m_mfwGateway;
	private LocalizedSchemaValues m_localizedSchemaValues;
	private MultilingualPropertyTranslater m_multilingualPropertyTranslater;
	private Vector<ILineageProperty> m_props;

	private final MFWModelRes m_mfwRes;
	/**
	 * This constructor sets only m_objectId, and the stack is built from it later in
	 * getViaShortcutStack. The shortcut constructor does the reverse: it sets the stack, and
	 * getObjectId derives the id from it.
	 */
	public MfwLineageObjectViaShortcut(
	    MFWGateway mfwGateway,
	    IMfwLineageObject lineageObject,
	    LineageObjectId id,
	    LocalizedSchemaValues localizedSchemaValues,
	    MultilingualPropertyTranslater multilingualPropertyTranslater)
	{
		this(mfwGateway, lineageObject, localizedSchemaValues, multilingualPropertyTranslater);
		m_objectId = id;
	}

	/**
	 * Constructor for shortcuts
	 * @param mfwGateway
	 * @param lineageObject
	 * @param viaShortcutStack
	 * @param localizedSchemaValues
	 * @param multilingualPropertyTranslater
	 */
	public MfwLineageObjectViaShortcut(
	    MFWGateway mfwGateway,
	    IMfwLineageObject lineageObject,
	    ViaShortcutStack viaShortcutStack,
	    LocalizedSchemaValues localizedSchemaValues,
	    MultilingualPropertyTranslater multilingualPropertyTranslater)
	{
		this(mfwGateway, lineageObject, localizedSchemaValues, multilingualPropertyTranslater);
		m_viaShortcutStack = viaShortcutStack;
		// An empty stack is rejected at once. It is not left to fail later, when the id or name is
		// read through the current shortcut.
		if (viaShortcutStack.getCurrentShortcutNode()==null)
			throw new NullPointerException();
	}

	/**
     * @param lineageObject
	 * @param localizedSchemaValues
	 * @param multilingualPropertyTranslater
     */
    private MfwLineageObjectViaShortcut(
        MFWGateway mfwGateway,
        IMfwLineageObject lineageObject,
        LocalizedSchemaValues localizedSchemaValues,
        MultilingualPropertyTranslater multilingualPropertyTranslater)
    {
        super(lineageObject);

		m_mfwGateway = mfwGateway;
		m_localizedSchemaValues = localizedSchemaValues;
		m_multilingualPropertyTranslater = multilingualPropertyTranslater;
		m_mfwRes = MFWModelRes.getInstance();
	}
	@Override
	public IMfwLineageObject buildChildMfwObj(MFWNodeHandle childNode)
	{

		IMfwLineageObject childNodeObj=super.buildChildMfwObj(childNode);
		// Children get the same stack instance, not a copy. A pop made while building one object's
		// parent is therefore seen by every wrapper that holds this stack.
		if (childNodeObj!=null)
		{
			// Return a node that contains this object along with a via short cut stack.
			childNodeObj=new MfwLineageObjectViaShortcut(m_mfwGateway, childNodeObj, getViaShortcutStack(), m_localizedSchemaValues, m_multilingualPropertyTranslater);
		}

		return childNodeObj;
	}

	/**
	 * Build the parent, following the via shortcut stack back up where needed.
	 * <p/>
	 * If there is no shortcut target then the parent is the node's own parent.
	 * <p/>
	 * If this node is the current shortcut target (and not a namespace or folder), the parent is built
	 *   from the shortcut node's parent and the stack is popped.  Otherwise the node's parent is used
	 *   and wrapped again with the via shortcut stack.
     */
	@Override
	public IMfwLineageObject buildParent()
	{
		// The parent is built once and cached, so the stack is popped at most once per object.
		if (m_parent==null)
		{
			MFWNodeHandle parentNode = getNode().getParent();
			if (parentNode!=null)
			{
				// A namespace gets no parent, so null is returned even when the node has one.
				short rid=getNode().getInfo().getRID();

				//If this node is a namespace then no parent
				if (m_mfwRes.RID_namespace!=rid)
				{
					MFWNodeHandle currentShortcutTargetNode = getViaShortcutStack().getCurrentShortcutTargetNode();
					MFWNodeHandle parentLineageObjShortcutNode=null;
					MFWNodeHandle parentLineageObjNode=null;

					if (currentShortcutTargetNode==null)
					{
						parentLineageObjNode=parentNode;
					}else
					{
						// When this node is the shortcut target, the parent is the shortcut's own
						// parent rather than the target's. If the target is a namespace or folder,
						// parentLineageObjNode stays null and no parent is returned.
						if (currentShortcutTargetNode.equals(getNode())){
							short shortcutTargetRid=currentShortcutTargetNode.getInfo().getRID();
							if ( m_mfwRes.RID_namespace!=shortcutTargetRid &&  m_mfwRes.RID_folder!=shortcutTargetRid)
							{
								//Go back up the stack for the object.
								parentLineageObjNode=getViaShortcutStack().getCurrentShortcutNode().getParent();
								// The id and name read the shared stack, so they are settled before it pops.
								getObjectId();
								getName();
								//Have the stack pop as well, this handles building the parent of this parent.
								getViaShortcutStack().pop();
							}
						}else
						{
							parentLineageObjNode=parentNode;
							//Need to keep the shortcut stack as we are following this reference.
							parentLineageObjShortcutNode=getViaShortcutStack().getCurrentShortcutNode();
						}
					}
					//Now build our new objects if needed
					if (parentLineageObjNode!=null)
					{
						m_parent= new MfwLineageObject(m_mfwGateway,parentLineageObjNode, m_localizedSchemaValues, m_multilingualPropertyTranslater);

						// Only a parent that is still inside the shortcut is wrapped again. After
						// a pop, or with no target, the parent is a plain MfwLineageObject.
						if (parentLineageObjShortcutNode!=null)
						{
							m_parent=new MfwLineageObjectViaShortcut(m_mfwGateway,m_parent,getViaShortcutStack(), m_localizedSchemaValues, m_multilingualPropertyTranslater);
						}
					}
				}
			}
		}
		return m_parent;
	}

	@Override
	public void setId(String id)
	{
		// Store the value as a LineageObjectId
		m_objectId = new LineageObjectId(id);
		// Set null to invalidate the current shortcut stack so that it is rebuilt using the new m_objectId
		m_viaShortcutStack = null;
		m_name = null;
	}

	@Override
	public String getId()
	{
		// Delegate to getObjectId()
		return getObjectId().getValue();
	}

	// Cache the LineageObjectId of this object: either the shortcut's own id (for a namespace or the
	// folder targeted by the shortcut) or the shortcut's id followed by the remaining parts of the target's id
	@Override
	public LineageObjectId getObjectId(){
	    if (m_objectId == null)
	    {
		List<IV5UniqueNamePart> newObjectIdParts = new ArrayList<IV5UniqueNamePart>();

		// The object's ID is derived from the LineageObjectId of this object's shortcut
		MFWNodeHandle currentShortcutNode = getViaShortcutStack().getCurrentShortcutNode();
		MFWNodeHandle currentShortcutTargetNode = getViaShortcutStack().getCurrentShortcutTargetNode();
		PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(m_mfwGateway, currentShortcutNode, m_mfwRes.RID_ID);
		String idValue = propertyNodeRetrieval.getValue();
		short rid=getNode().getInfo().getRID();
		
        // A namespace, or a folder that is itself the shortcut target, takes the shortcut's id
        // unchanged.
        if ( m_mfwRes.RID_namespace!=rid &&  !(m_mfwRes.RID_folder==rid && currentShortcutTargetNode.equals(getNode())))
		{
		    // The object's ID is the shortcut's ID followed by the rest of the target object's ID
		    newObjectIdParts.addAll(new LineageObjectId(idValue).getParts());

		    List<IV5UniqueNamePart> superIdParts = super.getObjectId().getParts();
		    // The shortcut's parts replace the same number of leading parts of the target id. For
		    // example, 2 shortcut parts and a 4-part target id give the 2 shortcut parts followed
		    // by target parts 2 and 3. If the target id is no longer than the shortcut id, only
		    // the shortcut parts remain.
		    int childObjectStartPos = newObjectIdParts.size();
		    for (int childObjectIdPartsIdx = childObjectStartPos; childObjectIdPartsIdx < superIdParts.size(); childObjectIdPartsIdx++)
		    {
			IV5UniqueNamePart namePart = superIdParts.get(childObjectIdPartsIdx);
			newObjectIdParts.add(namePart);
		    }
		    IV5UniqueNamePiece newObjectIdNamedReference = new V5UniqueNamePieceNamePartList(newObjectIdParts);
		    // The target id's complex property suffix is kept on the new id.
		    m_objectId = new LineageObjectId(newObjectIdNamedReference,super.getObjectId().getComplexPropertySuffix());
		}
		else
		{
		    // Use the shortcut's own ID
		    m_objectId = new LineageObjectId(idValue);
		}

	    }
	    return m_objectId;
	}

	@Override
	public String getLocalizedId()
	{
		// Translate the object ID
		return getObjectId().translate(m_mfwGateway, m_multilingualPropertyTranslater).getValue();
	}
	/**
	 * @return the viaShortcutStack
	 */
	public ViaShortcutStack getViaShortcutStack()
	{
	    if (m_viaShortcutStack==null){
		m_viaShortcutStack=new ViaShortcutStack(m_mfwGateway,getObjectId());
	    }
	    return m_viaShortcutStack;
	}

	/**
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getName()
	 */
	@Override
	public String getName()
	{
		if (m_name != null)
		{
			return m_name;
		}
		String name;
		ViaShortcutStack viaShortcutStack = getViaShortcutStack();
		MFWNodeHandle currentShortcutTargetNode=viaShortcutStack.getCurrentShortcutTargetNode();
		MFWNodeHandle thisNode=getNode();
		// The shortcut target itself takes the shortcut's translated name. Nodes below it keep
		// their own names.
		if (currentShortcutTargetNode!=null && currentShortcutTargetNode.equals(thisNode))
		{
			// Use shortcut's name
			PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(m_mfwGateway, viaShortcutStack.getCurrentShortcutNode(), m_mfwRes.RID_name, m_multilingualPropertyTranslater);
			name = propertyNodeRetrieval.getValue();
		}
		else
		{
			// Use base class implementation
			name = super.getName();
		}
		m_name = name;
		return name;
	}

	@Override
	public Collection<ILineageProperty> getProperties()
	{
		// Built once and cached, so objectId and objectName hold the values current at the first
		// call.
		if (m_props==null)
		{
			// Obtain the properties for the target object
			Collection<ILineageProperty> targetObjProps = super.getProperties();
			// Create the output collection of properties
			m_props = new Vector<ILineageProperty>(targetObjProps.size());

			Iterator<ILineageProperty> targetObjPropsIter = targetObjProps.iterator();
			while (targetObjPropsIter.hasNext())
			{
				ILineageProperty currentTargetObjProp = targetObjPropsIter.next();
				if (currentTargetObjProp != null)
				{
					// Create a new value for properties whose value should be replaced
					String newValue = null;
					// Only objectId and objectName are replaced. Null entries from the target are
					// dropped, and every other property is the target's own object.
					if("objectId".equals(currentTargetObjProp.getName()))
					    {
							// Use this object's value of $objectId
							newValue = getLocalizedId();
					    }
					else if ("objectName".equals(currentTargetObjProp.getName())) {
						newValue=getName();
					}
					if (newValue == null)
					{
						// Don't overwrite the property's value
						m_props.add(currentTargetObjProp);
					}
					else
					{
						// Only modify the value - keep the target property's name and display values
						ILineageProperty newLineageProperty = new BasicLineageProperty();
						newLineageProperty.setName(currentTargetObjProp.getName());
						newLineageProperty.setDisplayName(currentTargetObjProp.getDisplayName());
						// The display value is copied from the target and not recomputed for the
						// new value.
						newLineageProperty.setDisplayValue(currentTargetObjProp.getDisplayValue());
						newLineageProperty.setValue(newValue);
						m_props.add(newLineageProperty);
				    }
				}
			}

		}
		return m_props;
	}
}

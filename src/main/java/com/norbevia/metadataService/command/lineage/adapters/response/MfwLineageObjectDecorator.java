package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.Collection;
import java.util.List;

/**
 * Convenience class for decorating Lineage Objects
 */
public abstract class MfwLineageObjectDecorator
	implements IMfwLineageObject
{
	/**
	 * serialVersionUID
	 * <p>
	 * Type: long
	 * </p>
	 */
	private static final long	serialVersionUID	= 1L;

	/**
	 * m_mfwLineageObject
	 * <p>
	 * Type: {@link IMfwLineageObject}
	 * </p>
	 */
	private IMfwLineageObject	m_mfwLineageObject;

	/**
	 * CTOR for the {@link MfwLineageObjectDecorator} class. This stores the {@link IMfwLineageObject} for later retrieval.
	 * 
	 * @param mfwLineageObject The {@link IMfwLineageObject} whose decorated functionality this class will pull in front of
	 */
	public MfwLineageObjectDecorator(IMfwLineageObject mfwLineageObject)
	{
		// Every method forwards to this object, so the wrapped object owns all state: children,
		// parent, transformation and properties.
		m_mfwLineageObject = mfwLineageObject;
	}

	/**
	 * getModelLineageObject
	 * <p>
	 * This method exposes the decorated {@link IMfwLineageObject}
	 * </p>
	 * 
	 * @return the decorated {@link IMfwLineageObject}
	 */
	public IMfwLineageObject getModelLineageObject()
	{
		// Decorators can nest, so the returned object may itself be a decorator.
		return m_mfwLineageObject;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#addChild(com.norbevia.metadataService.command.lineage.api.
	 *      interfaces.ILineageObject)
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public void addChild(ILineageObject child)
	{
		// Children are stored on the wrapped object. Adding through the decorator or directly on
		// the wrapped object fills the same list.
		m_mfwLineageObject.addChild(child);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getChildren()
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public Collection<ILineageObject> getChildren()
	{
		// For a wrapped MfwLineageObject, this returns its live, re-sorted vector rather than a
		// copy.
		return m_mfwLineageObject.getChildren();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getId()
	 * 
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public String getId()
	{
		return m_mfwLineageObject.getId();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getName()
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public String getName()
	{
		return m_mfwLineageObject.getName();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getParent()
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	final public ILineageObject getParent()
	{
		// Final, so no subclass can report a parent different from the wrapped object's. setParent
		// is final for the same reason.
		return m_mfwLineageObject.getParent();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getTransformation()
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public ILineageTransformation getTransformation()
	{
		return m_mfwLineageObject.getTransformation();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getType()
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public String getType()
	{
		return m_mfwLineageObject.getType();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#setId(java.lang.String)
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public void setId(String id)
	{
		// When the wrapped object is an MfwLineageObject this has no effect, since its setId
		// ignores the value.
		m_mfwLineageObject.setId(id);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#setName(java.lang.String)
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public void setName(String name)
	{
		// As with setId, a wrapped MfwLineageObject ignores the value.
		m_mfwLineageObject.setName(name);

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#setParent(com.norbevia.metadataService.command.lineage.api.
	 *      interfaces.ILineageObject)
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	final public void setParent(ILineageObject parent)
	{
		m_mfwLineageObject.setParent(parent);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#setTransformation(com.norbevia.metadataService.command.
	 *      lineage.api.interfaces.ILineageTransformation)
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public void setTransformation(ILineageTransformation transformation)
	{
		m_mfwLineageObject.setTransformation(transformation);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#setType(java.lang.String)
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public void setType(String type)
	{
		// As with setId, a wrapped MfwLineageObject ignores the value, because its type comes from
		// the node.
		m_mfwLineageObject.setType(type);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#addProperty(com.norbevia.metadataService.command.lineage.api.
	 *      interfaces.ILineageProperty)
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public void addProperty(ILineageProperty prop)
	{
		m_mfwLineageObject.addProperty(prop);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getProperties()
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public Collection<ILineageProperty> getProperties()
	{
		// Properties are built lazily on the wrapped object the first time any property method is
		// called through either object.
		return m_mfwLineageObject.getProperties();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject#getProperty(java.lang.String)
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public ILineageProperty getProperty(String propertyName)
	{
		return m_mfwLineageObject.getProperty(propertyName);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#getSourceSearchPath()
	 *
	 *      <dl>
	 *      <dt><strong>Design Intent:</strong></dt>
	 *      <dd>This method simply calls the decorated method for this implementation.
	 *      </dd>
	 *      </dl>
	 */
	@Override
	public String getSourceSearchPath()
	{
		return m_mfwLineageObject.getSourceSearchPath();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#getNode()
	 */
	@Override
	public MFWNodeHandle getNode()
	{
		// For a wrapped MfwLineageObject this is the node resolved in its constructor, so a
		// shortcut is followed one level. Subclasses may override this.
		return m_mfwLineageObject.getNode();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#getTransformationProperty()
	 */
	@Override
	public MfwLineageProperty getTransformationProperty()
	{
		return m_mfwLineageObject.getTransformationProperty();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#getLocalizedId()
	 */
	@Override
	public String getLocalizedId()
	{
		return m_mfwLineageObject.getLocalizedId();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#getLocalizedType()
	 */
	@Override
	public String getLocalizedType()
	{
		return m_mfwLineageObject.getLocalizedType();
	}

	/**
	 * hasMultilingualName
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#hasMultilingualName()
	 */
	@Override
	public boolean hasMultilingualName()
	{
		return m_mfwLineageObject.hasMultilingualName();
	}

	/**
	 * getPosition
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#getPosition()
	 */
	@Override
	public long getPosition()
	{
		// Computed from the wrapped object's node among that node's siblings, and cached on the
		// wrapped object.
		return m_mfwLineageObject.getPosition();
	}

	/**
	 * getObjectId
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#getObjectId()
	 */
	@Override
	public LineageObjectId getObjectId()
	{
		return m_mfwLineageObject.getObjectId();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#buildChildMfwObj(MFWNodeHandle)
	 */
	@Override
	public IMfwLineageObject buildChildMfwObj(MFWNodeHandle childNode)
	{
		// The wrapped object builds the child, so a MfwLineageObjectMissingId child is given the
		// wrapped object, not this decorator.
		return m_mfwLineageObject.buildChildMfwObj(childNode);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#buildParent()
	 */
	@Override
	public IMfwLineageObject buildParent()
	{
		// Built from the wrapped object's node. It is a new object on each call and is not stored
		// as the parent.
		return m_mfwLineageObject.buildParent();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject#getTransformationProperties()
	 */
	@Override
	public List<MfwLineageProperty> getTransformationProperties()
	{
		return m_mfwLineageObject.getTransformationProperties();
	}
}

/*
 * Wraps a model property node as a lineage property and works out its value once, in the
 * constructor. The value is untagged first. For the five reference-like kinds (refobj, slicer
 * member set, filter expression, expression, data source ref) it is then run through an expression
 * parser, which rewrites the value and keeps the parsed expression for later lineage work. Name,
 * display name and display value are read from the node on every call. Of the setters, only
 * setValue stores anything.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.source.model.MfwLineageExpression;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.metadataService.sources.mfw.PropertyValueUntagger;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

public class MfwLineageProperty
	
	implements ILineageProperty
{

	/**
	 * Instance class for logging
	 */
	MDSRVLogUtil m_logUtil = MDSRVLogUtil.getLogUtilInstance();

	/** 
	 * Optional MFW Node associated with this property
	 */
	MFWNodeHandle m_propertyNode;
	/** 
	 * Value of the property
	 * <p>
	 * <b>Note:</b> Value may be null
	 * </p>
	 */
	String m_value;
	
	/**
	 * Set only for the five reference-like property kinds and null for every other kind, so a
	 * non-null parser marks this as an expression property; MfwTransformation relies on this.
	 */
	MfwLineageExpression m_expressionParser;

	MFWGateway m_mfwGateway;
	LocalizedSchemaValues m_localizedSchemaValues;

	public MfwLineageProperty(
			MFWGateway mfwGateway,
			MFWNodeHandle propertyNode, 
			LocalizedSchemaValues localizedSchemaValues,
			MultilingualPropertyTranslater multilingualPropertyTranslater)
	{
		m_mfwGateway = mfwGateway;
		m_localizedSchemaValues = localizedSchemaValues;

		m_propertyNode = propertyNode;
		// A node that is not a property goes to the object branch below. There, if its schema info
		// has a _Value child, the value is read from that child; otherwise m_value stays null, and
		// it also stays null for a null node.
		if ( m_propertyNode!=null && m_propertyNode.isProperty()) {
		    short propertyRid = m_propertyNode.getInfo().getRID();
		    PropertyValueUntagger umtagger = new PropertyValueUntagger(m_mfwGateway.getPropertyValue(m_propertyNode));
		    m_value=umtagger.getUntaggedValue();
		    if( MFWModelRes.getInstance().RID_refobj == propertyRid
			|| MFWModelRes.getInstance().RID_slicerMemberSet == propertyRid
			|| MFWModelRes.getInstance().RID_filterExpression == propertyRid
			|| MFWModelRes.getInstance().RID_expression == propertyRid
			|| MFWModelRes.getInstance().RID_dataSourceRef == propertyRid
			    ){
			// The factory shares this property's gateway and translators, so ids found in the
			// expression resolve to lineage objects in the same model and language.
			MfwLineageQuery lineageObjectFactory = new MfwLineageQuery(mfwGateway, localizedSchemaValues, multilingualPropertyTranslater);
			m_expressionParser = new MfwLineageExpression(lineageObjectFactory, m_value);
			// The parser's rewritten text replaces the untagged raw value.
			m_value = m_expressionParser.getUpdatedValue();
		    }else {
			// Drop the sourceType value when it is still the default
			if ( MFWModelRes.getInstance().getResourceID("sourceType") == propertyRid
				&& ((MFWInfoProperty)m_propertyNode.getInfo()).getDefaultValue().equals(m_value)) {
				// A sourceType equal to its schema default is reported as null rather than as the
				// default text.
				m_value=null;
			}
		    }
		
		}else if (m_propertyNode!=null && m_propertyNode.getInfo().findChildInfo(MFWModelRes.getInstance().RID__Value)!=null) {
		    // For object properties fetch the _value
		    m_value=m_mfwGateway.getObjectPropertyValue(m_propertyNode,MFWModelRes.getInstance().RID__Value);
		}
		
		
	    
	}

	@Override
	public String getName()
	{
		// Needs a non-null node. A slicer member set is named with the expression resource, so it
		// is listed like an expression property; getDisplayName applies the same mapping before
		// localizing.
		return (m_propertyNode.getInfo().getRID() == MFWModelRes.getInstance().RID_slicerMemberSet) ? MFWModelRes.getInstance().getResource(MFWModelRes.getInstance().RID_expression) : m_propertyNode.getName();
	}

	@Override
	public String getValue()
	{
		return m_value;
	}

	@Override
	public String getDisplayName()
	{
		return m_localizedSchemaValues.getLocalizedValue((m_propertyNode.getInfo().getRID() == MFWModelRes.getInstance().RID_slicerMemberSet) ? MFWModelRes.getInstance().RID_expression : m_propertyNode.getInfo().getRID());
	}

	@Override
	public String getDisplayValue()
	{
		// If this is an enumeration, get the localized value for the enum
		return (1 == m_propertyNode.getInfo().getNodeType() && m_value != null && 2 == ((MFWInfoProperty)m_propertyNode.getInfo()).getDataType()) ? m_localizedSchemaValues.getLocalizedEnumValue(m_propertyNode.getInfo().getRID(), getValue()) : null;
	}

	@Override
	public void setDisplayName(String displayName)
	{
	}

	@Override
	public void setDisplayValue(String diplayValue)
	{
	}

	@Override
	public void setName(String name)
	{
	}

	@Override
	public void setValue(String value){
	    m_value=value;
	}
	
	/**
	 *
	 * @return node
	 */
	public MFWNodeHandle getNode()
	{
		return m_propertyNode;
	}
	
	public boolean isEmpty(){
	    // Checks the raw gateway value, not m_value. A property whose stored value was parsed away
	    // or nulled as a default can therefore still report itself as non-empty.
	    return m_mfwGateway.getPropertyValue(m_propertyNode)==null || m_mfwGateway.getPropertyValue(m_propertyNode).length()==0;
	}
	
	public MfwLineageExpression getExpressionParser() {
		return m_expressionParser;
	}
	
	
}

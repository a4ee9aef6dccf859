/*
 * Adapts a model-workflow lineage object for report output: it maps model object types to report
 * types (query, dataItem, detailFilter), renames filter definitions, and rewrites and filters the
 * properties. Properties are built lazily by decorateProps on the first getProperties or
 * getProperty call and then cached in m_props. That pass shortens the objectId and rewrites
 * expressions that reference sibling objects under the same parent. Children and most parents are
 * wrapped in this same decorator, so a traversal in either direction keeps the report behaviour.
 * The RID read once in the constructor drives naming, typing and property filtering.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation;
import com.norbevia.metadataService.command.lineage.source.model.MfwLineageExpression;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameUpdater;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceNamePartList;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieces;
import com.norbevia.xqe.ast.v5Exp.uniqueName.parser.V5ExpressionUniqueNameListingParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/***
 * Subclass of the Model workflow lineage object which is used for Report processing.
 */

public class MfwLineageObjectDecoratorReport extends
		MfwLineageObjectDecorator {
	private static final long serialVersionUID = -2037141527542437553L;

	/**
	 * MFW properties translated for the report style
	 */
	BasicLineagePropertyContainer m_props = null;

	/**
	 * MFW RID of the model object
	 */
	short m_mfwRid = -1;
	
	/**
	 * Translated package resource values
	 */
	private LocalizedSchemaValues m_localizedSchemaValues;
	
	IMfwLineageObject m_parent;

	/**
	 * The RID is read from the wrapped node once here, and getName, getType and decorateProps
	 * compare it against the known model resource RIDs.
	 */
	public MfwLineageObjectDecoratorReport(IMfwLineageObject mfwLineageObject, LocalizedSchemaValues schemaValues) {
		super(mfwLineageObject);
		MFWNodeHandle node = super.getNode();
		m_mfwRid = node.getInfo().getRID();
		m_localizedSchemaValues = schemaValues;		
	}

	// filter definitions are named by their localized type plus the text after the last space of the model name
	@Override
	public String getName() {
		String name = super.getName();
		if (m_mfwRid == MFWModelRes.getInstance().RID_filterDefinition) {
			// The substring keeps the space, so a model name "Sales Filter 2" (last space at index
			// 12) appends " 2" to the localized detailFilter label.
			int lastSpacePosition = super.getName().lastIndexOf(' ');
			name = m_localizedSchemaValues.getMdsrvStrings().getLocalizedValue("MSR_AU_"+getType());
			// With no space in the model name, only the localized label is returned and the model
			// name is dropped entirely.
			if (lastSpacePosition >= 0) {
				name += super.getName().substring(lastSpacePosition);
			}
		}
		return name;
	}	
	
	// report type names for the model object types
	@Override
	public String getType() {
		// RIDs other than query subject, query item and filter definition fall back to the wrapped
		// object's type.
		return m_mfwRid==MFWModelRes.getInstance().RID_querySubject?"query":m_mfwRid==MFWModelRes.getInstance().RID_queryItem?"dataItem":m_mfwRid==MFWModelRes.getInstance().RID_filterDefinition?"detailFilter":super.getType();
	}	

	@Override
	public Collection<ILineageProperty> getProperties() {
		// Both accessors build the report properties first, because m_props stays null until
		// decorateProps has run.
		decorateProps();
		return m_props.getProperties();
	}

	@Override
	public ILineageProperty getProperty(String propertyName) {
		decorateProps();
		return m_props.getProperty(propertyName);
	}
	
	/**
	 * Decorates the properties to be Report specific.
	 */
	void decorateProps() {
		// The container is built only once, so later changes to the wrapped object's properties
		// are not picked up.
		if (m_props==null){
			m_props = new BasicLineagePropertyContainer();
			Collection<ILineageProperty> properties = super.getProperties();
			Iterator<ILineageProperty> propertiesIter = properties.iterator();
			while (propertiesIter.hasNext()) {
				ILineageProperty lineageProp = propertiesIter.next();
				String propName=lineageProp.getName();
				if ("objectId".equals(propName)) {
					// The property is added before its value is rewritten; the container holds
					// this same instance, so the setValue below is visible through it.
					m_props.addProperty(lineageProp);
					// the report objectId drops the first part of the model id
					String superLocalizedIdValue = super.getLocalizedId();
					LineageObjectId referencedMfwObjId = new LineageObjectId(superLocalizedIdValue);
					List<IV5UniqueNamePart> referencedMfwObjIdParts = referencedMfwObjId.getParts();
					List<IV5UniqueNamePart> newObjectIdParts = new ArrayList<IV5UniqueNamePart>();
					// Index 0 is skipped, so parts [A, B, C] become [B, C]; a single-part id
					// leaves the list empty.
					for (int referencedMfwObjIdPartsIdx = 0;referencedMfwObjIdPartsIdx<referencedMfwObjIdParts.size();referencedMfwObjIdPartsIdx++) {
						if (referencedMfwObjIdPartsIdx != 0) {
							IV5UniqueNamePart namePart = referencedMfwObjIdParts.get(referencedMfwObjIdPartsIdx);
							newObjectIdParts.add(namePart);
						}
					}
					// When the id has only one part, the objectId value is left as the model
					// produced it.
					if (newObjectIdParts.isEmpty()==false) {
						IV5UniqueNamePiece newObjectIdNamedReference = new V5UniqueNamePieceNamePartList(newObjectIdParts);
						// The complex property suffix of the original id is carried over to the
						// shortened id.
						String complexPropertySuffix = referencedMfwObjId.getComplexPropertySuffix();
						LineageObjectId newObjectId = new LineageObjectId(newObjectIdNamedReference, complexPropertySuffix);
						// the objectId property is updated in place
						lineageProp.setValue(newObjectId.getValue());
					}
				} else if (m_mfwRid != MFWModelRes.getInstance().RID_slicerMemberSet && "objectType".equals( propName)) {
					// the object type is replaced by its localized report type name
					m_props.addProperty(lineageProp);
					// For slicer member sets the objectType property skips this branch and reaches
					// the final else, where it is kept with its value unchanged.
					lineageProp.setValue(m_localizedSchemaValues.getMdsrvStrings().getLocalizedValue("MSR_AU_"+getType()));
				} else if ("expression".equals(propName) || "filterExpression".equals(propName)) {
					m_props.addProperty(lineageProp);
					// Both expression kinds go through the same unique-name rewrite, which also
					// updates the transformation's expression property.
					updateExpression((MfwLineageProperty)lineageProp);
				} else {
					// Every remaining property is kept for types other than query item and query
					// subject; for those two, only the listed names survive and the rest are
					// dropped.
					if (MFWModelRes.getInstance().RID_queryItem==super.getNode().getInfo().getRID()) {
						if ("externalName".equals(propName) ||
							"objectName".equals(propName) ||
							"objectType".equals(propName)) {
							m_props.addProperty(lineageProp);
						}
					} else if (MFWModelRes.getInstance().RID_querySubject==super.getNode().getInfo().getRID()) {
						if ("objectName".equals(propName) ||
							"objectType".equals(propName) ||
							"sql".equals(propName)) {
							m_props.addProperty(lineageProp);
						}
					} else {
						m_props.addProperty(lineageProp);
					}
				} 
			}
		}
	}

	/**
	 * fixup the unique names in the expression for this object
	 * @param mfwLineageProp property holding the expression
	 */
	private void updateExpression(MfwLineageProperty mfwLineageProp) {
		// propValue accumulates the rewrites: each matching referenced object re-parses the result
		// of the previous one.
		String propValue = mfwLineageProp.getValue();
		MfwLineageExpression expressionParser = mfwLineageProp.getExpressionParser();
		Collection<IMfwLineageObject> referencedObjects = expressionParser.getReferencedObjects();
		Iterator<IMfwLineageObject> referencedModelObjectsIter = referencedObjects.iterator();
		while (referencedModelObjectsIter.hasNext()) {
			IMfwLineageObject referencedMfwObj = referencedModelObjectsIter.next();
			if (referencedMfwObj != null) {
				IMfwLineageObject parentRefencedMfwObj = referencedMfwObj.buildParent();
				// Referenced objects that are null or have no parent are skipped, and their
				// references stay fully qualified.
				if (parentRefencedMfwObj != null) {
					MFWNodeHandle parentRefencedMfwObjNode = parentRefencedMfwObj.getNode();
					IMfwLineageObject builtParent = buildParent();
					MFWNodeHandle builtParentNode = builtParent.getNode();
					// Only references to objects that share this object's parent node are
					// shortened.
					if (parentRefencedMfwObjNode.equals(builtParentNode)) {
						final String refValue = referencedMfwObj.getLocalizedId();
						LineageObjectId referencedMfwObjId = new LineageObjectId(refValue);
						List<IV5UniqueNamePart> referencedMfwObjIdParts = referencedMfwObjId.getParts();
						if (referencedMfwObjIdParts.isEmpty() == false) {
							int partsCount = referencedMfwObjIdParts.size();
							// Only the last part is kept, so a reference id with parts [NS, QS,
							// Item] becomes just [Item] in the metadata piece.
							List<IV5UniqueNamePart> updatedPartsList = referencedMfwObjIdParts.subList(partsCount-1, partsCount);
							final IV5UniqueNamePiece updateMetadataPiece = new V5UniqueNamePieceNamePartList(updatedPartsList);
							V5ExpressionUniqueNameListingParser parser = new V5ExpressionUniqueNameListingParser();
							// The current, possibly already rewritten, expression is parsed, not
							// the original property value.
							IV5ExpressionUniqueNameListing identifierListing = parser.parse(propValue);
							IV5ExpressionUniqueNameUpdater updater = new IV5ExpressionUniqueNameUpdater(){

								@Override
								public IV5UniqueName update(
										IV5ExpressionUniqueName uniqueName) {
									V5UniqueNamePieces pieces = null;
									IV5UniqueNamePiece metadataPiece = uniqueName.metadataPiece();
									String metadataReferenceValue = metadataPiece.referenceValue();
									// A unique name matches only when its metadata reference
									// equals the referenced object's full localized id string; it
									// then keeps its logical and physical pieces and swaps in the
									// shortened metadata piece. Non-matching names yield null.
									if (refValue.equals(metadataReferenceValue)) {
										IV5UniqueNamePiece logicalPiece = uniqueName.logicalPiece();
										IV5UniqueNamePiece physicalPiece = uniqueName.physicalPiece();
										pieces = new V5UniqueNamePieces(updateMetadataPiece,logicalPiece,physicalPiece);
									}
									return (IV5UniqueName) pieces;
								}
							};
							IV5ExpressionUniqueNameListing updatedListing = identifierListing.updateUniqueNames(updater);
							String updatedExpression = updatedListing.expression();
							propValue = updatedExpression;
						}
					}
				}
			}
		}
		// The value is written back even when nothing matched, in which case it is unchanged.
		mfwLineageProp.setValue(propValue);
		// the updated expression is also set on the transformation's expression property
		ILineageTransformation transformation = getTransformation();
		if (transformation != null) {
			// The transformation's expression property is set to the same text so both views of
			// the expression agree.
			ILineageProperty transformationProp = transformation.getProperty("expression");
			if(transformationProp != null) {
				transformationProp.setValue(propValue);
			}
		}
	}	
	
	/**
	 * Builds the child lineage object wrapped for report processing
	 */
	@Override
	public IMfwLineageObject buildChildMfwObj(MFWNodeHandle childNode) {
		IMfwLineageObject childObj = super.buildChildMfwObj(childNode);
		// Every child is wrapped, so report naming and property filtering carry down the tree.
		return new MfwLineageObjectDecoratorReport(childObj, m_localizedSchemaValues);
	}

	@Override
	public IMfwLineageObject buildParent() {
		IMfwLineageObject m_parent = super.buildParent();
		// CMLineageObject parents are returned as they are; any other parent is wrapped, so upward
		// traversal keeps report behaviour until it reaches one.
		if ((m_parent!=null) && (!(m_parent instanceof CMLineageObject))) {
			m_parent = new MfwLineageObjectDecoratorReport(m_parent, m_localizedSchemaValues);
		}
		return m_parent;
	}

	/**
	 * Access through to the MFW object ID
	 * @return ID
	 */
	@Override
	public LineageObjectId getObjectId() {
		return super.getObjectId();
	}

	/**
	 * Access through to the list of the MFW transformation objects
	 * @return MfwLineageProperty
	 */
	@Override
	public List<MfwLineageProperty> getTransformationProperties() {
		// The transformation properties are passed through as they are; decorateProps filters only
		// the collection returned by getProperties.
		return super.getTransformationProperties();		
	}

}

/*
 * Turns a lineage response into a tree of serialization elements: a lineageResponse root with one
 * queryResult element per result, then one object element per lineage object. Each object element
 * carries its id as an attribute and holds name, type, properties, an optional transformation
 * listing source refs, a parentRef and childRefs. Elements are created through init or addElement
 * and closed with endElement only after their content is added, so the order of calls inside each
 * method matters. Child query subject refs are flattened into refs to their own transformation
 * sources.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.api.ser.ISerializer;
import com.norbevia.metadataService.command.api.ser.SerializationElement;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageQueryResult;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageResponse;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.Collection;
import java.util.Iterator;

public class ResponseSerializer {
	ISerializer m_serializer;

	public ResponseSerializer(ISerializer deserializer) {
		m_serializer = deserializer;
	}

	public SerializationElement serialize(ILineageResponse lineageResponse) {
		// The root stays open until the endElement call below, after every query result and object
		// has been appended to it.
		SerializationElement responseElem = m_serializer
				.init("lineageResponse");
		// do the query results
		Iterator<ILineageQueryResult> queryResultsIter = lineageResponse
				.getQueryResults().iterator();
		while (queryResultsIter.hasNext()) {
			ILineageQueryResult queryResult = queryResultsIter.next();
			serializeQueryResult(responseElem, queryResult);
		}

		// With Response these come in the order the objects were first added.
		Collection<ILineageObject> lineageObjects = lineageResponse
				.getLineageObjects();
		Iterator<ILineageObject> lineageObjectsIter = lineageObjects.iterator();
		while (lineageObjectsIter.hasNext()) {
			ILineageObject lineageObj = lineageObjectsIter.next();
			serializeLineageObject(responseElem, lineageObj);
		}

		m_serializer.endElement(responseElem);

		return responseElem;
	}
	private void serializeQueryResult(SerializationElement responseElem,
			ILineageQueryResult queryResult) {
		SerializationElement queryResultElem = m_serializer.addElement(
				responseElem, "queryResult");
		// The result points to its object by id only; the full object is written later among the
		// object elements.
		m_serializer.addElementWithText(queryResultElem,
				"objectRef", queryResult.getLineageObject().getId());
		String objectQueryRef = queryResult.getObjectQueryRef();
		// A null query reference writes no element at all rather than an empty one.
		if (objectQueryRef != null) {
			m_serializer.addElementWithText(queryResultElem,
					"objectQueryRef", objectQueryRef);
		}
	}

	private void serializeLineageObject(SerializationElement responseElem,
			ILineageObject lineageObj) {
		SerializationElement lineageObjElem = m_serializer.addElement(
				responseElem, "object");
		m_serializer.addAttribute(lineageObjElem, "id",
				lineageObj.getId());
		m_serializer.addElementWithText(lineageObjElem, "name",
				lineageObj.getName());
		m_serializer.addElementWithText(lineageObjElem, "type",
				lineageObj.getType());

		// properties
		processProperties(lineageObjElem, lineageObj.getProperties());

		// do transformation
		ILineageTransformation transformation = lineageObj
				.getTransformation();
		// The transformation element appears only when there is a transformation with at least one
		// source; an empty source list writes neither the type nor the properties.
		if (transformation != null) {
			Collection<ILineageObject> transformationSources = transformation
					.getTransformationSources();
			if (!transformationSources.isEmpty()) {
				SerializationElement transformationElem = m_serializer
						.addElement(lineageObjElem, "transformation");
				m_serializer.addElementWithText(transformationElem,
						"type", transformation.getType());

				// properties
				processProperties(transformationElem, transformation
						.getProperties());

				Iterator<ILineageObject> transformationSourcesIter = transformationSources
						.iterator();
				while (transformationSourcesIter.hasNext()) {
					ILineageObject transformationSourceObj = transformationSourcesIter
							.next();
					// Sources are written as id references, matching the ids used on the object
					// elements.
					m_serializer.addElementWithText(transformationElem,
							"objectRef", transformationSourceObj
									.getId());
				}
				m_serializer.endElement(transformationElem);
			}
		}
		ILineageObject parent = lineageObj.getParent();
		// Root objects have no parent, so they get no parentRef element.
		if (parent != null) {
			m_serializer.addElementWithText(lineageObjElem,
					"parentRef", parent.getId());
		}
		Collection<ILineageObject> children = lineageObj.getChildren();
		Iterator<ILineageObject> childIter = children.iterator();
		while (childIter.hasNext()) {
			ILineageObject child = childIter.next();
			// Class.toString gives "class " plus the fully qualified name, so endsWith matches
			// only this exact class; subclasses fall to the plain childRef branch.
			String className = child.getClass().toString();
			if (className
					.endsWith("com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageObjectMissingId")) {
				MfwLineageObjectMissingId obj = (MfwLineageObjectMissingId) child;

				MFWInfo info = obj.getNode().getInfo();
				if (info.getRID() != MFWModelRes.getInstance().RID_querySubjectRefs) {
					m_serializer.addElementWithText(lineageObjElem,
							"childRef", child.getId());
				} else {
					// query subject refs are replaced by their transformation
					// sources
					ILineageTransformation querySetTransformation = obj
							.getTransformation();
					// A query subject ref child is replaced by its sources, so a ref with two
					// sources yields two childRef elements and none for the ref itself.
					Collection<ILineageObject> sources = querySetTransformation
							.getTransformationSources();
					Iterator<ILineageObject> it = sources.iterator();
					while (it.hasNext()) {
						ILineageObject objSource = it.next();
						m_serializer.addElementWithText(lineageObjElem,
								"childRef", objSource.getId());
					}
				}
			} else {
				m_serializer
						.addElementWithText(lineageObjElem,
								"childRef", child.getId());
			}
		}// end of looping through children

		m_serializer.endElement(lineageObjElem);
	}

	private void processProperties(SerializationElement parentElem,
			Collection<ILineageProperty> properties) {
		Iterator<ILineageProperty> propertiesIter = properties.iterator();
		while (propertiesIter.hasNext()) {
			ILineageProperty property = propertiesIter.next();

			SerializationElement propertyElem = m_serializer.addElement(
					parentElem, "property");
			m_serializer.addAttribute(propertyElem, "name", property
					.getName());
			// A null value leaves the element without text; null displayName or displayValue
			// likewise leave out the attribute instead of writing an empty one.
			if (property.getValue() != null) {
				m_serializer
						.setElementText(propertyElem, property.getValue());
			}

			String displayName = property.getDisplayName();
			if (displayName != null) {
				m_serializer.addAttribute(propertyElem,
						"displayName", displayName);
			}

			String displayValue = property.getDisplayValue();
			if (displayValue != null) {
				m_serializer.addAttribute(propertyElem,
						"displayValue", displayValue);
			}

			// Each property element is closed before the next one is added under the same parent.
			m_serializer.endElement(propertyElem);
		}
	}

}

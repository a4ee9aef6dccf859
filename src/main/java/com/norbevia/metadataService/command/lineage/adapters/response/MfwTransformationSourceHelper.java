package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.source.model.LineageProps;
import com.norbevia.metadataService.command.lineage.source.model.ObjectTypeInfo;
import com.norbevia.metadataService.sources.mfw.PropertyNodeRetrieval;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

/**
 * Helper methods to find the transformation sources of model objects.<br>
 * Objects with a transformation property are sources themselves; levels and
 * hierarchies use the query items with the _businessKey and _memberCaption
 * roles. The list of lineage object RIDs determines which children are
 * searched when processing deep.<br>
 */
public class MfwTransformationSourceHelper {
	private static final String _BUSINESS_KEY = "_businessKey";
	private static final String _MEMBER_CAPTION = "_memberCaption";
	private MFWModelRes m_modelRes = MFWModelRes.getInstance();
	MFWGateway m_mfwGateway;
	LineageProps m_lineageRules;
	short[] m_childRids;

	public MfwTransformationSourceHelper(MFWGateway mfwGateway) {
		m_mfwGateway = mfwGateway;
		m_lineageRules = new LineageProps();
		m_childRids = m_lineageRules.getObjectRids();
		// Sorting is required because line 149 finds child RIDs with a binary search. On an
		// unsorted array that search can miss RIDs that are in the list.
		Arrays.sort(m_childRids);
	}

	/**
	 * This is a shallow search. Children are searched only where an object forces it: a
	 * querySubjectRefs object that has a transformation, or a hierarchy without role query items.
	 */
	public Collection<IMfwLineageObject> getSources(
			IV5UniqueNameLineageObjectQuery lineageObjectFactory,
			IMfwLineageObject modelObject) {
		return getSources(lineageObjectFactory, modelObject, false);
	}

	/**
	 * This is a deep search. Children whose RID is in the lineage object RID list are also
	 * searched, unless the object is itself a source.
	 */
	public Collection<IMfwLineageObject> getSourcesDeep(
			IV5UniqueNameLineageObjectQuery lineageObjectFactory,
			IMfwLineageObject modelObject) {
		return getSources(lineageObjectFactory, modelObject, true);
	}

	/**
	 * Each call opens mdsrv-dump.txt in append mode, writes one line and closes the file. An
	 * IOException is printed and swallowed, so the caller never sees it.
	 */
	public static void dump(String line) {
		PrintWriter outputStream = null;

		try {
			outputStream = new PrintWriter(new FileWriter("mdsrv-dump.txt",
					true));

			outputStream.println(line);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Collects the transformation sources of the given model object.
	 * 
	 * @param lineageObjectFactory
	 *            IV5UniqueNameLineageObjectQuery
	 * @param modelObject
	 *            IMfwLineageObject
	 * @param bDeep
	 *            whether to search qualifying children
	 * @return the IMfwLineageObjects that are the sources.
	 */
	private Collection<IMfwLineageObject> getSources(
			IV5UniqueNameLineageObjectQuery lineageObjectFactory,
			IMfwLineageObject modelObject, boolean bDeep) {
		Vector<IMfwLineageObject> transformationSources = new Vector<IMfwLineageObject>();

		MFWInfo info = modelObject.getNode().getInfo();
		// An object with no ID child info returns an empty result. querySubjectRefs objects are
		// the only exception and go on without one.
		if (info.findChildInfo(MFWModelRes.getInstance().RID_ID) == null &&
				(info.getRID() != MFWModelRes.getInstance().RID_querySubjectRefs)) {
			return transformationSources;
		}

		short objRid = info.getRID();

		ObjectTypeInfo objectInfo = m_lineageRules.getObjectInfo(objRid);

		boolean bProcessDeep = bDeep; // modify this value in one of the
										// sections below
		// Check for expression property
		Short[] transformationPropRids = objectInfo
				.getTransformationPropertyList();
		MFWNodeHandle transformationProp = null;
		// The search stops at the first transformation property found. Only whether one exists
		// matters, not which one.
		for (int transformationPropRidsIdx = 0; transformationProp == null
				&& transformationPropRidsIdx < transformationPropRids.length; transformationPropRidsIdx++) {
			PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(
					m_mfwGateway, modelObject.getNode(),
					transformationPropRids[transformationPropRidsIdx]
							.shortValue());
			transformationProp = propertyNodeRetrieval.getPropertyNode();
		}
		if (transformationProp != null) {
			// Found something to return
			transformationSources.add(modelObject);
			// An object with its own transformation is a source itself, so its children are not
			// searched. querySubjectRefs objects still search their children, even when bDeep is
			// false.
			bProcessDeep = false;
			if (info.getRID() == MFWModelRes.getInstance().RID_querySubjectRefs) {
				bProcessDeep = true; // this is an exception case
			}
		} else if (m_modelRes.RID_level == objRid
				|| m_modelRes.RID_hierarchy == objRid) {
			// _businessKey and _memberCaption roles
			MFWNodeHandle businessKeyQueryItemNode = getQueryItemWithRole(
					lineageObjectFactory, modelObject, _BUSINESS_KEY);
			if (null != businessKeyQueryItemNode) {
				IMfwLineageObject childObj = modelObject
						.buildChildMfwObj(businessKeyQueryItemNode);
				transformationSources.add(childObj);
			}

			MFWNodeHandle memberCaptionQueryItemNode = getQueryItemWithRole(
					lineageObjectFactory, modelObject, _MEMBER_CAPTION);
			if (null != memberCaptionQueryItemNode) {
				IMfwLineageObject childObj = modelObject
						.buildChildMfwObj(memberCaptionQueryItemNode);
				transformationSources.add(childObj);
			}

			// everything that isn't a hierarchy should be found above, so
			// want to process deep children in a hierarchy
			bProcessDeep = m_modelRes.RID_hierarchy == objRid
					&& businessKeyQueryItemNode == null
					&& memberCaptionQueryItemNode == null;

		}

		// Children are searched when bDeep is set and the object is neither a source nor a level
		// or hierarchy. Two cases can also force a search: a querySubjectRefs object with a
		// transformation, and a hierarchy with neither role query item. A level never searches its
		// children.
		if (bProcessDeep) {
			MFWNodeHandle[] childNodes = m_mfwGateway
					.getAllObjectChildren(modelObject.getNode());
			for (int childNodesIdx = 0; childNodesIdx < childNodes.length; childNodesIdx++) {
				MFWNodeHandle childNode = childNodes[childNodesIdx];
				if (Arrays.binarySearch(m_childRids, childNode.getInfo()
						.getRID()) >= 0) {
					// in the list
					IMfwLineageObject childObject = modelObject
							.buildChildMfwObj(childNode);
					if (childObject != null) {
						Collection<IMfwLineageObject> childObjectsTransformationSources = getSources(
								lineageObjectFactory, childObject, bDeep);
						transformationSources
								.addAll(childObjectsTransformationSources);
					}
				}
			}
		}
		// No duplicates are removed. A query item that holds both roles is added twice.
		return transformationSources;
	}

	/**
	 * Find the queryItem child which has a role with a name value of role.
	 * null, if not found
	 */
	private MFWNodeHandle getQueryItemWithRole(
			IV5UniqueNameLineageObjectQuery lineageObjectFactory,
			IMfwLineageObject parentObj, String role) {
		// Returns the first query item, in child order, that has a role child whose name equals
		// role. Otherwise returns null.
		MFWNodeHandle foundNode = null;

		MFWNodeHandle[] queryItemNodes = m_mfwGateway.getObjectChildren(
				parentObj.getNode(), m_modelRes.RID_queryItem);
		for (int queryItemNodesIdx = 0; foundNode == null
				&& queryItemNodesIdx < queryItemNodes.length; queryItemNodesIdx++) {
			MFWNodeHandle queryItemNode = queryItemNodes[queryItemNodesIdx];

			MFWNodeHandle[] roleNodes = m_mfwGateway.getObjectChildren(
					queryItemNode, m_modelRes.RID_role);
			for (int roleNodesIdx = 0; foundNode == null
					&& roleNodesIdx < roleNodes.length; roleNodesIdx++) {
				MFWNodeHandle roleNode = roleNodes[roleNodesIdx];

				MFWNodeHandle[] foundValueNodes = m_mfwGateway
						.findChildObjects(roleNode, m_modelRes.RID_name,
								m_modelRes.RID__Value, role);
				// A null array and an empty array both mean no match.
				if (foundValueNodes != null && foundValueNodes.length > 0) {
					foundNode = queryItemNode;
				}
			}
		}
		return foundNode;
	}
}

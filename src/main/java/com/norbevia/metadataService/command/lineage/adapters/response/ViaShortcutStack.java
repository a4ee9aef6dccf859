package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.sources.mfw.NodeQuery;
import com.norbevia.metadataService.sources.mfw.PropertyNodeRetrieval;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceNamePartList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * The goal is to track shortcuts within the model objects. The first node
 * (first part) is the root shortcut mechanism. As each sub part is added to the
 * object id, it will be tested as a shortcut. If the shortcut cannot find its
 * target, then the next shortcut in the chain would stop the target search.
 */
public class ViaShortcutStack {
	private MFWGateway m_mfwGateway;
	/**
	 * In initialize, a shortcut and its resolved target are pushed together. push and pop change
	 * only this stack, so the two stacks can differ in size.
	 */
	private Stack<MFWNodeHandle> m_shortcutStack = new Stack<MFWNodeHandle>();
	private Stack<MFWNodeHandle> m_shortcutTargetStack = new Stack<MFWNodeHandle>();

	public ViaShortcutStack(MFWGateway mfwGateway, LineageObjectId objectId) {
		m_mfwGateway = mfwGateway;
		initialize(objectId);
	}

	/**
	 * Constructor which will pull the target path
	 * 
	 * @param mfwGateway
	 * @param shortcutNodeHandle
	 *            the shortcut object
	 */
	public ViaShortcutStack(MFWGateway mfwGateway,MFWNodeHandle shortcutNodeHandle) {		
		m_mfwGateway = mfwGateway;
		// The shortcut and its looked-up target are pushed even when the lookup finds nothing. The
		// target stack may therefore hold null.
		m_shortcutStack.push(shortcutNodeHandle);

		PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(
				m_mfwGateway, shortcutNodeHandle, MFWModelRes.getInstance().RID_refobj);
		NodeQuery nodeQuery = new NodeQuery(m_mfwGateway);
		
		String value = propertyNodeRetrieval.getValue();
		LineageObjectId lineageObjectId = new LineageObjectId(value);
		IV5UniqueNamePiece namedReference = lineageObjectId
				.getNamedReference();
		
		MFWNodeHandle findObjectNodeForId = nodeQuery
				.findObjectNodeForId(namedReference);
		m_shortcutTargetStack.push(findObjectNodeForId);
	}

	/**
	 * 
	 * @return MFWNodeHandle of the shortcut. Null if there is none
	 */
	public MFWNodeHandle getCurrentShortcutNode() {
		// Stack.peek throws EmptyStackException on an empty stack, so emptiness is checked first.
		return m_shortcutStack.empty() ? null : m_shortcutStack.peek();
	}

	/**
	 * 
	 * @return MFWNodeHandle of the last target of a shortcut that was resolved.
	 *         Null if no targets were found
	 */
	public MFWNodeHandle getCurrentShortcutTargetNode() {
		return m_shortcutTargetStack.empty() ? null : m_shortcutTargetStack
				.peek();
	}

	/**
	 * If the last node wasn't a shortcut, then the shortcut stack is still empty.
	 * Only push shortcuts.
	 * @param shortcutNode
	 */
	public void push(MFWNodeHandle shortcutNode) {
		m_shortcutStack.push(shortcutNode);
	}

	/**
	 * Popping an empty stack does nothing.
	 */
	public void pop() {
		if (!m_shortcutStack.empty()){
			m_shortcutStack.pop();
		}
	}
	/**
	 * The initialize constructor determines the stack of shortcuts. There may
	 * be sub shortcuts which would not be included in the object id and
	 * therefore would not be included in this logic.
	 * 
	 * @param m_objectId
	 */
	private void initialize(LineageObjectId m_objectId) {

		NodeQuery m_nodeQuery = new NodeQuery(m_mfwGateway);

		// find shortcuts first
		List<IV5UniqueNamePart> shortcutIdParts = new ArrayList<IV5UniqueNamePart>();
		boolean bContinue = true;
		Iterator<IV5UniqueNamePart> m_idPartsIter = m_objectId.getParts().iterator();
		// Each growing prefix of the id parts is looked up. Example: parts A, B, C are tried as
		// [A], [A,B], [A,B,C].
		while (bContinue && m_idPartsIter.hasNext()) {
			shortcutIdParts.add(m_idPartsIter.next());
			IV5UniqueNamePiece shortcutIdNamedReference = new V5UniqueNamePieceNamePartList(
					shortcutIdParts);
			LineageObjectId shortcutId = new LineageObjectId(
					shortcutIdNamedReference);
			IV5UniqueNamePiece shortcutReference = shortcutId
					.getNamedReference();

			MFWNodeHandle currentObj = m_nodeQuery.findObjectNodeForId(shortcutReference);

			// Once a prefix resolves to nothing, the remaining parts are not examined.
			if (currentObj == null) {
				// end of the line
				bContinue = false;
			} else if (currentObj.getInfo().getRID() == MFWModelRes.getInstance().RID_shortcut) {

				PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(
						m_mfwGateway, currentObj, MFWModelRes.getInstance().RID_refobj);
				LineageObjectId targetId = new LineageObjectId(propertyNodeRetrieval.getValue());
				IV5UniqueNamePiece targetReference = targetId.getNamedReference();

				MFWNodeHandle targetNode = m_nodeQuery.findObjectNodeForId(targetReference);
				// A shortcut whose target cannot be found is not pushed. The walk goes on with the
				// unchanged prefix.
				if (targetNode != null) {
					m_shortcutStack.push(currentObj);
					m_shortcutTargetStack.push(targetNode);

					// combine the target with the remaining parts
					shortcutIdParts.clear();
					// Later parts are appended to the target's parts. Example: A is a shortcut to
					// X/Y, so the next lookup uses [X,Y,B].
					shortcutIdParts = targetId.getParts();
				}// else the shortcut cannot hide other shortcuts in the chain
			}// else a regular object
			else if (currentObj.getInfo().getRID() == MFWModelRes.getInstance().RID_folder
					|| currentObj.getInfo().getRID() == MFWModelRes
							.getInstance().RID_queryItemFolder) {
				// remove the last part which connects 2 folders together in the
				// typical namespace folder > query folder > query
				shortcutIdParts.remove(shortcutIdParts.size() - 1);
			}
		}
	}
}

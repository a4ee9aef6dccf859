package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.Comparator;

/**
 * Compare two transformation source objects. CMLineageObjects come before all
 * other objects, then objects with a multilingual name. When both objects
 * have the same parent, the object with the smallest position is first. This
 * compare only handles IMfwLineageObjects and CMLineageObjects.
 */
public class ObjectPositionCompare implements Comparator<ILineageObject> {

	@Override
	public int compare(ILineageObject o1, ILineageObject o2) {
		int returnValue = 0;

		// A CMLineageObject in o1 gives -1 unless o2 is also one, in which case the two compare as
		// equal.
		if (o1 instanceof CMLineageObject) {

			returnValue = o2 instanceof CMLineageObject ? 0 : -1;
		} else if (o2 instanceof CMLineageObject) {

			returnValue = 1;
		} else {

			// both are MFW objects
			returnValue = compareModelObjects((IMfwLineageObject) o1,
					(IMfwLineageObject) o2);
		}
		return returnValue;
	}

	private int compareModelObjects(IMfwLineageObject o1SourceObj,
			IMfwLineageObject o2SourceObj) {
		int returnValue = 0;
		boolean isApplicationObjectO1 = o1SourceObj.hasMultilingualName();
		boolean isApplicationObjectO2 = o2SourceObj.hasMultilingualName();

		if (isApplicationObjectO1 && !isApplicationObjectO2) {

			returnValue = -1;
		} else if (isApplicationObjectO2 && !isApplicationObjectO1) {

			returnValue = 1;
		} else if (isApplicationObjectO2 && !isApplicationObjectO1) {

			returnValue = 1;
		} else {
			MFWNodeHandle o1SourceObjectNode = o1SourceObj.getNode();
			MFWNodeHandle o1SourceObjectNodeParent = o1SourceObjectNode
					.getParent();

			MFWNodeHandle o2SourceObjNode = o2SourceObj.getNode();
			MFWNodeHandle o2SourceObjNodeParent = o2SourceObjNode.getParent();

			// An object without a parent sorts before one with a parent.
			if (o1SourceObjectNodeParent == null) {

				returnValue = o2SourceObjNodeParent == null ? 0 : -1;
			} else if (o2SourceObjNodeParent == null) {

				returnValue = 1;
			} else if (o1SourceObjectNodeParent.equals(o2SourceObjNodeParent)) {

				long o1Position = o1SourceObj.getPosition();
				long o2Position = o2SourceObj.getPosition();

				// Example: positions 3 and 7 give -1, and 7 and 7 give 0.
				returnValue = o1Position == o2Position ? 0 : o1Position < o2Position ? -1
						: 1;
			}
		}

		return returnValue;
	}

}

package com.norbevia.metadataService.sources.mfw;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceReferenceValue;

import java.util.ListIterator;
import java.util.Vector;

/**
 * An ID made of bracketed parts joined by '.', optionally followed by a suffix that starts with
 * '/'. It is held either as the string value or as the parts list, and each form is derived lazily
 * from the other. For example, "[ns].[q]/x" has the parts "[ns]" and "[q]" and the suffix "/x".
 */
public class ObjectId {
	private static final char COMPLEX_PROPERTY_SUFFIX_BEGIN = '/';
	public static final char IDPARTBEGIN = '[';
	public static final char IDPARTSEPARATOR = '.';
	public static final char IDPARTEND = ']';
	public static final String IDPARTEND_STR = String.valueOf(IDPARTEND);

	private String m_value = null;
	private Vector m_parts = null;
	private String m_suffix = null;

	public ObjectId(MFWGateway modelGateway, MFWNodeHandle node) {
		PropertyNodeRetrieval nodeRetrieval = new PropertyNodeRetrieval(
				modelGateway, node, MFWModelRes.getInstance().RID_ID);
		m_value = nodeRetrieval.getValue();
	}

	public ObjectId(String value) {
		m_value = value;
	}

	public ObjectId(Vector parts) {
		m_parts = parts;
	}

	public ObjectId(Vector parts, String complexPropertySuffix) {
		m_parts = parts;
		m_suffix = complexPropertySuffix;
	}

	// Constructor takes the ObjectId for the shortcut used to reference this
	// object AND the ObjectId for the target of the shortcut. For every part
	// position of the target id, the via-shortcut part is used where one
	// exists, otherwise the target part.
	public ObjectId(String viaShortcutRef, String targetRef) {
		ObjectId viaShortcutIdHelper = new ObjectId(viaShortcutRef);
		ObjectId targetIdHelper = new ObjectId(targetRef);

		Vector viaShortcutIdParts = viaShortcutIdHelper.getParts();
		Vector targetIdParts = targetIdHelper.getParts();

		// For example, the shortcut "[a].[b]" with the target "[x].[y].[z]" gives "[a].[b].[z]".
		int viaShortcutIdPartsSize = viaShortcutIdParts.size();

		// Walk across targetIdParts as the master list, to ensure that
		// a super ID with a larger size is not unintentionally truncated.
		for (int targetIdPartsIdx = 0; targetIdPartsIdx < targetIdParts.size(); targetIdPartsIdx++) {
			String currentIdPart = (String) (targetIdPartsIdx < viaShortcutIdPartsSize ? viaShortcutIdParts
					.elementAt(targetIdPartsIdx)
					: targetIdParts.elementAt(targetIdPartsIdx));

			if (null == m_parts)
				m_parts = new Vector();
			m_parts.add(currentIdPart);
		}
	}

	public String getValue() {
		// The value is built once and then cached. A value given at construction is returned
		// unchanged. Parts are joined as they are, so they must already be in the form buildPart
		// produces.
		if ((null == m_value) && (null != m_parts)) {
			StringBuffer m_idBuffer = new StringBuffer();
			for (ListIterator m_partsIter = m_parts.listIterator(); m_partsIter
					.hasNext();) {
				String idPart = (String) m_partsIter.next();
				if (m_idBuffer.length() > 0)
					m_idBuffer.append(IDPARTSEPARATOR);
				m_idBuffer.append(idPart);

			}
			m_value = new String(m_idBuffer);
			if (null != m_suffix)
				m_value += m_suffix;
		}
		return m_value;
	}

	public Vector getParts() {
		parseValue();
		return m_parts;
	}

	/**
	 * When only the string value is held, the suffix is known only after parsing.
	 */
	public String getComplexPropertySuffix() {
		if (null == m_parts)
			parseValue();
		return m_suffix;
	}

	/**
	 * Parsing runs only while no parts are held, and it needs a non-null value. Each part keeps
	 * its brackets. The separators between parts are not stored.
	 */
	private void parseValue() {
		if (null == m_parts) {
			m_parts = new Vector();
			int beginPos = 0;
			int m_idLen = m_value.length();
			boolean endFound = true;
			for (int currentCharIdx = 0; currentCharIdx < m_idLen; currentCharIdx++) {
				char currentChar = m_value.charAt(currentCharIdx);
				if (currentChar == IDPARTBEGIN) {
					if (endFound) {
						beginPos = currentCharIdx;
						endFound = false;
					}
				}
				if (currentChar == IDPARTEND) {
					// check for doubled ending delimiter
					if ((currentCharIdx < (m_idLen - 1))
							&& (m_value.charAt(currentCharIdx + 1) == IDPARTEND)) {
						// character is present twice so skip both and
						// continue on
						currentCharIdx++;
					} else {
						endFound = true;
						String idPart = m_value.substring(beginPos,
								currentCharIdx + 1);
						m_parts.add(idPart);

						// if a complex property suffix follows this part
						if (currentCharIdx < (m_idLen - 1)
								&& m_value.charAt(currentCharIdx + 1) == COMPLEX_PROPERTY_SUFFIX_BEGIN) {
							// The suffix is everything after the part's closing bracket, for
							// example "/x" from "[q]/x".
							m_suffix = m_value.substring(currentCharIdx + 1);
						}

					}
				}
			}
		}
	}

	/**
	 * A ']' inside the part is doubled, so "a]b" becomes "[a]]b]". The initial capacity of length
	 * + 2 covers the two brackets when nothing needs doubling.
	 */
	public static String buildPart(String idPartValue) {
		StringBuffer idPartValueBuffer = new StringBuffer(idPartValue.length()
				+ 2);
		idPartValueBuffer.append(IDPARTBEGIN);
		for (int idPartValueIdx = 0; idPartValueIdx < idPartValue.length(); idPartValueIdx++) {
			char currentChar = idPartValue.charAt(idPartValueIdx);
			idPartValueBuffer.append(currentChar);

			// if this character is a part terminator character, then add it
			// twice.
			if (currentChar == IDPARTEND)
				idPartValueBuffer.append(currentChar);
		}
		idPartValueBuffer.append(IDPARTEND);
		return new String(idPartValueBuffer);
	}

	// translate will replace the name part of this ID push it all back together
	public ObjectId translate(MFWGateway modelGateway,
			MultilingualPropertyTranslater multilingualPropertyTranslater) {
		NodeQuery nodeQuery = new NodeQuery(modelGateway);
		ObjectId translatedId = null;

		Vector idParts = getParts();

		// The clone lets the last part be removed without changing this ID's own parts.
		Vector parentIdParts = (Vector) idParts.clone();

		String translatedIdPart = (String) parentIdParts.remove(parentIdParts
				.size() - 1);

		// recurse to handle parent
		Vector translatedIdParts = new Vector();
		if (parentIdParts.size() > 0) { // monads don't have parent ids.
			ObjectId parentId = new ObjectId(parentIdParts);
			ObjectId translatedParentId = parentId.translate(modelGateway,
					multilingualPropertyTranslater);
			translatedIdParts.addAll(translatedParentId.getParts());
		}

		// The lookup uses this object's full original ID, not only its last part.
		MFWNodeHandle foundNode = nodeQuery.findObjectNodeForId(new V5UniqueNamePieceReferenceValue(getValue()));
		if (null != foundNode) {
			PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(
					modelGateway, foundNode, MFWModelRes.getInstance().RID_name,
					multilingualPropertyTranslater);
			translatedIdPart = buildPart(propertyNodeRetrieval.getValue());
		}
		translatedIdParts.add(translatedIdPart);
		translatedId = new ObjectId(translatedIdParts,
				getComplexPropertySuffix());

		return translatedId;
	}

	/**
	 * Equality and hashing use the string value, so an ID built from parts equals one built from
	 * the same text.
	 */
	@Override
	public boolean equals(Object obj) {
		return getValue().equals(((ObjectId) obj).getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();

	}

}

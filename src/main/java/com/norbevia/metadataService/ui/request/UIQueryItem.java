package com.norbevia.metadataService.ui.request;

/*
 * One item of a lineage UI request: type 0 names a query and its data item, type -1 a model
 * object id.
 */
public class UIQueryItem {

	private String m_query;
	private String m_queryItem;
	private String m_objectId;

	/**
	 * The texts come from element content, so they are trimmed of the surrounding whitespace.
	 * objectId is null for a query item (type 0) and set for a model object (type -1), so the
	 * type follows from it.
	 */
	public UIQueryItem(int type, String query, String queryItem, String objectId) {
		m_query = trim(query);
		m_queryItem = trim(queryItem);
		m_objectId = trim(objectId);
	}

	public String getQuery() {
		return m_query;
	}

	public String getQueryItem() {
		return m_queryItem;
	}

	public String getObjectID() {
		return m_objectId;
	}

	/**
	 * Readable form shown on the lineage page: the object id, or query.queryItem.
	 */
	public String toString() {
		if (m_objectId != null) {
			return m_objectId;
		}
		return m_query + "." + m_queryItem;
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}
}

/*
 * Turns a selection-context XML string into lineage parameters for a report. The rModel attribute
 * names a strings entry whose text becomes the report path. Each id in rSelectedCells then leads
 * from a cell to its metadata cell, and from there to query and query item names in the strings
 * table. Any missing step, or an empty result, raises a UIException with the no-metadata message.
 */
package com.norbevia.metadataService.ui.request;

import com.norbevia.metadataService.ui.MessageHelper;
import com.norbevia.metadataService.ui.exceptions.UIException;
import com.norbevia.metadataService.ui.util.DOMUtil;
import com.ibm.icu.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;

public class LineageUIParamsSelectionContext extends LineageUIParams
{
	private MessageHelper 	m_messageHelper;

	/**
	 * LineageUIParamsSelectionContext constructor comment.
	 */
	public LineageUIParamsSelectionContext( String formFieldValue, MessageHelper messageHelper )
	{
		// Must be set before parsing, because every failure in processSelectionContext builds its
		// exception text through the message helper.
		m_messageHelper = messageHelper;
		processSelectionContext(formFieldValue);
	}

	/**
	 * processSelectionContext
	 * 
	 * @param selectionContext String
	 */
	protected void processSelectionContext( String selectionContext)
	{
		Element root = DOMUtil.parse(selectionContext);
		String model = root.attributeValue("rModel");
		String selectedCells = root.attributeValue("rSelectedCells");
		// A missing or empty rSelectedCells attribute skips all lookups and goes straight to the
		// exception in the else branch.
		if (selectedCells != null && !"".equals(selectedCells)) {
			// get model name
			SimpleNamespaceContext context = new SimpleNamespaceContext();
			// The s prefix serves the cells and metadataCells paths below, and the xml prefix
			// resolves every @xml:id test.
			context.addNamespace("s", "http://developer.norbevia.com/schemas/selection/1/");
			context.addNamespace("xml", "http://www.w3.org/XML/1998/namespace");
			// The local-name() tests match strings and s in any namespace. If no entry has this
			// id, the no-metadata UIException is raised.
			DefaultXPath path = new DefaultXPath("./*[local-name()='strings']/*[local-name()='s' and @xml:id='" + model + "']");
			path.setNamespaceContext(context);
			Node modelNode = path.selectSingleNode(root);
			if (modelNode == null) {
				throw new UIException(m_messageHelper.getMessage("MSR_UI_ui_nometadata_in_selection"));
			}
			String cmPath = modelNode.getText();			
						
			m_reportPath = cmPath;
			//request was for a report
			m_modelType = REPORT_REQUEST;
			
			// Splits on spaces, so rSelectedCells="c1 c2" yields c1 then c2, and each is matched
			// against a cell's xml:id.
			StringTokenizer tokenizer = new StringTokenizer(selectedCells, " ");
			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				
				// get cell element
				path = new DefaultXPath("./s:cells/s:cell[@xml:id='" + token + "']");
				path.setNamespaceContext(context);
				Node cell = path.selectSingleNode(root);
				if (cell == null) {
					throw new UIException(m_messageHelper.getMessage("MSR_UI_ui_nometadata_in_selection"));
				}
				
				// get metadata cell element
				String metadataCellRef = ((Element) cell).attributeValue("rMetadataCell");
				// The cell's rMetadataCell attribute holds the xml:id of its metadata cell, so
				// cells sharing one metadata cell each add their own item.
				path = new DefaultXPath("./s:metadataCells/s:metadataCell[@xml:id='" + metadataCellRef + "']");
				path.setNamespaceContext(context);
				Node metadataCell = path.selectSingleNode(root);
				if (metadataCell == null) {
					throw new UIException(m_messageHelper.getMessage("MSR_UI_ui_nometadata_in_selection"));
				}
				
				// get item name and query name
				String queryItemNameRef = ((Element) metadataCell).attributeValue("rName");
				String query = ((Element) metadataCell).attributeValue("rQueryName");
				// Metadata cells without rQueryName add no item, and if that holds for every
				// selected cell the size check below throws.
				if (query != null) {
					// get query item name
					path = new DefaultXPath("./*[local-name()='strings']/*[local-name()='s' and @xml:id='" + queryItemNameRef + "']");					
					path.setNamespaceContext(context);
					Node stringNode = path.selectSingleNode(root);
					String queryItemName = stringNode.getText();
					
					path = new DefaultXPath("./*[local-name()='strings']/*[local-name()='s' and @xml:id='" + query + "']");					
					path.setNamespaceContext(context);
					Node sNode = path.selectSingleNode(root);
					String queryName = sNode.getText();
					
					// add query item
					this.addItem(queryName, queryItemName);
				}
			}
			
			// generate exception if no item could be extracted
			if (m_queryItems.size() == 0) {
				throw new UIException(m_messageHelper.getMessage("MSR_UI_ui_nometadata_in_selection"));
			}
		} else {
			throw new UIException(m_messageHelper.getMessage("MSR_UI_ui_nometadata_in_selection"));
		}
	}
			
	private void addItem(String query, String queryItem) {
		// Type 0 with query names and no object id, the same shape LineageUIParamsLineageRequest
		// gives items that carry a queryRef.
		UIQueryItem uiItem = new UIQueryItem(0, query, queryItem, null);
		m_queryItems.addElement(uiItem);		
	}
}

package com.norbevia.metadataService.ui.request;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.metadataService.ui.util.DOMUtil;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses the lineagerequest XML while the object is being built. Any failure, including a null
 * argument, is rethrown as CCLRuntimeException.
 */
public class LineageUIParamsLineageRequest extends LineageUIParams
{
	/**
	 * LineageUIParamsLineageRequest constructor comment.
	 * @param formFieldValue
	 */
	public LineageUIParamsLineageRequest( String formFieldValue )
	{
		processLineageXML(formFieldValue);
	}

	/*
	 * Lineage Request looks like:
    <lineageInfo>
      <item queryRef="Query1">
	    <modelItem refId="[samples].[Period].[Period]"
	     id="59"
	     usage="r"
	     parentLevel="0"
	     refType="cmRef"
	     displayName="Period"
	     busName="Period">HJ3193D08CE8441C0B92BEFEEEA71D8B3.59</modelItem>
      </item>
      <packagePath>../content/packages[@name='GO Data Warehouse (analysis)']
      </packagePath>
    </lineageInfo>
    */
	protected void processLineageXML( String lineageXML)
	{
		try
		{
		   //extract metadata tree items from the lineage xml
		   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		   // external entities are not resolved
		   factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   DocumentBuilder builder = factory.newDocumentBuilder();
		   Document document = builder.parse( new ByteArrayInputStream(lineageXML.getBytes("UTF8")) ); 
		   // The root element is read even when a comment or processing instruction comes before it.
		   Node lineageInfo = document.getDocumentElement();

		   Node currentChild = lineageInfo.getFirstChild();
		   //the loop reads the report or package path and constructs UIQueryItem objects
		   //for each item in the <lineageInfo>
		   for (; currentChild != null; currentChild = currentChild.getNextSibling())
		   {
              // Only element children are read. Whitespace text between tags and unknown tag names
              // are ignored.
              if (currentChild instanceof Element)
		      {
		         Element elem = (Element)currentChild;	   
							if ("reportPath".equals(elem.getTagName()))
							{
								// If both reportPath and packagePath are present, the later one in
								// the document sets m_modelType. Both paths are kept.
								m_modelType = REPORT_REQUEST;
								StringBuffer buffer = new StringBuffer();
							  // With includeSelf false, only the element's content is copied,
							  // without its own tag, so the path text is stored with its
							  // surrounding whitespace.
							  DOMUtil.toString(elem, false, buffer);
								m_reportPath = buffer.toString();
							}
							else if ("packagePath".equals(elem.getTagName())) 
							{
								//set the model type be reflect that the request was for a package
								m_modelType = PACKAGE_REQUEST;
								StringBuffer buffer = new StringBuffer();
							  DOMUtil.toString(elem, false, buffer);
								m_packagePath = buffer.toString();
							}
							else if ("item".equals(elem.getTagName()))
							{
								//the left overs
								addItem(elem);
							}
						}
					}		  
		} 
		catch (Exception ex)
		{
			throw new CCLRuntimeException( ex, ex.getMessage());	
		}	
		

	}

	/**
	 * A non-empty queryRef makes a type 0 item with the query name and content. Otherwise the
	 * content becomes objectId and the type stays -1. For the sample, queryItem is the modelItem
	 * text wrapped in bare <modelItem> tags, with its attributes dropped.
	 */
	private void addItem(Element elem) {
		String queryRef = elem.getAttribute("queryRef");
		int 	type = -1;
		String query = null;
		String queryItem = null;
		String objectId = null;
		if (queryRef != null && !"".equals(queryRef))
		{
			type = 0;
			query = queryRef;
			StringBuffer buffer = new StringBuffer();
			DOMUtil.toString(elem, false, buffer);
			queryItem = buffer.toString();
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			DOMUtil.toString(elem, false, buffer);
			objectId = buffer.toString();
		}
		UIQueryItem uiItem = new UIQueryItem(type, query, queryItem, objectId);
		m_queryItems.addElement(uiItem);
	} 
}

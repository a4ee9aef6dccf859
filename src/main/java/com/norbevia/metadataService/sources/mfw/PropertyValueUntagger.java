/*
 * Turns a property value that may be XML markup into plain text. The constructor parses values
 * starting with "<" or "&" and walks the root with this visitor. Only nodes whose parent is the
 * root write to the buffer. A refobjViaShortcut child is replaced by the id built from its first
 * two refobj children. getUntaggedValue returns the buffer when parsing succeeded and the original
 * string otherwise.
 */
package com.norbevia.metadataService.sources.mfw;

import com.norbevia.metadataService.command.lineage.adapters.response.LineageObjectId;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Text;
import org.dom4j.VisitorSupport;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PropertyValueUntagger extends VisitorSupport
{
	final String m_propertyValue;
	
	Element m_propertyValueElem;

	/**
	 * Becomes true only after both the parse and the walk finish; a parse failure leaves it false,
	 * so the raw value is returned.
	 */
	boolean m_bTagged = false;
	
	/**
	 * Created only for values that look like markup, and read only when m_bTagged is true.
	 */
	StringBuffer m_untaggedValueBuffer;
	
	private static final String REFOBJ_VIA_SHORTCUT = "refobjViaShortcut";
	private static final String REFOBJ = "refobj";
	
	public PropertyValueUntagger(String propertyValue)
	{
		m_propertyValue = propertyValue;
		if (m_propertyValue == null)
		{
			MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("mfwModel.Expression.init(): null expression received");
		}
		else if(m_propertyValue.startsWith("<") || m_propertyValue.startsWith("&"))
		{
			try {
				m_untaggedValueBuffer = new StringBuffer();
				SAXReader saxReader = new SAXReader();
			    // XXE Protection
				saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
			    StringReader stringReader = new StringReader(m_propertyValue);
			    Document fileDoc = saxReader.read(stringReader);
			    m_propertyValueElem = fileDoc.getRootElement();
			    m_propertyValueElem.accept(this);
			    m_bTagged = true;
			}
			catch (DocumentException e)
			{
				// Malformed markup is logged, and the object then falls back to the raw string.
				MDSRVLogUtil.getLogUtilInstance().unexpectedHandledException("com.norbevia.metadataService.mfwModel.Expression.untag(): Document Exception when trying to parse expression: \"" + m_propertyValue + "\"", e);
			}
			catch (SAXException e) {
				// This SAXException comes from setFeature and is rethrown unchecked.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/*
	 * Get the text collected from the parsed value, or the original value if it was not tagged.
	 */
	public String getUntaggedValue()
	{		
		return m_bTagged ? new String(m_untaggedValueBuffer) : m_propertyValue;
	}

	public void visit(Element node) 
    {
        // The root has no parent here, and deeper elements fail this test, so only direct children
        // of the root are appended.
        if (node.getParent() == m_propertyValueElem) 
        {
        	if (node.getName().equals(REFOBJ_VIA_SHORTCUT))
        	{
        		List<Element> refobjElems = node.elements(REFOBJ);
        		String viaShortcutRef = null; 
        		String targetObjectRef = null; 
        		
        		// The first refobj is the shortcut reference and the second the target. The id is
        		// appended once the second is seen, so a single refobj adds nothing and any after
        		// the second are ignored.
        		for (int refobjElemsIdx=0; refobjElemsIdx < refobjElems.size(); refobjElemsIdx++) 
        		{
        			String refobjValue = refobjElems.get(refobjElemsIdx).getText();
        			
        			if (refobjElemsIdx == 0)
        			{
        				viaShortcutRef = refobjValue;
        			}
        			else if (refobjElemsIdx == 1)
        			{
        				targetObjectRef = refobjValue;
        				LineageObjectId idHelper = new LineageObjectId(viaShortcutRef, targetObjectRef);
        				// A null id contributes nothing to the result.
        				if (idHelper.getValue() != null)
        				{
        					m_untaggedValueBuffer.append(idHelper.getValue());
        				}
        			}
        		}        		
        	}
        	else
        	{
        		m_untaggedValueBuffer.append(node.getText());
        	}
        }
    }
	
	public void visit(Text node)
	{
        if (node.getParent() == m_propertyValueElem) 
        {
        	// Text and entity nodes directly under the root are appended in document order,
        	// between the text of its child elements.
        	m_untaggedValueBuffer.append(node.getText());
		}
    }
    
	public void visit(Entity node)
	{
        if (node.getParent() == m_propertyValueElem) 
        {
        	m_untaggedValueBuffer.append(node.getText()); 		
        }
    }
}

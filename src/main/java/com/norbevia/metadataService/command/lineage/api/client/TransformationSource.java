package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;

import org.dom4j.Element;

//=============================================================================================
/**
 * Class TransformationSource.
 */
public class TransformationSource implements IElementSerializable {

	/**
	 * Same literal as ILineageTransformation.OBJECTREF and ILineageQueryResult.OBJECTREF.
	 */
	public static final String OBJECTREF = "objectRef"; //$NON-NLS-1$
	
	/**
	 * reference to the object from lineage service response.
	 */
	String m_objectRef;

	/**
	 * Nested lineage request object
	 */
	LineageRequest m_lineageRequest;
    	
	/**
	 * @return Returns the lineageRequest.
	 */
	public LineageRequest getLineageRequest() {
		return m_lineageRequest;
	}

	/**
	 * @param lineageRequest The lineageRequest to set.
	 */
	public void setLineageRequest(LineageRequest lineageRequest) {
		// A source holds either an object reference or a nested request, never both, so setting
		// one clears the other.
		m_objectRef = null;
		m_lineageRequest = lineageRequest;
	}

	/**
	 * @return Returns the objectRef.
	 */
	public String getObjectRef() {
		return m_objectRef;
	}
	
	/**
	 * @param objectRef The objectRef to set.
	 */
	public void setObjectRef(String objectRef) {
		// Clears the nested request to keep the two kinds exclusive.
		m_lineageRequest = null;
		m_objectRef = objectRef;
	}

	/**
	 * load object from the instance element
	 * @param requestRootElem 
	 */
	@Override
	public void buildFromInstanceElem(Element requestRootElem) {
		String elemName = requestRootElem.getName();

		// The element name decides the kind; any other name leaves both fields as they were.
		if(OBJECTREF.equals(elemName)) {
			// loading source objects (objectRef)
			setObjectRef(requestRootElem.getText());
		}
		else if("lineageRequest".equals(elemName)) {
			LineageRequest lineageRequest = new LineageRequest();
			lineageRequest.buildFromInstanceElem(requestRootElem);
			setLineageRequest(lineageRequest);
		}
	}

	/**
	 * dump object to the instance element
	 * @param targetParentElem 
	 */
	@Override
	public Element dumpToParentElem(Element targetParentElem) {
		Element rootElem = null;
		
		// The object reference takes precedence. If neither field is set, nothing is added and
		// null is returned.
		if(m_objectRef != null) {
			rootElem = targetParentElem.addElement(OBJECTREF);		
			rootElem.addText(m_objectRef);
		}
		else if(m_lineageRequest != null) {
			rootElem = m_lineageRequest.dumpToParentElem(targetParentElem);
		}
		
		return rootElem;
	}
}

/*
 * Holds what a lineage request asks for: a model type, a Vector of UIQueryItem objects and a
 * package or report path, set by subclasses while parsing and read through these getters.
 */
package com.norbevia.metadataService.ui.request;

import java.util.Vector;

public abstract class LineageUIParams
{
	public static final short PACKAGE_REQUEST	= 0;
	public static final short REPORT_REQUEST		= 1;
	
	/**
	 * Starts at 0, which equals PACKAGE_REQUEST until a subclass sets it.
	 */
	protected int 		m_modelType;
	protected Vector 	m_queryItems = new Vector(); // Vector of UIQueryItems
	protected String         m_packagePath;
	protected String		   m_reportPath;	

	/**
	 * getModelType
	 * 
	 * @return int
	 */
	public int getModelType()
	{
		return m_modelType;
	}

	/**
	 * getQueryItems
	 * 
	 * @return java.util.Vector
	 */
	public Vector getQueryItems() {
		return m_queryItems;
	}
	
	/**
	 * getPackagePath
	 * 
	 * @return String
	 */
	public String getPackagePath() {
		return m_packagePath;
	}
	
	/**
	 * getReportPath
	 * 
	 * @return String
	 */
	public String getReportPath() {
		return m_reportPath;
	}
}

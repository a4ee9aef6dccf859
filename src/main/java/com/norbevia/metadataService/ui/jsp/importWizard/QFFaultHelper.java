/*
 * Declares two string getters, for a data source and credentials.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

public interface QFFaultHelper
{
	String	getDataSource();
	String  getCredentials();
}

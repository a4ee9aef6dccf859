package com.norbevia.metadataService.util.errors;

/**
 * A list of possible error codes that can occur in the MDSRV code.
 * 
 */
public final class MDSRVErrorCode {

	/**
	 * The code string is what travels as the MDSRVException message. The field name does not
	 * travel.
	 */
	private String m_code;

	/**
	 * The constructor is private, so the set of codes is fixed to the constants declared here.
	 */
	private MDSRVErrorCode(String code) {
		m_code = code;
	}

	/**
	 * Each code string equals its constant's name. Keep the two in step when adding a code, since
	 * only the string reaches the fault.
	 */
	public String getCode() {
		return m_code;
	}

	// framework errors
	public static final MDSRVErrorCode MSR_MSR_CommandFolderNotFound = new MDSRVErrorCode("MSR_MSR_CommandFolderNotFound"); //$NON-NLS-1$
	/**
	 * Codes are grouped by prefix: MSR_MSR framework, MSR_API request parameters, MSR_LIN lineage,
	 * MSR_PD package designer, MSR_UI, MSR_SAP and MSR_LW. Place new codes under the matching
	 * prefix.
	 */
	public static final MDSRVErrorCode MSR_MSR_CommandNotFound = new MDSRVErrorCode("MSR_MSR_CommandNotFound"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_MSR_MissingCapability = new MDSRVErrorCode("MSR_MSR_MissingCapability"); //$NON-NLS-1$
	public static final MDSRVErrorCode MSR_MSR_CMException = new MDSRVErrorCode("MSR_MSR_CMException"); //$NON-NLS-1$

	// api errors
	public static final MDSRVErrorCode MSR_API_MissingParameter = new MDSRVErrorCode("MSR_API_MissingParameter"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_API_InvalidParameter = new MDSRVErrorCode("MSR_API_InvalidParameter"); //$NON-NLS-1$	

	// lineage errors
	public static final MDSRVErrorCode MSR_LIN_ModelConnectError = new MDSRVErrorCode("MSR_LIN_ModelConnectError"); //$NON-NLS-1$
	/**
	 * Lineage codes are raised while resolving lineage for a requested object.
	 */
	public static final MDSRVErrorCode MSR_LIN_ObjectInaccessible = new MDSRVErrorCode("MSR_LIN_ObjectInaccessible"); //$NON-NLS-1$
	public static final MDSRVErrorCode MSR_LIN_ReportPackageNotFound = new MDSRVErrorCode("MSR_LIN_ReportPackageNotFound"); //$NON-NLS-1$
	public static final MDSRVErrorCode MSR_LIN_InvalidCMSearchPath = new MDSRVErrorCode("MSR_LIN_InvalidCMSearchPath"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_LIN_UnsupportedCMObjectType = new MDSRVErrorCode("MSR_LIN_UnsupportedCMObjectType"); //$NON-NLS-1$		
	public static final MDSRVErrorCode MSR_LIN_ExpressionParsingError = new MDSRVErrorCode("MSR_LIN_ExpressionParsingError"); //$NON-NLS-1$		
	public static final MDSRVErrorCode MSR_LIN_NoROLAPLineage = new MDSRVErrorCode("MSR_LIN_NoROLAPLineage"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_LIN_MaliciousXPath = new MDSRVErrorCode("MSR_LIN_MaliciousXPath"); //$NON-NLS-1$	
	
	// package designer errors
	public static final MDSRVErrorCode MSR_PD_RelErrInvalidParentType = new MDSRVErrorCode("MSR_PD_RelErrInvalidParentType"); //$NON-NLS-1$
	/**
	 * Package designer codes cover relations, data sources, report runs and size or count limits.
	 */
	public static final MDSRVErrorCode MSR_PD_RelErrFailedUnwind = new MDSRVErrorCode("MSR_PD_RelErrFailedUnwind"); //$NON-NLS-1$
	public static final MDSRVErrorCode MSR_PD_RelErrInvalidID = new MDSRVErrorCode("MSR_PD_RelErrInvalidID"); //$NON-NLS-1$
	public static final MDSRVErrorCode MSR_PD_RelErrNoSingleParent = new MDSRVErrorCode("MSR_PD_RelErrNoSingleParent"); //$NON-NLS-1$
	public static final MDSRVErrorCode MSR_PD_InvalidXMLDataSource = new MDSRVErrorCode("MSR_PD_InvalidXMLDataSource"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_PD_NoReportResult = new MDSRVErrorCode("MSR_PD_NoReportResult"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_PD_FailedRunReport = new MDSRVErrorCode("MSR_PD_FailedRunReport"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_PD_FailedPersistSource = new MDSRVErrorCode("MSR_PD_FailedPersistSource"); //$NON-NLS-1$
	public static final MDSRVErrorCode MSR_PD_DuplicateSpecName = new MDSRVErrorCode("MSR_PD_DuplicateSpecName"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_PD_WrongExcelFileVersion = new MDSRVErrorCode("MSR_PD_WrongExcelFileVersion"); //$NON-NLS-1$		
	public static final MDSRVErrorCode MSR_PD_ExceededMaxPDSources = new MDSRVErrorCode("MSR_PD_ExceededMaxPDSources"); //$NON-NLS-1$		
	public static final MDSRVErrorCode MSR_PD_ExceededMaxPDFileSize = new MDSRVErrorCode("MSR_PD_ExceededMaxPDFileSize"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_PD_ExceededMaxPDRowCount = new MDSRVErrorCode("MSR_PD_ExceededMaxPDRowCount"); //$NON-NLS-1$	
	public static final MDSRVErrorCode MSR_PD_ExceededAvailableFreeMemory = new MDSRVErrorCode("MSR_PD_ExceededAvailableFreeMemory"); //$NON-NLS-1$		
	public static final MDSRVErrorCode MSR_PD_InvalidTargetPkgPath = new MDSRVErrorCode("MSR_PD_InvalidTargetPkgPath"); //$NON-NLS-1$		
	public static final MDSRVErrorCode MSR_PD_ReportInvalidPrompt = new MDSRVErrorCode("MSR_PD_ReportInvalidPrompt"); //$NON-NLS-1$			
	public static final MDSRVErrorCode MSR_PD_WrongFileType = new MDSRVErrorCode("MSR_PD_WrongFileType"); //$NON-NLS-1$		
	
	// LOCALIZED TO UI
	// these are intended to be errors not related to backend lineage but
	// localized for the UI to understand
	public static final MDSRVErrorCode MSR_UI_ui_unknown_error = new MDSRVErrorCode("MSR_UI_ui_unknown_error"); //$NON-NLS-1$	
	/**
	 * These codes are not tied to backend lineage, but they still need localized text for the UI.
	 */
	public static final MDSRVErrorCode MSR_UI_ui_unexpected_lineageResponse = new MDSRVErrorCode("MSR_UI_ui_unexpected_lineageResponse"); //$NON-NLS-1$		
	public static final MDSRVErrorCode MSR_UI_ui_nometadata_in_selection = new MDSRVErrorCode("MSR_UI_ui_nometadata_in_selection"); //$NON-NLS-1$		
	
	
	//Errors not-interepreted by SAP, return as lineage error message to the UI to display
	public static final MDSRVErrorCode MSR_SAP_ui_unknown_error = new MDSRVErrorCode("MSR_SAP_ui_unknown_error"); //$NON-NLS-1$		
	
	//Errors not-interepreted by LW, return as lineage error message to the UI to display
	public static final MDSRVErrorCode MSR_LW_ui_unknown_error = new MDSRVErrorCode("MSR_LW_ui_unknown_error"); //$NON-NLS-1$
	/**
	 * This code and MSR_LW_ui_unknown_error share the MSR_LW prefix and are returned to the UI as
	 * lineage error messages.
	 */
	public static final MDSRVErrorCode MSR_LW_ui_use_fm_multiple_connections = new MDSRVErrorCode("MSR_LW_ui_use_fm_multiple_connections"); //$NON-NLS-1$	
}

package com.norbevia.metadataService.command.lineage.api.interfaces;

//=============================================================================================
/**
 * Interface ILineageQuerySet.
 * ILineageQuerySet holds the element names used to describe a query set: its queries,
 * data items, filters, sources and selections.
 */
public interface ILineageQuerySet {
	
//---------------------------------------------------
	// Constants
	
	public static final String V5QUERYSET = "V5QuerySet";				//$NON-NLS-1$
	/**
	 * Element names used in query set XML; the plural names such as queries, detailFilters and
	 * summaryFilters hold entries of the matching singular name.
	 */
	public static final String QUERYSET = "querySet";					//$NON-NLS-1$
	public static final String QUERIES = "queries";						//$NON-NLS-1$
	public static final String QUERY = "query";							//$NON-NLS-1$
	public static final String DATAITEM = "dataItem";					//$NON-NLS-1$
	public static final String DATAITEM_REF = "dataItemRef";			//$NON-NLS-1$
	public static final String MODELPATH = "modelPath";					//$NON-NLS-1$
	public static final String DETAIL_FILTERS = "detailFilters";		//$NON-NLS-1$
	public static final String DETAIL_FILTER = "detailFilter";			//$NON-NLS-1$
	public static final String SUMMARY_FILTERS = "summaryFilters";		//$NON-NLS-1$
	public static final String SUMMARY_FILTER = "summaryFilter";		//$NON-NLS-1$
	public static final String FILTER_DEFINITION = "filterDefinition";	//$NON-NLS-1$
	public static final String FILTER_EXPRESSION = "filterExpression";	//$NON-NLS-1$
	public static final String SOURCE = "source";						//$NON-NLS-1$
	public static final String SELECTION = "selection";					//$NON-NLS-1$
    /**
     * Slicer element names, alongside the filters that also restrict a query.
     */
    public static final String SLICER = "slicer";						//$NON-NLS-1$
    public static final String SLICER_MEMBER_SET = "slicerMemberSet";	//$NON-NLS-1$
    public static final String REPORTITEM = "reportItem";				//$NON-NLS-1$
	public static final String METADATAPATH = "metadataPath";           //$NON-NLS-1$
	public static final String MSGSECTIONPREFIX = "MSR_AU";
}

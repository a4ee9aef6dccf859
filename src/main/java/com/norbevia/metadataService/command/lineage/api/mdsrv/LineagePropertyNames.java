/*
 * Collects the property names used on lineage objects as string constants, so code that reads or
 * writes these properties shares one spelling for each key.
 */
package com.norbevia.metadataService.command.lineage.api.mdsrv;

/**
 * List of lineage property names.
 */
public class LineagePropertyNames
{
	public static final String SCHEMA = "schema";
	public static final String DIMENSIONTYPE = "dimensionType";
	/**
	 * Unlike most keys here, this value and the one for DATATYPE are all lower case, so use the
	 * constant rather than retyping the string.
	 */
	public static final String REFOBJ = "refobj";
	public static final String CATALOG = "catalog";
	public static final String PRECISION = "precision";
	public static final String DESCRIPTION = "description";
	public static final String SCALE = "scale";
	public static final String DEFINITIONTYPE = "definitionType";
	public static final String OBJECTTYPE = "objectType";
	public static final String SQL = "sql";
	public static final String TABLETYPE = "tableType";
	public static final String CMDATASOURCE = "cmDataSource";
	public static final String DATATYPE = "datatype";
	public static final String CONTACT = "contact";
	/**
	 * The value capitalises both the E and the M of the email part, so copy it exactly if it is
	 * ever matched by hand.
	 */
	public static final String CONTACTEMAIL = "contactEMail";
	public static final String EXTERNALNAME =	"externalName";
	public static final String	REGULARAGGREGATE	= 	"regularAggregate";
	public static final String CALCTYPE	=	"calcType";
	public static final String  CUBE = "cube";
	public static final String OBJECTID =	"objectId";
	public static final String	SOURCEPATH	= "sourcePath";
	public static final String CANONICALNAME	=	"canonicalName";
	public static final String OWNER	= "owner";
	public static final String SYNTAXTIP =	"syntaxTip";
	public static final String EXPRESSION =	"expression";
	public static final String SEMIAGGREGATE = "semiAggregate";
	public static final String APPLY = "apply";
	public static final String VERSION = "version";
	public static final String SIZE = "size";
	public static final String SOURCETYPE = "sourceType";
	public static final String FILTEREXPRESSION = "filterExpression";
	public static final String OBJECTNAME = "objectName";
	public static final String SCREENTIP = "screenTip";
	

}

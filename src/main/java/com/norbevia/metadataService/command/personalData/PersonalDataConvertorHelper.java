package com.norbevia.metadataService.command.personalData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static lookup tables between XSD type names, MFW physical type names and simple display names.
 * They are filled once by the static initializer below.
 */
public final class PersonalDataConvertorHelper
{

	/**
	 * Immutable description of one MFW type. No equals or hashCode is defined, so map lookups
	 * keyed by DataTypeInfo must use the shared gType_* instances, for example those returned by
	 * getMFWMapingInfo.
	 */
	public static final class DataTypeInfo
	{
		DataTypeInfo (String MFWtype, byte typeCategory, boolean hasPrecision, int defaultPrecision, boolean hasScale, int defaultScale, int defaultSize, String xsdType )
		{
				mMFWType = MFWtype;
				mCategory = typeCategory;
				mHasPrecision = hasPrecision;
				// The default precision is stored only when hasPrecision is true, otherwise it
				// becomes 0. The same rule applies to scale below, but size is always kept.
				mPrecision = hasPrecision ? defaultPrecision : 0;
				mHasScale = hasScale;
				mScale = hasScale ? defaultScale : 0;
				mSize = defaultSize;
				mXsdType = xsdType;
		}

		private String mMFWType;
		private byte mCategory;
		private boolean mHasPrecision;
		private int mPrecision;
		private boolean mHasScale;
		private int mScale;
		private int mSize;
		private String mXsdType;

		public String getTypeName() { return mMFWType; }
		/**
		 * Returns null for any type name not registered in gPhysical2SimpleMapping. All fourteen
		 * types below are registered.
		 */
		public String getSimpleTypeName() { return gPhysical2SimpleMapping.get(mMFWType); }
		public byte getTypeCategory() { return mCategory; }
		public boolean hasPrecision() { return mHasPrecision; }
		public int getDefaultPrecision() { return mPrecision; }
		public boolean hasScale() { return mHasScale; }
		public int getDefaultScale() { return mScale; }
		public int getDefaultSize() { return mSize; }
		public String getXsdType() { return mXsdType; }

	}

	/**
	* List of MFW 4J data types treated by the module along with additional information describing 
	* this type (precision, scale and length)
	*/
	private static DataTypeInfo gType_unknown = new DataTypeInfo("unknown", (byte) 0, false, 0, false, 0, 0, "xs:unknown");
	/**
	 * The category byte matches the kOperandType constants, here 11 for String. getXsdType gives
	 * "xs:token", while convertMFW2XSD gives "xs:string" for this type.
	 */
	private static DataTypeInfo gType_characterLength16 = new DataTypeInfo("characterLength16", (byte) 11, true, 255, false, 0, 512, "xs:token");
	private static DataTypeInfo gType_boolean = new DataTypeInfo("boolean", (byte) 5, false, 0, false, 0, 2, "xs:boolean");
	private static DataTypeInfo gType_decimal = new DataTypeInfo("decimal", (byte) 10, true, 38, true, 2, 19, "xs:decimal");
	private static DataTypeInfo gType_float32 = new DataTypeInfo("float32", (byte) 10, true, 38, false, 0, 4, "xs:float");
	private static DataTypeInfo gType_float64 = new DataTypeInfo("float64", (byte) 10, true, 38, false, 0, 8, "xs:double");
	private static DataTypeInfo gType_timeInterval = new DataTypeInfo("timeInterval", (byte) 13, true, 2, false, 0, 8, "xs:duration");
	private static DataTypeInfo gType_dateTime = new DataTypeInfo("dateTime", (byte) 8, true, 9, false, 0, 12, "xs:dateTime");
	private static DataTypeInfo gType_date = new DataTypeInfo("date", (byte) 7, false, 0, false, 0, 4, "xs:date");
	private static DataTypeInfo gType_time = new DataTypeInfo("time", (byte) 12, true, 9, false, 0, 12, "xs:time");
	/**
	 * getXsdType gives "xs:byte" here, but convertMFW2XSD gives "xs:short". For int32, likewise,
	 * it is "xs:integer" versus "xs:int".
	 */
	private static DataTypeInfo gType_int16 = new DataTypeInfo("int16", (byte) 10, true, 5, true, 0, 2, "xs:byte");
	private static DataTypeInfo gType_int32 = new DataTypeInfo("int32", (byte) 10, true, 9, true, 0, 4, "xs:integer");
	private static DataTypeInfo gType_int64 = new DataTypeInfo("int64", (byte) 10, true, 19, true, 0, 8, "xs:long");
	private static DataTypeInfo gType_blob = new DataTypeInfo("blob", (byte) 4, false,0,false,0,0, "xs:hexBinary");	

	/**
	 * Element 0 must stay gType_unknown, because both lookup methods return gMFWDataTypes[0] as
	 * their fallback. This array must be declared after the gType_* fields, or its entries would
	 * be null.
	 */
	private static DataTypeInfo gMFWDataTypes[] =
	{
		gType_unknown,
		gType_characterLength16,
		gType_boolean,
		gType_decimal,
		gType_float32,
		gType_float64,
		gType_timeInterval,
		gType_dateTime,
		gType_date,
		gType_time,
		gType_int16,
		gType_int32,
		gType_int64,
		gType_blob,
	};

	/**
	* MFW 4J datatypes categories.
	*/
    public static final byte kOperandTypeUnknown            = 0;
    /**
     * These values are the typeCategory bytes used in the table above, for example 10 for Numeric
     * and 13 for TimeInterval.
     */
    public static final byte kOperandTypeUnsupported         = 1;
    public static final byte kOperandTypeUnspecified         = 2;
    public static final byte kOperandTypeBinary                    = 3;
    public static final byte kOperandTypeBlob         = 4;
    public static final byte kOperandTypeBoolean          = 5;
    public static final byte kOperandTypeDatabaseKey         = 6;
    public static final byte kOperandTypeDate               = 7;
    public static final byte kOperandTypeDateTime           = 8;
    public static final byte kOperandTypeNull         		= 9;
    public static final byte kOperandTypeNumeric     = 10;
    public static final byte kOperandTypeString         = 11;
    public static final byte kOperandTypeTime                 = 12;
    public static final byte kOperandTypeTimeInterval      = 13;
    public static final byte kOperandTypeTuple        = 14;
    public static final byte kOperandTypeYMDInterval       = 15;

	/**
	 * Many XSD names share one MFW type, so this map is not the inverse of gMFW2XSDMapping.
	 */
	private static HashMap<String, DataTypeInfo> gXSD2MFWMapping = new HashMap<String, DataTypeInfo>(50);
	private static HashMap<String, String> gPhysical2SimpleMapping = new HashMap<String, String>(14);
	/**
	 * Keyed by object identity. Each list's first element is the default XSD type for that MFW
	 * type.
	 */
	private static HashMap<DataTypeInfo, ArrayList< String >> gMFW2XSDMapping = new HashMap<DataTypeInfo, ArrayList< String >>();

	/**
	 * Static initializers run in textual order, so the gType_* fields and all three maps must be
	 * declared above this block.
	 */
	static
	{
		//--------------
		// set up the mapping structure between XSD and MFW datatypes
		//--------------
		// unknown - unknown
		gXSD2MFWMapping.put("xs:unknown", gType_unknown);

		// string - characterLength16
		gXSD2MFWMapping.put("xs:string", gType_characterLength16);

		// boolean - boolean
		gXSD2MFWMapping.put("xs:boolean", gType_boolean);

		// decimal - decimal
		gXSD2MFWMapping.put("xs:decimal", gType_decimal);

		// float - float32
		gXSD2MFWMapping.put("xs:float", gType_float32);

		// double - float64
		gXSD2MFWMapping.put("xs:double", gType_float64);

		// duration - timeInterval
		gXSD2MFWMapping.put("xs:duration", gType_timeInterval);

		// dateTime - dateTime
		gXSD2MFWMapping.put("xs:dateTime", gType_dateTime);

		// time - time
		gXSD2MFWMapping.put("xs:time", gType_time);

		// date - date
		gXSD2MFWMapping.put("xs:date", gType_date);

		// gYearMonth - unknown
		gXSD2MFWMapping.put("xs:gYearMonth", gType_unknown);

		// gYear - unknown
		gXSD2MFWMapping.put("xs:gYear", gType_unknown);

		// gMonthDay - unknown
		gXSD2MFWMapping.put("xs:gMonthDay", gType_unknown);

		// gDay - unknown
		gXSD2MFWMapping.put("xs:gDay", gType_unknown);

		// gMonth - unknown
		gXSD2MFWMapping.put("xs:gMonth", gType_unknown);

		// hexBinary - blob
		gXSD2MFWMapping.put("xs:hexBinary", gType_blob);

		// base64Binary - blob
		gXSD2MFWMapping.put("xs:base64Binary", gType_blob);

		// anyURI - characterLength16
		gXSD2MFWMapping.put("xs:anyURI", gType_characterLength16);

		// QName - characterLength16
		gXSD2MFWMapping.put("xs:QName", gType_characterLength16);

		// NOTATION - characterLength16
		gXSD2MFWMapping.put("xs:NOTATION", gType_characterLength16);

		// normalizedString - characterLength16
		gXSD2MFWMapping.put("xs:normalizedString", gType_characterLength16);

		// token - characterLength16
		gXSD2MFWMapping.put("xs:token", gType_characterLength16);

		// language - characterLength16
		gXSD2MFWMapping.put("xs:language", gType_characterLength16);

		// NMTOKEN - characterLength16
		gXSD2MFWMapping.put("xs:NMTOKEN", gType_characterLength16);

		// NMTOKENS - characterLength16
		gXSD2MFWMapping.put("xs:NMTOKENS", gType_characterLength16);

		// Name - characterLength16
		gXSD2MFWMapping.put("xs:Name", gType_characterLength16);

		// NCName - characterLength16
		gXSD2MFWMapping.put("xs:NCName", gType_characterLength16);

		// ID - characterLength16
		gXSD2MFWMapping.put("xs:ID", gType_characterLength16);

		// IDREF - characterLength16
		gXSD2MFWMapping.put("xs:IDREF", gType_characterLength16);

		// IDREFS - characterLength16
		gXSD2MFWMapping.put("xs:IDREFS", gType_characterLength16);

		// ENTITY - characterLength16
		gXSD2MFWMapping.put("xs:ENTITY", gType_characterLength16);

		// ENTITIES - characterLength16
		gXSD2MFWMapping.put("xs:ENTITIES", gType_characterLength16);

		// integer - int32
		gXSD2MFWMapping.put("xs:integer", gType_int32);

		// nonPositiveInteger - int32
		gXSD2MFWMapping.put("xs:nonPositiveInteger", gType_int32);

		// negativeInteger - int32
		gXSD2MFWMapping.put("xs:negativeInteger", gType_int32);

		// long - int64
		gXSD2MFWMapping.put("xs:long", gType_int64);

		// int - int32
		gXSD2MFWMapping.put("xs:int", gType_int32);

		// short - int16
		gXSD2MFWMapping.put("xs:short", gType_int16);

		// byte - int16
		gXSD2MFWMapping.put("xs:byte", gType_int16);

		// nonNegativeInteger - int32
		gXSD2MFWMapping.put("xs:nonNegativeInteger", gType_int32);

		// unsignedLong - decimal
		gXSD2MFWMapping.put("xs:unsignedLong", gType_decimal);

		// unsignedInt - int64
		gXSD2MFWMapping.put("xs:unsignedInt", gType_int64);

		// unsignedShort - int32
		gXSD2MFWMapping.put("xs:unsignedShort", gType_int32);

		// unsignedByte - int16
		gXSD2MFWMapping.put("xs:unsignedByte", gType_int16);

		// positiveInteger - int64
		gXSD2MFWMapping.put("xs:positiveInteger", gType_int64);

		//-----------------
		// Create the XSD mapping arrays from MFW physical type
		// NOTE: the first array element will be the default type mapping between MFW to XSD
		//-----------------
		ArrayList<String> aType_decimal = new ArrayList<String> ();
		// Order matters: convertMFW2XSD returns only element 0, so "xs:decimal" is the default for
		// decimal.
		aType_decimal.add("xs:decimal");
		aType_decimal.add("xs:unsignedLong");
		ArrayList<String> aType_blob = new ArrayList<String>();
		aType_blob.add("xs:hexBinary");
		aType_blob.add("xs:base64Binary");
		ArrayList<String> aType_int64 = new ArrayList<String>();
		aType_int64.add("xs:long");
		aType_int64.add("xs:unsignedInt");
		aType_int64.add("xs:positiveInteger");
		ArrayList<String> aType_int32 = new ArrayList<String>();
		// "xs:int", not "xs:integer", is the int32 default, even though both map to int32 in the
		// forward direction.
		aType_int32.add("xs:int");
		aType_int32.add("xs:nonNegativeInteger");
		aType_int32.add("xs:unsignedShort");
		ArrayList<String> aType_int16 = new ArrayList<String>();
		aType_int16.add("xs:short");
		aType_int16.add("xs:byte");
		aType_int16.add("xs:unsignedByte");
		ArrayList<String> aType_unknown = new ArrayList<String> ();aType_unknown.add("xs:unknown");
		ArrayList<String> aType_characterLength16 = new ArrayList<String> ();aType_characterLength16.add("xs:string");
		ArrayList<String> aType_boolean = new ArrayList<String> ();aType_boolean.add("xs:boolean");
		ArrayList<String> aType_float32 = new ArrayList<String> ();aType_float32.add("xs:float");
		ArrayList<String> aType_float64 = new ArrayList<String> ();aType_float64.add("xs:double");
		ArrayList<String> aType_timeInterval = new ArrayList<String> ();aType_timeInterval.add("xs:duration");
		ArrayList<String> aType_dateTime = new ArrayList<String> ();aType_dateTime.add("xs:dateTime");
		ArrayList<String> aType_time = new ArrayList<String> ();aType_time.add("xs:time");
		ArrayList<String> aType_date = new ArrayList<String> ();aType_date.add("xs:date");

		//--------------
		// Fill the MFW physical to simple name array 
		//--------------
		gPhysical2SimpleMapping.put(gType_unknown.getTypeName(), "Unknown");
		gPhysical2SimpleMapping.put(gType_characterLength16.getTypeName(), "Text");
		gPhysical2SimpleMapping.put(gType_boolean.getTypeName(), "Boolean");
		gPhysical2SimpleMapping.put(gType_decimal.getTypeName(), "Decimal");
		// float32, float64 and decimal share "Decimal", so a simple name cannot be mapped back to
		// a single physical type.
		gPhysical2SimpleMapping.put(gType_float32.getTypeName(), "Decimal");
		gPhysical2SimpleMapping.put(gType_float64.getTypeName(), "Decimal");
		gPhysical2SimpleMapping.put(gType_timeInterval.getTypeName(), "Interval");
		gPhysical2SimpleMapping.put(gType_dateTime.getTypeName(), "DateTime");
		gPhysical2SimpleMapping.put(gType_date.getTypeName(), "Date");
		gPhysical2SimpleMapping.put(gType_time.getTypeName(), "Time");
		gPhysical2SimpleMapping.put(gType_int16.getTypeName(), "Integer");
		gPhysical2SimpleMapping.put(gType_int32.getTypeName(), "Integer");
		gPhysical2SimpleMapping.put(gType_int64.getTypeName(), "Integer");
		gPhysical2SimpleMapping.put(gType_blob.getTypeName(), "Blob");

		//--------------
		// Fill the MFW to XSD mapping array
		//--------------
		gMFW2XSDMapping.put(gType_unknown, aType_unknown);
		gMFW2XSDMapping.put(gType_characterLength16, aType_characterLength16);
		gMFW2XSDMapping.put(gType_boolean, aType_boolean);
		gMFW2XSDMapping.put(gType_decimal, aType_decimal);
		gMFW2XSDMapping.put(gType_float32, aType_float32);
		gMFW2XSDMapping.put(gType_float64, aType_float64);
		gMFW2XSDMapping.put(gType_timeInterval, aType_timeInterval);
		gMFW2XSDMapping.put(gType_dateTime, aType_dateTime);
		gMFW2XSDMapping.put(gType_time, aType_time);
		gMFW2XSDMapping.put(gType_date, aType_date);
		gMFW2XSDMapping.put(gType_blob, aType_blob);
		gMFW2XSDMapping.put(gType_int64, aType_int64);
		gMFW2XSDMapping.put(gType_int32, aType_int32);
		gMFW2XSDMapping.put(gType_int16, aType_int16);

	}

	/**
	* Get the mapping information between XSD and MFW data type. 
	* Returns the unknown type if the XSD type is not mapped.
	*/
	public static DataTypeInfo getMapingInfo(String xsdDataType)
	{
		
		// The match is exact and case-sensitive. A null or unlisted name, such as "xsd:string",
		// falls back to unknown.
		DataTypeInfo dtInfo = gXSD2MFWMapping.get(xsdDataType);
		if (dtInfo != null) return dtInfo;

		// return the unknown type if the data type is not found
		return gMFWDataTypes[0];
	}

	/**
	 * Linear, case-sensitive search by physical type name. A null or unmatched name returns the
	 * unknown type.
	 */
	static DataTypeInfo getMFWMapingInfo(String mfwDataType)
	{
		for (int idx = 0; idx < gMFWDataTypes.length; idx++)
		{
			if ((gMFWDataTypes[idx].mMFWType.equals(mfwDataType)))
			{
				return gMFWDataTypes[idx];
			}
		}
		// return the unknown type if the data type is not found
		return gMFWDataTypes[0];
	}

	/**
	* Get the default mapping from MFW physical type to XSD data type. 
	* WARNING: will return always the default dataType mapping, no matter if this mapping is valid or not
	*/
	public static String convertMFW2XSD(String mfwDataType)
	{
		// Example: "int32" gives "xs:int", and an unrecognised name gives "xs:unknown".
		ArrayList< String > dtInfo = gMFW2XSDMapping.get(getMFWMapingInfo(mfwDataType));
		if (dtInfo != null) return dtInfo.get(0);

		return null;
	}

	/**
	* Get the basic usage for an  MDDMColumnType based on data type and relationship information 
	*/
	static String[] calculateBasicUsageAggregate (DataTypeInfo typeInfo, boolean isRelated)
	{
		// With favourFacts false the usage is never "fact", so aggregation and summarization are
		// always "unsupported".
		return calculateBasicUsageAggregate(typeInfo, isRelated, false);
	} 

	/**
	* Get the basic usage for an  MDDMColumnType based on data type and relationship information.
	* Also take into account the preferred data type information. 
	*/
	static String[] calculateBasicUsageAggregate (DataTypeInfo typeInfo, boolean isRelated, boolean favourFacts)
	{
		// The slots are: [0] usage, [1] aggregation, [2] summarization. A null typeInfo throws
		// NullPointerException.
		String[] outValues = new String[3];	

		// Decide the basic usage
		if (isRelated ||
			typeInfo.getTypeCategory() == PersonalDataConvertorHelper.kOperandTypeDate ||
			typeInfo.getTypeCategory() == PersonalDataConvertorHelper.kOperandTypeDateTime ||
			typeInfo.getTypeCategory() == PersonalDataConvertorHelper.kOperandTypeTime)
		{
			// Related columns and the date, dateTime and time categories are identifiers even when
			// favourFacts is set.
			outValues[0] = "identifier";
		}
		else
		{
			// Only the Numeric (10) and TimeInterval (13) categories can become facts.
			if (favourFacts &&
				(typeInfo.getTypeCategory() == PersonalDataConvertorHelper.kOperandTypeNumeric ||
				typeInfo.getTypeCategory() == PersonalDataConvertorHelper.kOperandTypeTimeInterval))
			{
				outValues[0] = "fact";
			}
			else
			{
				outValues[0] = "attribute";
			}
		}

		// Decide the aggregation and summarization
		if (typeInfo.getTypeCategory() == PersonalDataConvertorHelper.kOperandTypeNumeric ||
			typeInfo.getTypeCategory() == PersonalDataConvertorHelper.kOperandTypeTimeInterval)
		{
			// "sum" applies only to facts. For example, int32 that is unrelated with favourFacts
			// gives {"fact","sum","sum"}, but if related it gives
			// {"identifier","unsupported","unsupported"}.
			if ("fact".equals(outValues[0]))
			{
				outValues[1] = "sum";
				outValues[2] = "sum";
			}
			else
			{
				outValues[1] = "unsupported";
				outValues[2] = "unsupported";
			}	
		}
		else
		{
			outValues[1] = "unsupported";
			outValues[2] = "unsupported";
		}

		return outValues;
	}
}

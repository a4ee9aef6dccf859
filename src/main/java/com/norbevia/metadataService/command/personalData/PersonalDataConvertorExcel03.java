/*
 * Converts an uploaded Excel workbook's first sheet into a dom4j XML dataset: a d:metadata list of
 * typed d:item columns and a d:data block of d:row and d:value elements. convertContent reads row
 * 0 as the header through getRow in header mode. When a metadata map is given, that read keeps
 * only header cells whose cleaned text names a map entry and records their sheet columns, and
 * later rows are read in data mode and laid out in that header order. getCell turns each cell into
 * a typed CXmlType from its cell type and number format, converting to the map's declared type
 * where it differs. Column types seen across rows are widened by gatherMetadata, the first
 * non-empty data row seeds the metadata items through buildTitleRow, and fixupMetadata plus the
 * string-length and unknown-type passes finish them. The instance keeps the workbook, column
 * mapping and document between calls, so getXMLMetadata and save depend on convertContent having
 * run.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jd.util.DateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

final class PersonalDataConvertorExcel03 extends PersonalDataConvertor {
    /**
     * Reused by later convertContent calls, which clear its content instead of creating a new
     * document.
     */
    private Document mDocument = null;
    /**
     * Root d:dataset element, created by buildTitleRow; it stays null until a title row has been
     * built.
     */
    private Element  mContent  = null;
    /**
     * Workbook opened by the latest convertContent; getRow and getCell read the sheet and the data
     * format table from it.
     */
    private Workbook   mWorkbook  = null;
    /**
     * Request context; its request.envelope property supplies the contentLocale form value used
     * when text is parsed as a decimal.
     */
    private MessageContext mContext = null;
    /**
     * Locale for parsing decimal text, built on first need from the request and then reused for
     * the rest of this instance's life.
     */
    private Locale mContentLocale = null;
    /**
     * Sheet column index of each header cell matched against the metadata map, in header order. It
     * is filled only when a metadata map is given, so an empty list means data columns are taken
     * by position 0 to mNumColumns-1.
     */
    private ArrayList<Integer> vColumnIndexes = null;
    /**
     * Metadata map entry index matched by each entry of vColumnIndexes.
     */
    private ArrayList<Integer> vMetadataIndexes = null;
    /**
     * Count of header entries read from row 0; data-mode rows are laid out to this many values.
     */
    private int mNumColumns = 0;

    

    /**
     * metadataMap goes to the base class and is read back here as mMetadataMap; each entry is a
     * list whose positions 0 to 3 hold column name, type name, precision and scale. It may be
     * null, in which case every header cell is kept and no type conversion happens.
     */
    PersonalDataConvertorExcel03(String dataSrcName, MessageContext mc, ArrayList<ArrayList<String>> metadataMap) {
        super(dataSrcName, metadataMap);
        mContent  = null;
        mWorkbook  = null;
        mContext = mc;
    }
    
    @Override
    Element getXMLMetadata() {
        // Finds the d:metadata element anywhere under the dataset root, so it depends on
        // convertContent having built mContent.
        return  (Element) mContent.selectSingleNode(".//d:metadata");
    }
    
    /**
     * Reads one sheet row into rowList. In header mode (ignoreMetadata true), getCell appends each
     * kept cell straight to rowList and the matched columns are recorded. In data mode, getCell
     * fills mapCells by sheet column index and rowList is then rebuilt in header order. String
     * lengths go into maxLength and each header column's latest value into cellsMetadata, both
     * keyed by sheet column and kept by the caller across rows.
     */
    private void getRow(int sheetNum, int rowNum, java.util.List<CXmlType> rowList, boolean ignoreMetadata, Map<Integer, Integer> maxLength,  Map<Integer, CXmlType> cellsMetadata) {
    	Map<java.lang.Integer, CXmlType> mapCells = new HashMap<java.lang.Integer, CXmlType>();
        rowList.clear();
        try
        {
	        Sheet sheet = mWorkbook.getSheetAt(sheetNum);
	        Row row = sheet.getRow(rowNum);
	        // A row never written in the sheet has no Row object. In data mode it becomes
	        // mNumColumns xs:unknown placeholders unless it is the sheet's last row, which yields
	        // an empty list. In either case cellsMetadata is left untouched.
	        if (row == null) {
	        	boolean lastRow = sheet.getLastRowNum() == rowNum;
	        	if (!lastRow && ignoreMetadata == false){
					for (int c = 0; c < mNumColumns; c++) {
						CXmlType val = new CXmlType("xs:unknown","");
						rowList.add(val);	
					}
	        	}
	        	return;
	        }
	        CXmlType val = null;
	        int cells = row.getLastCellNum();
	        // The header read resets the column mapping, so a repeated convertContent does not
	        // keep columns from an earlier workbook.
	        if (ignoreMetadata == true) {
	        	if (vColumnIndexes == null) {
	        		vColumnIndexes= new ArrayList<Integer>(cells);
	        		vMetadataIndexes = new ArrayList<Integer>(cells);
	        	} else {
	        		vColumnIndexes.clear();
	        		vMetadataIndexes.clear();
	        	}
	        }
	        // Only cells that exist in the row are visited; gaps are filled later from mapCells
	        // rather than here.
	        Iterator<Cell> cellIterator = row.cellIterator();
	        while (cellIterator.hasNext()) {
	            Cell cell = cellIterator.next();
	            String name = "";
	            String mdatatype = "";
	            String mprecision = "";
	            String mscale = "";
				int cellIndex = cell.getColumnIndex();
	            if (mMetadataMap != null) {
	            	boolean bMatched = false;
		            if (ignoreMetadata == true) {
		                for (int x = 0; x < mMetadataMap.size() && bMatched == false; x++) {
		                	ArrayList<String>	mdatatypes = mMetadataMap.get(x);
		                	name = mdatatypes.get(0);
		                	// Numeric header cells are matched by their displayed text and others
		                	// by their string value, both passed through cleanIDEntry before
		                	// comparison with the entry's name. The first matching entry wins, and
		                	// unmatched header cells are dropped.
		                	String cellName = MFWCrnIDHelper.cleanIDEntry(cell.getCellType() == CellType.NUMERIC ? new DataFormatter().formatCellValue(cell) : cell.getStringCellValue());
		                	if (name.equals(cellName)) {
			                	mdatatype = mdatatypes.get(1);
			                	mprecision = mdatatypes.get(2);
			                	mscale = mdatatypes.get(3);
		                		vColumnIndexes.add(cellIndex);
		                		vMetadataIndexes.add(x);
		                		bMatched = true;
		                	}
		                }
		                if (bMatched == false) {
		                	continue;
		                }
		            } else {
		                // A data cell is kept only if its column was matched in the header. Its
		                // position x in vColumnIndexes picks the mMetadataMap entry recorded at x in
		                // vMetadataIndexes.
		                for (int x = 0; x < vColumnIndexes.size() && bMatched == false; x++) {
			                if (cellIndex == vColumnIndexes.get(x)) {
			                	ArrayList<String>	mdatatypes = mMetadataMap.get(vMetadataIndexes.get(x));
			                	name = mdatatypes.get(0);
			                	mdatatype = mdatatypes.get(1);
			                	mprecision = mdatatypes.get(2);
			                	mscale = mdatatypes.get(3);
			                	bMatched = true;
			                }
		                }
		                if (bMatched == false) {
		                	continue;
		                }
		            }
	            }
	            try {
	            	getCell(cell.getCellType(), cell, val, cellIndex, ignoreMetadata, mapCells, rowList, mdatatype, mprecision, mscale, maxLength);
	            } catch (Exception ex) {
	            	// In header mode an empty-typed value keeps the header list aligned with the
	            	// matched cells. In data mode the failed cell stays out of mapCells and
	            	// becomes an xs:unknown placeholder below.
	            	if (ignoreMetadata == true) {
						val = new CXmlType("","");
						rowList.add(val);
	            	}
					MDSRVLogUtil.getLogUtilInstance().unexpectedHandledException("Error calling getCell: ",ex);
	            }
	        }
        } catch (Exception e) {
        	// Any failure while walking the row discards the list; in data mode it is still
        	// rebuilt below from whatever mapCells holds.
        	rowList.clear();
			MDSRVLogUtil.getLogUtilInstance().unexpectedHandledException("Error calling getRow: ",e);
        }
        // Lays the data row out in header order. With header columns matched at sheet columns 0, 3
        // and 5, vColumnIndexes is [0, 3, 5], so the value in column 3 becomes entry 1 and a
        // missing column 5 becomes an xs:unknown placeholder at entry 2.
        if (ignoreMetadata == false) {
        	rowList.clear();
			for (int c = 0; c < mNumColumns; c++) {
				int colIndex = vColumnIndexes.size() > 0 ? vColumnIndexes.get(c) : c;
				Object obj = mapCells.get(colIndex);
				if (obj != null) {
					CXmlType val = (CXmlType) obj;
					rowList.add(val);	
				} else {
					CXmlType val = new CXmlType("xs:unknown","");
					rowList.add(val);	
				}
			}	
        }
		// Records the value seen in each header column for gatherMetadata. The caller never clears
		// cellsMetadata, so a column missing from this row keeps its value from an earlier row. In
		// header mode mapCells is empty and nothing is recorded.
		for (int c = 0; c < mNumColumns; c++) {
			int colIndex = vColumnIndexes.size() > 0 ? vColumnIndexes.get(c) : c;
			Object obj = mapCells.get(colIndex);
			if (obj != null) {
				CXmlType val = (CXmlType) obj;
				cellsMetadata.put(colIndex, val);
			}
		}	
    }
    /**
     * Builds the typed value of one cell and puts it in rowList in header mode, or in mapCells
     * under cellIndex in data mode. mdatatype, mprecision and mscale come from the matched map
     * entry; when a map is present and the type name mapped from the detected XML type differs
     * from mdatatype, convertDataTypeAndValue produces the value instead. The val argument is only
     * a holder that each branch overwrites.
     */
    private void getCell(CellType cellType, Cell cell, CXmlType val, int cellIndex, boolean ignoreMetadata, Map<java.lang.Integer, CXmlType> mapCells, java.util.List<CXmlType> rowList, String mdatatype, String mprecision, String mscale, Map<Integer, Integer> maxLength) {

        Calendar cal = Calendar.getInstance();
        DataFormat format  = mWorkbook.createDataFormat();
        
        switch (cellType)
        {
	        case BOOLEAN:
				val = new CXmlType("xs:string","" + cell.getBooleanCellValue());
				if (ignoreMetadata == true) {
					rowList.add(val);	
				} else {
					mapCells.put(cellIndex, val);
				}
	            break;
	        case FORMULA:
	        	// A formula is typed by its cached result, recursing once with that cell type.
	        	// Cell types without a case here, such as ERROR, add nothing.
	        	getCell(cell.getCachedFormulaResultType(), cell, val, cellIndex, ignoreMetadata, mapCells, rowList, mdatatype, mprecision, mscale, maxLength);
	        	break;
	        case BLANK:
	        	val = new CXmlType("xs:unknown","");
				if (ignoreMetadata == true) {
					rowList.add(val);	
				} else {
					mapCells.put(cellIndex, val);
				}
	        	break;
	        case NUMERIC:
	    		double	d = cell.getNumericCellValue();
	    		int	iVal;
	    		long	lVal;
	    		// The branch depends on the data format index of the cell's style; indexes without
	    		// their own case are classified from the format pattern text.
	    		short cs = cell.getCellStyle().getDataFormat();
        		String strCellValue = "";
	        	switch (cs)
	        	{
		        	// Integral values that fit in an int become xs:int, those that fit only in a
		        	// long become xs:long, and anything else becomes xs:decimal. For example 42.0
		        	// gives "42" and 3000000000.0 gives xs:long "3000000000". 2.5 gives
		        	// "2.5", in plain notation with '.' as the separator. Values
		        	// too large for a long fail the d == lVal check and end up decimal.
		        	case 0:
		        		lVal = (long)d;
		        		if (d == lVal) {
		        			iVal = (int)d;	        		
		            		if (iVal == lVal) {
				                String oldType = PersonalDataConvertorHelper.getMapingInfo("xs:int").getTypeName();
				                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
				                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
				                } else {
			    					val = new CXmlType("xs:int",String.format("%d",iVal));	
				                }
		            		} else {
				                String oldType = PersonalDataConvertorHelper.getMapingInfo("xs:long").getTypeName();
				                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
				                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
				                } else {
	    		    				val = new CXmlType("xs:long",String.format("%d",lVal));	
				                }
		            		}
		        		} else {
			                String oldType = PersonalDataConvertorHelper.getMapingInfo("xs:decimal").getTypeName();
			                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
			        			iVal = (int)d;	        		
			                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
			                } else {
	            				val = new CXmlType("xs:decimal",BigDecimal.valueOf(d).toPlainString());
			                }
		        		}
		        		break;
		        	// The value is rounded as the format displays it, so 2.7 becomes xs:int
		        	// "3".
		        	case 1:
	        			iVal = (int)Math.round(d);	        		
	        			lVal = Math.round(d);	        		
	            		if (iVal == lVal) {
                            String oldType = PersonalDataConvertorHelper.getMapingInfo("xs:int").getTypeName();
                            if (mMetadataMap != null && !oldType.equals(mdatatype)) {
    		                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
                            } else {
            					val = new CXmlType("xs:int",String.format("%d",iVal));	
                            }
	            		} else {
			                String oldType = PersonalDataConvertorHelper.getMapingInfo("xs:long").getTypeName();
			                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
			                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
			                } else {
        		    			val = new CXmlType("xs:long",String.format("%d",lVal));	
			                }
	            		}
		        		break;
		        	// The workbook's own pattern for this index is reduced by getNumberFormat; for
		        	// a pattern '0.00', the value 3.14159 gives '3.14'.
		        	case 2:
		                String oldType = PersonalDataConvertorHelper.getMapingInfo("xs:decimal").getTypeName();
		                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
		        			iVal = (int)d;	        		
		        			lVal = (long)d;	        		
		                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
		                } else {
			        		String df  = format.getFormat(cs);
			        		DecimalFormat theFormat = getNumberFormat(df);
		        			val = new CXmlType("xs:decimal",theFormat.format(d));	
		                }
		        		break;	
		        	// Only the pattern from its first '0' onward is used, so '#,##0.00' becomes
		        	// '0.00' and the grouping separators disappear. A pattern with no '0' throws
		        	// here, and getRow treats the cell as failed.
		        	case 4:
		                oldType = PersonalDataConvertorHelper.getMapingInfo("xs:decimal").getTypeName();
		                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
		        			iVal = (int)d;	        		
		        			lVal = (long)d;	        		
		                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
		                } else {
			        		String df  = format.getFormat(cs);
			        		df = df.substring(df.indexOf('0'));
			        		DecimalFormat theFormat = new DecimalFormat(df,new DecimalFormatSymbols(Locale.US));
		        			val = new CXmlType("xs:decimal",theFormat.format(d));	
		                }
		        		break;	        		
		        	default:
		        		boolean bIsDate = false;
		        		boolean bIsTime = false;
		                String df  = format.getFormat(cs);
		        		// cleanFormat keeps only the first section's placeholders, '.' and '%'. A
		        		// non-date format with a '0' or '#' counts as a number: xs:decimal when
		        		// '.' or '%' remains, otherwise xs:int. For example '#,##0;[Red]-#,##0'
		        		// cleans to '0', so 3.7 becomes xs:int '4' through DecimalFormat rounding.
		        		String sNumFormat = cleanFormat(df);
		        		if (!DateUtil.isCellDateFormatted(cell) && isNumberFormat(sNumFormat)) {
		        			iVal = (int)d;	        		
		        			lVal = (long)d;	 
			        		DecimalFormat theFormat = getNumberFormat(sNumFormat);
		        			if (isDecimalNumberFormat(sNumFormat)) {
				                oldType = PersonalDataConvertorHelper.getMapingInfo("xs:decimal").getTypeName();
				                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
				                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
				                } else {
		        					val = new CXmlType("xs:decimal",theFormat.format(d));	
				                }
		        			} else
		        			{
					                oldType = PersonalDataConvertorHelper.getMapingInfo("xs:int").getTypeName();
					                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
					                	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
					                } else {
        		    					val = new CXmlType("xs:int",theFormat.format(d));	
					                }
		        			}
		        			break;
		        		} else if (df.indexOf('d') >= 0 || df.indexOf('y') >= 0)
		        		{
		        			bIsDate = true;
		        		}
						
		        		// The time test runs even when no date letter was found, so a format with
		        		// only 'h' or 's' gives time text alone, typed xs:string.
		        		if (df.indexOf('s') >= 0 || df.indexOf('h') >= 0)
		        		{
		        			bIsTime = true;
		        		}
		        		// Date text is yyyy-MM-dd and time text is HH:mm:ss; when both apply they
		        		// are joined with 'T' and typed xs:dateTime.
		        		if (bIsDate == true || bIsTime == true)
		        		{
			        		cal.setTime(DateUtil.getJavaDate(d));
			        		String sText = "";
			        		String sTypeText = "xs:string";
			        		if (bIsDate == true)
			        		{
			        			sTypeText = sText = String.format("%04d-%02d-%02d",cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
			        			if (bIsTime == true)
			        			{
			        				sText += "T";
			        				sTypeText = "xs:dateTime";
			        			}else {
			        				sTypeText = "xs:date";			        				
			        			}
			        		}
			        		if (bIsTime == true)
				            	sText += String.format("%02d:%02d:%02d",cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
				            	
			                oldType = PersonalDataConvertorHelper.getMapingInfo(sTypeText).getTypeName();
			                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
			                	val = convertDataTypeAndValue(oldType,mdatatype,d, 0,0,cs,strCellValue,mprecision,mscale);
			                } else {
			    				val = new CXmlType(sTypeText,sText);
			                }
		        			break;
		        		} else if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(d)) {
			                oldType = PersonalDataConvertorHelper.getMapingInfo("xs:date").getTypeName();
			                if (mMetadataMap != null && !oldType.equals(mdatatype)) {
			                	val = convertDataTypeAndValue(oldType,mdatatype,d, 0,0,cs, strCellValue,mprecision,mscale);
			                } else {
				                cal.setTime(DateUtil.getJavaDate(d));
				                String cellText = String.format("%04d-%02d-%02d",cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		    					val = new CXmlType("xs:date","" + cellText);
			                }
		        		}
		        		else
		                {
		                    // Any other numeric cell becomes xs:decimal in plain notation; for
		                    // example 1.0E-4 prints as '0.00010'.
		                    oldType = PersonalDataConvertorHelper.getMapingInfo("xs:decimal").getTypeName();
		                    if (mMetadataMap != null && !oldType.equals(mdatatype)) {
			        			iVal = (int)d;	        		
			        			lVal = (long)d;	        		
		                    	val = convertDataTypeAndValue(oldType,mdatatype,d, iVal,lVal,cs,strCellValue,mprecision,mscale);
		                    } else {
		        				val = new CXmlType("xs:decimal", BigDecimal.valueOf(d).toPlainString());	
		                    }	            	
		                }
		        		break;
	        		
	        	}
	            // All numeric branches leave the inner switch and store their value here, in the
	            // list or the map chosen by mode.
	            if (ignoreMetadata == true) {
					rowList.add(val);	
				} else {
					mapCells.put(cellIndex, val);
				}
	            break;
	        case STRING:
                String oldType = PersonalDataConvertorHelper.getMapingInfo("xs:string").getTypeName();
                // Header text is never converted. In data mode, a string in a column whose map
                // type differs is parsed into that type, and a parse that throws reaches getRow,
                // which leaves the cell as a placeholder.
                if (mMetadataMap != null && !oldType.equals(mdatatype) && ignoreMetadata == false) {
                	val = convertDataTypeAndValue(oldType,mdatatype,"" + cell.getRichStringCellValue(), mprecision,mscale);
                } else {
					val = new CXmlType("xs:string","" + cell.getRichStringCellValue());
                }
	            if (ignoreMetadata == true) {
					rowList.add(val);	
				} else {
					// Empty text is not stored, so it becomes an xs:unknown placeholder. maxLength
					// keeps the longest text per sheet column, measured after conversion;
					// convertContent later adds one to it for the item's length.
					String text = val.getValue();
					if (text.length()>0) {
						mapCells.put(cellIndex, val);
						Integer len = val.getValue().length();
						Integer maxVal = maxLength.get(cellIndex);
						if (maxVal == null) {
							maxLength.put(cellIndex,len);
						} else
						{
							if (maxVal < len) maxLength.put(cellIndex,len);
						}
					}
				}
	            break;
        }    	
    }

    /**
     * Converts a numeric cell to the map's type name totype, truncating toward zero for
     * whole-number targets. For example 7.9 gives xs:int '7', while an int32 target whose detected
     * type maps to long or int64 keeps the wider xs:long. An unrecognized totype returns an
     * empty-typed value, for which buildTitleRow falls back to the header's type.
     */
    private CXmlType convertDataTypeAndValue(String fromtype, String totype, double value, int ivalue, long lvalue, short  excelDataFormat, String strCellValue, String precision, String scale) {
		if ("int32".equals(totype)) {
			if ("long".equals(fromtype) || "int64".equals(fromtype)) {
	            long iVal = (long)value;
	            return new CXmlType("xs:long",String.format("%d",iVal));				
			} else {
	            int iVal = (int)value;
	            return new CXmlType("xs:int",String.format("%d",iVal));				
			}
		} else if ("int64".equals(totype) || "long".equals(totype)) {
            long iVal = (long)value;
            return new CXmlType("xs:long",String.format("%d",iVal));				
		} else if ("decimal".equals(totype)) {
	        return new CXmlType("xs:decimal",BigDecimal.valueOf(value).toPlainString());
		} else if ("characterLength16".equals(totype)) {
			// Uses lvalue, the caller's truncated long, so 12345.0 gives '12345'; the date
			// branches pass 0 here.
			return new CXmlType("xs:string", Long.valueOf(lvalue).toString());
		} else if ("dateTime".equals(totype)) {
			// The value's Double.toString text, such as '1.5', is handed to DateFormat.getFormat,
			// and the result's toString becomes the value.
			DateFormat df = DateFormat.getFormat(Double.valueOf(value).toString());
			return new CXmlType("xs:dateTime", df.toString());
		} else if ("date".equals(totype)) {
			DateFormat df = DateFormat.getFormat(Double.valueOf(value).toString());
			return new CXmlType("xs:date", df.toString());
		}
		return new CXmlType("","");
    }
    
    /**
     * Converts cell text to the map's type. Integer parsing throws NumberFormatException on text
     * such as '12.5', which reaches getRow's handler; decimal parsing instead falls back to the
     * unchanged text as xs:string.
     */
    private CXmlType convertDataTypeAndValue(String fromtype, String totype, String strCellValue, String precision, String scale) {
		if ("int32".equals(totype)) {
			if ("long".equals(fromtype) || "int64".equals(fromtype)) {
	            long aInt = Long.parseLong(strCellValue);
	            return new CXmlType("xs:long",String.format("%d",aInt));				
			} else {
	            int aInt = Integer.parseInt(strCellValue);
	            return new CXmlType("xs:int",String.format("%d",aInt));				
			}
		} else if ("int64".equals(totype) || "long".equals(totype)) {
            long aInt = Long.parseLong(strCellValue);
            return new CXmlType("xs:long",String.format("%d",aInt));				
		} else if ("decimal".equals(totype)) {
    		// The locale comes from the first two characters of the request's contentLocale form
    		// value, so 'fr-CA' gives 'fr'; a missing or shorter value gives 'en'. It is computed
    		// once per instance.
    		if (mContentLocale == null) {
    			BIBusEnvelope soapRequest = (BIBusEnvelope) mContext.getProperty("request.envelope");
    	        String contentLocale = soapRequest.getFormValue("contentLocale");

    	        if (contentLocale != null && contentLocale.length()>=2)
    	        	contentLocale = contentLocale.substring(0, 2);
    	        else 
    	        	contentLocale = "en";
    	        
    			mContentLocale = new Locale(contentLocale);
    		}
    		// Text containing a percent sign is kept as a string rather than parsed.
    		if (strCellValue.contains("%")) {
    			return new CXmlType("xs:string",strCellValue);
    		}
            // Parse with the number format of the content locale
    		NumberFormat format = NumberFormat.getInstance(mContentLocale);
    		Double aDouble = null;
    		try {
    			// NumberFormat.parse reads only a leading number, so with locale 'de' the text
    			// '1.234,5' gives 1234.5 and '12abc' gives 12. Text that does not start with a
    			// number raises ParseException.
    			aDouble = (Double) format.parse(strCellValue).doubleValue();
    		} catch (ParseException ex) {
    			return new CXmlType("xs:string",strCellValue);
    		}
            // Printed in plain notation with '.' as the separator, whatever locale was used for
            // parsing.
            return new CXmlType("xs:decimal",BigDecimal.valueOf(aDouble).toPlainString());
		} else if ("characterLength16".equals(totype)) {
			return new CXmlType("xs:string", strCellValue);
		} else if ("dateTime".equals(totype)) {
			DateFormat df = DateFormat.getFormat(strCellValue);
			return new CXmlType("xs:dateTime", df.toString());
		} else if ("date".equals(totype)) {
			DateFormat df = DateFormat.getFormat(strCellValue);
			return new CXmlType("xs:date", df.toString());
		}
		return new CXmlType("","");
    }

    /**
     * Returns the index of the next cSearch at or after iIndex, or -1 if there is none;
     * cleanFormat's loop increment then resumes just past it.
     */
    private int skipTerm(String sFormat, int iIndex, char cSearch) {

    	return sFormat.indexOf(cSearch, iIndex);
    }
    /**
     * Reduces a number format to the placeholders of its first section. '0', '.' and '%' are kept,
     * '#' only after something has been kept, text in square brackets is skipped, and the first
     * ';' ends the scan. For example '[Red]#,##0.00;(#,##0.00)' gives '0.00'.
     */
    private String cleanFormat(String sFormat) {
    	String sTrimmed = "";
    	for (int i = 0; i < sFormat.length(); i++)
    	{
    		char iCurrent = sFormat.charAt(i);
    		switch(iCurrent)
    		{
    			case ';':
    				return sTrimmed;
    			case 0x23:
    				if (sTrimmed.length() > 0)
    				{
    					sTrimmed += iCurrent;
    				}
    				break;
    			case 0x30:
    			case '.':
    			case '%':
    				sTrimmed += iCurrent;
    				break;
    			case '[':
    				i = skipTerm(sFormat, i, ']');
    				break;
    			
    			default:
    				break;
    		}
    	}
    	return sTrimmed;
    }
    private boolean isNumberFormat(String sFormat) {
    	if (sFormat.indexOf('0') >= 0) return true;
    	else if (sFormat.indexOf('#') >= 0) return true;
    	return false;
    }
    /**
     * Decides between xs:decimal and xs:int for a pattern already accepted by isNumberFormat.
     */
    private boolean isDecimalNumberFormat(String sFormat) {
    	if (sFormat.indexOf('.') >= 0) return true;
    	else if (sFormat.indexOf('%') >= 0) return true;
    	return false;
    }
    /**
     * Builds a DecimalFormat with US symbols from the run of '0', '#' and '.' starting at the
     * first '0'; a pattern without '0' gives the default '0.00'. A '%' ending that run adds two
     * decimals instead of scaling the value: '0.0%' becomes '0.000', so 0.125 prints '0.125', and
     * '0%' falls back to '0.00'.
     */
    private DecimalFormat getNumberFormat(String sFormat) {
    	String df = "0.00";
    	boolean bPercentage = false;
    	
    	//strip off anything in front of the first 0 and anything after the number pattern
    	int numIndex = sFormat.indexOf('0');
   
    	if (numIndex >= 0) {
    		df = sFormat.substring(numIndex);
    	
    		int i = 0;
    		for (i = 0; i < df.length(); i++)
    		{
    			char tc = df.charAt(i);
    			if (tc == '.' || tc == '0' || tc == '#') 
    			{
    				continue;
    			} else
    			{
    				if (tc == '%') bPercentage = true;
    				break;
    			}
    		}
	        if (i > 0) df = df.substring(0, i);
	        if (df.length() < 1)
	        {
	        	df = "0.00";
	        }
	        if (bPercentage == true)
	        {// handle percentage by turning it to a decimal
	        	if (df.indexOf('.') >= 0)
	        	{
	        		df += "00";// add two more decimal places
	        	} else
	        	{
	        		df = "0.00"; // set default
	        	}
	        }
    	}
		DecimalFormat theFormat = new DecimalFormat(df,new DecimalFormatSymbols(Locale.US));
    	return theFormat;
    }

    /**
     * Parses the stream as a workbook, converts its first sheet, and returns the d:dataset root,
     * reading at most rowLimit data rows after the header (0 means all). An
     * IllegalArgumentException, or an exception whose message starts with 'Invalid header
     * signature; read', becomes the client error MSR_PD_WrongExcelFileVersion. Any other failure
     * becomes a CCLRuntimeException carrying the message.
     */
    @Override
    public Element convertContent(InputStream inStream, int rowLimit)
	{
	    PushbackInputStream inpbis = new PushbackInputStream(inStream);
	    
		// The same document is reused across calls; clearing it lets buildTitleRow add a fresh
		// root.
		if (mDocument == null)
			mDocument = DocumentHelper.createDocument();
		else {
			//remove elements of previous document, if any
			mDocument.clearContent();
		}
		try { 
			mWorkbook = WorkbookFactory.create(inpbis);		
            Sheet sheet = mWorkbook.getSheetAt(0);
            int iTotalPhysicalRow = sheet.getPhysicalNumberOfRows();
            int iTotalCol = 0;
            Element  metadata = null;
            Element data = null;

            java.util.List<CXmlType> rowList = new ArrayList<CXmlType>();
            java.util.List<CXmlType> titleList = new ArrayList<CXmlType>();
            Map<Integer, Integer> maxLength = new HashMap<Integer, Integer>();
            Map<Integer, CXmlType> cellsMetadata= new HashMap<Integer, CXmlType>();
            Map<Integer, String> currentMetadata= new HashMap<Integer, String>();
            
            boolean ignoreMetadata = true;
            // Row 0 is read in header mode; its values, in matched order, become the titles and
            // set mNumColumns. If it yields nothing, mNumColumns keeps its previous value.
            getRow(0, 0, rowList, ignoreMetadata, maxLength, cellsMetadata);
            if (rowList.size()>0) {
            	titleList.clear();
				for (int a = 0; a < rowList.size(); a++) {
					titleList.add(rowList.get(a));	
				}      
				mNumColumns = rowList.size();
            }
            ignoreMetadata = false;
            // A sheet holding only the header gets its metadata from the header values' own types
            // and a single row of empty d:value elements. Clearing titleList keeps the loop below
            // from building the titles again.
            if(iTotalPhysicalRow==1){
            	iTotalCol = buildTitleRow(titleList, rowList, metadata);
            	data = mContent.addElement( "d:data" );
				Element row = data.addElement( "d:row" ); 
				for (int k = 0; k < titleList.size(); k++)
					row.addElement( "d:value" );
            	titleList.clear();
            }
            int i = 0;
            int iTotalRow = sheet.getLastRowNum();
            // i is incremented before the read, so rows 1 to getLastRowNum are read; with rowLimit
            // 2 and ten rows after the header, only rows 1 and 2 are converted.
            while (i < iTotalRow && (rowLimit==0 || i < rowLimit )){ 
                i++;
            	getRow(0, i, rowList, ignoreMetadata, maxLength, cellsMetadata);
            	if (rowList.size()>0) {
                                    // The first row with values supplies the column types for the
                                    // metadata items, so the titles, d:metadata and d:data are
                                    // created only once that row is seen. iTotalCol then caps how
                                    // many values each d:row gets.
                                    if(titleList.size()>0){
                                            iTotalCol = buildTitleRow(titleList, rowList, metadata);
                                            titleList.clear();
                                            data = mContent.addElement( "d:data" );
                                    }
                                    Element row = data.addElement( "d:row" );
                                    for (int k = 0; k < rowList.size(); k++) {
                                            if(k<iTotalCol){
                                                            rowList.get(k).Serialize(row);
                                            }
                                    }
            	}
            	// Runs for every row read, including empty ones, merging the accumulated
            	// per-column values into the widened type map.
            	gatherMetadata(cellsMetadata, currentMetadata);
            }			
            // The assignment to metadata inside buildTitleRow stays local to that method, so the
            // element is looked up again on the root.
            metadata  = mContent.element( "metadata" );  
            fixupMetadata(currentMetadata, metadata);        
            
            Element mdata  = mContent.element( "metadata" ); 
            java.util.List<?> lstItems = mdata.elements("item");
            for (int idx = 0; idx < lstItems.size(); idx++) {
            	Element elm = (Element)lstItems.get(idx);
            	String type =  elm.attributeValue("type");
            	if ("xs:string".equals(type)) {
            		// String columns get a length one more than the longest text seen, so 12
            		// characters give length '13'. The item's position is mapped to its sheet
            		// column through vColumnIndexes when a metadata map matched columns.
            		Integer maxLen = maxLength.get(vColumnIndexes.size() > 0 ? vColumnIndexes.get(idx) : idx);
            		if (maxLen != null) {
            			maxLen++;
            			elm.addAttribute("length", maxLen.toString());
            		}
            	}
            }       

            for (int idx = 0; idx < lstItems.size(); idx++) {
               	Element elm = (Element)lstItems.get(idx);
            	String type =  elm.attributeValue("type");
            	// Columns whose type stayed unknown, such as those with only blank cells, are
            	// published as xs:string.
            	if ("xs:unknown".equals(type)) {
            		elm.addAttribute("type", "xs:string");
            	}
            }       

            
		} catch (IllegalArgumentException ex) {
			throw new MDSRVException(MDSRVErrorType.CLIENT,MDSRVErrorCode.MSR_PD_WrongExcelFileVersion);
		} catch (IOException ex) {
	         String sErr = ex.getMessage();
	         ex.printStackTrace();
	         throw new CCLRuntimeException(ex, sErr);
		} catch (Exception ex) {
	         String sErr = ex.getMessage();
	         if (sErr != null && sErr.indexOf("Invalid header signature; read") == 0)
	         {
	        	 throw new MDSRVException(MDSRVErrorType.CLIENT,MDSRVErrorCode.MSR_PD_WrongExcelFileVersion);
	         }
			 throw new CCLRuntimeException(ex, ex.getMessage());
		}
		return mContent;
	}

    /**
     * Creates the d:dataset root with its 'd' and 'xsi' namespaces and one d:item per title. Each
     * item is named by the header text and typed by the matching data value, or by the header
     * value when the data value's type is empty. Each type gets fixed size attributes; for example
     * xs:decimal gets precision 38 and scale 2. Returns the number of columns counted, which
     * convertContent uses to cap the values per row.
     */
    private int buildTitleRow(java.util.List<CXmlType> titleList, java.util.List<CXmlType> rowList, Element metadata) {
            int iTotalCol = 0;
            CXmlType val = null;
            mContent = mDocument.addElement( "d:dataset")
                    .addNamespace( "d", "http://developer.norbevia.com/schemas/xmldata/1/" ) 
                    .addNamespace( "xsi", "http://www.w3.org/2001/XMLSchema-instance" ); 
            metadata  = mContent.addElement( "d:metadata");
			for (int k = 0; k < titleList.size(); k++) {
				// Titles beyond the data row's length are dropped.
				if (k >= rowList.size()) break;
				val = titleList.get(k);
				CXmlType valtemp = rowList.get(k);
				String sType = valtemp.getType() == "" ? val.getType() : valtemp.getType();
			    if(sType == "xs:string"){
			            metadata.addElement( "d:item" ).addAttribute( "name", val.getValue() ).addAttribute("type", sType);
			        }else if(sType == "xs:int"){
			            metadata.addElement( "d:item" ).addAttribute( "name", val.getValue() ).addAttribute("type", sType).addAttribute("precision", "9");
			        }else if(sType == "xs:long"){
			            metadata.addElement( "d:item" ).addAttribute( "name", val.getValue() ).addAttribute("type", sType).addAttribute("precision", "19");
			        }else if(sType == "xs:date"){
			            metadata.addElement( "d:item" ).addAttribute( "name", val.getValue() ).addAttribute("type", sType).addAttribute("length", "10");
			        }else if(sType == "xs:decimal"){
			            metadata.addElement( "d:item" ).addAttribute( "name", val.getValue() ).addAttribute("type", sType).addAttribute("scale", "2").addAttribute("precision", "38");
			        }else if(sType == "xs:dateTime"){
			            metadata.addElement( "d:item" ).addAttribute( "name", val.getValue() ).addAttribute("type", sType).addAttribute("length", "19");
			        }else if(sType == "xs:boolean"){
			            metadata.addElement( "d:item" ).addAttribute( "name", val.getValue() ).addAttribute("type", sType);
			        }else if(sType == "xs:unknown"){
			            metadata.addElement( "d:item" ).addAttribute( "name", val.getValue() ).addAttribute("type", sType);
                    }else if(val.getValue() == "" && sType == ""){
                        return iTotalCol;
                    }
					iTotalCol++;
			}
            return iTotalCol;
        }
    
	/**
	 * Returns null; no preview element is built by this convertor.
	 */
	@Override
	Element getXMLPreviewData() {
		return null;
	}
	
	/**
	 * Hands the dataset root to the base class's session storage; the root is null until
	 * convertContent has built the titles.
	 */
	@Override
	String save(MessageContext mc) {
		return persistInSession(mc, mContent);
	}
 

    /**
     * Final adjustment of the d:item types. With a metadata map, the item at position x is checked
     * against map entry x; a detected type whose mapped name differs from the declared one is
     * replaced by the declared type converted to XSD, and existing precision and scale attributes
     * take the map's values. Without a map, each column's widened type from gatherMetadata is
     * applied to the item at that index, with the type's default precision and scale unless its
     * category is excluded below.
     */
    private void fixupMetadata(Map<Integer, String> currentMetadata, Element metadata) {
        if (metadata == null) {
            return;
        }
        if (mMetadataMap != null)
        {
            String name = "";
            String mdatatype = "";
            String mprecision = "";
            String mscale = "";

            for (int x = 0; x < mMetadataMap.size(); x++)
            {
            	ArrayList<String>	mdatatypes = mMetadataMap.get(x);
            	name = mdatatypes.get(0);
            	mdatatype = mdatatypes.get(1);
            	mprecision = mdatatypes.get(2);
            	mscale = mdatatypes.get(3);
        		java.util.List<?> elements = metadata.elements( "item" );
                // Items are matched to map entries purely by position; map entries beyond the item
                // count are ignored.
                if (elements!=null && elements.size() > x) {
                    Element metadataElement = (Element) elements.get(x);
                    if (metadataElement!=null) {
                    	String attrValue = metadataElement.attributeValue("type");
                        PersonalDataConvertorHelper.DataTypeInfo dtInfo = PersonalDataConvertorHelper.getMapingInfo(attrValue);
                        String mdType = dtInfo.getTypeName();
                    	if (mdType != null && mdatatype != null) {
                    		if (mdType.equals(mdatatype)) {
                    			metadataElement.addAttribute("type", attrValue);
                    		} else {
                    			String type = PersonalDataConvertorHelper.convertMFW2XSD(mdatatype);
                    			metadataElement.addAttribute("type", type);
                    		}
                    	}                    	
                    	// Precision and scale are only overwritten, never added, so an item built
                    	// without them, such as xs:string, stays without them.
                    	attrValue = metadataElement.attributeValue("precision");
                    	if (attrValue != null && mprecision != null) {
                			metadataElement.addAttribute("precision", mprecision);                    		
                    	}                    	
                    	attrValue = metadataElement.attributeValue("scale");
                    	if (attrValue != null && mscale != null) {
                			metadataElement.addAttribute("scale", mscale);                    		
                    	}                    	
  
                    }
                }
            }
        } else {
	        // currentMetadata is keyed by sheet column index, which without a map matches the item
	        // position; keys past the last item are skipped.
	        Set<Map.Entry<Integer, String>> enSet = currentMetadata.entrySet();
	        Iterator<Map.Entry<Integer, String>> it = enSet.iterator();        
	        while (it.hasNext()) {
	            Map.Entry<Integer, String> ent = it.next();
	            Integer key = ent.getKey();
	            String sType = ent.getValue();
	    		java.util.List<?> elements = metadata.elements( "item" );
	            if (elements!=null && elements.size() > key) {
	                Element metadataElement = (Element) elements.get(key);
	                if (metadataElement!=null) {
	                	String attrValue = metadataElement.attributeValue("type");
	                	if (attrValue != null && sType != null) {
	                        metadataElement.addAttribute("type", sType);
	                	}
	                    PersonalDataConvertorHelper.DataTypeInfo dataTypeInfo = PersonalDataConvertorHelper.getMapingInfo(sType);
		                if (dataTypeInfo.getTypeCategory() != 11 
		                     && dataTypeInfo.getTypeCategory() != 4) {
		                    if (dataTypeInfo.hasPrecision()) {
		                        metadataElement.addAttribute("precision", Integer.toString(dataTypeInfo.getDefaultPrecision()));
		                    }
		                    if (dataTypeInfo.hasScale()) {
		                        String aScale = Integer.toString(dataTypeInfo.getDefaultScale());
		                        metadataElement.addAttribute("scale", aScale);
		                    }
		                }
	                }
	            }
	        }
        }
    }

    /**
     * Merges the latest value of each column into currentMetadata, only widening. xs:unknown
     * yields to any type; xs:int yields to xs:long, xs:int64, xs:decimal or xs:string; xs:long and
     * xs:int64 yield to xs:decimal or xs:string; and xs:decimal yields to xs:string. A column seen
     * as xs:int, then xs:decimal, then xs:int ends as xs:decimal. Other types, such as xs:date,
     * are never changed once recorded.
     */
    private void gatherMetadata(Map<Integer, CXmlType> cellsMetadata, Map<Integer, String> currentMetadata) {
        Set<Map.Entry<Integer, CXmlType>> enSet = cellsMetadata.entrySet();
        Iterator<Map.Entry<Integer, CXmlType>> it = enSet.iterator();        
        while (it.hasNext()) {
            Map.Entry<Integer, CXmlType> ent = it.next();
            Integer key = ent.getKey();
            CXmlType value  = ent.getValue();
            String sType = value.getType();
            String currentType = currentMetadata.get(key);
            if (currentType != null) {
            	if ("xs:unknown".equals(currentType)) {
                    currentMetadata.put(key, sType);
            	} else {
		            if ("xs:int".equals(currentType)) {
		            	if ( "xs:long".equals(sType) || "xs:int64".equals(sType) || "xs:decimal".equals(sType) || "xs:string".equals(sType)) {
		            		currentMetadata.put(key, sType);
		                } 
		            } else if ("xs:long".equals(currentType) || "xs:int64".equals(currentType)) {
		            	if ( "xs:decimal".equals(sType) || "xs:string".equals(sType)) {
		            		currentMetadata.put(key, sType);
		                } 
		            } else if ( "xs:decimal".equals(currentType)) {
		            	if ( "xs:string".equals(sType)) {
		            		currentMetadata.put(key, sType);
		                } 
		            }
            	}	            
            } else {
                currentMetadata.put(key, sType);
            }
        }
    }

}

package com.norbevia.metadataService.command.personalData;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jd.util.DateFormat;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * PersonalDataConvertorCSV. A derived class of PersonalDataConvertor for CSV
 * file conversion
 */
final class PersonalDataConvertorCSV extends PersonalDataConvertor {

	/**
	 * Each field is a run ending in a tab, or the last non-empty run up to the end of the line.
	 */
	private final String TAB_PATTERN = "[^\t]*\t|[^\t]+$";
	/**
	 * For a,,"b" this matches "a,", then "," (an empty field), then "\"b\"". A quoted field cannot
	 * contain a double quote.
	 */
	private final String CSV_PATTERN = "\"([^\"]+?)\",?|([^,]+),?|,";

	private final String CSV_PATTERN_INTEGER = "[-+]?\\b\\d+\\b";
	/**
	 * Accepts "12", "0.5" and ".5", but no sign.
	 */
	private final String CSV_PATTERN_FLOAT = "((\\b[0-9]+)?\\.)?[0-9]+\\b";
	private final String CSV_PATTERN_INT_PERCENT = "[-+]?\\b\\d+%";
	private final String CSV_PATTERN_FLOAT_PERCENT = "((\\b[0-9]+)?\\.)?[0-9]+%";

	private Pattern csvRegex;
	private Pattern csvRegex_int;
	private Pattern csvRegex_float;
	private Pattern tabRegex;
	private Pattern csvRegex_int_percent;
	private Pattern csvRegex_float_percent;

	private Document mDocument = null;
	private Element mContent = null;
	private int mfileType = 0;

	private String mSeparator = ",";
	private Pattern mPattern = null;
	private Pattern mCustomRegex = null;
	private MessageContext mContext = null;
	private Locale mContentLocale = null;

	private int iTotalCol = 0;

	private ArrayList<Integer> vColumnIndexes = new ArrayList<Integer>();

	/**
	 * CSV Converter Constructor.
	 *
	 * @param dataSrcName Name of the data source converted in this object.
	 * @param mc          Message context of the current request.
	 * @param metadataMap List of provided metadata.
	 */
	PersonalDataConvertorCSV(String dataSrcName, MessageContext mc,
			ArrayList<ArrayList<String>> metadataMap) {
		super(dataSrcName, metadataMap);
		csvRegex = Pattern.compile(CSV_PATTERN);
		tabRegex = Pattern.compile(TAB_PATTERN);
		csvRegex_int = Pattern.compile(CSV_PATTERN_INTEGER);
		csvRegex_float = Pattern.compile(CSV_PATTERN_FLOAT);
		csvRegex_int_percent = Pattern.compile(CSV_PATTERN_INT_PERCENT);
		csvRegex_float_percent = Pattern.compile(CSV_PATTERN_FLOAT_PERCENT);
		mPattern = csvRegex;
		mContext = mc;
	}

	/**
	 * Parse an CSV file and stores content internally. The parse overloads the
	 * superclass parse to override handling of metadata. In particular, metadata
	 * here represents the first row of the CSV file.
	 *
	 * @param inStream  Open inputstream.
	 * @param lineLimit Maximum number of lines to parse.
	 * @return Returns an XML representation of the parsed file.
	 */
	@Override
	public Element convertContent(InputStream inStream, int lineLimit) {

		// The document is reused across calls, so earlier content is cleared first.
		if (mDocument == null) {
			mDocument = DocumentHelper.createDocument();
		} else {
			mDocument.clearContent();
		}

		// DELIMITERS is read only when DELIMITER is empty. If both are empty, no custom pattern
		// exists and type 3 is never chosen.
		String sDelim = getAdvancedProperty(mContext, "RSVP.CSV.DELIMITER");
		if (sDelim.length() < 1) {
			sDelim = getAdvancedProperty(mContext, "RSVP.CSV.DELIMITERS");
		}
		if (sDelim.length() > 0) {
			String sSep = sDelim;

			//escape special characters
			switch (sDelim.charAt(0)) {
			case '(':
			case ')':
			case '{':
			case '}':
			case '[':
			case '\\':
			case '|':
			case '?':
			case '+':
			case '-':
			case '*':
			case '$':
			case '#':
			case '^':
				sSep = "\\" + sDelim;
			}
			// The delimiter goes into three alternatives: a quoted field with an optional trailing
			// separator, an unquoted run with an optional separator, or a bare separator for an
			// empty field. For ";" this gives "\"([^\"]+?)\";?|([^;]+);?|;".
			String sPatt = "\"([^\"]+?)\"" + sSep + "?" + "|([^" + sSep + "]+)"+ sSep + "?" + "|" + sSep;
			mCustomRegex = Pattern.compile(sPatt);
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

		String sline;
		boolean bFindFirst = false;
		boolean bChekedFileType = false;
		List<CXmlType> rowList = new ArrayList<CXmlType>();
		List<CXmlType> titleList = new ArrayList<CXmlType>();
		Map<Integer, Integer> maxLength = new HashMap<Integer, Integer>();
		ArrayList<String> columnMetadata = new ArrayList<String>();
		boolean metadataExists = false;
		if (mMetadataMap != null) {
			for (int k = 0; k < mMetadataMap.size(); k++) {
				ArrayList<String> mdatatypes = mMetadataMap.get(k);
				String name = mdatatypes.get(0);
				String mdatatype = mdatatypes.get(1);
				mdatatype = PersonalDataConvertorHelper.convertMFW2XSD(mdatatype);
				columnMetadata.add(mdatatype);
			}
			metadataExists = true;
		}
		Element metadata = null;
		Element data = null;
		int lineCounter = 0;
		iTotalCol = 0;
		try {
			while (((sline = reader.readLine()) != null)) {
				// A limit of 0 means no limit. Blank lines and the title line count toward the
				// limit.
				if (lineLimit != 0 && lineCounter >= lineLimit) {
					break;
				}
				lineCounter++;

				rowList.clear();

				// Detection repeats on each line until one line yields at least one match. Later
				// lines keep that pattern and separator.
				if (false == bChekedFileType) {
					mfileType = checkfiletype(sline);
					if (0 != mfileType) {
						bChekedFileType = true;
						mPattern = csvRegex;
						mSeparator = ",";
						if (2 == mfileType) {
							mPattern = tabRegex;
							mSeparator = "\t";
						} else if (3 == mfileType)

						{
							mPattern = mCustomRegex;
							mSeparator = sDelim;
						}
					}
				}

				if (bFindFirst == false) {
					rowList = parse(sline, new HashMap<Integer, Integer>());
					if (rowList.size() > 0 && false == bFindFirst) {
						iTotalCol = rowList.size();
						titleList.clear();
						for (int a = 0; a < rowList.size(); a++) {
							titleList.add(rowList.get(a));
						}

						if (metadataExists == false) {
							for (int c = 0; c < iTotalCol; c++) {
								String md = new String("");
								columnMetadata.add(md);
							}
						}
						bFindFirst = true;
					}
				} else {

					rowList = parse(sline, maxLength);
					if (rowList.size() > 0) {
						for (int i = 0; i < rowList.size() && i < iTotalCol; i++) {
							CXmlType colInfo = rowList.get(i);
							String curType = colInfo.getType();
							// Types widen only when no caller metadata is given. The first seen
							// type is kept, xs:string overrides any other, and xs:decimal
							// overrides xs:int. Other conflicts keep the earlier type.
							if (curType != null && metadataExists == false) {
								String colType = columnMetadata.get(i);
								if (colType.length() == 0)
									columnMetadata.set(i, curType);
								else if (curType != colType) {
									if (curType.equals("xs:string")) {
										columnMetadata.set(i, curType);
									}
									else if (curType.equals("xs:decimal") && colType.equals("xs:int")) {
										columnMetadata.set(i, curType);
									}
								}
							}
						}
						// The dataset is built once, on the first data row, because item types are
						// taken from that row. titleList is cleared afterwards.
						if (titleList.size() > 0) {
							data = buildTitleRow(titleList, rowList, metadata);
						}
						titleList.clear();
						Element row = data.addElement("d:row");
						for (int k = 0; k < rowList.size(); k++) {
							if (k >= iTotalCol) {
								break;
							}
							rowList.get(k).Serialize(row);
						}
					}
				}
			}

			// post-process
			for (int c = 0; c < iTotalCol; c++) {
				String md = columnMetadata.get(c);
				if (md.length() == 0)
					columnMetadata.set(c, "xs:string");
			}

			// A file with only a title line still gets metadata.
			if (data == null && bFindFirst) {
				data = buildTitleRow(titleList, titleList, metadata);
			}

			// update metadata
			Element mdata = mContent.element("metadata");
			List lstItems = mdata.elements("item");
			for (int idx = 0; idx < lstItems.size(); idx++) {
				Element elm = (Element) lstItems.get(idx);
				// Items are matched to columnMetadata by position, so the item order must follow
				// the column order.
				String type = columnMetadata.get(idx);

				elm.addAttribute("type", type);
				type = elm.attributeValue("type");
				if ("xs:string".equals(type)) {
					Integer maxLen = maxLength.get(idx);
					if (maxLen != null) {
						elm.addAttribute("length", maxLen.toString());
					}
				}
			}

		} catch (IOException ex) {
			throw new CCLRuntimeException(ex, ex.getMessage());
		} catch (Exception ex) {
			throw new CCLRuntimeException(ex, ex.getMessage());
		}
		// A file with only a title line still gets one row of empty values.
		if (data != null && data.elements().isEmpty()) {
			Element row = data.addElement("d:row");
			for (int k = 0; k < iTotalCol; k++) {
				row.addElement("d:value");
			}
		}
		return mContent;
	}

	private Element buildTitleRow(List<CXmlType> titleList, List<CXmlType> rowList, Element metadata) {

		CXmlType val = null;
		mContent = mDocument.addElement("d:dataset").addNamespace("d", "http://developer.norbevia.com/schemas/xmldata/1/")
		                .addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
						.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
		metadata = mContent.addElement("d:metadata");
		for (int k = 0; k < titleList.size(); k++) {
			val = titleList.get(k);
			CXmlType valtemp = rowList.get(k);
			String sType = "";
			if (valtemp == null) {
				sType = val.getType();
			} else {
				// An empty type on the first data row falls back to the title cell's type.
				sType = valtemp.getType() == "" ? val.getType() : valtemp.getType();
			}
			if (sType == "xs:string") {
				metadata.addElement("d:item").addAttribute("name", val.getValue()).addAttribute("type", sType);
			} else if (sType == "xs:int") {
				metadata.addElement("d:item").addAttribute("name", val.getValue()).addAttribute("type", sType);
			} else if (sType == "xs:decimal") {
				// Decimal columns always get scale 2 and precision 38.
				metadata.addElement("d:item").addAttribute("name", val.getValue()).addAttribute("type", sType)
						.addAttribute("scale", "2").addAttribute("precision", "38");
			} else {
				// Any other type is emitted as a string of length 32.
				metadata.addElement("d:item").addAttribute("name", val.getValue()).addAttribute("type", "xs:string")
						.addAttribute("length", "32");
			}
		}
		Element data = mContent.addElement("d:data");
		return data;
	}

	/**
	 * Return the metadata as an XML fragment for the CSV data.
	 *
	 * @return Returns the metadata as an XML fragment for the CSV data.
	 */
	@Override
	Element getXMLMetadata() {
		return (Element) mContent.selectSingleNode(".//d:metadata");
	}

	/**
	 * Return the data converted as an XML fragment of the CSV data.
	 *
	 * @return Returns the data converted as an XML fragment of the CSV data.
	 */
	@Override
	Element getXMLPreviewData() {
		// The copy leaves mContent unchanged. The xsi declaration is added because the copy is
		// detached from the dataset element that declares it.
		Element ePreviewData = ((Element) mContent.selectSingleNode(".//d:data")).createCopy();
		ePreviewData.addNamespace("xsi", mContent.getNamespaceForPrefix("xsi").getURI());
		return ePreviewData;
	}

	/**
	 * Save the XML fragment into a session.
	 * 
	 * @param mc Current message context.
	 * @return Returns the ID for later lookup.
	 */
	@Override
	String save(MessageContext mc) {
		return persistInSession(mc, mContent);
	}

	/**
	 * Perform simple parsing on a line
	 *
	 * @param line      Line to parse.
	 * @param maxLength The maximum value length per column, updated while parsing.
	 * @return Return the list of CXmlType of parsed lines.
	 */
	private List<CXmlType> parse(String line, Map<Integer, Integer> maxLength) {
		boolean bNotNull = false;

		List<CXmlType> list = new ArrayList<CXmlType>();
		Matcher m = mPattern.matcher(line);
		CXmlType val = null;
		int column = -1;
		while (m.find()) {
			String name = "";
			String mdatatype = "";
			String mprecision = "";
			String mscale = "";

			column++;
			String match = m.group();
			if (match == null) {
				break;
			}

			// The trailing separator is removed first so the closing quote is last when quotes are
			// stripped below.
			if (match.endsWith(mSeparator) && match.length() > 0) {
				match = match.substring(0, match.length() - 1);
			}

			// Check if content is enclosed in quotes
			if (match.startsWith("\"") && match.length() > 1) {
				match = match.substring(1, match.length() - 1);
			}

			// if still nothing there, turn to null
			if (0 == match.length()) {
				match = null;
			}

			if (match != null) {
				Matcher mint = csvRegex_int.matcher(match);
				Matcher mfloat = csvRegex_float.matcher(match);
				Matcher m_int_percent = csvRegex_int_percent.matcher(match);
				Matcher m_float_percent = csvRegex_float_percent.matcher(match);

				// parseInt fails on a percent sign or on overflow, so "50%" and "3000000000"
				// become xs:decimal.
				if ((mint.matches() == true) || (m_int_percent.matches() == true)) {
					try {
						Integer.parseInt(match);
						val = new CXmlType("xs:int", match);
					} catch (NumberFormatException nfe) {
						val = new CXmlType("xs:decimal", match);
					}
				} else if ((mfloat.matches() == true) || (m_float_percent.matches() == true)) {
					val = new CXmlType("xs:decimal", match);
				} else {
					val = new CXmlType("xs:string", match);
				}

				// The longest value per column is kept and becomes the length attribute of string
				// columns.
				Integer len = val.getValue().length();
				Integer maxVal = maxLength.get(column);
				// update max
				if (maxVal == null) {
					maxLength.put(column, len);
				} else {
					if (maxVal < len) {
						maxLength.put(column, len);
					}
				}
				bNotNull = true;
			} else {

				val = new CXmlType();
			}
			list.add(val);
		}
		// Short rows are padded with empty cells up to the title's column count. While the title
		// line is parsed, iTotalCol is still 0.
		for (; column < iTotalCol - 1; column++) {
			val = new CXmlType();
			list.add(val);
		}
		// A line with no non-empty value yields an empty list, so blank lines are neither taken as
		// the title nor written as rows.
		if (!bNotNull) {
			return new ArrayList<CXmlType>();
		}

		return list;
	}

	private CXmlType convertDataTypeAndValue(String fromtype, String totype, String precision, String scale,
			String strCellValue) {

		if ("int64".equals(totype) || "int32".equals(totype)) {

			int aInt = Integer.parseInt(strCellValue);
			return new CXmlType("xs:int", String.format("%d", aInt));
		} else if ("decimal".equals(totype)) {
			if (mContentLocale == null) {
				BIBusEnvelope soapRequest = (BIBusEnvelope) mContext.getProperty("request.envelope");
				String contentLocale = soapRequest.getFormValue("contentLocale");
				// align JAVA Locale with Norbevia locale settings
				if (contentLocale != null && contentLocale.length() >= 2) {
					contentLocale = contentLocale.substring(0, 2);
				} else {
					contentLocale = "en"; // default to English
				}
				mContentLocale = new Locale(contentLocale);
			}

			// avoid numberformat
			if (strCellValue.contains("%")) return new CXmlType("xs:string", strCellValue);

			NumberFormat format = NumberFormat.getInstance(mContentLocale);
			Number number = null;

			try {
				number = format.parse(strCellValue);
			} catch (ParseException e) {
				// not a number in the content locale
				return new CXmlType("xs:string", strCellValue);
			}
			Double aDouble = number.doubleValue();
			// Plain notation with '.' as the separator, so 1234.5 stays "1234.5".
			return new CXmlType("xs:decimal", BigDecimal.valueOf(aDouble).toPlainString());
		} else {
			if ("characterLength16".equals(totype)) {
				return new CXmlType("xs:string", strCellValue);
			} else if ("dateTime".equals(totype)) {
				DateFormat df = DateFormat.getFormat(strCellValue);
				return new CXmlType("xs:dateTime", df.toString());
			} else if ("date".equals(totype)) {
				DateFormat df = DateFormat.getFormat(strCellValue);
				return new CXmlType("xs:date", df.toString());
			} else {
				// An unknown target type yields an empty type and value.
				return new CXmlType("", "");
			}
		}

	}

	/**
	 * Returns 0 for no match, 1 for comma, 2 for tab and 3 for the custom delimiter.
	 */
	private int checkfiletype(String line) {

		Matcher mcsv = csvRegex.matcher(line);
		Matcher mtab = tabRegex.matcher(line);

		int ncsv = 0;
		int ntab = 0;
		int ncus = 0;

		while (mcsv.find()) {
			ncsv = ncsv + 1;
		}

		// More than one column wins first (CSV, then TAB, then custom);
		// otherwise a single column decides in the same order.
		// If nothing matches, the next line is checked
		if (ncsv > 1) {
			return 1;
		}

		while (mtab.find()) {
			ntab = ntab + 1;
		}

		if (ntab > 1) {
			return 2;
		}

		if (mCustomRegex != null) {
			Matcher csmatch = mCustomRegex.matcher(line);
			while (csmatch.find()) {
				ncus = ncus + 1;
			}

			if (ncus > 1) {
				return 3;
			}
		}

		if (ncsv == 1) {
			return 1;
		}

		if (ntab == 1) {
			return 2;
		}

		if (ncus == 1) {
			return 3;
		}

		return 0;
	}

}

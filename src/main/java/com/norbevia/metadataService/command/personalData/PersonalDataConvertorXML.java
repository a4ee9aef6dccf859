/*
 * Parses an XML result page made of a metadata element with item children and a data element with
 * row children, and prepares it for storage. convertContent validates the stream against a schema
 * resolved from configuration and keeps the root in mContent. It then measures the longest text in
 * each string column, optionally rewrites item types from mMetadataMap, adds length attributes and
 * passes the root to ReportRunner.fixupResultMetadata. open parses a file into mContent without
 * schema validation. getXMLMetadata and save read mContent, so convertContent or open must succeed
 * first.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

final class PersonalDataConvertorXML extends PersonalDataConvertor
{ 
	/**
	 * Root of the last parsed document, shared by every method; null until convertContent or open
	 * succeeds.
	 */
	Element mContent = null;

	PersonalDataConvertorXML (String dataSrcName, ArrayList<ArrayList<String>> diffsMetadata)
	{
		super(dataSrcName, diffsMetadata);
	}

	@Override
	public Element convertContent(InputStream isContent, int rowLimit)
	{
		Document document = null;
		// Maps a column's position in metadata item order to the longest string value length found
		// in any row.
		Map<Integer, Integer> maxLength = new HashMap<Integer, Integer>();
		try
		{
			ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
			cfg.init();
			String binPath = cfg.resolveEffectivePath("xmldata.xsd");
			// The external-schemaLocation property holds whitespace-separated namespace and
			// location pairs, so spaces in the path are escaped to keep the location as one token.
			binPath = MFWStringHelper.replaceAll(binPath, " ", "%20");
			String xsdPath = "http://developer.norbevia.com/schemas/xmldata/1/ " + "file:///" + binPath;
			// validate the content against the xmldata schema, with DOCTYPE declarations disallowed
			SAXReader reader = new SAXReader(true);

			reader.setFeature("http://xml.org/sax/features/validation", true);
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://apache.org/xml/features/validation/schema", true);

			reader.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
			reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", xsdPath);			
			document = reader.read(isContent);
			mContent = document.getRootElement();
			
			// Later steps dereference both children without null checks; the bare
			// DocumentException is reported as an invalid XML data source with a null message.
			if (mContent.element("metadata") == null || mContent.element("data") == null)
			{
				throw new DocumentException();
			}
			// Lengths are measured against the types as parsed, before updatetMetadata may change
			// them. A column that becomes xs:string only through the update has no entry and gets
			// no length attribute, and one changed away from xs:string loses its recorded length.
			getMaxLengthPerStringColumn (mContent, maxLength);
			if (mMetadataMap != null)
			{
				updatetMetadata (mContent);
			}
			
			
			Element mdata = mContent.element("metadata");
			List lstItems = mdata.elements("item");
			for (int idx = 0; idx < lstItems.size(); idx++)
			{
				Element elm = (Element) lstItems.get(idx);
				String type = elm.attributeValue("type");
				if ("xs:string".equals(type))
				{					
					// Uses the item's index as the key, so metadata items must appear in the same
					// order as the values in each row.
					Integer maxLen = maxLength.get(idx);
					if (maxLen != null)
					{						
						elm.addAttribute("length", maxLen.toString());						
					}				
				}									
			}						
			
			ReportRunner.fixupResultMetadata(mContent);
		}
		catch(DocumentException e)
		{
			// The MDSRVException thrown here is not caught by the generic handler below, because
			// catch clauses of one try only cover its body.
			String sMsg = e.getMessage();
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_PD_InvalidXMLDataSource, sMsg);
		}
		catch(CCLConfigurationException e)
		{
			throw  new CCLRuntimeException(e, e.getMessage());
		}
		catch(Exception ex)
		{
			throw new CCLRuntimeException(ex, ex.getMessage());
		}

        return mContent;
	}

	/**
	 * Each row must hold at least as many value elements as there are metadata items, since values
	 * are read by item index. For example, values "ab" and then "abcd" in one string column leave
	 * 4 for that index.
	 */
	private void getMaxLengthPerStringColumn(Element elmResultPage, Map<Integer, Integer> maxLength)
	{
		List lstItems = elmResultPage.element("metadata").elements("item");
		List lstRows = elmResultPage.element("data").elements("row");
		for (int r = 0; r < lstRows.size(); r++)
		{
			Element elmRow = (Element)lstRows.get(r);
			List lstValues = elmRow.elements("value");
			for (int idx = 0; idx < lstItems.size(); idx++)
			{
				Element elm = (Element) lstItems.get(idx);
				String type = elm.attributeValue("type");
				if ("xs:string".equals(type))
				{
					Element elmValue = (Element)lstValues.get(idx);
					String value = elmValue.getText();
					Integer len = value.length();
					Integer maxVal = maxLength.get(idx);

					if (maxVal == null)
					{
						maxLength.put(idx, len);					
					}
					else if (maxVal < len)
					{
						maxLength.put(idx, len);						
					}
				}
			}			
		}
	}


	/**
	 * Each mMetadataMap row holds name, MFW type, precision and scale at indexes 0 to 3. Every
	 * item whose name matches is updated.
	 */
	private void updatetMetadata(Element elmResultPage)
	{	
		List lstItems = elmResultPage.element("metadata").elements("item");
		for (int i = 0; i < mMetadataMap.size(); i ++)
		{
		for (int idx = 0; idx < lstItems.size(); idx++)
		{
			Element elm = (Element) lstItems.get(idx);
			String name = elm.attributeValue("name");
			ArrayList<String> row = mMetadataMap.get(i);
			String mname = row.get(0);
			if (name.equals(mname))
			{
				String type = elm.attributeValue("type");
				String precision = elm.attributeValue("precision");
				String scale = elm.attributeValue("scale");
				String mtype = row.get(1);
				String mprecision = row.get(2);
				String mscale = row.get(3);

				// An unrecognised MFW type falls back to the unknown entry, whose XSD type is
				// "xs:unknown"; for example "int32" gives "xs:integer".
				PersonalDataConvertorHelper.DataTypeInfo dataTypeInfo = PersonalDataConvertorHelper.getMFWMapingInfo(mtype);
		        String xsdType = dataTypeInfo.getXsdType();

				if (!type.equals(xsdType))
				{
					Attribute attr = elm.attribute("type");
					attr.setValue(xsdType);

				}
				// Precision and scale are only overwritten when the item already has the attribute
				// and an override is given; they are never added.
				if (precision != null && mprecision != null && !precision.equals(mprecision))
				{
					Attribute attr = elm.attribute("precision");
					attr.setValue(mprecision);
					
				}	
				if (scale != null && mscale != null && !scale.equals(mscale))
				{
					Attribute attr = elm.attribute("scale");
					attr.setValue(mscale);
					
				}
				
			}				
		}
		}
	}
	
	void open(String filePath)
	{
		FileReader fileReader = null;
		try
		{
			Document doc = null;

			// Parses without schema validation, but with DOCTYPE declarations and external
			// entities refused; the reader is closed in finally and close errors are ignored.
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fileReader = new FileReader(filePath);
			doc = reader.read(fileReader);
			mContent = doc.getRootElement();
		}
		catch(FileNotFoundException fe)
		{
			throw new CCLRuntimeException(fe, fe.getMessage());
		}
		catch(DocumentException e)
		{
			throw new CCLRuntimeException(e, e.getMessage());
		}
		catch (SAXException e)
		{
			throw new CCLRuntimeException(e, e.getMessage());
		}
		finally
		{
			if (fileReader != null)
			{
				try
				{
					fileReader.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	@Override
	Element getXMLMetadata()
	{
		// Returns null when the root has no metadata child.
		return mContent.element("metadata");
	}
	
	@Override
    String save(MessageContext mc)
	{
		return persistInSession(mc, mContent);
	}

	/**
	 * This format supplies no preview data.
	 */
	@Override
	Element getXMLPreviewData() { return null; }	
}

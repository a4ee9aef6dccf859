/*
 * Builds the processPersonalData specification for an uploaded data file. The inSpec form part
 * becomes the request body if present; otherwise a minimal input/dataSet/sourcePath is built from
 * the uploaded file name. The text is then parsed so the dataSet can get a default type and name
 * derived from its source path. Finally, the pdsContent part is attached Base64-encoded in a CDATA
 * content element.
 */
package com.norbevia.metadataService.ui.jsp.personalDataBeans;

import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.metadataService.command.personalData.PersonalDataConvertor;
import com.norbevia.metadataService.util.misc.XMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ProcessDataBean extends BasePersonalDataBean  {
	ProcessDataBean() {}

	@Override
	protected
	MetadataServiceLineageSpecification buildRequestBody() {
		MetadataServiceLineageSpecification requestSpec = new MetadataServiceLineageSpecification();
		StringBuffer req = new StringBuffer("<processPersonalData>");
		// getInputFields appends the filename from any Content-Disposition header that carries
		// one.
		StringBuffer fileName = new StringBuffer();
		Map<String, ByteArrayOutputStream> inFields = getInputFields(getContext(), fileName);
		ByteArrayOutputStream inSpec = inFields.get("inSpec");
		String strInSpec = null;        
		try {
			if (inSpec != null) {
				strInSpec = inSpec.toString("UTF8");
			}
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
		}
		
		if (strInSpec != null) {
			// the client supplied the input spec
			req.append(strInSpec);
		} else {
			// no input spec: build one from the uploaded file name
			req.append("<input><dataSet><sourcePath>");
			req.append(XMLHelper.escapeXMLCharacters(fileName.toString()));
			req.append("</sourcePath></dataSet></input>");
		}
		req.append("</processPersonalData>");
	   
		// Both the client's spec and the built one need a dataSet with a sourcePath, because the
		// defaulting below reads both elements.
		Element elmReq = parseRequest(req.toString());
		Element elmDataSet = (Element) elmReq.selectSingleNode(".//dataSet");
		Element elmSrcPath = (Element) elmReq.selectSingleNode(".//dataSet/sourcePath");
		ByteArrayOutputStream inFile = inFields.get("pdsContent");
		
		// A missing or empty type attribute is filled in from the source path through
		// PersonalDataConvertor.
		String dsType = elmDataSet.attributeValue("type");
		if (dsType == null || dsType.length() == 0) {
            elmDataSet.addAttribute("type", 
            			PersonalDataConvertor.getDefaultPDSType(elmSrcPath.getText()));
		}
	
		// A name child is added when absent and filled when present but empty; a non-empty name is
		// kept.
		Element dsName = (Element) elmDataSet.selectSingleNode("./name");
        if (dsName == null) {
        	elmDataSet.addElement("name").setText(getDefaultPDSName(elmSrcPath.getText()));
        } else if (dsName.getText() == null || dsName.getText().length() == 0) {
        	dsName.setText(getDefaultPDSName(elmSrcPath.getText()));
        }
	
        // The pdsContent part must be present; its bytes go Base64-encoded into a CDATA section.
        elmDataSet.addElement("content").addCDATA(base64.encode(0, inFile.toByteArray()));
        String sRequestSpec = elmReq.asXML();
        requestSpec.setValue(new Specification(sRequestSpec));
        return requestSpec;
   }	

	/**
	 * Parses with DOCTYPE declarations rejected and external entities off; parse errors are
	 * rethrown unchecked.
	 */
	private Element parseRequest(String sReq) {
		try {
			StringReader myReader = new StringReader(sReq);
			SAXReader myParser = new SAXReader();
			myParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			myParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = myParser.read(myReader);
			return document.getRootElement();
		} catch(DocumentException de) {
			throw new RuntimeException(de);
		} catch( SAXException de) {
			throw new RuntimeException(de);
		}
    }
    
    /**
     * Example: C:\data\sales.q1.csv gives start 8, just after the last backslash, and end at the
     * last dot, returning sales.q1. The name report has no dot, so end -1 is less than start 0 and
     * the whole name is returned. Only backslashes are treated as separators.
     */
    protected String getDefaultPDSName(String uploadedFileName) {
    	int start = uploadedFileName.lastIndexOf("\\")+1;
    	int end = uploadedFileName.lastIndexOf(".");
    	// keep the whole base name when there is no extension
    	if (end < start) {
    		end = uploadedFileName.length();
    	}
    	return uploadedFileName.substring(start, end);	
	}
	

}

/*
 * Builds an XML edit command that sets the values of SAP BW variable properties, and wraps it in a
 * lineage specification. setRequest stores the "variables" JSON and the "modelPath" parameter.
 * buildRequestBody calls buildRequestXML, which reads those two fields, so setRequest has to run
 * first. The XML holds one model element, then one setValue element for each non-null property of
 * each variable of each data source. Each setValue pairs an XPath that addresses the property with
 * the property's new value, and toXPathLiteral quotes the names placed in that XPath.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.metadataService.ui.jsp.base.BaseRequestHelper;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class EditVariablesHelper extends BaseRequestHelper 
{

	/**
	 * Raw JSON text, read as {dataSource:[{name, variables:[{name, children:[{name, value}]}]}]};
	 * the name and value fields are cast to String.
	 */
	private String m_jsonRepresenationOfVariables;
	private String m_modelPath;
	
	@Override
	public void setRequest(HttpServletRequest request) 
	{
		super.setRequest(request);
		m_jsonRepresenationOfVariables = request.getParameter("variables");
		m_modelPath = request.getParameter("modelPath");
	}
	
	@Override
	public MetadataServiceLineageSpecification buildRequestBody() 
	{
		MetadataServiceLineageSpecification requestSpec = new MetadataServiceLineageSpecification();
     	String sRequestSpec = buildRequestXML();
		requestSpec.setValue(new Specification(sRequestSpec)); 
		return requestSpec;
	}

	private String buildRequestXML()
	{
       XMLOutputFactory factory = XMLOutputFactory.newInstance();
       StringWriter writer = new StringWriter();
       try 
       {
           XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(writer);

           xmlWriter.writeStartElement("fmEdit");

                  xmlWriter.writeStartElement("model");
                  xmlWriter.writeCharacters(m_modelPath);  
                  xmlWriter.writeEndElement();
                     
                  // Malformed JSON makes parse throw IOException, which is rethrown below as a
                  // RuntimeException. A missing "dataSource", "variables" or "children" key leaves
                  // a null array, and its size() call then fails.
                  JSONObject sobj = JSONObject.parse(m_jsonRepresenationOfVariables);
                  JSONArray dataSources = (JSONArray)sobj.get("dataSource");

                  for(int dataSourceIdx = 0; dataSourceIdx < dataSources.size(); dataSourceIdx++)
                  {
                	  JSONObject datasourceJsonObj = (JSONObject) dataSources.get(dataSourceIdx);
                	  JSONArray variables = (JSONArray) datasourceJsonObj.get("variables");
                	  
                	  for(int variableIdx = 0; variableIdx < variables.size(); variableIdx++)
                	  {
                		  JSONObject variable = (JSONObject) variables.get(variableIdx); 
                		  
                		  JSONArray variableProperties = (JSONArray)variable.get("children") ;
                		  
                		  for(int varPropIdx = 0; varPropIdx < variableProperties.size(); varPropIdx++)
                		  {
                			  if (variableProperties.get(varPropIdx) == null)
								continue; // skip null array elements
                			  
                			  JSONObject variableProperty = (JSONObject)variableProperties.get(varPropIdx);
                			  
                			  // For example, data source BW1, variable V1 and property P give
                			  // /bus:project/bus:dataSources/bus:dataSource[bus:name='BW1']/bus:property[@name='SAP
                			  // BW Variables']/bus:property[@name = 'V1']/bus:property[@name='P'].
                			  // The writer XML-escapes this text when it is written.
                			  String propertyXPath = "/bus:project/bus:dataSources/bus:dataSource[bus:name=" + toXPathLiteral((String) datasourceJsonObj.get("name"))
                					  + "]/bus:property[@name='SAP BW Variables']/bus:property[@name = " + toXPathLiteral((String) variable.get("name"))
                					  + "]/bus:property[@name=" + toXPathLiteral((String) variableProperty.get("name")) + "]";
                			 
                			  // Each property produces
                			  // <setValue><xpath>…</xpath><value>…</value></setValue>, in data
                			  // source, variable and property order.
                			  xmlWriter.writeStartElement("setValue"); 
                   				  xmlWriter.writeStartElement("xpath");
                   				  xmlWriter.writeCharacters(propertyXPath);
                   				  xmlWriter.writeEndElement();                   			  
                          
                       			  xmlWriter.writeStartElement("value");
                       			  xmlWriter.writeCharacters((String)variableProperty.get("value"));
                       			  xmlWriter.writeEndElement();
                  			  xmlWriter.writeEndElement();
                		  }
                	  }
                  }
           
           xmlWriter.writeEndElement();
           
           // Flushing moves any buffered output into the StringWriter before its buffer is read.
           // XMLStreamWriter.close does not close the underlying writer, so the buffer is still
           // readable.
           xmlWriter.flush();
           xmlWriter.close();
           
          String res = writer.getBuffer().toString();
          return res;
       } catch (XMLStreamException xse){
           throw new RuntimeException(xse.getMessage(), xse);
       }catch(IOException je ){
    	   throw new RuntimeException(je.getMessage(), je);
       }
	}

	/**
	 * An XPath 1.0 string literal has no escape syntax. The value is therefore wrapped in single
	 * quotes if it has no apostrophe, or in double quotes if it has no double quote. If it has
	 * both, it is built with concat. For example, a'b"c splits into [a, b"c] and becomes
	 * concat('a', "'", 'b"c').
	 */
	private static String toXPathLiteral(String value)
	{
		if (value.indexOf('\'') < 0)
			return "'" + value + "'";
		if (value.indexOf('"') < 0)
			return "\"" + value + "\"";
		// The -1 limit keeps trailing empty parts, so x' gives concat('x', "'", '') and the final
		// apostrophe is kept.
		String[] parts = value.split("'", -1);
		StringBuilder sb = new StringBuilder("concat(");
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append(", \"'\", ");
			sb.append('\'').append(parts[i]).append('\'');
		}
		sb.append(')');
		return sb.toString();
	}
}

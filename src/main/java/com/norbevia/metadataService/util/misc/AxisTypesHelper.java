/*
 * Derives XML type names from the Axis type metadata registered for generated client classes, and
 * adds dom4j child elements that carry an xsi:type attribute. The name helpers look up a class's
 * TypeDesc and take the local part of its XML type, or of its "value" field's type. They then
 * either leave that part bare or prefix it with the bus namespace prefix or "xsd:". The element
 * helpers attach the new child to the given parent and return it so callers can keep filling it.
 */
package com.norbevia.metadataService.util.misc;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import javax.xml.namespace.QName;

import org.apache.axis.description.FieldDesc;
import org.apache.axis.description.TypeDesc;
import org.dom4j.Element;

public class AxisTypesHelper {

	public static String getBIBusObjectTypeName(String objectTypeName){
		return BIBusEnvelope.NS_BUS.getPrefix()+":"+objectTypeName;
	}
	
	/**
	 * The class must carry Axis type metadata with a field named "value"; for example, if that
	 * field's XML type has local part "string", the result is the bus prefix, a colon and
	 * "string".
	 */
	public static String getBIBusPropValueTypeName(Class<?> axisClientBaseProp){
		TypeDesc propTypeDesc = TypeDesc.getTypeDescForClass(axisClientBaseProp);
		FieldDesc propValueTypeDesc = propTypeDesc.getFieldByName("value");
		return BIBusEnvelope.NS_BUS.getPrefix() + ":" + propValueTypeDesc.getXmlType().getLocalPart();
	}
	
	public static String getXsdPropValueTypeName(Class<?> axisClientBaseProp){
		TypeDesc propTypeDesc = TypeDesc.getTypeDescForClass(axisClientBaseProp);
		FieldDesc propValueTypeDesc = propTypeDesc.getFieldByName("value");
		return "xsd:" + propValueTypeDesc.getXmlType().getLocalPart();
	}

	public static QName getOMClassType(Class<?> axisClientClass) {
		return TypeDesc.getTypeDescForClass(axisClientClass).getXmlType();
	}
	
	public static String getOMClassTypeName(Class<?> axisClientClass) {
		return TypeDesc.getTypeDescForClass(axisClientClass).getXmlType().getLocalPart();
	}

	public static Element addBIBusResponseElem(Element parentElem, org.dom4j.QName elemName, String type){
		Element elem = parentElem.addElement(elemName);
		elem.addAttribute(SOAPEnvelope.XSI_TYPE, getBIBusObjectTypeName(type));
		return elem;
	}
	
	public static Element addBIBusResponseElem(Element parentElem, String elemName, String type){
		Element elem = parentElem.addElement(elemName);
		elem.addAttribute(SOAPEnvelope.XSI_TYPE, getBIBusObjectTypeName(type));
		return elem;
	}

	public static Element addResponseElem(Element parentElem, String elemName, String type){
		Element elem = parentElem.addElement(elemName);
		elem.addAttribute(SOAPEnvelope.XSI_TYPE, type);
		return elem;
	}
	

	/**
	 * The element is named after the XML type local part of the base class, and its xsi:type is
	 * the bus-prefixed local part of the concrete class, so a subtype is written under its base
	 * type's element name.
	 */
	public static Element addBIBusResponseElem(Element parentElem, Class<?> axisClientClassBaseType, Class<?>  axisClientClass){
	    return addBIBusResponseElem(parentElem, getOMClassTypeName(axisClientClassBaseType), getOMClassTypeName(axisClientClass));
	}

}

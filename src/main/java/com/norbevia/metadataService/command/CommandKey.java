/*
 * Reads a message context and extracts the request and response envelopes, the command element to
 * run, whether the request is async, and the locales from the CRN cookie. All of this is done once
 * in the constructor. Most getters return stored fields, but getRequestParameterValues and
 * getRequestCookie read the request again on each call.
 */
package com.norbevia.metadataService.command;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.CROneCookie;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class CommandKey
{
	/**
	 * This is the first child of the request body. For async requests it is instead the root of
	 * the XML parsed from the specification value. It is null if the body has no child or that
	 * parse fails.
	 */
	Element m_commandElem;
	boolean m_isAsync = false;	
	BIBusEnvelope m_request;
	BIBusEnvelope m_response;
	String m_contentLocale;
	String m_productLocale;
	

	public CommandKey(MessageContext mc)
	{
		// A null request envelope makes the getBody call below throw NullPointerException.
		m_request = (BIBusEnvelope)mc.getProperty("request.envelope");
		m_response = (BIBusEnvelope)mc.getProperty("response.envelope");

		Element requestElementBody = m_request.getBody();
		m_commandElem = getFirstChildElement(requestElementBody);

		if(m_commandElem != null)
		{
			String commandElemName = m_commandElem.getName();
			
			// These four names mark an async request, whose real command is wrapped inside it, so
			// m_commandElem is replaced, possibly by null.
			m_isAsync = commandElemName.equals("runSpecification") ||
				    	commandElemName.equals("wait") ||
				    	commandElemName.equals("cancel") ||
				    	commandElemName.equals("release");
			
			if( m_isAsync )
				m_commandElem = getCommandElemForAsyncRequest(m_commandElem);
		}

		CROneCookie crnCookie = getRequestCookie();
		
		Object _contentLocale = null;
		Object _productLocale = null;
		
		if( crnCookie != null ) 
		{
			_contentLocale = crnCookie.getPreferences().get("contentLocale");
			_productLocale = crnCookie.getPreferences().get("productLocale");
		}
		
		// If the cookie has only productLocale "fr", content is "en" and product is "fr". With no
		// cookie, both are "en".
		m_contentLocale = _contentLocale != null ? _contentLocale.toString() : "en";
		m_productLocale = _productLocale != null ? _productLocale.toString() : m_contentLocale;
	}

	public Element getCommandElem()
	{
		return m_commandElem;
	}
	
	public BIBusEnvelope getRequest() 
	{ 
		return m_request; 
	}
	
	public Element getRequestParameterValues() 
	{ 
		Element parametersElem = null;
		
		// The XPath matches runSpecification by local name whatever its namespace. For any other
		// command it returns null.
		Node paramNode = m_request.getBody().
				selectSingleNode("./*[local-name()='runSpecification']/parameterValues");
		
		if (paramNode != null) {
			parametersElem = (Element) paramNode;
		}
		return parametersElem; 
	}

	public CROneCookie getRequestCookie()
	{
		// The cookie is parsed again on each call. The result is null when the request carries no
		// CRN cookie.
		String cookieString = m_request.getCookieValue("CRN");
		return cookieString == null ? null : new CROneCookie(cookieString);
	}
	
	/**
	 * Returns the same value as getContentLocale.
	 */
	public String getLocale()
	{
		return m_contentLocale;
	}
	
	public String getContentLocale()
	{
		return m_contentLocale;
	}

	public String getProductLocale() {
		return m_productLocale;
	}

	public BIBusEnvelope getResponse()
	{
		return m_response;
	}
	
	public boolean isAsync()
	{
		return m_isAsync;
	}
	
	/**
	 * Returns the first child element, or null if there isn't one.
	 */
	private static Element getFirstChildElement(Element parentElem) 
	{
		Element firstChildElem = null;
		List<Element> elements = parentElem.elements();
		
		if( elements.size() > 0) {
			firstChildElem = elements.get(0);
		}
		
		return firstChildElem;
	}

	/**
	 * Returns the command for an async request. Note that this method is called even if other commands are used (not just for the initial runSpecification request)
	 */
	private static Element getCommandElemForAsyncRequest(Element asyncCommandElem) 
	{
		Element commandElem = null;
		// This expects specification/value elements whose text is itself XML, parsed as a separate
		// document. DOCTYPE declarations are disallowed and external entities are off. Malformed
		// text leaves the result null, while a reader rejecting these features raises
		// RuntimeException.
		Element specificationElem = asyncCommandElem.element("specification");
		
		if(specificationElem != null) {
			Element valueElem = specificationElem.element("value");
			
			if (valueElem != null) {
				String value = valueElem.getText();
				
				SAXReader saxReader = new SAXReader();

				try
				{
					saxReader.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
					saxReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
					saxReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
					StringReader valueReader = new StringReader(value);
					Document requestDoc = saxReader.read(valueReader);
					commandElem = requestDoc.getRootElement();
				}
				catch (DocumentException e) {
					// ignored; the command element stays null
				} catch (SAXException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		return commandElem;
	}

}

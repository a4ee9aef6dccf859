/*
 * Builds an MFW request context from a passport, locales, invoker, envelope and optional parameter
 * XML. When parameters are given, the constructor copies them into a bus:parameters tree,
 * rewriting ns-style prefixes and xsi or soapenc type references to bus and xs. That copy becomes
 * the prompt resolution and the input to buildConnectionDOM. buildConnectionDOM wraps each
 * parameterValues child in a ParameterItem, which extracts its credentials, and writes one nested
 * connection per item under a connection root.
 */
package com.norbevia.metadataService.sources.mfw;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.reportservice.RequestInvoker;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class RequestContextBuilder {
	
	private MFWRequestContext m_mfwRequestContext;

	public RequestContextBuilder(String passport, String productLocale, String contentLocale, Element parametersElem, RequestInvoker requestInvoker, BIBusEnvelope request) {
		m_mfwRequestContext = MFWRequestContext.create(productLocale, contentLocale, passport);
		m_mfwRequestContext.setAdvancedIDResolution(true);
		m_mfwRequestContext.setRequestInvoker(requestInvoker);
		m_mfwRequestContext.setBiBusEnvelope(request);
		// Without parameters, neither prompt resolution nor a connection spec is set on the
		// context.
		if(parametersElem!=null){
			Element mfwParameters = convertToDAMBusProperties(parametersElem);
			m_mfwRequestContext.setPromptResolution(mfwParameters);
			// The connection DOM is built from the converted copy, not from the original element.
			Element connection = buildConnectionDOM(mfwParameters);
			m_mfwRequestContext.setConnectionSpec(connection);
		}
	}
	
	public MFWRequestContext getRequestContext(){
		return m_mfwRequestContext;
	}

	static Element buildConnectionDOM(Element parameters)
	{
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("connection");

		populateConnectionDOM(root, parameters);

		return root;	
	}
	
	static void populateConnectionDOM(Element rootConnection, Element parameters)
	{
		List<ParameterItem> params = getCredentialParameterItems(parameters);
		for (int i=0;i<params.size();i++)
		{
			ParameterItem item = params.get(i);
			// Every item gets a sub-connection with provider type Database and a dataSource
			// attribute holding the name after the credential: prefix, or null when the name
			// lacked that prefix.
			Element domSubConnection = rootConnection.addElement("connection");
			Element domQFProviderType = domSubConnection.addElement("QFProviderType");
			domQFProviderType.addAttribute("value","Database");
			Element domDataSource = domSubConnection.addElement("dataSource");
			domDataSource.addAttribute("value", item.m_dataSourceName);
			// Each remaining element is added only when its field was filled, always in this fixed
			// order.
			if (item.m_connectionString != null) 
			{
				Element domConnectionString = domSubConnection.addElement("connectionString");
				domConnectionString.addAttribute("value", item.m_connectionString);
			}
			if (item.m_userName != null) 
			{
				Element domUserName = domSubConnection.addElement("username");
				domUserName.addAttribute("value", item.m_userName);
			}
			if (item.m_password != null) 
			{
				Element password = domSubConnection.addElement("password");
				password.addAttribute("value", item.m_password);
			}
			if (item.m_cubePassword != null) 
			{
				Element cubePassword = domSubConnection.addElement("cubePassword");
				cubePassword.addAttribute("value", item.m_cubePassword);
				// The encrypted flag is copied exactly as read and may be null.
				cubePassword.addAttribute("encrypted", item.m_cubePasswordEncrypted);
			}
			if (item.m_connectionSearchPath != null) 
			{
				Element domSearchPath = domSubConnection.addElement("searchPath");
				domSearchPath.addAttribute("value", item.m_connectionSearchPath);
			}
			// The signon path is nested one level deeper, as signon/searchPath.
			if (item.m_signonSearchPath != null) {
				Element domSignon = domSubConnection.addElement("signon");
				Element domSignonSearchPath = domSignon.addElement("searchPath");
				domSignonSearchPath.addAttribute("value", item.m_signonSearchPath);
			}
			if (item.m_SAPLogonTicket != null) 
			{
				Element domSAPLogonTicket = domSubConnection.addElement("SAPLogonTicket");
				domSAPLogonTicket.addAttribute("value",item.m_SAPLogonTicket);
			}
			if (item.m_namespace != null) 
			{	
				Element domNamespace = domSubConnection.addElement("namespace");
				domNamespace.addAttribute("value", item.m_namespace);
			}
		}
	}
	
	static List<ParameterItem> getCredentialParameterItems(Element parameters)
	{
		// Only direct parameterValues children are read, in document order; with none, the list is
		// empty and the connection root has no children.
		List<Node> items = parameters.selectNodes("parameterValues");
		List<ParameterItem> ret = new LinkedList<ParameterItem>();
		// One factory is shared by all items, and each decryption initialises it again.
		CAMFactory factory = new CAMFactory();
		for (int i=0;i<items.size();i++)
		{
			Element item = (Element)items.get(i);
			ParameterItem pi = new ParameterItem(item, factory);
			ret.add(pi);
		}
		return ret;
	}

	private static Element convertToDAMBusProperties(Element parameterValues) {
		Document document = DocumentHelper.createDocument();
		Element parameters = document.addElement("bus:parameters");
		convertElementToBiBus(parameterValues, parameters);	
		return parameters;
	}

	
	private static void convertElementToBiBus(Element originalChild, Element newChild)
	{
		// Attributes are copied first, then text, then namespace declarations, then children
		// recursively. Setting the text before adding children puts all of an element's own text
		// ahead of its child elements.
		List<Attribute> childAtts = originalChild.attributes();
				
		for(int attIdx=0; attIdx<childAtts.size(); attIdx++)
		{
			Attribute att = childAtts.get(attIdx);
			
			convertAttributeToBiBus(att, newChild);
		}
		
	
		String text = originalChild.getText();
		newChild.setText(text);

		List<Namespace> nss = originalChild.declaredNamespaces();
		for(int nIdx=0; nIdx<nss.size(); nIdx++)
		{
			Namespace ns = nss.get(nIdx);
	
			// Any prefix starting with ns in any case, such as ns1, becomes the bus declaration;
			// other declarations are copied unchanged.
			if( ns.getPrefix().toLowerCase().startsWith("ns") ) //$NON-NLS-1$
			{
				newChild.addNamespace("bus", "http://developer.norbevia.com/schemas/bibus/3/"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				newChild.addNamespace(ns.getPrefix(), ns.getURI());
			}
		}
				
		List<Element> elements = originalChild.elements();
	
		for (int i=0; i<elements.size(); i++) 
		{
			Element child = elements.get(i);
	
			// The child is created from the qualified name string, prefix included, and then
			// filled recursively.
			Element newC = newChild.addElement(child.getQualifiedName());
			convertElementToBiBus(child, newC);
		}
	}


	static void convertAttributeToBiBus(Attribute att, Element element) 
	{
		// Three kinds of attribute are rewritten and return early; every other attribute falls
		// through to the clone at the end.
		String namespace = att.getQName().getNamespacePrefix();
		String attName = att.getQName().getName();
		String value = att.getValue();
		
		// we will always convert xmlns:ns1
		if( "xmlns".equalsIgnoreCase(namespace) ) //$NON-NLS-1$
		{
			// Any xmlns attribute whose local name starts with ns becomes xmlns:bus with the bus
			// schema URI; other xmlns attributes are cloned.
			if( attName.toLowerCase().startsWith("ns") ) //$NON-NLS-1$
			{
				element.addAttribute(new QName("xmlns:bus"), "http://developer.norbevia.com/schemas/bibus/3/"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		} else if( "xsi".equalsIgnoreCase(namespace) ) //$NON-NLS-1$
		{
			if( "type".equalsIgnoreCase(attName) ) //$NON-NLS-1$
			{
				if( value != null )
				{
					String attValueLower = value.toLowerCase();
		
					// Values like ns1:Foo become bus:Foo. The scan for the first colon starts at
					// index 2, and text must follow it. For "ns1:parameterValue" the colon is at
					// index 3, which gives bus:parameterValue.
					if( attValueLower.length() > 4 && attValueLower.startsWith("ns") ) //$NON-NLS-1$
					{
						// look for ':' 
						boolean foundCol = false;
						int colIdx = 2; // should find it at 3 (or more) and could be more.
		
						while( colIdx < attValueLower.length() )
						{
							if( attValueLower.charAt(colIdx) == ':' )
							{
								foundCol = true;
								break;
							}
		
							colIdx++;
						}
		
						if( foundCol && (colIdx+1) < attValueLower.length() )
						{
							String subStr = value.substring(colIdx+1);
							
							element.addAttribute(new QName("xsi:type"), "bus:" + subStr); //$NON-NLS-1$
		
							return;
						}
					}
					else if( attValueLower.startsWith("xsd:") ) //$NON-NLS-1$
					{
						String subStr = value.substring(4);
		
						element.addAttribute(new QName("xsi:type"), "xs:" + subStr); //$NON-NLS-1$ //$NON-NLS-2$

						return;
					}
				}
			}
		} else if( "soapenc".equalsIgnoreCase(namespace) )  //$NON-NLS-1$
		{
			if( "arrayType".equalsIgnoreCase(attName) ) //$NON-NLS-1$
			{
				String attValueLower = value.toLowerCase();
					
				// Here the colon must be exactly at index 3, so ns1:Item[2] becomes bus:Item[2],
				// while ns12:Item[2] is cloned unchanged.
				if( attValueLower.length() > 4 && attValueLower.startsWith("ns") && attValueLower.charAt(3) == ':' ) //$NON-NLS-1$
				{
					String subStr = value.substring(4);
					element.addAttribute(new QName("soapenc:arrayType"), "bus:" + subStr); //$NON-NLS-1$
					return;
				}
			}
		}
		// This point is reached by every attribute not rewritten above, including xsi:type values
		// that match neither form; each is cloned onto the new element.
		Attribute newAtt =  (Attribute)att.clone();
					
		element.add(newAtt);
	}

}

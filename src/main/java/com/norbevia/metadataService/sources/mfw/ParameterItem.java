/*
 * Reads one parameter-value element and fills public string fields with the connection credentials
 * found in an XML document carried in its text. The constructor calls populateFrom. It takes the
 * data source name from a "credential:" name prefix and passes the text of value/value/use to
 * extractCredentials. That method parses the text and copies each recognised element's text into
 * its field. When an encryptedValue element is present, it decrypts it with the shared CAMFactory
 * and parses the result recursively, so the decrypted values are applied last.
 */
package com.norbevia.metadataService.sources.mfw;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.axis.encoding.Base64;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A structure used to describe the connection credentials carried by a parameter value.
 */
public class ParameterItem
{
	public String m_connectionSearchPath = null;
	public String m_connectionString = null;
	public String m_signonSearchPath = null;
	public String m_userName = null;
	public String m_password = null;
	public String m_cubePassword = null;
	/**
	 * Holds the encrypted attribute of cubePassword exactly as read, or null when the attribute is
	 * absent.
	 */
	public String m_cubePasswordEncrypted = null;
	public String m_SAPLogonTicket = null;
	public String m_namespace = null;
	/**
	 * Set only when the parameter name starts with credential: in any letter case; fields with no
	 * matching element stay null.
	 */
	public String m_dataSourceName = null;

	public ParameterItem(Element item, CAMFactory factory)
	{
		populateFrom(item, factory);
	}

	private void populateFrom(Element item, CAMFactory factory)
	{
		Element name = (Element) item.selectSingleNode("name");
		if (name != null)
		{
			String value = name.getText();
			if (value != null && value.toLowerCase().startsWith("credential:"))
			{
				// The prefix check ignores case, so "Credential:Sales" gives "Sales": "credential"
				// is 10 characters, plus 1 for the colon, so the substring starts at index 11.
				m_dataSourceName = value.substring("credential".length() + 1);
			}
			// Credentials are read only when a name element exists; a missing value/value or use
			// element leaves every credential field null.
			Element subItem = (Element) item.selectSingleNode("value/value");
			if (subItem != null)
			{
				Element use = (Element) subItem.selectSingleNode("use");
				if (use != null)
				{
					String credentialDOM = use.getText();
					extractCredentials(credentialDOM, factory);
				}
			}
		}
	}

	private void extractCredentials(String credentialXML, CAMFactory factory)
	{
		Document domCredential = null;
		try
		{
			SAXReader reader = new SAXReader();
			// XXE Protection
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities",false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			// The string is turned into bytes with the platform default charset before parsing.
			domCredential = reader.read(new ByteArrayInputStream(credentialXML.getBytes()));
		}
		catch (SAXException e)
		{
            // SAXException here can only come from setFeature, so a parser that rejects a feature
            // fails the constructor; parse failures reach the Throwable branch and leave the
            // fields unchanged.
            throw new RuntimeException(e.getMessage(), e);	  
		}
		catch(Throwable t)
		{
		    //swallow errors
		    return;
		}

		// Each lookup uses //, so it finds the first matching element at any depth in the
		// credential document.
		Element domDSConnection = (Element) domCredential.selectSingleNode("//dataSourceConnection");
		Element domDSConnectionString = (Element) domCredential.selectSingleNode("//connectionString");
		Element domDSSignon = (Element) domCredential.selectSingleNode("//dataSourceSignon");
		Element domDSUsername = (Element) domCredential.selectSingleNode("//username");
		Element domDSPassword = (Element) domCredential.selectSingleNode("//password");
		Element domDSCubePassword = (Element) domCredential.selectSingleNode("//cubePassword");
		Element domDSSAPLogonTicket = (Element) domCredential.selectSingleNode("//SAPLogonTicket");
		Element domDSNamespace = (Element) domCredential.selectSingleNode("//namespace");
		Element encrypted = (Element) domCredential.selectSingleNode("//encryptedValue");

		if (domDSConnection != null)
			m_connectionSearchPath = domDSConnection.getText();
		if (domDSConnectionString != null)
			m_connectionString = domDSConnectionString.getText();
		if (domDSSignon != null)
			m_signonSearchPath = domDSSignon.getText();
		if (domDSUsername != null)
			m_userName = domDSUsername.getText();
		if (domDSPassword != null)
			m_password = domDSPassword.getText();
		if (domDSCubePassword != null)
		{
			m_cubePassword = domDSCubePassword.getText();
			m_cubePasswordEncrypted = domDSCubePassword.attributeValue("encrypted");
		}
		if (domDSSAPLogonTicket != null)
			m_SAPLogonTicket = domDSSAPLogonTicket.getText();
		if (domDSNamespace != null)
			m_namespace = domDSNamespace.getText();

		// Fields from the decrypted document are set after the plain ones, so they replace values
		// found above; a decrypted document may itself hold another encryptedValue.
		if (encrypted != null)
		{
			try
			{
				String decrypted = decrypt(encrypted, factory);
				extractCredentials(decrypted, factory);
			}
			catch (Throwable e)
			{
				// Failures in decryption, or runtime exceptions from the nested call, are wrapped
				// here and propagate out of the constructor.
				throw new CCLRuntimeException(e, "Failed to extract credentials");
			}
		}
	}
	/*
	 * Use the CAM crypto libraries to decrypt the credential element
	 */
	private String decrypt(Element encryptedCredential, CAMFactory factory) throws UnsupportedEncodingException,
			CAMCryptoException
	{
		String encrString = encryptedCredential.getText();
		byte[] decoded = Base64.decode(encrString);
		// The factory is initialised with a fixed service id on every call, before a session is
		// made; the plaintext bytes are turned into a string with the default charset.
		factory.initialize("<initializeDocument><serviceID>MDSRV</serviceID></initializeDocument>".getBytes("UTF-8"));
		EncryptingSession es = factory.createEncryptingSession();
		byte[] decryptedData = es.decryptData(decoded);
		return new String(decryptedData);
	}
}

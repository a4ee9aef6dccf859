/*
 * Answers a request for the data sources of a model. invokeRequest reads the model search path
 * from the command input, and getPersonalDataSpecs opens a metadata gateway on that model. It
 * writes one dataSource element for each project data source and each cube namespace, and the
 * output is wrapped in a queryModelDataSources response envelope. makeMFWReqContext builds the
 * gateway's request context from the CRN cookie locales and the passport, and
 * addNoLWM2RequestContext attaches a fixed connection spec to it. invokeRequest returns false
 * without setting a response when the command, its cmSearchPath or that path's text is missing or
 * empty.
 */
package com.norbevia.metadataService.command.queryMD;

import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.CROneCookie;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class CommandQueryDataSources extends Command
{
	/**
	 * Set at the start of invokeRequest and read by getPersonalDataSpecs, so that method must run
	 * after invokeRequest on the same instance.
	 */
	private CommandKey mCommandKey;

	@Override
	public boolean invokeRequest(MessageContext mc)
	{
		mCommandKey = new CommandKey(mc);
		Element elmCommand = mCommandKey.getCommandElem();
		if (elmCommand == null)
			return false;

		Element elmModel = (Element)elmCommand.selectSingleNode("input/cmSearchPath");
		if (elmModel == null)
			return false;

		String sModelPath = elmModel.getText();
		if ((sModelPath == null) || (sModelPath.length() == 0))
			return false;

		DocumentFactory fac = new DocumentFactory();
		Element elmResponse = fac.createElement("queryModelDataSources");
		Element elmOutput = elmResponse.addElement("output");

		// The output element is passed as the elmResponse parameter, so the dataSource entries
		// land under output.
		this.getPersonalDataSpecs(sModelPath, elmOutput);

		BIBusEnvelope soapResponse = new BIBusEnvelope();
		soapResponse.getBody().add(elmResponse);
		mc.setProperty("response.envelope", soapResponse);
		return true;
	}

	void getPersonalDataSpecs(String modelPath, Element elmResponse)
	{
		MFWRequestContext myReqContext = makeMFWReqContext(mCommandKey.getRequest());
		MFWMetadataSource myMDSource = MFWMetadataSource.create("modelFM");
		myMDSource.addConnectionItem("cmSearchPath", modelPath);
		MFWModelRes gRes = MFWModelRes.getInstance();

		MFWGateway myGW = null;
		try
		{
			// The finally block closes the gateway even when a query throws; if open fails, myGW
			// stays null and there is nothing to close.
			myGW = MFWGateway.open("queryDataSources", myReqContext, myMDSource);

			MFWQuerySpec qsDSs = MFWQuerySpec.create("/project/dataSource");
			MFWNodeHandle[] hDataSrcs = myGW.query(qsDSs);
			for (int idx = 0; idx < hDataSrcs.length; idx++)
			{
				// An entry is added for each data source even without readable properties; only
				// sourceType is always written, and it defaults to regular when absent.
				Element elmDataSrc = elmResponse.addElement("dataSource");

				String dsProp = myGW.getObjectPropertyValue(hDataSrcs[idx], gRes.RID_cmDataSource);
				if (dsProp != null)
				{
					elmDataSrc.addElement("cmDataSource").addText(dsProp);
				}

				dsProp = myGW.getObjectPropertyValue(hDataSrcs[idx], gRes.RID_interface);
				if (dsProp != null)
				{
					elmDataSrc.addElement("interface").addText(dsProp);
				}

				dsProp = myGW.getObjectPropertyValue(hDataSrcs[idx], gRes.getResourceID("sourceType"));
				elmDataSrc.addElement("sourceType").addText(dsProp != null ? dsProp : "regular");

				dsProp = myGW.getObjectPropertyValue(hDataSrcs[idx], gRes.getResourceID("sourcePath"));
				if (dsProp != null)
				{
					elmDataSrc.addElement("sourcePath").addText(dsProp);
				}

				// directAccess is read from the first child property named directAccess, and the
				// element is written only when a value is found.
				MFWNodeHandle[] hCustProps = myGW.queryObject(hDataSrcs[idx], MFWQuerySpec.create("property[name='directAccess']"));
				String directAccess = null;
				if (hCustProps.length > 0)
				{
					directAccess = myGW.getObjectPropertyValue(hCustProps[0], gRes.RID__Value);
				}
				if (directAccess != null)
				{
					elmDataSrc.addElement("directAccess").addText(directAccess);
				}
			}

			// Cube namespaces at any depth are reported as extra data sources: cubeCMDataSource
			// maps to cmDataSource and cubeType to interface, sourceType is fixed to regular, and
			// no sourcePath or directAccess is written.
			MFWQuerySpec qsLWMs = MFWQuerySpec.create("/project//namespace[isCube='true']");
			MFWNodeHandle [] hDLwmNSs = myGW.query(qsLWMs);
			for (int idx =0; idx < hDLwmNSs.length; idx++)
			{
				Element elmDataSrc = elmResponse.addElement("dataSource");

				String nsProp = myGW.getObjectPropertyValue(hDLwmNSs[idx], gRes.getResourceID("cubeCMDataSource"));
				if (nsProp != null)
				{
					elmDataSrc.addElement("cmDataSource").addText(nsProp);
				}

				nsProp = myGW.getObjectPropertyValue(hDLwmNSs[idx], gRes.getResourceID("cubeType"));
				if (nsProp != null)
				{
					elmDataSrc.addElement("interface").addText(nsProp);
				}

				elmDataSrc.addElement("sourceType").addText("regular");
			}
		}
		finally
		{
		  if (myGW != null)
		  {
			  myGW.close();
		  }
		}
	}

	public static MFWRequestContext makeMFWReqContext(BIBusEnvelope soapEnvelope)
	{
		// Without a CRN cookie, both locales default to en; with one, they are taken from its
		// productLocale and contentLocale preferences.
		String cookieString = soapEnvelope.getCookieValue("CRN");
		CROneCookie aCookie =  (cookieString == null)? null : new CROneCookie(cookieString);
		MFWRequestContext aReqContext = MFWRequestContext.create(
				(aCookie == null) ? "en" : (String)aCookie.getPreferences().get("productLocale"),
				(aCookie == null) ? "en" : (String)aCookie.getPreferences().get("contentLocale"),
				soapEnvelope.getPassportID());

		/* disconnect the request context from the cm object class diagram*/
		addNoLWM2RequestContext(aReqContext);
		return aReqContext;
	}
	/* disconnect the request context from the cm object class diagram*/
	public static void addNoLWM2RequestContext(MFWRequestContext aReqContext)
	{
		try
		{
			// The connection spec is a parsed empty noLWMCluster element. The parser blocks
			// doctypes and external entities, and both the parse error and setFeature's
			// SAXException are wrapped as RuntimeException.
			StringReader myReader = new StringReader("<noLWMCluster/>");
			SAXReader myParser = new SAXReader();
			myParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			myParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = myParser.read(myReader);
			aReqContext.setConnectionSpec(document.getRootElement());
		}
		catch(DocumentException de)
		{
			throw new RuntimeException(de);
		}
		catch(SAXException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}

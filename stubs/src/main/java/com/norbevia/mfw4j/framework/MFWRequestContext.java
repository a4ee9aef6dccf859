// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.reportservice.RequestInvoker;

import org.dom4j.Element;

// The caller's request settings. The engine reads the product locale and advanced ID resolution
// (IDs that run through shortcuts); the invoker, envelope, prompts and connection spec are for
// running queries, which this engine does not do, so it takes them and keeps nothing.
public class MFWRequestContext
{
	private final String m_productLocale;
	private boolean m_advancedIDResolution;

	private MFWRequestContext(String productLocale)
	{
		m_productLocale = productLocale;
	}

	public static MFWRequestContext create(String productLocale, String contentLocale, String passport)
	{
		return new MFWRequestContext(productLocale);
	}

	public String getProductLocale()
	{
		return m_productLocale;
	}

	public void setAdvancedIDResolution(boolean advanced)
	{
		m_advancedIDResolution = advanced;
	}

	public boolean isAdvancedIDResolution()
	{
		return m_advancedIDResolution;
	}

	public void setRequestInvoker(RequestInvoker invoker)
	{
	}

	public void setBiBusEnvelope(BIBusEnvelope envelope)
	{
	}

	public void setPromptResolution(Element parameters)
	{
	}

	public void setConnectionSpec(Element connection)
	{
	}
}

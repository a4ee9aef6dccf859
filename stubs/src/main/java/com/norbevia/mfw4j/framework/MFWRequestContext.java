// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.reportservice.RequestInvoker;

import org.dom4j.Element;

public class MFWRequestContext
{
	public static MFWRequestContext create(String productLocale, String contentLocale, String passport)
	{
		throw new UnsupportedOperationException("MFWRequestContext.create");
	}

	public String getProductLocale()
	{
		throw new UnsupportedOperationException("MFWRequestContext.getProductLocale");
	}

	public void setAdvancedIDResolution(boolean advanced)
	{
		throw new UnsupportedOperationException("MFWRequestContext.setAdvancedIDResolution");
	}

	public void setRequestInvoker(RequestInvoker invoker)
	{
		throw new UnsupportedOperationException("MFWRequestContext.setRequestInvoker");
	}

	public void setBiBusEnvelope(BIBusEnvelope envelope)
	{
		throw new UnsupportedOperationException("MFWRequestContext.setBiBusEnvelope");
	}

	public void setPromptResolution(Element parameters)
	{
		throw new UnsupportedOperationException("MFWRequestContext.setPromptResolution");
	}

	public void setConnectionSpec(Element connection)
	{
		throw new UnsupportedOperationException("MFWRequestContext.setConnectionSpec");
	}
}

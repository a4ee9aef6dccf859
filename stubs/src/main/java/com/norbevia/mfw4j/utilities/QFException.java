// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import org.apache.axis.AxisFault;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

// Unchecked: caught where no call declares it.
public class QFException extends RuntimeException
{
	private int m_errorCode;
	private Element m_dom;

	public QFException(int errorCode)
	{
		super();
		m_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	public Element getDOM()
	{
		return m_dom;
	}

	public void setDOM(Element dom)
	{
		m_dom = dom;
	}

	// Throws a QFException when the fault is a query fault: its code reads CQE-<number>.
	public static void checkQF(AxisFault fault)
	{
		String code = fault.getFaultCode() == null ? "" : fault.getFaultCode().getLocalPart();
		if (code.matches("CQE-\\d+"))
		{
			Element dom = DocumentHelper.createElement("Fault");
			dom.addElement("faultcode").setText(code);
			dom.addElement("faultstring").setText(String.valueOf(fault.getFaultString()));
			QFException qf = new QFException(Integer.parseInt(code.substring(4)));
			qf.setDOM(dom);
			throw qf;
		}
	}
}

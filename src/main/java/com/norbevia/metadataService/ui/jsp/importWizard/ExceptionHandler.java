/*
 * Turns a Throwable into a JSON string with its message under "messageString" and an HTML-encoded
 * stack trace under "stackTrace". For an Axis fault, it first parses the first SOAP header for a
 * recoverable CAM authentication error and adds the CAMNamespace value under "isCAM"/"namespace".
 * Otherwise it asks QFException.checkQF to classify the fault and, when a DOM is returned, adds it
 * under "isQF"/"faultDom". throwableToString is public on its own and also serves outside the JSON
 * path.
 */
package com.norbevia.metadataService.ui.jsp.importWizard;

import com.norbevia.ccl4j.exceptions.ICCLExceptionHandling;
import com.norbevia.ccl4j.resource.CCLResource;
import com.norbevia.ccl4j.util.CCLExceptionHelper;
import com.norbevia.metadataService.ui.util.EncodingUtility;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.mfw4j.utilities.QFException;
import com.ibm.json.java.JSONObject;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ExceptionHandler {

	public static String getExceptionString(Throwable exception, QFFaultHelper faultHelper) {
		return BuildJsonExceptionString(exception, faultHelper);		
	}
	
	/**
	 * Returns null when there are no headers, no CAM or exception element, a different error code,
	 * or no item named CAMNamespace. Only the first header is examined. Each // path searches the
	 * whole parsed header from its root, not only below the element it is called on.
	 */
	private static String getCAMNamespace(AxisFault fault) {
		
		try {
			List headers = fault.getHeaders();

			if (headers != null && headers.size() > 0) {
		
				SOAPHeaderElement she = (SOAPHeaderElement)headers.get(0);
				
				SAXReader reader = new SAXReader();
				// These settings stop the parser from reading a DOCTYPE or expanding external
				// entities found in the header text.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Element dom = reader.read(new StringReader(she.getAsString())).getRootElement();
		
				Element cam = (Element) dom.selectSingleNode("//*[local-name()='CAM']");
				
				if (cam != null) {
				
					Element exc = (Element) cam.selectSingleNode("//*[local-name()='exception']");
					
					if (exc != null) {
					
						Element errorCodeString = (Element)exc.selectSingleNode("//*[local-name()='errorCodeString']");
						
						if (errorCodeString != null && "camAuthUserRecoverable".equals(errorCodeString.getText())) {
							List items = exc.selectNodes("//*[local-name()='item']");
							for (Object o : items) {
								Element curItem = (Element) o;
								Element name = curItem.element("name");
								if ((name != null) && "CAMNamespace".equals(name.getText())) {
									Element value = curItem.element("value");
									return value.getText();
								}
							}
							
						}
					}
				}		
			}
			
		} catch (DocumentException de){
			throw new RuntimeException(de.getMessage(),de);
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged and checked ones are wrapped. Either way
			// the failure propagates out of getExceptionString rather than producing JSON.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		
		return null;
	}
	
	private static String BuildJsonExceptionString(Throwable exception, QFFaultHelper faultHelper)
	{
		String jsonMessage = null;
		JSONObject jsonExceptionObj = new JSONObject();
		jsonExceptionObj.put("messageString",exception.getMessage());
		// Called with no prefix message, no length limit, HTML encoding and a null resource.
		String strTrace = throwableToString(null, exception, 0, true, null);
		jsonExceptionObj.put("stackTrace", strTrace);
		
		// A CAM namespace takes precedence; the QF check runs only when none was found.
		if (exception instanceof AxisFault) {
			String namespace = getCAMNamespace((AxisFault)exception);
			if (namespace != null) {
				jsonExceptionObj.put("isCAM",true);
				jsonExceptionObj.put("namespace", namespace);
			} else {
				try {
					// checkQF reports a QF fault by throwing QFException. If it returns normally,
					// or the exception carries no DOM, no QF keys are added.
					QFException.checkQF((AxisFault)exception);
				} catch (QFException qf) {
					Element dom = qf.getDOM();
					if (dom != null) {
						jsonExceptionObj.put("isQF",true);
						jsonExceptionObj.put("faultDom", dom.asXML());
					}
				} catch (Exception e)
				{
					// ignore anything else but a QF exception
				}
			}
		}
		
		jsonMessage = jsonExceptionObj.toString();
		return jsonMessage;
	}
	
	/**
	 * If the throwable implements ICCLExceptionHandling and has a root exception, that root's
	 * trace is printed instead. The optional msg is printed before the trace. A null throwable
	 * yields the text "null".
	 */
	public static String throwableToString(String msg, Throwable throwable, int maxLen, boolean htmlEncode, CCLResource res)
	{
		String string = null;
		if (throwable != null)
		{
			if (throwable instanceof ICCLExceptionHandling)
			{
				ICCLExceptionHandling icclex = (ICCLExceptionHandling) throwable;
				Throwable th = icclex.getRootException();
				if (th != null)
					throwable = th;
			}
			StringWriter stringWriter = new StringWriter(6000);
			PrintWriter printWriter = new PrintWriter(stringWriter, true);
			if (msg != null)
				printWriter.println(msg);
			CCLExceptionHelper.printLocalizedStackTrace(throwable, res, printWriter);
			string = stringWriter.toString();
		}
		if (string == null)
			string = "null";
		// A maxLen of zero or less means no limit. With maxLen 10, a 25-character trace becomes
		// its first 10 characters plus "...", which is 13 in all. Truncation happens before
		// encoding, so the encoded result can be longer than maxLen.
		if (maxLen > 0)
		{
			int len = string.length();
			if (len > maxLen)
			{
				string = string.substring(0, maxLen);
				string += "...";
			}
		}
		if (htmlEncode)
		{
			string = EncodingUtility.htmlencode(string);
			// Line breaks become <br> only after encoding, so these tags are not escaped.
			string = MFWStringHelper.replaceAll(string, "\n", "<br>");
		}
		return string;
	}


	
}

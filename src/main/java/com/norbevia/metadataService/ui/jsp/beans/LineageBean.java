/*
 * Serves as the base JSP bean that binds to one servlet request and exposes request data,
 * configuration values and localized messages. setRequest must run first: it reads the message
 * context and producer from request attributes, builds the UI request params and captures any
 * report lineage element. The envelope getters later read from that same context. Messages use a
 * LocalizedStrings instance that is created lazily from the locale in the CRN cookie.
 */
package com.norbevia.metadataService.ui.jsp.beans;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.metadataService.ui.MessageHelper;
import com.norbevia.metadataService.ui.UIHandler;
import com.norbevia.metadataService.ui.request.UIRequestParams;
import com.norbevia.metadataService.util.misc.LocalizedStrings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.CROneCookie;
import com.ibm.icu.util.ULocale;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class LineageBean implements MessageHelper {

	protected MessageContext m_context;
	protected UIHandler m_producer = null;
	protected UIRequestParams m_requestParams = null;
	protected HttpServletRequest m_request;
	private LocalizedStrings m_localizedStrings;
	// Only used if using report lineage
	private Element m_elemReportLineage;

	public UIRequestParams getRequestParams() {
		return m_requestParams;
	}

	public void setRequest(HttpServletRequest request) {

		// Both request attributes must already be set; m_context is dereferenced on the next line.
		m_context = (MessageContext) request.getAttribute("bibus.context");
		m_producer = (UIHandler) request.getAttribute("producer");
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) m_context.getProperty("request.envelope");

		m_requestParams = new UIRequestParams(requestEnvelope, this, m_producer.getPdkConfiguration());
		m_request = request;

		// Keeps the first non-null element across repeated setRequest calls; later calls never
		// replace it.
		if (m_elemReportLineage == null && m_requestParams.getReportLineageElem() != null) {
			m_elemReportLineage = m_requestParams.getReportLineageElem();
		}
	}

	public Element getReportLineageResponseElem() {
		return m_elemReportLineage;
	}

	public boolean isUsingReportLineage() {
		return m_elemReportLineage != null;
	}

	public String getRawReportLineageResponse() {
		if (m_elemReportLineage != null) {
			String value = m_elemReportLineage.asXML();
			// Escapes angle brackets so the XML appears as visible text in the page. '&' is left
			// as is.
			value = value.replaceAll(">", "&gt;");
			value = value.replaceAll("<", "&lt;");
			return value;
		} else {
			return "";
		}
	}

	public String getWebContent() {
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) m_context.getProperty("request.envelope");
		String webContent = requestEnvelope.getEnvironmentValue("WEB_CONTENT_ROOT");
		return webContent;
	}

	public String getCaf()

	{
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) m_context.getProperty("request.envelope");
		return requestEnvelope.getCookieValue("caf");
	}

	public String getInternalDispatcher()

	{
		try {
			// The configuration is initialised on every call. A configuration failure yields null,
			// which callers must handle.
			ICCLConfiguration x = CCLConfigurationFactory.getInstance();

			x.init();

			String value = x.getValue("internalDispatcher", true);
			return value;
		} catch (CCLConfigurationException e) {
			return null;
		}
	}

	public String getGateway()

	{
		try {
			ICCLConfiguration x = CCLConfigurationFactory.getInstance();

			x.init();

			String value = x.getValue("gateway", true);
			return value;
		} catch (CCLConfigurationException e) {
			return null;
		}
	}

	public String getLocale() {
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) m_context.getProperty("request.envelope");
		// Uses the cookie's contentLocale preference when present; a missing or empty cookie, or a
		// missing preference, gives "en".
		String cookieValue = requestEnvelope.getCookieValue("CRN");
		if (cookieValue != null && !cookieValue.isEmpty()) {
			CROneCookie crnCookie = new CROneCookie(cookieValue);
			Object contentLocale = crnCookie.getPreferences().get("contentLocale");
			if (contentLocale != null) {
				return contentLocale.toString();
			}
		}
		return "en";
	}

	public boolean isLocaleBiDi() {
		String locale = getLocale();
		// Tells the page whether to lay out right to left, as ICU decides for that locale code.
		return new ULocale(locale).isRightToLeft();
	}

	@Override
	public String getMessage(String key) {
		// Created on the first call and then reused, so the locale is fixed by whichever
		// getMessage call comes first.
		if (m_localizedStrings == null) {
			m_localizedStrings = new LocalizedStrings(getLocale());
		}
		return m_localizedStrings.getLocalizedValue(key);
	}

	@Override
	public String getMessage(String key, String param) {
		if (m_localizedStrings == null) {
			m_localizedStrings = new LocalizedStrings(getLocale());
		}
		// Wraps the single parameter in an array for substitution into the localized pattern.
		Object[] arguments = new Object[1];
		arguments[0] = param;
		return m_localizedStrings.getLocalizedValue(key, arguments);
	}

}

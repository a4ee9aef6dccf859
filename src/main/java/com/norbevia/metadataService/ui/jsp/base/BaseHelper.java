/*
 * BaseHelper holds the per-request state shared by JSP helpers. setRequest reads the message
 * context, the producer and the request envelope from servlet request attributes, then takes the
 * content and product locales from a CMQuery built over the envelope's header and CRN cookie. The
 * other getters read environment values, the passport, the dispatcher and localized messages from
 * that state, so setRequest must run first. Exceptions are recorded with setFault and tested with
 * isFaulted.
 */
package com.norbevia.metadataService.ui.jsp.base;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;
import com.norbevia.metadataService.ui.UIHandler;
import com.norbevia.metadataService.ui.util.EncodingUtility;
import com.norbevia.metadataService.util.misc.LocalizedStrings;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.CROneCookie;
import com.ibm.icu.util.ULocale;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * 
 * The BaseHelper is the base class of all other helpers.
 * 
 *
 */
public class BaseHelper 
{
	/**
	 * Null means no fault; isFaulted reports exactly this.
	 */
	private Exception	      	   mSoapFault;
    private LocalizedStrings       m_localizedStrings;	
    private BIBusEnvelope       	m_BIBusRequestEnvelope;
    /**
     * These "en" defaults hold only until setRequest replaces both with the values from CMQuery.
     */
    private String 					m_contentLocale = "en";
    private String 					m_productLocale = "en";
    
    protected MessageContext m_context;
    protected UIHandler m_producer;
    protected HttpServletRequest m_request;
	
	public Exception getFault () { return mSoapFault; }
	
	public void setFault (Exception soapFault) { mSoapFault = soapFault; }

	/**
	 * Builds the header from the envelope that getEnvelope reads through the request attribute,
	 * not from the cached m_BIBusRequestEnvelope field.
	 */
	BiBusHeader getHeaderFromEnvelope()
	{		
        BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(getEnvelope());
        
        return header;	
    }
	
	public boolean isFaulted()
	{
		return mSoapFault != null;
	}
	
	public void setRequest(HttpServletRequest request)
	{
		// The "bibus.context" attribute must be present, because the envelope is read from this
		// context on the next step.
		m_context = (MessageContext)request.getAttribute("bibus.context");
		m_producer = (UIHandler)request.getAttribute("producer");
		m_request = request;
		
		m_BIBusRequestEnvelope = (BIBusEnvelope)m_context.getProperty("request.envelope");
		
        
        // CMQuery receives a clone of the header element rather than the envelope's own element,
        // together with the CRN cookie, which may be null.
        CMQuery cmQuery = new CMQuery((Element)m_BIBusRequestEnvelope.getBIBusHeader().clone(), getRequestCookie());
        m_contentLocale = cmQuery.getContentLocale();
        m_productLocale = cmQuery.getProductLocale();
	}
	
    public CROneCookie getRequestCookie()
    {  	
    	// Returns null when the envelope has no CRN cookie, and a wrapped cookie otherwise.
    	String cookieString = m_BIBusRequestEnvelope.getCookieValue("CRN");
    	return cookieString == null ? null : new CROneCookie(cookieString);	
    }
    
	public String getWebContent()
	{
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)m_context.getProperty("request.envelope");
		
		String webContent = requestEnvelope.getEnvironmentValue("WEB_CONTENT_ROOT");
					
		return webContent;
	}
	
	public String getGateway()
	{
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)m_context.getProperty("request.envelope");
		
		String gateway = requestEnvelope.getEnvironmentValue("SCRIPT_NAME");
		// A null or empty SCRIPT_NAME falls back to the configured "gateway" value. For example,
		// SCRIPT_NAME "" uses the configuration, and a configuration error is rethrown as an
		// unchecked exception.
		if (gateway == null || gateway.length() == 0) {
			try {
				gateway = m_producer.getConfiguration().getValue("gateway", true);
			}
			catch (CCLConfigurationException ccf) {
				throw new RuntimeException(ccf.getMessage(), ccf);
			}
		}
		return gateway;
	}
	
	public String getContentLocale()
	{
		return m_contentLocale;
	}
	
	public String getProductLocale()
	{
		return m_productLocale;
	}
	
	public boolean isLocaleBiDi(){
		// Right-to-left is judged from the content locale, not the product locale. For example,
		// "ar" gives true and "en" gives false.
		String locale = getContentLocale();
		return new ULocale(locale).isRightToLeft();
	}
	
	public String getInternalDispatcher()
	{
		return m_producer.getInternalDispatcher();
	}
		
	protected MessageContext getContext()
	{
	     return (MessageContext) m_request.getAttribute("bibus.context");
	}
	
	protected BIBusEnvelope getEnvelope()
	{
	     return (BIBusEnvelope)getContext().getProperty("request.envelope");
	}
	
	public String getPassport()
	{
		return getEnvelope().getPassportID();
	}

	  public String getMessage(String key)
		{
			// The LocalizedStrings object is created once, from the product locale at first use,
			// and is shared by all four message methods. It keeps that locale even if setRequest
			// runs again.
			if (null == m_localizedStrings)
			{
				m_localizedStrings = new LocalizedStrings(this.getProductLocale());
			}
			return m_localizedStrings.getLocalizedValue(key);
		}

	  public String getMessageWithParams(String key, String... params)
	  {
		if (null == m_localizedStrings) {
			m_localizedStrings = new LocalizedStrings(this.getProductLocale());
		}
		return m_localizedStrings.getLocalizedValue(key, params);
	  }

	  public String getHtmlEscapedMessage(String key)
	  {
	    if (null == m_localizedStrings) {
	      m_localizedStrings = new LocalizedStrings(this.getProductLocale());
	    }
	    String res = m_localizedStrings.getLocalizedValue(key);
	    // Escaping happens after the lookup, so the localized text is HTML-encoded as returned.
	    return EncodingUtility.htmlencode(res);
	  }

	  public String getHtmlEscapedParameterizedMessage(String key, String param1)
	  {
	    if (null == m_localizedStrings) {
	      m_localizedStrings = new LocalizedStrings(this.getProductLocale());
	    }
	    // The single parameter is wrapped in a one-element array for the parameterized lookup.
	    Object[] params = new Object[1];
	    params[0] = param1;
	    return EncodingUtility.htmlencode(m_localizedStrings.getLocalizedValue(key, params));
	  }
	  
	  
	  /**
	   * Returns <code>true</code> if the passport requires refreshing.
	   * @return true if the passport requires refreshing
	   */
	  public boolean requiresPassportRefreshing() {
		  // Returns false in this class. Subclasses may override it.
		  return false;
	  }

}

package com.norbevia.metadataService.util.misc;

import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.CROneCookie;

/**
 * An utility class to get the localized string. 
 */
public final class MDSRVLocaleUtils {
	
	/**
	 * Get the localized unknown error message
	 * 
	 * @param mc
	 * @return String localized error message
	 */
	public static String getUnknownErrorException(MessageContext mc) {
		LocalizedStrings localizedStrings = new LocalizedStrings(getLocale(mc));
		String errorMsg = localizedStrings.getLocalizedValue("MSR_UI_ui_unknown_error");
		return errorMsg;
	}
	
	/**
	 * Get the error message locolized message
	 * 
	 * @param e, throwable, to get the exception message; 
	 * @param mc, MessageContext
	 * @return String localized error message
	 */
	public static String getErrorMessage(Throwable e, MessageContext mc) {
	    String errMsg = null;
	    // The message of an MDSRVException is used as the bundle key and its args as format
	    // arguments, so getArgs must return a String[] at runtime. Any other throwable yields its
	    // own localized message without a bundle lookup.
	    if (e instanceof MDSRVException) {
	        String sErrCode = e.getMessage();
	        String[] args = (String[]) ((MDSRVException) e).getArgs();
	        errMsg = getErrorMessage(mc, sErrCode, args);
	    }
	    else
	        errMsg = e.getLocalizedMessage();
	    return errMsg;
	}
	
	/**
	 * Get the error message w/o params 
	 * 
	 * @param mc
	 * @param errCode
	 * @return String localized error message
	 */
	public static String getErrorMessage(MessageContext mc, String errCode) {
		return getErrorMessage(mc, errCode, null);
	}
	
	/**
	 * Get the error message with params
	 * 
	 * @param mc
	 * @param errCode
	 * @param args
	 * @return String localized error message
	 */
	public static String getErrorMessage(MessageContext mc, String errCode, String[] args) {
		LocalizedStrings localizedStrings = new LocalizedStrings(getLocale(mc));
		String errorMsg = localizedStrings.getLocalizedValue(errCode, args);
		return errorMsg;
	}
	
	/**
	 * get locale from cookies from MessageContext or return default as "en"
	 * 
	 * @param mc
	 */
	public static String getLocale(MessageContext mc) {
		if (mc == null)
			return "en";
		
		String locale = "en";
		// When mc is not null, this property must hold the request BIBusEnvelope, because the
		// cookie lookup below dereferences it.
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		
		String cookieValue = requestEnvelope.getCookieValue("CRN");
		if (cookieValue != null && cookieValue.length() != 0)
		{
			CROneCookie crnCookie = new CROneCookie(cookieValue);

			// The productLocale preference is returned as is, and LocalizedStrings later splits it
			// on '-' or '_'. A missing or empty CRN cookie, or no such preference, gives "en".
			Object productLocale = crnCookie.getPreferences().get("productLocale");
			if (productLocale != null) {
				return productLocale.toString();
			}
		}
		return locale;
	}
}

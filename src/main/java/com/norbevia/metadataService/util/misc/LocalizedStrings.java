/*
 * Looks up messages in a resource bundle for a locale given as text such as "en-US", and formats
 * them with MessageFormat when arguments are passed. Each instance fixes its locale and bundle
 * when it is constructed.
 */
package com.norbevia.metadataService.util.misc;

import com.norbevia.metadataService.util.logging.MDSRVLogUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalizedStrings
{
	private static final String BUNDLENAME = "mdsrv";
	
	Locale m_locale;
	ResourceBundle m_bundle;
	
	/**
	 * Matches an apostrophe with no apostrophe directly before or after it, so apostrophes that
	 * are already doubled are left alone.
	 */
	Pattern aposRegex = Pattern.compile( "(?<!')'(?!')" );
	
	public static final String SECTION_OBJECTMODEL  = "MSR_OM_";
	public static final String SECTION_AUTHOREDREPORT = "MSR_AU_";

	public LocalizedStrings(String localeStr)
	{
		initLocale(localeStr);
		m_bundle = ResourceBundle.getBundle (BUNDLENAME, m_locale);
	}

	/**
	 * Splits on "-" or "_" and uses at most the first two parts, so "en-US" and "en_US" both give
	 * language "en" and country "US". A string made only of separators, such as "-", splits into
	 * an empty array and falls back to "en". localeStr must not be null.
	 */
	private void initLocale(String localeStr) {
		String[] localeParts = localeStr.split ("-|_");
		if (localeParts.length == 1)
		{
			m_locale = new Locale(localeParts[0]);
		}
		else if (localeParts.length > 1)
		{
			m_locale = new Locale(localeParts[0], localeParts[1]);
		}
		else
		{
			MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("got strange locale: " + localeStr + ". Using 'en'");
			m_locale = new Locale("en");
		}
	}

	public LocalizedStrings(String localeStr, String bundleName)
	{
		initLocale(localeStr);
		
		m_bundle = ResourceBundle.getBundle(bundleName, m_locale);
	}

	public ResourceBundle getBundle() {
		return m_bundle;
	}
	
	public String getLocalizedValue(String key) {
		return getLocalizedValue(key, null);
	}
	
	public String getLocalizedValue(String key, Object[] arguments) {
		String localizedMessage = null;
		try
		{
			localizedMessage = m_bundle.getString (key);
		}
		catch (MissingResourceException mre)
		{
			// A missing key yields the exception's message text instead of throwing, so callers
			// always receive a string.
			return mre.getMessage ();
		}
		if (arguments != null && arguments.length > 0)
		{
			// escape single apostrophes so MessageFormat keeps them
			Matcher match = aposRegex.matcher(localizedMessage);
			// For example "Can't open {0}" becomes "Can''t open {0}", which formats to "Can't open
			// x" for the argument "x". Without arguments the stored text is returned as it is, and
			// no escaping or formatting takes place.
			localizedMessage = match.replaceAll("''");
			localizedMessage = MessageFormat.format (localizedMessage, arguments);
		}
		return localizedMessage;

	}
}

// Stand-in for the date text formatter (jd.util).
package jd.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.apache.poi.ss.usermodel.DateUtil;

// A date, or a date and time, read from a spreadsheet serial day number ("45322.0", "45322.75") or from
// ISO text ("2024-01-31", "2024-01-31T18:00:00", "2024-01-31 18:00"). A text that is neither throws
// IllegalArgumentException.
public class DateFormat
{
	private final LocalDateTime m_value;
	private final boolean m_hasTime;

	private DateFormat(LocalDateTime value, boolean hasTime)
	{
		m_value = value;
		m_hasTime = hasTime;
	}

	public static DateFormat getFormat(String value)
	{
		String text = value.trim();
		try
		{
			// the spreadsheet 1900 date system, to the nearest second; a whole number is a date.
			double serial = Double.parseDouble(text);
			if (!DateUtil.isValidExcelDate(serial))
				throw new IllegalArgumentException("Not a date: " + value);
			LocalDateTime date = DateUtil.getLocalDateTime(serial, false, true);
			return new DateFormat(date, serial != Math.floor(serial));
		}
		catch (NumberFormatException e)
		{
			// not a number: ISO text
		}
		try
		{
			if (text.length() <= 10)
				return new DateFormat(LocalDate.parse(text).atStartOfDay(), false);
			return new DateFormat(LocalDateTime.parse(text.replace(' ', 'T')), true);
		}
		catch (DateTimeParseException e)
		{
			throw new IllegalArgumentException("Not a date: " + value, e);
		}
	}

	// The date as XSD lexical text: yyyy-MM-dd for a date, yyyy-MM-ddTHH:mm:ss when a time was given.
	@Override
	public String toString()
	{
		return m_hasTime ? m_value.truncatedTo(ChronoUnit.SECONDS).toString().replaceFirst("T(\\d\\d:\\d\\d)$", "T$1:00")
			: m_value.toLocalDate().toString();
	}
}

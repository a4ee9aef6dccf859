// Stand-in for the date text formatter (jd.util).
package jd.util;

public class DateFormat
{
	public static DateFormat getFormat(String value)
	{
		throw new UnsupportedOperationException("DateFormat.getFormat");
	}

	// The date as XSD lexical text.
	@Override
	public String toString()
	{
		throw new UnsupportedOperationException("DateFormat.toString");
	}
}

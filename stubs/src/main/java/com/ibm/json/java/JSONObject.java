// Stand-in for the JSON library (com.ibm.json.java).
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// A JSON object is a map of names to values (String, Boolean, numbers, JSONObject, JSONArray).
public class JSONObject extends HashMap<String, Object>
{
	// Reads a JSON object: objects become JSONObject, arrays JSONArray, strings String, true/false
	// Boolean, integers Long, other numbers Double; text that is no JSON object is an IOException.
	public static JSONObject parse(String text) throws IOException
	{
		if (text == null)
		{
			throw new IOException("No JSON text");
		}
		Parser parser = new Parser(text);
		parser.space();
		if (parser.peek() != '{')
		{
			throw new IOException("The JSON text is no object, at offset " + parser.m_pos);
		}
		Object value = parser.value();
		parser.space();
		if (parser.m_pos < text.length())
		{
			throw new IOException("Text after the JSON object, at offset " + parser.m_pos);
		}
		return (JSONObject) value;
	}

	// Writes the object as JSON text.
	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		write(this, out);
		return out.toString();
	}

	static void write(Object value, StringBuilder out)
	{
		if (value == null || value instanceof Boolean || value instanceof Number)
		{
			out.append(value);
		}
		else if (value instanceof Map)
		{
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			{
				out.append(first ? "" : ",");
				first = false;
				write(String.valueOf(e.getKey()), out);
				out.append(':');
				write(e.getValue(), out);
			}
			out.append('}');
		}
		else if (value instanceof Iterable)
		{
			out.append('[');
			boolean first = true;
			for (Object item : (Iterable<?>) value)
			{
				out.append(first ? "" : ",");
				first = false;
				write(item, out);
			}
			out.append(']');
		}
		else
		{
			String s = value.toString();
			out.append('"');
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				switch (c)
				{
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				default:
					if (c < 0x20)
					{
						out.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						out.append(c);
					}
				}
			}
			out.append('"');
		}
	}

	// A recursive-descent reader of JSON text (RFC 8259).
	private static class Parser
	{
		private final String m_text;
		private int m_pos;

		Parser(String text)
		{
			m_text = text;
		}

		char peek()
		{
			return m_pos < m_text.length() ? m_text.charAt(m_pos) : (char) -1;
		}

		void space()
		{
			while (m_pos < m_text.length() && " \t\r\n".indexOf(m_text.charAt(m_pos)) >= 0)
			{
				m_pos++;
			}
		}

		private IOException error(String what)
		{
			return new IOException(what + " at offset " + m_pos + " of the JSON text");
		}

		private void expect(char c) throws IOException
		{
			space();
			if (peek() != c)
			{
				throw error("'" + c + "' expected");
			}
			m_pos++;
		}

		Object value() throws IOException
		{
			space();
			char c = peek();
			if (c == '{')
			{
				m_pos++;
				JSONObject object = new JSONObject();
				space();
				if (peek() == '}')
				{
					m_pos++;
					return object;
				}
				do
				{
					space();
					if (peek() != '"')
					{
						throw error("A name expected");
					}
					String name = string();
					expect(':');
					object.put(name, value());
					space();
				}
				while (peek() == ',' && ++m_pos > 0);
				expect('}');
				return object;
			}
			if (c == '[')
			{
				m_pos++;
				JSONArray array = new JSONArray();
				space();
				if (peek() == ']')
				{
					m_pos++;
					return array;
				}
				do
				{
					array.add(value());
					space();
				}
				while (peek() == ',' && ++m_pos > 0);
				expect(']');
				return array;
			}
			if (c == '"')
			{
				return string();
			}
			for (String word : new String[] {"true", "false", "null"})
			{
				if (m_text.startsWith(word, m_pos))
				{
					m_pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			return number();
		}

		private String string() throws IOException
		{
			m_pos++;
			StringBuilder s = new StringBuilder();
			while (true)
			{
				if (m_pos >= m_text.length())
				{
					throw error("Unterminated string");
				}
				char c = m_text.charAt(m_pos++);
				if (c == '"')
				{
					return s.toString();
				}
				if (c < 0x20)
				{
					throw error("Control character in a string");
				}
				if (c != '\\')
				{
					s.append(c);
					continue;
				}
				char e = m_pos < m_text.length() ? m_text.charAt(m_pos++) : 0;
				switch (e)
				{
				case '"': case '\\': case '/': s.append(e); break;
				case 'b': s.append('\b'); break;
				case 'f': s.append('\f'); break;
				case 'n': s.append('\n'); break;
				case 'r': s.append('\r'); break;
				case 't': s.append('\t'); break;
				case 'u':
					if (m_pos + 4 > m_text.length())
					{
						throw error("Bad \\u escape");
					}
					try
					{
						s.append((char) Integer.parseInt(m_text.substring(m_pos, m_pos + 4), 16));
					}
					catch (NumberFormatException nfe)
					{
						throw error("Bad \\u escape");
					}
					m_pos += 4;
					break;
				default:
					throw error("Bad escape");
				}
			}
		}

		private Number number() throws IOException
		{
			int start = m_pos;
			while (m_pos < m_text.length() && "+-0123456789.eE".indexOf(m_text.charAt(m_pos)) >= 0)
			{
				m_pos++;
			}
			String n = m_text.substring(start, m_pos);
			if (!n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
			{
				m_pos = start;
				throw error("A value expected");
			}
			if (n.matches("-?[0-9]+"))
			{
				try
				{
					return Long.valueOf(n);
				}
				catch (NumberFormatException tooLong)
				{
					// falls through to a double
				}
			}
			return Double.valueOf(n);
		}
	}
}

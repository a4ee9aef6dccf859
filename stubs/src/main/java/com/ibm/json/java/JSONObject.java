// Stand-in for the JSON library (com.ibm.json.java).
package com.ibm.json.java;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

// A JSON object is a map of names to values (String, Boolean, numbers, JSONObject, JSONArray).
public class JSONObject extends HashMap<String, Object>
{
	// Reads a JSON object through a JSON parser library: objects become JSONObject, arrays
	// JSONArray, strings String, true/false Boolean, integers Long, other numbers Double; text that
	// is no JSON object is an IOException.
	public static JSONObject parse(String text) throws IOException
	{
		try
		{
			JsonReader reader = new JsonReader(new StringReader(text));
			JsonElement element = JsonParser.parseReader(reader);
			if (!element.isJsonObject() || reader.peek() != JsonToken.END_DOCUMENT)
			{
				throw new IOException("The text is no JSON object");
			}
			return (JSONObject) wrap(element);
		}
		catch (RuntimeException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	private static Object wrap(JsonElement element)
	{
		if (element.isJsonObject())
		{
			JSONObject object = new JSONObject();
			for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet())
			{
				object.put(e.getKey(), wrap(e.getValue()));
			}
			return object;
		}
		if (element.isJsonArray())
		{
			JSONArray array = new JSONArray();
			for (JsonElement item : element.getAsJsonArray())
			{
				array.add(wrap(item));
			}
			return array;
		}
		if (element.isJsonNull())
		{
			return null;
		}
		JsonPrimitive value = element.getAsJsonPrimitive();
		if (value.isBoolean())
		{
			return value.getAsBoolean();
		}
		if (value.isNumber())
		{
			String number = value.getAsString();
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}
		return value.getAsString();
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
}

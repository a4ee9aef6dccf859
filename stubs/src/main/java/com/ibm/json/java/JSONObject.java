// Stand-in for the JSON library (com.ibm.json.java).
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

// A JSON object is a map of names to values (String, Boolean, numbers, JSONObject, JSONArray).
public class JSONObject extends HashMap<String, Object>
{
	public static JSONObject parse(String text) throws IOException
	{
		throw new UnsupportedOperationException("JSONObject.parse");
	}

	// Writes the object as JSON text.
	@Override
	public String toString()
	{
		throw new UnsupportedOperationException("JSONObject.toString");
	}
}

// Stand-in for the JSON library (com.ibm.json.java).
package com.ibm.json.java;

import java.util.ArrayList;

// A JSON array is a list of values.
public class JSONArray extends ArrayList<Object>
{
	// Writes the array as JSON text.
	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		JSONObject.write(this, out);
		return out.toString();
	}
}

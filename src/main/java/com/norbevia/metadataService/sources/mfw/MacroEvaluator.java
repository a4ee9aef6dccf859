package com.norbevia.metadataService.sources.mfw;

/**
 * Class that evaluates a macro of a query object's value
 */
public class MacroEvaluator 
{
	/**
	 * Evaluates a macro in a string
	 * @param macroString a String from an Item's value looking like #$Query1.CustNum# or ?ProdNum?
	 * @return the input string, unchanged
	 */
	public String evaluate(String macroString)
	{
		return macroString;
	}
}

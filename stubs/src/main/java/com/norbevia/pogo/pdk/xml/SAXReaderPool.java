// Stand-in for the host dispatcher's pool of SAX readers (pogo.pdk.xml).
package com.norbevia.pogo.pdk.xml;

public class SAXReaderPool
{
    // Nothing in this tree takes readers from the pool, so the settings are not kept.
    public static void prepare(boolean validateSchema, int cacheSize)
    {
    }
}

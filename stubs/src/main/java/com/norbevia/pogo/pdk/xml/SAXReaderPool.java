// Stand-in for the host dispatcher's pool of SAX readers (pogo.pdk.xml).
package com.norbevia.pogo.pdk.xml;

public class SAXReaderPool
{
    private static boolean s_validateSchema;
    private static int s_cacheSize;

    // Keeps the settings; nothing in this tree takes readers from the pool.
    public static synchronized void prepare(boolean validateSchema, int cacheSize)
    {
        s_validateSchema = validateSchema;
        s_cacheSize = cacheSize;
    }
}

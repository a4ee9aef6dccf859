// Stand-in for the host dispatcher's pool of SAX readers (pogo.pdk.xml).
package com.norbevia.pogo.pdk.xml;

public class SAXReaderPool
{
    public static void prepare(boolean validateSchema, int cacheSize)
    {
        throw new UnsupportedOperationException("SAXReaderPool.prepare");
    }
}

// Stand-in for the host dispatcher's content-store object in a query result (pogo.contentmanager).
package com.norbevia.pogo.contentmanager;

import org.dom4j.Element;

public class CMClass
{
    private final Element m_item;

    CMClass(Element item)
    {
        m_item = item;
    }

    /** @return the result's item element */
    public Element getItemElement()
    {
        return m_item;
    }
}

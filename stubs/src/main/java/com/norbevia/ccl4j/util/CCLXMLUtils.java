// Stand-in for the common library's XML text helpers (ccl4j.util).
package com.norbevia.ccl4j.util;

public class CCLXMLUtils
{
    // Escapes & < > " ' for element text; null gives "".
    public static String xmlEncode(String text)
    {
        StringBuffer buf = new StringBuffer();
        attributeEncode(text, buf);
        return buf.toString();
    }

    // Appends the text with & < > " ' escaped; null appends nothing.
    public static void attributeEncode(String text, StringBuffer buf)
    {
        if (text == null)
            return;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&apos;"); break;
                default: buf.append(c);
            }
        }
    }
}

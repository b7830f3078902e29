package com.bradetec.mf.common.xml;

/**
 * Writes the XML form of configuration elements into a string: start and end tags with escaped
 * attribute values, and CDATA sections. CDATA markers inside a text are written as
 * "<![_MF_CDATA[" and "]_MF_]>", which the import (XMLDocumentHandler) turns back.
 */
public class XMLStringWriter
{
    private final StringBuffer m_buffer = new StringBuffer();

    /**
     * Replaces every occurrence of target in source with replacement (plain text, no regular
     * expression).
     */
    public static String replaceAll(String source, String target, String replacement)
    {
        // A null source, or a null or empty target, returns the source unchanged; an empty target
        // would otherwise match at every index and never end the loop.
        if (source == null || target == null || target.length() == 0)
            return source;
        StringBuffer result = new StringBuffer(source.length());
        int from = 0;
        int found;
        while ((found = source.indexOf(target, from)) >= 0)
        {
            result.append(source, from, found).append(replacement);
            // Searching resumes after the match, so replaced text is never searched again:
            // replaceAll("aaa", "aa", "a") gives "aa".
            from = found + target.length();
        }
        result.append(source, from, source.length());
        return result.toString();
    }

    /**
     * A start tag; attributes are name, value pairs (a null value leaves the attribute out).
     */
    public void startElement(String name, String[] attributes, boolean empty)
    {
        m_buffer.append('<').append(name);
        // A trailing name without a value is ignored; names are written as given, and only values
        // are escaped.
        for (int i = 0; i + 1 < attributes.length; i += 2)
        {
            if (attributes[i + 1] != null)
                m_buffer.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        }
        m_buffer.append(empty ? "/>" : ">");
    }

    public void endElement(String name)
    {
        m_buffer.append("</").append(name).append('>');
    }

    public void cdata(String text)
    {
        String tmp = replaceAll(text, "<![CDATA[", "<![_MF_CDATA[");
        // Without these replacements, a "]]>" in the text would close the section early.
        m_buffer.append("<![CDATA[").append(replaceAll(tmp, "]]>", "]_MF_]>")).append("]]>");
    }

    /**
     * Apostrophes are left alone, so the result belongs inside double quotes, as startElement
     * writes it.
     */
    public static String escape(String value)
    {
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public String toString()
    {
        return m_buffer.toString();
    }
}

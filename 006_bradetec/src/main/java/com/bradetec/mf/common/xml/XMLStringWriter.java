package com.bradetec.mf.common.xml;

/**
 * Text helpers of the XML form of configuration elements.
 */
public class XMLStringWriter
{
    /**
     * Replaces every occurrence of target in source with replacement (plain text, no regular
     * expression).
     */
    public static String replaceAll(String source, String target, String replacement)
    {
        if (source == null || target == null || target.length() == 0)
            return source;
        StringBuffer result = new StringBuffer(source.length());
        int from = 0;
        int found;
        while ((found = source.indexOf(target, from)) >= 0)
        {
            result.append(source, from, found).append(replacement);
            from = found + target.length();
        }
        result.append(source, from, source.length());
        return result.toString();
    }
}

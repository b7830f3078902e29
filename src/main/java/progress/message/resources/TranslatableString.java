package progress.message.resources;

/**
 * One entry of a message bundle: the text, the class that raises it, a width hint for
 * translators, a comment and whether the text is to be translated.
 */
public class TranslatableString
{
    private final String m_text;
    private final String m_className;
    /**
     * Width hint for translators; getString and toString return only m_text.
     */
    private final double m_maxLength;
    private final String m_comment;
    private final boolean m_translate;

    public TranslatableString(String text, String className, double maxLength, String comment, boolean translate)
    {
        m_text = text;
        m_className = className;
        m_maxLength = maxLength;
        m_comment = comment;
        m_translate = translate;
    }

    public String getString()
    {
        return m_text;
    }

    /**
     * Gives the same text as getString, so String.valueOf on an entry yields its text.
     */
    public String toString()
    {
        return m_text;
    }
}

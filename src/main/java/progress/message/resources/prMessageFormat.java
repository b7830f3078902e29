package progress.message.resources;

import java.text.MessageFormat;

/**
 * Fills the numbered placeholders {0}, {1}... of a bundle text. Apostrophes in the texts are
 * plain characters (as in "can't"), not MessageFormat quotes.
 */
public final class prMessageFormat
{
    private prMessageFormat() {}

    public static String format(String pattern, Object[] args)
    {
        if (pattern == null)
            return null;
        // Doubling each apostrophe makes MessageFormat print it as itself: "can't open {0}" with
        // "x" gives "can't open x".
        String p = pattern.replace("'", "''");
        try
        {
            // Null args count as none; a placeholder with no argument stays as written, e.g.
            // "{0}".
            return new MessageFormat(p).format(args == null ? new Object[0] : args);
        }
        catch (IllegalArgumentException e)
        {
            // A text that is not a valid pattern is given back as it is.
            return pattern;
        }
    }
}

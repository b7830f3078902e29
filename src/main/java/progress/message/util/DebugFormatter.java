package progress.message.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats a debug line as "[timestamp] name: text". SINGLE_THREAD keeps one date format and
 * locks it for each line.
 */
public class DebugFormatter
{
    public static final DebugFormatter SINGLE_THREAD = new DebugFormatter();

    private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");

    public String format(String name, String text)
    {
        return format(name, text, true);
    }

    public String format(String name, String text, boolean withTimestamp)
    {
        StringBuilder sb = new StringBuilder();
        if (withTimestamp)
        {
            // SimpleDateFormat keeps state while it formats, so use shared across threads must
            // hold this lock.
            synchronized (m_dateFormat)
            {
                sb.append('[').append(m_dateFormat.format(new Date())).append("] ");
            }
        }
        // A null name or text is written as "null".
        return sb.append(name).append(": ").append(text).toString();
    }
}

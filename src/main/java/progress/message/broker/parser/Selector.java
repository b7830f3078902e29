package progress.message.broker.parser;

import java.io.IOException;
import java.io.Reader;

import javax.jms.JMSException;

/**
 * The broker's message selector parser: reads the selector text and compiles it (JMS 1.1 selector
 * syntax, with the client library's selector grammar) into a MessageSelector.
 */
public class Selector
{
    private final Reader m_reader;

    public Selector(Reader reader)
    {
        m_reader = reader;
    }

    /**
     * Reads the whole selector text and compiles it.
     *
     * @throws ParseException the text is not a valid selector
     */
    public MessageSelector MessageSelector() throws ParseException
    {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[256];
        try
        {
            // Reads until read returns -1; the reader is not closed here.
            for (int n; (n = m_reader.read(buf)) > 0; )
                text.append(buf, 0, n);
        }
        catch (IOException e)
        {
            // An I/O failure is reported like a syntax error.
            throw new ParseException("Cannot read the selector: " + e.getMessage());
        }
        try
        {
            return new MessageSelector(text.toString());
        }
        catch (JMSException e)
        {
            // Compile errors of the client parser also become ParseException, with their text
            // only.
            throw new ParseException(e.getMessage());
        }
    }
}

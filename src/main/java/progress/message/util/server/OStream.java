package progress.message.util.server;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Class <code>OStream</code> prints stuff to standard out.
 *
 */
public class OStream {

	/**
	 * field with writer to text output stream for debugging
	 */
	static PrintWriter m_outputStream;
	
	/**
	 * Println a string followed by a newline.
	 * @param str the message to be printed
	 */
	public static void println(final String str) {
		// Lazy initialization without synchronization, so concurrent first calls may each build a
		// writer.
		if (null == m_outputStream){
			initStream();
		}
		m_outputStream.println(str);
	}

	/**
	 * Writes a newline through m_outputStream and its encoding.
	 */
	public static void println() {
		if (null == m_outputStream) {
			initStream();
		}
		m_outputStream.println();
	}

	/**
	 * Print message.
	 * @param str the message to be printed
	 */
	public static void print(final String str) {
	    if (null == m_outputStream) {
	        initStream();
	    }
	    
		m_outputStream.print(str);
	}
	
	/**
	 * Print message.
	 * @param a the characters to be printed
	 */
	public static void print(final char[] a) {
	    if (null == m_outputStream) {
	        initStream();
	    }
	    
	    m_outputStream.print(a);
	}
	
	/**
	 * Flush the stream.
	 */
	public static void flush() {
		// Does nothing if nothing has been printed yet, since only the print
		// methods create the stream.
		if (null != m_outputStream) {
			m_outputStream.flush();
		}
	}

    /**
     * init print writer for debugging
     */
	private static void initStream(){
    	
    	// The outputEncoding system property picks the charset; if it is absent, the platform
    	// default is used.
    	final String enc=System.getProperty("outputEncoding");
    	
    	if (null == enc) {
            // Autoflush is on, so println flushes through the BufferedWriter; print alone may stay
            // buffered until flush.
            m_outputStream = new PrintWriter(
                    new BufferedWriter(
                        new OutputStreamWriter(System.out)), true);
        } else {
            try{
                m_outputStream = new PrintWriter(
                        new BufferedWriter(
                            new OutputStreamWriter(System.out, enc)), true);
            }
            // default encoding is chosen if "enc" is illegal
            catch(UnsupportedEncodingException ex) {
                m_outputStream = new PrintWriter(
                        new BufferedWriter(
                            new OutputStreamWriter(System.out)), true);
            }
        }     
    }

}

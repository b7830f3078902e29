package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * RolloverLogger implements ITracer interface using a pair of log files: a
 * "main" log-file and an auxiliary "overflow" log-file. Once the main file
 * reaches half the maximum length, writing continues in the overflow file;
 * when the total exceeds the maximum, the overflow file replaces the main
 * file and a new overflow file is started. Viewers of the log-files must read
 * the "main" log-file first and then the "overflow" log-file.
 */
public final class RolloverLogger implements IDiagnosticsConstants, ITracer,
	IStateWriter {
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    private static Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    private static final String OVRFLW_STRING = "_ovrflw";
    /**
     * On Windows a line end is taken as two bytes, elsewhere as one.
     */
    private static final boolean ON_WINDOWS = File.separatorChar == '\\';
    private static final int EOLN_LENGTH = ON_WINDOWS ? 2 : 1;

    private PrintWriter m_currentWriter;

    private String m_logPath;

    private String m_ovrflwLogPath;

    private File m_logFile;

    private File m_ovrflwLogFile;

    private File m_crntLogFile;

    private boolean m_crntOvrflw;

    private long m_totalLength;

    private long m_maxLength;

    public static void main(String[] args) throws Exception {
        RolloverLogger logger = new RolloverLogger(
        		"c:/sonic/test/trace.txt", 10000);

        for( int i = 0; i < 7000; i++) {
            System.out.println( "print " + i );
        	Exception e = new Exception( "Cause " + i );
        	new Exception( e );
        	logger.trace( "xxxxxxxxx " + i, true );
        }

    }
    
    /**
     * A maxLength of -1 means no limit; with no limit everything stays in the main file.
     */
    RolloverLogger(String logFilePath, long maxLength) throws IOException {

        m_maxLength = maxLength;

        // Create various members for file path and file object handles
		m_logPath  = logFilePath;
		m_ovrflwLogPath = getOvrflwName(m_logPath);
		m_logFile  = new File(m_logPath);
		m_ovrflwLogFile = new File(m_ovrflwLogPath);

		// If only an overflow file is left over from a previous run,
		// make it the main file
		if( (!m_logFile.exists()) && m_ovrflwLogFile.exists()) {
			m_ovrflwLogFile.renameTo(m_logFile);
		}

        // Estimate the size (in bytes, assuming single-byte characters).
        // This is basically an approximation.
		m_totalLength = m_logFile.exists() ? m_logFile.length() : 0;		
		// The count starts from both files on disk, so limits carry over from an earlier run.
		m_totalLength += m_ovrflwLogFile.exists() ? m_ovrflwLogFile.length() : 0;
		
		// Point member handles to correct file object
		m_crntLogFile = m_ovrflwLogFile.exists() ? m_ovrflwLogFile : m_logFile;
		m_crntOvrflw  = m_crntLogFile == m_ovrflwLogFile;
		
		// And create PrintWriter
		openCurrent();

    }
	
	public String getFilePath() {
		return m_logFile.getAbsolutePath();
	}
	
    public void write( String message ) throws IOException {
    	logMessageInternal( message, false );
    }

    public void writeln( String message ) throws IOException {
    	logMessageInternal( message, true );
    }

    public void writeln() throws IOException {
    	logMessageInternal( "", true );
    }

    public void trace( String message, Throwable ex, boolean addTimestamp )
        throws IOException {
        if( ex != null ) {
        	message = appendThrowableToMessage(message, ex);
        }

        String outMessage = createLogMessage( message, addTimestamp );
        logMessageInternal( outMessage, true );
    }

    public void trace( String message, boolean addTimestamp )
        throws IOException {
        String outMessage = createLogMessage( message, addTimestamp );
        logMessageInternal( outMessage, true );
    }

    public void close() {
    	m_currentWriter.close();
    }

    static String formatTime( long time ) {
		String result;
		synchronized( SIMPLE_DATE_FORMAT ) {
            result = SIMPLE_DATE_FORMAT.format( new Date( time ) );
    	}
		return result;
    }

    private void logMessageInternal( String message, boolean bNewLine )
		throws IOException {


		// Example with max 10000: the main file is written until the count would pass 5000, then
		// overflow is used until the total would pass 10000.
		if( m_crntOvrflw )
		{
			// If currently writing to overflow pipe, check for limit
			// and roll over if exceeding
			if( (m_maxLength != -1 ) 
			&& ((m_totalLength + estimateBytes(message.length())) > m_maxLength))
			{
				rollover();
			}
		}
		else
		{
			// If currently writing to main, check for limit (halved)
			// and switch to overflow pipe if exceeding
			if( ( m_maxLength != -1 )
			&&  ((m_totalLength + estimateBytes(message.length())) > (m_maxLength / 2)) )
			{
				startOverflow();
			}
		}

		// Blast out the string
		if (bNewLine) {
			m_currentWriter.println(message);
		} else {
			m_currentWriter.print(message);
		}
		// Increment the count of bytes estimated to have been written
		// to the file
		m_totalLength += estimateBytes(message.length());

	} // end of logMessageInternal

	/**
	 * Returns the byte-length, assumed to be at least 1 more than the given
	 * String length, to accommodate the line-break
	 */
	private static int estimateBytes(int length) {
		return length + EOLN_LENGTH;
	} // end of estimateBytes


	/**
	 * Discards the main log-file, makes the overflow log-file the main one and
	 * continues writing to a new overflow log-file
	 */
	private void rollover() throws IOException {
		// Close current overflow log and delete main log
		m_currentWriter.close();
		// The result of delete is ignored; if the main file is still there the rename below fails
		// and throws.
		m_logFile.delete();

		// Rename the overflow file
		if( !m_ovrflwLogFile.renameTo(m_logFile) ) {
			throw new IOException( "Failed to rename '"
				+ m_ovrflwLogPath + "' to '"
				+ m_logPath + "'" );
		}

		// Reset byte-count to the size of the new main log and reopen
		// the overflow log
		m_totalLength = m_logFile.length();
		// m_crntOvrflw stays true here, so writing carries on in a fresh overflow file.
		m_crntLogFile = m_ovrflwLogFile;
		openCurrent();	  
	} // end of rollover
  
	/**
	 * Closes main log-file and switches to the overflow log-file
	 */
	private void startOverflow() throws IOException {
		// Close current main log and set handles to overflow log and reopen,
		// resetting byte-count to current size of the main file.
	  
		m_currentWriter.close();
		m_crntOvrflw = true;
		// The count starts from the main file's length, since the new overflow file is empty.
		m_totalLength = m_logFile.length();
		m_crntLogFile = m_ovrflwLogFile;
		openCurrent();
	} // end of startOverflow
	

    private void openCurrent() throws IOException {
    	// Append mode keeps existing content; autoflush only flushes on println, so text from
    	// write() may stay buffered until the next line or close.
    	m_currentWriter = new PrintWriter(
    			new BufferedWriter(
    			new FileWriter( m_crntLogFile, true ) ), true );

     } // end of openCurrent


	/**
	 * Constructs the overflow pipe file path using the default extension of the
	 * main log-file as the extension for the pipe file.
	 */
	private static String getOvrflwName(String path) {
	  
		String retVal = null;

		// Example: "trace.txt" becomes "trace_ovrflw.txt" and "trace" becomes "trace_ovrflw"; a
		// dot in a directory name is not taken as the extension.
		int pos = path.lastIndexOf(".");

		if( pos == -1 || pos < Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) ) {
			retVal = path + OVRFLW_STRING;
		} else {
			String prefix = path.substring(0 ,pos);
			String suffix = path.substring(pos);

			retVal = prefix + OVRFLW_STRING + suffix;
		}
		return retVal;

	} // end of getOvrflwName

	private String createLogMessage(String message, boolean addTimestamp) {
		StringBuffer tmpBuf = new StringBuffer();
		if (addTimestamp) {
			tmpBuf.append('[');
			// formatTime also locks the same format; locking again here from the same thread is
			// allowed.
			synchronized( SIMPLE_DATE_FORMAT ) {
				tmpBuf.append( formatTime( System.currentTimeMillis() ));
			}
			tmpBuf.append("] ");
		}
		tmpBuf.append(message);
		return tmpBuf.toString();
	} // end of createLogMessage

  
	private String appendThrowableToMessage(String message, Throwable ex) {
		StringBuffer tmpBuf = new StringBuffer(message);
		tmpBuf.append(NEWLINE);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos, true);
		printStackTrace( ex, pw );
		
		byte[] txtArray = baos.toByteArray();
			// Append stack trace string to message string
			tmpBuf.append(new String(txtArray));
			return tmpBuf.toString();
  } // end of appendThrowableToMessage

	private String printStackTrace (Throwable t, String stackTraceString) {
		StringBuffer tmpBuf = new StringBuffer(stackTraceString);
		tmpBuf.append(NEWLINE);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos, true);
		printStackTrace(t, pw);
		byte[] txtArray = baos.toByteArray();

		try {
	    	baos.close () ;
		} catch( IOException ioe ) {
			// Ah, well
		}
			// Append stack trace string to message string
		tmpBuf.append(new String(txtArray));
		return tmpBuf.toString();
	} // end of printStackTrace

    
    private void printStackTrace (Throwable t, PrintWriter pw) {
    	t.printStackTrace(pw);
    	
		// Add root cause of some exception classes

		// Use reflection so that the exception classes providing these
		// accessors need not be available at compile time
		Class c = t.getClass();

		// java.lang.reflect.InvocationTargetException
		try {
			// Only the first accessor that returns a non-null cause is followed; the recursion
			// stops when an exception has none.
			Throwable rootCause = (Throwable)c.getMethod ("getTargetException", EMPTY_CLASS_ARRAY).invoke (t, EMPTY_OBJECT_ARRAY);
			if (rootCause != null) {
			  pw.println("Caused by...");
			  printStackTrace (rootCause, pw);
			  return;
			}
		} catch(NoSuchMethodException nme) {
		} catch(IllegalAccessException ie) {
		} catch(InvocationTargetException ite) {
			// not there, try others		
		}

		try {
			Throwable rootCause = (Throwable)c.getMethod ("getTargetError", EMPTY_CLASS_ARRAY).invoke (t, EMPTY_OBJECT_ARRAY);
			if (rootCause != null) {
			  pw.println("Caused by...");
			  printStackTrace (rootCause, pw);
			  return;
			}
		} catch(NoSuchMethodException nme) {
		} catch(IllegalAccessException ie) {
		} catch(InvocationTargetException ite) {
			// not there, try others		
		}

		// e.g. javax.jms.JMSException
		try {
			Throwable rootCause = (Throwable)c.getMethod ("getLinkedException", EMPTY_CLASS_ARRAY).invoke (t, EMPTY_OBJECT_ARRAY);
			if (rootCause != null) {
			  pw.println("Caused by...");
			  printStackTrace (rootCause, pw);
			  return;
			}
		} catch(NoSuchMethodException nme) {
		} catch(IllegalAccessException ie) {
		} catch(InvocationTargetException ite) {
			// not there, try others		
		}

		// Skipped for MFProxyRuntimeException and MFProxyException
		if (c.getName ().indexOf ("MFProxyRuntimeException") == -1) {
			try {
				if (c.getName ().indexOf ("MFProxyException") == -1) {
					Throwable rootCause = (Throwable)c.getMethod ("getActualException", EMPTY_CLASS_ARRAY).invoke (t, EMPTY_OBJECT_ARRAY);
					if (rootCause != null) {
					  pw.println("Caused by...");
					  printStackTrace (rootCause, pw);
					  return;
					}
				}
			} catch(NoSuchMethodException nme) {
			} catch(IllegalAccessException ie) {
			} catch(InvocationTargetException ite) {
				// not there		
			}
		}

    }
    
} // end of RolloverLogger class

/*
 * Traces mgrams from debug callbacks. For a few callback codes, the connection and mgram passed in
 * are matched against a filter, and each action name that comes back is run by reflection as a
 * public method of this class. Actions print diagnostics, dump the stack, do nothing, or add
 * diagnostic strings to a static capture buffer that all instances share. That buffer keeps the
 * newest 1000 entries and can be printed, read or cleared statically.
 */
package progress.message.zclient.xonce;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.IDebugCallback;
import progress.message.zclient.SessionConfig;

/**
 * A callback that interprets a string-configuration
 * to invoke an appropriate output method when the callback
 * is invoked.
 */
public class MgramTraceCallback implements IDebugCallback
{
	public void callback(String text, int method, Object params)
	{
		try
		{
			// Only these codes trigger filtering; any other code is ignored, and any Throwable
			// thrown while matching or running actions is caught here, so it never reaches the
			// caller.
			switch (method)
			{
			case 0:
			case 2:
			case 100:
			case 101:
			case 102:
				invokeMatchedActions(text, params);
				break;
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Signature of our actions: (String, BaseConnection, IMgram)
	 */
	private static Class[] m_action_signature =
	{ String.class, BaseConnection.class, IMgram.class };

	private void invokeMatchedActions(String text, Object params)
	{
		// params must be an Object[] with the BaseConnection at index 0 and the IMgram at index 1;
		// otherwise the cast throws and callback swallows it.
		Object[] o = (Object[]) params;
		BaseConnection c = (BaseConnection) o[0];
		IMgram m = (IMgram) o[1];
		String[] actions = MgramFilterSupport.match(text, c, m);
		String action = null;
		//invoke method by reflection.
		Object[] methparms =
		{ text, c, m };
		for (int i = 0; i < actions.length; i++)
		{
			action = actions[i];
			try
			{
				// getMethod finds only public methods whose parameters exactly match (String,
				// BaseConnection, IMgram), so a new action needs that public signature.
				Method meth = this.getClass().getMethod(action, m_action_signature);
				meth.invoke(this, methparms);
			}
			catch (NoSuchMethodException nsme)
			{
				// An unknown action name is reported, and the loop goes on to the remaining
				// actions.
				System.err.println("MgramTraceCallback - unrecognised action:" + action);
			}
			catch (Exception e)
			{
				// Other failures, such as an exception thrown inside an action, are logged at
				// warning level and do not stop later actions.
				SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
			}
		}
	}

	public void printFully(String text, BaseConnection c, IMgram m)
	{
		MgramTrace.diagnose(hhmmss() + ":" + text, c, m, true);
	}

	public void print(String text, BaseConnection c, IMgram m)
	{
		MgramTrace.diagnose(hhmmss() + ":" + text, c, m);
	}

	public void dumpStack(String text, BaseConnection c, IMgram m)
	{
		Thread.dumpStack();
	}

	public void pass(String text, BaseConnection c, IMgram m)
	{
		;
	}

	public void empty(String text, BaseConnection c, IMgram m)
	{
	}

	static String hhmmss()
	{
		Date dt = new Date();
		// Fields are not zero-padded, so 9:05:07 gives "9_5_7".
		return dt.getHours() + "_" + dt.getMinutes() + "_" + dt.getSeconds();
	}

	private static Vector m_capture = new Vector(1000);
	private static int MAX_CAPTURES = 1000;

	public void captureFullyWithTimestamp(String text, BaseConnection c, IMgram m)
	{
		// A null diagnostic string means nothing is captured.
		String s = MgramTrace.diagnosticString(text, c, m, true);
		if (s == null)
			return;
		addCaptureString(hhmmss() + ":" + s);
	}

	public void captureWithTimestamp(String text, BaseConnection c, IMgram m)
	{
		String s = MgramTrace.diagnosticString(text, c, m);
		if (s == null)
			return;
		addCaptureString(hhmmss() + ":" + s);
	}

	public void printCaptureBuffer(String text, BaseConnection c, IMgram m)
	{
		printCaptureBuffer();
	}

	/**
	 * Dumps the current capture buffer to System out.
	 */
	public static void printCaptureBuffer()
	{
		Object[] c = getCaptureBuffer();
		for (int i = 0; i < c.length; i++)
		{
			// Null entries are skipped rather than printed.
			if (c[i] != null)
			{
				System.out.println(c[i].toString());
			}
		}
	}

	public void captureFully(String text, BaseConnection c, IMgram m)
	{
		String s = MgramTrace.diagnosticString(text, c, m, true);
		if (s == null)
			return;
		addCaptureString(s);
	}

	public void capture(String text, BaseConnection c, IMgram m)
	{
		String s = MgramTrace.diagnosticString(text, c, m);
		if (s == null)
			return;
		addCaptureString(s);
	}

	private void addCaptureString(String s)
	{
		synchronized (m_capture)
		{
			// Keeps at most MAX_CAPTURES entries by dropping the oldest first; with 1000 entries,
			// adding one removes index 0 and the size stays 1000.
			if (m_capture.size() >= MAX_CAPTURES)
			{
				m_capture.removeElementAt(0);
			}
			m_capture.add(s);
		}
	}

	/**
	 * Clears the current capture buffer.
	 */
	public static void clearCaptureBuffer()
	{
		m_capture.clear();
	}

	/**
	 * Returns an array containing the current capture buffer. Element 0 is the
	 * oldest captured String.
	 * 
	 * @return an array holding the current contents of the capture buffer.
	 */
	public static Object[] getCaptureBuffer()
	{
		return m_capture.toArray();
	}
}

package progress.message.mpi;

import javax.jms.JMSException;

/**
 * The timer half of adaptive pacing. Each paced producer or consumer counts its uncommitted
 * messages here and commits its session itself every batch size messages; this thread commits
 * the session every timer seconds when messages are waiting and no batch commit happened in
 * that period (the send skip flag).
 */
public class PacerThread extends Thread
{
	private final Session session;
	private final long periodMillis;
	private int inWaitMessageCount = 0;
	private boolean sendSkip = false;
	private volatile boolean closed = false;
	private final Object timerLock = new Object();

	/** Commits made by this thread when the timer ran out. */
	protected long tFlushCount = 0;

	PacerThread(Session pacedSession)
	{
		super("MP Pacer " + pacedSession.getSessionName());
		// Daemon, so a timer that is never closed does not keep the JVM running.
		setDaemon(true);
		session = pacedSession;
		// Seconds to millis in long arithmetic, e.g. 5 gives 5000; zero or less means no timed
		// wait.
		periodMillis = session.getAdaptivePacingTimer() * 1000L;
	}

	public synchronized int getInWaitMessageCount()
	{
		return inWaitMessageCount;
	}

	public synchronized void setInWaitMessageCount(int count)
	{
		inWaitMessageCount = count;
	}

	/** Set when a batch commit happened, so that the next timer period does not commit again. */
	public synchronized void setSendSkip(boolean skip)
	{
		sendSkip = skip;
	}

	/** Stops the timer; does not wait for the thread, which may be waiting for the session. */
	public void close()
	{
		// Volatile and set before the notify, so the woken thread sees it and exits.
		closed = true;
		synchronized (timerLock)
		{
			timerLock.notifyAll();
		}
	}

	public void run()
	{
		while (!closed)
		{
			synchronized (timerLock)
			{
				try
				{
					if (periodMillis > 0)
						timerLock.wait(periodMillis);
					else
						timerLock.wait();
				}
				catch (InterruptedException ex)
				{
					// An interrupt ends the timer for good.
					return;
				}
			}
			// Checked again after waking, so close never triggers a final commit.
			if (closed)
				return;
			flush();
		}
	}

	private void flush()
	{
		// Lock order is the session first, then this object; keep it the same everywhere to avoid
		// deadlock.
		synchronized (session)
		{
			boolean skip;
			int waiting;
			synchronized (this)
			{
				// Read and cleared together, so one batch commit skips only the next timer commit.
				// The flag clears even when nothing is waiting.
				skip = sendSkip;
				sendSkip = false;
				waiting = inWaitMessageCount;
			}
			if (skip || waiting == 0 || closed)
				return;
			try
			{
				// A session with consumers commits as a consumer, otherwise as a producer.
				if (session.consumerList.isEmpty())
					session.producerCommit();
				else
					session.consumerCommit();
				setInWaitMessageCount(0);
				tFlushCount++;
				// Wakes threads waiting on the session monitor, which is held here.
				session.notifyAll();
			}
			catch (JMSException ex)
			{
				System.out.println("Adaptive Pacing timer commit exception. " + ex.getMessage());
			}
		}
	}
}

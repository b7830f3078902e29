package progress.message.dd;

import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;

/**
 * Cleaner periodically removes old transaction entries from the Duplicate Detection
 * table. Each pass runs in its own ExecuteThread; between passes Cleaner sleeps for
 * the cleanup interval (in seconds). When finished, it runs one last pass.
 */
public final class Cleaner
{
    private Thread mThread;
    private long mInterval;
    private boolean mFinish = false;

    private NoDupDetectDbConnection mNdConnection;

    public Cleaner(long interval) throws EDatabaseException, EGeneralException {
        mInterval = interval;
        mNdConnection = NoDupDetectDb.getConnection();
        Runnable runner = new Runnable() {
            public void run() {
                // The loop runs until mFinish is seen after a sleep, because mThread is never
                // cleared.
                while (mThread != null) {
                    // Each pass runs on a new thread, so a slow delete does not push back the next
                    // pass.
                    new ExecuteThread(mNdConnection);
                    try {
                        // The interval is in seconds; for example, the default of 86400 gives
                        // 86,400,000 ms, which is one day.
                        Thread.sleep(mInterval*1000);
                    } catch(InterruptedException ie) {
                    }

                    // finish interrupts the sleep, so the final pass runs right away and the loop
                    // does not wait out the interval.
                    if (mFinish) {
                        // do it one last time
                        new ExecuteThread(mNdConnection);
                        break;
                    }
                }
            }
        };
        mThread = new Thread(runner, "Duplicate Transaction Detection cleaner thread");
        mThread.start();
    }

    public synchronized void finish() {
        mFinish = true;
        mThread.interrupt();
    }

}

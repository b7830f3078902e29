package progress.message.dd;

import progress.message.db.EDatabaseException;

/**
 *  Execute thread is created by the Cleaner thread for each cleanup pass.
 *  It calls deleteOld() on the Duplicate Detection connection in its own thread.
 */
class ExecuteThread implements Runnable
{
    private NoDupDetectDbConnection mNdConnection;
    private Thread mThread = null;
    ExecuteThread(NoDupDetectDbConnection con) {
        mNdConnection = con;
        // mThread is always null here, so every instance starts exactly one thread.
        if (mThread == null)
        {
            mThread = new Thread(this, "Duplicate Transaction Detection cleaner execute thread");
            mThread.start();
        }
    }
    
    public void run() {
        try {
            // Failures are only printed; the Cleaner schedules the next pass regardless.
            mNdConnection.deleteOld(); 
        } catch (EDatabaseException e) {
            e.printStackTrace();
        }
    }
}

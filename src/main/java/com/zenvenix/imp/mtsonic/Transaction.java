/*
 * Binds the generic transaction lifecycle to a Server. Begin starts the server's object table in
 * this transaction's type and then takes a new id from the server. Commit and abort forward to the
 * object table, and a checkpoint is a commit followed by a fresh begin on this same object. IO
 * failures in begin and commit go to the server's IOFailure handler. The static assure helpers
 * check the current transaction state before an operation runs.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

public final class Transaction extends com.zenvenix.imp.Transaction {

    Server sv;

    // The current transaction-id.
    long currentTransactionId;

    public void serverBegin() {
        try {
            sv.objectTable.begin(type);
        } catch (IOException e) {
            sv.IOFailure(e);
        }

        // Generate a new currentTransactionId here.
        currentTransactionId = sv.allocateTransactionId();
    }

    public void serverAfterBegin() {
        if (sv.currentDatabase != null) sv.currentDatabase.makeInUse();
    }

    public boolean serverPrepare() {
        throw new ObjectStoreException("two phase commit is not implemented");
    }

    public void serverCommit(boolean prepare) {

        // With prepare false, serverPrepare runs first and, as shown, throws, so only callers
        // passing true, such as serverCheckpoint, reach the object table commit.
        if (!prepare) {
            serverPrepare();
        }

        try {
            sv.objectTable.commit();
        } catch (IOException e) {
            sv.IOFailure(e);
        }
    }

    public void serverAbort() {
        try {
            sv.objectTable.abort();
        } catch (IOException e) {
            // Abort does not go through sv.IOFailure; an IOException here becomes an unchecked
            // fatal error that does not carry the original exception.
            throw new FatalInternalException("IOException inside abort");
        }
    }

    public void serverCheckpoint() {
        serverCommit(true);
    }

    public void serverAfterCheckpoint() {
        // After a checkpoint this same object stays in progress with the object table restarted
        // and a newly allocated id, so getCurrentTransactionId changes at every checkpoint.
        serverBegin();
        serverAfterBegin();
    }

    public boolean serverHasLockContention() {
	return false;
    }

    public long getCurrentTransactionId() {
	return currentTransactionId;
    }

    Transaction(Server sv, int type, ObjectManager manager) {
        super(type, manager);
        this.sv = sv;
    }

    static void assureNone(String opname) {
        if (inTransaction()) {
            throw new TransactionInProgressException("Attempt to " + opname + " with a transaction in progress.");
        }
    }
    static void assure(String opname) {
        if (!inTransaction()) {
            throw new NoTransactionInProgressException("Attempt to " + opname + " without a transaction in progress.");
        }
    }
    static void assureUpdate(String opname) {
        // The presence check comes first so that a missing transaction is reported before the
        // current transaction's type is read.
        assure(opname);
        int type = com.zenvenix.Transaction.current().getType();
        // 7 and 4 are the transaction types that permit updates
        if ((type != 7) && (type != 4)) {
            throw
                new UpdateReadOnlyException("Attempt to " + opname +
                                            " without an update transaction in progress.");
        }
    }
}

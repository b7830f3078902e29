package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * A transaction request of a client (begin, commit, prepare... in a request message) queued for
 * the transaction manager's request threads.
 */
class TxnRequestOp extends TxnAsyncOp
{
    private final IMgram m_request;

    TxnRequestOp(IMgram request, short opcode)
    {
        // No transaction is attached, so getTxn returns null for a request op.
        super(null, opcode);
        m_request = request;
    }

    IMgram getRequest()
    {
        return m_request;
    }
}

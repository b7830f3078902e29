package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Durable operation transferring the CWADS information of a list of clients.
 */
public class CWADSListXferOp extends DebugObject implements IDurableOperation
{
  /** the reply queue associated with this operation */
  private IDurableReplyQueue m_replyQueue;

  /**
   * The phase of the exchange.
   */
  private byte m_phase;
  /**
   * Holds serialized per-client info mgrams, not CWADSInfoOp objects.
   */
  private Vector m_infoMgrams = new Vector();

  private static final byte CURRENT_VERSION = 0;
  private static int m_errorCode = -1;

  /**
   * Creates a transfer operation holding the CWADS info of the given clients.
   * @param replyQueue reply queue to receive the reply
   * @param durSubs the state to transfer
   */
  CWADSListXferOp(IDurableReplyQueue replyQueue, byte phase, Iterator durSubs)
  {
    // A debug name is given only when global debugging is on.
    super(DebugState.GLOBAL_DEBUG_ON ? "CWADSListXferOp" : null);

    m_replyQueue = replyQueue;
    m_phase = phase;

    // A client without a durable subscription is skipped individually; other failures are caught
    // outside the loop.
    try
    {
      while (durSubs.hasNext())
      {
        IClientContext cc = (IClientContext)durSubs.next();
        try
        {
          CWADSInfoOp info = new CWADSInfoOp(cc);
          if (DEBUG) debug("CWADSListXferOp ctor #1 adding info for "+info.toString());
          m_infoMgrams.add(info.makeMgram());
        }
        catch (ESubscriptionNotFound esnf)
        {
          // skip clients without a durable subscription
        }
      }
    }
    catch (Exception e)
    {
      BrokerComponent.getComponentContext().logMessage(e, 2);
    }
  }

  /**
   * Parses an mgram containing a CWADS request.
   * @param replyQueue reply queue for the reply, if reply pattern
   * @param mg containing info to restore
   */
  public CWADSListXferOp(IDurableReplyQueue replyQueue, IMgram mg)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "CWADSListXferOp" : null);

    m_replyQueue = replyQueue;

    IOperationHandle iopHandle = mg.getOperationHandle();
    // Must match the type built by makeMgram.
    if (iopHandle.getOperationType() != 17)
    {
      throw new EAssertFailure("Invalid Operation type!");
    }
    
    try
    {
      DataInput dinput = mg.getPayloadInputStreamHandle();
      // The payload carries only a version byte and the phase. Per-client info arrives as the
      // operation handle's mgram list.
      byte ver = dinput.readByte(); // ignored
      // If reading fails, the phase stays 0 and the list stays empty.
      m_phase = dinput.readByte();

      LinkedList ll = iopHandle.getMgramList();
      if (ll != null)
      {
        for (int count=0; count<ll.size(); count++)
          m_infoMgrams.add((IMgram)ll.get(count));
      }
    }
    catch (IOException e)
    {
    }
  }

  /** implementation of IDurableOperation */
  public void doit(BrokerDatabase database) throws IOException
  {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        // The handler's reply is enqueued on m_replyQueue, which must be non-null when doit runs.
        m_replyQueue.enqueue(reg.getCWADSMsgHandler().handleCWADSListXferOp(this));
  }

  /**
   * Returns infoMgrams list.
   */
  public Enumeration getInfoMgrams()
  {
    return m_infoMgrams.elements();
  }

  /**
   * Returns phase byte value.
   */
  public byte getPhase()
  {
    return m_phase;
  }

  /** implementation of IDurableOperation */
  public void postProcess()
  {
  }

  /**
   * Makes mgram by calling the serialization method.
   */
  public static IMgram makeMgram(byte phase, Iterator durSubs)
  {
    // Builds the mgram without creating an operation object. Each client lacking a subscription is
    // skipped individually, as in the constructor.
    IMgram m = MgramFactory.getMgramFactory().buildOperationMgram(17);
    try
    {
      DataOutput doutput = m.getPayloadOutputStreamHandle();
      doutput.writeByte(CURRENT_VERSION);
      doutput.writeByte(phase);

      while (durSubs.hasNext())
      {
        IClientContext cc = (IClientContext)durSubs.next();
        try
        {
          CWADSInfoOp info = new CWADSInfoOp(cc);
          IMgram mgram = info.makeMgram();
          m.getOperationHandle().addMgram(mgram);
        }
        catch (ESubscriptionNotFound esnf)
        {
          // skip clients without a durable subscription
        }

      }
    }
    catch (IOException e)
    {
      BrokerComponent.getComponentContext().logMessage(e, 2);
    }
    return m;
  }

  public int getErrorCode()
  {
  	return m_errorCode;
  }

  /** CWADS List Xfer Operations are not replicated */
  public boolean isReplicateable()
  {
    return false;
  }
}

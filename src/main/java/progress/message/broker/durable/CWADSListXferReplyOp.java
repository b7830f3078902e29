/*
 * Builds and parses the reply that carries a list of CWADSInfoOp entries, one per client with a
 * durable subscription. A reply is either built from client contexts or parsed from an
 * operation-18 mgram whose attached mgram list holds one serialized info each. getMgram writes a
 * version byte and the entry count, then attaches each info's own mgram. doit and postProcess do
 * nothing, and isComplete only reports the flag given at construction.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * Reply to a CWADS list transfer, carrying the CWADS information of a list of clients.
 */
public class CWADSListXferReplyOp implements IDurableReplyOperation
{
  /**
   * Starts at 0 and is changed only through setErrorCode; the mgram-parsing constructor does not
   * set it.
   */
  private int m_errorCode = 0;
  private boolean m_replyready = false;
  private Vector<CWADSInfoOp> m_infoMgrams = new Vector<CWADSInfoOp>();

  private static final byte CURRENT_VERSION = 0;
  /**
   * A null iterator leaves the list empty. A client without a subscription is skipped alone, while
   * any other exception ends the loop and is logged, keeping the entries gathered before it.
   */
  public CWADSListXferReplyOp(boolean replyready, Iterator durSubs)
  {
    m_replyready = replyready;
    if (durSubs == null)
      return;
    
    try {
      while (durSubs.hasNext())
      {
        IClientContext cc = (IClientContext)durSubs.next();
        try 
        {
          CWADSInfoOp info = new CWADSInfoOp(cc);
          m_infoMgrams.add(info);
        }
        catch (ESubscriptionNotFound esnf)
        {
          // skip clients without a durable subscription
        }
     }
   }
   catch(Exception e)
   {
     BrokerComponent.getComponentContext().logMessage(e, 2);
    }
  }

  /**
   * Type 18 is required, or EAssertFailure is thrown. m_replyready stays false here, so a parsed
   * reply reports isComplete() as false.
   */
  public CWADSListXferReplyOp(IMgram mg)
  {
    IOperationHandle iopHandle = mg.getOperationHandle();
    if (iopHandle.getOperationType() != 18)
    {
      throw new EAssertFailure("Invalid Operation type!");
    }

    try
    {
      DataInput dinput = mg.getPayloadInputStreamHandle();
      byte ver = dinput.readByte(); // ignored
      int errorcode = dinput.readInt();
      LinkedList ll = iopHandle.getMgramList();
      if (ll != null)
      {
        // Each attached mgram is parsed by the CWADSInfoOp constructor, which requires operation
        // type 19 and throws EAssertFailure otherwise.
        for (int count=0; count<ll.size(); count++)
          m_infoMgrams.add(new CWADSInfoOp((IMgram)ll.get(count)));

      }
    }
    catch (IOException e)
    {
    }
  }

  public boolean isComplete()
  {
    return m_replyready;
  }

  /** implementation of IDurableOperation */
  public void doit(BrokerDatabase database) throws IOException
  {
  }

  /** implementation of IDurableOperation */
  public void postProcess()
  {
  }

  /** make me an mgram, please */
  public IMgram getMgram()
  {
    IMgram m = MgramFactory.getMgramFactory().buildOperationMgram(18);
    try
    {
      DataOutput doutput = m.getPayloadOutputStreamHandle();
      doutput.writeByte(CURRENT_VERSION);

      Enumeration<CWADSInfoOp>infoMgrams = m_infoMgrams.elements();

      // The count is written before any mgram is attached, and it is the size of the whole list,
      // not the number successfully attached.
      doutput.writeInt(m_infoMgrams.size());
      while (infoMgrams.hasMoreElements())
      {
        m.getOperationHandle().addMgram(infoMgrams.nextElement().makeMgram());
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

  public void setErrorCode(int error)
  {
    m_errorCode = error;
  }

  public Enumeration<CWADSInfoOp> infoMgramsEnum()
  {
    return m_infoMgrams.elements();
  }

  public String toString()
  {
    StringBuilder ret = new StringBuilder(" CWADSListXferReplyOp: ");
    Enumeration<CWADSInfoOp>infoMgrams = m_infoMgrams.elements();
    while (infoMgrams.hasMoreElements())
    {
      CWADSInfoOp info = infoMgrams.nextElement();
      // Lists only uid/appid/subject for each entry, not the full CWADSInfo dump.
      ret.append(" "+info.getUid()+"/"+info.getAppid()+"/"+info.getSubject());
    }
    return ret.toString();
  }
}

package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * Durable operation carrying the CWADS information of one client context.
 */
public class CWADSInfoOp extends CWADSInfo implements IDurableOperation
{
  // builds the info from a local client context
  CWADSInfoOp(IClientContext cc) throws ESubscriptionNotFound
  {
    super(cc);
  }

  /**
   * Must receive an mgram of operation type 19, the type makeMgram builds; anything else throws
   * EAssertFailure. An IOException while reading leaves the fields at their defaults.
   */
  public CWADSInfoOp(IMgram mg)
  {

    // this info gets parsed from each of the mgrams stored in the list 
    // xfer operation of the operation handle
    IOperationHandle iopHandle = mg.getOperationHandle();
    if (iopHandle.getOperationType() != 19)
    {
      throw new EAssertFailure("Invalid Operation type!");
    }

    try
    {
      deserializeInfo(mg.getPayloadInputStreamHandle());
    }
    catch (IOException ioe)
    {
    }
  }

  // implementation of IDurableOperation
  public void doit(BrokerDatabase database) throws IOException
  {
  }

  // implementation of IDurableOperation
  public void postProcess()
  {
  }

  /**
   * Makes mgram by calling the serialization method.
   */
  public IMgram makeMgram()
  {
    // The type must stay equal to the one the parsing constructor checks.
    IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(19);
    try
    {
      serializeInfo(result.getPayloadOutputStreamHandle());
    }
    catch (IOException e)
    {
      BrokerComponent.getComponentContext().logMessage(e, 2);
    }
    return result;
  }

  private static final byte CURRENT_VERSION = 0;

  public void serializeInfo(DataOutput doutput) throws IOException
  {
    // A version byte prefixes the base fields. Because deserializeInfo is overridden,
    // loadFromRequest on this class also expects that byte.
    doutput.writeByte(CURRENT_VERSION);
    super.serializeInfo(doutput);
  }

  public void deserializeInfo(DataInput dinput) throws IOException
  {
    // The version is read only to advance the stream.
    byte ver = dinput.readByte(); // ignored

    super.deserializeInfo(dinput);
  }

  /**
  * @return   string representation for DUR_CWADS_INFO
  */
  public String toString()
  {
    return "CWADSInfoOp: " + super.toString();
  }

  /** CWADS Info Operations are not replicated */
  public boolean isReplicateable()
  {
    // Returning false keeps these operations out of replication.
    return false;
  }

}

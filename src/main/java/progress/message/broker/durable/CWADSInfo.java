/*
 * Captures the durable-subscription state of one client context (its id, connection flag,
 * subscription details, and the active, previous and restoring brokers), either from local objects
 * through loadFromLocalInfo or from a stream through deserializeInfo. serializeInfo writes the
 * fields in a fixed order that deserializeInfo reads back field for field. Broker names that are
 * never set default to "$INACTIVE". The type code set by setType travels in the stream and is
 * named by getTypeString in toString. The calc methods turn the stored uid/appid pairs into client
 * ids through AddrUtil.
 */
package progress.message.broker.durable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.util.WrappedDataInputStream;
import progress.message.util.WrappedDataOutputStream;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Subject;

public class CWADSInfo implements ICWADSInfo
{
  /**
   * Stays -1 until loaded; getClientString prints -1 as NO_PARENT.
   */
  protected long m_cid = -1;      // client context id
  protected boolean m_isConnected;

  /**
   * "$INACTIVE" marks that no active broker is known; loadFromLocalInfo keeps this value when the
   * context returns no active broker.
   */
  protected String m_active_uid = "$INACTIVE";

  protected String m_active_appid = "$INACTIVE";

  protected String m_previous_uid = "$INACTIVE";

  protected String m_previous_appid = "$INACTIVE";

  // client id of the restoring broker, when the client context has one
  protected long m_restoringBrokerCID = -1;


  /**
   * When loaded locally, this is always this broker's identity, Config.BROKER_UID with appid
   * "Broker"; calcSenderClientId turns the pair into a client id.
   */
  protected String m_sender_uid;

  protected String m_sender_appid;

  /**
   * Holds the subscription's creation time, not the time this object was built.
   */
  protected long m_timestamp = -1;

  protected String m_uid = null;

  protected String m_appid = null;

  protected ISubject m_subject = null;

  protected String m_selector = null;
  protected boolean m_selectorAtBroker = false;
  protected Label m_label = null;
  protected long m_TTE = -1;

  protected boolean m_durableSMO = false;
  
  protected long m_rootClientId = -1;

  /**
   * Defaults to 100, which getTypeString names CWADS_UPDATE; setType changes it before
   * serializing.
   */
  protected int m_type = 100;
  
  private boolean m_isResumable;

  /**
   * The message is passed straight to deserializeInfo as a DataInput, so its payload must hold the
   * fields in serializeInfo's order.
   */
  public final void loadFromRequest(Message req) throws IOException
  {
    deserializeInfo(req);
  }

  public CWADSInfo() { }

  /**
   * Throws ESubscriptionNotFound when the context has no durable subscription, so callers building
   * lists of these can skip that client.
   */
  public CWADSInfo(IClientContext durcc) throws progress.message.broker.durable.ESubscriptionNotFound
  {
    loadFromLocalInfo(durcc, null);
  }

  public CWADSInfo(IClientContext cc, BrokerSubscription bs) throws progress.message.broker.durable.ESubscriptionNotFound
  {
    loadFromLocalInfo(cc, bs);
  }

  // Initializes this object from local information. Objects received in a message
  // are read with deserializeInfo instead.
  protected final void loadFromLocalInfo(IClientContext cc, BrokerSubscription bs) throws progress.message.broker.durable.ESubscriptionNotFound
  {
    // A supplied subscription is used as given; only a null one falls back to the context's own
    // durable subscription.
    if (bs == null)
    {
      bs = cc.getDurableBrokerSubscription();
      // no subscription: callers iterating over clients have to skip this one
      if (bs == null)
        throw new ESubscriptionNotFound("Null subscription loading CWADSInfo for "+cc);
    }

    m_cid = cc.getId(); // used in comparison
    m_isConnected = cc.isConnected();

    IClientContext activecc = cc.getCWADSActiveBroker();

    String activeuid = "$INACTIVE";
    String activeappid = "$INACTIVE";

    // An interbroker context names a remote broker, so its own uid/appid are stored; any other
    // context means this broker is active, stored as BROKER_UID/"Broker".
    if (activecc != null)
    {
      if (activecc.isInterbroker())
      {
        activeuid = activecc.getUid();
        activeappid = activecc.getAppid();
      }
      else
      {
        // the active context is self
        activeuid = Config.BROKER_UID;
        activeappid = "Broker";
      }
    }

    m_active_uid = activeuid;
    m_active_appid = activeappid;

    // now figure out the previous active broker
    long previousCID = -1;
    IClientContext previouscc = cc.getCWADSPreviousBroker();
    if (previouscc != null)
    {
      if (previouscc.isInterbroker())
      {
        m_previous_uid = previouscc.getUid();
        m_previous_appid = previouscc.getAppid();
      }
      else
      {
        m_previous_uid = Config.BROKER_UID;
        m_previous_appid = "Broker";
      }
    }
    else
    {
      m_previous_uid = "$INACTIVE";
      m_previous_appid = "$INACTIVE";
    }

    // "calculate" the restoring broker cid
    IClientContext restoringBrokercc = cc.getCWADSRestoringBroker();
    if (restoringBrokercc != null)
    {
      // Ids are compared rather than objects, so a restoring context with the same id as cc counts
      // as self and gets this broker's computed client id.
      if (restoringBrokercc.getId() == cc.getId())
      {
        // the restoring broker is self; set this to self id
        m_restoringBrokerCID = AddrUtil.stringToClientId(Config.BROKER_UID, "Broker");
      }
      else
      {
        // the restoring broker is registered
        m_restoringBrokerCID = restoringBrokercc.getId();
      }
    }

    // the timestamp is the creation time of the subscription
    m_timestamp = bs.getCreationTime();

    m_uid = cc.getUid();
    m_appid = cc.getAppid();

    m_subject = bs.getSubject();
    m_selector = bs.getSelectorString();
    m_selectorAtBroker = bs.getSelectorAtBroker();
    m_label = bs.getLabel();
    m_TTE = bs.getTTE();

    m_sender_uid = Config.BROKER_UID;
    m_sender_appid = "Broker";

    m_durableSMO = bs.getDurableStrictMessageOrder();
    m_isResumable = cc.isResumable();
    try
    {
      m_rootClientId = cc.getRootId();
    }
    catch (EClientNotRegistered ecnr)
    {
      // leave the root client id at its default
    }
  }
  
  public final void setType(int type)
  {
    m_type = type;
  }

  /**
   * The write order here is the wire format and must match deserializeInfo exactly. m_subject and
   * m_label are dereferenced, so they must be non-null, as they are after loadFromLocalInfo with a
   * subscription that supplies them.
   */
  public void serializeInfo(DataOutput doutput) throws IOException
  {
    // The wrapper is needed only because ISubject.writeToStream takes the wrapped type; every
    // other field goes directly to doutput.
    WrappedDataOutputStream dos = new WrappedDataOutputStream(doutput);

    doutput.writeLong(m_cid);
    doutput.writeInt(m_type);
    doutput.writeBoolean(m_isConnected);

    doutput.writeUTF(m_active_uid);
    doutput.writeUTF(m_active_appid);
    doutput.writeUTF(m_previous_uid);
    doutput.writeUTF(m_previous_appid);
    doutput.writeLong(m_restoringBrokerCID);

    doutput.writeUTF(m_sender_uid);
    doutput.writeUTF(m_sender_appid);
    doutput.writeLong(m_timestamp);
    doutput.writeUTF(m_uid);
    doutput.writeUTF(m_appid);
    m_subject.writeToStream(dos);
    // writeUTF cannot carry null, so a null selector is sent as "$NULL$". deserializeInfo turns
    // that text back into null, which means a selector whose text is exactly "$NULL$" also reads
    // back as null.
    if (m_selector == null)
      doutput.writeUTF("$NULL$");
    else
      doutput.writeUTF(m_selector);
    doutput.writeBoolean(m_selectorAtBroker);
    doutput.writeBoolean(m_durableSMO);
    m_label.serialize(doutput);
    doutput.writeLong(m_TTE);
    doutput.writeBoolean(m_isResumable);
    doutput.writeLong(m_rootClientId);
  }

  /**
   * Reads the fields in the same order serializeInfo writes them and overwrites every field,
   * including the type and the sender.
   */
  protected void deserializeInfo(DataInput dinput) throws IOException
  {
    WrappedDataInputStream dis = new WrappedDataInputStream(dinput);
    m_cid = dinput.readLong();
    m_type = dinput.readInt();
    m_isConnected = dinput.readBoolean();

    m_active_uid = dinput.readUTF();
    m_active_appid = dinput.readUTF();
    m_previous_uid = dinput.readUTF();
    m_previous_appid = dinput.readUTF();
    m_restoringBrokerCID = dinput.readLong();

    m_sender_uid = dinput.readUTF();
    m_sender_appid = dinput.readUTF();
    m_timestamp = dinput.readLong();
    m_uid = dinput.readUTF();
    m_appid = dinput.readUTF();
    m_subject = Subject.createFromStream(dis);
    m_selector = dinput.readUTF();
    if (m_selector.equals("$NULL$"))
      m_selector = null;
    m_selectorAtBroker = dinput.readBoolean();
    m_durableSMO = dinput.readBoolean();
    m_label = Label.unserialize(dinput);
    m_TTE = dinput.readLong();
    m_isResumable = dinput.readBoolean();
    m_rootClientId = dinput.readLong();
  }

  public final long getId() { return m_cid; }
  public final boolean getIsConnected() { return m_isConnected; }
  public final boolean getIsResumable() { return m_isResumable; }
  public final String getActiveUid() { return m_active_uid; }
  public final String getActiveAppid() { return m_active_appid; }
  public final boolean getDurableSMO() { return m_durableSMO; }
  public final String getPreviousUid() { return m_previous_uid; }
  public final String getPreviousAppid() { return m_previous_appid; }
  public final long getRestoringBrokerId() { return m_restoringBrokerCID; }
  public final long getTimestamp() { return m_timestamp; }
  public final String getUid() { return m_uid; }
  public final String getAppid() { return m_appid; }
  public final ISubject getSubject() { return m_subject; }
  public final String getSelector() { return m_selector; }
  public final boolean getSelectorAtBroker() { return m_selectorAtBroker; }
  public final Label getLabel() { return m_label; }
  public final long getTTE() { return m_TTE; }

  public final String getSenderUid() { return m_sender_uid; }
  public final String getSenderAppid() { return m_sender_appid; }
  public final long getRootClientId() { return m_rootClientId; }
  public int getType() { return m_type; }

  /**
   * Each calc method derives an id from a stored uid/appid pair rather than returning a stored id;
   * for example, the previous pair "$INACTIVE"/"$INACTIVE" is converted as given.
   */
  public final long calcSenderClientId() { return AddrUtil.stringToClientId(getSenderUid(), getSenderAppid()); }
  public final long calcTargetClientId() { return AddrUtil.stringToClientId(getUid(), getAppid()); }
  public final long calcPreviousClientId() { return AddrUtil.stringToClientId(getPreviousUid(), getPreviousAppid()); }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    String expectedIdStr = m_uid + "/" + m_appid;
    // For example, m_uid "u" and m_appid "a" give expected "u/a". If m_cid is registered as u/a,
    // the local string matches. If m_cid is unregistered, the local string is "UNREGISTERED:u/a",
    // which "u/a" does not end with, so the ERROR note is added; a -1 id gives "NO_PARENT" and is
    // flagged the same way.
    String localIdStr = getClientString(m_cid, expectedIdStr);

    sb.append(" id=").append(localIdStr);
    // if the expectedIdStr does not end up being localIdStr then there
    // has been a mismatch
    if (!expectedIdStr.endsWith(localIdStr))
      sb.append(" (ERROR: expected=").append(expectedIdStr).append(')');
    sb.append(" sender_uid/appid=").append(m_sender_uid).append('/').append(m_sender_appid);
    sb.append(" active_uid/appid=").append(m_active_uid).append('/').append(m_active_appid);
    sb.append(" previous_uid/appid=").append(m_previous_uid).append('/').append(m_previous_appid);
    // The fallback text is the raw numeric id, so an unregistered restoring broker prints as
    // "UNREGISTERED:<id>".
    sb.append(" restoringBroker_cid=").append(getClientString(m_restoringBrokerCID, ""+m_restoringBrokerCID));
    sb.append(" timestamp=").append(m_timestamp);
    sb.append(" subject=").append(m_subject);
    sb.append(" selector=").append(m_selector);
    sb.append(" selectorAtBroker=").append(m_selectorAtBroker);
    sb.append(" durableSMO=").append(m_durableSMO);
    sb.append(" tte=").append(m_TTE);
    sb.append(" isConnected=").append(m_isConnected);
    sb.append(" rootClientId=").append(m_rootClientId);
    sb.append(" isResumable=").append(m_isResumable);
    sb.append(" type=").append(getTypeString(m_type));
    return sb.toString();
  }

  /**
   * Maps the type codes to names for logging only; any code not listed, for example 101, yields
   * "UNKNOWN".
   */
  final static String getTypeString(int type)
  {
    switch(type)
    {
      case 100:
        return "CWADS_UPDATE";

      case 102:
        return "UNSUBSCRIBE";

      case 103:
        return "DISCONNECT";

      case 104:
        return "NEW_PREVIOUS_NOTIFICATION";

      case 111:
        return "STARTDELIVERY";

      case 113:
        return "STOPDELIVERY";

      default:
        return "UNKNOWN";
    }
  }

  /**
   * -1 returns "NO_PARENT" without a lookup. Any other id is looked up in the agent registrar and
   * shown as uid/appid, or as "UNREGISTERED:" followed by defaultString when the registrar throws
   * EClientNotRegistered.
   */
  final static String getClientString(long clientid, String defaultString)
  {
    if (clientid == -1)
      return "NO_PARENT";
    try
    {
      IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientid);
      return cc.getUid()+"/"+cc.getAppid();
    }
    catch (EClientNotRegistered ex)
    {
      return "UNREGISTERED:"+defaultString;
    }
  }
}

package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.client.EGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Each cluster contains complete copies of subscription state
 */
class CollectiveGroup
{
  private static Interbroker s_ib = Interbroker.getInterbroker();
  private String m_name;

  private Neighbor[] m_members;
  private Neighbor[] m_actives  // members with an open connection
    = new Neighbor[0];

  /** Hashtable of IBSubscriptions indexed by the subject of the source subscription */
  private Hashtable m_subscriptions
    = new Hashtable();

  private long m_creationVTime;

  // for content-based subscriptions only
  private Vector    m_contentSubscriptions
    = new Vector();

  /**
   * For a cluster with the given members.
   */
  CollectiveGroup(String name, Vector members)
  {
    this(name);
    int length = members.size();
    m_members = new Neighbor[length];
    for(int i = 0; i < length; i++)
    {
      Neighbor n = (Neighbor)members.elementAt(i);
      n.setGroup(this);
      m_members[i] = n;
    }
  }

  /**
   * For a cluster with no members.
   */
  CollectiveGroup(String name)
  {
    m_name = name;
    m_members = new Neighbor[0];
    m_creationVTime = Interbroker.getInterbroker().getVTime();

    /**
     * Subscribe to all subjects below the directed broker subject.
     */
    Label lab = new Label();
    // Every group starts with two subscriptions, one to all subjects under the directed broker
    // subject and one to that subject itself, so IB events reach neighbors.
    this.addSubscription(
                    new Subject(
        SessionConfig.getDirectedSubject("*","*","*",
                        Config.BROKER_UID,"*")+".#"),
                    lab);

    /**
     * also subscribe to broker header requests (IB events)
     */
    this.addSubscription(new Subject(
                           SessionConfig.getDirectedSubject("*","*","*",
                                           Config.BROKER_UID,"*")),
                         lab);
  }


  /**
   * Returns the name of this collective.
   */
  String getName()
  {
    return m_name;
  }

  long getCreationVTime()
  {
    return m_creationVTime;
  }

  void addNeighbor(Neighbor n)
  {
    n.setGroup(this);
    m_members = appendToArray(m_members, n);
  }

  void removeNeighbor(Neighbor n)
  {
    m_members = removeFromArray(m_members, n);
  }

  /**
   * Add subscription requested by my neighbor
   */
  void addSubscription(ISubject subject, Label label)
  {
    // Subscriptions are shared per subject and reference counted, and the label is passed on to
    // the count.
    IBSubscription sub = (IBSubscription) m_subscriptions.get(subject);
    if(sub == null)
    {
      sub = new IBSubscription(subject);
      m_subscriptions.put(subject, sub);
    }
    doProxySubscribeOp(sub.addRef(label), sub);
  }

  /**
   * Remove subscription requested by my neighbor
   */
  void removeSubscription(ISubject subject, Label label)
  {
    IBSubscription sub = (IBSubscription) m_subscriptions.get(subject);
    if(sub == null)
    {
      // Removing a subject that was never added is an assertion failure, not a no-op.
      String mf99 =
        prAccessor.getString("STR002");
      Object[] ob99 = {this,subject};
      throw new EAssertFailure(MessageFormat.format(mf99,ob99));
    }
    doProxySubscribeOp(sub.removeRef(label), sub);
  }

  /**
  * Change subscription requested by my neighbor.
  * Modify the classId,objectId part of the local subscription
  */
  void updateSubscription(ISubject subject, Label fromLabel, Label toLabel)
  {
    IBSubscription sub = (IBSubscription) m_subscriptions.get(subject);
    if(sub == null)
    {
      String mf150 =
        prAccessor.getString("STR004");
      Object[] ob150 = {this,subject};
      throw new EAssertFailure(MessageFormat.format(mf150,ob150));
    }
    doProxySubscribeOp(sub.updateRef(fromLabel, toLabel), sub);
  }

  /**
   * @param ce the CWADS event to send to my neighbors for this group
   */
  void sendCWADSEvent(CWADSEvent ce) throws EGeneralException
  {
    doCWADSUpdateOp(ce);
  }

  /**
  * Return Enumeration of IBSubscriptions
  */
  Enumeration getSubscriptions()
  {
    return m_subscriptions.elements();
  }

  /**
  * Send one "proxy" (un)subscription request to my active neighbors
  * @param addOrRemove 1 or 3 to subscribe, 2 to unsubscribe
  */
  private void doProxySubscribeOp(int addOrRemove, IBSubscription sub)
  {
    try
    {
      ISubject subject = sub.getSubject();
      switch(addOrRemove)
      {
      case 1:
      case 3:
        Label lab = sub.getLabel();
        if(InterbrokerConfig.DEBUG)
        {
          for(int i = 0; i < m_actives.length; i++)
          {
            System.out.println("Subscribing to " + subject + " at " + m_actives[i]);
            s_ib.getIBSession().proxySubscribe(m_actives[i].getID(), subject, lab);
          }
        }
        else
          for(int i = 0; i < m_actives.length; i++)
            s_ib.getIBSession().proxySubscribe(m_actives[i].getID(), subject, lab);
        break;

      case 2:
        if(InterbrokerConfig.DEBUG)
        {
          for(int i = 0; i < m_actives.length; i++)
          {
            System.out.println("Unubscribing from " + subject + " at " + m_actives[i]);
            s_ib.getIBSession().proxyUnsubscribe(m_actives[i].getID(), subject);
          }
        }
        else
          for(int i = 0; i < m_actives.length; i++)
            s_ib.getIBSession().proxyUnsubscribe(m_actives[i].getID(), subject);
        //remove this subscription
        m_subscriptions.remove(subject);
        break;
      }
    }
    catch(EGeneralException e)
    {
      String mf212 =
        prAccessor.getString("STR006");
      Object[] ob212 =
        {Integer.toString(addOrRemove),sub.getSubject().getSubjectString(),e};
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(mf212,ob212),e,2);
    }
  }


  /*
  * Send a CWADS update to my active neighbors
  */
  private void doCWADSUpdateOp(CWADSEvent ce)
    throws EGeneralException
  {
    // A failure for one neighbor throws and skips the remaining ones.
    for(int i = 0; i < m_actives.length; i++)
    {
      if(InterbrokerConfig.DEBUG)
        System.out.println("sending CWADS subscription update to " + m_actives[i]);
      s_ib.getIBSession().notifyCWADSUpdate(m_actives[i].getID(), ce);
    }
  }


  /**
   * Linearly search through my ranks looking for a match on ID.
   */
  boolean isInGroup(long id)
  {
    for(int i = m_members.length; i-- != 0; )
      if(m_members[i].getID() == id)
        return true;
    return false;
  }

  /**
   * The active list is replaced by a new array and never changed in place. Readers iterating an
   * old array are therefore unaffected.
   */
  void activate(Neighbor ibc)
  {
    m_actives = appendToArray(m_actives, ibc);
  }


  void deactivate(Neighbor n)
  {
    m_actives = removeFromArray(m_actives, n);
  }

  Neighbor[] getMembers()
  {
    return m_members;
  }

  Neighbor[] getActiveMembers()
  {
    return m_actives;
  }


  public String toString()
  {
    return new String("Cluster "+m_name);
  }

  /* Generic array manipulation */
  static Neighbor[] appendToArray(Neighbor[] array, Neighbor ibc)
  {
    Neighbor[] tmp = new Neighbor[array.length + 1];
    System.arraycopy(array, 0, tmp, 0, array.length);

    // add the new element
    tmp[array.length] = ibc;

    return tmp;
  }

  /**
   * Matching uses identity. If n is absent, the same array is returned. Only the first occurrence
   * is removed, so for example removing b from [a,b,c] gives [a,c].
   */
  static Neighbor[] removeFromArray(Neighbor[] array, Neighbor n)
  {
    Neighbor[] tmp = array;
    int i;

    for(i = 0; i < array.length && array[i] != n; i++)
    {
      ;
    }

    if(i < array.length)
    {
      // found n, remove it
      tmp = new Neighbor[array.length - 1];
      System.arraycopy(array, 0, tmp, 0, i);
      System.arraycopy(array, i+1, tmp, i, array.length - i - 1);
    }

    return tmp;
  }
}

/*
 * Manages the connection to the configuration server and the config and security beans built from
 * the registrar's admin connection. As a Runnable, run is a keep-alive loop. Each pass waits up to
 * 30 seconds or until woken, then publishes a fixed message on the config connection and calls
 * cleanUp on every connection in m_oldConnections. The loop repeats until Broker.exiting is set.
 * stopConfigServer wakes that loop, cleans up the config connection and waits for the thread.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EStartupFailure;
import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.client.EUnusableConnection;
import progress.message.security.SecurityBean;
import progress.message.zclient.Connection;
import progress.message.zclient.Message;

/**
 * Manage the connection to the configuration server.
 */

public final class ConfigConnectionMgr implements Runnable
{
  private Interbroker     m_ib;
  /**
   * Volatile so the keep-alive thread reads the current connection without locking.
   */
  private volatile Connection m_configConnection;
  private Thread          m_keepAliveThread;
  /**
   * Guarded by synchronizing on the vector itself. Entries are cleaned up on each keep-alive pass
   * but are not removed here.
   */
  private Vector          m_oldConnections = new Vector();
  private volatile boolean        m_deliveryStarted;
  private IBConfigBean    m_configBean;
  private SecurityBean    m_securityBean;

  ConfigConnectionMgr( Interbroker ib)
    throws EStartupFailure
  {
    m_ib = ib;
    AgentRegistrar reg = ib.getAgentRegistrar();

    m_configBean = IBConfigBean.createLocalBean( reg.getAdminConnection());

    if( Config.ENABLE_SECURITY)
    {
      // Without security enabled this constructor leaves the security bean null.
      m_securityBean = SecurityBean.createLocalBean( reg.getAdminConnection());
    }
  }


/** start event delivery on the config connection */
  void startEventDelivery() throws EStartupFailure
  {
      // Set before the config-server check, so it becomes true even when delivery is not started.
      m_deliveryStarted = true;

      if( !InterbrokerConfig.CONFIG_SERVER.equals(""))
      {
          // ENotConnected and EUnusableConnection are ignored. Any other EGeneralException is
          // logged and turned into EStartupFailure.
          try
          {
              m_configConnection.startDelivery();
          }
          catch (ENotConnected e)
          {
          }
          catch (EUnusableConnection e)
          {
          }
          catch (EGeneralException e)
          {
              BrokerComponent.getComponentContext().logMessage(e, 2);
              throw new EStartupFailure("Could not start delivery of interbroker config events: "+e);
          }
      }
  }

  public IBConfigBean getConfigBean()
  {
    return m_configBean;
  }

  SecurityBean getSecurityBean()
  {
    return m_securityBean;
  }

  Connection getConnection()
  {
    return m_configConnection;
  }

  /**
   * run waits on this lock, and stopConfigServer's notifyAll cuts that 30-second wait short.
   */
  private Object m_keepAliveLock = new Object();

  public void stopConfigServer()
  {
    // wake the keep alive thread so it can exit
    synchronized(m_keepAliveLock){m_keepAliveLock.notifyAll();}

    if( m_configConnection != null )
    {
      m_configConnection.cleanUp();
    }

    // give the keep alive thread a chance to exit cleanly
    if(m_keepAliveThread != null && m_keepAliveThread.isAlive())
    {
      try
      {
        // If the thread is still alive after 5000 ms it is interrupted. run swallows the
        // interruption, so this only ends its current wait.
        m_keepAliveThread.join(5000);
      }
      catch(Exception e)
      {
      }
      if(m_keepAliveThread.isAlive())
      {
        m_keepAliveThread.interrupt();
      }
    }
  }

  public void run()
  {
    Message m = new Message("$ISYS.null");

    do
    {
      try
      {
        synchronized(m_keepAliveLock)
        {
          m_keepAliveLock.wait(30000);//period of 30 seconds
        }
      }
      catch(InterruptedException e)
      {
        // swallowed for the stop to be graceful
      }

      // send a null message to the config server
      try
      {
        // Publish failures are swallowed so the loop keeps running.
        m_configConnection.getDefaultSession().publish(m, 0, false);
      }
      catch(EGeneralException e)
      {
        // swallowed
      }

      // clean up old connections
      synchronized(m_oldConnections)
      {
        if(!m_oldConnections.isEmpty())
        {
          for(int i = m_oldConnections.size()-1; i>=0; i--)
          {
            ((Connection)m_oldConnections.elementAt(i)).cleanUp();
          }
        }
      }
    }while( !Broker.exiting);
  }
}

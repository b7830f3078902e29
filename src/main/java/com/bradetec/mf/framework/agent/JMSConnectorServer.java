/*
 * Runs the container side of JMS-based remote management. Incoming request messages of content
 * type 1 go to the first registered request handler whose comms type matches, and run on the
 * TaskScheduler with the role and user ID taken from the message; other content types go to the
 * inherited client handling. Each RequestHandlerDelegate unmarshals the target, operation,
 * signature and arguments, invokes its handler and publishes a serialized result or exception to
 * the reply subject. The class also publishes directed notifications to JMX client destinations
 * and keeps durable subscriptions for global components, keyed by a pseudo container ID.
 * Connection failures shut down the container or agent, and closePending or container closing stop
 * new requests and subscription retries before close tears everything down.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.comm.jms.DurableConnector;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.MgmtMsgTooBigException;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.security.PermissionsManager;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.LoaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

import progress.message.client.EUserAlreadyConnected;

public class JMSConnectorServer extends ConnectorClient implements MessageListener, IExceptionListener
{
    /**
     * Length of the fixed subject root, which is 11 characters; onMessage skips this many
     * characters of a destination to reach the role segment.
     */
    private static final int    MF_SUBJECT_ROOT_LENGTH = "SonicMQ.mf.".length(); 
    /**
     * Registered RequestHandlerDelegates, searched in insertion order by onMessage. Vector methods
     * lock the Vector itself, and the snapshot taken in onMessage depends on that lock.
     */
    private              Vector m_requestHandlers      = new Vector(); 
    /**
     * Open global-component subscriptions keyed by pseudo container ID. There is at most one per
     * key, because adding a subscription first closes and removes any earlier one for that key.
     */
    private              HashMap m_globalSubscriptions = new HashMap();
    private              ContainerImpl m_container;
    /**
     * Created lazily by getConnectorServer and reused after that.
     */
    private              IConnectorServer m_connectorDelegate;
    private              TaskScheduler m_taskScheduler;
    /**
     * Set by closePending. Once true, requests of content type 1 are dropped and global
     * subscription attempts stop.
     */
    private              boolean m_closePending = false;
    // Extract subscription TTL from command line (-Dsonicsw.mf.notificationTTL=...) otherwise use default notification TTL
    static long NOTIFICATION_TTL;
    /**
     * Used when the system property is absent; it equals the durable connector's subscription TTL.
     */
    private static final long NOTIFICATION_TTL_DEFAULT = DurableConnector.DURABLE_SUBSCRIPTION_TTL;
    private static final String NOTIFICATION_TTL_PROPERTY = "bradetec.mf.notificationTTL";
    private boolean TRACE = false;
    
    static {
        // Read once at class load. A value that parseLong rejects throws NumberFormatException and
        // fails class initialization.
        String notificationTTL = System.getProperty(NOTIFICATION_TTL_PROPERTY, null);
        NOTIFICATION_TTL = notificationTTL == null ? NOTIFICATION_TTL_DEFAULT : Long.parseLong(notificationTTL);
    }
    
    /**
     * Creates a server side JMS interface for remote MBean management.
     *
     * @param  container Container to use in looking up local MBeans.  
     *
     */
    JMSConnectorServer(ContainerImpl container)
    {
      // The container identity also serves as the client identity on the management connection.
      super(container.getContainerIdentity());
      m_container = container;
      m_taskScheduler = (TaskScheduler)m_container.getTaskScheduler();
      // Connection exceptions come back to this instance through onException, while connection
      // events go to the container.
      super.setExceptionListener(this);
      super.setConnectionListener(m_container);
      super.m_inContainer = true;
    }

    public void onException(Exception ex)
    {
      if (TRACE) System.out.println("JMSConnectorServer.onException: isConnected = " + isConnected() + ", exception msg = " + ex.getMessage());
      // Exceptions that arrive while the container is already closing are ignored, so a disconnect
      // caused by shutdown does not start another shutdown.
      if (!m_container.isClosing())
      { 
        // A linked EUserAlreadyConnected means this identity is already connected elsewhere. It is
        // reported as such and shuts down with code 13 instead of being handled as a general
        // connection failure.
        if (ex instanceof JMSException && 
            ((JMSException)ex).getLinkedException() instanceof EUserAlreadyConnected)
        {
          logMessage("\"" + m_container.getContainerIdentity().getCanonicalName() + "\" appears to be running elsewhere", 1);
          m_container.shutdown(13);
        }
        else
        {
          logMessage("Permanent management connection failure, trace follows...", ex, 1);
          // Once the container has booted, shutdown goes through the agent; before boot, the
          // container shuts itself down. Both paths use code 9.
          if (m_container.isBooted())
            m_container.m_agent.shutdown(9);       
          else 
            m_container.shutdown(9);
        }
      }       
    }    
    
    /**
     * Tears down in this order: global subscriptions, the connector subscription, the inherited
     * client, then the handler list. toArray snapshots the map values before closing, and the map
     * entries themselves are left in place.
     */
    public void close()
    {
      // stop our global subscriptions
      IConsumer[] globalSubscriptions = (IConsumer[])m_globalSubscriptions.values().toArray(new IConsumer[0]);
      for (int i = 0; i < globalSubscriptions.length; i++)
      {
        if (globalSubscriptions[i] != null)
        {
          globalSubscriptions[i].close();
        }
      }
      
      // close our connector server subscription
      IConsumer subscription = super.m_subscription;
      if (subscription != null)
      {
        subscription.close();
      }
      
      // shutdown connector client
      super.close();
          
      // Remove reference in the vector to all our request handlers
      m_requestHandlers.removeAllElements(); 
    }

    /**
     * The flag is set before the inherited closePending, so messages and subscription retries that
     * arrive during that call already see it.
     */
    public void closePending()
    {
      m_closePending = true;
      super.closePending();
    }

    Connection getConnection()
    {
      // Returns the JMS connection owned by the inherited durable connector.
      return m_durableConnector.getConnection(); 
    }   

    /**
     * Wraps the handler so its comms type is cached, appends it to the search list, and returns it
     * as an IConsumer whose close removes it. When several handlers share a comms type, only the
     * one added first receives requests.
     */
    IConsumer addRequestHandler(ContainerImpl.RequestHandler handler)
    {
      RequestHandlerDelegate h = new RequestHandlerDelegate(handler);      
      m_requestHandlers.addElement(h);
      return h;
    }
    
    IConnectorServer getConnectorServer()
    {
      // Under this object's lock the delegate is created at most once, so concurrent callers get
      // the same instance. It only forwards timeout settings and connection state to this server.
      synchronized(this)
      {
        if (m_connectorDelegate == null)
        {
          m_connectorDelegate = new IConnectorServer()
          {
            public long getConnectTimeout()
            {
              return JMSConnectorServer.this.getConnectTimeout();
            }

            public long getSocketConnectTimeout()
            {
              return JMSConnectorServer.this.getSocketConnectTimeout();
            }
            
            public long getRequestTimeout()
            {
              return JMSConnectorServer.this.getRequestTimeout();
            }

            public void setConnectTimeout(long timeoutMilliSeconds)
            {
              JMSConnectorServer.this.setConnectTimeout(timeoutMilliSeconds);
            }
            
            public void setSocketConnectTimeout(long timeoutMilliSeconds)
            {
              JMSConnectorServer.this.setSocketConnectTimeout(timeoutMilliSeconds);
            }

            public void setRequestTimeout(long timeoutMilliSeconds)
            {
              JMSConnectorServer.this.setRequestTimeout(timeoutMilliSeconds);
            }
            
            public boolean isConnected()
            {
              return JMSConnectorServer.this.isConnected();
            }
            
          };          
        }
      }
      return m_connectorDelegate;
    }

    private void removeRequestHandler(RequestHandlerDelegate handler)
    {
      m_requestHandlers.removeElement(handler);
    }
    
    /**
     * Creates the durable subscription for one global component instance. Any existing
     * subscription under the same pseudo container ID is first closed and removed. The subscribe
     * call is retried once a second on IllegalStateException until it succeeds or closing begins.
     */
    void addGlobalComponentSupport(String globalID, 
                                   String instanceID,
                                   IGlobalComponentListener globalComponentListener) throws JMSException
    {
      String pseudoContainerID = getPseudoContainerID(globalID, instanceID);
      IConsumer subscription = (IConsumer)m_globalSubscriptions.remove(pseudoContainerID);
      if (subscription != null)
      {
        subscription.close();
      }
      while (true)
      {
        // Checked before each attempt, so the retry loop ends as soon as closePending is called or
        // the container starts closing.
        if (this.m_closePending || m_container.isClosing())
        {
          return;
        }
        // create a subscription
        try
        {
          // The wildcard segment matches any client type. For example, domain D and pseudo ID P
          // give the subject root followed by *.D.P, and the subscription name D/P.
          String subject = "SonicMQ.mf.*." + super.m_domainName + '.' + pseudoContainerID;
          String subscriptionName = super.m_domainName + '/' + pseudoContainerID;
          // This instance is the message listener, so messages on a global subscription pass
          // through onMessage just like container traffic.
          subscription = super.m_durableConnector.subscribe(subject, subscriptionName, this, globalComponentListener);
          break;
        }
        catch(javax.jms.IllegalStateException e)
        {
          // will happen if the connect/disconnect occurs during this call
          try
          {
            Thread.sleep(1000);
          }
          catch(InterruptedException ie)
          {
            // swallow
          }
          // A retry is logged only when both bit 0x40 and bit 1 of the trace mask are set.
          if (((super.m_traceMask & 0x40) > 0) && ((super.m_traceMask & 1) > 0))
          {
            logMessage("Retrying to create global subscription for '" + 
                globalID + "' due to... ", e, 7);
          }
          
          // try again
        }
      }
      
      // Rechecked because closing may have begun while subscribe was running. In that case the new
      // subscription is not recorded in the map.
      if (this.m_closePending || m_container.isClosing())
      {
        return;
      }
      
      if (TRACE) System.out.println("JMSConnectorServer.addGlobalComponentSupport: subscription = "
                                    + subscription + ", pseudoContainerID = " + pseudoContainerID +
                                    ", instanceID = " + instanceID);
      
      m_globalSubscriptions.put(pseudoContainerID, subscription);
    }
    
    /**
     * Closes and forgets the subscription for this global and instance ID; it does nothing if none
     * is recorded.
     */
    void removeGlobalComponentSupport(String globalID, String instanceID)
    {
      String pseudoContainerID = getPseudoContainerID(globalID,instanceID);
      IConsumer subscription = (IConsumer)m_globalSubscriptions.remove(pseudoContainerID);
      if (subscription != null)
      {
        subscription.close();
      }
    }

    /**
     * Serializes a notification and its handback into a BytesMessage and publishes it to a JMX
     * client destination, using NOTIFICATION_TTL as the time to live. Send tracing uses the
     * forwarding component's trace mask when a ForwardedBy attribute is present, otherwise the
     * source component's. Exceptions thrown while building or publishing the message are caught
     * and only logged.
     */
    void sendDirectedNotification(String commsType, String destination, int listenerHash, Notification notification, Object handback)
    {     
      boolean isMFNotification = notification instanceof INotification;
      // LogMessage events are excluded from tracing: no trace mask is looked up and no send is
      // logged for them.
      boolean isTraceable = (!isMFNotification || !(((INotification)notification).getEventName().equals("LogMessage")));
      
      int   traceMask = 0;
      ObjectName source = null;
      String forwardedBy = null;
      CanonicalName forwarderName = null;
      AbstractMBean mBean = null;
      if (isTraceable)
      {
        // The source must be an ObjectName. For MF notifications, its ID key names the component
        // whose trace mask applies.
        source = (ObjectName)notification.getSource();
        if (isMFNotification)
          forwardedBy = (String)((INotification)notification).getAttributes().get("ForwardedBy");
        if (forwardedBy != null)
        {
          forwarderName = new CanonicalName(forwardedBy);
          // These are non-blocking lookups. A missing MBean or component leaves the trace mask at
          // zero, which disables send logging.
          mBean = m_container.getMBeanNonBlocking(forwarderName.getComponentName());
      }
        else
        if (isMFNotification)
        {
          mBean = m_container.getMBeanNonBlocking(source.getKeyProperty("ID"));
        }
        if (mBean != null)
        {
          IComponent component = mBean.m_component;  
          if (component != null)
            traceMask = component.getTraceMask();
        }
      }
      try
      { 
        BytesMessage message = new progress.message.jimpl.BytesMessage();
        // Tags the message with the comms type, the listener's hash and content type 0.
        message.setStringProperty("JMS_SonicMQ_mf_comms_type", commsType);
        message.setIntProperty("JMS_SonicMQ_mf_listener_ID", listenerHash);
        message.setShortProperty("JMS_SonicMQ_mf_content_type", (short)0);
        
        // Body layout is an int byte count followed by the bytes of one stream holding the
        // serialized notification and then the handback. The value 5120 is only the initial buffer
        // capacity.
        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(5120);
        ObjectOutputStream out = new ObjectOutputStream(arrayOut);
        out.writeObject(notification);
        out.writeObject(handback);
        out.flush();
        message.writeInt(arrayOut.size());
        message.writeBytes(arrayOut.toByteArray());
        out.close();

        // set the reqID to something (anything)
        String requestID = "3";
        Object[] reqArr = super.buildRequestArray(destination, requestID);

        // log the notify message being sent
        if (isTraceable && ((traceMask & 8) > 0) && ((traceMask & 1) > 0))
        {
          if (forwardedBy == null)
          m_container.logMessage(isMFNotification ? source.getKeyProperty("ID") : source.getCanonicalName(),
                                 "Sending notification [" + notification.getType() + "] to JMX client " +
                                 getJMXClientHostAndID(destination), 7);
          else
            m_container.logMessage(forwarderName.getComponentName(),
                                   "Forwarding notification [" + notification.getType() + "] to JMX client " +
                                   getJMXClientHostAndID(destination), 7);
        }
        // The request array is built from the destination, and the message is published with the
        // connector's request timeout and the notification TTL.
        m_durableConnector.publish(destination, message, m_requestTimeout, NOTIFICATION_TTL, reqArr);
      }        
      catch(Throwable ex)
      {
        // log the notify failure
        if (isTraceable && ((traceMask & 8) > 0) && ((traceMask & 1) > 0))
        {
          if (forwardedBy == null)
          m_container.logMessage(isMFNotification ? source.getKeyProperty("ID") : source.getCanonicalName(), 
                                 "Failed to send notification [" + notification.getType() + "] to JMX client " + 
                                 getJMXClientHostAndID(destination) + ", trace follows", ex, 7);
          else
            m_container.logMessage(forwarderName.getComponentName(),
                                   "Failed to forward notification [" + notification.getType() + "] to JMX client " +
                                   getJMXClientHostAndID(destination) + ", trace follows", ex, 7);
        }
      }
    }

    /**
     * Formats the part of a destination after .JMXCLIENT. as host and ID. For example,
     * a.b.JMXCLIENT.my_host.7 yields (host=my.host, id=7), because underscores in the host segment
     * become dots.
     */
    String getJMXClientHostAndID(String destination)
    {
      StringBuffer sb = new StringBuffer("(host=");
      // 11 is the length of .JMXCLIENT., so the remaining text starts at the host segment.
      destination = destination.substring(destination.indexOf(".JMXCLIENT.") + 11);
      int index = destination.indexOf('.');
      sb.append(destination.substring(0, index).replace('_','.'));
      sb.append(", id=");
      sb.append(destination.substring(index + 1));
      sb.append(')');
      return sb.toString();
    }
    
    /**
     * Log an container message 
     *
     * @param  message  Message to log.
     *
     */
    public void logMessage(String message, int severityLevel)
    {
      // A null component name makes this a container-level log entry.
      m_container.logMessage(null, message, severityLevel);
    }

    /**
     * Log a container message and associate trace.
     *
     * @param  message  Message to log.
     * @param  exception  Exception causing message to be logged.
     *
     */
    public void logMessage(String message, Throwable exception, int severityLevel)
    {
      m_container.logMessage(null, message, exception, severityLevel);
    }
    /**
     * Listens for request messages sent to this server. These messages
     * are distributed via the TaskScheduler for processing by a worker thread.
     *
     * @param  rpcMessage  Message to process.
     *
     */
    public void onMessage(Message rpcMessage)
    {
      // Redelivered messages are discarded without being processed.
      if (isRedelivered(rpcMessage))
        return;
      // Examine content type. JMX 'requests' are executed asynchronously while
      // internal 'calls' are executed synchronously
      short contentType;
      
      try
      {
        // If the content type cannot be read as a JMSException-free property, the message is
        // logged and dropped.
        contentType = rpcMessage.getShortProperty("JMS_SonicMQ_mf_content_type");
      }
      catch(JMSException ex)
      {
        logMessage("Bad MF JMS message content type received .. dropping message, trace follows...", ex, 2);
        return;
      }
      
      // After closePending, only handler requests (content type 1) are dropped; other content
      // types still go to the inherited handling.
      if (m_closePending && contentType == 1)
        return; 
      if (contentType != 1) 
      {   
        super.onMessage(rpcMessage);
      }
      else
      {
        // Copy all the request handlers out of the Vector so we do not need to
        // synchronize with adds/removes while we go through the search in this
        // method (and it also makes for faster access without use of an
        // Enumeration)
        
        RequestHandlerDelegate[] handlers = null;  
        // Vector methods lock the Vector itself, so holding its lock keeps the size and the copy
        // consistent with concurrent adds and removes.
        synchronized(m_requestHandlers)
        { 
          handlers = new RequestHandlerDelegate[m_requestHandlers.size()];
          if (handlers.length > 0)
            m_requestHandlers.copyInto(handlers);
        }

        // Get the message comms type
        String commsType;
        String userID = null;
        
        try
        {
          userID = rpcMessage.getStringProperty("JMSXUserID");
        }
        catch(JMSException ex)
        {
          logMessage("Failed to obtain associated UserID .. dropping message, trace follows...", ex, 2);
          return;
        }
        
        try
        {
          commsType = rpcMessage.getStringProperty("JMS_SonicMQ_mf_comms_type");
          // The impersonation check applies only to mf traffic, and only when
          // IContainer.PRE75_SECURITY is false, the agent exists, and its permissions manager has
          // checking enabled.
          if (!IContainer.PRE75_SECURITY && commsType.equals("mf") && m_container.m_agent != null)
          {
            IPermissionsManager permissionsManager = m_container.m_agent.getPermissionsManager();
            if (permissionsManager != null && ((PermissionsManager)permissionsManager).isPermissionsCheckingEnabled())
            {
              String topic = rpcMessage.getJMSDestination().toString();
              // Any text up to and including :: is removed from the destination string, so the
              // bare topic name can be compared.
              int index = topic.indexOf("::");
              if (index > -1)
              {
                topic = topic.substring(index + 2);
              }
              // Only topics under MFCLIENT pass. Any other topic is logged with its third
              // dot-separated token as the client type, then dropped; for example, the root
              // followed by X.abc logs clientType=X.
              if (!topic.startsWith("SonicMQ.mf.MFCLIENT."))
              {
                StringBuffer sb = new StringBuffer("Attempted impersonation (");
                if (userID != null && userID.length() > 0)
                {
                  sb.append("user=").append(userID).append(", ");
                }
                StringTokenizer st = new StringTokenizer(topic, ".");
                st.nextToken(); // skip SonicMQ
                st.nextToken(); // skip mf
                sb.append("clientType=").append(st.nextToken());
                sb.append(") ... dropping management request");
                logMessage(sb.toString(), 1);
                return;
              }
            }
          }
        }
        catch(JMSException ex)
        {
          logMessage("Bad MF JMS message comms type received .. dropping message, trace follows...", ex, 1);
          return;
        }
        long expirationTime = 0;
        try
        {
          // If the expiration cannot be read it stays at zero, and zero is what the scheduler
          // receives.
          expirationTime = rpcMessage.getJMSExpiration();
        }
        catch(JMSException ex)
        {
          // swallow exception . expirationTime left at zero
        }
        String role = null;
        // get the role from the destination
        try
        {
          // The role is the first segment after the subject root. For example, the root followed
          // by MFCLIENT.D.C gives the role MFCLIENT.
          role = rpcMessage.getJMSDestination().toString();
          role = role.substring(MF_SUBJECT_ROOT_LENGTH);
          role = role.substring(0,role.indexOf('.'));
        }
        catch(JMSException ex)
        {
          logMessage("Bad MF JMS message destination received .. dropping message, trace follows...", ex, 2);
          return;
        }
        // The first handler whose comms type equals the message's comms type gets the task. If no
        // handler matches, the message is ignored without logging.
        for(int i = 0; i < handlers.length; i++)
        { 
          // If there is a request handler, pass off message for processing
          
          if (handlers[i].commsType.equals(commsType))
          {
            RequestHandlerDelegate handler = handlers[i];
            final String requestorRole = role;
            final String requestorUserID = userID;
            // The task runs on a scheduler thread, which must be a TaskScheduler.ExecutionThread
            // for these casts to succeed. The role and user ID are set on that thread before the
            // handler runs.
            Runnable invoker = new Runnable()
            {
              public void run()
              {
                ((TaskScheduler.ExecutionThread)Thread.currentThread()).setRole(requestorRole);
                ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID(requestorUserID);
                handler.onMessage(rpcMessage);
              }
            };
            // The message expiration time goes to the scheduler together with the task.
            m_taskScheduler.scheduleTask(invoker, true, expirationTime);
            break;
          }
        }
      }
    }
    
    /**
     * Adapts a container request handler to JMS. It keeps the handler's comms type for matching in
     * onMessage and, as an IConsumer, removes itself from the server's handler list when closed.
     */
    public final class RequestHandlerDelegate implements MessageListener, IConsumer
    {
      ContainerImpl.RequestHandler handler;
      String commsType;
      private RequestHandlerDelegate(ContainerImpl.RequestHandler handler)
      {
        this.handler = handler;
        commsType = handler.getHandlerCommsType();
      }      

      /**
       * Handles one request on a worker thread in three stages, each with its own failure
       * handling: read headers, read arguments, then invoke and reply. Failures while reading
       * headers or arguments drop the request without a reply. Failures during invocation become
       * the reply value, and oneway requests return right after the invoke.
       */
      public void onMessage(Message message)
      {
        long onMessageStart = 0;
        long onMessageBeforeInvoke = 0, onMessageAfterInvoke = 0;
        long onMessageBeforePublish = 0, onMessageAfterPublish = 0;
        if (TRACE) onMessageBeforeInvoke = onMessageAfterInvoke = onMessageBeforePublish = onMessageAfterPublish = onMessageStart = System.currentTimeMillis();

        // Process request
        
        // Get reply subject
        String replyToSubject = null;
        boolean isOneway = false;
        // Defaults to the connector's request timeout and, for two-way requests, is overridden by
        // the message's timeout property. It is used as both the publish timeout and the time to
        // live of the reply.
        long replyTimeout = m_requestTimeout;
        ObjectName objectName = null;
        String invokeMethod = null;
        String[] signature = null;
        Object[] params = null;
        BytesMessage requestMessage = (BytesMessage)message;
        BytesMessage reply = null;
        try
        {
          replyToSubject = requestMessage.getStringProperty("JMS_SonicMQ_mf_reply_subject");

          // Check if oneway request
          try
          {
            isOneway = requestMessage.getBooleanProperty("JMS_SonicMQ_mf_oneway_request");
          }
          catch(NullPointerException npe)
          {
            // swallow -- this occurs when there is no such property
          }
          
          // Check timeout
          if (!isOneway)
          {
            try
            {
              replyTimeout = requestMessage.getLongProperty("JMS_SonicMQ_mf_timeout");
            }
            catch(NumberFormatException nfe)
            {
              // swallow -- this occurs when there is no such property
            }
          }
          
          // Invoked on the MBeanServer or a component?
          String target = requestMessage.getStringProperty("JMS_SonicMQ_mf_target");
          // With no target the request is for the MBeanServer itself. With a target, a global name
          // is translated to this container's name.
          if (target != null)
          {
            // replace global with container
            objectName = new ObjectName(target);
            objectName = ObjectNameHelper.translateGlobalObjectName(objectName, m_container.getContainerIdentity().getContainerName());
          }          
          
          // operation requested
          invokeMethod = requestMessage.getStringProperty("JMS_SonicMQ_mf_operation");
          
          // Bit 0x10 of the trace mask logs receipt of the request; bit 1 adds the target and
          // operation.
          if ((m_traceMask & 0x10) > 0)
          {
            StringBuffer msg = new StringBuffer("Request received from " + replyToSubject);
            if ((m_traceMask & 1) > 0)
            {
              msg.append(", details...");
              msg.append("\n\ttarget = " + (objectName == null ? "MBeanServer" : objectName.getCanonicalName()));
              msg.append("\n\trequest = " + invokeMethod);
            }
            logMessage(msg.toString(), 7);
          }
        }
        catch(Throwable ex)
        {
          if ((m_traceMask & 0x20) > 0)
          {
            logMessage("Failed to unmarshal request, trace follows...", ex, 7);
            if (ex instanceof InvocationTargetException)
            {
              logMessage("Target exception follows...", ((InvocationTargetException)ex).getTargetException(), 7);
            }
          }
          else
          {          
            logMessage("Failed to unmarshal MF request", 1);
          }
          return;
        }
                
        // Get the component (if any) we are interested in
        IComponent component = null;
        // For MF component names, the lookup repeats while the MBean exists but has no managed
        // component yet. It stops when a component is found or when the MBean is missing, leaving
        // component null. If the container starts closing, the request is abandoned.
        if (objectName != null && ObjectNameHelper.isMFComponentName(objectName))
        {
          String id = objectName.getKeyProperty("ID");
          
          while (component == null)
          {
            AbstractMBean mBean;
            mBean = m_container.getMBean(id);
            if (m_container.isClosing())
              return;
            if (mBean == null)
              break;
            component = mBean.getManagedComponent();
          }
        }
              
        // Get the arguments...
        
        try
        {
          // Identify if no args or special case
          if (requestMessage.readBoolean())
          {
            // A leading true means there are no arguments, so empty signature and parameter arrays
            // are used.
            signature = IEmptyArray.EMPTY_STRING_ARRAY;
            params = IEmptyArray.EMPTY_OBJECT_ARRAY;
          }
          else
          {
            // Read args into byte array
            byte[] bytes = new byte[requestMessage.readInt()];
            // Otherwise an int length comes first, followed by that many bytes holding the
            // serialized signature array and then the params array.
            requestMessage.readBytes(bytes);
            
            // Deserialize
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(bytes); 
            ObjectInputStream in = null;
            // Arguments for invoke on a non-framework component are resolved through that
            // component's class loader, so classes known only to it can be deserialized. All other
            // requests use a plain ObjectInputStream.
            if (component != null && !(component instanceof IFrameworkComponent) && invokeMethod.equals("invoke"))
            {
             in = new LoaderInputStream(arrayIn, component.getClass().getClassLoader()); 
            }
            else
            {
              in = new ObjectInputStream(arrayIn);  
            }
            signature = (String[])in.readObject();
            params = (Object[])in.readObject();
            in.close();
          }
        }
        catch(Throwable ex)
        {
          if ((m_traceMask & 0x20) > 0)
          {
            logMessage("Failed to unmarshal request, trace follows...", ex, 7);
            if (ex instanceof InvocationTargetException)
            {
              logMessage("Target exception follows...", ((InvocationTargetException)ex).getTargetException(), 7);
            }
          }
          else
          {
            logMessage("Failed to unmarshal MF request", 1);
          }                 
          return;
        }
        
        String operationName = invokeMethod;
        // ObjectName arguments get the same global-to-container translation as the target.
        if (params.length > 0)
        {
          for (int i=0; i < params.length; i++)
          {
            if (params[i] instanceof ObjectName)
            {
              ObjectName inOn = (ObjectName)params[i];               
              params[i] = ObjectNameHelper.translateGlobalObjectName(inOn, m_container.getContainerIdentity().getContainerName());
            }
          }
        }
        // For invoke, params[1] holds the operation name, and that name is what the logs and the
        // reply's operation property show.
        if (invokeMethod.equals("invoke")) 
        {
          operationName = (String)params[1];
        }
        Object returnValue = null;
        try
        {
          // Prepare reply, copying correlation ID so reply can be identified
          if (!isOneway)
          {
            // The reply is prepared before invoking and carries the request's correlation ID, the
            // comms type, content type 2, the target, the operation and a received timestamp.
            // Oneway requests get no reply message.
            reply = new progress.message.jimpl.BytesMessage();
            reply.setJMSCorrelationID(requestMessage.getJMSCorrelationID());
            reply.setStringProperty("JMS_SonicMQ_mf_comms_type", requestMessage.getStringProperty("JMS_SonicMQ_mf_comms_type"));
            reply.setShortProperty("JMS_SonicMQ_mf_content_type", (short)2);
            reply.setStringProperty("JMS_SonicMQ_mf_target", objectName == null ? null : objectName.getCanonicalName());
            reply.setStringProperty("JMS_SonicMQ_mf_operation", operationName);
            reply.setLongProperty("JMS_SonicMQ_mf_received", System.currentTimeMillis());
          }
          // Process request by passing it to request handler
          if (TRACE) onMessageBeforeInvoke = System.currentTimeMillis(); 
          returnValue = handler.invoke(objectName, invokeMethod, params, signature);
          if (TRACE) onMessageAfterInvoke = System.currentTimeMillis(); 
          
          if (isOneway) return; // No need for response marshalling and sending
        }
        catch(Throwable ex)
        {
          if (m_container.isClosing())
            return;
          if ((m_traceMask & 0x20) > 0)
          {
            logMessage("Failed \"" + operationName + "\" on " + (objectName == null ? "MBeanServer" : objectName.getCanonicalName()) + ", trace follows...", ex, 7);
          }          
          
          // If this is an InvocationTargetException get target exception
          returnValue = ex;
          // Unwraps nested InvocationTargetExceptions down to the innermost target; one whose
          // target is null is kept as it is. For example, ITE(ITE(IOException)) yields the
          // IOException.
          while (returnValue != null && (returnValue instanceof InvocationTargetException))
          {
            InvocationTargetException tex = (InvocationTargetException)returnValue;
            returnValue = tex.getTargetException();
            if (returnValue == null)
            {
              returnValue = tex;
              break;
            }
          }
          if (returnValue instanceof JMException || returnValue instanceof JMRuntimeException)
          {
            // If this was due to a client locate thru the naming interface, change stack trace such that we are
            // masking the internal hierarchy of the JNDI server (this includes stripping RuntimeOperationsExceptions
            // that wrap a MFServiceNotActiveException)
            if (replyToSubject.indexOf(".JNDICLIENT.") > 0)
            {
              // For replies to a JNDICLIENT subject, the cause of the originally caught throwable,
              // when it has one, replaces the JMX exception.
              returnValue = ex.getCause() != null ? ex.getCause() : returnValue;
            }
            else
            {
              // For other clients, only an MFServiceNotActiveException wrapped in a
              // RuntimeOperationsException is unwrapped.
              if (returnValue instanceof RuntimeOperationsException && ((RuntimeOperationsException)returnValue).getTargetException() instanceof MFServiceNotActiveException)
              {
                returnValue = ((RuntimeOperationsException)returnValue).getTargetException();
              }
            }
          }
          // A oneway request that fails sends no reply.
          if (isOneway) return; // No need for marshalling and sending
        }
        
        try
        {
          // The reply body is a boolean that is true when the value is null; when it is false, an
          // int byte count and the serialized value or exception follow. IBlob values start with a
          // much larger buffer.
          reply.setLongProperty("JMS_SonicMQ_mf_replied", System.currentTimeMillis());
          // Marshall return value or exception           
          reply.writeBoolean(returnValue == null);
          if (returnValue != null)
          {
            int size = 5120;
            if (returnValue instanceof IBlob)
              size = 1005120;
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(size);
            ObjectOutputStream out = new ObjectOutputStream(arrayOut);
            out.writeObject(returnValue);
            out.flush();
            reply.writeInt(arrayOut.size());
            reply.writeBytes(arrayOut.toByteArray());
            out.close();            
          }
          // set the reqID to something (anything)
          String requestID = "2";
          // The request array is built from the reply subject, and the reply is published with
          // replyTimeout as both timeout and time to live.
          Object[] reqArr = JMSConnectorServer.super.buildRequestArray(replyToSubject, requestID);

          if ((m_traceMask & 0x10) > 0)
          {
            logMessage("Reply sent to " + replyToSubject, 7);
          }
          if (TRACE) onMessageBeforePublish = System.currentTimeMillis();
          try
          {
            // Send reply
            m_durableConnector.publish(replyToSubject, reply, replyTimeout, replyTimeout, reqArr);
          }
          catch(MgmtMsgTooBigException mmtbe)
          {
            // When the reply is too large, the body is replaced by a serialized MFException in the
            // same layout and published once more. A failure on that second attempt falls through
            // to the outer catch.
            String targetObj = objectName == null ? "MBeanServer" : objectName.getCanonicalName();
            if ((m_traceMask & 0x20) > 0)
            {
              logMessage("Reply too large to send for \"" + operationName + "\" on " + targetObj + ", trace follows...", mmtbe, 7);
            }
            else
            {
              logMessage("Reply too large to send for \"" + operationName + "\" on " + targetObj + ":" + mmtbe.toString(), 1);
            }
            MFException returnException = new MFException("Request to " + targetObj + " for \"" + operationName + "\" generated response which exceeded maximum size for management messages");
            // clearBody empties the message and puts it back into write mode, so the new body
            // replaces the oversized one.
            reply.clearBody();
            reply.writeBoolean(false);
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(5120);
            ObjectOutputStream out = new ObjectOutputStream(arrayOut);
            out.writeObject(returnException);
            out.flush();
            reply.writeInt(arrayOut.size());
            reply.writeBytes(arrayOut.toByteArray());
            out.close();            
            
            // second attempt
            m_durableConnector.publish(replyToSubject, reply, replyTimeout, replyTimeout, reqArr);
          }
          if (TRACE) onMessageAfterPublish = System.currentTimeMillis();
        }
        catch(Throwable ex)
        {
          // Failures during container shutdown are not logged.
          if (m_container.isClosing())
            return;
          if ((m_traceMask & 0x20) > 0)
          {
            logMessage("Failed to marshal reply to \"" + operationName + "\" on " + (objectName == null ? "MBeanServer" : objectName.getCanonicalName()) + ", trace follows...", ex, 7);
          }
          else
          {          
            logMessage("Failed to marshal reply to \"" + operationName + "\" on " + (objectName == null ? "MBeanServer" : objectName.getCanonicalName()) + ":" + ex.toString(), 1);
          }                 
          return;
        }
        // Prints how long each stage took (unmarshal, invoke, marshal, publish) and the total,
        // computed from the timestamps recorded above.
        if (TRACE)
        {
          long onMessageFinished = System.currentTimeMillis(); 
          System.out.println("Task's onMessage time for " + invokeMethod + " in thread " + Thread.currentThread().toString() + "\n\tunmarshall " + (onMessageBeforeInvoke - onMessageStart) + "\n\tinvoke " + (onMessageAfterInvoke - onMessageBeforeInvoke) + "\n\tmarshall " + (onMessageBeforePublish - onMessageAfterInvoke) + "\n\tpublish " + (onMessageAfterPublish - onMessageBeforePublish) + "\n\ttotal " + (onMessageFinished - onMessageStart));
        }
      }

      public void close()
      {
        // Removing the delegate from the server's list stops it from receiving further requests;
        // tasks already scheduled still run.
        removeRequestHandler(this);
      }
    }
}

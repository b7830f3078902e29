package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpConfigManager;
import com.bradetec.net.http.HttpRemoteBrokerFactory;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.DebugObject;

/**
 * This utility class assists in loading the protocol-specific RemoteBrokerFactory objects
 * and maintaining the protocol-specific HttpConfigManager objects that keep track of the
 * outbound HTTP broker objects for the life of the broker.
 *
 */
public class HttpOutboundHelper
{

  private static final String DEBUG_NAME = "HttpOutboundHelper";

  /**
   * These static fields are replaced by every construction. A new instance empties the shared
   * manager table.
   */
  private static Hashtable s_httpConfigManagers = null;
  private static AgentRegistrar s_reg = null;
  private static RouterManager s_rm = null;
  /**
   * These are parallel arrays indexed by route type 1 to 4. Index 0 has no protocol or factory,
   * and any other value throws ArrayIndexOutOfBoundsException.
   */
  private static final String[] s_HttpProtocol = {  null, "DIRECT", "JMS", "SOAP", "WS" };
  private static final String[] s_HttpFactory = {
      null,
      "com.bradetec.net.http.direct.DirectHttpRemoteBrokerFactory",
      "com.bradetec.net.http.jms.JmsHttpRemoteBrokerFactory",
      "com.bradetec.net.http.soap.SoapHttpRemoteBrokerFactory",
      "com.bradetec.net.http.ws.WSHttpRemoteBrokerFactory" };

  private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
  static {
    // kk gives hours from 1 to 24. This format is used only for the timestamp in the
    // class-not-found log message.
    SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
  }

  private RoutingTargetFactory m_targetFactory = null;

  HttpOutboundHelper(AgentRegistrar reg, RouterManager rm)
  {
    s_reg = reg;
    s_rm = rm;
    s_httpConfigManagers = new Hashtable();
  }


  public HttpRemoteBrokerFactory loadHttpRemoteBrokerFactory(
    String factoryClassName,
    Properties props,
    RoutingTargetFactory next)
  {
    DebugObject.class_debug(DEBUG_NAME,"loadHttpRemoteBrokerFactory for : " + factoryClassName);
    HttpRemoteBrokerFactory httpFactory = null;

    try
    {
      Class factory = Class.forName(factoryClassName);
      // The factory's first public constructor must accept (RouterManager, AgentRegistrar,
      // Properties, RoutingTargetFactory) in this order.
      Constructor constructor = factory.getConstructors()[0];
      Object[] args = new Object[4];
      args[0] = s_rm;
      args[1] = s_reg;
      args[2] = props;
      args[3] = next;
      httpFactory = (HttpRemoteBrokerFactory)constructor.newInstance(args);
      if (httpFactory == null)
      {
        return null;
      }
      // A manager is registered only for a factory that was constructed successfully.
      registerConfigManager(httpFactory);
      return httpFactory;
    }
    catch (ClassNotFoundException cnfe)
    {
      // The message arguments are the class name and the current time.
      Object[] obj = new Object[2];
      obj[0] = factoryClassName;
      obj[1] = SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()));
      String msg = prAccessor.getString("RTFACT_CLASS_NOT_FOUND");
      BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, obj), 2);
    }
    catch( Exception e)
    {
      BrokerComponent.getComponentContext().logMessage(e, 2);
    }
    // Every failure is logged and yields null. Callers then keep their current chain head.
    return null;
  }


  /**
   * Loads the factory classes listed in the broker's HTTP direct outbound holder,
   * linking each newly loaded factory to the previous one.
   *
   * @param initialFactory The factory to start with, used to construct the stack-link
   * @return  The last factory in the chain, which has linked all the previous ones in
   * a Chain of Responsibility pattern.
   */
  public RoutingTargetFactory loadHttpRemoteBrokerFactoryFromDS(RoutingTargetFactory initialFactory)
  {
    HTTPDirectOutboundHolder oh = null;
    Properties props = new Properties();
    // Each loaded factory receives the previous one as its next. With initial F0 and holders A
    // then B, the chain is B to A to F0, and B is returned.
    RoutingTargetFactory next = initialFactory;

    oh = Broker.getBroker().getHTTPDirectOutboundHolder();
    if (oh != null)
    {
      // Every factory receives the same holder under this key.
      props.put("HTTP_OUTBOUND_HOLDER", oh);
      Enumeration enumeration = oh.getHTTPDirectOutboundProtocolHolders();
      while (enumeration.hasMoreElements())
      {
        HTTPDirectOutboundProtocolHolder nh =
          (HTTPDirectOutboundProtocolHolder)enumeration.nextElement();
        if (nh != null && nh.getOutboundFactory() != null)
        {
          String factoryClassName = nh.getOutboundFactory();
          RoutingTargetFactory newFac = loadHttpRemoteBrokerFactory(factoryClassName, props, next);
          // A factory that fails to load is skipped, and the chain continues from the last one
          // that loaded.
          if (newFac != null)
          {
            next = newFac;
            DebugObject.class_debug(DEBUG_NAME,"set next Http factory to: " + factoryClassName);
          }
        }
      }   // while more holders
      // The holder is cleared only after every factory has been constructed with it.
      oh.clear();
    }
    // Without a holder, the head becomes initialFactory unchanged.
    setTargetFactory(next);

    return next;
  }


  /**
   * Put the HttpConfigManager belonging to the factory in a table.
   * Each Http protocol only needs to keep one HttpConfigManager object.
   */
  private void registerConfigManager(HttpRemoteBrokerFactory httpFactory)
  {
    DebugObject.class_debug(DEBUG_NAME,"registerHttpConfigManager for protocol " + httpFactory.getRouteType());
    Integer routeTypeObject = (Integer)httpFactory.getRouteType();
    // Only the first manager per route type is kept. Later factories of the same type do not
    // replace it.
    if (!s_httpConfigManagers.containsKey(routeTypeObject))
    {
      s_httpConfigManagers.put(routeTypeObject, httpFactory.getConfigManager());
    }
  }


  /**
   * Loads the factory for the given route type when it has not been added yet,
   * linking it to the current head of the factory chain.
   */

  public RoutingTargetFactory loadHttpRemoteBrokerFactory(int routeType)
  {
    HTTPDirectOutboundHolder oh = new HTTPDirectOutboundHolder();
    HTTPDirectOutboundProtocolHolder ph = new HTTPDirectOutboundProtocolHolder();
    String directType = s_HttpProtocol[routeType];
    String factoryName = s_HttpFactory[routeType];

    ph.setOutboundProps( directType, factoryName);
    oh.addHTTPDirectOutboundProtocolHolder( ph);

    Properties props = new Properties();
    props.put( "HTTP_OUTBOUND_HOLDER", oh);

    DebugObject.class_debug( DEBUG_NAME, "dynamic load factory for protocol: " + directType);

    // The new factory links to the current head. This method does not move the head;
    // dynamicAddHttpOutboundEntry does.
    return loadHttpRemoteBrokerFactory( factoryName, props, m_targetFactory);
  }

  /**
   * Retrieves the HttpConfigManager corresponding to the particular protocol,
   * or null if none has been registered.
   */
  public HttpConfigManager getHttpConfigManager(int routeType)
  {
    Integer key = (Integer)routeType;
    if (!s_httpConfigManagers.containsKey(key))
    {
      return null;
    }
    return (HttpConfigManager)s_httpConfigManagers.get(key);
  }


  /**
   * Adds a protocol-specific outbound HTTP entry, loading the protocol's factory
   * first if it has not been loaded yet.
   */
  public void dynamicAddHttpOutboundEntry(HTTPDirectOutboundEntry httpEntry, int routeType)
  {
    String protocolType = httpEntry.getProtocol();
    DebugObject.class_debug(DEBUG_NAME,"dynamicAddHttpOutboundEntry for protocolType ==> " + protocolType);
    HttpConfigManager httpManager = null;

    // If the factory associated with the protocol type doesn't exist, need to load it.
    if (!s_httpConfigManagers.containsKey(routeType))
    {
      DebugObject.class_debug(DEBUG_NAME,"Need to add ConfigManager, contents in the HttpConfigManger table: ");
      Enumeration keys = s_httpConfigManagers.keys();
      while (keys.hasMoreElements())
      {
        Integer protocol = (Integer)keys.nextElement();
        DebugObject.class_debug(DEBUG_NAME,"\tprotocol = " + protocol.intValue());
      }
      // If loading fails, no manager gets registered, so the lookup below returns null and the
      // entry is not added.
      RoutingTargetFactory newFac = loadHttpRemoteBrokerFactory(routeType);
      if (newFac != null)
      {
        setTargetFactory(newFac);
      }
    }

    httpManager = getHttpConfigManager(routeType);
    if (httpManager != null)
    {
      httpManager.addOutboundEntry(httpEntry);
    }
  }


  /**
   * Removes an existing protocol-specific outbound HTTP entry from the
   * HttpConfigManager of its protocol.
   */
  public void deleteHttpOutboundEntry(String nodeName, int routeType)
  {
    // An unregistered route type makes this a no-op.
    HttpConfigManager httpManager = getHttpConfigManager(routeType);
    if (httpManager != null)
    {
      httpManager.removeOutboundEntry(nodeName);
    }
  }

  /**
   * Sets the "head" of the Chain of Responsibility link of
   * RoutingTarget factories
   */
  private void setTargetFactory(RoutingTargetFactory fac)
  {
    m_targetFactory = fac;
    DebugObject.class_debug(DEBUG_NAME,"setTargetFactory to ==> " + fac);
  }

  /**
   *  Retrieves the "head" of the link from the last factory
   */
  public RoutingTargetFactory getTargetFactory()
  {
    return m_targetFactory;
  }

}

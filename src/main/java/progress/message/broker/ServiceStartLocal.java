/*
 * Creates each service class listed in Config by reflection, gives it its config path and
 * registers it on the broker connection. Registration also initializes and starts it. Each service
 * that comes up is kept in a static list, and shutdown later walks that list and shuts each one
 * down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;

import progress.message.util.LinkedList;
import progress.message.zclient.Connection;

/**
 * Starts the services configured to run locally in the broker
 * and shuts them down again.
 */
class ServiceStartLocal {

  private static LinkedList s_services = null;

  /**
   * If the configuration dictates, start the requested services.
   */
  public static void start ( Connection connection )
  {
    // A second call returns at once, so services are never created twice, and shutdown does not
    // clear the list.
    if ( s_services != null ) return;
    s_services = new LinkedList();
    
    for (int i = 0; i < Config.SERVICE_START_LOCAL_NUM; i++ ) {

      try {
        // SERVICE_START_LOCALS and SERVICE_CONFIG_PATH are read at the same index, so entry i of
        // each must belong to the same service.
        Class service_class = Class.forName(Config.SERVICE_START_LOCALS[i]);
        // newInstance needs a no-argument constructor, and a class that is not a Service fails the
        // cast and is logged like any other failure.
        Service service = (Service)service_class.newInstance();
        service.setConfigPath(Config.SERVICE_CONFIG_PATH[i]);
        service.register(connection);
	// Only services whose register call returned normally are kept, so shutdown never sees one
	// that failed to start.
	s_services.append(service);
      } catch ( Exception e ) {
        // Report the failure to start the service.
        BrokerComponent.getComponentContext().logMessage( e.toString(),
                     2 );
        BrokerComponent.getComponentContext().logMessage( prAccessor.getString("STR257") + Config.SERVICE_START_LOCALS[i] + "'",
                     2 );
      }
    }

  }

  public static void shutdown() 
  {
    if ( s_services == null ) { return; }
    
    Enumeration services = s_services.elements();
    while ( services.hasMoreElements() ) {
	Service service = (Service) services.nextElement();
	try {
	    service.base_shutdown();
	} catch (Exception e) {
	    BrokerComponent.getComponentContext().logMessage("Unable to shutdown service: '" + service.getClass() + "'",2);
	}
    }
  }
  
}

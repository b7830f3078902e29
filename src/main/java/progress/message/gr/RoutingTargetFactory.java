package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.resources.prMessageFormat;

/** 
 * RoutingTargetFactory is a base class for creating implementors of the
 * IRemoteBroker interface.  It implements a form of the Chain-of-Responsibility
 * design pattern (GoF) to ease the implementation of layered routing queue
 * extensions.
 */
public abstract class RoutingTargetFactory {

    /**
     * Factories form a chain. Each one tries create, and on null passes the request to its
     * successor.
     */
    protected          RouterManager       m_routerManager;
    protected          AgentRegistrar      m_agentRegistrar;
    protected          RoutingTargetFactory   m_successor;
    protected          Properties          m_properties;

    /** A static format object to actually format the time. */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    
    /**
     * kk gives hours 1 to 24, so five past midnight prints as 24:05:00.
     */
    static
    {
        // set the date format for message logging timestamps.
        SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
    }

    public RoutingTargetFactory (RouterManager rmg,
                          AgentRegistrar reg,
                          Properties properties,
                          RoutingTargetFactory next)
    {
        // This constructor uses the given property set, or an empty one when none is given.
        m_routerManager = rmg;
        m_agentRegistrar = reg;
        m_successor = next;
        m_properties = (properties != null) ? properties : new Properties();
    }

    public RoutingTargetFactory (RouterManager rmg,
                          AgentRegistrar reg,
                          String propFile,
                          RoutingTargetFactory next)
    {
        // m_properties stays null when propFile is null, and is set to null when the file is
        // missing or unreadable. Subclasses must allow for a null set.
        m_routerManager = rmg;
        m_agentRegistrar = reg;
        m_successor = next;

        // Try to read the properties 
        if (propFile != null)
        {
            m_properties = new Properties();
            try
            {
                m_properties.load(new FileInputStream(propFile));
            }
            catch (FileNotFoundException fnfe)
            {
                // The log message gets the file name and the current time as arguments.
                Object args[] = { propFile,
                                  SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) };
                String msg = prAccessor.getString("RTFACT_PROPFILE_NOT_FOUND");
                BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, args),
                                                           2);
                m_properties = null;
            }
            catch (IOException ioe)
            {
                Object args[] = { propFile,
                                  SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) };
                String msg = prAccessor.getString("RTFACT_PROPFILE_READ_ERROR");
                
                BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, args),
                                                           2);
                m_properties = null;
            }
        }
    }

    /**
     * Returns the first non-null target along the chain, or null when no factory creates one.
     */
    public IRemoteBroker createRoutingTarget (RoutingConnectionInfo connectInfo,
                                              String pendingQueueName)
    {
        IRemoteBroker irb = null;

        // Fulfill the "request" from this factory.
        if ((irb = create(connectInfo, pendingQueueName)) == null)
        {
            // Try successor if this didn't fulfill the request.
            if (m_successor != null)
            {
                irb = m_successor.createRoutingTarget(connectInfo, pendingQueueName);
            }
        }
        return irb;
    }

    /**
     * Return null to hand the request to the successor.
     */
    protected abstract IRemoteBroker create (RoutingConnectionInfo connectInfo,
                                             String pendingQueueName);
}

package com.bradetec.mq.components;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.AbstractComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mq.common.runtime.IBrowseToken;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.InitBrokerDatabase;
import progress.message.broker.prAccessor;

/**
 * The broker as a component of the management container. The container loads this class by name
 * from the broker's configuration and calls init, start, stop and destroy.
 * <p>
 * init reads the broker's configuration element (and the elements it references) through the
 * component context into the start Properties, with ConfigPropertiesPopulator.loadPrimary, or
 * loadBackup for a backup broker (an element that references its primary); the change handlers it
 * binds on the way keep the broker in step with later configuration changes. start runs
 * <code>new Broker(this).start(props)</code>, which returns once the broker is ready or has
 * failed.
 * <p>
 * The broker's classes reach the one component through the static getters, and log through its
 * context.
 */
public class BrokerComponent extends AbstractComponent
{
    /** stop behaviour bit: stop at once, without flushing the savers */
    public static final int STOP_IMMEDIATE = 1;

    /**
     * Severity levels, passed to the context's logMessage as ints: 1 is severe, 2 warning, 3 info
     * and 6 trace.
     */
    private static final Integer LEVEL_SEVERE = Integer.valueOf(1);
    private static final Integer LEVEL_WARNING = Integer.valueOf(2);
    private static final Integer LEVEL_INFO = Integer.valueOf(3);
    private static final Integer LEVEL_TRACE = Integer.valueOf(6);

    /**
     * Static so the broker's classes can reach the component and its context without a reference.
     * Volatile so values set by init on the container's thread are seen by the broker's threads.
     */
    private static volatile BrokerComponent s_component;
    private static volatile IComponentContext s_context;

    private Properties m_props;
    private ConfigurationChangeBindHelper m_bindHelper;
    private AttributesHolder m_attributesHolder;
    private Hashtable m_peerInfoTable;
    private Broker m_broker;
    private volatile boolean m_aborted;

    public BrokerComponent()
    {
        // The most recently constructed instance is the one the static getter returns, even before
        // init.
        s_component = this;
    }

    public static BrokerComponent getBrokerComponent()
    {
        return s_component;
    }

    public static IComponentContext getComponentContext()
    {
        return s_context;
    }

    public static Integer getLevelSevere() { return LEVEL_SEVERE; }

    public static Integer getLevelWarning() { return LEVEL_WARNING; }

    public static Integer getLevelInfo() { return LEVEL_INFO; }

    public static Integer getLevelTrace() { return LEVEL_TRACE; }

    public static void logMessage(String message, Integer level)
    {
        // Read once into a local because destroy may clear the field between the test and the
        // call. With no context (before init, after destroy) messages go to standard error.
        IComponentContext ctx = s_context;
        if (ctx != null)
            ctx.logMessage(message, level.intValue());
        else
            System.err.println(message);
    }

    public static void logMessage(Throwable t, Integer level)
    {
        IComponentContext ctx = s_context;
        if (ctx != null)
            ctx.logMessage(t, level.intValue());
        else
            t.printStackTrace();
    }

    public static void logMessage(String message, Throwable t, Integer level)
    {
        IComponentContext ctx = s_context;
        if (ctx != null)
            ctx.logMessage(message, t, level.intValue());
        else
        {
            System.err.println(message);
            t.printStackTrace();
        }
    }

    /** True for the application id of a connection made by the management framework. */
    public static boolean isManagementAppId(String appid)
    {
        return appid != null && appid.startsWith(ConnectorClient.MF_CONNECTID_PREFIX);
    }

    /** True for a subject of the management framework's own messages. */
    public static boolean isManagementSubject(String subject)
    {
        return subject != null && subject.startsWith(ConnectorClient.MF_SUBJECT_ROOT);
    }

    /**
     * Reads the broker's configuration into the start properties. A configuration that cannot be
     * read is logged and registered as the component's error; start then refuses to run. A control
     * number refused by the licence check is reported with the broker's licence message.
     */
    public void init(IComponentContext context)
    {
        super.init(context);
        // Set again so the instance the container initialises last is the one the getters return.
        s_component = this;
        s_context = context;
        // Cleared so an abort from an earlier run does not make the next abort skip its shutdown.
        m_aborted = false;
        try
        {
            // the broker's management notifications go out through the component's context
            BrokerManagementNotificationsHelper.init(context);
        }
        catch (IllegalStateException e)
        {
            // set by an earlier init in this process
        }
        try
        {
            // the broker's metrics are registered with the container's metrics manager
            BrokerMetricsHelper.init(context);
        }
        catch (RuntimeException e)
        {
            // set by an earlier init in this process, or no configuration to read the alert tags from
            context.logMessage(e.toString(), LEVEL_WARNING.intValue());
        }

        m_props = new Properties();
        m_attributesHolder = new AttributesHolder();
        m_bindHelper = new ConfigurationChangeBindHelper(context, m_attributesHolder);
        try
        {
            IElement config = context.getConfiguration(true);
            if (isBackup(config))
                ConfigPropertiesPopulator.loadBackup(context, config, m_props, m_attributesHolder, m_bindHelper);
            else
                ConfigPropertiesPopulator.loadPrimary(context, config, m_props, m_attributesHolder, m_bindHelper);
            // Read from the key the loader fills. It is null when the loader put no table there.
            m_peerInfoTable = (Hashtable)m_props.get("PEER_INFO_HASHTABLE");
        }
        catch (Exception e)
        {
            String msg;
            // The message is built before m_props is cleared, because it reads the control number
            // from the partly filled properties.
            if (isLicenceRefusal(e))
            {
                // the licence check refused the control number: the broker's own licence message
                msg = MessageFormat.format(prAccessor.getString("STR286"),
                                           new Object[] { m_props.get("CONTROL_NUMBER") });
            }
            else
                msg = e.getMessage() != null ? e.getMessage() : e.toString();
            // A null m_props is what makes start refuse to run.
            m_props = null;
            context.logMessage(msg, e, LEVEL_SEVERE.intValue());
            context.registerErrorCondition(msg, LEVEL_SEVERE.intValue());
        }
    }

    /** True when the exception comes from the broker's licence manager (the control number). */
    private static boolean isLicenceRefusal(Exception e)
    {
        // Only the exception's own stack is searched, not its causes, for the licence manager's
        // class name.
        StackTraceElement[] frames = e.getStackTrace();
        for (int i = 0; i < frames.length; i++)
            if (frames[i].getClassName().equals(BrokerLicenseMgr.class.getName()))
                return true;
        return false;
    }

    /** A backup broker's element references its primary. */
    private static boolean isBackup(IElement config)
    {
        // An element with no references set, or with no primary reference in it, is a primary.
        IAttributeSet refs = (IAttributeSet)config.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        return refs != null && refs.getAttribute("PRIMARY_CONFIG_ELEMENT_REF") != null;
    }

    /**
     * Starts the broker with the start properties read by init, or with the properties given to
     * setProperties. Returns when the broker is ready; a failed start throws.
     */
    public void start()
    {
        if (m_props == null)
            throw new IllegalStateException("The broker's configuration could not be loaded");
        // the container's thread may still be in the object-store session of another component
        // (the directory service's); the broker's database joins sessions of its own on it
        com.zenvenix.Session.leave();
        // Runs before any state change, so a failed create or upgrade throws out of start with the
        // state unchanged.
        initDatabase();
        // Reset so that an abort after this start counts as the first and runs its shutdown.
        m_aborted = false;
        // State 2 marks a start in progress. An abort while it holds calls setStartupFailed
        // instead of shutting the broker down.
        setState((short)2);
        m_startTime = System.currentTimeMillis();
        m_broker = new Broker(this);
        m_broker.start(m_props);
        // the durable subscription operations of the broker's MBean (message protection as configured)
        DurableOperationsHelper.init(s_context);
    }

    /**
     * A first start creates the broker's store and recovery log; a store of an older version is
     * upgraded.
     */
    private void initDatabase()
    {
        InitBrokerDatabase ibd = new InitBrokerDatabase();
        ibd.setContext(s_context);
        ibd.setProps(m_props);
        try
        {
            // Creation takes precedence; an upgrade is only checked for when no creation is
            // needed.
            if (ibd.initNeeded())
            {
                ibd.setAction(InitBrokerDatabase.CREATE);
                ibd.execute();
            }
            else if (ibd.upgradeNeeded())
            {
                ibd.setAction(InitBrokerDatabase.UPGRADE);
                ibd.execute();
            }
        }
        catch (RuntimeException e)
        {
            // Unchecked exceptions pass through unchanged. Checked ones are wrapped with their
            // message and cause, since start declares none.
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void stop()
    {
        Broker broker = m_broker;
        // Nothing is shut down when the state is already 1. Behaviour 0 leaves STOP_IMMEDIATE
        // unset, so this is not an immediate stop.
        if (broker != null && m_state != 1)
            broker.shutdown(0);
        m_startTime = 0;
        setState((short)1);
    }

    /** The container enables the broker's dynamic metrics (connection, queue...) through here. */
    public void enableMetrics(IMetricIdentity[] metricIds)
    {
        BrokerMetricsHelper.enableMetrics(metricIds);
    }

    public void disableMetrics(IMetricIdentity[] metricIds)
    {
        BrokerMetricsHelper.disableMetrics(metricIds);
    }

    public void destroy()
    {
        if (m_broker != null)
            m_broker.destroy();
        m_broker = null;
        super.destroy();
        // Cleared after super.destroy. From here on the static log methods write to standard
        // error, and handleElementChange ignores changes.
        s_context = null;
    }

    /** The state setter is public: the broker moves its component through the states. */
    public void setState(short state)
    {
        if (state == m_state)
            return;
        // Only states 1 and 3 go through the framework's setter. Any other state (2 while
        // starting, or 4) is only stored in the field.
        if (state == 1 || state == 3)
            super.setState(state);
        else
            m_state = state;
    }

    /**
     * Stops the broker because of a fatal condition: the message is logged and registered as the
     * component's error, the broker shuts down with the given stop behaviour (once), and the
     * calling thread is unwound with EBrokerAborted.
     */
    public void abort(String message, int stopBehaviorMask) throws EBrokerAborted
    {
        abort(message, null, stopBehaviorMask);
    }

    public void abort(String message, Throwable cause, int stopBehaviorMask) throws EBrokerAborted
    {
        IComponentContext ctx = s_context;
        if (ctx != null)
        {
            if (cause != null)
                ctx.logMessage(message, cause, LEVEL_SEVERE.intValue());
            else
                ctx.logMessage(message, LEVEL_SEVERE.intValue());
            // The error is logged and registered on every call; only the shutdown below is limited
            // to the first abort.
            ctx.registerErrorCondition(message, LEVEL_SEVERE.intValue());
        }
        boolean first;
        // Tested and set under the lock, so among concurrent aborts only one sees first as true.
        synchronized (this)
        {
            first = !m_aborted;
            m_aborted = true;
        }
        Broker broker = m_broker;
        if (broker != null && m_state == 2)
        {
            // aborted while starting: back to initialized, and start() stops waiting and throws
            setState((short)1);
            broker.setStartupFailed();
        }
        else if (first && broker != null && (m_state == 3 || m_state == 4))
        {
            final int mask = stopBehaviorMask;
            // The shutdown runs on its own thread so this call can throw at once. It is a daemon
            // thread so it does not keep the JVM alive.
            Thread t = new Thread("Broker abort")
            {
                public void run()
                {
                    broker.shutdown(mask);
                }
            };
            t.setDaemon(true);
            t.start();
        }
        // Thrown in every case, including when nothing was shut down, so the caller always
        // unwinds.
        throw new EBrokerAborted(message);
    }

    /** Refuses a management request unless the component is in the given state (3: online). */
    public void validateState(short state) throws MFException
    {
        // STATE_TEXT is indexed by state number, both for the current state and for the required
        // one.
        if (m_state != state)
            throw new MFException("The broker component is " + IComponentState.STATE_TEXT[m_state]
                + "; the request needs it " + IComponentState.STATE_TEXT[state]);
    }

    /** Refuses a management request while the broker is not the active one (a standby of a pair). */
    public void validateBrokerActive() throws MFException
    {
        BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();
        // A state manager that does not exist yet counts as not active.
        if (bsm == null || !bsm.isActive())
            throw new MFException("The broker is not active");
    }

    public Properties getProperties()
    {
        return m_props;
    }

    /** Gives the start properties directly (a broker started without the container's loader). */
    public void setProperties(Properties props)
    {
        m_props = props;
    }

    public String getBrokerName()
    {
        return m_props == null ? null : (String)m_props.get("BROKER_NAME");
    }

    public ConfigurationChangeBindHelper getChangeBindHelper()
    {
        return m_bindHelper;
    }

    /** What the configuration loader kept for the change handlers (the security directories, the queue sets). */
    public AttributesHolder getAttributesHolder()
    {
        return m_attributesHolder;
    }

    /**
     * The container's notice of a change of a configuration element the broker read with
     * acceptChanges. An element added to or removed from the users, groups, ACLs or QoP directories
     * of the broker's authentication domain and authorization policy goes to its helper, which
     * updates the security bean and binds the new element's handlers; for a modified or deleted
     * element the change handlers bound to its attribute sets are then told. A change that arrives
     * while no broker has been started is not applied.
     */
    public synchronized void handleElementChange(IElementChange elementChange)
    {
        // Both are read once. Changes are dropped before init and start, and after destroy.
        IComponentContext ctx = s_context;
        Broker broker = m_broker;
        if (ctx == null || broker == null)
            return;
        String configID = elementChange.getElement().getIdentity().getName();
        // The directory is the name up to the last '/': for "/x/users/u1" it is "/x/users". A name
        // with no '/' makes substring throw.
        String dir = configID.substring(0, configID.lastIndexOf('/'));
        // The directory names stay null until the loader sets them. equals with null is false, so
        // no directory helper runs then.
        if (dir.equals(m_attributesHolder.getUserDomainName()))
            UserConfigChangeHelper.handleConfigurationChange(ctx, elementChange, configID, broker, m_bindHelper);
        else if (dir.equals(m_attributesHolder.getGroupDomainName()))
            GroupConfigChangeHelper.handleConfigurationChange(ctx, elementChange, configID, broker, m_bindHelper);
        else if (dir.equals(m_attributesHolder.getACLDomainName()))
            ACLConfigChangeHelper.handleConfigurationChange(ctx, elementChange, configID, m_bindHelper);
        else if (dir.equals(m_attributesHolder.getQoPDomainName()))
            QoPConfigChangeHelper.handleConfigurationChange(ctx, elementChange, configID, m_bindHelper);
        // The set-level handlers are fired only for change types 1 and 2, after any directory
        // helper has run.
        if (elementChange.getChangeType() == 1 || elementChange.getChangeType() == 2)
            ctx.fireAttributeChangeHandlers();
    }

    //
    // The broker's management operations and attributes beyond the framework's own (state, uptime,
    // metrics), advertised to the container's MBean of this component, which invokes them by name.
    //

    public MBeanAttributeInfo[] getAttributeInfos()
    {
        return new MBeanAttributeInfo[] {
            new MBeanAttributeInfo("BrokerName", String.class.getName(), "The broker's name.", true, false, false) };
    }

    public MBeanOperationInfo[] getOperationInfos()
    {
        // The signature types must name the exact parameter classes of the methods below (Boolean
        // and Integer, not primitives), since the container invokes them by name and signature.
        String s = String.class.getName();
        String b = Boolean.class.getName();
        String token = IBrowseToken.class.getName();
        String list = ArrayList.class.getName();
        return new MBeanOperationInfo[] {
            operation("getQueues", "The queues whose names start with the prefix (all for null), as IQueueData.", list, new String[] { s }),
            operation("getConnections", "The connections whose user starts with the prefix (all for null), as IConnectionData.", list, new String[] { s }),
            operation("getDurableSubscriptions", "The durable subscriptions of the user, as IDurableSubscriptionData.", list, new String[] { s }),
            operation("createDurableBrowseToken", "Opens a browser on a durable subscription (user, client id, subscription name, refresh, connection consumer).",
                      token, new String[] { s, s, s, b, b }),
            operation("getBrowseMessages", "The next headers of the messages the browser sees, at most the number given.", list,
                      new String[] { token, Integer.class.getName() }),
            operation("closeBrowser", "Closes a browser.", Void.TYPE.getName(), new String[] { token }) };
    }

    private static MBeanOperationInfo operation(String name, String description, String type, String[] signature)
    {
        MBeanParameterInfo[] params = new MBeanParameterInfo[signature.length];
        // Parameters are named p0, p1 and so on in order, with empty descriptions.
        for (int i = 0; i < signature.length; i++)
            params[i] = new MBeanParameterInfo("p" + i, signature[i], "");
        return new MBeanOperationInfo(name, description, params, type, MBeanOperationInfo.INFO);
    }

    public ArrayList getQueues(String prefix) throws MFException
    {
        // The queue and connection lists need the component online (3). The durable operations
        // below do no state check here.
        validateState((short)3);
        return AgentRegistrar.getAgentRegistrar().getQueueProc().getQueues(prefix);
    }

    public ArrayList getConnections(String prefix) throws MFException
    {
        validateState((short)3);
        return AgentRegistrar.getAgentRegistrar().getConnections(prefix);
    }

    public ArrayList getDurableSubscriptions(String user) throws MFException
    {
        return DurableOperationsHelper.getDurableSubscriptions(user);
    }

    public IBrowseToken createDurableBrowseToken(String user, String clientId, String subscriptionName, Boolean refresh,
                                                 Boolean isConnectionConsumer) throws MFException
    {
        return DurableOperationsHelper.createDurableBrowseToken(user, clientId, subscriptionName, isConnectionConsumer, refresh);
    }

    public ArrayList getBrowseMessages(IBrowseToken token, Integer maxMessages) throws MFException
    {
        return DurableOperationsHelper.getBrowseMessages(token, maxMessages);
    }

    public void closeBrowser(IBrowseToken token) throws MFException
    {
        DurableOperationsHelper.closeBrowser(token);
    }

    public Hashtable getPeerInfoTable()
    {
        return m_peerInfoTable;
    }

    public void setPeerInfoTable(Hashtable peerInfoTable)
    {
        m_peerInfoTable = peerInfoTable;
    }
}

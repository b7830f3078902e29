package progress.message.broker;

import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Starts a broker for tests the way the container starts it (BrokerComponent init/start/stop), with
 * the start Properties built here instead of read from a directory service, on a TCP acceptor at
 * 127.0.0.1.
 * <p>
 * The broker starts behind its licence check: the tests give it, under "LICENSE_MANAGER", a broker
 * licence manager that they mock themselves, and set it as the static instance too. Nothing outside
 * the tests does that; a broker started without one stops at the licence check.
 */
final class BrokerTestSupport
{
    static final String BROKER_NAME = "TestBroker";
    static final String QUEUE = "TestQ1";

    /** What the broker logged through its component context, one line per message. */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The error conditions the broker registered with its component context. */
    final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    final IComponentContext context;
    BrokerComponent component;

    BrokerTestSupport()
    {
        context = mockContext();
    }

    static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            return s.getLocalPort();
        }
    }

    /**
     * The broker's start Properties, as ConfigPropertiesPopulator.loadPrimary would fill them for a
     * broker with one TCP acceptor (the primary one) bound to tcp://127.0.0.1:port and one queue, without
     * security, with its store and recovery log under dir. No licence manager is put in.
     */
    static Properties startProperties(File dir, int port) throws Exception
    {
        Properties props = new Properties();
        props.put("BROKER_NAME", BROKER_NAME);
        props.put("MQSTORE_DB_CONNECT", new File(dir, "store").getPath());
        props.put("RECOVERY_LOG_PATH", new File(dir, "log").getPath());
        props.put("ENABLE_SECURITY", "false");
        props.put("PROVISION_MONITOR", new ProvisionMonitor());

        // the acceptor, with the buffer settings processAcceptor gives a TCP acceptor
        Properties acceptorProps = new Properties();
        acceptorProps.put("TCP_NODELAY", Boolean.TRUE);
        Integer stream = Integer.valueOf(8192);
        acceptorProps.put("MAX_SEND_IO_BUFFER_SIZE", stream);
        acceptorProps.put("MIN_SEND_IO_BUFFER_SIZE", stream);
        acceptorProps.put("INITIAL_SEND_IO_BUFFER_SIZE", stream);
        acceptorProps.put("MAX_RCV_IO_BUFFER_SIZE", stream);
        acceptorProps.put("MIN_RCV_IO_BUFFER_SIZE", stream);
        acceptorProps.put("INITIAL_RCV_IO_BUFFER_SIZE", stream);
        Integer send = Integer.valueOf(Config.SOCKET_MAX_SEND_BUFFER_SIZE);
        Integer rcv = Integer.valueOf(Config.SOCKET_MAX_RCV_BUFFER_SIZE);
        acceptorProps.put("SOCKET_MAX_SEND_BUFFER_SIZE", send);
        acceptorProps.put("SOCKET_MIN_SEND_BUFFER_SIZE", send);
        acceptorProps.put("SOCKET_INITIAL_SEND_BUFFER_SIZE", send);
        acceptorProps.put("SOCKET_MAX_RCV_BUFFER_SIZE", rcv);
        acceptorProps.put("SOCKET_MIN_RCV_BUFFER_SIZE", rcv);
        acceptorProps.put("SOCKET_INITIAL_RCV_BUFFER_SIZE", rcv);
        String url = "tcp://127.0.0.1:" + port;
        AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
        if (holder == null)
            holder = new AcceptorHolder();
        // "#ONLY": bound to 127.0.0.1 only, not to every address of the host
        TCPIPAcceptor acceptor = new TCPIPAcceptor("TestAcceptor", url + "#ONLY", url, acceptorProps);
        holder.addAcceptor("TestAcceptor", "/Acceptors/TestAcceptor", acceptor, true, true);
        props.put("ACCEPTOR_HOLDER", holder);

        Hashtable queues = new Hashtable();
        queues.put(QUEUE, new QueueHolder(QUEUE, "AdministrativelyCreated", 1000, 1536, false, false, false));
        props.put("QUEUES_HASHTABLE", queues);
        return props;
    }

    /**
     * A broker licence manager mocked by the test (the class is final: Mockito's inline mock maker),
     * set as the static instance as createLicenseMgr would: no connection or address limit, no
     * interbroker, routing, HTTP direct or fault tolerance, and no expiry.
     */
    static BrokerLicenseMgr mockLicence() throws Exception
    {
        BrokerLicenseMgr lm = mock(BrokerLicenseMgr.class);
        lm.m_maxConnections = -1;
        lm.m_maxIPAddresses = -1;
        lm.m_enableInterbroker = false;
        lm.m_enableRouting = false;
        lm.m_enableHTTPDirect = false;
        lm.m_enableFaultTolerance = false;
        when(lm.getProductName()).thenReturn(Config.PRODUCT_NAME);
        when(lm.getLicenseBanner()).thenReturn("");
        when(lm.checkIPAddressLimit(anyString())).thenReturn(true);
        Field f = BrokerLicenseMgr.class.getDeclaredField("s_lm");
        f.setAccessible(true);
        f.set(null, lm);
        return lm;
    }

    private IComponentContext mockContext()
    {
        IComponentContext ctx = mock(IComponentContext.class);
        // no directory service here: the start Properties come from the test (setProperties)
        when(ctx.getConfiguration(anyBoolean())).thenThrow(
            new IllegalStateException("no directory service; the test gives the broker's start properties"));
        when(ctx.createNotification(anyShort(), any(), any(), anyInt())).thenAnswer(inv -> {
            INotification n = mock(INotification.class);
            String eventName = inv.getArgument(2);
            when(n.getEventName()).thenReturn(eventName);
            return n;
        });
        doAnswer(inv -> record(inv.getArgument(1), inv.getArgument(0), null))
            .when(ctx).logMessage(anyString(), anyInt());
        doAnswer(inv -> record(inv.getArgument(2), inv.getArgument(0), inv.getArgument(1)))
            .when(ctx).logMessage(anyString(), any(Throwable.class), anyInt());
        doAnswer(inv -> record(inv.getArgument(1), null, inv.getArgument(0)))
            .when(ctx).logMessage(any(Throwable.class), anyInt());
        when(ctx.registerErrorCondition(anyString(), anyInt())).thenAnswer(inv -> {
            errors.add(inv.getArgument(0));
            return Boolean.TRUE;
        });
        return ctx;
    }

    private Object record(int level, String message, Throwable t)
    {
        String line = "[" + level + "] " + (message != null ? message : "") + (t != null ? " " + t : "");
        log.add(line);
        System.out.println("broker: " + line);
        if (t != null && level <= 2)
            t.printStackTrace(System.out);
        return null;
    }

    /** Makes the component and gives it the container's context and the start Properties. */
    BrokerComponent initComponent(Properties props)
    {
        component = new BrokerComponent();
        component.init(context);
        errors.clear();
        component.setProperties(props);
        return component;
    }

    void stop()
    {
        if (component != null)
        {
            component.stop();
            component.destroy();
            component = null;
        }
    }

    /** Takes what arrives until nothing more comes within the wait. */
    static void collect(javax.jms.MessageConsumer consumer, List<String> into, long wait) throws javax.jms.JMSException
    {
        javax.jms.Message m;
        while ((m = consumer.receive(wait)) != null)
            into.add(((javax.jms.TextMessage) m).getText());
    }
}

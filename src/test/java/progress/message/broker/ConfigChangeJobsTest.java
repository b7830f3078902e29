package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.impl.ChangeRegistration;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.IChangeRegistration;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;

/**
 * A running broker (security on, the security database of SecurityJobsTest) changed the way the
 * container changes it: the component is told of a changed configuration element
 * (handleElementChange) and the handlers bound through its change bind helper follow. A user
 * deployed at run time can connect, its password change takes effect and its removal shuts it out;
 * a queue added to the broker's queue set takes messages and its size limit follows its
 * configuration. Its metrics, enabled through the component, count the messages it receives, and
 * its connection notifications go out through the component context.
 */
@Tag("broker")
class ConfigChangeJobsTest
{
    @TempDir
    static File dir;
    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();
    /** what the broker registered with the container's metrics manager */
    static final Map<IMetricIdentity, IStatistic> metrics = new ConcurrentHashMap<>();
    /** the container's registry of the component's attribute change handlers */
    static final ChangeRegistration registration = new ChangeRegistration();
    /** the users directory of the broker's authentication domain */
    static final String USERS = "/Security/Default/_MFUsers";

    @BeforeAll
    static void start() throws Exception
    {
        IMetricsRegistrar registrar = mock(IMetricsRegistrar.class);
        // Every metric the broker registers is kept here, so theBrokerMetricsCountReceivedMessages
        // can read back the statistic behind an identity.
        doAnswer(inv -> metrics.put(inv.getArgument(0), inv.getArgument(1)))
            .when(registrar).registerMetric(any(IMetricIdentity.class), any(IStatistic.class));
        // This is stubbed before the component is created, so the registrar is in place for both
        // init and start.
        when(broker.context.initMetricsManagement(any())).thenReturn(registrar);

        port = BrokerTestSupport.freePort();
        // the container's component context is also where attribute sets register their handlers
        IComponentContext context = (IComponentContext) Proxy.newProxyInstance(ConfigChangeJobsTest.class.getClassLoader(),
            new Class<?>[] { IComponentContext.class, IChangeRegistration.class }, (proxy, method, args) -> {
                if (method.getName().equals("fireAttributeChangeHandlers"))
                {
                    // The call is answered here rather than forwarded, so the handlers held in the
                    // registry are the ones that run. The method is void, hence null.
                    registration.fireAttributeChangeHandlers(true);
                    return null;
                }
                try
                {
                    // both interfaces declare the handler registration methods: the registry's
                    if (method.getName().endsWith("registerAttributeChangeHandler"))
                        return IChangeRegistration.class.getMethod(method.getName(), method.getParameterTypes()).invoke(registration, args);
                    // Every other call reaches the mocked context, and that is what the
                    // notification check verifies.
                    return method.invoke(broker.context, args);
                }
                catch (InvocationTargetException e)
                {
                    // The cause is unwrapped so the caller sees the exception the target threw,
                    // not the reflection wrapper.
                    throw e.getCause();
                }
            });
        broker.component = new BrokerComponent();
        broker.component.init(context);
        broker.component.setProperties(SecurityJobsTest.securityProperties(dir, port));
        broker.component.start();
        // what the configuration loader records for the change handlers
        broker.component.getAttributesHolder().setUserDomainName(USERS);
        // The broker log is the failure message, so a failed start shows its cause.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    static QueueConnection connect(String user, String password) throws JMSException
    {
        return new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection(user, password);
    }

    /** An edit of an element's attributes. */
    interface Edit
    {
        void apply(IAttributeSet attributes) throws Exception;
    }

    /** A stored element of the directory: read-only, at version 1. */
    static Element stored(String name, String type, Edit content) throws Exception
    {
        // This is the same release version the seeded XML elements carry.
        Element e = (Element) ElementFactory.createElement(name, type, "105");
        content.apply(e.getAttributes());
        e.doneUpdate();
        ((ElementIdentity) e.getIdentity()).setVersion(1);
        return e;
    }

    /** A change of a stored element, as a delta made on its writable clone. */
    static IDeltaElement changed(Element e, Edit change) throws Exception
    {
        // The stored element is left as it is, so it can be the base of more than one change.
        Element w = (Element) e.createWritableClone();
        change.apply(w.getAttributes());
        // On a writable clone, doneUpdate yields the delta of the edit.
        return (IDeltaElement) w.doneUpdate();
    }

    /**
     * What the container does with a change of an element the component reads: it keeps a modified
     * element's delta or a deleted element's name for the component's handlers, tells the
     * component, then drops the handlers of what was deleted (AbstractMBean.handleElementChange).
     */
    static void containerReports(IBasicElement element, int changeType)
    {
        IElementChange change = mock(IElementChange.class);
        when(change.getElement()).thenReturn(element);
        when(change.getChangeType()).thenReturn((short) changeType);
        // 0 reports a new element and keeps nothing; 1 a modification, whose delta is kept; 2 a
        // deletion, whose name is kept.
        if (changeType == 1)
            registration.setDelta((IDeltaElement) element);
        else if (changeType == 2)
            registration.setDeletedElementName(element.getIdentity().getName());
        broker.component.handleElementChange(change);
        // This runs after the component has handled the change, so the handlers of a deleted
        // element still act on the deletion.
        registration.adjustHandlers();
    }

    @Test
    @Timeout(60)
    void aUserDeployedAtRunTimeConnectsItsPasswordChangeTakesEffectAndItsRemovalShutsItOut() throws Exception
    {
        // carol is unknown before the run-time deployment, so the later connect shows that the
        // deployment took effect.
        assertThrows(JMSSecurityException.class, () -> connect("carol", "carolpw").close());

        // the directory service reports a new user element in the domain's users directory
        Element carol = stored(USERS + "/carol", "MF_AUTHENTICATION_USER", as -> {
            as.setStringAttribute("USER_NAME", "carol");
            as.setBytesAttribute("PASSWORD", SecurityJobsTest.passwordHash("carolpw"));
        });
        containerReports(carol, 0);
        connect("carol", "carolpw").close();

        // its PASSWORD changes
        containerReports(changed(carol, as -> as.setBytesAttribute("PASSWORD", SecurityJobsTest.passwordHash("newpw"))), 1);
        assertThrows(JMSSecurityException.class, () -> connect("carol", "carolpw").close());
        connect("carol", "newpw").close();

        // it is deleted
        containerReports(Element.createDeletedElement(carol.getIdentity()), 2);
        assertThrows(JMSSecurityException.class, () -> connect("carol", "newpw").close());

        // the broker's connection notifications went out through the component context
        ArgumentCaptor<INotification> notes = ArgumentCaptor.forClass(INotification.class);
        verify(broker.context, atLeastOnce()).sendNotification(notes.capture());
        // Connect comes from the accepted connections and Reject from the refused ones; all of
        // them were sent through the proxy to the mocked context.
        assertTrue(notes.getAllValues().stream().anyMatch(n -> "Connect".equals(n.getEventName())));
        assertTrue(notes.getAllValues().stream().anyMatch(n -> "Reject".equals(n.getEventName())));
    }

    @Test
    @Timeout(60)
    void aQueueAddedAtRunTimeTakesMessagesAndFollowsItsMaxSize() throws Exception
    {
        // the broker's queues element, its QUEUES set bound as the configuration loader binds it
        Element queues = stored("/Brokers/b1_queues", "MQ_QUEUES", as -> as.createAttributeSet("QUEUES")
            .createAttributeSet(BrokerTestSupport.QUEUE).setStringAttribute("QUEUE_NAME", BrokerTestSupport.QUEUE));
        broker.component.getChangeBindHelper().bindAddNewQueueChangeHandler((IAttributeSet) queues.getAttributes().getAttribute("QUEUES"));
        // the container's copy of the element, to which it applies a change before reporting it
        Element cached = (Element) queues.createWritableClone();

        // a queue is added to the set
        IDeltaElement added = changed(queues, as -> {
            IAttributeSet q = ((IAttributeSet) as.getAttribute("QUEUES")).createAttributeSet("NewQ");
            q.setStringAttribute("QUEUE_NAME", "NewQ");
            // 2000 reads back as 2000 kilobytes below.
            q.setIntegerAttribute("QUEUE_MAX_SIZE", Integer.valueOf(2000));
        });
        // The container's copy takes the delta before the component hears of it, so later deltas
        // can be made against a copy that already holds NewQ.
        cached.doApplyDelta(added);
        containerReports(added, 1);

        QueueConnection qc = connect("alice", "alicepw");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue("NewQ");
            qs.createSender(q).send(qs.createTextMessage("to the new queue"));
            // Sending works on a stopped connection; only the receive needs start.
            qc.start();
            // The receive waits 10 s and returns null when nothing arrived.
            TextMessage m = (TextMessage) qs.createReceiver(q).receive(10000);
            assertNotNull(m, "no message from the new queue");
            assertEquals("to the new queue", m.getText());
        }
        finally
        {
            qc.close();
        }
        IAgentQueue newQ = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue("NewQ");
        assertEquals(2000, newQ.getMaxQueueSizeInKiloBytes());

        // its maximum size changes
        IDeltaElement resized = changed(cached, as -> ((IAttributeSet) ((IAttributeSet) as.getAttribute("QUEUES")).getAttribute("NewQ"))
            .setIntegerAttribute("QUEUE_MAX_SIZE", Integer.valueOf(3000)));
        cached.doApplyDelta(resized);
        containerReports(resized, 1);
        // The queue object read before the resize is asked again, so the new size must reach the
        // running queue in place.
        assertEquals(3000, newQ.getMaxQueueSizeInKiloBytes());
    }

    @Test
    @Timeout(60)
    void theBrokerMetricsCountReceivedMessages() throws Exception
    {
        broker.component.enableMetrics(new IMetricIdentity[] { AgentListener.BROKER_MSGS_RECEIVED_METRIC });
        IStatistic received = metrics.get(AgentListener.BROKER_MSGS_RECEIVED_METRIC);
        assertNotNull(received, "broker.messages.Received is not registered");
        // The count is taken as relative because every test here shares the broker and the test
        // order is not fixed.
        long before = received.getCurrentValue();

        TopicConnection tc = new TopicConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection("alice", "alicepw");
        try
        {
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber sub = ts.createSubscriber(ts.createTopic("metrics.news"));
            // The subscriber exists before anything is published, so it gets all three messages; a
            // non-durable subscriber misses what came before it.
            tc.start();
            TopicPublisher pub = ts.createPublisher(ts.createTopic("metrics.news"));
            for (int i = 0; i < 3; i++)
                pub.publish(ts.createTextMessage("m" + i));
            for (int i = 0; i < 3; i++)
                assertNotNull(sub.receive(10000));
        }
        finally
        {
            tc.close();
        }
        // Three messages were published and one subscriber exists, so the count rises by 3.
        assertEquals(before + 3, received.getCurrentValue());
    }
}

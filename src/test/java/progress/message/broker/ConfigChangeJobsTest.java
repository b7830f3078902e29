package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mq.components.AttributeChangeHandlerFactory;
import com.bradetec.mq.components.UserConfigChangeHelper;

import java.io.File;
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
 * A running broker (security on, the security database of SecurityJobsTest) changed through its
 * component's change handlers: a user deployed at run time can connect, and its password change
 * takes effect; a queue added to the broker's queue set takes messages. Its metrics, enabled
 * through the component, count the messages it receives, and its connection notifications go out
 * through the component context.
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

    @BeforeAll
    static void start() throws Exception
    {
        IMetricsRegistrar registrar = mock(IMetricsRegistrar.class);
        doAnswer(inv -> metrics.put(inv.getArgument(0), inv.getArgument(1)))
            .when(registrar).registerMetric(any(IMetricIdentity.class), any(IStatistic.class));
        when(broker.context.initMetricsManagement(any())).thenReturn(registrar);

        port = BrokerTestSupport.freePort();
        broker.initComponent(SecurityJobsTest.securityProperties(dir, port));
        broker.component.start();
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

    @Test
    @Timeout(60)
    void aUserDeployedAtRunTimeConnectsAndItsPasswordChangeTakesEffect() throws Exception
    {
        assertThrows(JMSSecurityException.class, () -> connect("carol", "carolpw").close());

        // the directory service reports a new user element
        IAttributeSet attrs = mock(IAttributeSet.class);
        when(attrs.getAttribute("USER_NAME")).thenReturn("carol");
        when(attrs.getAttribute("PASSWORD")).thenReturn(SecurityJobsTest.passwordHash("carolpw"));
        IElement element = mock(IElement.class);
        when(element.getAttributes()).thenReturn(attrs);
        IElementChange change = mock(IElementChange.class);
        when(change.getChangeType()).thenReturn((short) 0);
        when(change.getElement()).thenReturn(element);
        UserConfigChangeHelper.handleConfigurationChange(broker.context, change, "/Security/_MFUsers/carol",
            Broker.getBroker(), broker.component.getChangeBindHelper());

        connect("carol", "carolpw").close();

        // its PASSWORD attribute changes: the handler bound to it gets the new hash
        ArgumentCaptor<IAttributeChangeHandler> handler = ArgumentCaptor.forClass(IAttributeChangeHandler.class);
        verify(attrs).registerAttributeChangeHandler(any(), eq("PASSWORD"), handler.capture());
        handler.getValue().itemModified(SecurityJobsTest.passwordHash("newpw"));

        assertThrows(JMSSecurityException.class, () -> connect("carol", "carolpw").close());
        connect("carol", "newpw").close();

        // the broker's connection notifications went out through the component context
        ArgumentCaptor<INotification> notes = ArgumentCaptor.forClass(INotification.class);
        verify(broker.context, atLeastOnce()).sendNotification(notes.capture());
        assertTrue(notes.getAllValues().stream().anyMatch(n -> "Connect".equals(n.getEventName())));
        assertTrue(notes.getAllValues().stream().anyMatch(n -> "Reject".equals(n.getEventName())));
    }

    @Test
    @Timeout(60)
    void aQueueAddedAtRunTimeTakesMessages() throws Exception
    {
        IAttributeSet queue = mock(IAttributeSet.class);
        when(queue.getAttribute("QUEUE_NAME")).thenReturn("NewQ");
        when(queue.getAttribute("QUEUE_MAX_SIZE")).thenReturn(Integer.valueOf(2000));
        IDeltaAttributeSet delta = mock(IDeltaAttributeSet.class);
        when(delta.getNewAttributesNames()).thenReturn(new String[] { "NewQ" });
        when(delta.getNewValue("NewQ")).thenReturn(queue);
        AttributeChangeHandlerFactory.getAttributeChangeHandlerFactory()
            .createAddNewQueueChangeHandler(null, broker.component.getChangeBindHelper()).itemModified(delta);

        QueueConnection qc = connect("alice", "alicepw");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue("NewQ");
            qs.createSender(q).send(qs.createTextMessage("to the new queue"));
            qc.start();
            TextMessage m = (TextMessage) qs.createReceiver(q).receive(10000);
            assertNotNull(m, "no message from the new queue");
            assertEquals("to the new queue", m.getText());
        }
        finally
        {
            qc.close();
        }
    }

    @Test
    @Timeout(60)
    void theBrokerMetricsCountReceivedMessages() throws Exception
    {
        broker.component.enableMetrics(new IMetricIdentity[] { AgentListener.BROKER_MSGS_RECEIVED_METRIC });
        IStatistic received = metrics.get(AgentListener.BROKER_MSGS_RECEIVED_METRIC);
        assertNotNull(received, "broker.messages.Received is not registered");
        long before = received.getCurrentValue();

        TopicConnection tc = new TopicConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection("alice", "alicepw");
        try
        {
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber sub = ts.createSubscriber(ts.createTopic("metrics.news"));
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
        assertEquals(before + 3, received.getCurrentValue());
    }
}

package com.bradetec.mf.framework.agent;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.framework.util.StateManager;

import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The state changes a fault-tolerant container makes on its peer's ping reply: states
 * 1 Waiting, 2 Active, 3 Standby; peer 99 = no reply in time.
 */
class ContainerFTRulesTest
{
    @ParameterizedTest(name = "{0} in {1}, peer {2}, start active {3}, failover allowed {4} -> {5}")
    @CsvSource({
        // a waiting primary becomes active unless the backup already is
        "PRIMARY, 1, 1, false, true, 2",
        "PRIMARY, 1, 99, false, true, 2",
        "PRIMARY, 1, 2, false, true, 3",
        // a standby primary takes over from a silent or standby backup only when failover is allowed
        "PRIMARY, 3, 99, false, true, 2",
        "PRIMARY, 3, 99, false, false, 3",
        "PRIMARY, 3, 2, false, true, 3",
        // a waiting backup goes standby behind an active primary; without the primary it waits, unless it may start active
        "BACKUP, 1, 2, false, true, 3",
        "BACKUP, 1, 99, false, true, 1",
        "BACKUP, 1, 99, true, true, 2",
        "BACKUP, 1, 1, true, true, 1",
        // two active: the backup gives way
        "BACKUP, 2, 2, false, true, 3",
        "BACKUP, 2, 99, false, true, 2",
        // a standby backup fails over when the primary is silent or standby, if allowed
        "BACKUP, 3, 99, false, true, 2",
        "BACKUP, 3, 3, false, true, 2",
        "BACKUP, 3, 99, false, false, 3",
        "BACKUP, 3, 2, false, true, 3",
    })
    void thePeersReplyDecidesTheState(String role, short state, short peer, boolean startActive, boolean allowFailover, short expected)
        throws Exception
    {
        // Topic, producer and consumer mocks let PingThread set itself up without a broker.
        Session session = mock(Session.class);
        when(session.createTopic(anyString())).thenReturn(mock(Topic.class));
        when(session.createProducer(any())).thenReturn(mock(MessageProducer.class));
        when(session.createConsumer(any())).thenReturn(mock(MessageConsumer.class));
        Connection connection = mock(Connection.class);
        when(connection.createSession(false, Session.AUTO_ACKNOWLEDGE)).thenReturn(session);
        ContainerImpl container = mock(ContainerImpl.class);
        // Fields of a Mockito mock start out null, so the agent is set directly.
        container.m_agent = mock(Agent.class);
        when(container.m_agent.getTraceMask()).thenReturn(Integer.valueOf(0));
        when(container.getAllowFailover()).thenReturn(Boolean.valueOf(allowFailover));

        StateManager states = new StateManager(IFaultTolerantState.STATE_VALUES, state);
        PingThread ping = new PingThread(connection, "this.ping", "peer.ping", 1, 1, role, startActive, states, container);
        Message reply = null;
        // 99 stands for no reply in time and is passed as a null message.
        if (peer != 99)
        {
            reply = mock(Message.class);
            when(reply.getShortProperty("SENDER_FT_STATE")).thenReturn(peer);
        }
        // handleReply is private, so it is called through reflection, without the ping thread ever
        // running.
        Method handleReply = PingThread.class.getDeclaredMethod("handleReply", Message.class);
        handleReply.setAccessible(true);
        handleReply.invoke(ping, reply);

        assertEquals(expected, states.getState(null));
    }
}

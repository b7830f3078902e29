package progress.message.gr;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IClientContext;
import progress.message.broker.RoutingConfiguration;
import progress.message.broker.fc.CCFlowControlTracker;

class RemoteBrokerTest
{
    @Test
    void reconnectingAConnectedBrokerKeepsItListeningToRoutingChanges() throws Exception
    {
        AgentRegistrar reg = mock(AgentRegistrar.class, RETURNS_DEEP_STUBS);
        Field f = AgentRegistrar.class.getDeclaredField("s_reg");
        f.setAccessible(true);
        Object previous = f.get(null);
        f.set(null, reg);
        try
        {
            RoutingConfiguration routing = reg.getRoutingConfig();
            RemoteBroker rb = new RemoteBroker(null, 1, "node", "broker", "tcp://localhost:1", null, "user", "pw");
            IClientContext cc = mock(IClientContext.class);
            when(cc.getCCFlowControlTracker()).thenReturn(mock(CCFlowControlTracker.class));
            rb.setClientContext(cc);

            assertSame(rb, rb.reconnect(reg));
            verify(routing, never()).removeRoutingConfigListener(rb);
        }
        finally
        {
            f.set(null, previous);
        }
    }
}

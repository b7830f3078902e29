package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import progress.message.msg.IMgram;
import progress.message.zclient.Label;

class DurableClientContextTest
{
    @Test
    void theAckOfAPointToPointMessageLeavesTheDurableCountAlone() throws Exception
    {
        DurableClientContext dcc = new DurableClientContext(mock(IClientContext.class), null);
        DurableCCTracker tracker = new DurableCCTracker(dcc);
        Field f = DurableClientContext.class.getDeclaredField("m_tracker");
        f.setAccessible(true);
        f.set(dcc, tracker);
        IMgram ptp = mock(IMgram.class, RETURNS_DEEP_STUBS);
        when(ptp.isPubSub()).thenReturn(false);
        when(ptp.getBrokerHandle().isFromDB()).thenReturn(false);
        when(ptp.getBrokerHandle().getTrackedSize()).thenReturn(100);
        Label persistent = new Label();
        persistent.setPersistent(true);

        IMgram pubSub = mock(IMgram.class, RETURNS_DEEP_STUBS);
        when(pubSub.isPubSub()).thenReturn(true);
        when(pubSub.getBrokerHandle().isFromDB()).thenReturn(false);
        when(pubSub.getBrokerHandle().getTrackedSize()).thenReturn(100);

        dcc.send(ptp, persistent, null);
        dcc.handleNormalAck(1, false, null, ptp);
        dcc.send(pubSub, persistent, null);

        assertEquals(1, tracker.getMessageCount());
        assertEquals(100, tracker.getMessageSize());
    }
}

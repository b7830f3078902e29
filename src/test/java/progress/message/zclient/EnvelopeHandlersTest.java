package progress.message.zclient;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.*;

import org.junit.jupiter.api.Test;

/**
 * When the last handler of a received guaranteed message is done, its input memory is given back;
 * a plain handler's done acknowledges it, a JMS consumer's does not (the consumer acknowledges as
 * its session's mode says, e.g. only when the application calls acknowledge).
 */
class EnvelopeHandlersTest {
    static void deliver(MessageSorter sorter, boolean jms) {
        Envelope e = new Envelope(new Message("a.b", new byte[] {1}));
        // 42 is the id the plain handler's done is expected to acknowledge.
        e.setGuaranteed(42L);
        e.setTrackHandlers(sorter);
        // Exactly one handler, then no more, so the handlerDone below is the last one and gives
        // back the input memory.
        e.addHandler(true);
        e.noMoreHandlers();
        // The second argument marks the handler as a JMS consumer, whose done does not
        // acknowledge.
        if (jms)
            e.handlerDone(true, true);
        else
            e.handlerDone(true);
    }

    @Test
    void onlyAPlainHandlerAcknowledges() {
        MessageSorter plain = mock(MessageSorter.class), jms = mock(MessageSorter.class);
        deliver(plain, false);
        deliver(jms, true);
        verify(plain).freeQueueMemory(anyInt(), anyInt());
        verify(plain).sendAck(42L);
        verify(jms).freeQueueMemory(anyInt(), anyInt());
        verify(jms, never()).sendAck(anyLong());
    }
}

package progress.message.jimpl.channel;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueSender;
import javax.jms.StreamMessage;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.Session;

class WindowedSenderTest {
    final QueueSender out = mock(QueueSender.class);
    final WindowController wc = mock(WindowController.class);
    MessageListener acks;

    WindowedSender window(int size) throws Exception {
        try (MockedConstruction<QueueReceiver> r = mockConstruction(QueueReceiver.class)) {
            Session s = mock(Session.class);
            when(s.getJconnection()).thenReturn(mock(progress.message.jimpl.Connection.class));
            WindowedSender w = new WindowedSender(out, size, 1, 100, s, mock(progress.message.jimpl.Queue.class));
            ArgumentCaptor<MessageListener> l = ArgumentCaptor.forClass(MessageListener.class);
            verify(r.constructed().get(0)).setMessageListener(l.capture());
            acks = l.getValue();
            w.setWindowController(wc);
            return w;
        }
    }

    void ack(int sn) throws JMSException {
        StreamMessage m = ChannelAdmin.buildAck(sn, 0);
        m.reset();
        acks.onMessage(m);
    }

    @Test
    void fullWindowWaitsForAnAckWhichAlsoAcknowledgesEarlierMessages() throws Exception {
        WindowedSender w = window(3);
        for (int i = 0; i < 3; i++) w.send(ChannelAdmin.buildFragment(new byte[] {(byte) i}, false));
        CompletableFuture<Void> fourth = CompletableFuture.runAsync(() -> {
            try { w.send(ChannelAdmin.buildFragment(new byte[1], false)); } catch (JMSException e) { throw new RuntimeException(e); }
        });
        Thread.sleep(50);
        assertFalse(fourth.isDone());
        ack(1);                                   // acknowledges SN 0 and 1
        fourth.get(5, TimeUnit.SECONDS);
        verify(out, times(4)).send(any(Message.class), anyInt(), anyInt(), anyLong());
        ack(0);                                   // stale: ignored
        w.send(ChannelAdmin.buildFragment(new byte[1], false));   // room for one more
    }

    @Test
    void windowWithoutAcksIsResentThenGivesUp() throws Exception {
        WindowedSender w = window(3);
        for (int i = 0; i < 3; i++) w.send(ChannelAdmin.buildFragment(new byte[1], false));
        JMSChannelException e = assertThrows(JMSChannelException.class,
            () -> w.send(ChannelAdmin.buildFragment(new byte[1], false)));
        assertEquals("-3006", e.getErrorCode());   // the retry timeout, passed on as an internal error
        assertEquals("-3001", ((JMSException) e.getLinkedException()).getErrorCode());
        verify(out, times(6)).send(any(Message.class), anyInt(), anyInt(), anyLong());   // 3 sent + 1 resend round
        verify(wc).windowControl(eq(0), any(JMSChannelException.class));
        verify(wc).cancel();
    }

    @Test
    void lateDuplicateBypassAckDoesNotHideTheNextOnesAck() throws Exception {
        WindowedSender w = window(3);
        w.setRetryInterval(5000);
        for (int sn = -3; sn >= -4; sn--) {
            CompletableFuture<Void> bypass = CompletableFuture.runAsync(() -> {
                try { w.sendBypassDupDetectOrder(ChannelAdmin.buildFragment(new byte[1], false)); } catch (JMSException e) { throw new RuntimeException(e); }
            });
            verify(out, timeout(2000).times(-2 - sn)).send(any(Message.class), anyInt(), anyInt(), anyLong());
            if (sn == -4) ack(-3);                // late copy of the first one's ack
            ack(sn);
            bypass.get(2, TimeUnit.SECONDS);
        }
    }
}

package progress.message.jimpl.channel;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.util.List;
import java.util.ArrayList;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.StreamMessage;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import progress.message.jimpl.Session;

class WindowedReceiverTest {
    static StreamMessage fragment(int sn) throws Exception {
        StreamMessage m = ChannelAdmin.buildFragment(new byte[] {(byte) sn}, false);
        ((progress.message.jimpl.Message) m).getProperties().put("JMS_SonicMQ_channelSequenceNumber", sn);
        ((progress.message.jimpl.Message) m).getProperties().put("JMS_SonicMQ_windowID", 1);
        return m;
    }

    @Test
    void fragmentsComeOutInOrderWithEarlyOnesHeldAndDuplicatesReAcked() throws Exception {
        QueueReceiver in = mock(QueueReceiver.class);
        QueueSender acks = mock(QueueSender.class);
        StreamMessage f0 = fragment(0), f1 = fragment(1), f2 = fragment(2);
        when(in.receive(anyLong())).thenReturn(f0, f2, fragment(0), f1);
        WindowedReceiver w = new WindowedReceiver(in, 3, 2, 100, mock(Session.class), acks);

        assertSame(f0, w.receive());
        assertSame(f1, w.receive());     // 2 came early and waits in its slot; the repeated 0 is re-acked
        assertSame(f2, w.receive());     // from the window, without another network receive
        verify(in, times(4)).receive(anyLong());
        assertEquals(2, w.getLastGoodAckSN());

        ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
        verify(acks, times(3)).send(sent.capture(), anyInt(), anyInt(), anyLong());
        int[] acked = new int[3];
        List<Message> all = sent.getAllValues();
        for (int i = 0; i < 3; i++) {
            StreamMessage ack = (StreamMessage) all.get(i);
            ack.reset();
            ack.readInt();               // protocol version
            acked[i] = ack.readInt();
        }
        assertArrayEquals(new int[] {0, 0, 1}, acked);   // duplicate, then each step's previous good SN
    }

    @Test
    void failedAckDuringBufferedDeliveryDoesNotRedeliverOldSlots() throws Exception {
        QueueReceiver in = mock(QueueReceiver.class);
        QueueSender acks = mock(QueueSender.class);
        doNothing().doThrow(new JMSException("down")).doNothing().doNothing().doNothing().doThrow(new JMSException("down"))
            .when(acks).send(any(Message.class), anyInt(), anyInt(), anyLong());
        WindowedReceiver w = new WindowedReceiver(in, 4, 2, 100, mock(Session.class), acks);
        List<Integer> got = new ArrayList<>();
        w.setMessageListener(m -> {
            try { got.add(m.getIntProperty("JMS_SonicMQ_channelSequenceNumber")); } catch (JMSException e) { throw new RuntimeException(e); }
        });
        w.start();
        ArgumentCaptor<MessageListener> l = ArgumentCaptor.forClass(MessageListener.class);
        verify(in).setMessageListener(l.capture());
        for (int sn : new int[] {0, 3, 2, 1}) l.getValue().onMessage(fragment(sn));
        assertEquals(List.of(0, 1, 2), got);      // the ack for 2 failed, so 3 waits
        l.getValue().onMessage(fragment(1));      // resent: already delivered
        l.getValue().onMessage(fragment(3));      // resent: now in order
        assertEquals(List.of(0, 1, 2, 3), got);
        for (int sn : new int[] {5, 4, -2}) l.getValue().onMessage(fragment(sn));   // the ack for 5 fails
        assertEquals(List.of(0, 1, 2, 3, 4, 5, -2), got);
    }

    @Test
    void fragmentWhoseAckFailsIsTakenAgainWhenResent() throws Exception {
        QueueReceiver in = mock(QueueReceiver.class);
        QueueSender acks = mock(QueueSender.class);
        doThrow(new JMSException("down")).doNothing().when(acks).send(any(Message.class), anyInt(), anyInt(), anyLong());
        when(in.receive(anyLong())).thenReturn(fragment(0), fragment(1), fragment(1), fragment(2));
        WindowedReceiver w = new WindowedReceiver(in, 3, 2, 100, mock(Session.class), acks);

        assertEquals(0, w.receive().getIntProperty("JMS_SonicMQ_channelSequenceNumber"));
        assertThrows(JMSChannelException.class, w::receive);   // the ack for 0 failed
        assertEquals(1, w.receive().getIntProperty("JMS_SonicMQ_channelSequenceNumber"));
        assertEquals(2, w.receive().getIntProperty("JMS_SonicMQ_channelSequenceNumber"));
    }
}

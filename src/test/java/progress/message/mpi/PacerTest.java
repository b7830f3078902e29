package progress.message.mpi;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import org.junit.jupiter.api.Test;

class PacerTest {
    final progress.message.jclient.Session delegate = mock(progress.message.jclient.Session.class);

    Session pacedSession(int batch, int seconds) throws Exception {
        progress.message.jclient.Connection jc = mock(progress.message.jclient.Connection.class);
        when(jc.createSession(eq(true), anyInt(), anyString())).thenReturn(delegate);
        Connection c = new Connection(jc, "c");
        c.setAdaptivePacing(true);
        c.setAdaptivePacingBatchSize(batch);
        c.setAdaptivePacingTimer(seconds);
        return (Session) c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
    }

    @Test
    void producerCommitsEveryNMessagesAndTheRestAfterTSeconds() throws Exception {
        Session s = pacedSession(3, 1);
        when(delegate.createProducer(any())).thenReturn(mock(MessageProducer.class));
        MessageProducer p = s.createProducer(mock(Queue.class));
        for (int i = 0; i < 7; i++) p.send(mock(Message.class));
        verify(delegate, times(2)).commit();
        s.commit();  // the caller's commit is ignored under pacing
        verify(delegate, timeout(3500).times(3)).commit();
        assertTrue(((progress.message.jclient.mp.MessageProducer) p).getAdaptivePaceStatistics().contains("Timer Flush[1]"));
        assertThrows(javax.jms.JMSException.class, () -> s.createConsumer(mock(Queue.class)));
    }

    @Test
    void consumerCommitsOnBatchAndCloseCommitsTheRest() throws Exception {
        Session s = pacedSession(2, 0);
        progress.message.jclient.MessageConsumer jc = mock(progress.message.jclient.MessageConsumer.class);
        when(delegate.createConsumer(any())).thenReturn(jc);
        when(jc.receive()).thenReturn(mock(Message.class));
        javax.jms.MessageConsumer c = s.createConsumer(mock(Queue.class));
        for (int i = 0; i < 3; i++) c.receive();
        verify(delegate, times(1)).commit();
        c.close();
        verify(delegate, times(2)).commit();
        verify(jc).close();
    }

    @Test
    void aReceiveWaitingForAMessageDoesNotBlockTheSessionsOtherConsumers() throws Exception {
        Session s = pacedSession(2, 0);
        progress.message.jclient.MessageConsumer waiting = mock(progress.message.jclient.MessageConsumer.class);
        when(delegate.createConsumer(any())).thenReturn(waiting, mock(progress.message.jclient.MessageConsumer.class));
        CountDownLatch arrives = new CountDownLatch(1);
        Message m = mock(Message.class);
        when(waiting.receive()).thenAnswer(i -> { arrives.await(); return m; });
        javax.jms.MessageConsumer c1 = s.createConsumer(mock(Queue.class));
        javax.jms.MessageConsumer c2 = s.createConsumer(mock(Queue.class));
        Thread t = new Thread(() -> { try { c1.receive(); } catch (javax.jms.JMSException e) { } });
        t.start();
        verify(waiting, timeout(2000)).receive();
        assertTimeoutPreemptively(Duration.ofSeconds(3), () -> c2.close());
        arrives.countDown();
        t.join(5000);
    }
}

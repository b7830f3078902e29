package com.bradetec.stream.impl;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.StreamStatus;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.jms.*;
import org.junit.jupiter.api.Test;

class LargeOutputStreamControllerTest {
    final List<BytesMessage> made = new ArrayList<>();
    final MessageProducer producer = mock(MessageProducer.class);

    LargeOutputStreamController controller() throws Exception {
        progress.message.jclient.Connection con = mock(progress.message.jclient.Connection.class);
        Session s = mock(Session.class);
        // The controller's session is expected to be non-transacted with DUPS_OK acknowledgement;
        // other arguments get null from the mock.
        when(con.createSession(eq(false), eq(Session.DUPS_OK_ACKNOWLEDGE), anyString())).thenReturn(s);
        when(s.createTopic("big")).thenReturn(mock(Topic.class));
        when(s.createProducer(any())).thenReturn(producer);
        when(s.createTemporaryTopic()).thenReturn(mock(TemporaryTopic.class));
        when(s.createConsumer(any())).thenReturn(mock(MessageConsumer.class));
        // Every created message is recorded in order, so made.get(n) is the nth message sent: the
        // header first, then the segments.
        when(s.createBytesMessage()).thenAnswer(i -> { BytesMessage m = mock(BytesMessage.class); made.add(m); return m; });
        Hashtable<String, Object> env = new Hashtable<>();
        env.put("StreamTopicProperty", "big");
        // 4-byte segments: 10 bytes go out as 4 + 4 + 2, plus a header message, four sends in all.
        env.put("SegmentSizeProperty", 4);
        env.put("DeliveryModeProperty", DeliveryMode.PERSISTENT);
        env.put("ApplicationNameProperty", "app");
        return new LargeOutputStreamController(env, con);
    }

    @Test
    void streamIsSplitIntoHeaderAndSegmentsEndingWithEos() throws Exception {
        LargeOutputStreamController c = controller();
        SonicStream ss = c.createStream("s1");
        OutputStream out = ss.getOutputStream();
        byte[] data = "0123456789".getBytes();
        out.write(data);
        c.releaseStream(ss);

        verify(producer, times(4)).send(any(Message.class));
        // The header carries sequence 0; the segments follow at 1 to 3.
        verify(made.get(0)).setLongProperty("SonicStreamX_seq", 0L);
        verify(made.get(1)).writeBytes(data, 0, 4);
        verify(made.get(2)).writeBytes(data, 4, 4);
        verify(made.get(3)).writeBytes(data, 8, 2);
        verify(made.get(3)).setLongProperty("SonicStreamX_seq", 3L);
        // Only the last segment carries flags, with value 1 marking the end of the stream.
        verify(made.get(3)).setIntProperty("SonicStreamX_flags", 1);
        verify(made.get(2), never()).setIntProperty(eq("SonicStreamX_flags"), anyInt());
        StreamStatus st = ss.getStreamStatus();
        assertEquals(StreamStatus.STATUS_COMPLETED, st.getStreamStatus());
        assertEquals(10, st.getBytesTransferred());
        assertEquals(4, st.getMessagesTransferred());
        // Once released, the stream takes no more writes.
        assertThrows(SonicStreamException.class, () -> out.write(1));
    }

    @Test
    void failedSendPutsStreamInErrorAndLaterWritesFail() throws Exception {
        LargeOutputStreamController c = controller();
        // Writing 5 bytes exceeds one 4-byte segment, so a send happens during the write and
        // fails.
        doThrow(new ResourceAllocationException("full")).when(producer).send(any(Message.class));
        OutputStream out = c.createStream("s2").getOutputStream();
        assertThrows(SonicStreamException.class, () -> out.write(new byte[5]));
        assertEquals(StreamStatus.STATUS_ERROR, c.getCurrentStreamStatus().getStreamStatus());
        SonicStreamException e = assertThrows(SonicStreamException.class, () -> out.write(1));
        assertEquals(5, e.getErrorCode());
        // The controller itself is left unusable: no new stream can be created.
        assertThrows(SonicStreamException.class, () -> c.createStream("s3"));
    }
}

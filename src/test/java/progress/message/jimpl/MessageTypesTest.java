package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.MessageFormatException;

import org.junit.jupiter.api.Test;

import progress.message.jimpl.parser.SelectorFactory;

class MessageTypesTest
{
    /** The message a receiver rebuilds from the envelope of a sent message (marshalled as the producer does). */
    static Message readBack(Message m) throws Exception
    {
        // marshal comes before getEnvelope so that body and properties are in the envelope the
        // receiver rebuilds from.
        m.marshal();
        return Message.createMessage(m.getEnvelope());
    }

    @Test
    void typesWrittenAndReadBackWithProperties() throws Exception
    {
        TextMessage t = new TextMessage();
        t.setText("hello");
        t.setIntProperty("n", 7);
        t.setStringProperty("who", "me");
        Message r = readBack(t);
        assertTrue(r instanceof TextMessage);
        assertEquals("hello", ((TextMessage) r).getText());
        // An int property reads back as a long, as the JMS conversion rules allow widening.
        assertEquals(7L, r.getLongProperty("n"));
        assertEquals("me", r.getStringProperty("who"));
        // The selector runs on the rebuilt message, so the properties must survive the round trip
        // with their types.
        assertTrue(new SelectorFactory().createMessageSelector("n > 5 AND who = 'me'").match(r));

        MapMessage map = new MapMessage();
        map.setInt("a", 1);
        map.setString("b", "x");
        map.setBytes("c", new byte[] { 1, 2 });
        MapMessage rm = (MapMessage) readBack(map);
        assertEquals(1, rm.getInt("a"));
        assertEquals("x", rm.getString("b"));
        assertArrayEquals(new byte[] { 1, 2 }, rm.getBytes("c"));

        StreamMessage s = new StreamMessage();
        s.writeInt(3);
        s.writeString("y");
        StreamMessage rs = (StreamMessage) readBack(s);
        // reset moves to the start of the body in read mode before the fields are read in the
        // order written.
        rs.reset();
        assertEquals(3, rs.readInt());
        assertEquals("y", rs.readString());

        BytesMessage b = new BytesMessage();
        b.writeUTF("z");
        b.writeLong(9L);
        BytesMessage rb = (BytesMessage) readBack(b);
        rb.reset();
        assertEquals("z", rb.readUTF());
        assertEquals(9L, rb.readLong());
    }

    @Test
    void writingNoBytesOfAnArrayWritesNothing() throws Exception
    {
        BytesMessage b = new BytesMessage();
        // A length of 0 from offset 1 must add nothing, so the body is 0 bytes long; getBodyLength
        // needs read mode, hence the reset.
        b.writeBytes(new byte[] { 1, 2 }, 1, 0);
        b.reset();
        assertEquals(0L, b.getBodyLength());
    }

    @Test
    void propertyConversionRules() throws Exception
    {
        Message m = new Message();
        m.setIntProperty("i", 5);
        assertEquals("5", m.getStringProperty("i"));
        // An int property may be read as a string but not as a boolean. An empty name is refused
        // with IllegalArgumentException, not a JMS exception.
        assertThrows(MessageFormatException.class, () -> m.getBooleanProperty("i"));
        assertThrows(IllegalArgumentException.class, () -> m.setIntProperty("", 1));
    }

    @Test
    void aZeroLengthSliceOfBytesIsAnEmptyStreamField() throws Exception
    {
        StreamMessage s = new StreamMessage();
        // A zero-length slice is still written as a field: it reads back as an empty array, not as
        // null or end of stream.
        s.writeBytes(new byte[] { 1, 2, 3 }, 1, 0);
        StreamMessage rs = (StreamMessage) readBack(s);
        rs.reset();
        assertArrayEquals(new byte[0], (byte[]) rs.readObject());
    }
}

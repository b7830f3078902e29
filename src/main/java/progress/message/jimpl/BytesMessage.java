/*
 * Implements a JMS bytes message whose body lives in the message buffer of an Envelope, reached
 * through m_zenvelope.getMessage(). Every read method, including getBodyLength, first requires
 * m_bodyReadOnly to be true, and every write method requires it to be false; reset flips the body
 * to read mode and rewinds it, so the usable order is write, then reset, then read. Readers turn
 * the buffer's security, general and I/O exceptions into JMS exceptions through JMSExceptionUtil,
 * while writeObject routes boxed primitives, byte arrays and strings to the typed writers. clone
 * and protectedClone copy message state through the private copy constructor, then swap in a
 * cloned envelope.
 */
package progress.message.jimpl;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A BytesMessage is used to send a message containing a stream
 * of bytes, primarily for application-to-application communication.
 * This differs from the other Message types which are used to
 * exchange business data.  <P>
 *
 * The BytesMessage methods are based largely on those found in
 * java.io.DataInputStream and java.io.DataOutputStream.
 */



public class BytesMessage extends Message implements progress.message.jclient.BytesMessage
{
    /**
     * Creates a new message by passing a fixed short value to the Message constructor; the body's
     * starting mode comes from Message.
     */
    public BytesMessage()
    {
        super((short) 2);
    }

    /**
     * Package-private, so only code in this package can wrap an envelope it already holds.
     */
    BytesMessage(Envelope zenvelope)
    {
        super(zenvelope);
    }

    /**
     * This constructor is private and is used by clone().
     */
    private BytesMessage(BytesMessage that)
    {
        // The envelope set here is replaced right after by both clone and protectedClone, so only
        // the rest of the copied Message state matters.
        super(that);
    }

    //-----------------------------------------------------------------
    // JMS METHODS
    //-----------------------------------------------------------------

    public boolean readBoolean() throws JMSException
    {
        // A body still in write mode, before reset has been called, rejects every read with
        // MessageNotReadableException, so nothing is read from a half-built buffer.
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            // The value comes straight from the envelope's message buffer at its current read
            // position.
            return m_zenvelope.getMessage().readBoolean();
        }
        catch (ESecurityGeneralException sge)
        {
            // Security failures map to a JMS security exception; other general failures and I/O
            // failures map to plain JMS exceptions in the catches below.
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public byte readByte() throws JMSException
    {
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            return m_zenvelope.getMessage().readByte();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            // readByte is the only reader that reports end of data as MessageEOFException; any
            // other IOException, here and in the other readers, goes through JMSExceptionUtil as a
            // plain JMS exception.
            if (ioe instanceof EOFException)
              throw new MessageEOFException(ioe.getMessage());
            else throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public int readUnsignedByte() throws JMSException
    {
      // Same read-mode guard as the other readers; the buffer's readUnsignedByte supplies the int
      // result.
      if (!m_bodyReadOnly)
        {
          throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

      try
        {
          return m_zenvelope.getMessage().readUnsignedByte();
        }
      catch (ESecurityGeneralException sge)
        {
          throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
      catch (EGeneralException ge)
        {
          throw JMSExceptionUtil.createJMSException(ge);
        }
      catch (IOException ioe)
        {
          throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public short readShort() throws JMSException
    {
        // Same read-mode guard; the exception mapping below matches readBoolean.
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            return m_zenvelope.getMessage().readShort();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public int readUnsignedShort() throws JMSException
    {
        // Same guard; the result is widened to int by the buffer's readUnsignedShort.
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            return m_zenvelope.getMessage().readUnsignedShort();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }

    public char readChar() throws JMSException
    {
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            return m_zenvelope.getMessage().readChar();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }

    public int readInt() throws JMSException
    {
        // Same guard and exception mapping as the other fixed-width readers.
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            return m_zenvelope.getMessage().readInt();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public long readLong() throws JMSException
    {
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            return m_zenvelope.getMessage().readLong();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public float readFloat() throws JMSException
    {
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            return m_zenvelope.getMessage().readFloat();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public double readDouble() throws JMSException
    {
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        try
        {
            return m_zenvelope.getMessage().readDouble();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public String readUTF() throws JMSException
    {
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        // The message's boolean property JMS_SonicMQ_CTS_Message picks the string decoding:
        // readShortUTF when it is true, readUTF otherwise, so a reader must see the same property
        // value the body was written under.
        try {
            if (getBooleanProperty("JMS_SonicMQ_CTS_Message"))
                return m_zenvelope.getMessage().readShortUTF();
            else
                return m_zenvelope.getMessage().readUTF();
        }
        catch (ESecurityGeneralException sge)
        {
            throw JMSExceptionUtil.createJMSSecurityException(sge);
        }
        catch (EGeneralException ge)
        {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public int readBytes(byte[] value) throws JMSException
    {
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        // When no unread bytes remain the method returns -1 without calling read; otherwise it
        // returns whatever count read reports for up to value.length bytes, which lets a caller
        // loop until -1.
        if (m_zenvelope.getMessage().countUnread() == 0)
        {
            return -1;
        }
        else
        {
            return m_zenvelope.getMessage().read(value, 0, value.length);
        }
    }


    public int readBytes(byte[] value, int length) throws JMSException
    {
        if (!m_bodyReadOnly)
        {
            throw new MessageNotReadableException(prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        // length must lie in 0..value.length, checked before the buffer is touched; for a 10-byte
        // array, a length of 12 or -1 throws IndexOutOfBoundsException, while 0 or 10 passes
        // through.
        if (length < 0 || length > value.length) throw new IndexOutOfBoundsException();

        // Same end-of-body rule as the one-argument readBytes: -1 once nothing is unread.
        if (m_zenvelope.getMessage().countUnread() == 0)
        {
            return -1;
        }
        else
        {
            return m_zenvelope.getMessage().read(value, 0, length);
        }
    }


    public void writeBoolean(boolean value) throws JMSException
    {
        // After reset the body is read-only, so every writer throws MessageNotWriteableException
        // until the body is returned to write mode.
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        m_zenvelope.getMessage().writeBoolean(value);
    }


    public void writeByte(byte value) throws JMSException
    {
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        m_zenvelope.getMessage().writeByte(value);
    }


    public void writeShort(short value) throws JMSException
    {
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        m_zenvelope.getMessage().writeShort(value);
    }

    public void writeChar(char value) throws JMSException
    {
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        m_zenvelope.getMessage().writeChar(value);
    }


    public void writeInt(int value) throws JMSException
    {
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        m_zenvelope.getMessage().writeInt(value);
    }


    public void writeLong(long value) throws JMSException
    {
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        m_zenvelope.getMessage().writeLong(value);
    }


    public void writeFloat(float value) throws JMSException
    {
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        m_zenvelope.getMessage().writeFloat(value);
    }


    public void writeDouble(double value) throws JMSException
    {
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        m_zenvelope.getMessage().writeDouble(value);
    }


    public void writeUTF(String value) throws JMSException
    {
        // The read-only check comes before the null check, so a null string on a read-only body
        // reports not-writeable rather than NullPointerException.
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }
        else if (value == null)
        {
            throw new NullPointerException();
        }

        try
        {
            // Only the string writer catches IOException from the buffer; it is turned into a JMS
            // exception like the readers' I/O failures.
            m_zenvelope.getMessage().writeUTF(value);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    public void writeBytes(byte[] value) throws JMSException
    {
        // Same ordering as writeUTF: mode first, then null, then the whole array is appended.
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }
        else if (value == null)
        {
            throw new NullPointerException();
        }

        m_zenvelope.getMessage().write(value);
    }


    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }
        else if (value == null)
        {
            throw new NullPointerException();
        }

        m_zenvelope.getMessage().write(value, offset, length);
    }


    public  void writeObject(Object value) throws JMSException
    {
        // The mode check runs before the type dispatch, so on a read-only body any value,
        // including null, ends in MessageNotWriteableException.
        if (m_bodyReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_BODY_READ_ONLY"));
        }

        //-----------------------------------------------------------------
        // GET OBJECT TYPE
        //-----------------------------------------------------------------
        if (value instanceof Boolean)
            writeBoolean(((Boolean)value).booleanValue());
        else if (value instanceof Byte)
            writeByte(((Byte)value).byteValue());
        else if (value instanceof byte[])
            writeBytes((byte[])value);
        else if (value instanceof Short)
            writeShort(((Short)value).shortValue());
        else if (value instanceof Integer)
            writeInt(((Integer)value).intValue());
        else if (value instanceof Long)
            writeLong(((Long)value).longValue());
        else if (value instanceof Float)
            writeFloat(((Float)value).floatValue());
        else if (value instanceof Double)
            writeDouble(((Double)value).doubleValue());
        else if (value instanceof String)
            writeUTF(value.toString());
        else if (value == null)
            throw new NullPointerException();
        else
            throw new MessageFormatException(prAccessor.getString("INVALID_OBJECT_TYPE"));
    }


    public void reset() throws JMSException
    {
        try
        {
            // The mode flag is set before the rewind, so it is already read-only if gotoByte then
            // throws.
            m_bodyReadOnly = true;

            // An empty buffer, with cap() of zero, skips the rewind; any other buffer is moved
            // back to byte 0 so reads start at the beginning of the body.
            if (m_zenvelope.getMessage().cap() != 0)
            {
                m_zenvelope.getMessage().gotoByte(0);
            }
        }
        catch (EGeneralException ege)
        {
            throw JMSExceptionUtil.createJMSException(ege);
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }


    //-----------------------------------------------------------------
    // METHODS OVERWRITTEN FROM JAVA.LANG.OBJECT
    //-----------------------------------------------------------------
    public Object clone()
    {
        // The copy constructor runs first and its envelope is then overwritten, so the clone's
        // envelope always comes from deepClone of this one.
        BytesMessage msg = new BytesMessage(this);
        msg.m_zenvelope = (Envelope)m_zenvelope.deepClone();
        return msg;
    }

    /**
     * Clones the message using the envelope's protectedClone instead of
     * a deep clone.
     */
    public Object protectedClone()
    {
        // Same steps as clone, except the new envelope comes from the envelope's protectedClone.
        BytesMessage msg = new BytesMessage(this);
        msg.m_zenvelope = (Envelope)m_zenvelope.protectedClone();
        return msg;
    }

     public long getBodyLength()
        throws JMSException
    {
        // Like the readers, the length is only available in read mode, that is after reset; a body
        // still being written throws MessageNotReadableException.
        if (!m_bodyReadOnly) {
            throw new MessageNotReadableException
                (prAccessor.getString("MSG_BODY_WRITE_ONLY"));
        }

        // The body size from Message is widened to long, as the JMS interface requires.
        return (long) getBodySize();
    }

    /**
     * Runs the required write, reset, read order on one message; without the reset call readUTF
     * would throw MessageNotReadableException.
     */
    public static void main(String[] args)
    {
        BytesMessage message = new BytesMessage();

        System.out.println("Successfully instantiated BytesMessage.");
        try
        {
            message.writeUTF("It is time for all good men to run");
            // switch the body to read-only mode before reading it back
            message.reset();
            System.out.println("Marshalled and Unmarshalled Message String: " + message.readUTF());
        }
        catch (Exception e)
        {
            // Any failure in the round trip is printed rather than rethrown.
            e.printStackTrace();
        }
    }
}

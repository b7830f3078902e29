/*
 * Implements a stream message body whose typed reads and writes go through a stream wrapped around
 * the envelope's message buffer. The object is in write mode (m_out set, m_in null) or read mode
 * (m_in set, m_out null). The no-arg constructor and clearBody give write mode; the envelope
 * constructor and reset give read mode. Every read requires m_bodyReadOnly to be true and every
 * write requires it to be false before the stream is touched. IOExceptions are wrapped by
 * JMSExceptionUtil, and most reads turn EOFException into MessageEOFException first. Clones
 * rebuild the source's active stream over the clone's own envelope message.
 */
package progress.message.jimpl;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;

import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

/**
 * This class implements <code>javax.jms.StreamMessage</code>
 * interface.
 */
public class StreamMessage extends progress.message.jimpl.Message
	implements progress.message.jclient.StreamMessage
{
	/**
	 * Reader over the envelope's message; set by the envelope constructor and reset, cleared by
	 * clearBody.
	 */
	private StreamMessageInputStream m_in = null;
	/**
	 * Writer over the envelope's message; set by the no-arg constructor and clearBody, cleared by
	 * reset.
	 */
	private StreamMessageOutputStream m_out = null;

	/**
	 * Wraps an existing envelope and starts in read mode over the message it already holds, with
	 * no writer.
	 */
	StreamMessage(Envelope zenvelope)
	{
		super(zenvelope);
		m_out = null;
		m_in = new StreamMessageInputStream(m_zenvelope.getMessage());
	}

	/**
	 * Builds a new empty message and starts in write mode over the envelope's buffer, with no
	 * reader.
	 */
	public StreamMessage()
	{
		super((short) 5);
		m_in = null;
		m_out = new StreamMessageOutputStream(m_zenvelope.getMessage());
	}

    public Object clone()
    {
	    // A new stream is then built over msg's own envelope message, so the copy reads or writes
	    // through its own stream object rather than the source's.
	    StreamMessage msg = (StreamMessage)super.clone();
	    // The side to rebuild follows the source's mode: no writer means read mode, so only m_in
	    // is recreated; otherwise only m_out is.
	    if(m_out ==null)
	    {
		    msg.m_in = new StreamMessageInputStream(msg.m_zenvelope.getMessage());
	    }
	    else
	    {
		    msg.m_out = new StreamMessageOutputStream(msg.m_zenvelope.getMessage());
	    }
	    return msg;
    }

	  public Object protectedClone()
	  {
		  // Same rebuilding as clone, but starting from the superclass's protectedClone.
		  StreamMessage msg = (StreamMessage)super.protectedClone();
		  if(m_out ==null)
		  {
			  msg.m_in = new StreamMessageInputStream(msg.m_zenvelope.getMessage());
		  }
		  else
		  {
			  msg.m_out = new StreamMessageOutputStream(msg.m_zenvelope.getMessage());
		  }
		  return msg;
	  }


	public boolean readBoolean() throws JMSException
	{
		// Reads are allowed only once the body is read-only, which happens after reset or on the
		// read side of a clone.
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		// Unlike most reads, there is no separate EOFException catch here, so reading past the end
		// surfaces as the general exception from JMSExceptionUtil rather than MessageEOFException.
		try
		{
			return m_in.readBoolean();
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public byte readByte() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			return m_in.readByte();
		}
		catch (EOFException e)
		{
			// Running past the end is reported with the JMS-specific end-of-message exception;
			// linking the EOFException keeps the stream's own cause reachable.
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public short readShort() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			return m_in.readShort();
		}
		catch (EOFException e)
		{
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}

	}

	public char readChar() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			return m_in.readChar();
		}
		catch (EOFException e)
		{
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public int readInt() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			return m_in.readInt();
		}
		catch (EOFException e)
		{
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public long readLong() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			return m_in.readLong();
		}
		catch (EOFException e)
		{
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}

	}

	public float readFloat() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			return m_in.readFloat();
		}
		catch (EOFException e)
		{
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}

	}

	public double readDouble() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			return m_in.readDouble();
		}
		catch (EOFException e)
		{
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}

	}

	public String readString() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			return m_in.readString();
		}
		catch (EOFException e)
		{
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public int readBytes(byte[] value) throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		// The result of the stream's readBytes is returned unchanged. As with readBoolean, an
		// EOFException falls into the IOException branch and is not mapped to MessageEOFException.
		try
		{
			return m_in.readBytes(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public Object readObject() throws JMSException
	{
		if (!m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotReadableException("");
		}
		try
		{
			// Used by writeString, writeBytes and writeBytes with offset to store null, so those
			// values come back through this path.
			return m_in.readObject();
		}
		catch (EOFException e)
		{
			javax.jms.MessageEOFException exc = new javax.jms.MessageEOFException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeBoolean(boolean value) throws JMSException
	{
		// Writes are refused once reset has made the body read-only; clearBody is the way back to
		// write mode.
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeBoolean(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeByte(byte value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeByte(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeShort(short value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeShort(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeChar(char value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeChar(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeInt(int value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeInt(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeLong(long value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeLong(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeFloat(float value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeFloat(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeDouble(double value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeDouble(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeString(String value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			// A null string is not passed to the stream's writeString. It goes through
			// writeObject(null), which checks the read-only flag again and writes through the
			// object path.
			if (value != null)
				m_out.writeString(value);
			else
				writeObject(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeBytes(byte[] value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			// Same null handling as writeString: a null array is written through writeObject
			// rather than the stream's writeBytes.
			if (value != null)
				m_out.writeBytes(value);
			else
				writeObject(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}
	
	public void writeBytes(byte[] value, int off, int len) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		// Example: writeBytes(arr, 0, 0) writes writeObject(new byte[0]). writeBytes(null, 2, 5)
		// writes writeObject(null) and ignores off and len. writeBytes(arr, 1, 3) passes the slice
		// to the stream.
		try
		{
			// A null array or a zero length is written through writeObject; with a zero length and
			// a non-null array, an empty array is passed on.
			if (value != null && len != 0)
				m_out.writeBytes(value, off, len);
			else
				writeObject(value != null ? new byte[0] : value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void writeObject(Object value) throws JMSException
	{
		if (m_bodyReadOnly)
		{
			throw new javax.jms.MessageNotWriteableException("");
		}
		try
		{
			m_out.writeObject(value);
		}
		catch (IOException e)
		{
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	public void reset() throws JMSException
	{
		// Freezes both the body and the properties, so from here on writes and property setters
		// are rejected until the body is cleared.
		m_bodyReadOnly = true;
		m_propertiesReadOnly = true;

		// The writer is dropped before the reader is built, leaving the object in read mode only.
		m_out = null;
		try
		{
			// A buffer with zero capacity is not repositioned. Otherwise the buffer is rewound to
			// byte 0 before the new reader is created, so a message just written, or partly read,
			// is read again from its first value.
			if (m_zenvelope.getMessage().cap() != 0)
			{
				m_zenvelope.getMessage().gotoByte(0);
			} // if
		}
		catch (progress.message.client.EGeneralException ege)
		{
			throw JMSExceptionUtil.createJMSException(ege);
		} // catch
		catch (java.io.IOException ioe)
		{
			throw JMSExceptionUtil.createJMSException(ioe);
		} // catch
		// A fresh reader is built on every reset, so calling reset twice restarts reading from the
		// beginning.
		m_in = new StreamMessageInputStream(m_zenvelope.getMessage());
	}
  
  public void clearBody() throws JMSException
  {
    // After the superclass clears the body, the object returns to write mode: the reader is
    // discarded and a new writer is built over the envelope's message.
    super.clearBody();
    m_in = null;
    m_out = new StreamMessageOutputStream(m_zenvelope.getMessage());
  }

}

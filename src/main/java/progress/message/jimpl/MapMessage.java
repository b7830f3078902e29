package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

/**
 * Message whose body is a set of named values held in m_values; the body bytes are only rebuilt
 * from the map by marshal() and only read back by the Envelope constructor, so both must keep the
 * same layout.
 */
public class MapMessage extends Message implements progress.message.jclient.MapMessage
{
    // values
    private transient HashMap m_values;

    /**
     * Rebuilds the map from a received body laid out as an int count followed by that many
     * name/value pairs, the layout marshal() writes.
     */
    MapMessage(Envelope zenvelope)
    throws IOException, MessageFormatException 
    {
        super(zenvelope);

        // init map variables
        m_values = new HashMap();

        // read in the stream
        if(m_zenvelope.getMessage().cap()!=0)
            m_zenvelope.getMessage().gotoByte(0);
        // A count of zero leaves the map empty; if a name repeats, the later value replaces the
        // earlier one.
        int size = m_zenvelope.getMessage().readInt();
        StreamMessageInputStream smis 
            = new StreamMessageInputStream(m_zenvelope.getMessage());
        for(int i=0; i < size; i++)
        {
            String name = smis.readString();
            Object value = smis.readObject();
            m_values.put(name,value);
        }
    }

    public MapMessage()
    {
        super((short) 3);

        // init map variable
        m_values = new HashMap();
    }

    /**
     * HashMap.clone() copies the map but not its values, so adding or removing names on the copy
     * leaves this message alone, while a stored byte array is still shared by both.
     */
    public Object clone()
    {
        MapMessage message = (MapMessage)super.clone();
        message.m_values = (HashMap)m_values.clone();
        return(message);
    }


    public Object protectedClone()
    {
        MapMessage message = (MapMessage)super.protectedClone();
        message.m_values = (HashMap)m_values.clone();
        return(message);
    }

    /*----------jclient.MapMessage-----------*/
    /**
     *	Return the <CODE>boolean</CODE> value with the given name.
     *
     *	@param name	  the name of the <CODE>boolean</CODE>
     */

    public boolean getBoolean(String name) throws JMSException
    {
        // A missing name gives null here and ends in MessageFormatException; any String other than
        // "true" in any case, such as "yes", reads as false.
        Object value = m_values.get(name);
        if(value instanceof Boolean)
            return(((Boolean)value).booleanValue());
        else if(value instanceof String)
            return(((String)value).equalsIgnoreCase("true")?true:false);
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the <CODE>byte</CODE> value with the given name.
     *
     *	@param name	  the name of the <CODE>byte</CODE>
     */

    public byte getByte(String name) throws JMSException
    {
        // A String that does not parse throws NumberFormatException from Byte.parseByte, not
        // MessageFormatException.
        Object value = m_values.get(name);
        if(value instanceof Byte)
            return(((Byte)value).byteValue());
        else if(value instanceof String)
            return(Byte.parseByte((String)value));
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the <CODE>short</CODE> value with the given name.
     *
     *	@param name	  the name of the <CODE>short</CODE>
     */

    public short getShort(String name) throws JMSException
    {
        Object value = m_values.get(name);
        // Only widening is allowed: a stored Byte converts, a stored Integer does not.
        if(value instanceof Short)
            return(((Short)value).shortValue());
        else if(value instanceof Byte)
            return((short)((Byte)value).byteValue());
        else if(value instanceof String)
            return(Short.parseShort((String)value));
        else
            throw (new MessageFormatException(""));
    }	

    /**
     *	Return the Unicode <CODE>char</CODE> value with the given name.
     *
     *	@param name	  the name of the Unicode <CODE>char</CODE>
     */

    public char getChar(String name) throws JMSException
    {
        // Unlike the other getters, a missing name throws NullPointerException, and a String is
        // never converted to a char.
        Object value = m_values.get(name);
        if(value instanceof Character)
            return(((Character)value).charValue());
        else if(value==null)
            throw (new NullPointerException());
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the <CODE>int</CODE> value with the given name.
     *
     *	@param name	  the name of the <CODE>int</CODE>
     */

    public int getInt(String name) throws JMSException
    {
        // Accepts Byte and Short as well as Integer; Long and the floating types are rejected.
        Object value = m_values.get(name);
        if(value instanceof Integer)
            return(((Integer)value).intValue());
        else if(value instanceof Byte)
            return(((Byte)value).intValue());
        else if(value instanceof Short)
            return(((Short)value).intValue());
        else if(value instanceof String)
            return(Integer.parseInt((String)value));
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the <CODE>long</CODE> value with the given name.
     *
     *	@param name	  the name of the <CODE>long</CODE>
     */

    public long getLong(String name) throws JMSException
    {
        Object value = m_values.get(name);
        if(value instanceof Long)
            return(((Long)value).longValue());
        else if(value instanceof Byte)
            return(((Byte)value).longValue());
        else if(value instanceof Short)
            return(((Short)value).longValue());
        else if(value instanceof Integer)
            return(((Integer)value).longValue());
        else if(value instanceof String)
            return(Long.parseLong((String)value));
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the <CODE>float</CODE> value with the given name.
     *
     *	@param name	  the name of the <CODE>float</CODE>
     */

    public float getFloat(String name) throws JMSException
    {
        // A String is parsed as a float, so "1.5" gives 1.5f; a stored Double is rejected because
        // narrowing it could lose precision.
        Object value = m_values.get(name);
        if(value instanceof Float)
            return(((Float)value).floatValue());
        else if(value instanceof String)
            return(new Float((String)value).floatValue());
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the <CODE>double</CODE> value with the given name.
     *
     *	@param name	  the name of the <CODE>double</CODE>
     */

    public double getDouble(String name) throws JMSException
    {
        // A Float widens to double; a String is parsed the same way as in getFloat.
        Object value = m_values.get(name);
        if(value instanceof Double)
            return(((Double)value).doubleValue());
        else if(value instanceof Float)
            return(((Float)value).doubleValue());
        else if(value instanceof String)
            return(new Double((String)value).doubleValue());
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the <CODE>String</CODE> with the given name.
     *
     *	@param name	  the name of the <CODE>String</CODE>
     */

    public String getString(String name) throws JMSException 
    {
        // A missing name returns null instead of throwing; only a byte array or an unlisted object
        // type throws.
        Object value = m_values.get(name);
        if(value instanceof Boolean)
            return(String.valueOf(((Boolean)value).booleanValue()));
        else if(value instanceof Byte)
            return(String.valueOf(((Byte)value).byteValue()));
        else if(value instanceof Character)
            return(String.valueOf(((Character)value).charValue()));
        else if(value instanceof Double)
            return(String.valueOf(((Double)value).doubleValue()));
        else if(value instanceof Float)
            return(String.valueOf(((Float)value).floatValue()));
        else if(value instanceof Integer)
            return(String.valueOf(((Integer)value).intValue()));
        else if(value instanceof Long)
            return(String.valueOf(((Long)value).longValue()));
        else if(value instanceof Short)
            return(String.valueOf(((Short)value).shortValue()));
        else if(value instanceof String)
            return((String)value);
        else if(value==null)
            return(null);
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the <CODE>byte</CODE> array value with the given name.
     *
     *	@param name	  the name of the <CODE>byte</CODE> array
     */

    public byte[] getBytes(String name) throws JMSException 
    {
        // Returns the stored array itself, so changes the caller makes to it change the message.
        Object value = m_values.get(name);
        if(value==null)
            return(null);
        else if(value instanceof byte[])
            return((byte[])value);
        else
            throw (new MessageFormatException(""));
    }

    /**
     *	Return the Java object value with the given name.
     *
     *	<P>Note that this method can be used to return in objectified format
     * an object in the Java programming language (<I>Java object</I>) that had 
     * been stored in the Map with the equivalent <CODE>setObject<CODE> method call, 
     * or its equivalent primitive <I>set<type></I> method.
     *
     *	@param name	  the name of the Java object
     */

    public Object getObject(String name) throws JMSException 
    {
        // Returns null both for a missing name and for a name stored with a null value.
        return (m_values.get(name));
    }

    /**
     *	Return an <CODE>Enumeration</CODE> of all the names in the 
     *	<B>MapMessage</B> object.
     */

    public Enumeration getMapNames() throws JMSException
    {
        // The names are copied into a Vector, so changes to the map after this call do not show in
        // the returned enumeration.
        Set set = m_values.keySet();
        Vector vector = new Vector(set);
        return (vector.elements());
    }

    /**
     *	Set a <CODE>boolean</CODE> value with the given name, into 
     *	the Map.
     *
     *	@param name	  the name of the <CODE>boolean</CODE>
     *	@param value	the <CODE>boolean</CODE> value to set in the 
     *	Map.	
     */

    public void setBoolean(String name, boolean value) throws JMSException
    {
        // The write check comes first, so a read-only body throws MessageNotWriteableException
        // even when the name is also invalid.
        assertWriteEnabled();
        assertSettableMapName(name);
        m_values.put(name,new Boolean(value));
    }

    /**
     *	Set a <CODE>byte</CODE> value with the given name, into the Map.
     *
     *	@param name	  the name of the <CODE>byte</CODE>
     *	@param value	the <CODE>byte</CODE> value to set in the Map.
     */

    public void setByte(String name, byte value) throws JMSException
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        m_values.put(name,new Byte(value));
    }

    /**
     *	Set a <CODE>short</CODE> value with the given name, into the Map.
     *
     *	@param name	  the name of the <CODE>short</CODE>
     *	@param value	the <CODE>short</CODE> value to set in the Map.
     */

    public void setShort(String name, short value) throws JMSException
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        m_values.put(name, new Short(value));
    }

    /**
     *	Set a Unicode <CODE>char</CODE> value with the given name, into the 
     *	Map.
     *
     *	@param name	  the name of the Unicode <CODE>char</CODE>
     *	@param value	the Unicode <CODE>char</CODE> value to set in the Map.
     */

    public void setChar(String name, char value) throws JMSException
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        m_values.put(name,new Character(value));
    }

    /**
     *	Set an <CODE>int</CODE> value with the given name, into the Map.
     *
     *	@param name	  the name of the <CODE>int</CODE>
     *	@param value	the <CODE>int</CODE> value to set in the Map.
     */

    public void setInt(String name, int value) throws JMSException
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        m_values.put(name,new Integer(value));
    }

    /**
     *	Set a <CODE>long</CODE> value with the given name, into the Map.
     *
     *	@param name	  the name of the <CODE>long</CODE>
     *	@param value	the <CODE>long</CODE> value to set in the Map.
     */

    public void setLong(String name, long value) throws JMSException
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        m_values.put(name,new Long(value));
    }

    /**
     *	Set a <CODE>float</CODE> value with the given name, into the Map.
     *
     *	@param name	  the name of the <CODE>float</CODE>
     *	@param value	the <CODE>float</CODE> value to set in the Map.
     */

    public void setFloat(String name, float value) throws JMSException
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        m_values.put(name,new Float(value));
    }

    /**
     *	Set a <CODE>double</CODE> value with the given name, into the Map.
     *
     *	@param name	  the name of the <CODE>double</CODE>
     *	@param value	the <CODE>double</CODE> value to set in the Map.
     */

    public void setDouble(String name, double value) throws JMSException 
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        m_values.put(name,new Double(value));
    }

    /**
     *	Set a <CODE>String</CODE> value with the given name, into the Map.
     *
     *	@param name	  the name of the <CODE>String</CODE>
     *	@param value	the <CODE>String</CODE> value to set in the Map.
     */

    public void setString(String name, String value) throws JMSException 
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        // A null value is stored as is: itemExists then returns true and getString returns null.
        m_values.put(name,value);
    }

    /**
     *	Set a byte array value with the given name, into the Map.
     *
     *	@param name	  the name of the <CODE>byte</CODE> array
     *	@param value	the byte array value to set in the Map.
     */

    public void setBytes(String name, byte[] value) throws JMSException 
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        // Stores the caller's array without copying, so later changes by the caller show in the
        // message.
        m_values.put(name,value);
    }

    /**
     *	Set a portion of a byte array value with the given name, into the Map.
     *
     *	@param name	  the name of the byte array
     *	@param value	the byte array value to set in the Map.
     *	@param offset	the initial offset within the byte array.
     *	@param length	the length of bytes to use.
     */

    public void setBytes(String name, byte[] value, int offset, int length) 
        throws javax.jms.JMSException
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        // Only the chosen range is copied; offset 2 with length 3 stores value[2], value[3] and
        // value[4]. A negative length fails here, and a range past the array end fails in
        // arraycopy before the map is changed.
        byte newbuf[] = new byte[length];
        System.arraycopy(value,offset,newbuf,0,length);
        m_values.put(name,newbuf);
    }

    /**
     *	Set an Java object value with the given name, into the Map.
     *
     *	<P>Note that this method can be used to pass in an objectified format
     * for an object in the Java programming language (<I>Java object</I>) when using
     * a Map. Many java object settings can be done directly 
     * with the equivalent <CODE>set<I>type</I><CODE> method.
     *
     *	@param name	  the name of the Java object
     *	@param value	the Java object value to set in the Map.
     */

    public void setObject(String name, Object value) throws JMSException 
    {
        assertWriteEnabled();
        assertSettableMapName(name);
        // Any object type is accepted here; the getters reject types they do not list.
        m_values.put(name,value);
    }

    /**
     *	Indicate if an item exists in this <B>MapMessage</B> object.
     *
     *	@param name	  the name of the item to test
     */

    public boolean itemExists(String name) throws JMSException 
    {
        // True for a name stored with a null value.
        return (m_values.containsKey(name));
    }

    /**
     * Writes the count and then each name with its value; the constructor reads them back in that
     * order.
     */
    public void marshal()
    throws JMSException
    {
        // write out the stream
        (m_zenvelope.getMessage()).setBody(null);
        (m_zenvelope.getMessage()).writeInt(m_values.size());
        StreamMessageOutputStream smos 
            = new StreamMessageOutputStream(m_zenvelope.getMessage());
        Set set = m_values.keySet();
        // The pairs follow HashMap iteration order, which the reader does not depend on because it
        // looks values up by name.
        Vector vector = new Vector(set);
        Enumeration elements = vector.elements();
        while(elements.hasMoreElements())
        {
            try
            {
                String nextElement = (String)elements.nextElement();
                smos.writeString(nextElement);
                smos.writeObject(m_values.get(nextElement));
            }
            catch(IOException ioe)
            {
                // The first failed write stops marshalling and leaves a partly written body
                // behind.
                throw JMSExceptionUtil.createJMSException(ioe);
            }
        }
    }

    public void clearBody() throws JMSException 
    {
        super.clearBody();
        // A fresh map is used, so a clone taken earlier keeps its own values.
        m_values = new HashMap();
    }

    /*------------private-------------*/
    private void assertSettableMapName(String name)
        throws JMSException, IllegalArgumentException
    {
        // Rejects both null and "" as names.
        if((name==null) || (name.length()==0))
            throw (new IllegalArgumentException("Property names cannot " +
                        "be null or empty strings"));
    }
    private void assertWriteEnabled() 
        throws javax.jms.MessageNotWriteableException 
    {
        // Guards every setter; the getters never check this flag.
        if(m_bodyReadOnly==true)
            throw new javax.jms.MessageNotWriteableException(
                    "Message body is Read-Only");
    }
}

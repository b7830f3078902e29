package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Serialized as a counted list of named pairs instead of default field serialization, so readers
 * can skip keys they do not know.
 */
public class BrokerNotActiveException extends MFException
{

    /**
     * Shares this serialVersionUID value with CannotActivateException and
     * MFDurableOperationException.
     */
    static final long serialVersionUID = -1921687787552457778L;
    static short serialVersion = 0;

	/**
	 * Used by serialization framework to serialize message.
	 * @param stream		output stream
	 * @throws IOException 	thrown by default writing methods.
	 */
	private void writeObject( ObjectOutputStream stream ) throws IOException
	{
		//
		// number of named pairs in this object
		//
		stream.writeInt( 1 );

		stream.writeUTF("serialVersion");
		stream.writeObject(new Short(serialVersion));
	}

	/**
	 * Used by serialization frame work to deserialize message.
	 * @param stream			input stream
	 * @throws ClassNotFoundException	thrown by default reading methods.
	 * @throws IOException				thrown by default reading methods.
	 */
	private void readObject( ObjectInputStream stream ) throws ClassNotFoundException, IOException
	{
		int		numObjs = stream.readInt();
		HashMap	map		= new HashMap(numObjs);
		for( int i=0; i< numObjs; ++i)
		{
			String key = stream.readUTF();
			Object val = stream.readObject();
			map.put(key,val);
		}
		// A stream without a "serialVersion" pair makes this unboxing throw a
		// NullPointerException.
		short oldVersion = ((Short)map.get("serialVersion")).shortValue();

        switch(oldVersion)
		{
			case 0:
				// current version
				break;


			default:
				// unrecognized version
				break;
		}
	}
}

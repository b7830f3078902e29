package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Carries one of the ERR_ codes; NO_ERROR (0) is also what a failed read leaves behind.
 */
public class MFDurableOperationException extends MFException
{

	/**
	 * Shares this serialVersionUID value with BrokerNotActiveException and
	 * CannotActivateException.
	 */
	static final long serialVersionUID = -1921687787552457778L;
	static short serialVersion = 0;
	
	//
	// Errors
	//
	public final static int NO_ERROR						= 0;
	public final static int ERR_UNABLE_TO_COMPLETE			= 1;
	public final static int ERR_SUBSCRIBER_ACTIVE			= 2;
	public final static int ERR_MESSAGE_NOT_FOUND			= 3;
	public final static int ERR_SUBSCRIBER_NOT_FOUND		= 4;
	public final static int ERR_BROWSER_NOT_FOUND			= 5;
	
	//ERROR KEYS
	private final static String s_errorKey = "MFDurableOpErrorKey";
	
	//ERROR fields:
	private int		m_errorCode;
	
	
/**
 * Create an <code>MFDurableOperationException</code> with an errorcode.
 *
 * @param errorcode Durabletopic Error Code
 */
	public MFDurableOperationException(int errorcode)
	{
		super();
		m_errorCode = errorcode;
	}
	
/**
 * Get the error code.
 */
	public int getErrorCode()
	{
		return m_errorCode;
	}
	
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
			stream.writeInt( 2 );

			// Each value follows its key; readObject rebuilds a map from these pairs, so their
			// order is free.
			stream.writeUTF("serialVersion");
			stream.writeObject(new Short(serialVersion));
			stream.writeUTF(s_errorKey);
			stream.writeObject(new Integer(m_errorCode));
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
		// Missing "serialVersion" makes this unboxing throw NullPointerException.
		short oldVersion = ((Short)map.get("serialVersion")).shortValue();

        switch(oldVersion)
		{
			case 0:
				// current version
				try
				{
				 // A missing or wrongly typed error pair is ignored, leaving m_errorCode at 0,
				 // which equals NO_ERROR.
				 m_errorCode = ((Integer)map.get(s_errorKey)).intValue();
				}
				catch(Exception e)
				{
					
				}
				break;


			// Unknown versions keep the default error code of 0.
			default:
				// unrecognized version
				break;
		}
	}
}

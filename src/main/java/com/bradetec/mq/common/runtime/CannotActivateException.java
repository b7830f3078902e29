package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Carries one of the ERR_ codes, written and read as a named pair next to the format version.
 */
public class CannotActivateException extends MFException
{

    static final long serialVersionUID = -1921687787552457778L;
    static short serialVersion = 0;

    //
    // Errors
    //
    public final static int ERR_NOTWAITING = 1;
    /**
     * getErrorCode returns the code as given to the constructor; no range check is made.
     */
    public final static int ERR_UNSPECIFIED = 2;
    public final static int ERR_NOTRECOVERABLE = 3;

    //ERROR KEYS
    private final static String s_errorKey = "CannotActivateErrorKey";

    //ERROR fields:
    private int m_errorCode;


    public CannotActivateException(int errorcode)
    {
        super();
        m_errorCode = errorcode;
    }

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

            // Pair order does not matter to readObject, which looks values up by key, but the
            // count written above must match the pairs that follow.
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
        // Throws NullPointerException if the stream carries no "serialVersion" pair.
        short oldVersion = ((Short)map.get("serialVersion")).shortValue();

        switch(oldVersion)
        {
            case 0:
                // current version
                try
                {
                 // A missing or non-Integer error pair is swallowed here, leaving m_errorCode at
                 // 0, which is none of the ERR_ codes.
                 m_errorCode = ((Integer)map.get(s_errorKey)).intValue();
                }
                catch(Exception e)
                {

                }
                break;


            // Streams from an unknown format version restore no error code, so it stays 0.
            default:
                // unrecognized version
                break;
        }
    }
}

package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Holds only the reason text from the superclass; the custom stream format itself carries just the
 * format version.
 */
public class ConnectionTreeUpdateException extends MFException
{

	/**
	 * Differs from the serialVersionUID shared by the other exceptions in this package.
	 */
	static final long serialVersionUID = -1921687787553457797L;
	static short serialVersion = 0;

    /**
     * Create a <code>ConnectionTreeUpdateException</code>.
     * @param reason text message for the exception
     */
        public ConnectionTreeUpdateException(String reason)
        {
            super(reason);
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
        stream.writeInt( 1 );

        // The count of 1 written above must be raised if another pair is added here.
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
            // Throws NullPointerException when the stream lacks a "serialVersion" pair.
            short oldVersion = ((Short)map.get("serialVersion")).shortValue();

            switch(oldVersion)
            {
                case 0:
                    // current version
                    break;


                // Other versions are accepted without error and restore nothing further.
                default:
                    // unrecognized version
                    break;
            }
    }
}

package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An IIOPacketSerializer implementation for PDUs. 
 *
 */
public final class PDUPacketSerializer extends PDUObject 
    implements IIOPacketSerializer {

    /**
     * Constructor.
     */
    private PDUPacketSerializer()
    {
    }

    /**
     * Factory method.
     */
    public static PDUPacketSerializer create() {
	// Each call returns a new serializer; it holds no state of its own.
	return new PDUPacketSerializer();
    }
    
    /**
     * Serializes the packet for transport.
     *
     * @param	packet packet to serialize
     * @param   os output stream to serialize <code>packet</code> into 
     * @exception	EIOException IO failure
     * @see IIOPacket
     */
    public final void serialize(IIOPacket packet, OutputStream os)
	throws EIOException {
	((PDUPacket)packet).serialize(new DataOutputStream(os));
    }

    /**
     * Deserializes the packet from input.
     *
     * @param   is input stream to deserialize a packet from
     * @return  IIOPacket a packet as deserialized by an implementation of a
     *          packet serializer
     * @exception EIOInsufficientDataException insufficient data to deserialize
     * @exception EIOException IO failure
     * @see     IIOPacket
     */
    public final IIOPacket deserialize(InputStream is) 
	throws EIOInsufficientDataException, EIOException {
	// The stream is wrapped on every call. Parsing of the header and body type is left to
	// PDUPacket.create.
	return PDUPacket.create(new DataInputStream(is));
    }
}

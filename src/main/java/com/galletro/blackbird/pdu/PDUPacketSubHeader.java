package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Base of the optional subheaders that follow the fixed packet header on the wire.
 */
public abstract class PDUPacketSubHeader extends PDUObject
        implements Cloneable {

    /**
     * Package-private, so only subclasses in this package implement the wire format.
     */
    abstract void serialize(DataOutputStream os) throws EIOException;

    abstract void deserialize(DataInputStream is)
            throws EIOInsufficientDataException, EIOException;

    abstract void deserialize(PrintStream out, BufferedReader in) throws IOException;

    abstract int getWireSize();

    /**
     * Shallow copy; subclasses copy their own fields.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, since this class implements Cloneable.
            throw new InternalError("Received CloneNotSupportedException " +
                                    "even when we implement Cloneable!");
        }
    }
}

package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class PDUPacketJoinReply
        extends PDUPacketReply {

    /**
     * Building success and reason, and reading them, are done by PDUPacketReply; this class only
     * fixes the type to JOIN_REPLY.
     */
    private PDUPacketJoinReply(boolean success, String reason) {
        super(PDUPacketHeader.PACKET_TYPE_JOIN_REPLY, success, reason);
    }

    private PDUPacketJoinReply(PDUPacketHeader header, DataInputStream stream)
            throws EIOInsufficientDataException, EIOException {

        super(header, stream);

        // Only when checked is set is a header of another type rejected; otherwise the packet is
        // built regardless of the type in the header.
        if (checked && header.getType() != PDUPacketHeader.PACKET_TYPE_JOIN_REPLY)
            throw new InternalError(
                    "JOIN REPLY packet being constructed from stream but header "
                            + "indicates otherwise");
    }

    private PDUPacketJoinReply(PDUPacketHeader header,
                               PrintStream          outStream,
                               BufferedReader       inStream)
            throws IOException {

        super(header, outStream, inStream);

        if (checked && header.getType() != PDUPacketHeader.PACKET_TYPE_JOIN_REPLY)
            throw new InternalError(
                    "JOIN REPLY packet being constructed interactively but header "
                            + "indicates otherwise");
    }

    /**
     * Create and return a new instance of PDUPacketJoinReply.
     *
     * @param success whether the reply indicates a successful join.
     * @param reason  a human-readable reason for success or failure.
     * @return a new PDUPacketJoinReply object with the supplied field values.
     */
    public static PDUPacketJoinReply create(boolean success, String reason) {
        return (new PDUPacketJoinReply(success, reason));
    }

    /**
     * Create and return a new instance of PDUPacketJoinReply from a stream.
     *
     * @param header the packet header
     * @param stream the stream from which to read the packet
     * @return a new instance of PDUPacketJoinReply
     */
    static PDUPacketJoinReply create(PDUPacketHeader header,
                                     DataInputStream stream)
            throws EIOInsufficientDataException, EIOException {
        return (new PDUPacketJoinReply(header, stream));
    }

    static PDUPacketJoinReply create(PDUPacketHeader header,
                                     PrintStream outStream,
                                     BufferedReader inStream)
        throws IOException {

        return (new PDUPacketJoinReply(header, outStream, inStream));
    }
}

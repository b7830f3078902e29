package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;
import com.galletro.blackbird.sys.SysInteractive;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * PDUPacketData is a {@link com.galletro.blackbird.pdu.PDUPacket PDUPacket}
 * higher level class implementing DATA packets.
 *
 * PDUPacketData inherits all PDUPacket APIs. In addition, the class contains
 * the following PDUPacketData-specific methods for operating on the packet:
 *
 * <ul>
 * <li>{@link #setTimestamp setTimestamp}, {@link #getTimestamp getTimestamp}</li>
 * <li>{@link #setData setData}, {@link #getData getData}</li>
 * <li>{@link #getDataOffset getDataOffset}, {@link #getDataLength getDataLength}</li>
 * </ul>
 *
 */
public final class PDUPacketData extends PDUPacket {

    private long        ts;

    private byte[]      data;

    private int         offset;

    private int         length;

    /**
     * Create a new DATA packet object with specified data.
     *
     * @param data
     *            the data array
     * @param offset
     *            the offset within the data array
     * @param length
     *            the length of the data block, starting at offset
     */
    private PDUPacketData(byte[] data, int offset, int length) {
        super(PDUPacketHeader.PACKET_TYPE_DATA);
        setData(data, offset, length);
    }

    /** Private constructor to read a packet from a stream */
    private PDUPacketData(PDUPacketHeader header, DataInputStream stream)
            throws EIOInsufficientDataException, EIOException {

        super(header, stream);

        // The type check runs only when checked is set; otherwise a mismatched header is accepted
        // as is.
        if (checked && header.getType() != PDUPacketHeader.PACKET_TYPE_DATA)
            throw new InternalError(
                    "DATA packet being constructed from stream but header "
                            + "indicates otherwise");
    }

    private PDUPacketData(PDUPacketHeader header,
                          PrintStream outStream,
                          BufferedReader inStream)
        throws java.io.IOException {

        super(header, outStream, inStream);

        if (checked && header.getType() != PDUPacketHeader.PACKET_TYPE_DATA)
            throw new InternalError(
                         "DATA packet being constructed interactively but header "
                         + "indicates otherwise");

    }

    final void serializeBody(DataOutputStream stream)
            throws EIOException {
        try {
            // The length prefix counts the body after itself: 16 - 4 leaves 12 bytes for timestamp
            // and data length, so 5 bytes of data give a prefix of 13.
            stream.writeInt(getBodyWireSize() - 4);
            stream.writeLong(ts);
            stream.writeInt(length);
            // With length 0 the data array may be null, so the write must be skipped.
            if (length > 0)
                stream.write(data, offset, length);
        } catch (IOException e) {
            throw new EIOException(e.getMessage());
        }
    }

    final void deserializeBody(DataInputStream stream)
            throws EIOInsufficientDataException, EIOException {
        try {
            if (stream.available() < 4)
                throw new EIOInsufficientDataException();
            int packetLength = stream.readInt();
            // Checks that the whole body has arrived before consuming any more of it, so a short
            // stream reports how many bytes are missing rather than failing part-way through a
            // read.
            if (stream.available() < packetLength)
                throw new EIOInsufficientDataException(packetLength -
                        stream.available());
            setTimestamp(stream.readLong());
            int dataLength = stream.readInt();
            // Widened to long so that a negative packetLength cannot wrap the subtraction; 12 is
            // the timestamp plus the data-length field, and any bytes beyond the data in
            // packetLength are left unread.
            if (dataLength < 0 || dataLength > packetLength - 12L)
                throw new EPDUPacketFormatException("Invalid data length");
            byte[] data = new byte[dataLength];
            if (dataLength > 0)
                stream.readFully(data);
            // The body always owns a fresh array starting at offset 0, whatever offset the sending
            // packet used.
            setData(data, 0, data.length);
        } catch (IOException e) {
            throw new EIOException(e.getMessage());
        }
    }

    final void deserializeBody(PrintStream outStream, BufferedReader inStream)
            throws java.io.IOException {

        // Negative or fractional answers are clamped to zero; a zero length stores a null array,
        // which setData treats as empty.
        int len = Math.max((int) SysInteractive.ask("Data length", outStream, inStream, 0.0), 0);
        setData((len > 0) ? new byte[len] : null, 0, len);

        if (SysInteractive.askYesNo("Set timestamp <yes/no>", outStream, inStream, false))
            setTimestamp(System.currentTimeMillis());
    }

    final void cloneBody(PDUPacket newObject) {
        // Copies the described block starting at offset; with length 0 the data array may be
        // null, so the copy is skipped.
        byte[] clonedData = new byte[length];
        if (length > 0)
            System.arraycopy(data, offset, clonedData, 0, length);
        ((PDUPacketData) newObject).setData(clonedData, 0, length);
    }

    /**
     * The body is 4 bytes of length prefix, 8 of timestamp, 4 of data length, then the data
     * itself; this size must match serializeBody exactly.
     */
    final int getBodyWireSize() {
        return 16 + length;
    }

    final String bodyToString() {
        // Reports the full array length, not the described length, so an offset view shows the
        // size of its backing array.
        return "[" + getTimestamp() + "," + (data != null ? getData().length : 0) + "]";
    }

    /**
     * Create and return a new instance of PDUPacketData.
     *
     * @param data
     *            the data array
     * @param offset
     *            the offset within the data array
     * @param length
     *            the length of the data block, starting at offset
     * @return a new instance of PDUPacketData
     */
    public static PDUPacketData create(byte[] data, int offset, int length) {
        return new PDUPacketData(data, offset, length);
    }

    /**
     * Create and return a new instance of PDUPacketData.
     *
     * This factory is identical to {@link #create(byte[] data, int offset, int length)}
     * with an offset value of 0.
     *
     * @param data
     *            the data array
     * @param length
     *            the length of the data block, starting at offset
     * @return a new instance of PDUPacketData
     */
    public static PDUPacketData create(byte[] data, int length) {
        return (create(data, 0, length));
    }

    /**
     * Create and return a new instance of PDUPacketData.
     *
     * This factory is identical to {@link #create(byte[] data, int offset, int length)}
     * with an offset value of 0, and the length equal to data.length .
     *
     * @param data
     *            the data array
     * @return a new instance of PDUPacketData
     */
    public static PDUPacketData create(byte[] data) {
        return (create(data, 0, data.length));
    }

    /**
     * Create and return a new instance of PDUPacketData read from a DataInputStream.
     *
     * @param header
     *            the packet header
     * @param stream
     *            the stream from which to create the new instance of PDUPacketData
     * @return a new instance of PDUPacketData
     */
    static PDUPacketData create(PDUPacketHeader header, DataInputStream stream)
            throws EIOInsufficientDataException, EIOException {
        return new PDUPacketData(header, stream);
    }

    /**
     * Create and return a new instance of PDUPacketData from user input.
     *
     * @param header
     *            the packet header
     * @param outStream
     *            the stream on which to send prompts and informational messages.
     * @param inStream
     *            the stream from which to read user input.
     * @return a new instance of PDUPacketData
     */
    static PDUPacketData create(PDUPacketHeader header,
                                PrintStream outStream,
                                BufferedReader inStream)
        throws java.io.IOException {
        return new PDUPacketData(header, outStream, inStream);
    }

    /**
     * Set the timestamp for the data packet.
     *
     * @param ts
     *            the timestamp
     */
    public final void setTimestamp(long ts) {
        this.ts = ts;
    }

    /**
     * Get the timestamp for the data packet.
     *
     * @return the packet timestamp
     */
    public final long getTimestamp() {
        return ts;
    }

    /**
     * Set the packet data
     *
     * @param data
     *            the data array
     * @param offset
     *            the offset within the data array
     * @param length
     *            the length of the data block, starting at offset
     */
    public final void setData(byte[] data, int offset, int length) {

        // a null array is treated as empty
        int arrayLength = (data != null) ? data.length : 0;

        // An empty or null array accepts only offset 0; otherwise the offset must index an
        // existing element, even when length is 0.
        if (offset < 0 || arrayLength > 0 && offset >= arrayLength) {
            throw new IllegalArgumentException("Invalid offset [offset=" + offset +
                                               " array length=" + arrayLength + "]");
        }
        // The block must fit inside the array: offset 2 with length 3 needs an array of at least 5
        // bytes.
        if (length < 0 || offset + length > arrayLength) {
            throw new IllegalArgumentException("Invalid data length [length=" + length +
                                               " remaining array length=" + (arrayLength - offset) + "]");
        }

        // The caller's array is kept by reference, so later changes to it show up in the packet
        // and in what gets serialized.
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Get the data array.
     *
     * @return the array of data.
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * Get the offset within the data array.
     *
     * @return the offset within the data array.
     */
    public final int getDataOffset() {
        return offset;
    }

    /**
     * Get the length of data, starting at offset within the data array.
     *
     * @return the length of data, starting at offset within the data array.
     */
    public final int getDataLength() {
        return length;
    }
}

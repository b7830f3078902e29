package com.galletro.blackbird.pdu;

import cern.colt.io.Converting;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;
import com.galletro.blackbird.sys.SysInteractive;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

public final class PDUPacketHeader extends PDUObject
        implements Cloneable {

    // In bytes
    private final int  HEADER_WIRE_SIZE          = 24;
    
    /**
     * Only 24 bits wide: serialize shifts it left by 8 and puts VERSION into the low byte of the
     * first int.
     */
    private final int  MAGIC                     = 0x00FEEEED;
    private final int  MAGIC_POS                 = 0;

    private final byte VERSION                   = 1;
    /**
     * Byte offsets within the 24-byte buffer; positions 0 to 3 hold magic and version, and
     * position 23 is never written by this class.
     */
    private final int  VERSION_POS               = 3;
    private final int  SRC_POS                   = 4;
    private final int  DEST_POS                  = 8;
    private final int  FLOW_POS                  = 12;
    private final int  FLAGS_POS                 = 16;
    private final int  FLAG_ZERO_LATENCY         = (1 << 0);
    private final int  FLAG_SYNCHRONOUS          = (1 << 1);
    /**
     * The high flag bits mark subheaders that follow the fixed 24 bytes; each setter below keeps
     * its bit in step with the matching subheaders slot.
     */
    private final int FLAG_MCONN_SUBHEADER_PRESENT = (1 << 29);
    private final int FLAG_MC_SUBHEADER_PRESENT  = (1 << 30);
    private final int FLAG_FRAG_SUBHEADER_PRESENT = (1 << 31);

    private final int  HTL_POS                   = 20;
    private final int  CLAZZ_POS                 = 21;
    private final int  TYPE_POS                  = 22;

    private final int MAX_SUBHEADERS                = 2;
    private final int SUBHEADER_MULTICAST_INDEX     = 0;
    private final int SUBHEADER_MULTICONN_INDEX     = 1;

    private byte[]     buffer;
    private PDUPacketSubHeader[] subHeaders = new PDUPacketSubHeader[MAX_SUBHEADERS];

    /** Packet type: invalid */
    public static final short  PACKET_TYPE_INVALID                      = 0;
    /** Packet type: CONNECTION_CONTROL_PACKET_NWCONN_PING_REQUEST */
    public static final short  PACKET_TYPE_NWCONN_PING_REQUEST          = 1;
    /** Packet type: CONNECTION_CONTROL_PACKET_NWCONN_PING_REPLY */
    public static final short  PACKET_TYPE_NWCONN_PING_REPLY            = 2;
    /** Packet type: CONNECTION_CONTROL_PACKET_CLIENT_CONNECT_REQUEST */
    public static final short  PACKET_TYPE_CLIENT_CONNECT_REQUEST       = 3;
    /** Packet type: CONNECTION_CONTROL_PACKET_CLIENT_CONNECT_REPLY */
    public static final short  PACKET_TYPE_CLIENT_CONNECT_REPLY         = 4;
    /** Packet type: CONNECTION_CONTROL_PACKET_BROKER_CONNECT_REQUEST */
    public static final short  PACKET_TYPE_BROKER_CONNECT_REQUEST       = 5;
    /** Packet type: CONNECTION_CONTROL_PACKET_BROKER_CONNECT_REPLY */
    public static final short  PACKET_TYPE_BROKER_CONNECT_REPLY         = 6;
    /** Packet type: CONNECTION_CONTROL_PACKET_JOIN_REQUEST */
    public static final short  PACKET_TYPE_JOIN_REQUEST                 = 7;
    /** Packet type: CONNECTION_CONTROL_PACKET_JOIN_REPLY */
    public static final short  PACKET_TYPE_JOIN_REPLY                   = 8;
    /** Packet type: CONNECTION_CONTROL_PACKET_LEAVE_REQUEST */
    public static final short  PACKET_TYPE_LEAVE_REQUEST                = 9;
    /** Packet type: CONNECTION_CONTROL_PACKET_LEAVE_REPLY */
    public static final short  PACKET_TYPE_LEAVE_REPLY                  = 10;
    /** Packet type: CONNECTION_CONTROL_PACKET_ACK */
    public static final short  PACKET_TYPE_MCONN_ACK                    = 11;
    /** Packet type: CONNECTION_CONTROL_PACKET_NACK */
    public static final short  PACKET_TYPE_MCONN_NACK                   = 12;
    /** Packet type: CONNECTION_CONTROL_PACKET_SYNC */
    public static final short  PACKET_TYPE_MCONN_SYNC                   = 13;
    /** Packet type: CONNECTION_CONTROL_PACKET_MULTI_NWCONN_HANDSHAKE_REQUEST */
    public static final short  PACKET_TYPE_MCONN_HANDSHAKE_REQUEST      = 14;
    /** Packet type: CONNECTION_CONTROL_PACKET_MULTI_NWCONN_HANDSHAKE_REPLY */
    public static final short  PACKET_TYPE_MCONN_HANDSHAKE_REPLY        = 15;
    /** Packet type: DATA_PACKET */
    public static final short  PACKET_TYPE_DATA                         = 255;

    /** Packet class 0 (default packets) */
    public static final byte    PACKET_CLASS_DEFAULT = 0;
    /** Packet class 1 (unicast fragmenting messages) */
    public static final byte   PACKET_CLASS_UF      = 1;
    /** Packet class 2 (unicast reliable packets) */
    public static final byte   PACKET_CLASS_URP     = 2;
    /** Packet class 3 (multicast fragmenting messages) */
    public static final byte   PACKET_CLASS_MF      = 3;
    /** Packet class 4 (multicast reliable packets) */
    public static final byte   PACKET_CLASS_MRP     = 4;
    /** Packet class 5 (query mode fragmenting messages) */
    public static final byte   PACKET_CLASS_QM      = 5;
    /** Packet class 6 (query response packets) */
    public static final byte   PACKET_CLASS_QRP     = 6;
    /** Packet class 7 (super reliable multicast fragmenting messages) */
    public static final byte   PACKET_CLASS_RMF     = 7;
    /** Packet class 8 (multipart messages) */
    public static final byte   PACKET_CLASS_MP      = 8;

    /**
     * Indexed by the unsigned type byte, so any value from 0 to 255 stays in bounds; unnamed types
     * stay null and are rejected by typeToString.
     */
    private static final String[] typeStrArray = new String[256];
    static {
        typeStrArray[PACKET_TYPE_NWCONN_PING_REQUEST] =
                "NWCONN_PING_REQUEST";
        typeStrArray[PACKET_TYPE_NWCONN_PING_REPLY] =
                "NWCONN_PING_REPLY";
        typeStrArray[PACKET_TYPE_CLIENT_CONNECT_REQUEST] =
                "CLIENT_CONNECT_REQUEST";
        typeStrArray[PACKET_TYPE_CLIENT_CONNECT_REPLY] =
                "CLIENT_CONNECT_REPLY";
        typeStrArray[PACKET_TYPE_BROKER_CONNECT_REQUEST] =
                "BROKER_CONNECT_REQUEST";
        typeStrArray[PACKET_TYPE_BROKER_CONNECT_REPLY] =
                "BROKER_CONNECT_REPLY";
        typeStrArray[PACKET_TYPE_JOIN_REQUEST] =
                "JOIN_REQUEST";
        typeStrArray[PACKET_TYPE_JOIN_REPLY] =
                "JOIN_REPLY";
        typeStrArray[PACKET_TYPE_LEAVE_REQUEST] =
                "LEAVE_REQUEST";
        typeStrArray[PACKET_TYPE_LEAVE_REPLY] =
                "LEAVE_REPLY";
        typeStrArray[PACKET_TYPE_MCONN_ACK] =
                "MCONN_ACK";
        typeStrArray[PACKET_TYPE_MCONN_NACK] =
                "MCONN_NACK";
        typeStrArray[PACKET_TYPE_MCONN_SYNC] =
                "MCONN_SYNC";
        typeStrArray[PACKET_TYPE_MCONN_HANDSHAKE_REQUEST] =
                "MULTI_NWCONN_HANDSHAKE_REQUEST";
        typeStrArray[PACKET_TYPE_MCONN_HANDSHAKE_REPLY] =
                "MULTI_NWCONN_HANDSHAKE_REPLY";
        typeStrArray[PACKET_TYPE_DATA] =
                "DATA";
    }

    private PDUPacketHeader(short type) {

        init(null, null);
        // Type is a single byte on the wire, which is why DATA is 255, the largest value it can
        // hold.
        Converting.write((byte)type, buffer, TYPE_POS); // cast to byte for littleEndian
        // New headers start at the largest hop count a single byte can carry.
        setHtl((short) 255);         // Set to max hops.
    }

    private PDUPacketHeader(DataInputStream stream)
            throws EIOInsufficientDataException, EIOException {

        init(null, null);

        try {
            if (stream.available() < 4) // Just make sure we have a magic + version
                throw new EIOInsufficientDataException();

            // Parse the magic # and version
            int magicAndVersion = stream.readInt();
            // A mismatch in magic or version is a format error rather than a shortage of data, so
            // the caller can tell a bad stream from an incomplete one.
            if ((((magicAndVersion & 0xFFFFFF00) >>> 8) != MAGIC))
                throw new EPDUPacketFormatException("Invalid magic number");
            if ((magicAndVersion & 0xFF) != VERSION)
                throw new EPDUPacketFormatException("Invalid version");

            // Waits until the rest of the fixed header is available so readFully does not block
            // partway; the subheaders after it are not pre-checked here.
            if (stream.available() < (buffer.length - 4))
                throw new EIOInsufficientDataException();

            stream.readFully(buffer, 4, buffer.length - 4);

            // Parse the flags
            int flags = Converting.readInt(buffer, FLAGS_POS);

            // Subheaders are read in the same order they are written: multicast (slot 0) first,
            // then multiconnection (slot 1), which matches the loop in serialize.
            if ((flags & FLAG_MC_SUBHEADER_PRESENT) == FLAG_MC_SUBHEADER_PRESENT) {
                PDUPacketSubHeaderMulticast multicastSubHeader = new PDUPacketSubHeaderMulticast();
                subHeaders[SUBHEADER_MULTICAST_INDEX] = multicastSubHeader;
                multicastSubHeader.deserialize(stream);
            }

            if ((flags & FLAG_MCONN_SUBHEADER_PRESENT) == FLAG_MCONN_SUBHEADER_PRESENT) {
                PDUPacketSubHeaderMultiConnection multiConnSubHeader = new PDUPacketSubHeaderMultiConnection();
                subHeaders[SUBHEADER_MULTICONN_INDEX] = multiConnSubHeader;
                multiConnSubHeader.deserialize(stream);
            }
            
        } catch (IOException e) {
            throw new EIOException(e.getMessage());
        }
    }

    private PDUPacketHeader(short type, PrintStream outStream, BufferedReader inStream)
        throws java.io.IOException {

        this(type);

        setSrc(askUnicastAddr("Source address", outStream, inStream, 0));
        setDest(askUnicastAddr("Destination address", outStream, inStream, 0));
        setFlow((int) SysInteractive.ask("Flow id", outStream, inStream, 0.0));
        setZeroLatency(SysInteractive.askYesNo("Zero Latency (yes/no)", outStream, inStream, false));
        setSynchronous(SysInteractive.askYesNo("Synchronous (yes/no)", outStream, inStream, false));
        // The answer passes through byte so that values above 255 wrap the same way the wire field
        // does; the shown default is the current hop count.
        setHtl((short) (byte)(int) SysInteractive.ask("HTL (0-255)", outStream, inStream, getHtl())); // cast to byte for littleEndian
        setClazz((short) (int) SysInteractive.ask("Class", outStream, inStream, 0.0));

        if (SysInteractive.askYesNo("Multicast subheader (yes/no)", outStream, inStream, false)) {

            PDUPacketSubHeaderMulticast multicastSubHeader = new PDUPacketSubHeaderMulticast();
            multicastSubHeader.deserialize(outStream, inStream);
            setMulticastSubHeader(multicastSubHeader);
        }

        if (SysInteractive.askYesNo("Multiconn subheader (yes/no)", outStream, inStream, false)) {

            PDUPacketSubHeaderMultiConnection multiConnectionSubHeader = new PDUPacketSubHeaderMultiConnection();
            multiConnectionSubHeader.deserialize(outStream, inStream);
            setMultiConnectionSubHeader(multiConnectionSubHeader);
        }
    }

    static PDUPacketHeader create(short type) {
        return new PDUPacketHeader(type);
    }

    static PDUPacketHeader create(DataInputStream stream)
            throws EIOInsufficientDataException, EIOException {
        return new PDUPacketHeader(stream);
    }

    static PDUPacketHeader create(short type, PrintStream outStream, BufferedReader inStream)
        throws java.io.IOException {
        return new PDUPacketHeader(type, outStream, inStream);
    }

    /**
     * Construct an int broker address, from its constituent broker and client IDs
     *
     * @param brokerL2ID
     *            the broker's Layer 2 ID
     * @param brokerL1ID
     *            the broker's Layer 1 ID
     * @param clientID
     *            the client's ID
     * @return the int-form broker address composed of constituent parts.
     */
    public static int createUnicastAddr(short brokerL2ID, short brokerL1ID, short clientID) {
        // Validation of constituents will be done elsewhere.
        return ((brokerL2ID & 1023) << 22) | (brokerL1ID << 14) | (clientID & 16383);
    }

    /**
     * Parse the Layer 2 ID from a unicast address packet header value.
     *
     * @param unicastAddr
     *            the unicast address
     * @return the Layer 2 ID
     */
    public static short parseUnicastAddrBrokerL2(int unicastAddr) {
        return (short) ((unicastAddr & 0xFFC00000) >>> 22);
    }

    /**
     * Validate the L2 ID of a broker unicast address as a valid value.
     *
     * @param brokerL2ID
     *            The L2 ID to validate.
     */
    public static void validateUnicastAddrBrokerL2(short brokerL2ID) {
        short min = 1;
        // The maximum is taken from the field mask, 1023 for L2; the minimum of 1 makes L2 zero
        // invalid.
        short max = parseUnicastAddrBrokerL2(0xFFFFFFFF);
        if (brokerL2ID < min || brokerL2ID > max)
            throw new IllegalArgumentException("Broker L2 address out of range " +
                                               "<min=" + min + " max=" + max +
                                               " parsed=" + brokerL2ID + ">");
    }

    /**
     * Parse the Layer 1 ID from a unicast address packet header value.
     *
     * @param unicastAddr
     *            the unicast address
     * @return the Layer 1 ID
     */
    public static short parseUnicastAddrBrokerL1(int unicastAddr) {
        return (short) ((unicastAddr & 0x003FC000) >>> 14);
    }

    /**
     * Validate the L1 ID of a broker unicast address as a valid value.
     *
     * @param brokerL1ID
     *            The L1 ID to validate.
     */
    public static void validateUnicastAddrBrokerL1(short brokerL1ID) {
        short min = 0;
        // Gives 255, the 8-bit L1 field.
        short max = parseUnicastAddrBrokerL1(0xFFFFFFFF);
        if (brokerL1ID < min || brokerL1ID > max)
            throw new IllegalArgumentException("Broker L1 address out of range " +
                                               "<min=" + min + " max=" + max +
                                               " parsed=" + brokerL1ID + ">");
    }

    /**
     * Parse the client ID from a unicast address packet header value.
     *
     * @param unicastAddr
     *            the unicast address
     * @return the client ID
     */
    public static short parseUnicastAddrClient(int unicastAddr) {
        return (short) (unicastAddr & 0x00003FFF);
    }

    /**
     * Validate the client ID of a unicast address as a valid value.
     *
     * @param clientID
     *            The client ID to validate.
     */
    public static void validateUnicastAddrClient(short clientID) {
        short min = 0;
        // Gives 16383, the 14-bit client field.
        short max = parseUnicastAddrClient(0xFFFFFFFF);
        if (clientID < min || clientID > max)
            throw new IllegalArgumentException("Client address out of range " +
                                               "<min=" + min + " max=" + max +
                                               " parsed=" + clientID + ">");
    }

    /**
     * Construct a human-readable dot-formatted String from a unicast address.
     *
     * @param unicastAddr
     *            the unicast address
     * @return a String of the form: "L2ID.L1ID.CLIENTID"
     */
    public static String unicastAddrToString(int unicastAddr) {

        return String.valueOf(parseUnicastAddrBrokerL2(unicastAddr)) + "." +
               String.valueOf(parseUnicastAddrBrokerL1(unicastAddr)) + "." +
               String.valueOf(parseUnicastAddrClient(unicastAddr));
    }

    /**
     * Convert a String into a unicast address value.
     *
     * @param unicastAddrStr
     *            The unicast address, in human-friendly dot-formatted String form
     * @return the int representation of an address within the packet framework
     */
    public static int stringToUnicastAddr(String unicastAddrStr) {

        // L2.L1.client
        StringTokenizer st = new StringTokenizer(unicastAddrStr, ".");
        short brokerL2ID, brokerL1ID, clientID;

        // Missing parts default to 0, so "5" parses as 5.0.0; tokens after the third are ignored,
        // and an empty string gives 0.0.0 without running any validation.
        brokerL2ID = brokerL1ID = clientID = 0;

        try {
            if (st.hasMoreTokens()) {
                brokerL2ID = Short.parseShort(st.nextToken());
                validateUnicastAddrBrokerL2(brokerL2ID);
            }

            if (st.hasMoreTokens()) {
                brokerL1ID = Short.parseShort(st.nextToken());
                validateUnicastAddrBrokerL1(brokerL1ID);
            }

            if (st.hasMoreTokens()) {
                clientID = Short.parseShort(st.nextToken());
                validateUnicastAddrClient(clientID);
            }

        } catch (Exception e) {
            // Parse and range errors are both rethrown as an unchecked exception carrying only the
            // message, which askUnicastAddr shows to the user.
            throw new RuntimeException(e.getMessage());
        }

        return createUnicastAddr(brokerL2ID, brokerL1ID, clientID);
    }

    /**
     * Ask for a stream of input from which to construct a unicast address.
     *
     * @param prompt
     *            the human-readable prompt
     * @param outStream
     *            the stream on which to write the prompt
     * @param inStream
     *            the stream from which to read response
     * @param defaultAddr
     *            the default address to use (the response may be empty)
     * @return the unicast address
     */
    public static int askUnicastAddr(String prompt, PrintStream outStream, BufferedReader inStream, int defaultAddr)
        throws java.io.IOException {

        String line;
        int unicastAddr = defaultAddr;

        for ( ; ; ) {
            // An empty line keeps defaultAddr; a bad address prompts again until one parses.
            if ((line = SysInteractive.ask(prompt, outStream, inStream)).length() <= 0)
                break; // keep default
            try {
                unicastAddr = stringToUnicastAddr(line);
                break;
            } catch (Exception e) {
                outStream.println("Error in parsing provided address [" + e.getMessage() + "]. Please try again.");
            }
        }

        return unicastAddr;
    }

    /**
     * Translate a given packet type into a human-readable packet type string.
     *
     * @throws com.galletro.blackbird.pdu.EPDUInvalidPacketTypeException
     *             if packet type is unknown
     */
    public static String typeToString(short type)
            throws EPDUInvalidPacketTypeException {
        // Negative types are not rejected here and would throw ArrayIndexOutOfBoundsException
        // rather than the declared exception.
        if ((type >= typeStrArray.length) ||
                (typeStrArray[type] == null))
            throw new EPDUInvalidPacketTypeException(type);

        return (typeStrArray[type]);
    }

    public static short stringToType(String str) {
        if (str == null)
            throw new IllegalArgumentException("str cannot be null");

        for (short i = 0; i < typeStrArray.length; i++) {
            if ((typeStrArray[i] != null) &&
                (typeStrArray[i].compareToIgnoreCase(str) == 0))
                return(i);
        }

        return(PACKET_TYPE_INVALID);
    }


    /* Package private API - do not use! */
    final void init(byte[] buf, PDUPacketSubHeader[] subHeaderBuf) {
        // Always allocates fresh storage, so a clone never shares the byte buffer or the subheader
        // objects with its source.
        buffer = new byte[HEADER_WIRE_SIZE];
        if (buf != null) {
            if (buf.length != HEADER_WIRE_SIZE)
                throw new InternalError("Attempt to initialize packet with invalid header buffer");
            System.arraycopy(buf, 0, buffer, 0, buf.length);
        }

        subHeaders = new PDUPacketSubHeader[MAX_SUBHEADERS];
        if (subHeaderBuf != null) {
            if (subHeaderBuf.length != MAX_SUBHEADERS) 
                throw new InternalError("Attempt to initialize packet with invalid subheaders array");
            for (int i = 0; i < subHeaderBuf.length; i++) {
                if (subHeaderBuf[i] != null) {
                    subHeaders[i] = (PDUPacketSubHeader) subHeaderBuf[i].clone();
                }
            }
        }        
    }
    
    final void serialize(DataOutputStream stream)
            throws EIOException {
        try {
            // Write out the magic number + version
            Converting.write(MAGIC << 8 | VERSION, buffer, MAGIC_POS);
    
            // and the buffer
            stream.write(buffer);

            for (int i = 0; i < subHeaders.length; i++) {
                if (subHeaders[i] != null)
                    subHeaders[i].serialize(stream);
            }
        } catch (IOException e) {
            throw new EIOException(e.getMessage());
        }
    }

    /**
     * Counts only the subheaders actually present, the same ones serialize writes.
     */
    final int getWireSize() {
        
        int subHeadersWireSize = 0;
        for (int i = 0; i < subHeaders.length; i++) {
            if (subHeaders[i] != null)
                subHeadersWireSize += subHeaders[i].getWireSize();
        }
        
        return (buffer.length + subHeadersWireSize);
    }

    /* Public API */

    /**
     * Retrieve the packet's type.
     *
     * @return the packet type
     */
    public final short getType() {
        return ((short) (0xFF & Converting.readByte(buffer, TYPE_POS)));
        // bit-wise and with 0xFF performs unsigned widening conversion to
        // an int, prevents sign extension
    }

    /**
     * Retrieve the packet's type as a String.
     *
     * @return the packet type
     */
    public final String getTypeStr() {
        try {
            // Any type read from a stream or set through the type constructor is a single byte,
            // but a type without a name still throws InternalError here, for example when toString
            // is called.
            return (typeToString(getType()));
        } catch (EPDUInvalidPacketTypeException e) {
            // Should never get here
            throw new InternalError("Internal Error: getType() returned an invalid packet type!");
        }
    }

    /**
     * Set the packet's unicast source address.
     *
     * @param src
     *            the unicast source address
     */
    public final void setSrc(int src) {
        Converting.write(src, buffer, SRC_POS);
    }

    /**
     * Retrieve the packet's unicast source address.
     *
     * @return the unicast source address
     */
    public final int getSrc() {
        return (Converting.readInt(buffer, SRC_POS));
    }

    /**
     * Set the packet's unicast destination address.
     *
     * @param dest
     *            the unicast destination address
     */
    public final void setDest(int dest) {
        Converting.write(dest, buffer, DEST_POS);
    }

    /**
     * Retrieve the packet's unicast destination address.
     *
     * @return the unicast destination address
     */
    public final int getDest() {
        return (Converting.readInt(buffer, DEST_POS));
    }

    /**
     * Set the packet's 32 bit flow ID.
     *
     * @param flow
     *            the packet's flow ID
     */
    public final void setFlow(int flow) {
        Converting.write(flow, buffer, FLOW_POS);
    }

    /**
     * Retrieve the packet's 32 bit flow ID.
     *
     * @return the packet's flow ID
     */
    public final int getFlow() {
        return (Converting.readInt(buffer, FLOW_POS));
    }

    /**
     * Set or reset the zero-latency packet option.
     *
     * @param zl
     *            Whether the Zero Latency option should be set.
     */
    public final void setZeroLatency(boolean zl) {
        int flags = Converting.readInt(buffer, FLAGS_POS);
        flags = zl ? (flags | FLAG_ZERO_LATENCY) : (flags & ~FLAG_ZERO_LATENCY);
        Converting.write(flags, buffer, FLAGS_POS);
    }

    /**
     * Read whether the Zero Latency option is set.
     *
     * @return whether the Zero Latency option is set.
     */
    public final boolean getZeroLatency() {
        return ((Converting.readInt(buffer, FLAGS_POS) & FLAG_ZERO_LATENCY) == FLAG_ZERO_LATENCY);
    }

    /**
     * Set or reset the packet synchronous option.
     *
     * @param sync
     *            whether the Synchronous option should be set.
     */
    public final void setSynchronous(boolean sync) {
        int flags = Converting.readInt(buffer, FLAGS_POS);
        flags = sync ? (flags | FLAG_SYNCHRONOUS) : (flags & ~FLAG_SYNCHRONOUS);
        Converting.write(flags, buffer, FLAGS_POS);
    }

    /**
     * Read whether the synchronous option is set.
     *
     * @return whether the Synchronous option is set.
     */
    public final boolean getSynchronous() {
        return ((Converting.readInt(buffer, FLAGS_POS) & FLAG_SYNCHRONOUS) == FLAG_SYNCHRONOUS);
    }

    /**
     * Set the packet's Hops-To-Live value.
     *
     * @param htl
     *            the Hops-To-Live value
     */
    public final void setHtl(short htl) {
        Converting.write((byte) htl, buffer, HTL_POS); // cast to byte for littleEndian
    }

    /**
     * Read the packet's Hops-To-Live value.
     *
     * @return the Hops-To-Live value
     */
    public final short getHtl() {
        return ((short) (0xFF & Converting.readByte(buffer, HTL_POS)));
        // bit-wise and with 0xFF performs unsigned widening conversion to
        // an int, prevents sign extension
    }

    /**
     * Set the packet's class.
     *
     * @param clazz
     *            the class of the packet: 1 - unicast fragmentation, 2 - unicast
     *            reliable packet, 3 - ...
     */
    public final void setClazz(short clazz) {
        Converting.write((byte) clazz, buffer, CLAZZ_POS); // cast to byte for littleEndian
    }

    /**
     * Read the packet's class.
     *
     * @return the class of the packet: 1 - unicast fragmentation, 2 - unicast
     *         reliable packet, 3 - ...
     */
    public final short getClazz() {
        return ((short) (0xFF & Converting.readByte(buffer, CLAZZ_POS)));
        // bit-wise and with 0xFF performs unsigned widening conversion to
        // an int, prevents sign extension
    }

    public final void setMulticastSubHeader(PDUPacketSubHeaderMulticast subHeader) {
        int flags = Converting.readInt(buffer, FLAGS_POS);
        // Passing null clears both the flag and the slot, so serialize and getWireSize stop
        // counting that subheader.
        flags = (subHeader != null) ? (flags | FLAG_MC_SUBHEADER_PRESENT) : (flags & ~FLAG_MC_SUBHEADER_PRESENT);
        Converting.write(flags, buffer, FLAGS_POS);
        subHeaders[SUBHEADER_MULTICAST_INDEX] = subHeader;
    }
    
    public final PDUPacketSubHeaderMulticast getMulticastSubHeader() {
        return ((PDUPacketSubHeaderMulticast) subHeaders[SUBHEADER_MULTICAST_INDEX]);
    }

    public final void setMultiConnectionSubHeader(PDUPacketSubHeaderMultiConnection subHeader) {
        int flags = Converting.readInt(buffer, FLAGS_POS);
        flags = (subHeader != null) ? (flags | FLAG_MCONN_SUBHEADER_PRESENT) : (flags & ~FLAG_MCONN_SUBHEADER_PRESENT);
        Converting.write(flags, buffer, FLAGS_POS);
        subHeaders[SUBHEADER_MULTICONN_INDEX] = subHeader;
    }
    
    public final PDUPacketSubHeaderMultiConnection getMultiConnectionSubHeader() {
        return ((PDUPacketSubHeaderMultiConnection) subHeaders[SUBHEADER_MULTICONN_INDEX]);
    }
    
    public final Object clone() {
        PDUPacketHeader packetHeader;
        
        try {
            packetHeader = (PDUPacketHeader) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Received CloneNotSupportedException " +
                                    "even when we implement Cloneable!");
        }
        
        // Replaces the shallow copy's shared buffer and array with deep copies.
        packetHeader.init(buffer, subHeaders);
        
        return (packetHeader);
    }

    public final String toString() {
        String objectStr = this.hashCode() + "";
        objectStr += ("[");   // open the packet
        objectStr += ("1"); // version
        objectStr += (",");   // separate fields
        objectStr += ("<" + PDUPacketHeader.unicastAddrToString(getSrc()) + ">"); // source
        objectStr += (",");   // separate fields
        objectStr += ("<" + PDUPacketHeader.unicastAddrToString(getDest()) + ">"); // destination
        objectStr += (",");   // separate fields
        objectStr += (getFlow()); // flow
        objectStr += (",");   // separate fields
        objectStr += ("<zl=" + getZeroLatency() + " sync=" + getSynchronous() + ">"); // <Zero Latency setting>
        objectStr += (",");   // separate fields
        objectStr += (getHtl()); // Hops to Live
        objectStr += (",");   // separate fields
        objectStr += (getClazz()); // Packet class
        objectStr += (",");   // separate fields
        objectStr += getTypeStr(); // DATA, etc.

        for (int i = 0; i < subHeaders.length; i++) {
            if (subHeaders[i] != null)
                objectStr += (" " + subHeaders[i]);
        }
        
        objectStr += ("]");   // close the header

        return (objectStr);
    }
}

/*
 * Models a wire packet as a header followed by a type-specific body, and converts packets to and
 * from byte streams and console prompts. A packet comes either straight from a subclass factory,
 * from a DataInputStream, or interactively from a PrintStream and BufferedReader. In the last two
 * cases the static create builds the header first and then dispatches on its type code to the
 * matching subclass. Subclasses supply the body half of each operation through the abstract hooks.
 * This class puts the header before the body in serialization, wire size and cloning. A
 * caller-supplied object can be attached to the packet; serialize does not write it.
 */
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;
import com.galletro.blackbird.io.IIOPacket;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
   Base class for all packet types.
**/
public abstract class PDUPacket
  extends
    PDUListElement
  implements
    Cloneable,
    IIOPacket
  {
  /**
     Whether packet types are verified on construction, from the package configuration.
  **/
  static final boolean checked = PDUConfig.getConfig().checked;
  /**
     The packet header.
  **/
  private PDUPacketHeader header;
  /**
     An arbitrary object associated with the packet.
  **/
  private Object object;

  /**
     Creates a packet with a new header of the given type.
  **/
  PDUPacket(short headerType)
    { header = PDUPacketHeader.create(headerType); }

  /**
     When a new packet is being constructed from a stream, then its
     header was already created and the type is assumed to be valid.
  **/
  PDUPacket(PDUPacketHeader header, DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException
    {
    // The header is set before deserializeBody runs. That hook executes inside this constructor,
    // before the subclass constructor's own statements and field initializers, so an initializer
    // on a subclass field would overwrite the value just read.
    this.header = header;
    deserializeBody(dis);
    }

  /**
     When a new packet is being constructed interactively, then its
     header was already created and the type is assumed to be valid.
  **/
  PDUPacket(PDUPacketHeader header, PrintStream out, BufferedReader in) throws
      IOException
    {
    this.header = header;
    // Same ordering as the stream constructor: the prompted body values land in subclass fields
    // before the subclass constructor body runs.
    deserializeBody(out, in);
    }

  /**
   * The hooks must agree with one another: serializeBody writes exactly getBodyWireSize() bytes
   * and deserializeBody reads back that same layout. If they disagree, the following bytes on the
   * stream are parsed as the wrong packet.
   */
  abstract void serializeBody(DataOutputStream dos) throws EIOException;
  abstract void deserializeBody(DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException;
  abstract void deserializeBody(PrintStream out, BufferedReader in) throws
      IOException;
  /**
   * Called by clone after the clone's header has been replaced, with the clone as its argument.
   */
  abstract void cloneBody(PDUPacket clone);
  abstract int getBodyWireSize();
  abstract String bodyToString();

  /**
   * Prompts for the header, then builds the body of the subclass its type names. An unrecognised
   * type raises EPDUInvalidPacketTypeException carrying the type that was asked for.
   */
  public static PDUPacket create(short type, PrintStream out, BufferedReader in) throws
      EPDUInvalidPacketTypeException,
      IOException
    {
    out.println(" ******** Header ********");
    PDUPacketHeader header = PDUPacketHeader.create(type, out, in);
    out.println(" ********* Body ********");
    switch (header.getType())
      {
      case 1:
        return PDUPacketNetworkConnectionPingRequest.create(header, out, in);
      case 2:
        return PDUPacketNetworkConnectionPingReply.create(header, out, in);
      case 3:
        return PDUPacketClientConnectRequest.create(header, out, in);
      case 4:
        return PDUPacketClientConnectReply.create(header, out, in);
      case 5:
        return PDUPacketBrokerConnectRequest.create(header, out, in);
      case 6:
        return PDUPacketBrokerConnectReply.create(header, out, in);
      case 7:
        return PDUPacketJoinRequest.create(header, out, in);
      case 8:
        return PDUPacketJoinReply.create(header, out, in);
      case 9:
        return PDUPacketLeaveRequest.create(header, out, in);
      case 10:
        return PDUPacketLeaveReply.create(header, out, in);
      case 11:
        return PDUPacketMultiConnectionAck.create(header, out, in);
      case 12:
        return PDUPacketMultiConnectionNack.create(header, out, in);
      case 13:
        return PDUPacketMultiConnectionSync.create(header, out, in);
      case 14:
        return PDUPacketMultiConnectionHandshakeRequest.create(header, out, in);
      case 15:
        return PDUPacketMultiConnectionHandshakeReply.create(header, out, in);
      case 255:
        return PDUPacketData.create(header, out, in);
      default:
        throw new EPDUInvalidPacketTypeException(type);
      }
    }

  /**
   * Reads one packet: the header, then the body of the subclass named by the header's type. Codes
   * 1 to 15 and 255 are accepted; any other value raises EIOException rather than
   * EPDUInvalidPacketTypeException.
   */
  public static PDUPacket create(DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException
    {
    PDUPacketHeader header = PDUPacketHeader.create(dis);
    switch (header.getType())
      {
      case 1:
        return PDUPacketNetworkConnectionPingRequest.create(header, dis);
      case 2:
        return PDUPacketNetworkConnectionPingReply.create(header, dis);
      case 3:
        return PDUPacketClientConnectRequest.create(header, dis);
      case 4:
        return PDUPacketClientConnectReply.create(header, dis);
      case 5:
        return PDUPacketBrokerConnectRequest.create(header, dis);
      case 6:
        return PDUPacketBrokerConnectReply.create(header, dis);
      case 7:
        return PDUPacketJoinRequest.create(header, dis);
      case 8:
        return PDUPacketJoinReply.create(header, dis);
      case 9:
        return PDUPacketLeaveRequest.create(header, dis);
      case 10:
        return PDUPacketLeaveReply.create(header, dis);
      case 11:
        return PDUPacketMultiConnectionAck.create(header, dis);
      case 12:
        return PDUPacketMultiConnectionNack.create(header, dis);
      case 13:
        return PDUPacketMultiConnectionSync.create(header, dis);
      case 14:
        return PDUPacketMultiConnectionHandshakeRequest.create(header, dis);
      case 15:
        return PDUPacketMultiConnectionHandshakeReply.create(header, dis);
      case 255:
        return PDUPacketData.create(header, dis);
      default:
        throw new EIOException("Invalid packet type [" + header.getType() + "]");
      }
    }

  public final void setHeader(PDUPacketHeader header)
    { this.header = header; }
	  
  public final PDUPacketHeader getHeader()
    { return header; }

  public final void setObject(Object object)
    { this.object = object; }

  public final Object getObject()
    { return object; }

  /**
   * Writes header bytes before body bytes, the order in which create(DataInputStream) reads them
   * back.
   */
  public final void serialize(DataOutputStream dos) throws EIOException
    {
    header.serialize(dos);
    serializeBody(dos);
    }

  /**
   * hashCode tells instances apart in the text, and each subclass renders its own body through
   * bodyToString.
   */
  public final String toString()
    {
    return "packet" + hashCode() + "<header=" + getHeader() + " body=" + bodyToString() + ">";
    }

  /**
   * Matches the byte count serialize produces, as long as each subclass's getBodyWireSize agrees
   * with its serializeBody.
   */
  public final int getWireSize()
    { return (header.getWireSize() + getBodyWireSize()); }
	  
  public final int getQod()
    {
    // Example: a header with both flags set gives 1 | 2 = 3, and one with neither gives 0.
    int result = 0;
    // bit 0: zero latency, bit 1: synchronous
    if (header.getZeroLatency()) result = result | 1;
    if (header.getSynchronous()) result = result | 2;
    return result;
    }

  /**
   * The number of bytes writeUTF produces for s, without its 2-byte length.
   */
  static int utfLength(String s)
    {
    // Sums the modified UTF-8 size per char: 1 byte for 0x0001 to 0x007F, 3 above 0x07FF, and 2
    // otherwise, which includes NUL (0x0000). Example: "aé€" gives 1 + 2 + 3 = 6.
    int n = 0;
    for (int i = 0; i < s.length(); i++)
      {
      char c = s.charAt(i);
      if (c >= 0x0001 && c <= 0x007F) n += 1;
      else if (c > 0x07FF) n += 3;
      else n += 2;
      }
    return n;
    }

  /**
     Clone a packet, including a copy of its header.
  **/
  public final Object clone()
    {
    // The header is then swapped for header.clone(), so the clone does not keep a reference to the
    // original's header object. The attached object is left as super.clone produced it.
    PDUPacket clone;
    try
      { clone = (PDUPacket) super.clone(); }
    catch (CloneNotSupportedException e)
      { throw new InternalError("Received CloneNotSupportedException even when we implement Cloneable!"); }
    // The header is replaced before cloneBody runs, so the body hook already sees the clone with
    // its own header.
    clone.setHeader((PDUPacketHeader) header.clone());
    cloneBody(clone);
    return clone;
    }
  }

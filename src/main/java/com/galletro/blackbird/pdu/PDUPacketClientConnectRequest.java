/*
 * Represents packet type 3, whose body carries a connection id string. The body is a 2-byte length
 * covering everything after it, followed by writeUTF's own 2-byte length and the id's modified
 * UTF-8 bytes. A null id is written as an empty string, so it reads back as "". Instances come
 * from create(String), a stream or prompts; the latter two confirm type 3 when checking is
 * enabled.
 */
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
   Sent by a client that wants to be connected under a given
   connection id.
**/
public final class PDUPacketClientConnectRequest
  extends
    PDUPacket
  {
  /**
   * Set by deserializeBody during the superclass constructor, so adding an initializer here would
   * overwrite the parsed id.
   */
  private String connectId;

  private PDUPacketClientConnectRequest(String connectId)
    {
    super((short) 3);
    this.setConnectId(connectId);
    }

  private PDUPacketClientConnectRequest(PDUPacketHeader header, DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException
    {
    super(header, dis);
    if (checked && header.getType() != 3) throw new InternalError("CLIENT CONNECT REQUEST packet being constructed from stream but header indicates otherwise");
    }

  private PDUPacketClientConnectRequest(PDUPacketHeader header, PrintStream out, BufferedReader in) throws
      IOException
    {
    super(header, out, in);
    if (checked && header.getType() != 3) throw new InternalError("CLIENT CONNECT REQUEST packet being constructed interactively but header indicates otherwise");
    }

  final void serializeBody(DataOutputStream dos) throws EIOException
    {
    try
      {
      // A null id is encoded as "", which getBodyWireSize also counts as zero UTF bytes, so the
      // sizes stay in agreement.
      String localId = (connectId == null) ? "" : connectId;
      // Example: the id "abc" gives a body size of 7, so 5 is written here, covering writeUTF's
      // 2-byte length plus 3 bytes.
      dos.writeShort(getBodyWireSize() - 2); // Don't count length field
      dos.writeUTF(localId);
      }
    catch (IOException e)
      { throw new EIOException(e.getMessage()); }
    }

  final void deserializeBody(DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException
    {
    try
      {
      // Both bytes of the outer length must be available before readShort.
      if (dis.available() < 2) throw new EIOInsufficientDataException();
      short len = dis.readShort();
      // len already includes readUTF's own length prefix, so this single check covers the whole
      // string. Example: len 5 requires 5 more bytes.
      if (dis.available() < len) throw new EIOInsufficientDataException(len - dis.available());
      this.setConnectId(dis.readUTF());
      }
    catch (IOException e)
      { throw new EIOException(e.getMessage()); }
    }

  /**
   * Reads the id from the console, with null as the final argument to the prompt helper.
   */
  final void deserializeBody(PrintStream out, BufferedReader in) throws
      IOException
    { this.setConnectId(SysInteractive.ask("Connecting client connection id", out, in, null)); }

  /**
   * The id is an immutable String, so a clone that shares it needs no separate copy.
   */
  final void cloneBody(PDUPacket clone)
    {  }

  // Two 2-byte length fields plus the id's modified UTF-8 bytes
  final int getBodyWireSize()
    { return (4 + ((connectId == null) ? 0 : utfLength(connectId))); }

  final String bodyToString()
    { return "[" + this.getConnectId() + "]"; }

  public static PDUPacketClientConnectRequest create(String connectId)
    { return new PDUPacketClientConnectRequest(connectId); }

  static PDUPacketClientConnectRequest create(PDUPacketHeader header, DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException
    { return new PDUPacketClientConnectRequest(header, dis); }

  static PDUPacketClientConnectRequest create(PDUPacketHeader header, PrintStream out, BufferedReader in) throws
      IOException
    { return new PDUPacketClientConnectRequest(header, out, in); }

  public final void setConnectId(String connectId)
    { this.connectId = connectId; }
	
  public final String getConnectId()
    { return connectId; }
  }

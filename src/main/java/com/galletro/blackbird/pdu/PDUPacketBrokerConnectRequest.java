/*
 * Represents packet type 5, whose body is the connecting broker's unicast address as one 4-byte
 * int. Instances come from create(int), from a stream after PDUPacket.create has read the header,
 * or from console prompts. The stream and prompt paths verify the header type after the body is
 * built, and only when checking is enabled.
 */
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
   Sent to a broker to request a broker connection.
   Carries the unicast address of the connecting broker.
**/
public final class PDUPacketBrokerConnectRequest
  extends
    PDUPacket
  {
  /**
   * Must not gain an initializer: deserializeBody sets it during the superclass constructor, and a
   * later initializer would discard the parsed address.
   */
  private int addr;

  private final static int BODY_WIRE_SIZE = 4;

  private PDUPacketBrokerConnectRequest(int addr)
    {
    super((short) 5);
    this.setAddr(addr);
    }

  private PDUPacketBrokerConnectRequest(PDUPacketHeader header, DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException
    {
    super(header, dis);
    // The body has already been consumed at this point, so a wrong header type surfaces as
    // InternalError rather than as a stream error.
    if (checked && header.getType() != 5) throw new InternalError("BROKER CONNECT REQUEST packet being constructed from stream but header indicates otherwise");
    }

  private PDUPacketBrokerConnectRequest(PDUPacketHeader header, PrintStream out, BufferedReader in) throws
      IOException
    {
    super(header, out, in);
    if (checked && header.getType() != 5) throw new InternalError("BROKER CONNECT REQUEST packet being constructed interactively but header indicates otherwise");
    }

  final void serializeBody(DataOutputStream dos) throws EIOException
    {
    try
      { dos.writeInt(addr); }
    catch (IOException e)
      { throw new EIOException(e.getMessage()); }
    }

  final void deserializeBody(DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException
    {
    try
      {
      // Requires all 4 body bytes up front. If only 2 are available, the exception reports a
      // shortfall of 2 and the stream is left unread.
      if (dis.available() < getBodyWireSize()) throw new EIOInsufficientDataException(getBodyWireSize() - dis.available());
      this.setAddr(dis.readInt());
      }
    catch (IOException e)
      { throw new EIOException(e.getMessage()); }
    }

  final void deserializeBody(PrintStream out, BufferedReader in) throws
      IOException
    { this.setAddr(PDUPacketHeader.askUnicastAddr("Connecting broker unicast address", out, in, 0)); }

  /**
   * Nothing to add: the only body state is a primitive int.
   */
  final void cloneBody(PDUPacket clone)
    {  }

  final int getBodyWireSize()
    { return BODY_WIRE_SIZE; }

  final String bodyToString()
    { return "[" + this.getAddr() + "]"; }

  public static PDUPacketBrokerConnectRequest create(int addr)
    { return new PDUPacketBrokerConnectRequest(addr); }

  static PDUPacketBrokerConnectRequest create(PDUPacketHeader header, DataInputStream dis) throws
      EIOInsufficientDataException,
      EIOException
    { return new PDUPacketBrokerConnectRequest(header, dis); }

  static PDUPacketBrokerConnectRequest create(PDUPacketHeader header, PrintStream out, BufferedReader in) throws
      IOException
    { return new PDUPacketBrokerConnectRequest(header, out, in); }

  public final void setAddr(int addr)
    { this.addr = addr; }
	
  public final int getAddr()
    { return addr; }
  }

/*
 * Represents a ping reply packet, type 2, whose body is a single 4-byte int sequence number. It
 * can be built from a number, read from a stream after its header, or filled in from interactive
 * prompts. serializeBody writes the same 4 bytes that deserializeBody reads back.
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

public final class PDUPacketNetworkConnectionPingReply extends PDUPacket {

  // Constants
  private static final int BODY_WIRE_SIZE = 4;

  // Data members
  private int sno;

  private PDUPacketNetworkConnectionPingReply(int sno) {
    // Type 2 is the code the ping packet manager's isPingReply tests for.
    super((short) 2);
    setSno(sno);
  }

  private PDUPacketNetworkConnectionPingReply(
    PDUPacketHeader header,
    DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {

    super(header, stream);

    // A header of another type raises InternalError only when the inherited checked flag is set.
    if (checked && header.getType() != 2) {
      throw
        new InternalError(
          "NWCONN PING REPLY packet being constructed from stream but header indicates otherwise");
    }

  }

  private PDUPacketNetworkConnectionPingReply(
    PDUPacketHeader header,
    PrintStream out,
    BufferedReader in)
    throws IOException {

    super(header, out, in);

    if (checked && header.getType() != 2) {
      throw
        new InternalError(
          "NWCONN PING REPLY packet being constructed interactively but header indicates otherwise");
    }

  }

  final void serializeBody(DataOutputStream stream)
    throws EIOException {

    try {
      stream.writeInt(sno);
    }
    catch (IOException x) {
      throw new EIOException(x.getMessage());
    }
  }

  final void deserializeBody(DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {

    try {

      // Refuses to read unless all 4 body bytes are present; for example, with 1 byte available
      // the exception reports 3 missing.
      if (stream.available() < getBodyWireSize()) {
        throw
          new EIOInsufficientDataException(getBodyWireSize() - stream.available());
      }

      setSno(stream.readInt());
    }
    catch (IOException x) {
      throw new EIOException(x.getMessage());
    }
  }

  final void deserializeBody(PrintStream out, BufferedReader in)
    throws IOException {
    // The answer is cast to int and not range-checked, so zero and negative numbers are accepted
    // here.
    setSno((int) SysInteractive.ask("Sequence Number", out, in, 0));
  }

  /**
   * Copies nothing into the clone, so this method does not carry sno over.
   */
  final void cloneBody(PDUPacket packet) {
  }

  final int getBodyWireSize() {
    return BODY_WIRE_SIZE;
  }

  final String bodyToString() {
    // For example, sno 5 prints as [5].
    return "[" + getSno() + "]";
  }

  public static PDUPacketNetworkConnectionPingReply create(int sno) {
    return new PDUPacketNetworkConnectionPingReply(sno);
  }

  static PDUPacketNetworkConnectionPingReply create(
    PDUPacketHeader header,
    DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {
    return new PDUPacketNetworkConnectionPingReply(header, stream);
  }

  static PDUPacketNetworkConnectionPingReply create(
    PDUPacketHeader header,
    PrintStream out,
    BufferedReader in)
    throws IOException {

    return new
      PDUPacketNetworkConnectionPingReply(header, out, in);
  }

  public final void setSno(int sno) {
    this.sno = sno;
  }

  public final int getSno() {
    return sno;
  }

}

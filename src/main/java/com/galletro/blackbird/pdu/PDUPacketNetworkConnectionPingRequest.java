/*
 * Represents a ping request packet, type 1, whose body holds only a 4-byte int sequence number.
 * The packet is created from a number, parsed from a stream that follows its header, or filled in
 * from interactive prompts. The 4 bytes that serializeBody writes are the ones deserializeBody
 * expects.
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

public final class PDUPacketNetworkConnectionPingRequest extends PDUPacket {

  // Constants
  private static final int BODY_WIRE_SIZE = 4;

  // Data members
  private int sno;

  private PDUPacketNetworkConnectionPingRequest(int sno) {
    // Type 1 is the code the ping packet manager's isPingRequest tests for.
    super((short) 1);
    setSno(sno);
  }

  private PDUPacketNetworkConnectionPingRequest(
    PDUPacketHeader header,
    DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {

    super(header, stream);

    // A header of another type raises InternalError only when the inherited checked flag is set.
    if (checked && header.getType() != 1) {
      throw
        new InternalError(
          "NWCONN PING REQUEST packet being constructed from stream but header indicates otherwise");
    }

  }

  private PDUPacketNetworkConnectionPingRequest(
    PDUPacketHeader header,
    PrintStream out,
    BufferedReader in)
    throws IOException {

    super(header, out, in);

    if (checked && header.getType() != 1) {
      throw
        new InternalError(
          "NWCONN PING REQUEST packet being constructed interactively but header indicates otherwise");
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

      // Reads nothing until all 4 body bytes are present; for example, 2 available bytes make the
      // exception report 2 missing.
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
    // The answer is cast to int with no range check, so any value, including zero or a negative
    // one, is accepted.
    setSno((int) SysInteractive.ask("Sequence Number", out, in, 0));
  }

  /**
   * Copies nothing into the clone, so this method does not transfer sno.
   */
  final void cloneBody(PDUPacket packet) {
  }

  final int getBodyWireSize() {
    return BODY_WIRE_SIZE;
  }

  final String bodyToString() {
    // For example, sno 12 prints as [12].
    return "[" + getSno() + "]";
  }

  public static PDUPacketNetworkConnectionPingRequest create(int sno) {
    return new PDUPacketNetworkConnectionPingRequest(sno);
  }

  static PDUPacketNetworkConnectionPingRequest create(
    PDUPacketHeader header,
    DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {
    return new PDUPacketNetworkConnectionPingRequest(header, stream);
  }

  static PDUPacketNetworkConnectionPingRequest create(
    PDUPacketHeader header,
    PrintStream out,
    BufferedReader in)
    throws IOException {
    return
      new PDUPacketNetworkConnectionPingRequest(header, out, in);
  }

  public final void setSno(int sno) {
    this.sno = sno;
  }

  public final int getSno() {
    return sno;
  }

}

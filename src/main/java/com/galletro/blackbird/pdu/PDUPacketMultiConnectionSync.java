/*
 * Carries one flow id and one sequence number for each of count flows, in a packet of type 13. On
 * the wire the body is an int count followed by a pair of longs per flow. Its size, 4 + 16 *
 * count, is computed on demand rather than cached. Every path that fills the body ends in setBody,
 * which only stores the three fields: create, stream parsing, interactive prompts and cloning.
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

public final class PDUPacketMultiConnectionSync extends PDUPacket {
  private int count;
  private long[] flowIds;
  private long[] snos;

  private PDUPacketMultiConnectionSync(
    int count,
    long[] flowIds,
    long[] snos) {
    // Type 13 matches the code the packet manager's isSync tests for.
    super((short) 13);
    setBody(count, flowIds, snos);
  }

  private PDUPacketMultiConnectionSync(
    PDUPacketHeader header,
    DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {

    super(header, stream);

    // The inherited checked flag decides whether a header of another type raises InternalError.
    if (checked && header.getType() != 13) {
      throw
        new InternalError(
          "MCONN SYNC packet being constructed from stream but header indicates otherwise");
    }

  }

  private PDUPacketMultiConnectionSync(
    PDUPacketHeader header,
    PrintStream out,
    BufferedReader in)
    throws IOException {
    super(header, out, in);
    if (checked && header.getType() != 13) {
      throw
        new InternalError(
          "MCONN SYNC packet being constructed interactively but header indicates otherwise");
    }

  }

  final void serializeBody(DataOutputStream stream)
    throws EIOException {
    try {
      // write out count
      stream.writeInt(count);
      for (int i = 0; i < count; i++) {
        // write out flowId
        stream.writeLong(flowIds[i]);
        // write out sno
        stream.writeLong(snos[i]);
      }
    }
    catch (IOException x) {
      throw new EIOException(x.getMessage());
    }
  }

  final void deserializeBody(DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {
    try {

      // Extract count from stream
      if (stream.available() < 4) {
        throw new EIOInsufficientDataException(4 - stream.available());
      }
      int c = stream.readInt();
      // The upper bound keeps c * 16 within int range; for example, a count of 200000000 would
      // overflow the byte total, so it is rejected.
      if (c < 0 || c > Integer.MAX_VALUE / 16) {
        throw new EIOException("Invalid MCONN SYNC flow count: " + c);
      }

      // Ensure we have c * 16
      int n = c * 16;
      if (stream.available() < n) {
        throw
          new EIOInsufficientDataException(n - stream.available());
      }

      // Create new arrays
      long[] fids = new long[c];
      long[] snos = new long[c];

      // Extract c fids and snos from stream
      for (int i = 0; i < c; i++) {
        fids[i] = stream.readLong();
        snos[i] = stream.readLong();
      }

      // Set the body
      setBody(c, fids, snos);
    }
    catch (IOException x) {
      throw new EIOException(x.getMessage());
    }
  }

  final void deserializeBody(PrintStream out, BufferedReader in)
    throws IOException {

    // Ask for count
    int c = 0;
    do {
      // Asks again until the answer is non-negative.
      c = (int) SysInteractive.ask("Flow count", out, in, 0);
    }
    while (c < 0);

    // Create new arrays
    long[] fids = new long[c];
    long[] snos = new long[c];

    // Ask for c fids and snos
    for (int i = 0; i < c; i++) {
      do {
        // The answer is cast to int before it is stored, so ids and sequence numbers entered here
        // stay in int range.
        fids[i] = (int) SysInteractive.ask("Id for flow #" + (i + 1), out, in, i + 1);
      }
      while (fids[i] < 0);
      do {
        // Sequence numbers must be above zero, whereas flow ids may be zero.
        snos[i] = (int) SysInteractive.ask("Sync sno for flow #" + (i + 1), out, in, 1);
      }
      while (snos[i] <= 0);
    }

    // Set the body
    setBody(c, fids, snos);

  }

  /**
   * Passes fresh copies of both arrays, so the clone and this packet share no arrays. The target
   * must be a PDUPacketMultiConnectionSync, or the cast throws ClassCastException.
   */
  final void cloneBody(PDUPacket packet) {
    // Clone the arrays
    long[] fids = new long[count];
    System.arraycopy(flowIds, 0, fids, 0, count);
    long[] snos = new long[count];
    System.arraycopy(this.snos, 0, snos, 0, count);
    // Set cloned data
    ((PDUPacketMultiConnectionSync) packet).setBody(count, fids, snos);
  }

  final int getBodyWireSize() {
    // For example, two flows give 4 + 2 * 16 = 36 bytes.
    return 4 + (count * 8 * 2);
  }

  final String bodyToString() {
    String s = "[" + count;
    for (int i = 0; i < count; i++) {
      // Two flows print as, for example, [2 {5,10} {6,11}].
      s += (" {" + flowIds[i] + "," + snos[i] + "}");
    }
    return s + "]";
  }

  public static PDUPacketMultiConnectionSync create(
    int count,
    long[] flowIds,
    long[] snos) {

    return
      new PDUPacketMultiConnectionSync(count, flowIds, snos);
  }

  static PDUPacketMultiConnectionSync create(
    PDUPacketHeader header,
    DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {

    return
      new PDUPacketMultiConnectionSync(header, stream);
  }

  static PDUPacketMultiConnectionSync create(
    PDUPacketHeader header,
    PrintStream out,
    BufferedReader in)
    throws IOException {

    return
      new PDUPacketMultiConnectionSync(header, out, in);
  }

  /**
   * Stores the caller's arrays without copying. Both must hold at least count entries, and
   * flowIds[i] pairs with snos[i].
   */
  public final void setBody(int count, long[] flowIds, long[] snos) {
    this.count = count;
    this.flowIds = flowIds;
    this.snos = snos;
  }

  public final int getCount() {
    return count;
  }

  public final long[] getFlowIds() {
    return flowIds;
  }

  public final long[] getSnos() {
    return snos;
  }

}

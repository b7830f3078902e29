/*
 * Builds, parses and prints the body of a packet of type 12, which lists a flow id and an array of
 * sequence numbers for each of count flows. On the wire the body is an int byte size, then an int
 * count, then for each flow a long id, an int length and that many longs. Every path that fills
 * the body ends in setBody: create, stream parsing, interactive prompts and cloning. setBody
 * stores the three fields and computes wireSize, and serializeBody and getBodyWireSize both rely
 * on that cached size.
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

public final class PDUPacketMultiConnectionNack extends PDUPacket {
  private int count;
  private long[] flowIds;
  private Object[] snoSets; // each element is a long[]

  /**
   * Body length in bytes, counting its own 4-byte field; only setBody assigns it, apart from the
   * provisional value read during parsing.
   */
  private int wireSize;

  private PDUPacketMultiConnectionNack(
    int count,
    long[] flowIds,
    Object[] snoSets) {
    // Type code 12 is the value the other constructors check and the value the packet manager's
    // isNack tests for.
    super((short) 12);
    setBody(count, flowIds, snoSets);
  }

  private PDUPacketMultiConnectionNack(
    PDUPacketHeader header,
    DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {

    super(header, stream);

    // A header of another type raises InternalError only when the inherited checked flag is set.
    if (checked && header.getType() != 12) {
      throw
        new InternalError(
          "MCONN NACK packet being constructed from stream but header indicates otherwise");
    }

  }

  private PDUPacketMultiConnectionNack(
    PDUPacketHeader header,
    PrintStream out,
    BufferedReader in)
    throws IOException {
    super(header, out, in);
    if (checked && header.getType() != 12) {
      throw
        new InternalError(
          "MCONN NACK packet being constructed interactively but header indicates otherwise");
    }

  }

  final void serializeBody(DataOutputStream stream)
    throws EIOException {
    try {
      // write out wireSize
      stream.writeInt(wireSize);
      // write out count
      stream.writeInt(count);
      for (int i = 0; i < count; i++) {
        // write out flowId
        stream.writeLong(flowIds[i]);
        // write out length of long[]
        long[] snoSet = (long[]) snoSets[i];
        stream.writeInt(snoSet.length);
        // write out long[]
        for (int j = 0; j < snoSet.length; j++) {
          stream.writeLong(snoSet[j]);
        }
      }
    }
    catch (IOException x) {
      throw new EIOException(x.getMessage());
    }
  }

  final void deserializeBody(DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {
    try {

      // Extract wireSize from stream
      if (stream.available() < 4) {
        throw new EIOInsufficientDataException(4 - stream.available());
      }
      // This value only gates the availability check below, because setBody later recomputes
      // wireSize from the arrays actually read.
      wireSize = stream.readInt();

      // Ensure we have wireSize - 4 available bytes
      if (stream.available() < (wireSize - 4)) {
        throw
          new EIOInsufficientDataException(wireSize - stream.available());
      }

      // Extract count from stream
      int c = stream.readInt();
      // Each flow takes at least 12 bytes, 8 for its id and 4 for its length, so a count above
      // available/12 cannot be satisfied. Rejecting it also keeps a bad count from sizing a huge
      // array.
      if (c < 0 || c > stream.available() / 12) {
        throw new EIOException("Invalid MCONN NACK flow count: " + c);
      }

      // Create new arrays
      long[] fids = new long[c];
      Object[] snoSets = new Object[c];

      // Extract c fids and Object[]s from stream
      for (int i = 0; i < c; i++) {
        fids[i] = stream.readLong();
        int len = stream.readInt();
        // Each sequence number is 8 bytes, so len is bounded by the bytes left; for example, 20
        // available bytes allow at most 2.
        if (len < 0 || len > stream.available() / 8) {
          throw new EIOException("Invalid MCONN NACK sno count: " + len);
        }
        long[] set = new long[len];
        for (int j = 0; j < set.length; j++) {
          set[j] = stream.readLong();
        }
        snoSets[i] = set;
      }

      // Set the body
      setBody(c, fids, snoSets);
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
    Object[] snoSets = new Object[c];

    // Ask for c fids and their sno sets
    for (int i = 0; i < c; i++) {

      do {
        // The answer is cast to int before it is stored, so ids and sequence numbers entered here
        // stay within int range even though they are held as longs.
        fids[i] = (int) SysInteractive.ask("Id for flow #" + (i + 1), out, in, i + 1);
      }
      while (fids[i] < 0);

      int len = 0;
      do {
        len = (int) SysInteractive.ask("Num snos for flow #" + (i + 1), out, in, 1);
      }
      while (len < 0);

      long[] set = new long[len];
      for (int j = 0; j < set.length; j++) {
        do {
          // Sequence numbers must be above zero, whereas flow ids may be zero.
          set[j] = (int) SysInteractive.ask("Nack sno #" + (j + 1), out, in, 0);
        }
        while (set[j] <= 0);
      }
      snoSets[i] = set;
    }
    // Set the body
    setBody(c, fids, snoSets);

  }

  /**
   * Gives the target fresh copies of flowIds and of every inner long[], so neither packet can
   * change the other's data. The target must be a PDUPacketMultiConnectionNack, or the cast throws
   * ClassCastException.
   */
  final void cloneBody(PDUPacket packet) {
    // Clone the arrays
    long[] fids = new long[count];
    System.arraycopy(flowIds, 0, fids, 0, count);

    Object[] snoSets = new Object[count];
    for (int i = 0; i < count; i++) {
      long[] src = (long[]) this.snoSets[i];
      long[] dst = new long[src.length];
      System.arraycopy(src, 0, dst, 0, dst.length);
      snoSets[i] = dst;
    }
    // Set cloned data
    ((PDUPacketMultiConnectionNack) packet).setBody(count, fids, snoSets);
  }

  final int getBodyWireSize() {
    return wireSize;
  }

  final String bodyToString() {
    // Produces [wireSize,count {id <sno,...>}...]; for example, one flow 7 with sequence numbers 3
    // and 4 prints [36,1 {7 <3,4>}].
    String s = "[" + wireSize;
    s += ",";
    s += count;
    for (int i = 0; i < count; i++) {
      s += (" {" + flowIds[i]);
      long[] snos = (long[]) snoSets[i];
      s += (" <");
      for (int j = 0; j < snos.length; j++) {
        s += snos[j];
        if (j != snos.length - 1) {
          s += ",";
        }
      }
      s += ">";
      s += "}";
    }
    return s + "]";
  }

  public static PDUPacketMultiConnectionNack create(
    int count,
    long[] flowIds,
    Object[] snoSets) {

    return
      new PDUPacketMultiConnectionNack(count, flowIds, snoSets);
  }

  static PDUPacketMultiConnectionNack create(
    PDUPacketHeader header,
    DataInputStream stream)
    throws EIOInsufficientDataException, EIOException {

    return
      new PDUPacketMultiConnectionNack(header, stream);
  }

  static PDUPacketMultiConnectionNack create(
    PDUPacketHeader header,
    PrintStream out,
    BufferedReader in)
    throws IOException {

    return
      new PDUPacketMultiConnectionNack(header, out, in);
  }

  /**
   * Keeps the caller's arrays rather than copies. Each snoSets element must be a long[], and both
   * arrays must hold at least count entries. The size is 8 for wireSize and count, plus 12 per
   * flow and 8 per sequence number; for example, flows with 1 and 3 numbers give 8 + 16 + (4 + 8)
   * + (4 + 24) = 64. Changing the arrays later leaves wireSize as computed here.
   */
  public final void setBody(
    int count,
    long[] flowIds,
    Object[] snoSets) {

    this.count = count;
    this.flowIds = flowIds;
    this.snoSets = snoSets;
    wireSize = 8;
    wireSize += 8 * count;
    for (int i = 0; i < count; i++) {
      wireSize += 4;
      wireSize += (8 * ((long[]) snoSets[i]).length);
    }
  }

  public final int getCount() {
    return count;
  }

  /**
   * Returns the stored array itself, so changes made through it reach the packet.
   */
  public final long[] getFlowIds() {
    return flowIds;
  }

  public final Object[] getSnoSets() {
    return snoSets;
  }

}

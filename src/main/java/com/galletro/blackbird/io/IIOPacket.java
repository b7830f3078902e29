/*
 * Packet contract: size on the wire, a QOD value using the bit constants below, and public clone.
 */
package com.galletro.blackbird.io;

public interface IIOPacket
extends Cloneable
{
    /** Low latency */
    public final static int QOD_ZERO_LATENCY = 1;

    /** Synchronous */
    public final static int QOD_SYNCHRONOUS = 2;

    public int getWireSize();
    public int getQod();
    public Object clone();
}

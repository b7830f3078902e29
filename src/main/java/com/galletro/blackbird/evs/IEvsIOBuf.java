/*
 * Byte buffer contract with a position, limit, size and mark. The mutators return the buffer
 * itself, so calls can be chained.
 */
package com.galletro.blackbird.evs;

public interface IEvsIOBuf
{
  int write(byte[] b, int off, int len);
  int read(byte[] b, int off, int len);
  IEvsIOBuf setPos(int n);
  IEvsIOBuf setLimit(int n);
  IEvsIOBuf setSize(int n);
  int getPos();
  int getLimit();
  int getSize();
  IEvsIOBuf mark();
  IEvsIOBuf reset();
  IEvsIOBuf flip();
  IEvsIOBuf rewind();
  IEvsIOBuf rewindMark();
  IEvsIOBuf compact();
  IEvsIOBuf compact(IEvsIOBuf dst);
}

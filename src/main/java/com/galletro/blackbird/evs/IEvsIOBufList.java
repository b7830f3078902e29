/*
 * Ordered list of I/O buffers, walked by asking for the neighbour of a given buffer.
 */
package com.galletro.blackbird.evs;

public interface IEvsIOBufList
{
  void append(IEvsIOBuf buffer);
  int getSize();
  IEvsIOBuf getNext(IEvsIOBuf buffer);
  IEvsIOBuf getPrevious(IEvsIOBuf buffer);
  void remove(IEvsIOBuf buffer);
}

/*
 * Network port contract for passive or active ports. Connect, accept, read and write are each
 * posted with a dispatcher, priority, handler, data object and flags. Each has a matching cancel
 * that is declared to fail when nothing is pending.
 */
package com.galletro.blackbird.evs;

public interface IEvsNetworkPort
extends IEvsPort
{
  //
  // Statistics methods
  //

  IEvsNetworkPortStatistics getStatistics();

  //
  // Network port methods
  //

  static final int PORT_TYPE_PASSIVE = 0;
  static final int PORT_TYPE_ACTIVE = 1;

  /**
   * These are bit flags for the ioFlags argument, so they can be OR-ed together; for example 1 | 2
   * = 3 sets both.
   */
  static final int IOFLAG_IMMEDIATE_DISPATCH = 1;
  static final int IOFLAG_NO_ASYNC = 2;

  int getNetworkPortType();

  /**
   * Connect, accept and read posts declare EEvsIOPendingException, whose message says an operation
   * is still pending.
   */
  void connectPost(IEvsDispatcher dispatcher, byte priority,
                   IEvsPortEventHandler eventHandler,
                   Object eventData, int ioFlags)
    throws EEvsIOPendingException, EEvsIOException;

  void connectCancel()
    throws EEvsIONotPendingException;

  void acceptPost(IEvsDispatcher dispatcher, byte priority,
                  IEvsPortEventHandler eventHandler,
                  Object eventData, int ioFlags)
    throws EEvsIOPendingException, EEvsIOException;

  void acceptCancel()
    throws EEvsIONotPendingException;

  void readPost(IEvsIOBuf buffer, IEvsDispatcher dispatcher,
                byte priority, IEvsPortEventHandler eventHandler,
                Object eventData, int ioFlags)
    throws EEvsIOPendingException, EEvsIOException;

  void readCancel(IEvsIOBuf buffer)
    throws EEvsIONotPendingException;

  /**
   * Unlike the other posts, writePost declares EEvsIOWouldAsyncException. That exception covers a
   * write that would need to finish in the background although this was prohibited.
   */
  void writePost(IEvsIOBufList bufList, IEvsDispatcher dispatcher,
                 byte priority, IEvsPortEventHandler eventHandler,
                 Object eventData, int ioFlags)
    throws EEvsIOWouldAsyncException, EEvsIOException;

  void writeCancel(IEvsIOBufList bufList)
    throws EEvsIONotPendingException;

  /**
   * Closing declares EEvsIOPendingException, so it can refuse while an operation is outstanding.
   */
  void close()
    throws EEvsIOPendingException, EEvsIOException;
}

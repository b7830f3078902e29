/*
 * Contract for a dispatcher that a thread acquires and then drives with timed dispatch calls.
 * Dispatch and close are declared to fail for a non-owner thread.
 */
package com.galletro.blackbird.evs;

public interface IEvsDispatcher
{
  boolean isHot();
  boolean isThreaded();
  Thread getOwner();
  IEvsDispatcherStatistics getStatistics();
  void setAttachment(Object obj);
  Object getAttachment();
  void acquire()
    throws EEvsObjectHotException, EEvsObjectBusyException;
  void dispatch(int timeout)
    throws EEvsTimeoutException, EEvsNotOwnerException;
  void close()
    throws EEvsNotOwnerException, EEvsIOException;
}

/*
 * Reports the outcome of a data transfer on a network port: a status, a byte count and the data
 * object involved, alongside the type, handler and user data kept by EvsPortEvent. It is always
 * created as a USER-class event. Status and count have package-only setters, so code in this
 * package fills them before a handler reads them through the public getters.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.IEvsNetworkPortDataEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;

final class EvsNetworkPortDataEvent extends EvsPortEvent implements IEvsNetworkPortDataEvent {

    /**
     * Stays null until setStatus is called; bytesTransferred likewise reads 0 until set.
     */
    private EEvsIOException status;
    private int bytesTransferred;
    /**
     * Kept apart from the data argument passed to EvsPortEvent: getDataObject returns this,
     * getData returns that.
     */
    private Object object;

    private EvsNetworkPortDataEvent(int type, EvsPort sink, EvsDispatcher source, byte priority, Object object, IEvsPortEventHandler handler,
            Object data) {
        super(EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_USER, type, sink, source, priority, handler, data);
        this.object = object;
    }

    static EvsNetworkPortDataEvent create(int type, EvsPort sink, EvsDispatcher source, byte priority, Object object, IEvsPortEventHandler handler,
            Object data) {
        EvsNetworkPortDataEvent evt;
        evt = new EvsNetworkPortDataEvent(type, sink, source, priority, object, handler, data);
        return evt;
    }

    final void setStatus(EEvsIOException sc) {
        this.status = sc;
    }

    final void setBytesTransferred(int bytes) {
        this.bytesTransferred = bytes;
    }

    public final EEvsIOException getStatus() {
        return status;
    }

    public final int getBytesTransferred() {
        return bytesTransferred;
    }

    public final Object getDataObject() {
        return object;
    }
}

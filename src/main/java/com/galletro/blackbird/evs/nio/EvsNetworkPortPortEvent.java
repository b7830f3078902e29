/*
 * Carries a status and an IEvsNetworkPort alongside the type, handler and data kept by
 * EvsPortEvent, and is always created as a USER-class event. Both fields stay null until package
 * code sets them with setStatus and setNetworkPort.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsNetworkPortPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;

final class EvsNetworkPortPortEvent extends EvsPortEvent implements IEvsNetworkPortPortEvent {

    private EEvsIOException status;
    /**
     * Distinct from the sink returned by getPort: getNetworkPort returns whatever port package
     * code stored here.
     */
    private IEvsNetworkPort port;

    private EvsNetworkPortPortEvent(int type, EvsPort sink, EvsDispatcher source, byte priority, IEvsPortEventHandler handler, Object data) {
        super(EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_USER, type, sink, source, priority, handler, data);
    }

    static EvsNetworkPortPortEvent create(int type, EvsPort sink, EvsDispatcher source, byte priority, IEvsPortEventHandler handler, Object data) {
        return new EvsNetworkPortPortEvent(type, sink, source, priority, handler, data);
    }

    final void setStatus(EEvsIOException sc) {
        this.status = sc;
    }

    final void setNetworkPort(IEvsNetworkPort port) {
        this.port = port;
    }

    public final EEvsIOException getStatus() {
        return status;
    }

    public final IEvsNetworkPort getNetworkPort() {
        return port;
    }
}

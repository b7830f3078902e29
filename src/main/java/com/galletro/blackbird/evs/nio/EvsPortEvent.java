/*
 * Adds a type, user data and a handler to a dispatcher event and exposes it publicly, with the
 * sink reported as the port and the source as the dispatcher. EvsPort.dispatch calls the stored
 * handler only if it is non-null.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPort;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;

abstract class EvsPortEvent extends EvsDispatcherEvent implements IEvsPortEvent {

    private int type;
    private Object data;
    private IEvsPortEventHandler eventHandler;

    EvsPortEvent(int clazz, int type, EvsPort sink, EvsDispatcher source, byte priority, IEvsPortEventHandler eventHandler, Object data) {
        super(clazz, source, sink, priority);
        this.type = type;
        this.eventHandler = eventHandler;
        this.data = data;
    }

    final IEvsPortEventHandler getEventHandler() {
        return eventHandler;
    }

    // Public interface
    public final int getType() {
        return type;
    }

    public final Object getData() {
        return data;
    }

    public final IEvsPort getPort() {
        return super.getSink();
    }

    public final IEvsDispatcher getDispatcher() {
        return super.getSource();
    }

    /**
     * Widens the package-level getPriority to a public final method for IEvsPortEvent callers.
     */
    @Override
    public final byte getPriority() {
        return super.getPriority();
    }
}

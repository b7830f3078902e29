/*
 * Base for dispatcher endpoints: each port has a type and a heat level counting operations in
 * progress, and receives EvsDispatcherEvents through handleEvent. A port is hot while the count is
 * above zero, so every setHot needs a matching setCold.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsPort;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.sys.SysAtomicInteger;

abstract class EvsPort extends EvsObject implements IEvsPort {

    private int type;
    private SysAtomicInteger heatLevel;

    EvsPort(int type, boolean threaded) {
        super(threaded);
        this.type = type;
        this.heatLevel = SysAtomicInteger.create(threaded, 0);
    }

    final void setHot() {
        heatLevel.increment();
    }

    final void setCold() {
        // With checks on, a decrement from zero throws instead of making the count negative.
        if (checked && heatLevel.value == 0) {
            throw new InternalError("Internal error - "
                    + "Heat level being set to negative");
        }
        heatLevel.decrement();
    }

    final void dispatch(EvsPortEvent evt) {
        if (evt.getEventHandler() != null) {
            evt.getEventHandler().handleEvent(evt);
        }
    }

    final void setColdAndDispatch(EvsPortEvent evt) {
        IEvsPortEventHandler eh = evt.getEventHandler();

        // Lowered before the handler runs, so isHot inside the handler already excludes this
        // completed operation.
        setCold();

        if (eh != null) {
            eh.handleEvent(evt);
        }
    }

    abstract void handleEvent(EvsDispatcherEvent evt);

    // Public interface

    public final boolean isHot() {
        return heatLevel.value > 0;
    }

    public final boolean isThreaded() {
        return threaded;
    }

    public final int getType() {
        return type;
    }
}

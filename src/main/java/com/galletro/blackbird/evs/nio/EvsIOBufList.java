/*
 * Keeps IEvsIOBuf instances in order on a list head and walks them through their own links.
 * Buffers must be EvsIOBuf, since append, getNext, getPrevious and remove all cast to it.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsIOBuf;
import com.galletro.blackbird.evs.IEvsIOBufList;

public final class EvsIOBufList extends EvsObject implements IEvsIOBufList {

    private EvsListHead iobufList;

    private EvsIOBufList() {
        iobufList = EvsListHead.create();
    }

    public static IEvsIOBufList create() {
        return new EvsIOBufList();
    }

    /*
     * Package only methods below
     */

    final EvsListHead getBufferList() {
        return iobufList;
    }

    // IEvsIOBufList interface methods below

    public final void append(IEvsIOBuf iobuf) {
        iobufList.append((EvsIOBuf) iobuf);
    }

    public final int getSize() {
        return iobufList.getListSize();
    }

    public final IEvsIOBuf getNext(IEvsIOBuf iobuf) {
        // With null the walk starts from the list head itself; otherwise it steps from the given
        // buffer's own links.
        return (iobuf == null ? (IEvsIOBuf) iobufList.getNext() : (IEvsIOBuf) ((EvsIOBuf) iobuf).getNext());
    }

    public final IEvsIOBuf getPrevious(IEvsIOBuf iobuf) {
        return (iobuf == null ? (IEvsIOBuf) iobufList.getPrevious() : (IEvsIOBuf) ((EvsIOBuf) iobuf).getPrevious());
    }

    public final void remove(IEvsIOBuf iobuf) {
        ((EvsIOBuf) iobuf).remove();
    }
}

package com.zenvenix.filter.classfile;

/**
 * A handler of a method's code: from start up to (not including) end, exceptions of catchType
 * (any exception when null) go to handler.
 */
public class ExceptionRange {
    /**
     * Instructions, not offsets, so the range follows the code as it is edited.
     */
    final InsnTarget start;
    final InsnTarget end;
    final InsnTarget handler;
    final ConstClass catchType;

    public ExceptionRange(InsnTarget start, InsnTarget end, InsnTarget handler, ConstClass catchType) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.catchType = catchType;
    }

    public InsnTarget startInsn() {
        return start;
    }

    public InsnTarget endInsn() {
        return end;
    }

    public InsnTarget handlerInsn() {
        return handler;
    }

    public ConstClass catchType() {
        return catchType;
    }
}

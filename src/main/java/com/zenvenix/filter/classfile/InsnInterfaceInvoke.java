package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** invokeinterface, which also carries the number of argument words. */
public class InsnInterfaceInvoke extends Insn {
    private final int nArgs;

    /**
     * nArgs counts argument words plus the receiver, as create computes it.
     */
    public InsnInterfaceInvoke(ConstInterfaceMethodRef method, int nArgs) {
        super(opc_invokeinterface);
        this.constOp = method;
        this.nArgs = nArgs;
    }

    public int nArgs() {
        return nArgs;
    }

    int size(int at) {
        return 5;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(opcode);
        out.writeShort(constOp.index);
        // The format requires a count byte followed by a zero byte.
        out.writeByte(nArgs);
        out.writeByte(0);
    }
}

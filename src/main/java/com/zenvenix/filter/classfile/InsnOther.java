package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** multianewarray (class and dimensions) and invokedynamic (pool entry and two zero bytes). */
public class InsnOther extends Insn {
    /**
     * intOp holds the dimension count for multianewarray; for invokedynamic it is not written.
     */
    InsnOther(int opcode, ConstBasic operand, int dims) {
        super(opcode);
        this.constOp = operand;
        this.intOp = dims;
    }

    public static Insn multiANewArray(ConstClass type, int dims) {
        return new InsnOther(opc_multianewarray, type, dims);
    }

    /**
     * Opcode and a two-byte pool index, then either one dimensions byte (4 in all) or two zero
     * bytes for invokedynamic (5).
     */
    int size(int at) {
        return opcode == opc_invokedynamic ? 5 : 4;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(opcode);
        out.writeShort(constOp.index);
        if (opcode == opc_invokedynamic) {
            out.writeShort(0);
        } else {
            out.writeByte(intOp);
        }
    }
}

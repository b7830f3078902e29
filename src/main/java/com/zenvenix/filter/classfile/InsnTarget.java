package com.zenvenix.filter.classfile;

/**
 * A place in the code that branches, switches and exception ranges refer to. It takes no bytes.
 */
public class InsnTarget extends Insn {
    public InsnTarget() {
        super(opc_target);
    }

    int size(int at) {
        return 0;
    }

    /**
     * Writes nothing, since branches and switches use only its offset.
     */
    void write(java.io.DataOutputStream out) {
    }

    public void print(java.io.PrintStream out) {
    }
}

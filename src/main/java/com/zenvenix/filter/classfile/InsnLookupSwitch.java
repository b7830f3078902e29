package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** lookupswitch: match values in increasing order, each with its target, and a default. */
public class InsnLookupSwitch extends Insn {
    final InsnTarget defaultTarget;
    final int[] matches;
    final InsnTarget[] targets;

    /**
     * matches and targets are parallel arrays of equal length; the arrays are kept, not copied.
     */
    public InsnLookupSwitch(InsnTarget defaultTarget, int[] matches, InsnTarget[] targets) {
        super(opc_lookupswitch);
        this.defaultTarget = defaultTarget;
        this.matches = matches;
        this.targets = targets;
    }

    int size(int at) {
        // Opcode, padding, default and pair count (4 bytes each), then 8 bytes for each pair.
        return 1 + pad(at) + 8 + 8 * matches.length;
    }

    static int pad(int at) {
        // Pads so the operands after the opcode start at a multiple of 4: at 5 gives 2, so
        // operands begin at 8; at 3 gives 0.
        return 3 - (at % 4);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(opcode);
        // Uses offset, so size must be asked with the same offset it is written at.
        for (int i = pad(offset); i > 0; i--) {
            out.writeByte(0);
        }
        // All targets are offsets relative to the switch instruction itself.
        out.writeInt(defaultTarget.offset - offset);
        out.writeInt(matches.length);
        for (int i = 0; i < matches.length; i++) {
            out.writeInt(matches[i]);
            out.writeInt(targets[i].offset - offset);
        }
    }
}

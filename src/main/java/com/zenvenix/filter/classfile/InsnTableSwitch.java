package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** tableswitch: targets for the values low, low+1, ... and a default. */
public class InsnTableSwitch extends Insn {
    final InsnTarget defaultTarget;
    final int low;
    final InsnTarget[] targets;

    public InsnTableSwitch(int low, InsnTarget defaultTarget, InsnTarget[] targets) {
        super(opc_tableswitch);
        this.low = low;
        this.defaultTarget = defaultTarget;
        this.targets = targets;
    }

    /**
     * One opcode byte, padding, then default, low and high (12 bytes), then 4 bytes per target.
     * Three targets give 25 plus the padding.
     */
    int size(int at) {
        return 1 + InsnLookupSwitch.pad(at) + 12 + 4 * targets.length;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(opcode);
        // Padding is taken from offset here and from at in size(), so size must be asked at the
        // offset the instruction is written at.
        for (int i = InsnLookupSwitch.pad(offset); i > 0; i--) {
            out.writeByte(0);
        }
        // Jumps are relative to the switch instruction's own offset.
        out.writeInt(defaultTarget.offset - offset);
        out.writeInt(low);
        // With no targets, high is low - 1.
        out.writeInt(low + targets.length - 1);
        for (int i = 0; i < targets.length; i++) {
            out.writeInt(targets[i].offset - offset);
        }
    }
}

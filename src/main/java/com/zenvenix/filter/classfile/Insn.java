package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * One instruction of a method's code, in a doubly linked list. Operands are kept as objects:
 * pool entries, branch targets, or numbers (local variable indexes and immediate values).
 */
public class Insn implements VMConstants {

    /** Opcode of an InsnTarget, which marks a place in the code and takes no bytes. */
    public static final int opc_target = -1;

    int opcode;
    Insn next;
    Insn prev;
    /**
     * -1 until the code is read or laid out; branch encoding subtracts it.
     */
    int offset = -1;

    ConstBasic constOp;
    InsnTarget targetOp;
    /**
     * Local variable index, immediate value, or the dimension count of multianewarray.
     */
    int intOp;
    int intOp2;

    Insn(int opcode) {
        this.opcode = opcode;
    }

    public static Insn create(int opcode) {
        return new Insn(opcode);
    }

    /** An instruction with a constant pool operand: ldc, field and method access, new, checkcast... */
    public static Insn create(int opcode, ConstBasic operand) {
        // The count byte of invokeinterface covers the arguments plus the receiver, hence + 1.
        if (opcode == opc_invokeinterface) {
            return new InsnInterfaceInvoke((ConstInterfaceMethodRef) operand,
                    Descriptor.countArgWords(((ConstBasicMemberRef) operand).nameAndType().signature().asString()) + 1);
        }
        // All three are kept as ldc; write picks the form from the entry's width and index at that
        // time, as the index can change.
        if (opcode == opc_ldc_w || opcode == opc_ldc2_w) {
            opcode = opc_ldc;
        }
        Insn i = new Insn(opcode);
        i.constOp = operand;
        return i;
    }

    /** A branch. */
    public static Insn create(int opcode, InsnTarget target) {
        Insn i = new Insn(opcode);
        i.targetOp = target;
        return i;
    }

    /** bipush, sipush, newarray, ret, and the loads and stores with a variable index. */
    public static Insn create(int opcode, int operand) {
        Insn i = new Insn(opcode);
        i.intOp = operand;
        return i;
    }

    /** iinc: variable and increment. */
    public static Insn create(int opcode, int var, int increment) {
        Insn i = new Insn(opcode);
        i.intOp = var;
        i.intOp2 = increment;
        return i;
    }

    public int opcode() {
        return opcode;
    }

    public Insn next() {
        return next;
    }

    public Insn prev() {
        return prev;
    }

    /** Byte offset in the code, after the code was read or written. */
    public int offset() {
        return offset;
    }

    public ConstBasic constOperand() {
        return constOp;
    }

    public InsnTarget branchTarget() {
        return targetOp;
    }

    public int intOperand() {
        return intOp;
    }

    /**
     * Adds the chain that starts at insn at the end of the chain this instruction belongs to, and
     * returns the last instruction added, so that calls can be strung together.
     */
    public Insn append(Insn insn) {
        // Walks from this instruction, so calling it on any link of a chain reaches the same end.
        Insn end = this;
        while (end.next != null) {
            end = end.next;
        }
        return end.insert(insn);
    }

    /**
     * Inserts the chain that starts at insn right after this instruction and returns the last
     * instruction inserted.
     */
    public Insn insert(Insn insn) {
        // insn should be the head of an unlinked chain; its prev is overwritten.
        Insn last = insn;
        while (last.next != null) {
            last = last.next;
        }
        Insn after = next;
        next = insn;
        insn.prev = this;
        last.next = after;
        if (after != null) {
            after.prev = last;
        }
        return last;
    }

    /** Unlinks this instruction from its list. */
    public void remove() {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        // Clears both links so the instruction can be inserted elsewhere.
        next = prev = null;
    }

    // ---- encoding -------------------------------------------------------------------------------

    private boolean isLocalVarOp() {
        return (opcode >= opc_iload && opcode <= opc_aload) || (opcode >= opc_istore && opcode <= opc_astore)
                || opcode == opc_ret;
    }

    private boolean needsWide() {
        if (opcode == opc_iinc) {
            // iinc goes wide for a variable past 255 or an increment outside a signed byte: 300 or
            // -129 both need it.
            return intOp > 255 || intOp2 < -128 || intOp2 > 127;
        }
        return isLocalVarOp() && intOp > 255;
    }

    /** Number of bytes this instruction takes at the given offset. */
    int size(int at) {
        switch (opcode) {
        case opc_bipush: case opc_newarray:
            return 2;
        case opc_sipush:
            return 3;
        case opc_ldc:
            // ldc2_w for long and double, ldc_w past index 255, ldc otherwise; this must match the
            // choice in write.
            return constOp.isWide() ? 3 : (constOp.index > 255 ? 3 : 2);
        case opc_iinc:
            // Wide iinc is wide, opcode, u2 variable, s2 increment.
            return needsWide() ? 6 : 3;
        case opc_goto_w: case opc_jsr_w:
            return 5;
        case opc_multianewarray:
            return 4;
        default:
            if (isLocalVarOp()) {
                // Wide form is wide, opcode, u2 index.
                return needsWide() ? 4 : 2;
            }
            // Other branches and pool operands take an opcode and a u2.
            if (targetOp != null || constOp != null) {
                return 3;
            }
            return 1;
        }
    }

    void write(DataOutputStream out) throws IOException {
        if (opcode == opc_ldc) {
            if (constOp.isWide()) {
                out.writeByte(opc_ldc2_w);
                out.writeShort(constOp.index);
            } else if (constOp.index > 255) {
                out.writeByte(opc_ldc_w);
                out.writeShort(constOp.index);
            } else {
                out.writeByte(opc_ldc);
                out.writeByte(constOp.index);
            }
            return;
        }
        // Wide forms put the real opcode after the wide prefix.
        if (needsWide()) {
            out.writeByte(opc_wide);
            out.writeByte(opcode);
            out.writeShort(intOp);
            if (opcode == opc_iinc) {
                out.writeShort(intOp2);
            }
            return;
        }
        out.writeByte(opcode);
        switch (opcode) {
        case opc_bipush: case opc_newarray:
            out.writeByte(intOp);
            return;
        case opc_sipush:
            out.writeShort(intOp);
            return;
        case opc_iinc:
            out.writeByte(intOp);
            out.writeByte(intOp2);
            return;
        case opc_goto_w: case opc_jsr_w:
            // goto_w and jsr_w take a 4-byte offset, relative to this instruction.
            out.writeInt(targetOp.offset - offset);
            return;
        case opc_multianewarray:
            out.writeShort(constOp.index);
            out.writeByte(intOp);
            return;
        default:
            if (isLocalVarOp()) {
                out.writeByte(intOp);
            } else if (targetOp != null) {
                // Offsets are relative to this instruction's start, so both offsets must be laid
                // out first.
                int delta = targetOp.offset - offset;
                if (delta < Short.MIN_VALUE || delta > Short.MAX_VALUE) {
                    throw new IOException("Branch offset out of range at " + offset);
                }
                out.writeShort(delta);
            } else if (constOp != null) {
                out.writeShort(constOp.index);
            }
        }
    }

    public void print(PrintStream out) {
        out.print(offset + ": " + (opcode >= 0 ? opcNames[opcode] : "target"));
        if (constOp != null) {
            out.print(" " + constOp);
        } else if (targetOp != null) {
            out.print(" -> " + targetOp.offset);
        } else if (size(0) > 1) {
            out.print(" " + intOp + (opcode == opc_iinc ? " " + intOp2 : ""));
        }
        out.println();
    }
}

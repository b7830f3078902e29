package com.zenvenix.filter.classfile;

/**
 * The shortest instruction that pushes a given constant.
 */
public class InsnUtils implements VMConstants {

    public static Insn integerConstant(int i, ConstantPool pool) {
        // -1 to 5 map onto iconst_m1 to iconst_5, because iconst_m1 is one below iconst_0.
        if (i >= -1 && i <= 5) {
            return Insn.create(opc_iconst_0 + i);
        }
        // bipush takes a signed byte and sipush a signed short.
        if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE) {
            return Insn.create(opc_bipush, i);
        }
        if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE) {
            return Insn.create(opc_sipush, i);
        }
        return Insn.create(opc_ldc, pool.addInteger(i));
    }

    public static Insn longConstant(long l, ConstantPool pool) {
        if (l == 0 || l == 1) {
            return Insn.create(opc_lconst_0 + (int) l);
        }
        return Insn.create(opc_ldc, pool.addLong(l));
    }

    public static Insn floatConstant(float f, ConstantPool pool) {
        // 1 / f > 0 rules out -0.0, which equals 0.0 but has no fconst. (int) f then picks
        // fconst_0, 1 or 2.
        if ((f == 0.0f && 1 / f > 0) || f == 1.0f || f == 2.0f) {
            return Insn.create(opc_fconst_0 + (int) f);
        }
        return Insn.create(opc_ldc, pool.addFloat(f));
    }

    public static Insn doubleConstant(double d, ConstantPool pool) {
        // Same -0.0 test as floatConstant. Only 0.0 and 1.0 have a dconst.
        if ((d == 0.0 && 1 / d > 0) || d == 1.0) {
            return Insn.create(opc_dconst_0 + (int) d);
        }
        return Insn.create(opc_ldc, pool.addDouble(d));
    }
}

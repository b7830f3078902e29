package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A field, method or interface method reference of the constant pool. */
public abstract class ConstBasicMemberRef extends ConstBasic {
    private ConstClass className;
    private ConstNameAndType nameAndType;
    private int classIndex;
    private int nameAndTypeIndex;

    /**
     * For entries built in code: the parts are already pool entries.
     */
    ConstBasicMemberRef(ConstClass className, ConstNameAndType nameAndType) {
        this.className = className;
        this.nameAndType = nameAndType;
    }

    /**
     * For entries read from a file: holds raw indexes until resolve runs.
     */
    ConstBasicMemberRef(int classIndex, int nameAndTypeIndex) {
        this.classIndex = classIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
    }

    /**
     * Resolves the named entries too; their own null checks make a second resolve do nothing.
     */
    void resolve(ConstantPool pool) {
        if (className == null) {
            className = (ConstClass) pool.constantAt(classIndex);
            nameAndType = (ConstNameAndType) pool.constantAt(nameAndTypeIndex);
            className.resolve(pool);
            nameAndType.resolve(pool);
        }
    }

    public ConstClass className() {
        return className;
    }

    public ConstNameAndType nameAndType() {
        return nameAndType;
    }

    /**
     * Tag byte, then two u2 indexes, so both parts must already have their slots.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeByte(tag());
        out.writeShort(className.index);
        out.writeShort(nameAndType.index);
    }

    String key() {
        // The tag keeps field, method and interface method refs to the same member apart.
        return "R" + tag() + className.asString() + "." + nameAndType.key();
    }
}

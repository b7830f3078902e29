package com.zenvenix.filter;

import com.zenvenix.filter.classfile.VMConstants;

/**
 * One field of a persistence-capable class: how it is read from and written to a GenericObject,
 * and how its com.zenvenix.Field description is made in the class's ClassInfo.
 *
 * getMethodReturn() is the array type code (T_INT...) for primitive fields, 12 for class and
 * interface references, 13 for arrays and 14 for Strings.
 */
class FieldAction implements VMConstants {
    private final ClassAction owner;
    private final String name;
    private final String descriptor;
    private final boolean persistent;
    private final int index;
    private final boolean interfaceType;

    FieldAction(ClassAction owner, String name, String descriptor, boolean persistent, int index,
                boolean interfaceType) {
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.persistent = persistent;
        this.index = index;
        this.interfaceType = interfaceType;
    }

    boolean isPersistent() {
        return persistent;
    }

    /** Position among the persistent fields of the class, from 1. */
    int index() {
        return index;
    }

    String fieldName() {
        return name;
    }

    String userFieldName() {
        return owner.userClassName() + "." + name;
    }

    String typeDescriptor() {
        return descriptor;
    }

    /** The type as checkcast names it: "a/b/C" for a class, the descriptor for an array. */
    String typeName() {
        // "Lx/Y;" gives "x/Y"; "[I" and "[Lx/Y;" stay as they are.
        return descriptor.charAt(0) == 'L' ? descriptor.substring(1, descriptor.length() - 1) : descriptor;
    }

    /** Number of array dimensions. */
    int nDims() {
        // "[[I" gives 2, and "I" gives 0.
        int n = 0;
        while (descriptor.charAt(n) == '[') {
            n++;
        }
        return n;
    }

    private char elementChar() {
        return descriptor.charAt(nDims());
    }

    /** VM name of the (element) class of a reference field, null for primitives. */
    String fieldClassName() {
        // "[[Lx/Y;" gives "x/Y", and "[I" gives null.
        String e = descriptor.substring(nDims());
        return e.charAt(0) == 'L' ? e.substring(1, e.length() - 1) : null;
    }

    private boolean isString() {
        return "java/lang/String".equals(fieldClassName());
    }

    private static String primitiveName(char c) {
        // Any other character, 'D' included, maps to "Double".
        switch (c) {
        case 'Z': return "Boolean";
        case 'B': return "Byte";
        case 'C': return "Char";
        case 'S': return "Short";
        case 'I': return "Int";
        case 'J': return "Long";
        case 'F': return "Float";
        default: return "Double";
        }
    }

    private String accessorKind() {
        // Every array goes through the Array accessors, whatever its element type.
        if (nDims() > 0) {
            return "Array";
        }
        char c = descriptor.charAt(0);
        if (c != 'L') {
            return primitiveName(c);
        }
        return isString() ? "String" : interfaceType ? "Interface" : "Class";
    }

    private String javaType() {
        String k = accessorKind();
        if (k.equals("String")) {
            return "Ljava/lang/String;";
        }
        // References other than String are passed as Object.
        if (k.equals("Class") || k.equals("Interface") || k.equals("Array")) {
            return "Ljava/lang/Object;";
        }
        return descriptor;
    }

    String getMethod() {
        return "get" + accessorKind() + "Field";
    }

    /**
     * For example, an int field gives "(ILcom/zenvenix/ClassInfo;)I".
     */
    String getMethodSig() {
        return "(ILcom/zenvenix/ClassInfo;)" + javaType();
    }

    String setMethod() {
        return "set" + accessorKind() + "Field";
    }

    String setMethodSig() {
        // For example, an int field gives "(IILcom/zenvenix/ClassInfo;)V".
        return "(I" + javaType() + "Lcom/zenvenix/ClassInfo;)V";
    }

    int getMethodReturn() {
        // A String array is an Array here and gives 13.
        String k = accessorKind();
        if (k.equals("String")) {
            return 14;
        }
        if (k.equals("Array")) {
            return 13;
        }
        if (k.equals("Class") || k.equals("Interface")) {
            return 12;
        }
        switch (descriptor.charAt(0)) {
        case 'Z': return T_BOOLEAN;
        case 'B': return T_BYTE;
        case 'C': return T_CHAR;
        case 'S': return T_SHORT;
        case 'I': return T_INT;
        case 'J': return T_LONG;
        case 'F': return T_FLOAT;
        default: return T_DOUBLE;
        }
    }

    /** The factory method of com.zenvenix.Field that describes this field. */
    String createMethod() {
        String base;
        // Primitive arrays are named after their element: "[[I" gives createIntArray.
        if (fieldClassName() == null) {
            base = primitiveName(elementChar());
            base = base.equals("Char") ? "Char" : base;
        } else {
            base = isString() ? "String" : interfaceType ? "Interface" : "Class";
        }
        return "create" + base + (nDims() > 0 ? "Array" : "");
    }

    String createMethodSig() {
        StringBuffer sb = new StringBuffer("(Ljava/lang/String;");
        // Class and interface types take their class name as a second String, and arrays add an
        // int. For example, "[Lx/Y;" gives
        // "(Ljava/lang/String;Ljava/lang/String;I)Lcom/zenvenix/Field;".
        if (fieldClassName() != null && !isString()) {
            sb.append("Ljava/lang/String;");
        }
        if (nDims() > 0) {
            sb.append('I');
        }
        return sb.append(")Lcom/zenvenix/Field;").toString();
    }

    boolean isIndexable() {
        return owner.env().indexableFields.containsField(owner.className(), name);
    }

    boolean isEmbeddable() {
        return owner.env().addedEmbeddedField.containsField(owner.className(), name);
    }

    int embeddedLength() {
        Integer len = (Integer) owner.env().addedEmbeddedField.getValue(owner.className(), name);
        // Returns 0 when no length is recorded for the field.
        return (len == null) ? 0 : len.intValue();
    }
}

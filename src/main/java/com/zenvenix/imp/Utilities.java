package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ObjectStoreException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Helpers on type codes, arrays, primitive wrappers, class names and properties.
 *
 * Array type codes: bits 0-15 hold the element type code, bits 16-21 the number of dimensions,
 * and bits 22-23 are both set. A String is a one-dimensional array of UTF-8 characters (type
 * code 15), so byte[] is 0xC10002 and String is 0xC1000F.
 */
public final class Utilities implements TypeCodeConstants {

    /**
     * Both bits 22 and 23 mark an array. Dimensions take 6 bits (up to 63) and the element type
     * takes 16.
     */
    private static final int ARRAY_FLAGS = 0xC00000;
    private static final int DIMS_SHIFT = 16;
    private static final int DIMS_MASK = 0x3F;
    private static final int ELEMENT_MASK = 0xFFFF;

    /** Size of the linear representation of a Locale, BigInteger or BigDecimal. */
    static final int BUILTIN_REP_SIZE = 96;

    public static final Class javaLangStringType = String.class;

    private Utilities() {
    }

    // ---- type codes -------------------------------------------------------------------------

    public static int makeArrayTypeCode(int dimensions, int elementTypeCode) {
        // Zero dimensions give the element type code itself, not an array code.
        if (dimensions == 0) {
            return elementTypeCode;
        }
        // Too many dimensions wrap, so 64 is masked to 0. Two dimensions of byte (code 2) give
        // 0xC20002.
        return ARRAY_FLAGS | ((dimensions & DIMS_MASK) << DIMS_SHIFT) | (elementTypeCode & ELEMENT_MASK);
    }

    public static boolean isArrayTypeCode(int typeCode) {
        // Both flag bits must be set; one alone does not mark an array.
        return (typeCode & ARRAY_FLAGS) == ARRAY_FLAGS;
    }

    public static int arrayDimensions(int typeCode) {
        return isArrayTypeCode(typeCode) ? (typeCode >>> DIMS_SHIFT) & DIMS_MASK : 0;
    }

    public static int arrayElementTypeCode(int typeCode) {
        // For a non-array code this is just its low 16 bits.
        return typeCode & ELEMENT_MASK;
    }

    public static int getStringTypeCode() {
        // 0xC1000F: one dimension of FTC_osutf8.
        return makeArrayTypeCode(1, FTC_osutf8);
    }

    public static boolean isStringTypeCode(int typeCode) {
        // Only one-dimensional arrays of UTF-8 characters are strings.
        return typeCode == getStringTypeCode();
    }

    public static boolean isWrapperTypeCode(int typeCode) {
        // Code 0 is treated as no wrapper without a lookup.
        return typeCode != 0 && JavaPrimInfo.findByWrapperTypeCode(typeCode) != null;
    }

    public static boolean isBuiltinTypeCode(int typeCode) {
        return typeCode >= FTC_Builtin_Begin && typeCode <= FTC_Builtin_End;
    }

    /** Value types, UTF-8 characters (the elements of a String) included. */
    public static boolean isPrimitiveTypeCode(int typeCode) {
        // Relies on the primitive codes being numbered consecutively from FTC_os1u to FTC_osutf8.
        return typeCode >= FTC_os1u && typeCode <= FTC_osutf8;
    }

    /** Size in bytes of one value of a primitive type code. */
    public static int primitiveLinearRepSize(int typeCode) {
        // Codes of up to 4 bytes are the ones kept as an int by the element 0 helpers, and 8-byte
        // codes the ones kept as a long.
        switch (typeCode) {
        case FTC_os1u: case FTC_os1s: case FTC_osbool: case FTC_osutf8:
            return 1;
        case FTC_os2u: case FTC_os2s: case FTC_osunicode:
            return 2;
        case FTC_os4u: case FTC_os4s: case FTC_IEEEsp:
            return 4;
        case FTC_os8u: case FTC_os8s: case FTC_IEEEdp:
            return 8;
        case FTC_os16u: case FTC_os16s:
            return 16;
        default:
            throw new ObjectStoreException("Not a primitive type code: " + typeCode);
        }
    }

    /** Whether element 0 of an array of this element type fits an int. */
    public static boolean isElementValidAsInt(int elementTypeCode) {
        switch (elementTypeCode) {
        // Floats count as int because they are kept as raw int bits. 16-byte types fit neither an
        // int nor a long.
        case FTC_os1u: case FTC_os1s: case FTC_os2u: case FTC_os2s: case FTC_os4u: case FTC_os4s:
        case FTC_osbool: case FTC_osunicode: case FTC_IEEEsp:
            return true;
        default:
            return false;
        }
    }

    /** Whether element 0 of an array of this element type fits a long (and not an int). */
    public static boolean isElementValidAsLong(int elementTypeCode) {
        // Doubles are kept as raw long bits.
        return elementTypeCode == FTC_os8u || elementTypeCode == FTC_os8s || elementTypeCode == FTC_IEEEdp;
    }

    public static int getPrimitiveOrWrapperTypeCode(Class c) {
        return JavaPrimInfo.findTypeCode(c);
    }

    /** A class of the application: not primitive, wrapper, String, built-in or array. */
    public static boolean isUserDefinedType(Class c) {
        return !c.isPrimitive() && !c.isArray() && c != javaLangStringType
                && JavaPrimInfo.findTypeCode(c) == 0 && JavaBuiltinInfo.findTypeCode(c) == 0;
    }

    // ---- instances --------------------------------------------------------------------------

    public static boolean isArray(Object object) {
        return object != null && object.getClass().isArray();
    }

    public static int getArrayElementCount(Object array) {
        return Array.getLength(array);
    }

    public static Class getArrayClassElementType(Class c) {
        while (c.isArray()) {
            c = c.getComponentType();
        }
        return c;
    }

    /** Sets every element of the array to its default value. */
    public static void clearArray(Object array) {
        // The argument must be an array. Nested arrays get null elements, not cleared sub-arrays.
        int n = Array.getLength(array);
        // A fresh array of the same type holds only default values.
        System.arraycopy(Array.newInstance(array.getClass().getComponentType(), n), 0, array, 0, n);
    }

    public static boolean isPrimitiveWrapperInstance(Object object) {
        return object != null && JavaPrimInfo.findByWrapperClass(object.getClass()) != null;
    }

    public static boolean isBuiltinInstance(Object object) {
        return object != null && JavaBuiltinInfo.findByClass(object.getClass()) != null;
    }

    static JavaPrimInfo findPrimitiveWrapperInfo(Object object) {
        return object == null ? null : JavaPrimInfo.findByWrapperClass(object.getClass());
    }

    // ---- element 0 of arrays, kept by references while the array is hollow --------------------

    public static int getElement0AsInt(Object array, int elementTypeCode) {
        switch (elementTypeCode) {
        // Unsigned codes share Java's signed arrays, so a stored 0xFF byte reads back as -1.
        case FTC_os1u: case FTC_os1s: return ((byte[]) array)[0];
        case FTC_os2u: case FTC_os2s: return ((short[]) array)[0];
        case FTC_os4u: case FTC_os4s: return ((int[]) array)[0];
        case FTC_osbool: return ((boolean[]) array)[0] ? 1 : 0;
        case FTC_osunicode: return ((char[]) array)[0];
        // Raw bits keep the exact bit pattern of a NaN.
        case FTC_IEEEsp: return Float.floatToRawIntBits(((float[]) array)[0]);
        default: throw new ObjectStoreException("Not an int element type: " + elementTypeCode);
        }
    }

    /**
     * Narrower types keep only the low bits of value, and any nonzero value stores true.
     */
    public static void setElement0FromInt(Object array, int elementTypeCode, int value) {
        switch (elementTypeCode) {
        case FTC_os1u: case FTC_os1s: ((byte[]) array)[0] = (byte) value; break;
        case FTC_os2u: case FTC_os2s: ((short[]) array)[0] = (short) value; break;
        case FTC_os4u: case FTC_os4s: ((int[]) array)[0] = value; break;
        case FTC_osbool: ((boolean[]) array)[0] = value != 0; break;
        case FTC_osunicode: ((char[]) array)[0] = (char) value; break;
        case FTC_IEEEsp: ((float[]) array)[0] = Float.intBitsToFloat(value); break;
        default: throw new ObjectStoreException("Not an int element type: " + elementTypeCode);
        }
    }

    public static long getElement0AsLong(Object array, int elementTypeCode) {
        // Any code other than FTC_IEEEdp is read as a long[], so a wrong array type fails with
        // ClassCastException.
        if (elementTypeCode == FTC_IEEEdp) {
            return Double.doubleToRawLongBits(((double[]) array)[0]);
        }
        return ((long[]) array)[0];
    }

    public static void setElement0FromLong(Object array, int elementTypeCode, long value) {
        if (elementTypeCode == FTC_IEEEdp) {
            ((double[]) array)[0] = Double.longBitsToDouble(value);
        } else {
            ((long[]) array)[0] = value;
        }
    }

    public static Object getElement0AsObject(Object array, int typeCode) {
        return Array.get(array, 0);
    }

    public static void setElement0FromObject(Object array, int typeCode, Object value) {
        Array.set(array, 0, value);
    }

    // ---- wrappers and built-ins ---------------------------------------------------------------

    /** Decodes a wrapper held as an immediate reference. */
    public static Object decodeWrapperObject(ObjectAccess oa, byte[] buf, int offset) {
        // Only signed codes are handled here. The type code is decoded again for the error
        // message.
        switch (oa.decodeObjRefTypeCode(buf, offset)) {
        case FTC_os1s: return Byte.valueOf(oa.decodeImmByteRef(buf, offset));
        case FTC_os2s: return Short.valueOf(oa.decodeImmShortRef(buf, offset));
        case FTC_os4s: return Integer.valueOf(oa.decodeImmIntegerRef(buf, offset));
        case FTC_os8s: return Long.valueOf(oa.decodeImmLongRef(buf, offset));
        case FTC_osbool: return Boolean.valueOf(oa.decodeImmBooleanRef(buf, offset));
        case FTC_osunicode: return Character.valueOf(oa.decodeImmCharRef(buf, offset));
        case FTC_IEEEsp: return Float.valueOf(oa.decodeImmFloatRef(buf, offset));
        case FTC_IEEEdp: return Double.valueOf(oa.decodeImmDoubleRef(buf, offset));
        default:
            throw new ObjectStoreException("Unknown immediate type code " + oa.decodeObjRefTypeCode(buf, offset));
        }
    }

    /** Encodes a wrapper as an immediate reference. */
    public static void encodeWrapperObject(ObjectAccess oa, byte[] buf, int offset, Object o) {
        // o must not be null, and any class other than the eight wrappers is rejected.
        if (o instanceof Integer) oa.encodeImmIntegerRef(buf, offset, ((Integer) o).intValue());
        else if (o instanceof Byte) oa.encodeImmByteRef(buf, offset, ((Byte) o).byteValue());
        else if (o instanceof Short) oa.encodeImmShortRef(buf, offset, ((Short) o).shortValue());
        else if (o instanceof Long) oa.encodeImmLongRef(buf, offset, ((Long) o).longValue());
        else if (o instanceof Boolean) oa.encodeImmBooleanRef(buf, offset, ((Boolean) o).booleanValue());
        else if (o instanceof Character) oa.encodeImmCharRef(buf, offset, ((Character) o).charValue());
        else if (o instanceof Float) oa.encodeImmFloatRef(buf, offset, ((Float) o).floatValue());
        else if (o instanceof Double) oa.encodeImmDoubleRef(buf, offset, ((Double) o).doubleValue());
        else throw new ObjectStoreException("Not a primitive wrapper: " + o.getClass().getName());
    }

    /** Decodes a wrapper stored as an object of its own: the value at offset 0. */
    public static Object decodeWrapperObject(GenericObject go, int wrapperTypeCode) {
        byte[] rep = go.rep;
        switch (wrapperTypeCode) {
        // The value sits at offset 0 of the object's representation.
        case FTC_Wrapper_os1s: return Byte.valueOf(ObjectAccess.decodeByte(rep, 0));
        case FTC_Wrapper_os2s: return Short.valueOf(ObjectAccess.decodeShort(rep, 0));
        case FTC_Wrapper_os4s: return Integer.valueOf(ObjectAccess.decodeInt(rep, 0));
        case FTC_Wrapper_os8s: return Long.valueOf(ObjectAccess.decodeLong(rep, 0));
        case FTC_Wrapper_osbool: return Boolean.valueOf(ObjectAccess.decodeBoolean(rep, 0));
        case FTC_Wrapper_osunicode: return Character.valueOf(ObjectAccess.decodeChar(rep, 0));
        case FTC_Wrapper_IEEEsp: return Float.valueOf(ObjectAccess.decodeFloat(rep, 0));
        case FTC_Wrapper_IEEEdp: return Double.valueOf(ObjectAccess.decodeDouble(rep, 0));
        default: throw new ObjectStoreException("Not a wrapper type code: " + wrapperTypeCode);
        }
    }

    public static void encodeWrapperObject(GenericObject go, Object o) {
        byte[] rep = go.rep;
        if (o instanceof Integer) ObjectAccess.encodeInt(rep, 0, ((Integer) o).intValue());
        else if (o instanceof Byte) ObjectAccess.encodeByte(rep, 0, ((Byte) o).byteValue());
        else if (o instanceof Short) ObjectAccess.encodeShort(rep, 0, ((Short) o).shortValue());
        else if (o instanceof Long) ObjectAccess.encodeLong(rep, 0, ((Long) o).longValue());
        else if (o instanceof Boolean) ObjectAccess.encodeBoolean(rep, 0, ((Boolean) o).booleanValue());
        else if (o instanceof Character) ObjectAccess.encodeChar(rep, 0, ((Character) o).charValue());
        else if (o instanceof Float) ObjectAccess.encodeFloat(rep, 0, ((Float) o).floatValue());
        else if (o instanceof Double) ObjectAccess.encodeDouble(rep, 0, ((Double) o).doubleValue());
        else throw new ObjectStoreException("Not a primitive wrapper: " + o.getClass().getName());
    }

    /** Size of a wrapper object's representation, by wrapper type code. */
    static int wrapperLinearRepSize(int wrapperTypeCode) {
        // This is the size of the wrapped primitive, for example 8 for a Long or a Double.
        return primitiveLinearRepSize(JavaPrimInfo.findByWrapperTypeCode(wrapperTypeCode).typeCode);
    }

    /**
     * Built-ins keep their text form (BigInteger and BigDecimal digits, the Locale's language
     * tag) as a 2-byte length and UTF-8 bytes in a fixed-size representation.
     */
    public static void encodeBuiltinObject(GenericObject go, Object o) {
        // BigInteger and BigDecimal use toString, which BigDecimal's string constructor reads back
        // with the same scale. A Locale uses its language tag.
        String text = (o instanceof Locale) ? ((Locale) o).toLanguageTag() : o.toString();
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters: at most 94 bytes after the 2-byte length.
        if (b.length + 2 > BUILTIN_REP_SIZE) {
            throw new ObjectStoreException("The value of the " + o.getClass().getName()
                    + " is too long to be stored: " + text);
        }
        // For example, 12345 is stored as length 5 in bytes 0-1 and its digits in bytes 2-6. The
        // cast cannot overflow because the length is at most 94.
        ObjectAccess.encodeShort(go.rep, 0, (short) b.length);
        System.arraycopy(b, 0, go.rep, 2, b.length);
    }

    public static Object decodeBuiltinObject(GenericObject go, int typeCode) {
        // Reads the length written by encodeBuiltinObject; bytes past it are ignored.
        int len = ObjectAccess.decodeShort(go.rep, 0);
        String text = new String(go.rep, 2, len, StandardCharsets.UTF_8);
        switch (typeCode) {
        case FTC_Builtin_Locale: return Locale.forLanguageTag(text);
        case FTC_Builtin_BigInteger: return new BigInteger(text);
        case FTC_Builtin_BigDecimal: return new BigDecimal(text);
        default: throw new ObjectStoreException("Not a built-in type code: " + typeCode);
        }
    }

    // ---- classes and names --------------------------------------------------------------------

    /** Defines the classes built from a database's schema (tools.ClassBuilder). */
    private static ByteArrayClassLoader builtClasses;

    public static synchronized ByteArrayClassLoader getClassLoader() {
        // Created on first use. Synchronized so every caller shares one loader.
        if (builtClasses == null) {
            builtClasses = new ByteArrayClassLoader();
        }
        return builtClasses;
    }

    /** Loads a class through the thread's context class loader, else among the built classes. */
    public static Class findClass(String name) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // Without a context loader, the loader of Utilities is used. Passing true runs static
            // initializers.
            return Class.forName(name, true, cl != null ? cl : Utilities.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Classes defined only from a schema are found among the built classes.
            return Class.forName(name, true, getClassLoader());
        }
    }

    /** Loads a class, which must have its ClassInfo registered if it is persistence-capable. */
    public static Class findRegisteredClass(String name) throws ClassNotFoundException {
        Class c = findClass(name);
        // ClassInfo.get runs for every persistence-capable class before it is returned; other
        // classes skip it.
        if (com.zenvenix.IPersistent.class.isAssignableFrom(c)) {
            ClassInfo.get(c);
        }
        return c;
    }

    /** "java.lang.String" gives "java/lang/String". */
    public static String getClassVMName(String className) {
        return className.replace('.', '/');
    }

    public static String getClassVMName(Class c) {
        return getClassVMName(c.getName());
    }

    /** The VM signature of a class, such as "I", "Ljava/lang/String;" or "[J". */
    public static String getClassSignature(Class c) {
        if (c.isArray()) {
            // Array names are already signatures apart from the dots: [Ljava.lang.String; becomes
            // [Ljava/lang/String;.
            return getClassVMName(c.getName());
        }
        if (c.isPrimitive()) {
            if (c == int.class) return "I";
            if (c == long.class) return "J";
            if (c == boolean.class) return "Z";
            if (c == byte.class) return "B";
            if (c == char.class) return "C";
            if (c == short.class) return "S";
            if (c == float.class) return "F";
            if (c == double.class) return "D";
            // Only void is left among the primitive classes.
            return "V";
        }
        return "L" + getClassVMName(c) + ";";
    }

    /** The VM signature of a type written in source form, such as "int" or "java.lang.String[]". */
    public static String getClassNameSignature(String typeName) {
        StringBuffer sb = new StringBuffer();
        // Each trailing [] adds one [, so java.lang.String[][] gives [[Ljava/lang/String;.
        while (typeName.endsWith("[]")) {
            sb.append('[');
            typeName = typeName.substring(0, typeName.length() - 2);
        }
        String prim = primitiveSignature(typeName);
        if (prim != null) {
            sb.append(prim);
        } else {
            sb.append('L').append(getClassVMName(typeName)).append(';');
        }
        return sb.toString();
    }

    private static String primitiveSignature(String typeName) {
        // names and sigs are parallel arrays and must stay in the same order.
        String[] names = {"int", "long", "boolean", "byte", "char", "short", "float", "double", "void"};
        String[] sigs = {"I", "J", "Z", "B", "C", "S", "F", "D", "V"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(typeName)) {
                return sigs[i];
            }
        }
        return null;
    }

    public static String makeArrayClassName(String typeName, int dimensions) {
        StringBuffer sb = new StringBuffer(typeName);
        for (int i = 0; i < dimensions; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    /** The name of a class as written in source: "[Ljava.lang.String;" gives "java.lang.String[]". */
    public static String userClassName(String className) {
        int dims = 0;
        while (dims < className.length() && className.charAt(dims) == '[') {
            dims++;
        }
        if (dims == 0) {
            // A non-array name only swaps slashes for dots, so a/b/C gives a.b.C.
            return className.replace('/', '.');
        }
        String element = className.substring(dims);
        String name;
        switch (element.charAt(0)) {
        case 'I': name = "int"; break;
        case 'J': name = "long"; break;
        case 'Z': name = "boolean"; break;
        case 'B': name = "byte"; break;
        case 'C': name = "char"; break;
        case 'S': name = "short"; break;
        case 'F': name = "float"; break;
        case 'D': name = "double"; break;
        // An object element has the form Lname;, so the L and the ; are stripped.
        default: name = element.substring(1, element.length() - 1).replace('/', '.');
        }
        return makeArrayClassName(name, dims);
    }

    // ---- properties and arguments -------------------------------------------------------------

    /** A property from the list, else from the system properties, else the default. */
    public static String getProperty(Properties props, String name, String defaultValue) {
        String value = (props != null) ? props.getProperty(name) : null;
        // An empty value in the list counts as set; only a missing one falls through to the system
        // properties.
        if (value == null) {
            value = System.getProperty(name);
        }
        return (value != null) ? value : defaultValue;
    }

    public static int getProperty(Properties props, String name, int defaultValue) {
        String value = getProperty(props, name, (String) null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding blanks are allowed. A value that is not an integer raises an error
            // naming the property instead of falling back to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The property " + name + " must be an integer: " + value);
        }
    }

    /** Puts prefix + name = value into the properties; the prefix buffer is left unchanged. */
    public static void putIntegerProperty(Properties props, StringBuffer prefix, String name, int value) {
        int len = prefix.length();
        prefix.append(name);
        props.put(prefix.toString(), Integer.toString(value));
        // Restores the prefix so the same buffer can build the next name.
        prefix.setLength(len);
    }

    public static void throwNullArgumentException(String className, String methodName, String argumentName) {
        throw new IllegalArgumentException("The argument " + argumentName + " of " + className + "."
                + methodName + " must not be null.");
    }
}

package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.ClassField;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.StringField;
import com.zenvenix.imp.Utilities;

/**
 * An abstract class, subclassed to represent the various kinds of field definitions.
 *
 */

public abstract class Field {
    protected String name;
    /**
     * Holds one of the type codes declared below, or a reference code in the reference range.
     */
    protected byte type;

    /**
     * Indicates if this field is indexable, i.e. whether
     * an index can be built on this Field.  Defaults to false.
     **/
    protected boolean indexable = false;

    /**
     * Primitive codes run from 1 through 8. LastPrimitiveType marks the top, so adding a primitive
     * code means moving it.
     */
    public static final byte ByteType = 1;
    public static final byte CharType = 2;
    public static final byte ShortType = 3;
    public static final byte IntType = 4;
    public static final byte LongType = 5;
    public static final byte FloatType = 6;
    public static final byte DoubleType = 7;
    public static final byte BooleanType = 8;
    protected static final byte LastPrimitiveType = 8;
    public static final byte StringType = 9;
    /**
     * Base value of the reference types.  A lazy reference field's type is
     * this value plus the enumerated value of its <code>ReferenceType</code>,
     * up to ReferenceTypeMax.
     */
    public static final byte ReferenceType = 10;
    /**
     * Reference codes occupy 10 through 14. ClassType and the codes after it must stay above this
     * range to avoid overlap.
     */
    public static final byte ReferenceTypeMax = 14;
    public static final byte ClassType = 15;
    public static final byte InterfaceType = 16;
    public static final byte ArrayType = 17;

    /**
     * A null name is rejected here, but the type code is stored without any check.
     */
    protected Field(String fieldName, byte odiType) {
        if (fieldName == null)
            throw new IllegalArgumentException("The \"fieldName\" argument to the field creation method was null.");
        name = fieldName;
        type = odiType;
    }

    /**
     * Returns the name of this Field.
     * @return The name of this Field, a String.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the data type of this Field, as a byte.
     * @return The data type of this Field, a byte.
     */
    public byte getType() {
        return type;
    }

    /**
     * Make this field indexable, so that indices can be built on it.
     *
     * @return This field, but now it is indexable.
     */
    public Field makeIndexable() {
        // Returns this so calls can chain, for example createInt("x").makeIndexable().
        indexable = true;
        return this;
    }



    /**
     * This exists for the sake of makeEmbedded.
     * @return false for non-embedded types.
     */
    public boolean isEmbedded() {
        return false;
    }

    /**
     * This exists for the sake of queries.
     * @return true for indexable fields.
     */
    public boolean isIndexable() {
        return indexable;
    }

    /**
     * Turns a Field into an embedded field by specifying the length of
     * an embedded string field.  This implementation always throws an
     * <code>IllegalArgumentException</code>, since the field is not a class,
     * array or string type.
     * @param length The size of the embedded string (in characters).
     * @return This field, but now its type is embedded.
     *
     */
    public Field makeEmbedded(int length) {
        // Class, array and string field subclasses are expected to override both makeEmbedded
        // variants.
        throw new IllegalArgumentException("\"" + name + "\" cannot be embedded, since it is not a class, array or string type");
    }

    /**
     * Specifies that this field is embedded within its parent object.
     * This implementation always throws an
     * <code>IllegalArgumentException</code>, since the field is not a class,
     * array or string type.
     * @return a reference to this field
     */
    public Field makeEmbedded() {
        throw new IllegalArgumentException("\"" + name + "\" cannot be embedded, since it is not a class, array or string type");
    }

    /**
     * Returns the name of the data type of the data that
     * this field holds, as a String.
     * @return The name of the datatype, a String.
     */
    public abstract String getTypeName();

    /**
     * Creates a lazy reference field whose references are of the type
     * specified by referenceType.
     */

    public static Field createLazyReference(String fieldName, ReferenceType referenceType) {
        // The code is the base plus the enumerated value, so an enumerated value of 2 gives type
        // code 12.
        return new com.zenvenix.imp.Field(fieldName, (byte) (ReferenceType + (byte) referenceType.getEnumeratedValue()));
    }

    // create Field for primitive types
    public static Field createByte(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, ByteType);
    }

    public static Field createChar(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, CharType);
    }

    public static Field createShort(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, ShortType);
    }

    public static Field createInt(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, IntType);
    }

    public static Field createLong(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, LongType);
    }

    public static Field createFloat(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, FloatType);
    }

    public static Field createDouble(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, DoubleType);
    }

    public static Field createBoolean(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, BooleanType);
    }

    /**
     * Creates a string field (type <code>String</code>).
     */

    public static Field createString(String fieldName) {
        return new com.zenvenix.imp.Field(fieldName, StringType);
    }

    /**
     * Create a embedded string field with the specified
     * length.
     * @param fieldName The name of the field, a String.
     * @param length The size, in Java chars, of this string.
     * @return A Field containing an embedded string.
     */
    public static Field createEmbeddedString(String fieldName, int length) {
        // Fixed length, given in Java chars, set through makeEmbedded(length).
        return new StringField(fieldName).makeEmbedded(length);
    }

    /**
     * Create an embedded string field of variable length.
     * The length of this object is determined
     * by its contents.
     * @param fieldName The name of the field, a String.
     * @return A Field containing an embedded string.
     */
    public static Field createEmbeddedString(String fieldName) {
        // No makeEmbedded call here; the stored length follows the string's contents.
        return new StringField(fieldName);
    }
    /**
     * Create a class field for the named class.
     * A class name of "java.lang.String" yields a string field.
     */
    public static Field createClass(String fieldName, String className) {
        if (className == null)
            Utilities.throwNullArgumentException("Field", "createClass", "className");
        // "java.lang.String" becomes a plain string field rather than a ClassField. Every other
        // name is kept unchanged.
        if (className.equals("java.lang.String"))
            return new com.zenvenix.imp.Field(fieldName, StringType);
        return new ClassField(fieldName, className, false);
    }

    /**
     * Create an interface field.
     */
    public static Field createInterface(String fieldName, String interfaceName) {
        if (interfaceName == null)
            Utilities.throwNullArgumentException("Field", "createInterface", "interfaceName");
        // The true flag marks an interface; createClass passes false for the same ClassField type.
        return new ClassField(fieldName, interfaceName, true);
    }


    /**
     * Creates an array of byte of length <code>size</code>
     */

    public static Field createByteArray(String fieldName, int size) {
        return new ArrayField(fieldName, ByteType, size);
    }

    /**
     * Creates an array of char of length <code>size</code>
     */

    public static Field createCharArray(String fieldName, int size) {
        return new ArrayField(fieldName, CharType, size);
    }

    /**
     * Creates an array of short of length <code>size</code>
     */

    public static Field createShortArray(String fieldName, int size) {
        return new ArrayField(fieldName, ShortType, size);
    }

    /**
     * Creates an array of int of length <code>size</code>
     */

    public static Field createIntArray(String fieldName, int size) {
        return new ArrayField(fieldName, IntType, size);
    }

    /**
     * Creates an array of long of length <code>size</code>
     */

    public static Field createLongArray(String fieldName, int size) {
        return new ArrayField(fieldName, LongType, size);
    }

    /**
     * Creates an array of float of length <code>size</code>
     */

    public static Field createFloatArray(String fieldName, int size) {
        return new ArrayField(fieldName, FloatType, size);
    }

    /**
     * Creates an array of double of length <code>size</code>
     */

    public static Field createDoubleArray(String fieldName, int size) {
        return new ArrayField(fieldName, DoubleType, size);
    }

    /**
     * Creates an array of boolean of length <code>size</code>
     */

    public static Field createBooleanArray(String fieldName, int size) {
        return new ArrayField(fieldName, BooleanType, size);
    }

    /**
     * Creates an array of String of length <code>size</code>
     */

    public static Field createStringArray(String fieldName, int size) {
        return new ArrayField(fieldName, StringType, size);
    }

    /**
     * Create an array of Objects of class type specified by
     * className, having length <code>size</code>.
     */
    public static Field createClassArray(String fieldName, String className, int size) {
        if (className == null)
            Utilities.throwNullArgumentException("Field", "createClassArray", "className");
        // Class and interface arrays carry an element type name, while primitive and string arrays
        // carry only the element code.
        return new ArrayField(fieldName, ClassType, className, size);
    }

    /**
     * Create an array of Objects of type interfaceName, having
     * length <code>size</code>.
     */

    public static Field createInterfaceArray(String fieldName, String interfaceName, int size) {
        if (interfaceName == null)
            Utilities.throwNullArgumentException("Field", "createInterfaceArray", "interfaceName");
        return new ArrayField(fieldName, InterfaceType, interfaceName, size);
    }

    /**
     * Create an array of references of the given reference type,
     * having length <code>size</code>.
     */
    public static Field createReferenceArray(String fieldName, int size, ReferenceType type) {
        // The element code uses the same base-plus-enumerated-value arithmetic as
        // createLazyReference.
        return new ArrayField(fieldName, (byte) (ReferenceType + (byte) type.getEnumeratedValue()), size);
    }

    /**
     * This is a simple mapping from Java primitive types to field types.
     * @param c A Java class (known to be one of the primitive types).
     * @return The type code for that class.
     */
    public static byte getPrimFieldTypeEnum(Class c) {
        // Only the eight primitive classes map here. Void.TYPE or any non-primitive class throws
        // FatalInternalException, which terminates the current object manager.
        if (c == Byte.TYPE)
            return Field.ByteType;
        if (c == Character.TYPE)
            return Field.CharType;
        if (c == Double.TYPE)
            return Field.DoubleType;
        if (c == Float.TYPE)
            return Field.FloatType;
        if (c == Integer.TYPE)
            return Field.IntType;
        if (c == Long.TYPE)
            return Field.LongType;
        if (c == Short.TYPE)
            return Field.ShortType;
        if (c == Boolean.TYPE)
            return Field.BooleanType;

        throw new FatalInternalException("Unrecognized Java primitive type: " + c);
    }

    /**
     * Returns true if the type is above Field.ReferenceType and at most
     * Field.ReferenceTypeMax.
     */
    public static final boolean isReferenceType(byte type) {
        byte max = ReferenceTypeMax;
        byte min = ReferenceType;
        // The lower bound is strict: codes 11 through 14 return true, and the base value 10
        // returns false.
        return (type > min && type <= max);
    }


}

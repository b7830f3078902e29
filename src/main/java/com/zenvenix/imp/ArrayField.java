package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.SchemaException;

/**
 * A field in the database schema that declares array type information.
 */
public class ArrayField extends Field {
    private byte elementType;
    private String elementClassType;
    private int dimensions;
    private int embeddedElementCount;
    boolean isEmbeddedField = false;

    /**
     * Creates a new array type field in a schema
     */
    public ArrayField(String name, byte elementType, String elementClassType,
                      int dimensions) {
        // Every array field reports the array type code 17; the element kind lives in elementType.
        super(name, (byte) 17);
        this.elementType = elementType;
        this.elementClassType = elementClassType;
        this.dimensions = dimensions;
    }

    public ArrayField(String name, byte elementType, int dimensions) {
        super(name, (byte) 17);
        this.elementType = elementType;
        this.elementClassType = null;
        this.dimensions = dimensions;
    }

    /**
     * Encode the type of this field as a string.
     * @param qualified Whether to decorate the class name with assembly name.
     */
    @Override
    void encodeType(StringBuffer encoding, boolean qualified) {

        if (isEmbeddedField) {
            encoding.append('E');
            // The declared element count is written between brackets, so a field embedded with
            // length 8 encodes as "E[8]" followed by the element type.
            encoding.append("[" + embeddedElementCount + "]");
        } else {
            // Only embedded arrays may hold reference elements; a non-embedded array whose
            // elements are references is rejected here rather than encoded.
            if (isReferenceType(elementType)) {
                throw new SchemaException("field \"" + name + "\" must be embedded; " +
                                          "top level lazy reference arrays are not currently supported.");
            }

            // A non-embedded array writes one "[]" per dimension, so a two-dimensional int array
            // gets "[][]" before the element encoding.
            for (int i=0; i<dimensions; i++) {
                encoding.append("[]");
            }
        }

        // Element types 15 and 16 both rely on elementClassType being set, which only the
        // four-argument constructor does.
        if (isGTSPrimitiveType(elementType)) {
            SchemaManager.encodePrimitiveType(elementType, encoding);
        } else if (elementType == 15) {
            // class element type
            SchemaManager.encodeClassType(elementClassType, encoding, qualified);
        } else if (elementType == 16) {
            // interface element type
            SchemaManager.encodeInterfaceType(elementClassType, encoding);
        } else {
          throw new FatalInternalException("ArrayField.encodeType() unknown type");
        }
    }

    /**
     * Get the type of the elements of this array as a basic or composite type
     * (GTS_ARRAY, etc.)
     */
    public int getElementType() {
        return elementType;
    }

    /**
     * The String type name of the elements of this array, if the elementType is
     * composite (in other words, the element type is not a basic object); null
     * if the elementType is basic.
     */
    public String getElementClassType() {
        return elementClassType;
    }

    public int getDimensions() {
        return dimensions;
    }

    public int getEmbeddedElementCount() {
        return embeddedElementCount;
    }

    /**
     * Get a String name for the basic or composite element type.
     */
    @Override
    public String getTypeName() {
        StringBuffer tmp  = new StringBuffer();
        // A non-null class name takes precedence over the basic element type name.
        if (this.elementClassType != null) {
            tmp.append(this.elementClassType);
        } else {
            tmp.append(getBasicTypeName(elementType));
        }
        for (int i = 0; i<dimensions; i++) {
            tmp.append("[]");
        }
        return tmp.toString();
    }

    boolean verifyEmbeddedArray(Object array) {

        // A non-array object has no component type and is never accepted.
        Class thisArrayClass = array.getClass().getComponentType();
        if (thisArrayClass == null) {
            return false;
        }

        // The length must match the count given to makeEmbedded exactly; a shorter or longer array
        // is rejected.
        if (getEmbeddedElementCount() != Utilities.getArrayElementCount(array)) {
            return false;
        }

        // Check that the element type matches the array type
        Class elementType = thisArrayClass.getComponentType();
        // Only one-dimensional arrays can be embedded, so an array whose elements are themselves
        // arrays fails.
        if (elementType != null) {
            // The array is multi-dimensional
            return false;
        } else if (this.elementClassType == null) {
            // An array of primitive values
            return thisArrayClass.isPrimitive() ||
                   thisArrayClass == Reference.class;
        } else {
            // An array of object values
            return !thisArrayClass.isPrimitive();
        }
    }

    /**
     * Indicates that this field of type array is to be embedded within the
     * declaring persistent class.
     */
    @Override
    public com.zenvenix.Field makeEmbedded(int arrayLength) {

        // Zero and negative lengths are rejected before any state changes, so a failed call leaves
        // the field non-embedded.
        if (arrayLength <= 0) {
            throw new IllegalArgumentException("The embedded field \"" + this.name + "\" must have a positive array length, not:" + arrayLength);
        }
        // Embedding is allowed for one-dimensional arrays only, matching verifyEmbeddedArray.
        if (this.getDimensions() > 1) {
            throw new IllegalArgumentException(
                    " The embedded field \"" + this.name + "\" must be a single dimensional array.");
        }

        this.isEmbeddedField = true;
        this.embeddedElementCount = arrayLength;
        return this;
    }


    /**
     * Returns whether this field is embedded.
     */
    @Override
    public final boolean isEmbedded() {
        return isEmbeddedField;
    }


}

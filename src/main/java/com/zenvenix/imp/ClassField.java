package com.zenvenix.imp;

import com.zenvenix.IPersistent;
import com.zenvenix.SchemaException;

import java.lang.reflect.Modifier;

/**
 * A field that declares a class or interface type.
 */
public class ClassField extends Field {
    private String className;
    boolean isInterface;
    boolean isEmbeddedField = false;

    /** Creates a new reference to a class in a schema */
    public ClassField(String name, String className, boolean isInterface) {
        super(name, (byte) 15);
        this.className = className;
        this.isInterface = isInterface;
    }

    /**
     * Get the class name.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Encode the type of this field as a string.
     * @param qualified Whether to decorate the class name with assembly name.
     */
    @Override
    void encodeType(StringBuffer encoding, boolean qualified) {

        // The 'E' marker goes in front of the class or interface encoding only for embedded
        // fields.
        if (isEmbeddedField) {

            // Check that the class can be embedded.
            Class theClass = null;
            encoding.append('E');

            // A class that cannot be loaded yet skips both checks below, so the field still
            // encodes and any problem shows up later.
            try {
                theClass = Class.forName(this.className);
            } catch (java.lang.ClassNotFoundException e) {} // class may not exist yet

            // An embedded class has to implement IPersistent.
            if (theClass != null && !IPersistent.class.isAssignableFrom(theClass)) {
                throw new SchemaException("The class \"" + this.className + "\" associated with the embedded field " +
                                          "\"" + this.getName() + "\" must implement the com.zenvenix.IPersistent interface.");
            }

            // An abstract class is rejected for embedding even when it implements IPersistent.
            if (theClass != null && Modifier.isAbstract(theClass.getModifiers())) {
                throw new SchemaException("The class \"" + this.className + "\" associated with the embedded field " +
                                          "\"" + this.getName() + "\" must not be abstract.");
            }

        }

        if (isInterface) {
            SchemaManager.encodeInterfaceType(className, encoding);
        } else {
            SchemaManager.encodeClassType(className, encoding, qualified);
        }
    }

    /**
     * Get a String name for the class type.
     */
    @Override
    public String getTypeName() {
        return className;
    }



    /**
     * Indicates that this field is to be embedded within the declaring class.
     */
    @Override
    public com.zenvenix.Field makeEmbedded() {

        // Interfaces are refused because embedding needs one concrete class; the flag is left
        // unchanged in that case.
        if (isInterface)
            throw new IllegalArgumentException("\"" + this.name + "\" cannot be embedded, since it is an interface type");

        this.isEmbeddedField = true;
        return this;
    }


    @Override
    public boolean isEmbedded() {
        return isEmbeddedField;
    }


}

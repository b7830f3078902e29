package com.zenvenix;

import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

/**
 * Provides access to the fields of an object for the Generic Object Model.
 */

public abstract class GenericObject {

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract Class getGenericObjectClass() throws ClassNotFoundException;

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract byte getByteField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract char getCharField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract short getShortField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract int getIntField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract long getLongField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract float getFloatField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract double getDoubleField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract boolean getBooleanField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract String getStringField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract Object getClassField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract Object getArrayField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract Reference getLazyReferenceField(int offset, ClassInfo classInfo, ReferenceType referenceType);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract Object getInterfaceField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setByteField(int offset, byte val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setCharField(int offset, char val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setShortField(int offset, short val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setIntField(int offset, int val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setLazyReferenceField(int offset, Reference val, ClassInfo classInfo, ReferenceType referenceType);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setLongField(int offset, long val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setFloatField(int offset, float val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setDoubleField(int offset, double val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setBooleanField(int offset, boolean val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setStringField(int offset, String val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setClassField(int offset, Object val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setArrayField(int offset, Object val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setInterfaceField(int offset, Object val, ClassInfo classInfo);


    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract Object getEmbeddedClassField(int offset, ClassInfo classInfo,
                                                 IPersistent template);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract Object getEmbeddedArrayField(int offset, ClassInfo classInfo,
                                                 Object template);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract Reference[] getEmbeddedLazyReferenceArrayField(int offset, ClassInfo classInfo,
                                                                   int stype, ReferenceType referenceType);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract String getEmbeddedStringField(int offset, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setEmbeddedClassField(int offset, IPersistent val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setEmbeddedArrayField(int offset, Object val, ClassInfo classInfo);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setEmbeddedLazyReferenceArrayField(int offset, Reference[] val, ClassInfo classInfo, ReferenceType referenceType);

    /**
     * This method is used to implement the Generic Object Model
     * @serial exclude
     */
    public abstract void setEmbeddedStringField(int offset, String val,
                                                ClassInfo classInfo);
}

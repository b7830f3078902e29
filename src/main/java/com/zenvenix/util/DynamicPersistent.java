package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;

import java.util.ArrayList;

/**
 * Base of the classes tools.ClassBuilder makes from a database's schema when a stored class is
 * not on the class path. Their fields are public and are loaded and stored by reflection, class
 * by class from the top of the hierarchy, in the field order of each class's ClassInfo.
 */
public class DynamicPersistent extends Persistent {

    public DynamicPersistent() {
    }

    public DynamicPersistent(ClassInfo ci) {
    }

    /** The classes between this one and DynamicPersistent, topmost first. */
    private Class[] storedClasses() {
        ArrayList list = new ArrayList();
        // Each class is put at the front of the list, so C extends B extends DynamicPersistent
        // gives [B, C]. For DynamicPersistent itself the list is empty.
        for (Class c = getClass(); c != DynamicPersistent.class; c = c.getSuperclass()) {
            list.add(0, c);
        }
        return (Class[]) list.toArray(new Class[list.size()]);
    }

    private static ClassInfo info(Class c) {
        ClassInfo ci = ClassInfo.get(c);
        // The ClassInfo is initialized before its fields are read.
        ci.initialize();
        return ci;
    }

    public void initializeContents(GenericObject go) {
        Class[] classes = storedClasses();
        for (int k = 0; k < classes.length; k++) {
            ClassInfo ci = info(classes[k]);
            Field[] fields = ci.getFields();
            for (int i = 0; fields != null && i < fields.length; i++) {
                // Stored fields are numbered from 1: fields[0] is field 1.
                int n = i + 1;
                Object value;
                switch (fields[i].getType()) {
                case Field.ByteType: value = Byte.valueOf(go.getByteField(n, ci)); break;
                case Field.CharType: value = Character.valueOf(go.getCharField(n, ci)); break;
                case Field.ShortType: value = Short.valueOf(go.getShortField(n, ci)); break;
                case Field.IntType: value = Integer.valueOf(go.getIntField(n, ci)); break;
                case Field.LongType: value = Long.valueOf(go.getLongField(n, ci)); break;
                case Field.FloatType: value = Float.valueOf(go.getFloatField(n, ci)); break;
                case Field.DoubleType: value = Double.valueOf(go.getDoubleField(n, ci)); break;
                case Field.BooleanType: value = Boolean.valueOf(go.getBooleanField(n, ci)); break;
                case Field.StringType: value = go.getStringField(n, ci); break;
                case Field.ClassType: value = go.getClassField(n, ci); break;
                case Field.InterfaceType: value = go.getInterfaceField(n, ci); break;
                case Field.ArrayType: value = go.getArrayField(n, ci); break;
                // A field of any other type is skipped, and its Java field keeps its value.
                default: continue;
                }
                set(classes[k], fields[i].getName(), value);
            }
        }
    }

    public void flushContents(GenericObject go) {
        Class[] classes = storedClasses();
        for (int k = 0; k < classes.length; k++) {
            ClassInfo ci = info(classes[k]);
            Field[] fields = ci.getFields();
            for (int i = 0; fields != null && i < fields.length; i++) {
                int n = i + 1;
                // Primitive fields come back boxed, which the casts below rely on. A null in a
                // primitive field would fail on unboxing.
                Object v = get(classes[k], fields[i].getName());
                switch (fields[i].getType()) {
                case Field.ByteType: go.setByteField(n, ((Byte) v).byteValue(), ci); break;
                case Field.CharType: go.setCharField(n, ((Character) v).charValue(), ci); break;
                case Field.ShortType: go.setShortField(n, ((Short) v).shortValue(), ci); break;
                case Field.IntType: go.setIntField(n, ((Integer) v).intValue(), ci); break;
                case Field.LongType: go.setLongField(n, ((Long) v).longValue(), ci); break;
                case Field.FloatType: go.setFloatField(n, ((Float) v).floatValue(), ci); break;
                case Field.DoubleType: go.setDoubleField(n, ((Double) v).doubleValue(), ci); break;
                case Field.BooleanType: go.setBooleanField(n, ((Boolean) v).booleanValue(), ci); break;
                case Field.StringType: go.setStringField(n, (String) v, ci); break;
                case Field.ClassType: go.setClassField(n, v, ci); break;
                case Field.InterfaceType: go.setInterfaceField(n, v, ci); break;
                case Field.ArrayType: go.setArrayField(n, v, ci); break;
                // Fields of any other type are not written.
                default: break;
                }
            }
        }
    }

    public void clearContents() {
        Class[] classes = storedClasses();
        for (int k = 0; k < classes.length; k++) {
            // This clears every non-static reference field declared in the stored classes,
            // including ones not in the ClassInfo. Primitive fields keep their values.
            java.lang.reflect.Field[] fields = classes[k].getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (!fields[i].getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isStatic(fields[i].getModifiers())) {
                    set(classes[k], fields[i].getName(), null);
                }
            }
        }
    }

    private Object get(Class c, String name) {
        try {
            // getDeclaredField finds only fields declared in c itself. A missing or inaccessible
            // field is reported as an ObjectStoreException.
            return c.getDeclaredField(name).get(this);
        } catch (ReflectiveOperationException e) {
            throw new ObjectStoreException("Unable to read field " + name + " of " + c.getName() + ": " + e);
        }
    }

    private void set(Class c, String name, Object value) {
        try {
            c.getDeclaredField(name).set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new ObjectStoreException("Unable to set field " + name + " of " + c.getName() + ": " + e);
        }
    }
}

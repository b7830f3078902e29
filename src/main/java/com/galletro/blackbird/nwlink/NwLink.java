/*
 * Abstract base for links. It supplies typed property holders that read and write named values in
 * a java.util.Properties table and fall back to string defaults. It also manages the one common
 * property, weight, and answers ioctl queries for it. Because the holders are inner classes, each
 * holder belongs to a link instance. weight.value reads as 0 until propertyTableToCommonProps has
 * loaded a table.
 */
package com.galletro.blackbird.nwlink;

import com.galletro.blackbird.sys.ESysIoctlException;
import com.galletro.blackbird.sys.ISysIoctl;

import java.util.Properties;

public abstract class NwLink extends NwLinkObject implements ISysIoctl  {
    public NwLink() {
        setDefaultTracePrefix();
    }

    /**
     * defValue is always passed in as a String, and the subclasses cast it back to String when
     * they parse it.
     */
    public abstract class Property {
        public Property(String name, String defValue) {
            this.name = name;
            this.defValue = defValue;
        }
        public abstract void load(Properties pt);
        public abstract void save(Properties pt);
        public String name;
        public Object defValue;
    }
    
    public class IntProperty extends Property {
        public IntProperty(String name, String defValue) {
            super(name, defValue);
        }
        public final void load(Properties pt) {
            // A missing key falls back to defValue. If the text does not parse, the error is
            // swallowed and value keeps its earlier content, so "abc" leaves it at 0. A non-String
            // entry fails the cast outside the try, and that error propagates.
            String txt = (String)pt.get(name);
            try { value = Integer.parseInt((txt != null) ? txt : (String)defValue); } catch (Exception e) {}
        }
        public final void save(Properties pt) {
            pt.put(name, String.valueOf(value));
        }
        /**
         * Zero until a load succeeds.
         */
        public int value;
     }
    
    public class ShortProperty extends Property {
        public ShortProperty(String name, String defValue) {
            super(name, defValue);
        }
        public final void load(Properties pt) {
            String txt = (String)pt.get(name);
            // Parsing follows the short range, so "40000" throws inside the try and value stays
            // unchanged.
            try { value = Short.parseShort((txt != null) ? txt : (String)defValue); } catch (Exception e) {}
        }
        public final void save(Properties pt) {
            pt.put(name, String.valueOf(value));
        }
        public short value;
     }
    
    public class StringProperty extends Property {
        public StringProperty(String name, String defValue) {
            super(name, defValue);
        }
        public final void load(Properties pt) {
            // No parsing is done here. A missing key yields defValue, which may itself be null.
            value = (String)pt.get(name);
            if  (value == null) value = (String)defValue;
        }
        public final void save(Properties pt) {
            // Removing the key when value is null means a later load falls back to the default
            // again.
            if  (value != null) pt.put(name, value); else pt.remove(name);
        }
        public String value;
    }
    
    public class BooleanProperty extends Property {
        public BooleanProperty(String name, String defValue) {
            super(name, defValue);
        }
        public final void load(Properties pt) {
            String txt = (String)pt.get(name);
            // Boolean.valueOf does not throw. Any text other than a case-insensitive "true" gives
            // false, so "yes" becomes false, and null text also gives false.
            try { value = Boolean.valueOf((txt != null) ? txt : (String)defValue); } catch (Exception e) {}
        }
        public final void save(Properties pt) {
            pt.put(name, String.valueOf(value));
        }
        public boolean value;
    }
    
    // Load common properties
    public final void propertyTableToCommonProps(Properties pt) {
        // weight is the only common property. With no "weight" key it loads the default "0".
        weight.load(pt);
    }

    // Save common properties
    public final void commonPropsToPropertyTable(Properties pt) {
        weight.save(pt);
    }

    // Common property declarations
    private final IntProperty     weight  = new IntProperty("weight", "0");

    // Common property names
    private static final String WEIGHT_PROPNAME  = "weight";
    
    /**
     * The command and property names are both matched case-insensitively, so ioctl("GETPROP",
     * "Weight") returns the boxed weight.value. Non-String data, including null, fails with the
     * "String" error, and any other command fails as invalid. A null name throws from
     * compareToIgnoreCase.
     */
    public Object ioctl(String name, Object data) throws ESysIoctlException, ENwLinkException  {
        if (name.compareToIgnoreCase("getprop") == 0) {
            //data is a string property name
            if (data instanceof String) {
                if (((String)data).compareToIgnoreCase(WEIGHT_PROPNAME) == 0) {
                    return new Integer(weight.value);
                }
            } else {
                throw new ESysIoctlException("data argument needs to be a String");
            }
        } else {
            throw new ESysIoctlException("invalid command");
        }
        // Reached only when data is a String that names no known property.
        throw new ESysIoctlException("invalid property");
    }
}

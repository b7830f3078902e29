/*
 * Builds INwLink instances from a descriptor. It maps the protocol to an implementation class name
 * (tcp or ssl, case-insensitive), loads that class by reflection, and calls its static
 * create(Integer, String) with the link type and the whole descriptor. Each reflective failure
 * becomes a link exception that names the failed step, and exceptions thrown inside create are
 * rewrapped around their cause. The classes are named only as strings, so this code does not
 * depend on them at compile time, and a class that is absent at run time shows up as
 * ENwLinkClassLoadException.
 */
package com.galletro.blackbird.nwlink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NwLinkFactory {
    private static String parseClassFromDescriptor(String descriptor) throws ENwLinkException {
        //descriptor format must be: <protocol>://<address>...
        int idx = 0;
        if ((idx = descriptor.indexOf("://")) <= 0) {
            throw new ENwLinkDescriptorFormatException(descriptor);
        } else {
            return descriptor.substring(0, idx);
        }
    }
    
    public static INwLink create(int iType, String descriptor)
        throws ENwLinkInvalidClassException, ENwLinkClassLoadException, ENwLinkException {
        // A null descriptor is rejected here, before indexOf could dereference it.
        if (descriptor == null) {
            throw new IllegalArgumentException();
        }
        INwLink link = null;
        String className = null;
        String proto = parseClassFromDescriptor(descriptor);
        if (proto != null) {
            // The comparison ignores case, so "TCP" selects the TCP class. Any other protocol,
            // such as "udp", leaves className null and ends in ENwLinkInvalidClassException.
            if (proto.compareToIgnoreCase("tcp") == 0) {
                className = "com.galletro.blackbird.nwlink.tcp.TCPNwLink";
            } else if (proto.compareToIgnoreCase("ssl") == 0) {
                className = "com.galletro.blackbird.nwlink.ssl.SSLNwLink";
            }
        }
        if (className != null) {
            Class cls = null;
            Method ml = null;
            
            //Attempt to load the link class
            try {
                // Only these two failures are translated; any other linkage error from loading the
                // class propagates unchanged.
                cls = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new ENwLinkClassLoadException("Link class [" + className + "] could not be found");
            } catch (UnsupportedClassVersionError e) {
                throw new ENwLinkException ("Link class [" + className + "] is not supported by this VM <version=" + System.getProperty("java.vm.version") + ">");
            }
            
            //Attempt to load the link class instantiation method
            try {
                // The parameter types are boxed Integer and String. getMethod finds only a public
                // create with exactly these types, so create(int, String) would not match.
                Class[] mParams = { Class.forName("java.lang.Integer"), Class.forName("java.lang.String") };
                ml = cls.getMethod("create", mParams);
            } catch (ClassNotFoundException e) {
                throw new InternalError("Failed to load class java.lang.Integer or java.lang.String during instantiation of link class [" + className + "]");
            } catch (SecurityException e) {
                throw new ENwLinkClassLoadException ("Access to instantiation method 'create(Integer, String)' in class [" + className + "] is denied");
            } catch (NoSuchMethodException e) {
                throw new ENwLinkClassLoadException ("Class [" + className + "] is not a valid link class <Class instantiation mehod 'create(Integer, String)' could not be found>");
            }
            
            //Attempt to instantiate the link object
            Object o = null;
            try {
                Object[] args = { new Integer(iType), descriptor };
                // The receiver is null, so create must be static. The Integer is built from iType
                // and passed as-is.
                o = ml.invoke(null, args);
            } catch (IllegalAccessException e) {
                throw new ENwLinkClassLoadException("Access to instantiation method 'create(Integer, String)' in class [" + className + "] is denied");
            } catch (InvocationTargetException e) {
                // The cause is whatever create threw. An ENwLinkException from create is wrapped
                // again instead of being rethrown directly.
                throw new ENwLinkException(e.getCause());
            }
            
            //Attempt to obtain the link object
            try {
                // If create returns null, the cast succeeds and the factory returns null.
                link = (INwLink)o;
            } catch (ClassCastException e) {
                throw new ENwLinkClassLoadException ("Class [" + className + "] is not a valid link class <Class instantiation mehod 'create(Integer, String)' returned an invalid type>");
            }
        } else {
            // The message carries the protocol text, not a class name.
            throw new ENwLinkInvalidClassException(proto);
        }
        
        return link;
    }
}

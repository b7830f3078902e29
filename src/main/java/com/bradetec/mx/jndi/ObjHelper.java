package com.bradetec.mx.jndi;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Turns the elements that hold JNDI bindings back into objects: a "SerializedObject" element
 * holds the serialized object in its "data" attribute; a "ReferenceObject" element holds a
 * JNDI reference as the attributes className, factoryClassName, factoryLocation and the
 * attribute set refAddrs (address type to content).
 */
public final class ObjHelper
{
    private ObjHelper()
    {
    }

    public static Object deserializeObject(byte[] bytes) throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))
        {
            protected Class resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                // The context class loader is tried first, so classes visible to the calling
                // thread resolve; false means a class is not initialized while it is resolved.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader != null)
                {
                    try
                    {
                        return Class.forName(desc.getName(), false, loader);
                    }
                    catch (ClassNotFoundException e)
                    {
                        // try the stream's own resolution
                    }
                }
                // Reached when there is no context loader or it cannot find the class.
                return super.resolveClass(desc);
            }
        };
        try
        {
            return in.readObject();
        }
        finally
        {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    public static Reference convertElementToRef(IElement element, boolean verbose)
    {
        IAttributeSet attrs = element.getAttributes();
        // Missing attributes give null class names in the reference.
        Reference ref = new Reference((String)attrs.getAttribute("className"), (String)attrs.getAttribute("factoryClassName"),
                                      (String)attrs.getAttribute("factoryLocation"));
        IAttributeSet addrs = (IAttributeSet)attrs.getAttribute("refAddrs");
        if (addrs != null)
        {
            for (Iterator it = addrs.getAttributes().entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)it.next();
                // Every address content becomes a string; a null value becomes "null".
                ref.add(new StringRefAddr((String)entry.getKey(), String.valueOf(entry.getValue())));
            }
        }
        if (verbose)
            System.out.println("Reference from " + element.getIdentity().getName() + ": " + ref);
        return ref;
    }

    /** Throws the failure as a NamingException (itself, or one with it as root cause). */
    public static void throwNamingException(Exception ex, boolean verbose) throws NamingException
    {
        // This method always throws; verbose only adds the printed stack trace.
        if (verbose)
            ex.printStackTrace();
        if (ex instanceof NamingException)
            throw (NamingException)ex;
        // When the failure has no message, its toString() is used; the original stays reachable as
        // the root cause.
        NamingException ne = new NamingException(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        ne.setRootCause(ex);
        throw ne;
    }
}

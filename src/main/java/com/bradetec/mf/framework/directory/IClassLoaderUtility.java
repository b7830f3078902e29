package com.bradetec.mf.framework.directory;

/**
 * Loads a class (a directory service handler) from a ';' separated class path.
 */
public interface IClassLoaderUtility
{
    /**
     * Any failure to find or load the class surfaces as Exception.
     */
    public Class loadClass(String className, String classPath) throws Exception;
}

/*
 * Builds and caches three kinds of URLClassLoader for a container: one global loader, shared
 * loaders keyed by "container:delegateName", and private loaders keyed by "container:id". A
 * private loader looks for a class or resource first in the current global loader, then in each
 * shared loader it names, then in its own URLs, and last through normal parent delegation; a
 * shared loader does the same but skips the shared step. Static maps record which private ids use
 * each shared loader and which id last registered it, so removeLoaderUsages can drop a shared
 * loader once its last user leaves. When the class is itself defined by a private loader, its
 * static initializer registers a diagnostics provider whose trace masks the loaders read
 * reflectively. All registry methods synchronize on the class.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.framework.IContainer;
import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Factory for the container's global, shared (delegate) and private (delegating) class loaders.
 */
public class ClassLoaderFactory
{
    private static final boolean DEBUG = false;
    
    // the private loader cache : containerName:id ==> class loader
    private static HashMap m_delegatingLoaders = new HashMap();    
    // the shared loader cache : containerName:delegateName ==> class loader
    private static HashMap m_delegateLoaders = new HashMap();    
    // the global loader for everything 
    private static URLClassLoader m_globalLoader;
    // contains delegateName ==> last loaderOwner 
    private static HashMap m_delegateLoaderOwners = new HashMap();
    // contains delegateName ==> set of loaderOwners
    private static HashMap m_delegateLoaderUsages = new HashMap();

    /**
     * Set through setTraceMask and used only by logClassLoadingFailure; while it is null, failed
     * class loads in private loaders are not logged at all.
     */
    private static IContainer m_container;
    /**
     * Bit 0x400 of this mask turns on the detailed failure report that private loaders write when
     * a class cannot be found.
     */
    private static int m_traceMask;
    
    
    /**
     * Shared zero-length arrays passed to toArray as type templates; when the collection is empty,
     * toArray hands back this same shared instance, so callers must not rely on getting a fresh
     * array.
     */
    public static final String [] EMPTY_STRING_ARRAY = new String[0];
    public static final URL [] EMPTY_URL_ARRAY = new URL[0];

    /**
     * Read once, when the class is initialized, so setting the property later has no effect; its
     * path-separator list is put in front of every private loader's classpath.
     */
    private static String m_devPrivateClasspath = System.getProperty("bradetec.mf.devPrivateClasspath");
    /**
     * Same as the private path above, but applied to each shared loader's classpath; it is also
     * read once at class initialization.
     */
    private static String m_devSharedClasspath = System.getProperty("bradetec.mf.devSharedLibraryClasspath");
    
    // SDF support
    
    private final static int SDF_TRACE_NOTHING = 0x0;
    /**
     * Bits of an SDF trace mask; each set bit adds one line to the message built by
     * getSDFTraceMessage, for example mask 5 gives the name line and the path line.
     */
    private final static int SDF_TRACE_NAME = 0x1;
    private final static int SDF_TRACE_LOADER_NAME = 0x2;
    private final static int SDF_TRACE_LOADED_PATH = 0x4;
    private final static int SDF_TRACE_LOADING_THREAD = 0x8;
    
    /**
     * Diagnosed-instance identifiers; updateTraceLevel and showTraceLevel compare the doiID
     * against these to pick the class mask or the resource mask.
     */
    private final static String SDF_DOIID_CLASSES = "Classes";
    private final static String SDF_DOIID_RESOURCES = "Resources";

    // Set only when this class was loaded by a private (delegating) loader; the
    // SDF trace masks and the trace method are reached reflectively through it
    public static Class m_classLoaderFactoryClass;

    // looked up by name via reflection
    public static int m_sdfClassTraceMask = 0;
    /**
     * Written by updateTraceLevel and read through reflection in traceResourceLoading; any value
     * above zero enables resource tracing.
     */
    public static int m_sdfResourceTraceMask = 0;

    /**
     * Package-private hook that stores the failure-logging mask and the container used to write
     * those logs; both stay unset until it is called.
     */
    static void setTraceMask(int traceMask, IContainer container)
    {
        m_traceMask = traceMask;
        m_container = container;
    }

    /**
     * Prepends the dev private classpath when that property is set, escapes spaces, creates the
     * loader, then registers it and its shared-loader usages. A second call with the same
     * container and id replaces the map entry. When no dev path is prepended, escapeURLs replaces
     * elements of the caller's own array.
     */
    public synchronized static ClassLoader createDelegatingLoader(String containerName, String id, URL[] classpath, ClassLoader parent, String[] delegateLoaderNames)
    {
        
        if (m_devPrivateClasspath != null)
        {
            classpath = prependClasspath(m_devPrivateClasspath, classpath);
        }
        
        escapeURLs(classpath);
        
        ClassLoader loader = new DelegatingLoader(containerName, id, classpath, parent, delegateLoaderNames);

        // For example, container "c1" and id "A" give the key "c1:A", which getDelegatingLoader
        // and removeLoaderUsages look up later.
        m_delegatingLoaders.put(containerName + ':' + id, loader);
        // Records this id as a user of each named shared loader, even a shared loader that has not
        // been registered yet.
        addDelegateLoaderUsages(containerName, id, delegateLoaderNames);
            
        return loader;
    }

    /**
     * Returns null when no private loader is registered under "containerName:id".
     */
    public synchronized static URLClassLoader getDelegatingLoader(String containerName, String id)
    {
        return (URLClassLoader) m_delegatingLoaders.get(containerName + ':' + id);
    }

    /**
     * Reuses the shared loader already cached under "containerName:delegateName"; in that case the
     * classpath and parent passed here are ignored, although the classpath array is still escaped.
     * The call always re-registers the loader and, when id is not null, makes this id its owner.
     */
    public synchronized static ClassLoader createDelegateLoader(String containerName, String id, String delegateName, URL[] classpath, ClassLoader parent)
    {
        if (m_devSharedClasspath != null)
        {
            classpath = prependClasspath(m_devSharedClasspath, classpath);
        }

        escapeURLs(classpath);

        ClassLoader loader = (ClassLoader) m_delegateLoaders.get(containerName+':' +delegateName);
        
        if (loader == null)
        {
            // create a new loader
            loader = new DelegateLoader(containerName, delegateName, classpath, parent);
        }

        // add loader to owner's reference map    
        addDelegateLoader(containerName, id, delegateName, loader);

        // return either the existing, or new loader
        return loader;
    }


    /**
     * An existing global loader is reused only when the system property bradetec.mf.lsd.colocate is
     * true. Otherwise every call builds a new one and replaces m_globalLoader, which all loaders
     * created from then on consult.
     */
    public synchronized static URLClassLoader createGlobalLoader(String containerName, URL[] classpath, ClassLoader parent)
    {
        // Both conditions are needed for reuse: an existing global loader and the colocate
        // property set to "true".
        if (m_globalLoader != null && 
            Boolean.getBoolean("bradetec.mf.lsd.colocate") )
        {
            return m_globalLoader;        
        }
                
        // Unlike the dev private and shared paths, this property is read on every call.
        String devClasspath = System.getProperty("bradetec.mf.devGlobalClasspath");
        if (devClasspath != null)
        {
            classpath = prependClasspath(devClasspath, classpath);
        }

        escapeURLs(classpath);
        
        // The loaders never keep their own reference to the global loader; every loadClass and
        // getResource reads m_globalLoader at call time, so replacing it here also changes lookups
        // in loaders that already exist.
        m_globalLoader = new GlobalLoader(containerName, classpath, parent);

        return m_globalLoader;
    }

    /**
     * this is here so that containers inside a process can share the global
     * class loader. If the global loader is already created, it will not be overridden
     * @param globalLoader
     */
    public synchronized static void setGlobalLoader(URLClassLoader globalLoader)
    {
        // The first loader that is set or created wins; later calls do nothing while
        // m_globalLoader is non-null.
        if (m_globalLoader == null)
        {
            m_globalLoader = globalLoader;
        }
    }
    

    /**
     * Registers a private loader built elsewhere, with the same map entry and usage bookkeeping as
     * createDelegatingLoader but without adding the dev classpath or escaping URLs.
     */
    public synchronized static void addDelegatingLoader(String containerName, String id, String[] delegateLoaderNames, ClassLoader loader)
    {
        m_delegatingLoaders.put(containerName + ':' + id, loader);
        addDelegateLoaderUsages(containerName, id, delegateLoaderNames);
    }
    
    /**
     * Stores or overwrites the shared loader under "containerName:delegateName". When id is given,
     * the owner entry is overwritten too, so the last caller with an id becomes the recorded
     * owner; a null id leaves any previous owner in place.
     */
    public synchronized static void addDelegateLoader(String containerName, String id, String delegateName, ClassLoader loader)
    {
        m_delegateLoaders.put(containerName + ':' + delegateName, loader);
        if (id != null)
        {
            m_delegateLoaderOwners.put(containerName + ':' + delegateName, containerName + ':' + id);
        }
    }

    /**
     * Keeps one set of users per shared key; for example, ids "A" and "B" in container "c1" that
     * both name "lib" leave "c1:lib" mapped to {"c1:A", "c1:B"}. Adding the same id twice keeps
     * one entry because it is a set.
     */
    private synchronized static void addDelegateLoaderUsages(String containerName, String id, String[] delegateNames)
    {
        if (delegateNames == null || delegateNames.length == 0)
        {
            return;
        }

        for (int i = 0;i< delegateNames.length;i++)
        {
            HashSet delegateLoaderUsage = (HashSet) m_delegateLoaderUsages.get(containerName + ':' + delegateNames[i]);
            if (delegateLoaderUsage == null)
            {
                delegateLoaderUsage = new HashSet();
                m_delegateLoaderUsages.put(containerName + ':' + delegateNames[i],  delegateLoaderUsage);
            }
            
            delegateLoaderUsage.add(containerName + ':' + id);
        }
    }

    /**
     * Undoes the bookkeeping for one private loader. The id is removed from every usage set, and a
     * shared loader is dropped only when that removal leaves its set empty. Then one owner entry
     * and the private loader itself are removed.
     */
    public synchronized static void removeLoaderUsages(String containerName, String id)
    {
        // remove the usage data of shared classloaders
        Iterator iterator = m_delegateLoaderUsages.entrySet().iterator();
        while(iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            
            HashSet delegateLoaderUsage = (HashSet) entry.getValue();

            // remove is evaluated first, so a set that never held this id is left alone; the
            // shared loader goes only when the set becomes empty through this removal.
            if (delegateLoaderUsage.remove(containerName + ':' + id) && 
                delegateLoaderUsage.isEmpty() )
            {
                // remove the shared one only if there are no users
                m_delegateLoaders.remove(entry.getKey());
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the entry set.
                iterator.remove();
            }
        }
        
        // remove owner map
        iterator = m_delegateLoaderOwners.entrySet().iterator();
        // The loop stops at the first owner entry that matches, so if this id owns several shared
        // names, one call clears only one of them.
        while(iterator.hasNext())
        {
            // find the delegate(sharedName) which is owned by the id (componentName) , remove it from the list
            Map.Entry entry = (Map.Entry) iterator.next();
            String ownerID = (String) entry.getValue();
            if (ownerID.equals(containerName + ':' + id))
            {
                iterator.remove();
                break;
            }
        }
        
        
        
        // remove the private classloader
        m_delegatingLoaders.remove(containerName + ':' + id);
    }

    /**
     * Finds the first shared loader owned by this id and returns every user registered for it,
     * given as "container:id" strings and including the owner itself if it uses that loader. For
     * example, owner "c1:A" of "c1:lib" with users {"c1:A", "c1:B"} returns both. It returns an
     * empty array when the id owns nothing.
     */
    public synchronized static String[] getDependentComponents(String containerName, String id)
    {
        Iterator iterator = m_delegateLoaderOwners.entrySet().iterator();
        while(iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            String ownerID = (String) entry.getValue();
            if (ownerID.equals(containerName + ':' + id))
            {
                String delegateName = (String) entry.getKey();
                HashSet ids = (HashSet) m_delegateLoaderUsages.get(delegateName);
                
                return ids == null ? EMPTY_STRING_ARRAY : (String[]) ids.toArray(EMPTY_STRING_ARRAY);
            }
        }
        
        return EMPTY_STRING_ARRAY;
    }

    /**
     * Splits addClasspath on the platform path separator, turns each element into a file URL and
     * puts these in front of the existing entries. For example, "a.jar:lib" with [x] on a Unix
     * system gives [file:.../a.jar, file:.../lib, x]. An element that fails to convert is printed
     * and skipped, and existingClasspath must not be null.
     */
    public static URL[] prependClasspath(String addClasspath, URL [] existingClasspath)
    {
        ArrayList aggregatedClasspath = new ArrayList();
        StringTokenizer st = new StringTokenizer(addClasspath, File.pathSeparator);
        while(st.hasMoreTokens())
        {
            String pathElement = st.nextToken();
            if (pathElement.length() > 0)
            {
                try
                {
                    // File.toURL leaves spaces unescaped; the create methods later pass the whole
                    // array through escapeURLs.
                    aggregatedClasspath.add(new File(pathElement).toURL());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        for(int i=0; i < existingClasspath.length; i++)
        {
            aggregatedClasspath.add(existingClasspath[i]);
        }
        
        return (URL[]) aggregatedClasspath.toArray(EMPTY_URL_ARRAY);
                        
    }

    /**
     * Private per-component loader. It consults the global loader, then its named shared loaders
     * in array order, then its own URLs, and only then standard parent-first delegation.
     */
    public static class DelegatingLoader extends URLClassLoader
    {
        private String containerName;
        private String id;
        private String[] delegateLoaderNames;
        /**
         * Names of resources for which getResource returned null; it is never cleared, so such a
         * name stays unfound for the life of this loader.
         */
        private HashSet notFounds = new HashSet();

        private DelegatingLoader(String containerName, String id, URL[] urls, ClassLoader parent, String[] delegateLoaderNames)
        {
            super(urls, parent);
            this.containerName = containerName;
            this.id = id;
            this.delegateLoaderNames = delegateLoaderNames;
        }

        public String[] getDelegateLoaderNames()
        {
            // Returns a copy, so callers cannot reorder or change the shared-loader lookup list.
            return delegateLoaderNames == null ? null : delegateLoaderNames.clone();
        }

        public String toString()
        {
            return '[' + containerName + ':' + id  + "] "  + DelegatingLoader.class.getName();
        }

        
        /**
         * Sends the single-argument form through the overridden two-argument method so the custom
         * lookup order applies.
         */
        public Class loadClass(String name)
            throws ClassNotFoundException
        {
            return loadClass(name, false);
        }

        /**
         * Synchronized on the loader so that two threads cannot define the same class at once
         * through findClass.
         */
        protected synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
        {
            Class loadedClass = null;

            try
            {
                // For array names such as "[Lp.C;", Class.forName with this loader resolves the
                // component type through this same loadClass.
                if (name.startsWith("["))
                {
                    loadedClass = Class.forName(name, false, this);
                    
                    // arrays cannot be resolved
                    return loadedClass;
                }

                // A class that this loader already defined is returned before any other loader is
                // consulted.
                loadedClass = findLoadedClass(name);
    
                if (loadedClass != null)
                {
                    // no need to resolve 
                    return loadedClass;
                }
                
                // For example, "p.q.C" becomes "p/q/C.class", the resource name probed in each
                // candidate loader.
                String classFilename = name.replace('.','/') + ".class";
                
                // check if it's in the global loader, if so immediate delegate if so
                URL url = m_globalLoader.findResource(classFilename);
                // If the global loader's own URLs hold the class file, the whole load goes to it
                // even when this loader's URLs hold the same class. The global loader must have
                // been created or set before any lookup, since m_globalLoader is used without a
                // null check.
                if (url != null)
                {
                    loadedClass = m_globalLoader.loadClass(name);
                    
                    // no need to resolve
                    return loadedClass;
                }

                // ditto with delegates
                if (delegateLoaderNames != null)
                {
                    // The first shared loader in name order that holds the class file wins; names
                    // with no registered loader are skipped.
                    for (int i = 0;i < delegateLoaderNames.length; i++)
                    {
                        URLClassLoader loader = (URLClassLoader)
                            m_delegateLoaders.get(containerName+':' + delegateLoaderNames[i]);
                    
                        if (loader != null)
                        {
                            url = loader.findResource(classFilename);
                            if (url != null)
                            {
                                loadedClass = loader.loadClass(name);
                                
                                // no need to resolve
                                return loadedClass;
                            }
                        }
                    }
                }
    
                try
                {
                    // findClass searches only this loader's URLs and defines the class here; a
                    // found class is reported to the SDF class trace.
                    loadedClass = findClass(name);
                    traceClassLoading(loadedClass, this, findResource(classFilename));
                    // no need to resolve
                    return loadedClass;
                }
                catch(ClassNotFoundException e1)
                {
                    // if there is a class resolution issue, we should still allow the url classloader 
                    // version of resolution to go through
                }
                catch(NoClassDefFoundError e2)
                {
                    // if there is a class resolution issue, we should still allow the url classloader 
                    // version of resolution to go through
                }
                        
                // do the URL classloader version
                try
                {
                    // Falls back to standard parent-first lookup; a failure here is logged through
                    // logClassLoadingFailure and then rethrown unchanged.
                    loadedClass = super.loadClass(name, resolve);
                    return loadedClass;
                }
                catch(LinkageError e1)
                {
                    logClassLoadingFailure(name, e1);
                    throw e1;
                }
                catch(ClassNotFoundException e2)
                {
                    logClassLoadingFailure(name, e2);
                    throw e2;
                }
            }
            finally
            {
                // Every path that obtained a class passes through here, so resolveClass runs
                // whenever resolve is true; when an exception escapes, loadedClass is still null
                // and nothing is resolved.
                if (loadedClass != null && resolve)
                {
                    resolveClass(loadedClass);
                }
            }
                
        }

        /**
         * Resolves resources in the same order as classes: global loader, shared loaders, own
         * URLs, then parent-first lookup. Names that failed once are answered from notFounds. The
         * set is a plain HashSet, so every access is synchronized on it because this method is not
         * synchronized.
         */
        public URL getResource(String name)
        {
            synchronized (notFounds)
            {
                if (notFounds.contains(name))
                {
                    return null;
                }
            }
            
            URL url = null;
            
            // check the global loader first
            url = m_globalLoader.findResource(name);
            if (url != null)
            {
                // Only names that are not class files are traced here; class files are traced by
                // loadClass when the class is defined.
                if (!name.endsWith(".class"))
                {
                    traceResourceLoading(name, m_globalLoader, url);
                }
                
                return url;
            }

            if (delegateLoaderNames != null)
            {
                for (int i = 0;i < delegateLoaderNames.length; i++)
                {
                    URLClassLoader loader = (URLClassLoader)
                        m_delegateLoaders.get(containerName + ':' + delegateLoaderNames[i]);
                    
                    if (loader != null)
                    {
                        url = loader.findResource(name);
                        if (url != null)
                        {
                            if (!name.endsWith(".class"))
                            {
                                traceResourceLoading(name, loader, url);
                            }
                
                            return url;
                        }
                    }
                }
            }
            
            url = findResource(name);
            if (url != null)
            {
                if (!name.endsWith(".class"))
                {
                    traceResourceLoading(name, this, url);
                }
                
                return url;
            }
            
            // Last resort through the standard parent-first search; a miss here is cached in
            // notFounds so later calls return null at once.
            url = super.getResource(name);
            
            if (url != null)
            {
                if (!name.endsWith(".class"))
                {
                    // A null loader is printed as "<system loader>" by getSDFTraceMessage.
                    traceResourceLoading(name, null, url);
                }
            }
            else
            {
                synchronized (notFounds)
                {
                    notFounds.add(name);
                }
            }
            
            return url;
        }

        /**
         * Goes through the overridden getResource, so the lookup order and the notFounds cache
         * also apply to streams. An IOException while opening becomes a null result.
         */
        public InputStream getResourceAsStream(String name)
        {
            URL url = getResource(name);
            
            try
            {
                return url != null ? url.openStream() : null;
            }
            
            catch(IOException e)
            {
                return null; 
            }
            
        }
        
        /**
         * Writes the loader graph for a failed class load: this loader's URLs, each registered
         * shared loader with its URLs, and the parent's URLs. Nothing is written when no container
         * is set, when the name contains ".prBundle_" after its first character, or when bit 0x400
         * of m_traceMask is clear.
         */
        private void logClassLoadingFailure(String name, Throwable throwable)
        {
            if(m_container == null) {
                return;
            }
            
            if(name.indexOf(".prBundle_") > 0) // suppress bundle class loading failure errors
            {
                return;
            }
            
            if ((m_traceMask & 0x400) > 0)
            {
                // An id of "AGENT" is logged with a null log id; any other id is passed through as
                // the log id.
                String logID = id.equals("AGENT") ? null : id;
                
                boolean traceDetail = true;
    
                StringBuffer sb = new StringBuffer("Failed to load class (");
                sb.append(name).append(")...");
                sb.append(IContainer.NEWLINE);            
                sb.append("Class loader graph...");
                sb.append(IContainer.NEWLINE);
                sb.append("\tPrivate loader: " + this);
                if (traceDetail)
                {
                    appendURLs(sb, getURLs());
                }
    
                if (delegateLoaderNames != null)
                {
                    for (int i = 0;i < delegateLoaderNames.length; i++)
                    {
                        ClassLoader loader =  (ClassLoader)
                            m_delegateLoaders.get(containerName + ':' + delegateLoaderNames[i]);

                        if (loader != null)
                        {
                            sb.append(IContainer.NEWLINE);                        
                            sb.append("\tShared loader : " + loader + " (" + containerName + ':' + delegateLoaderNames[i] + ")");                        
                            if (traceDetail)
                            {
                                appendURLs(sb, ((URLClassLoader) loader).getURLs());
                            }
                        }
                    }
                }
                
                sb.append(IContainer.NEWLINE);                        
                sb.append("\tGlobal loader : " + getParent());
    
                if (traceDetail)
                {
                    // The parent is cast to URLClassLoader, so a private loader whose parent is
                    // not a URLClassLoader would throw here.
                    appendURLs(sb, ((URLClassLoader) getParent()).getURLs());
                    
                    if (m_container == null)
                    {
                        System.out.println(sb.toString());
                    }
                    else
                    {
                        // Logged at level 7, with the original throwable attached.
                        m_container.logMessage(logID, sb.toString(), throwable, 7);
                    }                    
                }
                else
                {
                    sb.append(IContainer.NEWLINE);
                    sb.append(throwable.getClass().getName()).append(": ").append(name);
                    m_container.logMessage(logID, sb.toString(), 7);
                }
            }
        }

        /**
         * Appends one line per URL, indented by two tabs below the loader line.
         */
        private void appendURLs(StringBuffer sb, URL[] urls)
        {
            for (int i = 0; i < urls.length; i++)
            {
                sb.append(IContainer.NEWLINE).append("\t\t").append(urls[i].toExternalForm());
            }
        }
}   
                
    /**
     * Shared loader used by several private loaders. It consults the global loader first, then its
     * own URLs, then parent-first lookup; it never consults other shared loaders.
     */
    public static class DelegateLoader extends URLClassLoader
    {
        private String containerName;
        private String delegateName;
        /**
         * A synchronized set, so getResource can read and update it without an explicit lock.
         */
        private Set notFounds = Collections.synchronizedSet(new HashSet());

        private DelegateLoader(String containerName, String delegateName, URL[] urls, ClassLoader parent)
        {
            super(urls, parent);
            this.containerName = containerName;
            this.delegateName = delegateName;
        }

        public String toString()
        {
            return '[' + containerName + ':' + delegateName  + "] " + DelegateLoader.class.getName();
        }

        
        public Class loadClass(String name)
            throws ClassNotFoundException
        {
            return loadClass(name, false);
        }

        /**
         * Same sequence as in DelegatingLoader minus the shared-loader step; a failure from the
         * final parent-first lookup is not logged and reaches the caller directly.
         */
        protected synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
        {
            Class loadedClass = null;
            try
            {
                if (name.startsWith("["))
                {
                    loadedClass = Class.forName(name, false, this);
                    
                    // arrays cannot be resolved
                    return loadedClass;
                }

                loadedClass = findLoadedClass(name);
    
                if (loadedClass != null)
                {
                    // no need to resolve
                    return loadedClass;
                }
                
                String classFilename = name.replace('.','/') + ".class";
                
                // check if it's in the global loader, if so immediate delegate if so
                URL url = m_globalLoader.findResource(classFilename);
                // When the global loader's URLs hold the class, the load goes there, so a class
                // present both globally and in this shared loader is always taken from the global
                // loader.
                if (url != null)
                {
                    loadedClass = m_globalLoader.loadClass(name);
                    // do NOT resolve
                    return loadedClass;
                }
                
                try
                {
                    loadedClass = findClass(name);
                    traceClassLoading(loadedClass, this, findResource(classFilename));
                    // no need to resolve
                    return loadedClass;
                }
                catch(ClassNotFoundException e1)
                {
                    // if there is a class resolution issue, we should still allow the url classloader 
                    // version of resolution to go through
                }
                catch(NoClassDefFoundError e2)
                {
                    // if there is a class resolution issue, we should still allow the url classloader 
                    // version of resolution to go through
                }
                        
                // do the URL classloader version
                loadedClass = super.loadClass(name, resolve);
                return loadedClass;
            }
            finally
            {
                if (loadedClass != null && resolve)
                {
                    resolveClass(loadedClass);
                }
            }

        }

        /**
         * Same lookup order as loadClass (global, own URLs, then parent-first), with misses cached
         * in notFounds.
         */
        public URL getResource(String name)
        {
            if (notFounds.contains(name))
            {
                return null;
            }
            
            URL url = null;
            
            // check the global loader first
            url = m_globalLoader.findResource(name);
            if (url != null)
            {
                if (!name.endsWith(".class"))
                {
                    traceResourceLoading(name, m_globalLoader, url);
                }
                
                return url;
            }

            url = findResource(name);
            if (url != null)
            {
                if (!name.endsWith(".class"))
                {
                    traceResourceLoading(name, this, url);
                }
                
                return url;
            }

            url =  super.getResource(name);
                
            if (url != null)
            {
                if (!name.endsWith(".class"))
                {
                    traceResourceLoading(name, null, url);
                }
            }
            else
            {
                notFounds.add(name);
            }
            
            return url;
        }

        /**
         * Uses the overridden getResource, so lookup order and miss caching also apply to streams;
         * an IOException on open gives null.
         */
        public InputStream getResourceAsStream(String name)
        {
            URL url = getResource(name);
            
            try
            {
                return url != null ? url.openStream() : null;
            }
            
            catch(IOException e)
            {
                return null; 
            }
            
        }
    }

    /**
     * Global loader: plain parent-first URLClassLoader behaviour, plus SDF tracing of each class
     * load and caching of resource misses.
     */
    public static class GlobalLoader extends URLClassLoader
    {
        private String containerName;
        private Set notFounds = Collections.synchronizedSet(new HashSet());

        private GlobalLoader(String containerName, URL[] urls, ClassLoader parent)
        {
            super(urls, parent);
            this.containerName = containerName;
        }

        public String toString()
        {
            return '[' + containerName + ":GLOBAL] " + GlobalLoader.class.getName();
        }

        public Class loadClass(String name)
            throws ClassNotFoundException
        {
            return loadClass(name, false);
        }

        /**
         * Already-defined classes are returned untraced; otherwise super.loadClass does the
         * parent-first lookup and resolution, and the loaded class is traced with its actual
         * defining loader, which may be a parent, or null for bootstrap classes.
         */
        protected synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
        {
            Class loadedClass = null;
            
            // handle array notation "[L...."
            if (name.startsWith("["))
            {
                loadedClass = Class.forName(name, false, this);
                
                // arrays cannot be resolved
                return loadedClass;
            }
            
            loadedClass = findLoadedClass(name);

            if (loadedClass != null)
            {
                return loadedClass;
            } 
           
            loadedClass = super.loadClass(name, resolve);
            
            // The path argument is computed before traceClassLoading checks any mask, so this
            // getResource lookup, and any miss caching it causes, happens for each new class even
            // with tracing off.
            traceClassLoading(loadedClass, loadedClass.getClassLoader(), getResource(name.replace('.','/') + ".class") );
    
            return loadedClass;
        }

        /**
         * Parent-first lookup through super.getResource, with misses cached. For tracing, the loop
         * climbs the parent chain while the next parent still finds the name, so the traced loader
         * is the highest in an unbroken run of ancestors that see the resource.
         */
        public URL getResource(String name)
        {
            if (notFounds.contains(name))
            {
                return null;
            }
            
            URL url = super.getResource(name);

            if (url != null)
            {
                if (!name.endsWith(".class"))
                {
                    ClassLoader loader = this;
                    while(loader.getParent() != null && 
                        loader.getParent().getResource(name) != null)
                    {
                        loader = loader.getParent();
                    }
                    
                    traceResourceLoading(name, loader, url);
                }
            }
            else
            {
                // Caching misses means a resource added later to one of these URLs is never found
                // by this loader.
                notFounds.add(name);
            }

            return url;
        }

        public InputStream getResourceAsStream(String name)
        {
            URL url = getResource(name);
            
            try
            {
                return url != null ? url.openStream() : null;
            }
            
            catch(IOException e)
            {
                return null; 
            }
            
        }
    }

    // escape spaces in URLs
    private static void escapeURLs(URL [] urls)
    {
        for(int i=0; i<urls.length; i++)
        {
            if(urls[i].toExternalForm().indexOf(" ") > -1)
            {
                urls[i] = escapeURL(urls[i]);
            }
        }
    }
    
    
    /**
     * Does nothing unless m_classLoaderFactoryClass is set, which the static initializer does only
     * when this class was defined by a private loader. The mask is read from a public static field
     * by reflection, and the message is passed to the public static traceLoading, also by
     * reflection. Any exception is printed rather than thrown, so tracing never makes a class load
     * fail.
     */
    public static void traceClassLoading(Class loadedClass, ClassLoader loader, URL url)
    {
        if (m_classLoaderFactoryClass != null)
        {
            try
            {
                Field sdfClassTraceMaskField = m_classLoaderFactoryClass.getField("m_sdfClassTraceMask");
                int sdfClassTraceMask = sdfClassTraceMaskField.getInt(null);
                if (sdfClassTraceMask > 0)
                {
                    String sdfTraceMessage = getSDFTraceMessage(sdfClassTraceMask, "class", loadedClass.getName(), loader, url);
                    Method traceLoadingMethod = m_classLoaderFactoryClass.getMethod("traceLoading", TRACE_LOADING_SIGNATURE);
                    traceLoadingMethod.invoke(null, sdfTraceMessage);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reflective path as traceClassLoading, but reads m_sdfResourceTraceMask and labels the
     * entry "resource".
     */
    public static void traceResourceLoading(String name, ClassLoader loader, URL url)
    {
        if (m_classLoaderFactoryClass != null)
        {
            try
            {
                Field sdfResourceTraceMaskField = m_classLoaderFactoryClass.getField("m_sdfResourceTraceMask");
                int sdfResourceTraceMask = sdfResourceTraceMaskField.getInt(null);
                if (sdfResourceTraceMask > 0)
                {
                    String sdfTraceMessage = getSDFTraceMessage(sdfResourceTraceMask, "resource", name, loader, url);
                    Method traceLoadingMethod = m_classLoaderFactoryClass.getMethod("traceLoading", TRACE_LOADING_SIGNATURE);
                    traceLoadingMethod.invoke(null, sdfTraceMessage);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one line per set bit among 1, 2, 4 and 8, separated by newlines; other bits are
     * ignored, and a mask with none of them gives an empty string. For example, mask 5 for class
     * "p.C" gives "Loaded class: p.C", then a newline, then "  - Path  : " followed by the URL.
     */
    private static String getSDFTraceMessage(int traceMask, String type, String name, ClassLoader loader, URL path)
    {
        StringBuffer sb = new StringBuffer();
        if ((traceMask & SDF_TRACE_NAME) > 0)
        {
            sb.append("Loaded ").append(type).append(": ").append(name);
        }
        
        if ((traceMask & SDF_TRACE_LOADER_NAME) > 0)
        {
            if (sb.length() > 0) 
            {
                sb.append(IDiagnosticsConstants.NEWLINE);
            }
            
            sb.append("  - Loader: ").append(loader == null ? "<system loader>" : loader.toString());
        }

        if ((traceMask & SDF_TRACE_LOADED_PATH) > 0)
        {
            if (sb.length() > 0) 
            {
                sb.append(IDiagnosticsConstants.NEWLINE);
            }
            
            sb.append("  - Path  : ").append(path.toExternalForm());
        }

        if ((traceMask & SDF_TRACE_LOADING_THREAD) > 0)
        {
            if (sb.length() > 0) 
            {
                sb.append(IDiagnosticsConstants.NEWLINE);
            }
            
            sb.append("  - Thread: \"")
              .append(Thread.currentThread())
              .append("\" of group \"")
              .append(Thread.currentThread().getThreadGroup())
              .append('"');
        }
        
        return sb.toString();
    }

    /**
     * Parameter list used with getMethod to find traceLoading(String) by reflection.
     */
    private final static Class[] TRACE_LOADING_SIGNATURE = {String.class};
    /**
     * Public so that the reflective getMethod call can reach it; it forwards to the diagnostics
     * provider, which exists only after the static initializer ran under a private loader.
     */
    public static void traceLoading(String traceMessage)
    {         
        m_classLoaderDiagnostics.traceLoading(traceMessage);
    }

    
    // convert non escaped URL to escaped URL: each space -> %20
    private static URL escapeURL(URL url)
    {
        // The tokenizer returns each space as its own token because returnDelims is true, and each
        // one becomes "%20"; for example, "file:/a b/c.jar" becomes "file:/a%20b/c.jar". If the
        // rebuilt string is not a valid URL, the original URL is returned.
        URL result = url;
        
        try
        {
            StringBuffer newURL = new StringBuffer( "");
            String newToken;
            
            StringTokenizer token = new StringTokenizer(url.toExternalForm(), " ", true);
            while(token.hasMoreTokens())
            {
                newToken = token.nextToken();
                if(newToken.equals(" "))
                {
                    newURL.append("%20");
                }
                else
                {
                    newURL.append(newToken);
                }
            }
            
            result = new URL(newURL.toString());
        }
        catch(MalformedURLException e)
        {
            // keep the original URL
        }

        return result;
    }

    /**
     * Manager created in the static initializer when diagnostics are set up; it is not read by the
     * other code here.
     */
    private static IDiagnosticsManager m_diagnosticsManager;
    private static ClassLoaderDiagnostics m_classLoaderDiagnostics;

    /**
     * Diagnostics provider registered under the subsystem name "sonic.mf.classloading". It turns
     * updateTraceLevel requests into the outer class's static trace masks, owns the tracer those
     * masks write to, and dumps the loader hierarchy on request.
     */
    private static class ClassLoaderDiagnostics extends AbstractDiagnosticsProvider
    {

        private static String[] OPERATIONS;
        private static HashMap SHOW_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        private static HashMap UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        private static HashMap PARAM_DESCRIPTOR = new HashMap();
        private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
        private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
        private static HashMap LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR = new HashMap();

        /**
         * PARAM_DESCRIPTOR maps each operation name to its parameter descriptor, and OPERATIONS is
         * built from that map, so a new operation needs an entry here to be listed.
         */
        static
        {
            UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("doiID", "values: \"" + SDF_DOIID_CLASSES + "\", \"" + SDF_DOIID_RESOURCES + "\"");
            // The text lists bits 1, 2 and 4, but getSDFTraceMessage also honours bit 8, which
            // adds the loading thread.
            UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("integerTraceLevel", "bits: 1 - trace name, 2 - trace class loader name, 4 - trace loaded path");
            
            PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("showTraceLevel", SHOW_TRACE_LEVEL_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("listDiagnosticsInstances", LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR);

            OPERATIONS =  toOpnameArray(PARAM_DESCRIPTOR);
        }
          
        /**
         * Help text returned by describe; NEWLINE comes from the inherited provider class.
         */
        String description = 
            "Use this subsystem to help diagnose the Sonic MF specific class loading hierarchy." + NEWLINE + NEWLINE +
            "The diagnosis includes tracing of class and resource loading and dumping of the current class loader hierarchy." + NEWLINE +
            "Two diagnosed object instances are used to distinguish between classes (\"" + SDF_DOIID_CLASSES + "\") and resources (\"" + SDF_DOIID_RESOURCES + "\")." + NEWLINE +
            "Tracing can be configured so that in addition to loaded class or resource names, the associated loader and/or path can be traced." + NEWLINE + NEWLINE + 
            "Examples:" + NEWLINE +
            "  sonic.mf.classloading updateTraceLevel doiID=" + SDF_DOIID_CLASSES + " integerTraceLevel=7" + NEWLINE +
            "  sonic.mf.classloading updateTraceLevel doiID=" + SDF_DOIID_RESOURCES + " integerTraceLevel=5" + NEWLINE;
      

        ClassLoaderDiagnostics()
        {
            super("sonic.mf.classloading");
        }
        
        public String describe()
        {
            return description;
        }
        
        public String[] getOperations()
        {
            return OPERATIONS;
        }

        /**
         * Returns null for an operation name that has no entry in PARAM_DESCRIPTOR.
         */
        public HashMap describeParameters(String operationName)
        {
            return (HashMap) PARAM_DESCRIPTOR.get(operationName);
        }

        public String[] getDOInstances()
        {
            return new String[]{SDF_DOIID_CLASSES, SDF_DOIID_RESOURCES};
        }
        
        
        /**
         * Only "Classes" or "Resources" changes a mask; any other doiID is ignored. The other mask
         * is passed along so parseTraceLevel can tell whether the shared tracer is still needed.
         * If parsing throws, for example on a non-integer level, the mask keeps its old value and
         * the exception text goes into the reply buffer.
         */
        public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
        {
            try
            {
                if(doiID.equals(SDF_DOIID_CLASSES))
                {
                    m_sdfClassTraceMask = parseTraceLevel(doiID, parameters, buffer, m_sdfClassTraceMask, m_sdfResourceTraceMask);
                }
                
                if (doiID.equals(SDF_DOIID_RESOURCES))
                {
                    m_sdfResourceTraceMask = parseTraceLevel(doiID, parameters, buffer, m_sdfResourceTraceMask, m_sdfClassTraceMask);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                buffer.append(e.toString());
            }
        }    
            
        
        /**
         * Reports the current mask for the given instance; an unknown doiID leaves the buffer
         * unchanged.
         */
        public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
        {
            if(doiID.equals(SDF_DOIID_CLASSES))
            {
                buffer.append("Trace level for \"").append(super.m_subsystemName).append("\" [").append(doiID).append("] is ").append(m_sdfClassTraceMask);
            }

            if(doiID.equals(SDF_DOIID_RESOURCES))
            {
                buffer.append("Trace level for \"").append(super.m_subsystemName).append("\" [").append(doiID).append("] is ").append(m_sdfResourceTraceMask);
            }
        }

        /**
         * Writes the loader hierarchy to a state file: the global loader's ancestor chain from the
         * root down, with one more indent per level, then every shared and every private loader
         * one level below the global loader. If any write fails, the exception is reported in the
         * buffer and the writer is still closed in the finally block.
         */
        public void appendStateDump(String doiID, HashMap Parameters, StringBuffer buffer)
        {
           
            if (m_globalLoader == null)
            {
                buffer.append("Unable to write state of \"").append(super.m_subsystemName).append(" as core MF class loaders bhave not yet been created");
                return;
            }
            
            
            IStateWriter writer= null;
            
            try
            {
                writer = m_diagnosticsContext.getStateWriter();
    
                // Each parent is inserted at index 0, so the list ends up root-first with the
                // global loader last; with two ancestors, the indents are "", "  " and "    ", and
                // the registered loaders get six spaces.
                ArrayList parents = new ArrayList();
                parents.add(m_globalLoader);
    
                // get parent hierarchy
                while (((ClassLoader) parents.get(0)).getParent() != null)
                {
                    parents.add(0, ((ClassLoader) parents.get(0)).getParent());
                }
    
                // dump
                for (int i = 0; i < parents.size(); i++)
                {
                    dumpClassLoader(writer, createIndent(i), (ClassLoader) parents.get(i));
                }
    
                Iterator sharedLoaders = m_delegateLoaders.values().iterator();
                while (sharedLoaders.hasNext())
                {
                    dumpClassLoader(writer, createIndent(parents.size()), (ClassLoader) sharedLoaders.next());
                }
    
                Iterator privateLoaders = m_delegatingLoaders.values().iterator();
                while (privateLoaders.hasNext())
                {
                    dumpClassLoader(writer, createIndent(parents.size()), (ClassLoader) privateLoaders.next());
                }
            }
            catch(Exception e)
            {
                buffer.append("Failed to use state file: " + e);
                return;
            }
            finally
            {
                if(writer != null)
                {
                    writer.close();
                }
            }
            
            // Reached only after a successful dump; the path is read from the writer after it has
            // been closed.
            buffer.append("Dump of \"").append(super.m_subsystemName).append("\" written to ").append(writer.getFilePath());
        }
                      

        /**
         * Two spaces per level; for example, an offset of 3 gives six spaces.
         */
        private String createIndent(int offset)
        {
            String indent = "";
            for (int i = 0; i < offset; i++)
            {
                indent += "  ";
            }
            return indent;
        }

        /**
         * Classifies loaders by class-name string rather than instanceof, which also matches these
         * loader classes when another class loader defined them. Private loaders additionally list
         * their shared-loader names, and any URLClassLoader lists its URLs.
         */
        private void dumpClassLoader(IStateWriter writer, String indent, ClassLoader classLoader) throws Exception
        {       
            //
            // Sonic Internal Classloaders
            //
            
            if (classLoader.getClass().getName().equals("com.bradetec.mf.framework.agent.ClassLoaderFactory$GlobalLoader"))
            {
                writer.write(indent + "+ <sonic global loader> " + classLoader.toString());
            }
            else if (classLoader.getClass().getName().startsWith("com.bradetec.mf.framework.agent.ClassLoaderFactory$DelegateLoader"))
            {
                writer.write(indent + "+ <sonic delegate/shared loader> " + classLoader.toString());
            }
            else if (classLoader.getClass().getName().startsWith("com.bradetec.mf.framework.agent.ClassLoaderFactory$DelegatingLoader"))
            {
                writer.write(indent + "+ <sonic delegating/private loader> " + classLoader.toString());
            }
            
            //
            // System Classloaders (previously determined it was not a sonic internal classloader.
            //
            else
            {
                writer.write(indent + "+ <system loader> " + classLoader.getClass().getName());
            }
            
            writer.write(NEWLINE);
    
            // private loaders also list the shared loaders they depend on
            if (classLoader.getClass().getName().startsWith("com.bradetec.mf.framework.agent.ClassLoaderFactory$DelegatingLoader"))
            {
                writer.write(indent + "  + <depends on>");
                writer.write(NEWLINE);
    
                // Calls getDelegateLoaderNames reflectively, so it works without casting to this
                // copy's DelegatingLoader type, which could fail for a loader defined elsewhere.
                Class delegatingLoaderClass = classLoader.getClass();
                
                Method getDelegateLoaderNamesMethod = delegatingLoaderClass.getMethod("getDelegateLoaderNames");
                String[] delegates = (String[]) getDelegateLoaderNamesMethod.invoke(classLoader);
            
                if (delegates == null || delegates.length == 0)
                {
                    writer.write(indent + "    - <none>");
                    writer.write(NEWLINE);
                }
                else
                {
                    for (int i = 0; i < delegates.length; i++)
                    {
                        writer.write(indent + "    - [" + delegates[i] + ']');
                        writer.write(NEWLINE);
                    }
                }
            }
    
            if (classLoader instanceof URLClassLoader)
            {
                writer.write(indent + "  + <urls>");
                writer.write(NEWLINE);

                URL[] urls = ((URLClassLoader) classLoader).getURLs();
                for (int i = 0; i < urls.length; i++)
                {
                    writer.write(indent + "    - " + urls[i].toExternalForm() );
                    writer.write(NEWLINE);
                }
            }
        }

        
        /**
         * A missing level counts as 0. The tracer is closed only when this mask goes from above
         * zero to zero while the other mask is zero; for example, classes at 7 and resources at 0,
         * then classes set to 0, closes it. Any positive level opens the tracer if needed, reports
         * its path and writes a start line. The parsed mask is returned for the caller to store,
         * and a negative value stores as a disabled mask.
         */
        private int parseTraceLevel(String doiID,  HashMap parameters, StringBuffer buffer, int currentTraceMask, int otherTraceMask) throws Exception
        {
                String traceLevel = (String)parameters.get("integerTraceLevel");
                if (traceLevel == null)
                {
                    traceLevel = new String("0");
                }
            
                int traceMask = Integer.parseInt(traceLevel);

                // close the tracer once neither classes nor resources are traced any more
                if (traceMask == 0 &&
                    currentTraceMask > 0 && 
                    otherTraceMask == 0 &&
                    m_tracer != null)
                {
                    m_tracer.close();
                    m_tracer = null;                    
                }
                    
                if (traceMask > 0)
                {
                    if(m_tracer == null)
                    {
                        m_tracer = m_diagnosticsContext.getTracer();
                    }
                    buffer.append("Trace file for \"").append(super.m_subsystemName).append("\" [").append(doiID).append("] is \"").append(m_tracer.getFilePath()).append("\"");
                    m_tracer.trace("Start tracing " + m_subsystemName + '.' + doiID  + " with tracing level " + traceLevel, false);
                } 
                
                return traceMask;
        }

        /**
         * Copies m_tracer to a local first, so a close that sets the field to null between the
         * check and the call cannot cause a NullPointerException; write errors are printed and
         * dropped.
         */
        private void traceLoading(String traceMessage)
        {         
            ITracer tracer = m_tracer;
            if(tracer != null)
            {
                try
                {
                    tracer.trace(traceMessage, false);
                } 
                catch(IOException e)
                {    
                    e.printStackTrace();
                }
            }
        }

    }

    
    /**
     * Sets up diagnostics only when this class's own defining loader is a DelegatingLoader,
     * compared by class name. Otherwise m_classLoaderFactoryClass stays null and both trace
     * methods do nothing. The block comes after all other static initializers in the file, so the
     * maps, masks and TRACE_LOADING_SIGNATURE already hold their values when the provider
     * registers.
     */
    static
    {
      // if is the private sa loader version, then set up SDF support
      if (ClassLoaderFactory.class.getClassLoader().getClass().getName().equals(DelegatingLoader.class.getName()))
      {
          m_classLoaderFactoryClass = ClassLoaderFactory.class;
          m_diagnosticsManager = DiagnosticsManagerAccess.createManager();   
          m_classLoaderDiagnostics = new ClassLoaderDiagnostics();
          m_classLoaderDiagnostics.register();
      }
}

}

package com.bradetec.mf.framework.agent.cache;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.agent.PBE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The configuration cache in a directory: the elements with their logical names and the cache's
 * bookkeeping in the file "cache" (encrypted with the cache password when there is one), the
 * files of blobs and archives under "files" (native libraries under "native"), temporary blob
 * files under "tmp". Every change is written through.
 */
final class ConfigCache implements IConfigCache, IConfigCacheView
{
    private static final String STATE_FILE = "cache";

    static boolean exists(File cacheDirectory)
    {
        return new File(cacheDirectory, STATE_FILE).exists();
    }

    /** What the cache file holds. */
    private static final class State implements Serializable
    {
        private static final long serialVersionUID = 1L;
        HashMap elements = new HashMap();       // storage name -> IElement
        HashMap logicalNames = new HashMap();   // storage name -> logical name
        HashSet interestDirs = new HashSet();
        HashMap fileVersions = new HashMap();   // logical name -> version of the stored file
        Long dsBackupVersion;
    }

    private final File m_root;
    private final String m_password;
    private final long m_maxSize;
    private State m_state;
    private boolean m_closed;

    /**
     * A maxSize of 0 or less puts no limit on stored files. A null password keeps the cache file
     * unencrypted.
     */
    ConfigCache(String cacheDirectory, String password, long maxSize) throws CacheException
    {
        m_root = new File(cacheDirectory).getAbsoluteFile();
        m_password = password;
        m_maxSize = maxSize;
        if (!m_root.isDirectory() && !m_root.mkdirs())
            throw new PersistentCacheException("Unable to create the cache directory " + m_root);
        m_state = load();
    }

    private State load() throws PersistentCacheException
    {
        File file = new File(m_root, STATE_FILE);
        if (!file.exists())
            return new State();
        try
        {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (m_password != null)
                bytes = PBE.decrypt(bytes, m_password);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try
            {
                return (State)in.readObject();
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any read failure, a wrong password included, fails construction and leaves the cache
            // file as it is.
            throw new PersistentCacheException("Unable to read the configuration cache in " + m_root + " (wrong or missing cache password?): " + e);
        }
    }

    private void save() throws PersistentCacheException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(m_state);
            out.close();
            byte[] data = m_password == null ? bytes.toByteArray() : PBE.encrypt(bytes.toByteArray(), m_password);
            // The new state goes to "cache.new" first, so the old file is replaced only after a
            // complete write.
            File tmp = new File(m_root, STATE_FILE + ".new");
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), new File(m_root, STATE_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            throw new PersistentCacheException("Unable to write the configuration cache: " + e);
        }
    }

    private void checkOpen() throws CacheClosedException
    {
        if (m_closed)
            throw new CacheClosedException("The configuration cache is closed");
    }

    // ---------------------------------------------------------------- IConfigCache

    public IConfigCacheView getCacheView() throws CacheClosedException
    {
        checkOpen();
        return this;
    }

    /**
     * Every change rewrites the whole state, so the cost grows with the size of the cache.
     */
    public synchronized IBasicElement setElement(IBasicElement element) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        checkOpen();
        IBasicElement stored = store(element);
        save();
        return stored;
    }

    /**
     * The batch is saved once. If one element throws, nothing is written to disk, but the elements
     * before it stay changed in memory.
     */
    public synchronized IBasicElement[] setElements(IElement[] elements) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        checkOpen();
        IBasicElement[] stored = new IBasicElement[elements.length];
        for (int i = 0; i < elements.length; i++)
            stored[i] = store(elements[i]);
        save();
        return stored;
    }

    /** Stores a whole element, removes a deleted one, or applies a delta to the cached element. */
    private IBasicElement store(IBasicElement element) throws VersionOutofSyncException
    {
        String name = element.getIdentity().getName();
        // The delta is applied to a clone, so a version mismatch leaves the cached element
        // unchanged.
        if (element instanceof IDeltaElement)
        {
            Element cached = (Element)m_state.elements.get(name);
            if (cached == null)
                throw new VersionOutofSyncException("[" + name + "] is not in the cache");
            Element updated = (Element)cached.createWritableClone();
            try
            {
                updated.doApplyDelta((IDeltaElement)element);
            }
            catch (VersionMisMatchException e)
            {
                throw new VersionOutofSyncException("[" + name + "] the cached version differs from the change's");
            }
            m_state.elements.put(name, updated);
            // The delta itself is returned, not the updated element.
            return element;
        }
        IElement whole = (IElement)element;
        // A deleted whole element removes the cached entry but keeps its logical name.
        if (whole.isDeleted())
            m_state.elements.remove(name);
        else
            m_state.elements.put(name, whole);
        return element;
    }

    public synchronized void setElementByLogicalName(String logicalName, IElement element) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        checkOpen();
        String name = element.getIdentity().getName();
        IElement cached = (IElement)m_state.elements.get(name);
        // Only an older version is rejected; an equal version replaces the cached one.
        if (cached != null && cached.getIdentity().getVersion() > element.getIdentity().getVersion())
            throw new VersionOutofSyncException("[" + name + "] the cache holds a newer version");
        m_state.elements.put(name, element);
        m_state.logicalNames.put(name, logicalName);
        save();
    }

    public synchronized void deleteElement(String storageName) throws CacheClosedException, PersistentCacheException
    {
        checkOpen();
        m_state.elements.remove(storageName);
        m_state.logicalNames.remove(storageName);
        save();
    }

    public synchronized String[] rename(String oldLogicalName, String newLogicalName) throws CacheClosedException, PersistentCacheException
    {
        checkOpen();
        ArrayList renamed = new ArrayList();
        for (Iterator it = m_state.logicalNames.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            String logical = (String)entry.getValue();
            // The prefix includes "/". Renaming "/a" to "/x" turns "/a/b" into "/x/b" and leaves
            // "/ab" unchanged.
            if (logical.equals(oldLogicalName) || logical.startsWith(oldLogicalName + "/"))
            {
                entry.setValue(newLogicalName + logical.substring(oldLogicalName.length()));
                renamed.add(entry.getKey());
            }
        }
        save();
        return (String[])renamed.toArray(new String[renamed.size()]);
    }

    /** The logical name of a cached element, or null (also when the cache is closed). */
    public synchronized String storageToLogical(String storageName)
    {
        // Returns null instead of throwing when the cache is closed.
        return m_closed ? null : (String)m_state.logicalNames.get(storageName);
    }

    public synchronized void setInterestInDir(String dirName) throws CacheClosedException, PersistentCacheException
    {
        checkOpen();
        // Saves only when the directory is new.
        if (m_state.interestDirs.add(dirName))
            save();
    }

    public synchronized void setDSBackupVersion(Long backupVersion) throws CacheClosedException, PersistentCacheException
    {
        checkOpen();
        m_state.dsBackupVersion = backupVersion;
        save();
    }

    public synchronized void setBlobByLogicalName(String logicalName, IBlob blob, boolean nativeFile) throws CacheException
    {
        checkOpen();
        File file = fileOf(logicalName, nativeFile);
        write(blob, file);
        m_state.fileVersions.put(logicalName, new Long(blob.getElement().getIdentity().getVersion()));
        // the blob's element is cached with it, unless a newer version of it is
        IElement element = blob.getElement();
        String name = element.getIdentity().getName();
        IElement cached = (IElement)m_state.elements.get(name);
        // An equal version replaces the cached element. The file version above is recorded either
        // way.
        if (cached == null || cached.getIdentity().getVersion() <= element.getIdentity().getVersion())
        {
            m_state.elements.put(name, element);
            m_state.logicalNames.put(name, logicalName);
        }
        save();
    }

    /**
     * Not synchronized. Temporary files carry no version and are deleted when the JVM exits.
     */
    public File storeBlobTemporarily(IBlob blob) throws CacheException
    {
        checkOpen();
        try
        {
            File dir = new File(m_root, "tmp");
            dir.mkdirs();
            File file = File.createTempFile("blob", ".tmp", dir);
            file.deleteOnExit();
            write(blob, file);
            return file;
        }
        catch (IOException e)
        {
            throw new PersistentCacheException("Unable to write a temporary blob file: " + e);
        }
    }

    public synchronized boolean storeFile(String location, String logicalName) throws CacheException
    {
        checkOpen();
        File file = fileOf(logicalName, false);
        try
        {
            InputStream in = new URL(location).openStream();
            try
            {
                copy(in, file);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new PersistentCacheException("Unable to store " + location + " in the cache: " + e);
        }
        // A file taken from a URL has no recorded version, so getFileByLogicalName returns it
        // whatever the cached element's version.
        m_state.fileVersions.remove(logicalName);
        save();
        return true;
    }

    private void write(IBlob blob, File file) throws PersistentCacheException
    {
        try
        {
            InputStream in = blob.getBlobStream();
            if (in == null)
                in = new ByteArrayInputStream(blob.getBlobBytes());
            try
            {
                copy(in, file);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new PersistentCacheException("Unable to write " + file + ": " + e);
        }
    }

    private void copy(InputStream in, File file) throws IOException, OutOfPersistentSpaceException
    {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".new");
        // Only files under "files" count toward the limit, and a file about to be replaced still
        // counts. For example, with a limit of 100 and 60 used, a 50-byte copy fails even when it
        // replaces a 30-byte file.
        long used = m_maxSize > 0 ? filesSize(new File(m_root, "files")) : 0;
        // The copy goes to ".new" first, so a failed or oversized copy leaves the existing file
        // intact.
        long size = Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (m_maxSize > 0 && used + size > m_maxSize)
        {
            tmp.delete();
            throw new OutOfPersistentSpaceException("The configuration cache would exceed its maximum size of " + m_maxSize + " bytes");
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static long filesSize(File f)
    {
        if (f.isFile())
            return f.length();
        long size = 0;
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            size += filesSize(children[i]);
        return size;
    }

    private File fileOf(String logicalName, boolean nativeFile)
    {
        // The leading "/" is dropped, so "/a/b.jar" maps to files/a/b.jar. Native files keep only
        // the last name part, so "/x/a.so" and "/y/a.so" share native/a.so.
        String path = logicalName.startsWith("/") ? logicalName.substring(1) : logicalName;
        return nativeFile ? new File(new File(m_root, "native"), new File(path).getName()) : new File(new File(m_root, "files"), path);
    }

    public File getCacheRootDirectory()
    {
        return m_root;
    }

    /**
     * The argument is ignored.
     */
    public void adjustSize(Integer maximumDataMemory)
    {
        // every element is kept in memory; the limit applies to the files
    }

    public void clearNativeLibraryDirectory()
    {
        File[] files = new File(m_root, "native").listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
    }

    /**
     * Closing saves once. Later calls throw CacheClosedException, except those that ignore the
     * closed state.
     */
    public synchronized void close() throws PersistentCacheException
    {
        if (!m_closed)
        {
            save();
            m_closed = true;
        }
    }

    // ---------------------------------------------------------------- IConfigCacheView

    public synchronized IElement getElement(String storageName) throws CacheClosedException
    {
        checkOpen();
        return (IElement)m_state.elements.get(storageName);
    }

    /**
     * This is a linear scan. If two storage names share a logical name, whichever the hash map
     * yields first wins.
     */
    public synchronized IElement getElementByLogicalName(String logicalName) throws CacheClosedException
    {
        checkOpen();
        for (Iterator it = m_state.logicalNames.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            if (logicalName.equals(entry.getValue()))
                return (IElement)m_state.elements.get(entry.getKey());
        }
        return null;
    }

    public synchronized IDirElement[] getAllElements(String dirName) throws CacheClosedException
    {
        checkOpen();
        // Only direct children match: "/d" returns "/d/e" but not "/d/e/f".
        String prefix = dirName.endsWith("/") ? dirName : dirName + "/";
        ArrayList result = new ArrayList();
        for (Iterator it = m_state.elements.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String)entry.getKey();
            if (name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0)
                result.add(entry.getValue());
        }
        return (IDirElement[])result.toArray(new IDirElement[result.size()]);
    }

    public synchronized IElementIdentity[] getAllIdentities(ArrayList processedIds) throws CacheClosedException
    {
        checkOpen();
        ArrayList result = new ArrayList();
        for (Iterator it = m_state.elements.values().iterator(); it.hasNext(); )
        {
            IElementIdentity id = ((IElement)it.next()).getIdentity();
            // processedIds holds storage names to skip; null skips none.
            if (processedIds == null || !processedIds.contains(id.getName()))
                result.add(id);
        }
        return (IElementIdentity[])result.toArray(new IElementIdentity[result.size()]);
    }

    public synchronized boolean getInterestInDir(String dirName) throws CacheClosedException
    {
        checkOpen();
        return m_state.interestDirs.contains(dirName);
    }

    public synchronized String[] getAllInterestDirs() throws CacheClosedException
    {
        checkOpen();
        return (String[])m_state.interestDirs.toArray(new String[m_state.interestDirs.size()]);
    }

    public synchronized HashMap getStorageToLogicalMap() throws CacheClosedException
    {
        checkOpen();
        return new HashMap(m_state.logicalNames);
    }

    public synchronized void applyCorrections(HashMap corrections) throws CacheClosedException, PersistentCacheException
    {
        checkOpen();
        for (Iterator it = corrections.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            // A null value removes the mapping.
            if (entry.getValue() == null)
                m_state.logicalNames.remove(entry.getKey());
            else
                m_state.logicalNames.put(entry.getKey(), entry.getValue());
        }
        save();
    }

    public synchronized Long getDSBackupVersion() throws CacheClosedException
    {
        checkOpen();
        return m_state.dsBackupVersion;
    }

    /**
     * The stored file of the logical name when it is the version of the cached element of that
     * name (or the element is not cached).
     */
    public synchronized File getFileByLogicalName(String logicalName, boolean nativeFile) throws CacheException
    {
        checkOpen();
        File file = fileOf(logicalName, nativeFile);
        // A missing file always fails. The version check applies only when both the stored file
        // version and the cached element are known.
        if (!file.exists())
            throw new LatestVersionMissingException("The cache holds no copy of " + logicalName);
        Long stored = (Long)m_state.fileVersions.get(logicalName);
        IElement element = getElementByLogicalName(logicalName);
        if (stored != null && element != null && element.getIdentity().getVersion() != stored.longValue())
            throw new LatestVersionMissingException("The cache holds version " + stored + " of " + logicalName
                + ", the latest is " + element.getIdentity().getVersion());
        return file;
    }

    public synchronized File getAvailableFileByLogicalName(String logicalName) throws CacheException
    {
        checkOpen();
        File file = fileOf(logicalName, false);
        return file.exists() ? file : null;
    }

    /** True when the element's system attributes mark it DO_NOT_CACHE. */
    public boolean isDoNotCache(IDirElement blobElement)
    {
        Object system = blobElement.getAttributes().getAttribute("_MF_SYSTEM_ATTRIBUTES");
        // Only a Boolean TRUE counts; the string "true" does not.
        return system instanceof IAttributeSet && Boolean.TRUE.equals(((IAttributeSet)system).getAttribute("DO_NOT_CACHE"));
    }
}

package com.bradetec.mf.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides a cross platform file lock.
 *
 * Under Windows OSes, the lock file is created and opened, guarded by a
 * second tmp file used as a mutex for the lock file access.
 * Otherwise, if the java.nio classes are available, the file is locked
 * through FileChannel.tryLock (invoked via reflection). If they are not
 * available, a simple lock file is used to indicate the locked state.
 */

public class LockFile
{
    /**
     * The file whose lock or existence marks the locked state.
     */
    private File   m_lockFile;
    /**
     * Companion ".tmp" file, used on Windows only to guard access to the lock file.
     */
    private File   m_processFile;
    /**
     * Non-null only while this instance holds the lock; lock() returns early on it.
     */
    private RandomAccessFile  m_raf;
    private Object m_fileLock;

    private static boolean m_canUseNIO = false;
    private static boolean m_isWindowsOS = false;


    /*
     * Try looking up java.nio.channels.FileLock. If pass, then we can:
     * RandomAccessFile.getChannel().tryLock();
     *
     * If this test fails, simply use a lock file to indicate a locked state
     */
    static {
        try {
            Class.forName("java.nio.channels.FileLock");
            m_canUseNIO = true;
        } catch (final Throwable t) {
        }

        // A ';' path separator is taken as the sign of Windows.
        m_isWindowsOS = (File.pathSeparatorChar == ';');
    }


    public LockFile(String filename) {
        m_lockFile = new File(filename);
        m_processFile = new File(filename + ".tmp");
    }


    /**
     * Lock a file.
     *
     * Under a Windows OS, a separate tmp file is used as a mutex for the lock file access.
     * Otherwise, if java.nio is not available, the lock will be a file.
     *
     * @return true if the file is locked successfully
     */
    public synchronized boolean lock() {
        // Repeat calls on the same instance succeed without locking again.
        if (m_raf != null) {
            // already locked
            return true;
        }

        if (m_isWindowsOS) {
            boolean ownsProcessFile = false;
            try {
                // Another process is in the middle of lock or unlock; this attempt fails at once
                // rather than waiting.
                if (m_processFile.exists())
                    return false;

                if (m_processFile.createNewFile()) {
                    ownsProcessFile = true;
                    // Deleting first means the delete fails while another process still holds the
                    // file open, so existence below signals that it is taken.
                    m_lockFile.delete();
                    if (m_lockFile.exists())
                        return false;
                    if (!m_lockFile.createNewFile())
                        return false;
                    m_raf = new RandomAccessFile(m_lockFile, "rw");
                    return true;
                }
                else {
                    return false;
                }
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            } finally {
                // The guard file created by this call is removed, whether or not the lock was won.
                if (ownsProcessFile)
                    m_processFile.delete();
            }
        }

        if (m_canUseNIO) {
            // use java.nio
            try {
                m_raf = new RandomAccessFile(m_lockFile, "rw");
                Class rafClass = m_raf.getClass();

                Method getChannelMethod = rafClass.getMethod("getChannel");
                Object channel = getChannelMethod.invoke(m_raf);

                Class channelClass = channel.getClass();
                Method getLockMethod = channelClass.getMethod("tryLock");
                m_fileLock = getLockMethod.invoke(channel);

                // tryLock returns null when another process holds the lock.
                return (m_fileLock != null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (InvocationTargetException e) {
                // I/O failures during tryLock count as plain contention and are not printed.
                if (!(e.getTargetException() instanceof IOException)) {
                    e.getTargetException().printStackTrace();
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // On any failure the opened file is closed so no handle is left open.
                if (m_fileLock == null) {
                    cleanup();
                }
            }
        }

        // non windows + no java.nio. use simple lock file
        try {
            // Without NIO the lock is only the file's existence; a file left behind blocks every
            // later lock.
            return m_lockFile.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * unlock
     */
    public synchronized void unlock() {
        if (m_isWindowsOS) {
            boolean cleaned = false;

            // Retries every 250 ms until the guard file can be taken, so this can block
            // indefinitely.
            while (!cleaned) {
                try {
                    if (!m_processFile.exists() && m_processFile.createNewFile()) {
                        try {
                            cleanup();
                            cleaned = true;

                        } finally {
                            // Removing the lock file and guard even if cleanup fails lets the next
                            // locker proceed.
                            m_lockFile.delete();
                            m_processFile.delete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!cleaned) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ie) {
                    }
                }
            }

        } else {
            try {
                cleanup();
            } finally {
                m_lockFile.delete();
            }
        }
    }


    /**
     * Releases the NIO lock first, then closes the file, and always resets both fields.
     */
    private void cleanup() {
        try {
            /*
             * try cleaning up, if we have it locked some how
             */
            if (m_fileLock != null) {
                Class fileLockClass = java.nio.channels.FileLock.class;
                try {
                    Method releaseMethod = fileLockClass.getMethod("release");
                    releaseMethod.invoke(m_fileLock);

                } catch(Exception e) {
                    // whatever
                    e.printStackTrace();
                }
            }
        } finally {
            try {
                if (m_raf != null) {
                    m_raf.close();
                    m_raf = null;
                }
            } catch (IOException e) {
                // ignore
            }

            // Cleared even when release failed, so the instance is seen as unlocked.
            m_fileLock = null;
        }
    }

}

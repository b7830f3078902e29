package com.zenvenix.util.concurrent;

/**
 * The read-write lock of the persistent collections: a reentrant lock that prefers writers,
 * taken from the concurrency library. Collections hold it in a transient field.

 */
public class ReentrantWriterPreferenceReadWriteLock
        extends EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock {
}

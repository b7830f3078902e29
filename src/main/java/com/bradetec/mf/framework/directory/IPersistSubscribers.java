package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Keeps the subscribers of change notifications in the directory service's system storage.
 */
public interface IPersistSubscribers
{
    public String[] getCollectionSubscribers() throws DirectoryServiceException;

    /**
     * addSubscriber and removeSubscribers declare no checked exception, unlike the readers and
     * setSubscribers.
     */
    public void addSubscriber(String subscriber);

    public void removeSubscribers(String[] subscribers);

    public String[] getSubscribers() throws DirectoryServiceException;

    public void setSubscribers(String[] subscribers) throws DirectoryServiceException;
}

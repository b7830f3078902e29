package com.bradetec.mx.config;

/**
 * Told of changes to config elements and folders that it was registered for.
 */
public interface IConfigChangeListener
{
    /**
     * There is one callback for each kind of change. Each receives the ConfigChange that describes
     * it.
     */
    public void elementAdded(ConfigChange change);

    public void elementUpdated(ConfigChange change);

    public void elementDeleted(ConfigChange change);

    public void elementReplaced(ConfigChange change);

    /**
     * Folder changes have their own callbacks, separate from element changes.
     */
    public void folderAdded(ConfigChange change);

    public void folderDeleted(ConfigChange change);

    public void rename(ConfigChange change);

    public void metaAttributesChanged(ConfigChange change);
}

package com.bradetec.mf.framework.elementversion;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Receives the changes of the directory service, one batch per committed change: a group of
 * elements of one directory, or a list of single changes.
 */
public interface IArrayElementNotificationListener
{
    /**
     * Each call carries one batch.
     */
    public void elementsChanged(IBasicElement[] elements);

    /**
     * NotificationConsumer chooses this overload for every batch whose runtime type is
     * IDirElement[].
     */
    public void elementsChanged(IDirElement[] elements);
}

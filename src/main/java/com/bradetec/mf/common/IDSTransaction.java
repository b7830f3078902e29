package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.InputStream;
import java.util.HashMap;

/**
 * A list of directory file system changes that the Directory Service applies together, in order,
 * when the transaction is executed. Names are logical paths.
 */
public interface IDSTransaction
{
    /**
     * Changes are applied in the order added, so a later change can rely on an earlier one in the
     * same transaction.
     */
    public void addCreateElement(IDirElement element);

    /**
     * @param doNotUpdateIfEmpty skip the update when the delta holds no change
     */
    public void addUpdateElement(IDeltaDirElement element, boolean doNotUpdateIfEmpty);

    public void addDeleteElement(String elementPath);

    /**
     * In this form an existing folder is an error.
     */
    public void addCreateFolder(String folderPath);

    /**
     * @param existingOk an existing folder is not an error
     */
    public void addCreateFolder(String folderPath, boolean existingOk);

    /** Sets the meta attributes of a folder or element. */
    public void addSetAttributes(String path, HashMap attributes);

    /** Creates or updates the element (new element or delta) and attaches the stream's content to it. */
    public void addAttachBlob(IBasicElement element, InputStream stream);
}

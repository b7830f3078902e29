package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;

/**
 * One change of a transaction, as notified, validated and audited. Types: 1 create, 3 update
 * (a delta and the before image), 2 delete with its before image, 4 delete known only by the
 * deleted element. getChangeType() gives the IElementChange types (0 create, 1 update, 2 delete).
 */
final class ModificationItem implements IValidationElementChange
{
    int m_type;
    IElement m_newElement;
    IDeltaElement m_delta;
    IElement m_beforeImage;
    IElement m_deletedElement;
    String m_deletedLogicalName;
    /** the delete was made on a packed directory */
    boolean m_packed;

    /** A created element. */
    ModificationItem(Element newElement)
    {
        // Goes through the two-argument constructor, so a deleted element passed here is recorded
        // as a delete (type 4), not a create.
        this(newElement, false);
    }

    /** An element written as a whole: a delete when it is a deleted element, else a create. */
    ModificationItem(Element element, boolean noBeforeImage)
    {
        if (element.isDeleted())
        {
            m_type = 4;
            m_deletedElement = element;
        }
        else
        {
            m_type = 1;
            m_newElement = element;
        }
    }

    /** An update. */
    ModificationItem(DeltaElement delta, Element beforeImage)
    {
        m_type = 3;
        m_delta = delta;
        m_beforeImage = beforeImage;
    }

    /** A delete with its before image and logical name. */
    ModificationItem(Element beforeImage, Element deletedElement, String logicalName, boolean packed)
    {
        // With no before image the delete counts as type 4. Types 2 and 4 both keep the deleted
        // element in m_deletedElement.
        m_type = beforeImage == null ? 4 : 2;
        m_beforeImage = beforeImage;
        m_deletedElement = deletedElement;
        m_deletedLogicalName = logicalName;
        m_packed = packed;
    }

    /** An element created by an import, read back from the directory service. */
    ModificationItem(DirectoryService ds, ElementIdentity id)
    {
        m_type = 1;
        try
        {
            m_newElement = (IElement)ds.getElement(id.getName(), false);
        }
        catch (Exception e)
        {
            // Any read failure aborts construction unchecked, so no create item ever exists
            // without its element.
            throw new IllegalStateException("Unable to read the imported element " + id.getName() + ": " + e.toString());
        }
    }

    /** 0 create, 1 update, 2 delete (as IElementChange). */
    public short getChangeType()
    {
        // Types 2 and 4 both map to delete (2), and so does any other value.
        switch (m_type)
        {
            case 1: return 0;
            case 3: return 1;
            default: return 2;
        }
    }

    /** What the listeners get: the new element, the delta, or the deleted element. */
    /** The changed element, as validators see it: the delta, the new element or the deleted one. */
    public IBasicElement getElement()
    {
        return getModification();
    }

    IBasicElement getModification()
    {
        // Both delete types, 2 and 4, answer with m_deletedElement.
        switch (m_type)
        {
            case 1: return m_newElement;
            case 3: return m_delta;
            default: return m_deletedElement;
        }
    }

    IElementIdentity getModificationID()
    {
        IBasicElement modification = getModification();
        // A delete built with no deleted element has no identity, so null is returned instead of
        // failing.
        return modification == null ? null : modification.getIdentity();
    }

    public IElement getBeforeImage()
    {
        // Null for creates and for type 4 deletes.
        return m_beforeImage;
    }
}

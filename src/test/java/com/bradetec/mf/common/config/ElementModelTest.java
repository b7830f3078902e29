package com.bradetec.mf.common.config;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.dirconfig.ElementFactory;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Build an element, change a copy through its delta, apply the delta, compare versions. */
class ElementModelTest
{
    static Element stored()
        throws Exception
    {
        // A new element stays writable until doneUpdate, which returns the element itself and
        // makes it read-only.
        Element e = (Element) ElementFactory.createElement("/c/e1", "MF_CONTAINER", "100");
        IAttributeSet top = e.getAttributes();
        top.setStringAttribute("HOST", "h1");
        top.setIntegerAttribute("PORT", 2506);
        top.createAttributeSet("SUB").setLongAttribute("L", 5L);
        IAttributeList list = top.createAttributeList("LIST");
        list.addStringItem("a");
        list.addStringItem("b");
        assertSame(e, e.doneUpdate());
        assertTrue(e.isReadOnly());
        ((ElementIdentity) e.getIdentity()).setVersion(1);
        // Version 1 makes this stand for a stored copy; applying a delta to a clone of it yields
        // version 2.
        return e;
    }

    @Test
    void changeThroughDeltaAndApply() throws Exception
    {
        Element e = stored();
        Element w = (Element) e.createWritableClone();
        IAttributeSet top = w.getAttributes();
        top.setStringAttribute("HOST", "h2");
        top.deleteAttribute("PORT");
        ((IAttributeSet) top.getAttribute("SUB")).setLongAttribute("L", 6L);
        ((IAttributeList) top.getAttribute("LIST")).addStringItem("c");
        top.setBooleanAttribute("NEW", Boolean.TRUE);
        // On a writable clone doneUpdate yields the delta against its source, not the element.
        IDeltaElement d = (IDeltaElement) w.doneUpdate();

        IDeltaAttributeSet das = (IDeltaAttributeSet) d.getDeltaAttributes();
        assertEquals(Arrays.asList("PORT"), Arrays.asList(das.getDeletedAttributesNames()));
        assertEquals(Arrays.asList("NEW"), Arrays.asList(das.getNewAttributesNames()));
        String[] modified = das.getModifiedAttributesNames();
        Arrays.sort(modified);
        // Changes inside SUB and LIST count as modifications of those top-level names; sorted so
        // the check does not rely on order.
        assertEquals(Arrays.asList("HOST", "LIST", "SUB"), Arrays.asList(modified));

        Element target = (Element) e.createWritableClone();
        target.doApplyDelta(d);
        IAttributeSet t = target.getAttributes();
        assertEquals("h2", t.getAttribute("HOST"));
        assertNull(t.getAttribute("PORT"));
        assertEquals(6L, ((IAttributeSet) t.getAttribute("SUB")).getAttribute("L"));
        assertEquals(3, ((IAttributeList) t.getAttribute("LIST")).getCount());
        // Applying the delta raises the version from 1 to 2.
        assertEquals(2, target.getIdentity().getVersion());

        // target now matches w, so their delta is empty, while the stored e still differs from it.
        assertTrue(((DeltaElement) target.createDelta(w)).emptyDelta());
        assertFalse(((DeltaElement) e.createDelta(target)).emptyDelta());
    }

    @Test
    void renameOnlyNewWritableElements() throws Exception
    {
        Element e = (Element) ElementFactory.createElement("/c/a", "T", "1");
        e.setName("/c/b");
        assertEquals("/c/b", e.getIdentity().getName());
        assertThrows(ReadOnlyException.class, () -> stored().setName("/x"));
        // Only a newly created writable element can be renamed: a stored one is read-only, and a
        // writable clone refuses with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ((Element) stored().createWritableClone()).setName("/x"));
    }
}

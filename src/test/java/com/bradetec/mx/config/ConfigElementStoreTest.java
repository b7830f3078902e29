package com.bradetec.mx.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.impl.AttributeMapImpl;
import com.bradetec.mx.config.impl.ConfigServer;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/** A stored element changed through the config server is written back as the delta of the changes. */
class ConfigElementStoreTest
{
    @Test
    void changesOfALoadedElementAreStoredAsItsDelta() throws Exception
    {
        IDirElement element = ElementFactory.createElement("/c/e1", "ConfigElement", "1.0");
        element.getAttributes().setStringAttribute("A", "x");
        element.getAttributes().setIntegerAttribute("B", Integer.valueOf(1));
        IDirElement stored = (IDirElement) element.doneUpdate();
        IDirectoryFileSystemService ds = mock(IDirectoryFileSystemService.class, withSettings().extraInterfaces(IDirectoryAdminService.class));
        IDSTransaction txn = mock(IDSTransaction.class);
        when(ds.createTransaction()).thenReturn(txn);
        when(ds.getFSElement(eq("/c/e1"), anyBoolean(), anyBoolean())).thenAnswer(i -> stored.createWritableClone());

        IConfigServer cs = ConfigServerFactory.connectConfigServer(ds, true, false);
        IConfigElement ce = cs.loadConfigElement("/c/e1");
        assertEquals(Integer.valueOf(1), ce.getAttribute("B"));
        assertFalse(ce.isModified());
        ce.setAttribute("A", "y");
        ce.removeAttribute("B");
        ce.setAttribute("C", Long.valueOf(5));
        cs.storeConfigElement(ce);

        ArgumentCaptor<IDeltaDirElement> delta = ArgumentCaptor.forClass(IDeltaDirElement.class);
        verify(txn).addUpdateElement(delta.capture(), eq(true));
        IDeltaAttributeSet changes = (IDeltaAttributeSet) delta.getValue().getDeltaAttributes();
        assertArrayEquals(new String[] { "A" }, changes.getModifiedAttributesNames());
        assertArrayEquals(new String[] { "B" }, changes.getDeletedAttributesNames());
        assertArrayEquals(new String[] { "C" }, changes.getNewAttributesNames());
        assertEquals("y", changes.getNewValue("A"));
        assertFalse(ce.isModified());
    }

    @Test
    void aClonedListHasItsOwnNestedMap() throws Exception
    {
        IAttributeMap attrs = (IAttributeMap) new ConfigServer().createConfigElement("/c/e2");
        IAttributeList list = attrs.createAttributeList("L");
        list.addAttribute(list.createAttributeMap("0"));
        attrs.setAttribute("L", list);
        IAttributeList copy = (IAttributeList) list.clone();
        ((IAttributeMap) copy.get(0)).setAttribute("K", "v");
        assertNull(((IAttributeMap) list.get(0)).getAttribute("K"));
        assertSame(list, ((AttributeMapImpl) list.get(0)).getParent());
    }

    @Test
    void aClonedMapHasItsOwnNestedMap() throws Exception
    {
        IAttributeMap attrs = (IAttributeMap) new ConfigServer().createConfigElement("/c/e3");
        IAttributeMap map = attrs.createAttributeMap("M");
        map.setAttribute("N", map.createAttributeMap("N"));
        attrs.setAttribute("M", map);
        IAttributeMap copy = (IAttributeMap) map.clone();
        ((IAttributeMap) copy.getAttribute("N")).setAttribute("K", "v");
        assertNull(((IAttributeMap) map.getAttribute("N")).getAttribute("K"));
        assertSame(map, ((AttributeMapImpl) map.getAttribute("N")).getParent());
    }
}

package com.bradetec.mf.common.view.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.common.view.ViewException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Logical names of the view map to storage names, also after a folder rename. */
class ViewMappingTest
{
    @Test
    void foldersLinksAndRenameMapStorageToLogical() throws Exception
    {
        // Each test builds an empty view, so no state is shared between tests.
        View view = new View(ElementFactory.createElement("/_MFSchema/view", "_MFview", "1"));
        assertNotNull(view.getRootFolder());
        view.createFolder("/Apps");
        view.link("/Apps/Q1", "/_s/1", false);
        view.link("/Apps/Cfg", "/_c/0/_MFDescriptor", true);
        // Lookup ignores case: "/apps/q1" finds "/Apps/Q1".
        assertEquals("/_s/1", ((ILink) view.getElement("/apps/q1")).getLinkedObjectName());
        // "q1" collides with the existing "Q1" because names compare without case.
        assertThrows(ViewException.class, () -> view.link("/Apps/q1", "/_s/9", false));

        view.rename("/Apps", "/Prod");
        // The reverse lookup follows the rename of the parent folder.
        assertEquals(Arrays.asList("/Prod/Q1"), Arrays.asList(view.lookupLink("/_s/1")));
        assertTrue(View.validateView(view.getConfigElement()));

        StorageToLogical map = new StorageToLogical();
        map.updateFromView(view.getRootFolder(), "/");
        assertEquals("/Prod/Q1", map.getElementLogicalName(new EntityName("/_s/1")));
        // An element inside the directory linked with true maps below that link under the names
        // shown.
        assertEquals("/Prod/Cfg/x/Cfg", map.getElementLogicalName(new EntityName("/_c/0/x/0")));
    }

    @Test
    void nameSpaceMapsNewElementsAndReportsNamingChanges() throws Exception
    {
        View view = new View(ElementFactory.createElement("/_MFSchema/view", "_MFview", "1"));
        LogicalNameSpace ns = new LogicalNameSpace();
        ns.init(view);
        ArrayList heard = new ArrayList();
        ns.subscribe(new INamingListener() {
            public void onNotification(INamingNotification n) { heard.add(n.getName()); }
            public void onNotifications(ArrayList l) { for (Object n : l) heard.add(((INamingNotification) n).getName()); }
        });
        ns.createFolder("/Apps");
        String storage = ns.createElement("/Apps/Q1", "MQ_QUEUE");
        // The mapping ignores case on the logical side.
        assertEquals(storage, ns.storageFromLogical("/apps/q1"));
        ns.rename("/Apps", "/Prod");
        assertEquals("/Prod/Q1", ns.logicalFromStorage(storage));
        assertEquals(3, ns.getNameSpaceType("/Prod/Q1"));
        ns.deleteElement("/Prod/Q1");
        assertNull(ns.logicalFromStorage(storage));
        // Notifications are held until doNotify. They come in this order: folder created, element
        // created, rename under the old name, delete under the new name.
        ns.doNotify();
        assertEquals(Arrays.asList("/Apps", "/Apps/Q1", "/Apps", "/Prod/Q1"), heard);
    }

    @Test
    void renamingAMissingElementLeavesNoEntry() throws Exception
    {
        View view = new View(ElementFactory.createElement("/_MFSchema/view", "_MFview", "1"));
        view.createFolder("/Apps");
        // A failed rename creates no entry under the new name.
        assertThrows(ViewException.class, () -> view.rename("/Apps/Q1", "/Apps/Q2"));
        assertThrows(ViewException.class, () -> view.getElement("/Apps/Q2"));
        assertThrows(ViewException.class, () -> view.getElement("/None/Q1"));
    }

    @Test
    void complexDirectoryFollowsNewStorageHints() throws Exception
    {
        LogicalNameSpace ns = new LogicalNameSpace();
        ns.init(new View(ElementFactory.createElement("/_MFSchema/view", "_MFview", "1")));
        // The second set of hints replaces the first, so the complex directory follows the latest
        // call.
        for (String dir : new String[] { "/_c/old", "/_c/new" })
        {
            IAttributeSet hints = ElementFactory.createElement("/h", "HINTS", "1").getAttributes();
            IAttributeSet hint = hints.createAttributeSet("T");
            hint.setStringAttribute("HINT_DIRECTORY", dir);
            hint.setBooleanAttribute("HINT_COMPLEX", Boolean.TRUE);
            ns.resetStorageHints(hints);
            assertEquals(dir, ns.complexDirForType("T"));
        }
    }
}

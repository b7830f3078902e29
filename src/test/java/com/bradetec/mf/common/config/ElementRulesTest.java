package com.bradetec.mf.common.config;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.impl.ChangeRegistration;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** Rules the element model rests on: delta versions, next-version tokens, handlers, name maps. */
class ElementRulesTest
{
    @Test
    void deltaOfAnotherVersionIsRefused() throws Exception
    {
        Element e = ElementModelTest.stored();
        Element w = (Element) e.createWritableClone();
        w.getAttributes().setStringAttribute("HOST", "h2");
        IDeltaElement d = (IDeltaElement) w.doneUpdate();
        Element newer = (Element) e.createWritableClone();
        ((ElementIdentity) newer.getIdentity()).setVersion(3);
        VersionMisMatchException ex = assertThrows(VersionMisMatchException.class, () -> newer.doApplyDelta(d));
        assertTrue(ex.isDeltaOlder());
        assertEquals("h1", newer.getAttributes().getAttribute("HOST"));
    }

    @Test
    void listDeltaKeepsPositionsOfTheStoredList() throws Exception
    {
        Element e = ElementModelTest.stored();
        Element w0 = (Element) e.createWritableClone();
        IAttributeList l0 = (IAttributeList) w0.getAttributes().getAttribute("LIST");
        l0.addNewAttributeSetItem().setIntegerAttribute("I", 1);
        w0.doneUpdate();
        Element base = (Element) w0.createClone();
        ((ElementIdentity) base.getIdentity()).setVersion(2);
        Element w = (Element) base.createWritableClone();
        IAttributeList l = (IAttributeList) w.getAttributes().getAttribute("LIST");
        l.deleteAttributeItem(0);
        ((IAttributeSet) l.getItem(1)).setIntegerAttribute("I", 2);
        l.setNewStringItem(0, "B");
        IDeltaElement d = (IDeltaElement) w.doneUpdate();
        Element target = (Element) base.createWritableClone();
        target.doApplyDelta(d);
        IAttributeList t = (IAttributeList) target.getAttributes().getAttribute("LIST");
        assertEquals(Arrays.asList("B"), t.getItems().subList(0, 1));
        assertEquals(2, ((IAttributeSet) t.getItem(1)).getAttribute("I"));
    }

    @Test
    void nextVersionFollowsTheToken()
        throws Exception
    {
        Element e = ElementModelTest.stored();
        ElementIdentity id = (ElementIdentity) e.getIdentity();
        id.setCreationTimestamp(1000);
        HashMap ids = new HashMap();
        ids.put(id.getName(), id.createClone());
        IDirElement next = e.getNextVersion(new NextVersionToken(ids));
        assertEquals(2, next.getIdentity().getVersion());
        assertFalse(next.isReadOnly());

        ElementIdentity older = id.createClone();
        older.setVersion(0);
        ids.put(id.getName(), older);
        assertSame(e, e.getNextVersion(new NextVersionToken(ids)));
        ElementIdentity ahead = id.createClone();
        ahead.setVersion(5);
        ids.put(id.getName(), ahead);
        assertThrows(IllegalStateException.class, () -> e.getNextVersion(new NextVersionToken(ids)));
    }

    @Test
    void handlersHearChangesAndDeletions() throws Exception
    {
        Element e = ElementModelTest.stored();
        Element w = (Element) e.createWritableClone();
        ((IAttributeSet) w.getAttributes().getAttribute("SUB")).setLongAttribute("L", 9L);
        w.getAttributes().deleteAttribute("HOST");
        IDeltaElement d = (IDeltaElement) w.doneUpdate();

        ArrayList heard = new ArrayList();
        ChangeRegistration reg = new ChangeRegistration();
        reg.registerAttributeChangeHandler(new AttributeName("/c/e1", true).setNextComponent("SUB"), handler(heard, "SUB"));
        reg.registerAttributeChangeHandler(new AttributeName("/c/e1", true).setNextComponent("HOST"), handler(heard, "HOST"));
        reg.registerAttributeChangeHandler(new AttributeName("/c/e1", true).setNextComponent("PORT"), handler(heard, "PORT"));
        reg.setDelta(d);
        reg.fireAttributeChangeHandlers(true);
        assertEquals(Arrays.asList("SUB modified", "HOST deleted"), heard);
    }

    @Test
    void handlerRegisteredWhileDeletionIsNotifiedIsKept() throws Exception
    {
        Element w = (Element) ElementModelTest.stored().createWritableClone();
        w.getAttributes().setStringAttribute("HOST", "h2");
        IDeltaElement d = (IDeltaElement) w.doneUpdate();

        ArrayList heard = new ArrayList();
        ChangeRegistration reg = new ChangeRegistration();
        reg.registerAttributeChangeHandler(new AttributeName("/c/e1", true).setNextComponent("PORT"), new IAttributeChangeHandler() {
            public void itemModified(Object newValue) { }
            public void itemDeleted() { reg.registerAttributeChangeHandler(new AttributeName("/c/e1", true).setNextComponent("HOST"), handler(heard, "HOST")); }
        });
        reg.setDeletedElementName("/c/e1");
        reg.fireAttributeChangeHandlers(true);
        reg.setDelta(d);
        reg.fireAttributeChangeHandlers(true);
        assertEquals(Arrays.asList("HOST modified"), heard);
    }

    static IAttributeChangeHandler handler(ArrayList heard, String name)
    {
        return new IAttributeChangeHandler() {
            public void itemModified(Object newValue) { heard.add(name + " modified"); }
            public void itemDeleted() { heard.add(name + " deleted"); }
        };
    }

    @Test
    void logicalNamesMapIgnoringCaseAndFollowRenames() throws Exception
    {
        LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
        mapper.set("/Apps/Q1", "/_s/1");
        mapper.set("/Apps/sub/Q2", "/_s/2");
        assertEquals("/_s/1", mapper.logicalToStorage("/apps/q1"));
        String[] renamed = mapper.rename("/apps", "/Prod");
        Arrays.sort(renamed);
        assertEquals(Arrays.asList("/_s/1", "/_s/2"), Arrays.asList(renamed));
        assertEquals("/_s/2", mapper.logicalToStorage("/prod/sub/q2"));
        assertNull(mapper.logicalToStorage("/Apps/Q1"));

        NameMapper names = new NameMapper();
        names.set(new EntityName("/a/leaf"), "V");
        assertThrows(NameMapperPathException.class, () -> names.set(new EntityName("/a/leaf/x"), "W"));
    }
}

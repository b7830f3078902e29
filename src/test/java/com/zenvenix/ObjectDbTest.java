package com.zenvenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.zenvenix.imp.Pool;
import com.zenvenix.imp.PoolElement;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.FreeVariableBindings;
import com.zenvenix.util.query.FreeVariables;
import com.zenvenix.util.query.Query;
import java.io.File;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectDbTest {
    @TempDir File dir;
    Session session;
    String path;

    @BeforeEach
    void start() {
        session = Session.create(null, null);
        session.join();
        path = new File(dir, "t.odb").getPath();
        Database db = Database.create(path, Database.allRead | Database.allWrite);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        OSTreeSet people = new OSTreeSet(db);
        people.addIndex(TestPerson.class, "name");
        people.add(new TestPerson("x", 3));
        people.add(new TestPerson("y", 5));
        people.add(new TestPerson("z", 7));
        db.createRoot("people", people);
        t.commit();
        db.close();
    }

    @AfterEach
    void stop() {
        session.terminate();
    }

    /** Stored objects come back read-only; the index and free variables select elements. */
    @Test
    void storeReopenAndQuery() {
        Database db = Database.open(path, ObjectStore.OPEN_READONLY);
        Transaction t = Transaction.begin(ObjectStore.READONLY);
        OSTreeSet people = (OSTreeSet) db.getRoot("people");
        assertEquals(3, people.size());
        Query byName = new Query(TestPerson.class, "name == \"x\"");
        Set found = byName.select(people);
        assertEquals(1, found.size());
        assertEquals("x", ((TestPerson) found.iterator().next()).getName());
        assertEquals(1, byName.getRequiredIndexes().size());
        FreeVariables fv = new FreeVariables();
        fv.put("min", Integer.TYPE);
        FreeVariableBindings b = new FreeVariableBindings();
        b.put("min", Integer.valueOf(4));
        assertEquals(2, new Query(TestPerson.class, "age > min && name ~~ \"?\"", fv).select(people, b).size());
        t.commit();
        db.close();
    }

    /** An aborted transaction leaves the database as it was. */
    @Test
    void abortUndoesChanges() {
        Database db = Database.open(path, ObjectStore.OPEN_UPDATE);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        ((OSTreeSet) db.getRoot("people")).add(new TestPerson("q", 9));
        t.abort();
        t = Transaction.begin(ObjectStore.READONLY);
        assertEquals(3, ((OSTreeSet) db.getRoot("people")).size());
        t.commit();
        db.close();
    }

    /** An aborted class rename is not written to the schema by the next commit. */
    @Test
    void abortedRenameIsNotCommitted() {
        Database db = Database.open(path, ObjectStore.OPEN_UPDATE);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        ObjectStore._renameClass(TestPerson.class.getName(), "com.zenvenix.Renamed");
        t.abort();
        t = Transaction.begin(ObjectStore.UPDATE);
        db.createRoot("q", new TestPerson("q", 9));
        t.commit();
        db.close();
        session.terminate();
        session = Session.create(null, null);
        session.join();
        db = Database.open(path, ObjectStore.OPEN_READONLY);
        t = Transaction.begin(ObjectStore.READONLY);
        assertEquals(3, ((OSTreeSet) db.getRoot("people")).size());
        assertEquals("q", ((TestPerson) db.getRoot("q")).getName());
        t.commit();
        db.close();
    }

    /** A changed key is found under its new value once the element is re-indexed. */
    @Test
    void indexFollowsUpdate() {
        Database db = Database.open(path, ObjectStore.OPEN_UPDATE);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        OSTreeSet people = (OSTreeSet) db.getRoot("people");
        TestPerson x = (TestPerson) new Query(TestPerson.class, "name == \"x\"").pick(people);
        people.removeFromIndex(x);
        x.setName("w");
        people.addToIndex(x);
        t.commit();
        t = Transaction.begin(ObjectStore.READONLY);
        people = (OSTreeSet) db.getRoot("people");
        assertTrue(new Query(TestPerson.class, "name == \"x\"").select(people).isEmpty());
        assertEquals(1, new Query(TestPerson.class, "name == \"w\"").select(people).size());
        t.commit();
        db.close();
    }

    /** A null name does not hide the names after it from a pattern. */
    @Test
    void nullKeyDoesNotHideLaterKeys() {
        Database db = Database.open(path, ObjectStore.OPEN_UPDATE);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        OSTreeSet people = (OSTreeSet) db.getRoot("people");
        people.add(new TestPerson(null, 1));
        assertEquals(3, new Query(TestPerson.class, "name ~~ \"?*\"").select(people).size());
        t.abort();
        db.close();
    }

    /** An empty set has no first or last primary key (null, as the broker's stores expect). */
    @Test
    void emptyPrimaryIndexHasNoFirstOrLastKey() {
        Database db = Database.open(path, ObjectStore.OPEN_UPDATE);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        OSTreeSet byAge = new OSTreeSet(db, TestPerson.class, "age");
        db.createRoot("byAge", byAge);
        assertNull(byAge.getMaxPrimaryKey());
        assertNull(byAge.getMinPrimaryKey());
        byAge.add(new TestPerson("a", 2));
        assertEquals(2, byAge.getMaxPrimaryKey());
        t.abort();
        db.close();
    }

    /** A pool made with its own limits leaves soft allocation in other pools as it was. */
    @Test
    void poolLimitsStayPerPool() {
        Pool open = new Pool(aux -> mock(PoolElement.class));
        new Pool(aux -> mock(PoolElement.class), 0, true);
        assertNotNull(open.get(null, 16, true));
    }
}

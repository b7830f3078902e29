package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import progress.message.client.EInvalidSubjectSyntax;

class SubjectTest {
    /** A subscriber-like entry: collected by the search when its pattern matches. */
    static final class Sub implements ISubjectMatchObject {
        final String name;
        Sub(String name) { this.name = name; }
        /**
         * Left empty, so a Sub is collected only through the table's own matching.
         */
        public void prefixMatch(ISubject s, SearchResults r) { }
        public boolean localEffect() { return true; }
        public boolean isBatchable() { return false; }
        public boolean isBatchAtomic(boolean b) { return false; }
    }

    /**
     * "*" stands for exactly one level and "#" for any run of levels. "a.#" does not match "a", so
     * only "*" and "#" match it.
     */
    static final String[] PATTERNS = {"a.b.c", "a.*.c", "a.#", "#.c", "*", "b.#", "#"};

    static Set<String> matches(SubjectTable t, String subject) {
        ClientSearchResults r = new ClientSearchResults();
        t.get(new Subject(subject), r);
        Set<String> names = new TreeSet<>();
        // The table keeps one Vector of handlers per matching pattern, hence the nested loop.
        for (int i = 0; i < r.m_handlers.m_count; i++)
            for (Object o : (Vector) r.m_handlers.m_data[i]) names.add(((Sub) o).name);
        return names;
    }

    @Test
    void tableMatchesWildcardsAsSubjectUtilDoes() throws Exception {
        SubjectTable t = new SubjectTable();
        for (String p : PATTERNS) t.put(new Subject(p), new Sub(p));
        assertEquals(Set.of("a.b.c", "a.*.c", "a.#", "#.c", "#"), matches(t, "a.b.c"));
        assertEquals(Set.of("*", "#"), matches(t, "a"));
        for (String s : new String[] {"a.b.c", "a", "a.b", "c", "b.c", "x.y.c", "a.x.y.c"}) {
            Set<String> expected = new TreeSet<>();
            // The expected set comes from SubjectUtil.isSubset, so the table and SubjectUtil must
            // agree on every subject listed.
            for (String p : PATTERNS) if (SubjectUtil.isSubset(s, p)) expected.add(p);
            assertEquals(expected, matches(t, s), s);
        }
        // Removal finds nothing when given an object that was not registered, even under the same
        // pattern.
        assertFalse(t.removeSubjectObject(new Subject("a.#"), new Sub("other")));
    }

    @Test
    void wildIntersectOfAMultiSubjectKeepsOnlyTheMatchingComponents() {
        Subject multi = new Subject();
        multi.addSubject(new Subject("a.b"));
        multi.addSubject(new Subject("c.d"));
        // Against "a.*", only the component a.b of the multi-subject is kept.
        assertEquals("MULTITOPIC:a.b", String.valueOf(multi.intersect(new Subject("a.*"), true)));
    }

    @Test
    void misplacedWildcardsAreRejected() {
        SubjectTable t = new SubjectTable();
        // A "#" in the middle, a "*" joined to other text in its level, and a "#" at both ends are
        // each refused.
        assertThrows(EInvalidSubjectSyntax.class, () -> t.put(new Subject("a.#.c"), new Sub("x")));
        assertThrows(EInvalidSubjectSyntax.class, () -> t.put(new Subject("a*.b"), new Sub("x")));
        assertThrows(EInvalidSubjectSyntax.class, () -> t.put(new Subject("#.b.#"), new Sub("x")));
        // A refused put leaves nothing in the table.
        assertEquals(Set.of(), matches(t, "a.x.c"));
    }

    @Test
    void intersectKeepsATrailingEmptyLevel() {
        // The trailing empty level survives the intersect, even at 32 levels.
        assertEquals("a.b.", SubjectUtil.computeIntersectSubject("a.b.", new Subject("a.*.")).toString());
        String deep = "l.".repeat(32);
        assertEquals(deep, SubjectUtil.computeIntersectSubject(deep, new Subject(deep)).toString());
    }

    @Test
    void qopRoundTripAndMostStringentMatchWins() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new QOP(2).serialize(new DataOutputStream(bos));
        QOP q = QOP.unserialize(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
        // A QOP compares equal to a short holding its protection value.
        assertTrue(q.equals((short) 2));

        SubjectTable t = new SubjectTable();
        // For "a.b", the QOP of 2 registered on "a.b" wins over the 1 from "a.#".
        t.put(new Subject("a.#"), new QOP(1));
        t.put(new Subject("a.b"), q);
        ClientSearchResults r = new ClientSearchResults();
        t.get(new Subject("a.b"), r);
        assertEquals(2, r.getQOP().getProtection());
        // A QOP is not a handler, so no handlers are collected.
        assertEquals(0, r.m_handlers.m_count);

        // Public 4 with protection 2 gives session-key encryption only; public 3 with protection 1
        // is refused.
        byte attr = SecurityLogic.AttribsFromPublic((byte) 4, (byte) r.getQOP().getProtection());
        assertEquals(2, SecurityLogic.getPubAttr(attr));
        assertTrue(SecurityLogic.isSKeyEncryption(attr) && !SecurityLogic.isMKeyEncryption(attr));
        assertThrows(ESecurityInvalidLogistics.class, () -> SecurityLogic.AttribsFromPublic((byte) 3, (byte) 1));
    }
}

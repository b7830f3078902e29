package com.zenvenix.util.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.jupiter.api.Test;

public class QueryParseTest {
    public static class Item {
        public int n;
        public String s;
        public Item(int n, String s) { this.n = n; this.s = s; }
        public int twice() { return 2 * n; }
    }

    /** Precedence, method calls, casts and literals evaluate as in Java, over any collection. */
    @Test
    void evaluatesExpressions() {
        HashSet items = new HashSet(Arrays.asList(new Item(1, "a"), new Item(2, "bc"), new Item(3, null)));
        // * binds tighter than +: n + 2 > 3 holds for n = 2 and 3, and item 3 also has s == null,
        // so 2.
        assertEquals(2, new Query(Item.class, "n + 1 * 2 > 3 || s == null").select(items).size());
        // Only n = 2 passes: twice() is 4, and the cast applies before <<, giving 4L.
        assertEquals(1, new Query(Item.class, "twice() == 0x4 && (long) n << 1 == 4L").select(items).size());
        // && stops at s != null, so length() is never called on item 3's null.
        assertEquals(1, new Query(Item.class, "s != null && s.length() > 1").select(items).size());
    }

    /** A long shift count is narrowed to int, as in Java. */
    @Test
    void shiftsByLongCount() {
        HashSet items = new HashSet(Arrays.asList(new Item(1, "a"), new Item(2, "bc")));
        // 1 << 1 = 2 and 2 << 1 = 4, so one item.
        assertEquals(1, new Query(Item.class, "n << 1L == 4").select(items).size());
    }

    /** A syntax error names its column. */
    @Test
    void reportsErrorPosition() {
        QueryParseException e = assertThrows(QueryParseException.class,
                () -> new Query(Item.class, "n == 1 &&"));
        assertTrue(e.getMessage().contains("ends too early"), e.getMessage());
        e = assertThrows(QueryParseException.class, () -> new Query(Item.class, "n = 1"));
        // A single "=" is a syntax error; the message ends with a caret under the bad column.
        assertTrue(e.getMessage().endsWith("..^"), e.getMessage());
    }
}

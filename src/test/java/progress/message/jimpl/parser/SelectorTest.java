package progress.message.jimpl.parser;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

import org.junit.jupiter.api.Test;

import progress.message.jimpl.ISelectorFactory;

class SelectorTest
{
    /** A message with the given name/value properties. */
    static Message msg(Object... kv) throws JMSException
    {
        // Only properties are stubbed. Header getters on the mock return Mockito defaults (0 or
        // null) unless stubbed, as in the first test.
        Message m = mock(Message.class);
        // kv alternates name and value; an odd count runs past the end of the array.
        for (int i = 0; i < kv.length; i += 2)
            when(m.getObjectProperty((String) kv[i])).thenReturn(kv[i + 1]);
        return m;
    }

    static boolean match(String sel, Object... kv) throws Exception
    {
        return new SelectorFactory().createMessageSelector(sel).match(msg(kv));
    }

    @Test
    void subscriberLoadsFactoryByNameAndFilters() throws Exception
    {
        // the subscribers load the factory by this name and filter each received message
        ISelectorFactory f = (ISelectorFactory) Class.forName("progress.message.jimpl.parser.SelectorFactory")
            .getDeclaredConstructor().newInstance();
        Message m = msg("color", "red", "size", 3);
        when(m.getJMSDeliveryMode()).thenReturn(DeliveryMode.PERSISTENT);
        when(m.getJMSPriority()).thenReturn(7);
        // JMSDeliveryMode is compared as the string 'PERSISTENT' although the header is an int.
        assertTrue(f.createMessageSelector("color = 'red' AND size > 2 AND JMSPriority >= 5 AND JMSDeliveryMode = 'PERSISTENT'").match(m));
        // Lowercase "or" is accepted. Both sides are false for red and 3.
        assertFalse(f.createMessageSelector("color <> 'red' or size < 3").match(m));
    }

    @Test
    void threeValuedLogic() throws Exception
    {
        // a missing property is NULL: comparisons are unknown, which never matches, also negated
        assertFalse(match("x > 1"));
        assertFalse(match("NOT (x > 1)"));
        // TRUE OR unknown is TRUE, and unknown AND TRUE is still unknown. Unknown AND FALSE is
        // FALSE, which NOT turns to TRUE.
        assertTrue(match("x > 1 OR TRUE"));
        assertFalse(match("x > 1 AND TRUE"));
        assertTrue(match("NOT (x > 1 AND FALSE)"));
        assertTrue(match("x IS NULL AND y IS NOT NULL", "y", 1));
    }

    @Test
    void typesAndArithmetic() throws Exception
    {
        // Arithmetic on a byte is integer: 3 * 2 + 1 = 7 and 3 / 2 = 1 (truncated).
        assertTrue(match("a * 2 + 1 = 7 AND a / 2 = 1", "a", (byte) 3));
        // A float property compares with decimal and exponent literals: 5e-1 * 5 = 2.5.
        assertTrue(match("d > 2 AND d = 2.5 AND -d < 0 AND 5e-1 * 5 = d", "d", 2.5f));
        // 0x marks hex, a leading 0 marks octal (010 = 8), and the L suffix marks a long.
        assertTrue(match("0x10 = 16 AND 010 = 8 AND 3L = 3"));
        // Division by zero gives no match rather than an exception.
        assertFalse(match("a / 0 = 1", "a", 3));
        // unlike types compare FALSE (so NOT gives TRUE); numeric strings are not numbers
        assertFalse(match("s = 1", "s", "1"));
        assertTrue(match("NOT (s = 1)", "s", "1"));
        assertTrue(match("b = TRUE AND b", "b", true));
    }

    @Test
    void betweenInLike() throws Exception
    {
        assertTrue(match("n BETWEEN 1 AND 3 AND n NOT BETWEEN 4 AND 9", "n", 3L));
        assertTrue(match("c IN ('a', 'b') AND c NOT IN ('x')", "c", "b"));
        // NOT IN on a missing property is unknown, so it does not match.
        assertFalse(match("c NOT IN ('x')"));
        // _ matches one character and % any run, so 'a_c%' fits "abcdef".
        assertTrue(match("s LIKE 'a_c%' AND s NOT LIKE 'b%'", "s", "abcdef"));
        assertTrue(match("s LIKE '100!%' ESCAPE '!' AND NOT s LIKE '100!_' ESCAPE '!'", "s", "100%"));
        // '' inside a literal is one quote. A '.' in a LIKE pattern is literal, so "axyz" does not
        // match '.x%'.
        assertTrue(match("q = 'it''s' AND s NOT LIKE '.x%'", "q", "it's", "s", "axyz"));
    }

    @Test
    void syntaxErrorsAreInvalidSelectors()
    {
        // These include a two-character escape, LIKE on a number, ordering of strings and a
        // chained comparison.
        for (String bad : new String[] { "a =", "a + 1", "'x'", "a LIKE 'x' ESCAPE 'ab'", "1 LIKE 'x'",
                                         "s > 'a'", "a = 'x' = 1", "(a = 1", "a IN ()", "name = 'x", "a # 1", "a NOT 1" })
            assertThrows(InvalidSelectorException.class, () -> new MessageSelector(bad), bad);
        // A blank selector matches everything, even a null message.
        assertDoesNotThrow(() -> assertTrue(new MessageSelector("  ").match(null)));
    }
}

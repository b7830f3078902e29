package progress.message.jimpl.parser;

import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A node of a parsed selector. Values are Boolean, Long (exact numbers), Double (approximate
 * numbers), String, or null for NULL / unknown.
 */
abstract class Expr
{
    /** Static kinds, used by the parser to reject selectors whose types can never fit. */
    static final int ANY = 0;
    /**
     * ANY marks an expression whose type is only known when it is evaluated (identifiers, the NULL
     * literal); every static type check lets it through.
     */
    static final int BOOL = 1;
    static final int NUM = 2;
    static final int STR = 3;

    /**
     * The result is a Boolean, Long, Double, String or null. A type mismatch gives null or FALSE,
     * never an exception.
     */
    abstract Object eval(Message msg) throws JMSException;

    int kind()
    {
        return ANY;
    }

    /**
     * Any operand that is not a Boolean, null included, gives null, so NOT of unknown stays
     * unknown.
     */
    static Boolean not(Object v)
    {
        return v instanceof Boolean ? Boolean.valueOf(!((Boolean) v).booleanValue()) : null;
    }

    static class Literal extends Expr
    {
        final Object m_value;

        Literal(Object value)
        {
            m_value = value;
        }

        Object eval(Message msg)
        {
            return m_value;
        }

        int kind()
        {
            if (m_value instanceof Boolean)
                return BOOL;
            if (m_value instanceof String)
                return STR;
            // A NULL literal is ANY, so the parser accepts it on either side of any comparison.
            return m_value == null ? ANY : NUM;
        }
    }

    /** A header field or property reference; a missing property is NULL. */
    static class Identifier extends Expr
    {
        final String m_name;

        Identifier(String name)
        {
            m_name = name;
        }

        Object eval(Message msg) throws JMSException
        {
            // Only the six names below are read from the header; any other JMS-prefixed name falls
            // through to the property lookup.
            if (m_name.startsWith("JMS"))
            {
                if (m_name.equals("JMSDeliveryMode"))
                    return msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
                if (m_name.equals("JMSPriority"))
                    return Long.valueOf(msg.getJMSPriority());
                if (m_name.equals("JMSMessageID"))
                    return msg.getJMSMessageID();
                if (m_name.equals("JMSTimestamp"))
                    return Long.valueOf(msg.getJMSTimestamp());
                if (m_name.equals("JMSCorrelationID"))
                    return msg.getJMSCorrelationID();
                if (m_name.equals("JMSType"))
                    return msg.getJMSType();
            }
            Object v = msg.getObjectProperty(m_name);
            // Byte, Short and Integer are widened to Long and Float to Double, so later code sees
            // only two numeric types. A property of any other type evaluates as NULL.
            if (v instanceof Byte || v instanceof Short || v instanceof Integer)
                return Long.valueOf(((Number) v).longValue());
            if (v instanceof Float)
                return Double.valueOf(((Float) v).doubleValue());
            if (v instanceof Long || v instanceof Double || v instanceof String || v instanceof Boolean)
                return v;
            return null;
        }
    }

    static class Not extends Expr
    {
        final Expr m_e;

        Not(Expr e)
        {
            m_e = e;
        }

        Object eval(Message msg) throws JMSException
        {
            return not(m_e.eval(msg));
        }

        int kind()
        {
            return BOOL;
        }
    }

    /** AND / OR in three-valued logic. */
    static class Logical extends Expr
    {
        final boolean m_and;
        final Expr m_l, m_r;

        Logical(boolean and, Expr l, Expr r)
        {
            m_and = and;
            m_l = l;
            m_r = r;
        }

        Object eval(Message msg) throws JMSException
        {
            // FALSE decides an AND, TRUE decides an OR, whatever the other side is.
            Boolean decisive = Boolean.valueOf(!m_and);
            // The left side is evaluated first and the right side is skipped when the left
            // decides. For example, unknown AND FALSE is FALSE, but TRUE AND unknown is unknown.
            Object l = m_l.eval(msg);
            if (decisive.equals(l))
                return decisive;
            Object r = m_r.eval(msg);
            if (decisive.equals(r))
                return decisive;
            // When neither side is decisive and both are Booleans, both equal m_and: TRUE AND
            // TRUE, or FALSE OR FALSE.
            if (l instanceof Boolean && r instanceof Boolean)
                return Boolean.valueOf(m_and);
            return null;
        }

        int kind()
        {
            return BOOL;
        }
    }

    static class Arith extends Expr
    {
        final char m_op;
        final Expr m_l, m_r;

        /** m_l is null for unary minus. */
        Arith(char op, Expr l, Expr r)
        {
            m_op = op;
            m_l = l;
            m_r = r;
        }

        Object eval(Message msg) throws JMSException
        {
            // The right operand is evaluated first because unary minus has no left operand.
            Object r = m_r.eval(msg);
            if (!(r instanceof Number))
                return null;
            if (m_l == null)
                return r instanceof Long ? (Object) Long.valueOf(-((Long) r).longValue())
                                         : (Object) Double.valueOf(-((Double) r).doubleValue());
            Object l = m_l.eval(msg);
            if (!(l instanceof Number))
                return null;
            if (l instanceof Long && r instanceof Long)
            {
                // Long arithmetic wraps on overflow without an error.
                long a = ((Long) l).longValue(), b = ((Long) r).longValue();
                switch (m_op)
                {
                    case '+': return Long.valueOf(a + b);
                    case '-': return Long.valueOf(a - b);
                    case '*': return Long.valueOf(a * b);
                    // Integer division by zero gives unknown rather than ArithmeticException.
                    // Division truncates toward zero, so 7 / 2 = 3.
                    default:  return b == 0 ? null : Long.valueOf(a / b);
                }
            }
            // A mixed pair is done in double, so 7 / 2.0 = 3.5, and dividing by zero gives
            // Infinity or NaN.
            double a = ((Number) l).doubleValue(), b = ((Number) r).doubleValue();
            switch (m_op)
            {
                case '+': return Double.valueOf(a + b);
                case '-': return Double.valueOf(a - b);
                case '*': return Double.valueOf(a * b);
                default:  return Double.valueOf(a / b);
            }
        }

        int kind()
        {
            return NUM;
        }
    }

    /** =, <>, <, <=, >, >=. Values of unlike types compare FALSE; NULL gives unknown. */
    static class Compare extends Expr
    {
        final String m_op;
        final Expr m_l, m_r;

        Compare(String op, Expr l, Expr r)
        {
            m_op = op;
            m_l = l;
            m_r = r;
        }

        Object eval(Message msg) throws JMSException
        {
            return compare(m_op, m_l.eval(msg), m_r.eval(msg));
        }

        static Boolean compare(String op, Object l, Object r)
        {
            // NULL on either side makes every comparison unknown.
            if (l == null || r == null)
                return null;
            int c;
            if (l instanceof Number && r instanceof Number)
            {
                // Two Longs compare exactly. Any mix is converted to double, which can round Longs
                // above 2^53.
                if (l instanceof Long && r instanceof Long)
                    c = ((Long) l).compareTo((Long) r);
                else
                    c = Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue());
            }
            else if (l.getClass() == r.getClass())
            {
                // strings and booleans only compare for equality
                if (op.equals("="))
                    return Boolean.valueOf(l.equals(r));
                if (op.equals("<>"))
                    return Boolean.valueOf(!l.equals(r));
                // Ordering operators on strings or booleans give FALSE here; the parser already
                // rejects them when the types are known statically.
                return Boolean.FALSE;
            }
            else
                return Boolean.FALSE;

            switch (op)
            {
                case "=":  return Boolean.valueOf(c == 0);
                case "<>": return Boolean.valueOf(c != 0);
                case "<":  return Boolean.valueOf(c < 0);
                case "<=": return Boolean.valueOf(c <= 0);
                case ">":  return Boolean.valueOf(c > 0);
                // The parser only builds the six operators, so the default case is ">=".
                default:   return Boolean.valueOf(c >= 0);
            }
        }

        int kind()
        {
            return BOOL;
        }
    }

    static class Between extends Expr
    {
        final Expr m_e, m_low, m_high;

        Between(Expr e, Expr low, Expr high)
        {
            m_e = e;
            m_low = low;
            m_high = high;
        }

        Object eval(Message msg) throws JMSException
        {
            Object v = m_e.eval(msg);
            // v BETWEEN low AND high is v >= low AND v <= high in three-valued logic. A FALSE
            // bound decides the result even when the other bound is unknown.
            Boolean lo = Compare.compare(">=", v, m_low.eval(msg));
            if (Boolean.FALSE.equals(lo))
                return lo;
            Boolean hi = Compare.compare("<=", v, m_high.eval(msg));
            if (Boolean.FALSE.equals(hi))
                return hi;
            return lo == null || hi == null ? null : Boolean.TRUE;
        }

        int kind()
        {
            return BOOL;
        }
    }

    static class In extends Expr
    {
        final Expr m_e;
        final java.util.Set<String> m_values;

        In(Expr e, java.util.Set<String> values)
        {
            m_e = e;
            m_values = values;
        }

        Object eval(Message msg) throws JMSException
        {
            Object v = m_e.eval(msg);
            // The set holds only Strings, so a numeric or boolean value gives FALSE.
            if (v == null)
                return null;
            return Boolean.valueOf(m_values.contains(v));
        }

        int kind()
        {
            return BOOL;
        }
    }

    static class Like extends Expr
    {
        final Expr m_e;
        final Pattern m_pattern;

        Like(Expr e, Pattern pattern)
        {
            m_e = e;
            m_pattern = pattern;
        }

        Object eval(Message msg) throws JMSException
        {
            Object v = m_e.eval(msg);
            if (v == null)
                return null;
            // A number or boolean is never LIKE a pattern: the result is FALSE, not unknown.
            if (!(v instanceof String))
                return Boolean.FALSE;
            return Boolean.valueOf(m_pattern.matcher((String) v).matches());
        }

        int kind()
        {
            return BOOL;
        }
    }

    static class IsNull extends Expr
    {
        final Expr m_e;

        IsNull(Expr e)
        {
            m_e = e;
        }

        Object eval(Message msg) throws JMSException
        {
            // IS NULL is never unknown.
            return Boolean.valueOf(m_e.eval(msg) == null);
        }

        int kind()
        {
            return BOOL;
        }
    }
}

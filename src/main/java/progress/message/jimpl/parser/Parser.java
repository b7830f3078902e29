package progress.message.jimpl.parser;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jms.InvalidSelectorException;

/**
 * Recursive-descent parser of the JMS 1.1 message selector syntax:
 * <pre>
 * selector  := or
 * or        := and { OR and }
 * and       := not { AND not }
 * not       := NOT not | predicate
 * predicate := sum [ cmp sum | [NOT] BETWEEN sum AND sum | [NOT] IN ( str {, str} )
 *                  | [NOT] LIKE str [ESCAPE str] | IS [NOT] NULL ]
 * sum       := product { (+|-) product }
 * product   := unary { (*|/) unary }
 * unary     := (+|-) unary | literal | identifier | ( or )
 * </pre>
 * Keywords are case-insensitive, identifiers are not.
 */
class Parser
{
    /**
     * Token types held in m_type.
     */
    private static final int EOF = 0, IDENT = 1, KEYWORD = 2, STRING = 3, NUMBER = 4, OP = 5;

    private static final Set<String> KEYWORDS = new HashSet<String>(java.util.Arrays.asList(
        "NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "NULL", "ESCAPE", "TRUE", "FALSE"));

    private final String m_text;
    private int m_pos;

    // the current token
    private int m_type;
    private String m_token;     // keyword (upper case), operator, identifier, or string value
    private Object m_number;

    Parser(String text)
    {
        // A null selector is read as empty, so parseSelector returns null for it.
        m_text = text == null ? "" : text;
    }

    /** Parses the whole selector; null when it is empty. */
    Expr parseSelector() throws InvalidSelectorException
    {
        // Loads the first token. Every parse method expects the current token to be loaded
        // already.
        next();
        if (m_type == EOF)
            return null;
        Expr e = parseOr();
        // Tokens left over after a complete expression are an error, as in "a = 1 b".
        if (m_type != EOF)
            throw error("unexpected '" + m_token + "'");
        // The whole selector must be a condition. A bare identifier (ANY) passes here and is
        // tested when evaluated; a non-Boolean value then simply fails to match.
        expectKind(e, Expr.BOOL);
        return e;
    }

    private Expr parseOr() throws InvalidSelectorException
    {
        Expr e = parseAnd();
        while (isKeyword("OR"))
        {
            next();
            // Operators associate to the left: a OR b OR c becomes (a OR b) OR c.
            e = new Expr.Logical(false, expectKind(e, Expr.BOOL), expectKind(parseAnd(), Expr.BOOL));
        }
        return e;
    }

    private Expr parseAnd() throws InvalidSelectorException
    {
        Expr e = parseNot();
        while (isKeyword("AND"))
        {
            next();
            e = new Expr.Logical(true, expectKind(e, Expr.BOOL), expectKind(parseNot(), Expr.BOOL));
        }
        return e;
    }

    private Expr parseNot() throws InvalidSelectorException
    {
        if (isKeyword("NOT"))
        {
            next();
            // NOT recurses, so NOT NOT x is accepted.
            return new Expr.Not(expectKind(parseNot(), Expr.BOOL));
        }
        return parsePredicate();
    }

    private Expr parsePredicate() throws InvalidSelectorException
    {
        Expr e = parseSum();
        // startsWith covers "<", "<=", "<>", ">" and ">=", the only tokens next() makes that begin
        // with those characters.
        if (m_type == OP && (m_token.equals("=") || m_token.equals("<>") || m_token.startsWith("<") || m_token.startsWith(">")))
        {
            String op = m_token;
            next();
            Expr r = parseSum();
            int lk = e.kind(), rk = r.kind();
            // Types are checked only when both are known. 'a' = 1 is rejected, but x = 1 is
            // accepted.
            if (lk != Expr.ANY && rk != Expr.ANY && lk != rk)
                throw error("comparison of unlike types");
            // For example, 'a' < 'b' and TRUE > FALSE are rejected.
            if (!op.equals("=") && !op.equals("<>") && (lk == Expr.STR || lk == Expr.BOOL || rk == Expr.STR || rk == Expr.BOOL))
                throw error("strings and booleans only compare with = and <>");
            return new Expr.Compare(op, e, r);
        }
        if (isKeyword("IS"))
        {
            next();
            boolean negate = acceptKeyword("NOT");
            if (!acceptKeyword("NULL"))
                throw error("NULL expected after IS");
            // IS NULL applies only to an identifier, so 1 IS NULL is rejected.
            Expr r = new Expr.IsNull(expectIdentifier(e));
            return negate ? new Expr.Not(r) : r;
        }
        // This is the infix NOT of "x NOT BETWEEN ...". After it, one of BETWEEN, IN or LIKE must
        // follow.
        boolean negate = acceptKeyword("NOT");
        Expr r;
        if (acceptKeyword("BETWEEN"))
        {
            // parseSum never consumes the keyword AND, so the AND of BETWEEN is not mistaken for a
            // logical AND.
            Expr low = expectKind(parseSum(), Expr.NUM);
            if (!acceptKeyword("AND"))
                throw error("AND expected in BETWEEN");
            r = new Expr.Between(expectKind(e, Expr.NUM), low, expectKind(parseSum(), Expr.NUM));
        }
        else if (acceptKeyword("IN"))
        {
            expectIdentifier(e);
            expectOp("(");
            Set<String> values = new HashSet<String>();
            // At least one string is required. Duplicates collapse in the set.
            do
                values.add(expectString());
            while (acceptOp(","));
            expectOp(")");
            r = new Expr.In(e, values);
        }
        else if (acceptKeyword("LIKE"))
        {
            expectIdentifier(e);
            String pattern = expectString();
            String escape = null;
            if (acceptKeyword("ESCAPE"))
            {
                escape = expectString();
                if (escape.length() != 1)
                    throw error("ESCAPE takes one character");
            }
            // -1 never equals a char, so it means no escape character.
            r = new Expr.Like(e, likePattern(pattern, escape == null ? -1 : escape.charAt(0)));
        }
        else if (negate)
            throw error("BETWEEN, IN or LIKE expected after NOT");
        else
            return e;
        return negate ? new Expr.Not(r) : r;
    }

    private Expr parseSum() throws InvalidSelectorException
    {
        Expr e = parseProduct();
        while (m_type == OP && (m_token.equals("+") || m_token.equals("-")))
        {
            char op = m_token.charAt(0);
            next();
            e = new Expr.Arith(op, expectKind(e, Expr.NUM), expectKind(parseProduct(), Expr.NUM));
        }
        return e;
    }

    private Expr parseProduct() throws InvalidSelectorException
    {
        Expr e = parseUnary();
        while (m_type == OP && (m_token.equals("*") || m_token.equals("/")))
        {
            char op = m_token.charAt(0);
            next();
            e = new Expr.Arith(op, expectKind(e, Expr.NUM), expectKind(parseUnary(), Expr.NUM));
        }
        return e;
    }

    private Expr parseUnary() throws InvalidSelectorException
    {
        if (acceptOp("+"))
            return expectKind(parseUnary(), Expr.NUM);
        if (acceptOp("-"))
            return new Expr.Arith('-', null, expectKind(parseUnary(), Expr.NUM));
        Expr e;
        switch (m_type)
        {
            case NUMBER:
                e = new Expr.Literal(m_number);
                break;
            case STRING:
                e = new Expr.Literal(m_token);
                break;
            case IDENT:
                e = new Expr.Identifier(m_token);
                break;
            case KEYWORD:
                if (m_token.equals("TRUE") || m_token.equals("FALSE"))
                {
                    e = new Expr.Literal(Boolean.valueOf(m_token.equals("TRUE")));
                    break;
                }
                throw error("unexpected " + m_token);
            case OP:
                if (m_token.equals("("))
                {
                    next();
                    e = parseOr();
                    expectOp(")");
                    // expectOp has already moved past ")", so this returns before the shared
                    // next() below.
                    return e;
                }
                throw error("unexpected '" + m_token + "'");
            default:
                throw error("unexpected end");
        }
        // Moves past the literal or identifier just consumed.
        next();
        return e;
    }

    /** Translates a LIKE pattern (_ one character, % any sequence) into a regular expression. */
    private Pattern likePattern(String pattern, int escape) throws InvalidSelectorException
    {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            // The escape character is tested before _ and %. With ESCAPE '\', the pattern \_
            // matches a literal underscore.
            if (c == escape)
            {
                if (++i == pattern.length())
                    throw error("LIKE pattern ends with its escape character");
                // Every literal character is quoted so regex metacharacters match themselves. For
                // example, 'a.b%' becomes \Qa\E\Q.\E\Qb\E.*
                re.append(Pattern.quote(String.valueOf(pattern.charAt(i))));
            }
            else if (c == '_')
                re.append('.');
            else if (c == '%')
                re.append(".*");
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets _ and % match line terminators too. Like uses matches(), so the pattern must
        // cover the whole value.
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private Expr expectKind(Expr e, int kind) throws InvalidSelectorException
    {
        // ANY satisfies any expected kind.
        if (e.kind() != Expr.ANY && e.kind() != kind)
            throw error(kind == Expr.BOOL ? "condition expected" : "numeric expression expected");
        return e;
    }

    private Expr expectIdentifier(Expr e) throws InvalidSelectorException
    {
        if (!(e instanceof Expr.Identifier))
            throw error("identifier expected before IN, LIKE or IS");
        return e;
    }

    private String expectString() throws InvalidSelectorException
    {
        if (m_type != STRING)
            throw error("string literal expected");
        String s = m_token;
        next();
        return s;
    }

    private void expectOp(String op) throws InvalidSelectorException
    {
        if (!acceptOp(op))
            throw error("'" + op + "' expected");
    }

    private boolean acceptOp(String op) throws InvalidSelectorException
    {
        if (m_type != OP || !m_token.equals(op))
            return false;
        next();
        return true;
    }

    private boolean isKeyword(String kw)
    {
        return m_type == KEYWORD && m_token.equals(kw);
    }

    private boolean acceptKeyword(String kw) throws InvalidSelectorException
    {
        if (!isKeyword(kw))
            return false;
        next();
        return true;
    }

    private InvalidSelectorException error(String what)
    {
        // m_pos is already past the current token, so the reported position is the end of the
        // offending token.
        return new InvalidSelectorException("Invalid selector \"" + m_text + "\": " + what + " at position " + m_pos);
    }

    /** Reads the next token into m_type, m_token and m_number. */
    private void next() throws InvalidSelectorException
    {
        String s = m_text;
        while (m_pos < s.length() && Character.isWhitespace(s.charAt(m_pos)))
            m_pos++;
        // Cleared so a non-numeric token never carries a stale number.
        m_number = null;
        if (m_pos >= s.length())
        {
            m_type = EOF;
            // "end" is what error messages show for EOF.
            m_token = "end";
            return;
        }
        int start = m_pos;
        char c = s.charAt(m_pos);
        // Identifiers follow Java identifier rules, so names may start with $ or _.
        if (Character.isJavaIdentifierStart(c))
        {
            while (m_pos < s.length() && Character.isJavaIdentifierPart(s.charAt(m_pos)))
                m_pos++;
            m_token = s.substring(start, m_pos);
            // A fixed locale keeps keyword matching independent of the default locale's case
            // rules.
            String upper = m_token.toUpperCase(Locale.ENGLISH);
            if (KEYWORDS.contains(upper))
            {
                m_type = KEYWORD;
                // Keywords are stored in upper case so the parser compares against upper case;
                // identifiers keep their case.
                m_token = upper;
            }
            else
                m_type = IDENT;
        }
        else if (c == '\'')
        {
            StringBuilder b = new StringBuilder();
            for (m_pos++; ; m_pos++)
            {
                if (m_pos >= s.length())
                    throw error("unterminated string");
                char d = s.charAt(m_pos);
                if (d == '\'')
                {
                    // a doubled quote stands for one quote
                    if (m_pos + 1 < s.length() && s.charAt(m_pos + 1) == '\'')
                        m_pos++;
                    else
                        break;
                }
                b.append(d);
            }
            // Moves past the closing quote.
            m_pos++;
            m_type = STRING;
            m_token = b.toString();
        }
        else if (Character.isDigit(c) || (c == '.' && m_pos + 1 < s.length() && Character.isDigit(s.charAt(m_pos + 1))))
            readNumber();
        else
        {
            m_type = OP;
            // Two-character operators are tried first, so "<=" is not read as "<" followed by "=".
            String two = s.substring(m_pos, Math.min(m_pos + 2, s.length()));
            if (two.equals("<>") || two.equals("<=") || two.equals(">="))
                m_token = two;
            else if ("=<>+-*/(),".indexOf(c) >= 0)
                m_token = String.valueOf(c);
            else
                throw error("unexpected character '" + c + "'");
            m_pos += m_token.length();
        }
    }

    /**
     * An exact numeric literal in Java integer syntax (decimal, 0x hex, 0 octal, L suffix) becomes a
     * Long; one with a point, an exponent or a float suffix becomes a Double.
     */
    private void readNumber() throws InvalidSelectorException
    {
        String s = m_text;
        int start = m_pos;
        m_type = NUMBER;
        if (s.startsWith("0x", m_pos) || s.startsWith("0X", m_pos))
        {
            m_pos += 2;
            while (m_pos < s.length() && Character.digit(s.charAt(m_pos), 16) >= 0)
                m_pos++;
            // "0x" with no digits, or a value above 0x7FFFFFFFFFFFFFFF, fails as a bad number, so
            // a hex literal cannot denote a negative value.
            m_number = parseLong(s.substring(start + 2, m_pos), 16);
            if (m_pos < s.length() && Character.toUpperCase(s.charAt(m_pos)) == 'L')
                m_pos++;
            return;
        }
        boolean exact = true;
        while (m_pos < s.length() && Character.isDigit(s.charAt(m_pos)))
            m_pos++;
        // "1." is approximate and becomes a Double.
        if (m_pos < s.length() && s.charAt(m_pos) == '.')
        {
            exact = false;
            m_pos++;
            while (m_pos < s.length() && Character.isDigit(s.charAt(m_pos)))
                m_pos++;
        }
        if (m_pos < s.length() && (s.charAt(m_pos) == 'e' || s.charAt(m_pos) == 'E'))
        {
            exact = false;
            m_pos++;
            if (m_pos < s.length() && (s.charAt(m_pos) == '+' || s.charAt(m_pos) == '-'))
                m_pos++;
            int digits = m_pos;
            while (m_pos < s.length() && Character.isDigit(s.charAt(m_pos)))
                m_pos++;
            // "1e" and "1e+" are rejected.
            if (digits == m_pos)
                throw error("exponent expected");
        }
        String num = s.substring(start, m_pos);
        char suffix = m_pos < s.length() ? Character.toUpperCase(s.charAt(m_pos)) : ' ';
        // An F or D suffix makes the literal a Double even without a point, as in 1F.
        if (suffix == 'F' || suffix == 'D')
        {
            exact = false;
            m_pos++;
        }
        else if (exact && suffix == 'L')
            m_pos++;
        // A number running straight into a letter or digit is rejected, such as 12abc, 1.5L or
        // 0x1G.
        if (m_pos < s.length() && Character.isJavaIdentifierPart(s.charAt(m_pos)))
            throw error("bad number");
        if (!exact)
            m_number = Double.valueOf(num);
        else if (num.length() > 1 && num.charAt(0) == '0')
            m_number = parseLong(num.substring(1), 8);
        else
            m_number = parseLong(num, 10);
    }

    private Long parseLong(String digits, int radix) throws InvalidSelectorException
    {
        try
        {
            return Long.valueOf(digits, radix);
        }
        catch (NumberFormatException e)
        {
            // Out-of-range values such as 9223372036854775808 end here. A minus sign is a separate
            // unary operator, so Long.MIN_VALUE cannot be written as a literal.
            throw error("bad number");
        }
    }
}

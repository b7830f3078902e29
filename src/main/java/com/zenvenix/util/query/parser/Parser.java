package com.zenvenix.util.query.parser;

import com.zenvenix.util.query.QPT;

import java.util.Vector;

/**
 * Parser of query expressions: Java expressions over the members of the element type and free
 * variables, with "~~" for pattern matching. It builds the parse tree of a QPT.
 *
 * <pre>
 * expr      := and ("||" and)*
 * and       := bitor ("&&" bitor)*
 * bitor     := bitxor ("|" bitxor)*      bitxor := bitand ("^" bitand)*
 * bitand    := equality ("&" equality)*
 * equality  := relation (("==" | "!=") relation)*
 * relation  := shift (("<" | "<=" | ">" | ">=" | "~~") shift | "instanceof" type)*
 * shift     := add (("<<" | ">>" | ">>>") add)*
 * add       := mul (("+" | "-") mul)*    mul := unary (("*" | "/" | "%") unary)*
 * unary     := ("-" | "+" | "~" | "!") unary | "(" type ")" unary | postfix
 * postfix   := primary ("." id [args])*
 * primary   := literal | "this" | "(" expr ")" | id ("." id)* [args]
 * </pre>
 */
public class Parser {
    private final String text;
    /**
     * at is the index just past the current token; token is the single lookahead the grammar
     * decides on.
     */
    private int at;
    private Token token;
    private QPT qpt;

    /**
     * The first prefix that matches wins, so each operator must come before any shorter one it
     * starts with: ">>>" before ">>", "<=" before "<", "~~" before "~", "&&" before "&".
     */
    private static final String[] OPERATORS = {
        ">>>", "<<", ">>", "<=", ">=", "==", "!=", "&&", "||", "~~",
        "+", "-", "*", "/", "%", "<", ">", "!", "~", "&", "|", "^", "(", ")", ".", ",",
    };

    public Parser(String queryExpression) {
        this.text = queryExpression;
    }

    /** Parses the whole expression for the given tree. */
    public QPT.Expr parse(QPT qpt) {
        this.qpt = qpt;
        // Resetting at lets the same Parser parse its text again.
        at = 0;
        advance();
        QPT.Expr e = expression();
        // Anything left after a full expression is an error, e.g. "a b".
        if (token.kind != Token.EOF) {
            fail(token.beginColumn, "Unexpected \"" + token.image + "\" in the query expression.");
        }
        return e;
    }

    // ---- expressions --------------------------------------------------------------------------

    private QPT.Expr expression() {
        return conditional("||", QPT.OR);
    }

    private QPT.Expr conditional(String op, byte code) {
        int pos = token.beginColumn;
        // For || the operands are && groups, and for && they are bitwise chains, which puts &&
        // above ||.
        QPT.Expr first = (code == QPT.OR) ? conditional("&&", QPT.AND) : bitwise(0);
        if (!token.is(op)) {
            return first;
        }
        // A chain becomes one node with all its operands, e.g. "a || b || c" gives three operands,
        // not nested pairs; a single operand is returned without a node.
        Vector operands = new Vector();
        operands.addElement(first);
        while (token.is(op)) {
            advance();
            operands.addElement((code == QPT.OR) ? conditional("&&", QPT.AND) : bitwise(0));
        }
        return qpt.new ConditionalAndOr(pos, code, operands);
    }

    /**
     * Ordered lowest precedence first; the level index selects both the operator and its code. The
     * OR and AND codes are shared with the conditional nodes, and the node class tells them apart.
     */
    private static final String[] BITWISE = {"|", "^", "&"};
    private static final byte[] BITWISE_CODES = {QPT.OR, QPT.XOR, QPT.AND};

    /**
     * Left-associative at each level; "a | b ^ c & d" groups as a | (b ^ (c & d)).
     */
    private QPT.Expr bitwise(int level) {
        if (level == BITWISE.length) {
            return equality();
        }
        QPT.Expr e = bitwise(level + 1);
        while (token.is(BITWISE[level])) {
            int pos = token.beginColumn;
            advance();
            e = qpt.new Bitwise(pos, BITWISE_CODES[level], e, bitwise(level + 1));
        }
        return e;
    }

    private QPT.Expr equality() {
        QPT.Expr e = relation();
        // Left-associative: "a == b != c" is (a == b) != c.
        while (token.is("==") || token.is("!=")) {
            int pos = token.beginColumn;
            byte op = token.is("==") ? QPT.EQ : QPT.NE;
            advance();
            e = qpt.new Equality(pos, op, e, relation());
        }
        return e;
    }

    private QPT.Expr relation() {
        QPT.Expr e = shift();
        // Relational operators, "~~" and instanceof share one level and may follow each other,
        // e.g. "a < b < c" nests; instanceof takes a type, not an operand.
        while (true) {
            int pos = token.beginColumn;
            if (token.is("<") || token.is("<=") || token.is(">") || token.is(">=")) {
                byte op = token.is("<") ? QPT.LT : token.is("<=") ? QPT.LE : token.is(">") ? QPT.GT : QPT.GE;
                advance();
                e = qpt.new Relational(pos, op, e, shift());
            } else if (token.is("~~")) {
                advance();
                e = qpt.new PatternMatch(pos, e, shift());
            } else if (token.isWord("instanceof")) {
                advance();
                e = qpt.new InstanceOf(pos, e, type());
            } else {
                return e;
            }
        }
    }

    private QPT.Expr shift() {
        QPT.Expr e = additive();
        // ">>>" arrives as one token, so it is never read as ">>" then ">".
        while (token.is("<<") || token.is(">>") || token.is(">>>")) {
            int pos = token.beginColumn;
            byte op = token.is("<<") ? QPT.LEFT_SHIFT : token.is(">>") ? QPT.RIGHT_SHIFT : QPT.RIGHT_UNSIGNED_SHIFT;
            advance();
            e = qpt.new Shift(pos, op, e, additive());
        }
        return e;
    }

    private QPT.Expr additive() {
        QPT.Expr e = multiplicative();
        while (token.is("+") || token.is("-")) {
            int pos = token.beginColumn;
            byte op = token.is("+") ? QPT.ADD : QPT.SUB;
            advance();
            e = qpt.new Arithmetic(pos, op, e, multiplicative());
        }
        return e;
    }

    private QPT.Expr multiplicative() {
        QPT.Expr e = unary();
        while (token.is("*") || token.is("/") || token.is("%")) {
            int pos = token.beginColumn;
            byte op = token.is("*") ? QPT.MUL : token.is("/") ? QPT.DIV : QPT.REM;
            advance();
            e = qpt.new Arithmetic(pos, op, e, unary());
        }
        return e;
    }

    private QPT.Expr unary() {
        int pos = token.beginColumn;
        if (token.is("-")) {
            advance();
            return qpt.new Unary(pos, QPT.UNARY_MINUS, unary());
        }
        if (token.is("+")) {
            // Unary plus adds no node; the operand is returned as it is.
            advance();
            return unary();
        }
        if (token.is("~")) {
            advance();
            return qpt.new Unary(pos, QPT.BITWISE_COMPLEMENT, unary());
        }
        if (token.is("!")) {
            advance();
            return qpt.new Unary(pos, QPT.LOGICAL_COMPLEMENT, unary());
        }
        // A "(" that is not a cast is left for primary to read as a parenthesized expression.
        if (token.is("(") && isCast()) {
            advance();
            Class target = type();
            expect(")");
            return qpt.new Cast(pos, target, unary());
        }
        return postfix();
    }

    /**
     * At "(": whether a cast follows. A primitive type is always a cast; a name in parentheses is
     * a cast when it is followed by something that can start an operand other than + and -.
     */
    private boolean isCast() {
        // Lookahead only: the finally block restores position and token on every return.
        int save = at;
        Token saved = token;
        try {
            advance();
            // "(this" starts an expression, not a cast.
            if (token.kind != Token.IDENTIFIER || token.isWord("this")) {
                return false;
            }
            // "(int)" is a cast whatever follows, so "(int) -x" casts -x.
            if (primitiveType(token.image) != null) {
                return true;
            }
            advance();
            while (token.is(".")) {
                advance();
                if (token.kind != Token.IDENTIFIER) {
                    return false;
                }
                advance();
            }
            if (!token.is(")")) {
                return false;
            }
            advance();
            // + and - are excluded so that "(a) - b" stays a subtraction, while "(Foo) x" and
            // "(Foo) !b" are casts.
            return token.kind == Token.IDENTIFIER || token.kind == Token.LITERAL
                    || token.is("(") || token.is("!") || token.is("~");
        } finally {
            at = save;
            token = saved;
        }
    }

    private QPT.Expr postfix() {
        // Members chained after a primary, e.g. "(x).f.g()"; each is resolved as soon as it is
        // read.
        QPT.Expr e = primary();
        while (token.is(".")) {
            advance();
            // Errors point at the member name, not at the dot.
            int pos = token.beginColumn;
            String id = identifier();
            QPT.Name name = qpt.new Name(lvalue(e, pos), id);
            if (token.is("(")) {
                e = name.resolveToMethod(arguments());
            } else {
                e = name.resolveToField();
            }
        }
        return e;
    }

    private QPT.Lvalue lvalue(QPT.Expr e, int pos) {
        if (!(e instanceof QPT.Lvalue)) {
            fail(pos, "A member can only be selected from a variable, field, method result or cast.");
        }
        return (QPT.Lvalue) e;
    }

    private QPT.Expr primary() {
        // A literal, a parenthesized expression, this, or a dotted name that becomes a method call
        // when "(" follows.
        int pos = token.beginColumn;
        if (token.kind == Token.LITERAL) {
            Object v = token.value;
            advance();
            return qpt.new Literal(pos, v);
        }
        if (token.is("(")) {
            advance();
            QPT.Expr e = expression();
            expect(")");
            return e;
        }
        if (token.isWord("this")) {
            advance();
            return qpt.new ThisRef(pos);
        }
        if (token.kind != Token.IDENTIFIER) {
            fail(pos, token.kind == Token.EOF ? "The query expression ends too early."
                    : "Unexpected \"" + token.image + "\" in the query expression.");
        }
        QPT.Name name = qpt.new Name(pos, identifier());
        // All dot-separated parts are gathered before the Name is resolved, so resolution sees the
        // whole path.
        while (token.is(".")) {
            advance();
            name.select(identifier());
        }
        if (token.is("(")) {
            return name.resolveToMethod(arguments());
        }
        return name.resolveToField();
    }

    private Vector arguments() {
        expect("(");
        Vector args = new Vector();
        // "f()" gives an empty vector; the arguments are full expressions separated by commas.
        if (!token.is(")")) {
            args.addElement(expression());
            while (token.is(",")) {
                advance();
                args.addElement(expression());
            }
        }
        expect(")");
        return args;
    }

    /** A type after "instanceof" or in a cast: a primitive type or a class name. */
    private Class type() {
        int pos = token.beginColumn;
        String id = identifier();
        // Primitive names are tried first; anything else is a class name, possibly dotted.
        Class c = primitiveType(id);
        if (c == null) {
            QPT.Name name = qpt.new Name(pos, id);
            while (token.is(".")) {
                advance();
                name.select(identifier());
            }
            c = name.resolveToType();
        }
        return c;
    }

    private static Class primitiveType(String name) {
        // Class.getName of a primitive class is its keyword, e.g. "int"; void is not listed, and
        // any other name gives null.
        Class[] types = {boolean.class, byte.class, char.class, short.class, int.class, long.class,
                         float.class, double.class};
        for (int i = 0; i < types.length; i++) {
            if (types[i].getName().equals(name)) {
                return types[i];
            }
        }
        return null;
    }

    private String identifier() {
        if (token.kind != Token.IDENTIFIER) {
            fail(token.beginColumn, "An identifier was expected.");
        }
        String id = token.image;
        advance();
        return id;
    }

    private void expect(String op) {
        if (!token.is(op)) {
            fail(token.beginColumn, "\"" + op + "\" was expected.");
        }
        advance();
    }

    private void fail(int pos, String message) {
        // Errors are reported through the tree with a 1-based column.
        qpt.error(pos, message);
    }

    // ---- tokens ---------------------------------------------------------------------------------

    private void advance() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
            at++;
        }
        int start = at;
        // Columns are 1-based: the character at index 0 is column 1.
        int column = start + 1;
        if (at >= text.length()) {
            // EOF sits one column past the last character, so errors at the end point there.
            token = new Token(Token.EOF, "<end>", null, column);
            return;
        }
        char c = text.charAt(at);
        if (Character.isJavaIdentifierStart(c)) {
            while (at < text.length() && Character.isJavaIdentifierPart(text.charAt(at))) {
                at++;
            }
            String word = text.substring(start, at);
            // true, false and null become literals; other keywords such as this and instanceof
            // stay identifiers and are checked with isWord.
            if (word.equals("true") || word.equals("false")) {
                token = new Token(Token.LITERAL, word, Boolean.valueOf(word), column);
            } else if (word.equals("null")) {
                token = new Token(Token.LITERAL, word, null, column);
            } else {
                token = new Token(Token.IDENTIFIER, word, null, column);
            }
            return;
        }
        // A "." starts a number only before a digit, as in ".5"; otherwise it is member selection.
        if (Character.isDigit(c) || (c == '.' && at + 1 < text.length() && Character.isDigit(text.charAt(at + 1)))) {
            token = number(column);
            return;
        }
        if (c == '"' || c == '\'') {
            token = quoted(c, column);
            return;
        }
        for (int i = 0; i < OPERATORS.length; i++) {
            if (text.startsWith(OPERATORS[i], at)) {
                at += OPERATORS[i].length();
                token = new Token(Token.OPERATOR, OPERATORS[i], null, column);
                return;
            }
        }
        // "==" has already matched above, so a lone "=" gets its own message.
        if (c == '=') {
            fail(column, "Assignment is not allowed in a query expression; use \"==\".");
        }
        fail(column, "Unexpected character '" + c + "' in the query expression.");
    }

    private Token number(int column) {
        int start = at;
        boolean floating = false;
        if (text.startsWith("0x", at) || text.startsWith("0X", at)) {
            at += 2;
            // Hex digits stop at the first non-hex character; there is no hex fraction or
            // exponent.
            while (at < text.length() && Character.digit(text.charAt(at), 16) >= 0) {
                at++;
            }
        } else {
            while (at < text.length()) {
                char ch = text.charAt(at);
                if (Character.isDigit(ch)) {
                    at++;
                } else if (ch == '.' && !floating) {
                    floating = true;
                    at++;
                } else if ((ch == 'e' || ch == 'E') && at + 1 < text.length()) {
                    floating = true;
                    at++;
                    if (text.charAt(at) == '+' || text.charAt(at) == '-') {
                        at++;
                    }
                } else {
                    break;
                }
            }
        }
        String digits = text.substring(start, at);
        // Suffixes are case-insensitive. In hex, f and d are digits already read, so "0x1f" is the
        // int 31, not a float.
        char suffix = at < text.length() ? Character.toLowerCase(text.charAt(at)) : ' ';
        Object value;
        try {
            if (suffix == 'f') {
                at++;
                value = Float.valueOf(digits);
            } else if (suffix == 'd' || floating) {
                if (suffix == 'd') {
                    at++;
                }
                value = Double.valueOf(digits);
            } else if (suffix == 'l') {
                at++;
                value = Long.valueOf(integer(digits));
            } else {
                long v = integer(digits);
                // Decimal literals must fit in an int; hex and octal may go up to 0xFFFFFFFF and
                // wrap through the cast, so 0xFFFFFFFF is -1.
                if (v > 0xFFFFFFFFL || (v > Integer.MAX_VALUE && !digits.startsWith("0"))) {
                    fail(column, "The integer literal " + digits + " is too large.");
                }
                value = Integer.valueOf((int) v);
            }
        } catch (NumberFormatException e) {
            fail(column, "Invalid number " + digits + ".");
            return null;
        }
        // The image includes any suffix.
        return new Token(Token.LITERAL, text.substring(start, at), value, column);
    }

    /** Decimal, hexadecimal (0x) or octal (leading 0) digits. */
    private static long integer(String digits) {
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            // Unsigned parse: 16 hex digits fit, and values above Long.MAX_VALUE become negative.
            return Long.parseUnsignedLong(digits.substring(2), 16);
        }
        // A lone "0" is decimal; "017" is octal 15.
        if (digits.length() > 1 && digits.startsWith("0")) {
            return Long.parseLong(digits.substring(1), 8);
        }
        return Long.parseLong(digits);
    }

    private Token quoted(char quote, int column) {
        StringBuffer sb = new StringBuffer();
        // start is the opening quote; reading begins after it.
        int start = at++;
        while (true) {
            if (at >= text.length()) {
                fail(column, "The " + (quote == '"' ? "string" : "character") + " literal is not closed.");
            }
            char ch = text.charAt(at++);
            if (ch == quote) {
                break;
            }
            if (ch == '\\' && at < text.length()) {
                char e = text.charAt(at++);
                switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'r': sb.append('\r'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                    break;
                default:
                    if (e >= '0' && e <= '7') {
                        // Up to three octal digits counting the first one, e.g. "\101" is char 65.
                        int end = at - 1;
                        while (end < text.length() && end < at + 2 && text.charAt(end) >= '0' && text.charAt(end) <= '7') {
                            end++;
                        }
                        sb.append((char) Integer.parseInt(text.substring(at - 1, end), 8));
                        at = end;
                    } else {
                        // Any other escaped character stands for itself, such as a backslash or a
                        // quote.
                        sb.append(e);
                    }
                }
            } else {
                sb.append(ch);
            }
        }
        // The image keeps both quotes and the escapes as written.
        String image = text.substring(start, at);
        if (quote == '"') {
            return new Token(Token.LITERAL, image, sb.toString(), column);
        }
        // A character literal must decode to exactly one char, so '' and 'ab' are rejected.
        if (sb.length() != 1) {
            fail(column, "A character literal holds one character.");
        }
        return new Token(Token.LITERAL, image, Character.valueOf(sb.charAt(0)), column);
    }
}

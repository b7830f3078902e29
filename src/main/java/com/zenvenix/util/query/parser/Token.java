package com.zenvenix.util.query.parser;

/**
 * A token of a query expression: its kind, its text, its value for literals and its column
 * (1-based, as QPT reports positions).
 */
public class Token {
    /**
     * OPERATOR also covers punctuation such as parentheses, dots and commas.
     */
    public static final int EOF = 0;
    public static final int IDENTIFIER = 1;
    public static final int LITERAL = 2;
    public static final int OPERATOR = 3;

    public int kind;
    public String image;
    public Object value;
    public int beginColumn;
    public Token next;

    Token(int kind, String image, Object value, int beginColumn) {
        this.kind = kind;
        this.image = image;
        this.value = value;
        this.beginColumn = beginColumn;
    }

    /**
     * Matches operators only, so a literal or a word with the same text never matches.
     */
    boolean is(String s) {
        return kind == OPERATOR && image.equals(s);
    }

    /**
     * Keywords such as this and instanceof are IDENTIFIER tokens, so they are tested here.
     */
    boolean isWord(String s) {
        return kind == IDENTIFIER && image.equals(s);
    }

    public String toString() {
        return image;
    }
}

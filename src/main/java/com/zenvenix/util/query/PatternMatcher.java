package com.zenvenix.util.query;

import com.zenvenix.util.CharIterator;
import com.zenvenix.util.StringCharIterator;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/** A pattern matcher for text data.
 *
 * <P>Patterns take the form of a string containing ordinary characters
 * and the wildcard characters '?' and '*'.  The wildcard '?' matches
 * any single character of text.  The wildcard '*' matches any sequence
 * of 0 or more characters of text.  Other characters must be matched
 * exactly.  For example, the pattern "v1*.java" matches "v1.java" and
 * "v100.java" but not "Widget.java", "lib/widget.java", or "v3.java-bak".
 *
 * <P>To include the special characters in the pattern as ordinary
 * characters, they must be escaped.  The escape character is '&amp;'.
 * &amp;&amp; represents the escape character; &amp;? represents the '?'
 * character; &amp;* represents the '*' character; &amp;( represents the
 * open parenthesis; &amp;) represents the close parenthesis; &amp;[
 * represents the open square bracket; &amp;] represents the close square
 * bracket; &amp;| represents the bar.  The plain, unescaped characters
 * '(', ')', '[', ']', and '|' are illegal and trigger an
 * InvalidPatternException, as does escaping any other character
 * (apart from the case insensitive flag below).
 *
 * <P>Matches of the entire text are performed (as opposed to searches
 * for a matching substring of an arbitrary string).
 *
 * <P>A pattern can begin with '&amp;i' to specify that text must match
 * in a case insensitive manner.  The sequence is only permitted at the
 * start of the pattern; anywhere else it triggers an
 * InvalidPatternException.  Note that if the pattern contains no letters,
 * the leading &amp;i has no effect on the match.
 */
public final class PatternMatcher
{

  /** The "one character" wildcard "?"
   */
  public static final char ONE_CHAR = '?';

  /** The "many characters" wildcard "*"
   */
  public static final char MANY_CHARS = '*';

  /** The escape character "&"
   */
  public static final char ESCAPE_CHAR = '&';

  /** The character used to indicate a case insensitive match "i"
   */
  public static final char CASE_INSENSITIVE_ESCAPE_CHAR = 'i';

  /** These are the characters that must be escaped to be matched
   * literally: "?", "*", "&", "[", "]", "(", ")", and "|"
   */
  public static final char[] CHARS_NEEDING_ESCAPE =
  {
    ONE_CHAR,
    MANY_CHARS,
    ESCAPE_CHAR,
    '[',
    ']',
    '(',
    ')',
    '|'
  };

  /** These characters are illegal if they appear unescaped.
   */
  public static final char[] CHARS_ILLEGAL_UNESCAPED =
  {
    '[',
    ']',
    '(',
    ')',
    '|'
  };


  /** Parsed input values above the char range stand for the wildcards;
   * ILLEGAL_INPUT marks a pattern character that yields no input.
   */
  static final int ONE_INPUT = 0x10000;
  /**
   * Wildcard values lie above 0xFFFF, so no literal char can equal them. ILLEGAL_INPUT is -1,
   * below every char, so it cannot collide with either.
   */
  static final int MANY_INPUTS = 0x20000;
  static final int ILLEGAL_INPUT = -1;

  /** Deterministic finite acceptor for the selected pattern
   */
  DFA dfa;

  private boolean caseInsensitive;

  /** Enables printing of debugging output to System.err
   */
  static boolean debug =
    Boolean.getBoolean("com.zenvenix.util.query.PatternMatcher.debug");
  
  /** A very small main program which matches strings against a single
   * pattern given among the arguments to the program.
   *
   * Usage example:  java com.zenvenix.util.query.PatternMatcher pat text1 text2
   *
   * would tell whether text1 and text2 match the pattern passed as
   * <TT>pat</TT>.
   */
  public static void main(String[] args)
  {
    // pattern is args[0].  All other args are strings to match against
    // the pattern.

    System.out.println("Pattern:\n  " + args[0]);

    PatternMatcher matcher;
    try
    {
      matcher = new PatternMatcher(args[0]);
    }
    catch (InvalidPatternException ipe)
    {
      System.out.println("Invalid pattern:\n  " + ipe.getMessage());
      return;
    }

    if (args.length == 1) return;

    System.out.println("Match results:");
    for (int i = 1; i < args.length; i++)
      System.out.println("  " + args[i] + " => " + matcher.match(args[i]));
  } // main

  
  /** Create a PatternMatcher that matches the specified pattern. 
   *
   * <P>The PatternMatcher is thread-safe.
   * 
   * @param pattern the pattern to match text against or null
   */
  public PatternMatcher(String pattern)
  {
    // A null pattern leaves dfa null. Both match methods then return false for every text.
    if (pattern != null)
    {
      int[] inputs = parse(pattern);
      // parse has already lower-cased the literals after a leading "&i". The DFA needs the flag
      // separately so it can lower-case each text character the same way.
      dfa = new DFA(inputs, isCaseInsensitive(pattern));
    }
  } // Constructor

  /** Matches text in a CharIterator against the pattern.
   *
   * <P>Returns true if the text in <TT>input</TT> matches the pattern.
   * Otherwise, returns false.
   *
   * @param input the text to match against the pattern
   *
   * @return true if the input is fully matched by the pattern.
   */
  public boolean match(CharIterator input)
  {
    // Special case: If in debug mode, read and print the iterator.
    if (debug)
    {
      System.err.println("Debug matcher: Reading text:");
      // Put the original iterator in a scope where the new one can see it.
      final CharIterator original = input;
      // This wrapper only logs each character as it is read. hasNext, next and isNull are passed
      // through to the original iterator unchanged.
      input = new CharIterator()
                {public boolean hasNext()
                 {
                   return original.hasNext();
                 }
                 public char next()
                 {
                   try
                   {
                     char nextC = original.next();
                     System.err.println("  " + inputString(nextC));
                     return nextC;
                   }
                   catch (NoSuchElementException e)
                   {
                     System.err.println("  Done");
                     throw e;
                   } // catch
                 } // next
                 public boolean isNull()
                 {
                   boolean isNull = original.isNull();
                   if (isNull) System.err.println("  Null");
                   return isNull;
                 } // isNull
                };
    }

    boolean result;
    // A null iterator (isNull true) never matches, not even the pattern "*".
    if (dfa == null)
      result = false;
    else if (input.isNull())
      result = false;
    else
      result = dfa.match(input);

    if (debug)
      System.err.println("Debug matcher: Match result: " + result);

    return result;
  } // match(CharIterator)

  /** Matches text in a String against the pattern.
   *
   * <P>Returns true if the string in <TT>text</TT> matches the pattern.
   * Otherwise, returns false.
   *
   * @param text the text to match against the pattern
   *
   * @return true if the input is fully matched by the pattern.
   */
  public boolean match(String text)
  {
    boolean result;
    if (text == null)
      result = false;
    else if (dfa == null)
      result = false;
    else
      // The stringCharIterator is reused across calls to avoid
      // creating a new one each time, so access to it is locked.
      synchronized (this)
      {
        // The single iterator is reset for each call, so the whole match must stay inside the
        // lock.
        if (stringCharIterator == null)
          stringCharIterator = new StringCharIterator(text);
        else
          stringCharIterator.reset(text);
        result = dfa.match(stringCharIterator);
      } // synchronized

    if (debug)
    {
      System.err.println("Debug matcher: Text: " + text);
      System.err.println("Debug matcher: Match result: " + result);
    } // if
    
    return result;
  } // match(String) 

  // Reused by match(String) while holding the lock on this object.
  private StringCharIterator stringCharIterator;
  
  /** A utility method for locating the initial portion of a pattern
   * that is constant.
   *
   * <P>Returns the string of ordinary characters that must be matched
   * exactly by the pattern in order for a match to be achieved.
   *
   * <P>For a case insensitive pattern, each returned character is the
   * lesser of its upper case and lower case variants.
   *
   * @param pattern the pattern to be examined
   *
   * @return a string of pattern characters that must appear literally
   * to match the pattern
   */
  public static String constantPrefix(String pattern)
  {
    if (pattern == null) return null;

    // Parse the pattern:
    int[] inputs = parse(pattern);
    boolean caseInsensitive = isCaseInsensitive(pattern);

    // Accumulate the result:
    int n = inputs.length;
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < n; i++)
    {
      // Follow up the literal string until the first wildcard
      // character if any:
      int input = inputs[i];
      // The prefix stops at the first '?' or '*'. For example, "ab?c" gives "ab" and "*ab" gives
      // "". An escaped wildcard is a literal here and is kept.
      if (input == ONE_INPUT || input == MANY_INPUTS) break;

      char c = (char) input;
      
      // parse has already lowered the letters. For ASCII the upper case form is the lesser one
      // ('A' is 0x41, 'a' is 0x61), so "&iAb*" gives "AB".
      if (caseInsensitive)
      {
        // Upper-case and lower-case variants of a character
        // are interchangeable, so use the lesser of the two.
        char upper = Character.toUpperCase(c);
        char lower = Character.toLowerCase(c);
        if (lower < upper)
          c = lower;
        else
          c = upper;
      } // if (case insensitive)

      result.append(c);
    } // for

    return result.toString();
  } // constantPrefix

  /** A utility method for locating the simple pattern "*xyz*" or "*xyz"
   * where there can be no wildcards in "xyz".
   *
   * <P>Returns "xyz" if called with a pattern of the given format, or
   * null otherwise.
   *
   * @param pattern the pattern to be examined
   *
   * @return "xyz" if called with a pattern of the given format, or
   * null otherwise.
   */
  public static String simpleSubstring(String pattern)
  {
    if (pattern == null) return null;

    // Parse the pattern:
    int[] inputs = parse(pattern);

    // Check for the correct length, beginning, and end:
    int n = inputs.length;
    // A pattern must start with '*' and hold at least two inputs. A lone "*" gives null.
    if (n < 2 ||
        inputs[0] != MANY_INPUTS)
      return null;
    // A trailing '*' is dropped, so "*xyz*" and "*xyz" both give "xyz". For "**" nothing is left,
    // and the result is "".
    if (inputs[n - 1] == MANY_INPUTS)
      n--;
    
    // Check for wild cards in between:
    for (int i = 1; i < n; i++)
    {
      int input = inputs[i];
      // Any '?' or '*' between the ends makes the pattern not simple, so "*a*b" and "*a?" give
      // null. For "&i" patterns the returned characters are the lower-cased ones.
      if (input < 0 || input >= ONE_INPUT) return null;
    }

    // Accumulate the result:
    char[] resultChars = new char[n - 1];
    for (int i = 1; i < n; i++)
      resultChars[i - 1] = (char) inputs[i];
    return new String(resultChars);
  } // simpleSubstring

  /** Returns an array of inputs representing the pattern with all
   * escapes and flags removed.
   *
   * @param pattern the pattern to be parsed
   *
   * @return an int per legal character, where returned int values
   * bigger than char represent wild cards
   */
  public static int[] parse(String pattern)
  {
    if (pattern == null) return null;

    // Parse the pattern to individual input values:
    //   65535 or below -- literal character
    //   ONE_INPUT -- "one character" wildcard (unescaped "?")
    //   MANY_INPUTS -- "many characters" wildcard (unescaped "*")

    if (debug)
      System.err.println("Debug matcher: Parsing \"" + pattern + "\"");

    // The case flag starts false and is only set by "&i" at index 1. From that point every
    // following literal is folded.
    boolean caseInsensitive = false;
    boolean legalAndEscape = false;
    int n = 0;
    // Each pattern character yields at most one input, so pLength is an upper bound on the size of
    // ans.
    int pLength = pattern.length();
    // Set up ans array, which seems larger than needed until the end:
    int[] ans = new int[pLength];

    for (int p = 0; p < pLength; p++)
    {
      // used to contain the input's character value.
      // ILLEGAL_INPUT if the input should be ignored.
      int eCh = ILLEGAL_INPUT;

      // true if the input can be folded to lowercase for case
      // insensitive searches, that is, it is not a wildcard.
      boolean canFoldLower = true;

      char ch = pattern.charAt(p);
      // The previous character was an unescaped '&'. This character is taken as an escape target
      // and never as a wildcard.
      if (legalAndEscape)
      {
        if (member(ch, CHARS_NEEDING_ESCAPE))
          eCh = ch;
        else if (ch == CASE_INSENSITIVE_ESCAPE_CHAR)
        {
          // Index 1 is the only place the flag can occur, right after a '&' at index 0. For
          // example, "a&i" throws at index 2.
          if (p != 1)
            throw new InvalidPatternException
            ("The escape sequence for a case insensitive search, \"&" +
             CASE_INSENSITIVE_ESCAPE_CHAR +
             "\", must appear at the start of the pattern.", p);
          caseInsensitive = true;
        }
        else
          throw new InvalidPatternException
          ("The '" + ch + "' character is not permitted " +
           "after the escape character '" + ESCAPE_CHAR + "'.", p);
        
        // Only one character is consumed after each '&', so "&&*" is a literal '&' followed by a
        // '*' wildcard.
        legalAndEscape = false;
      }
      else if (ch == ESCAPE_CHAR)
        legalAndEscape = true;
      else if (ch == ONE_CHAR)
      {
        canFoldLower = false;
        eCh = ONE_INPUT;
      }
      else if (ch == MANY_CHARS)
      {
        canFoldLower = false;
        eCh = MANY_INPUTS;
      }
      else if (member(ch, CHARS_ILLEGAL_UNESCAPED))
      {
        // These characters are only legal when escaped.
        throw new InvalidPatternException
        ("The '" + ch + "' character is only permitted " +
         "after the escape character '" + ESCAPE_CHAR + "'.", p);
      }
      else eCh = ch;

      // The '&' itself and the "&i" flag produce no input.
      if (eCh != ILLEGAL_INPUT)
      {
        // Wildcards are never folded. Escaped specials such as '*' are unaffected by toLowerCase.
        if (canFoldLower && caseInsensitive)
          eCh = Character.toLowerCase((char) eCh);
        ans[n++] = eCh;
      }
    } // for

    // n is the number of valid elements of the array ans,
    // and is less than or equal to pLength.

    // If the pattern ended with the escape character, report this
    // as an error.
    if (legalAndEscape)
      throw new InvalidPatternException
      ("The pattern ends with the escape character '" + ESCAPE_CHAR +
       "'.", pLength - 1);

    // If necessary, trim unused elements from the end of the
    // ans buffer.
    if (n != pLength)
    {
      // Escapes shorten the result. For example, "&*a?" (length 4) parses to '*', 'a', ONE, which
      // is 3 inputs.
      int[] tempe = new int[n];
      System.arraycopy(ans, 0, tempe, 0, n);
      ans = tempe;
    }

    if (debug)
    {
      if (caseInsensitive)
        System.err.println("Debug matcher: Pattern is case insensitive");
      System.err.print("Debug matcher: Parse result:");
      for (int i = 0; i < ans.length; i++)
      {
        int ansi = ans[i];
        System.err.print(' ');
        System.err.print(inputString(ansi));
      } // for
      System.err.println("");
    } // if

    return ans;
  } // parse

  /** Returns true if the specified pattern requests a case insensitive
   * match.
   *
   * @param pattern the pattern to be checked
   *
   * @return true if the pattern begins with the string "&i"
   */
  public static boolean isCaseInsensitive(String pattern)
  {
    // This only checks the first two characters and does not validate the rest of the pattern.
    return (pattern != null &&
            pattern.length() >= 2 &&
            pattern.charAt(0) == ESCAPE_CHAR &&
            pattern.charAt(1) == CASE_INSENSITIVE_ESCAPE_CHAR);
  } 

  /** Returns true if the specified character ch appears in
   * the set of characters string.
   *
   * @param ch the character to search for
   * 
   * @param string the string in which to search for the character.
   */
  private static boolean member(char ch, char[] string)
  {
    // Linear search -- string is assumed to have a small number of
    // characters.
    for (int i = 0; i < string.length; i++)
      if (string[i] == ch) return true;

    return false;
  } // member

  static String inputString(int input)
  {
    String ansSym;
    if (input == ONE_INPUT)
      ansSym = "ONE";
    else if (input == MANY_INPUTS)
      ansSym = "MANY";
    else if (input < 0x100)
      ansSym = " '" + (char) input + '\'';
    else
      ansSym = "'\\u" + Integer.toHexString(input) + '\'';

    return ansSym;
  } // inputString

  /** Finite acceptor whose states are stored as arrays of ints. */
  abstract static class FA
  {
    /** The set of states, each containing a list of transitions on
     * an input.
     */
    private int[][] states = new int[STATES_INCREMENT][];

    /** Number of states added so far.
     */
    public int numStates;

    /** Adds a new state and returns its number, growing the states
     * array as needed.
     */
    final int addState()
    {
      // The states array grows by STATES_INCREMENT (20) slots whenever it is full.
      if (numStates == states.length)
      {
        // Expand by STATES_INCREMENT states at a time.
        int[][] tempStates = new int[numStates + STATES_INCREMENT][];
        System.arraycopy(states, 0, tempStates, 0,
                         numStates);
        states = tempStates;
      } // if

      // Set up a state with a header and room for a few transitions.
      int[] newState = new int[2 * TRANSITIONS_INCREMENT + 1];
      states[numStates] = newState;

      return numStates++;
    } // addState()

    /** Add a transition on <TT>input</TT> from the specified
     * <TT>state</TT> to the specified state <TT>nextState</TT>.
     */
    final void addTransition(int state, int input, int nextState)
    {
      int[] stateData = getStateData(state);
      // Pair i starts at index 1 + 2*i. With 3 transitions stored, the index is 7, which equals
      // the initial length, so the array grows to 13.
      int transitionsIndex = 1 + getStateNumTransitions(stateData) * 2;
      if (transitionsIndex == stateData.length)
      {
        int[] tempStateData = new int[stateData.length
                                     + 2 * TRANSITIONS_INCREMENT];
        System.arraycopy(stateData, 0, tempStateData, 0,
                         stateData.length);
        // The grown array replaces the old one in states. Any reference to the old stateData is
        // stale after this.
        states[state] = tempStateData;
        stateData = tempStateData;
      } // if

      // Store the input and next state, then count the transition.
      stateData[transitionsIndex++] = input;
      stateData[transitionsIndex] = nextState;
      // The count is raised only after both ints are stored. Duplicate transitions are not checked
      // for and are stored twice.
      incrStateNumTransitions(stateData);
    } // addTransition

    final int[] getStateData(int state)
    {
      return states[state];
    } // getStateData(int)

    /** Tells whether the specified state is an accepting state.
     * The return is one of ACCEPT_NONE, ACCEPT_FINAL
     * (meaning that the input is accepted if it ends in this state),
     * or ACCEPT_ANY (meaning that at that point all subsequent
     * additional inputs are accepted).
     */
    static final int getStateAccepting(int[] stateData)
    {
      // The low two bits hold the accepting value. For example, a header of 13 (binary 1101) means
      // ACCEPT_FINAL with 3 transitions.
      return stateData[0] & ACCEPT_MASK;
    } // getStateAccepting

    static final void updateStateAccepting(int[] stateData, int accepting)
    {
      // The value is OR-ed in, so accepting never decreases. FINAL (1) OR-ed with ANY (3) gives
      // ANY.
      stateData[0] |= accepting;
    } // updateStateAccepting

    /** Returns a count of the number of transitions out of this state,
     * including reflexive transitions
     */
    static final int getStateNumTransitions(int[] stateData)
    {
      // A two-bit field (or ACCEPT_MASK bits) is taken up by the
      // getStateAccepting value (ACCEPT_FINAL or ACCEPT_ANY).
      // These bits must be shifted off.
      return stateData[0] >> 2;
    }

    private static void incrStateNumTransitions(int[] stateData)
    {
      // Adding 4 raises the count held above the two accepting bits by one and leaves those bits
      // unchanged.
      stateData[0] += 1 << 2;
    }

    /** Returns the input of the i'th transition of the state.
     */
    static final int getStateTransitionInput(int[] stateData, int i)
    {
      return stateData[1 + (i * 2)];
    } // getStateTransitionInput

    /** Returns the next state of the i'th transition of the state.
     */
    static final int getStateTransitionNext(int[] stateData, int i)
    {
      return stateData[2 + (i * 2)];
    } // getStateTransitionNext

    private static final int STATES_INCREMENT = 20;
    private static final int TRANSITIONS_INCREMENT = 3;

    /**
     * The byte cast sign-extends, so this value is -1.
     */
    protected static final int ILLEGAL_STATE = (byte) 0xFF;

    /** Values returned by getStateAccepting.
     */
    protected static final int ACCEPT_NONE = 0;
    protected static final int ACCEPT_FINAL = 1;
    /**
     * ANY (3) includes the FINAL bit (1), so a test of "!= ACCEPT_NONE" is true for both.
     */
    protected static final int ACCEPT_ANY = 3;
    protected static final int ACCEPT_MASK = 3;

    // The first int of each state holds the accepting value in its two
    // low bits and the number of transitions out of the state above them.
    // Following pairs of ints hold each transition out of the state:
    // the input and the next state.

    /** Returns a string representing this NFA or DFA
     */
    public final String toString()
    {
      StringBuffer result = new StringBuffer(super.toString());
      result.append(" {\n");
      for (int state = 0; state < numStates; state++)
      {
        int[] stateData = getStateData(state);

        result.append("  ");
        result.append(state);
        if (getStateAccepting(stateData) == ACCEPT_FINAL)
          result.append(" (accepting final):\n");
        else if (getStateAccepting(stateData) == ACCEPT_ANY)
          result.append(" (accepting any):\n");
        else
          result.append(":\n");
        
        int stateNumTransitions = getStateNumTransitions(stateData);
        for (int trct = 0; trct < stateNumTransitions; trct++)
        {
          int stateTransitionInput = getStateTransitionInput(stateData, trct);
          int stateTransitionNext = getStateTransitionNext(stateData, trct);

          result.append("    ");
          result.append(inputString(stateTransitionInput));
          result.append(" => ");
          result.append(stateTransitionNext);
          result.append('\n');
        } // for
      } // for state
      result.append('}');
      
      return result.toString();
    } // toString 

    // No constructor is needed
  } // FA

  /** Nondeterministic finite acceptor built from a parsed pattern.
   * Each literal or ONE input leads to a new state; a MANY input becomes
   * a transition on ONE from the current state to itself.
   */
  static final class NFA extends FA
  { 
    NFA(int[] pattern)
    {
      // To begin with, make a start state.
      int workingState = addState();
      int nInputs = pattern.length;
      // When the pattern is empty, input stays ILLEGAL_INPUT and the start state becomes
      // ACCEPT_FINAL, so only empty text matches.
      int input = ILLEGAL_INPUT;

      for (int p = 0; p < nInputs; p++)
      {
        input = pattern[p];
        // '*' adds no state. For example, "a*b" gives 0 -a-> 1, 1 -ONE-> 1, 1 -b-> 2, with state 2
        // final. Each '*' in "**" adds another identical self-loop.
        if (input == MANY_INPUTS)
          // if input is MANY, append a transition from the current state
          // to itself.
          addTransition(workingState,
                        ONE_INPUT,
                        workingState);
        else
        {
          int nextState = addState();
          addTransition(workingState, input, nextState);
          workingState = nextState;
        } // else
      } // for input

      // workingState now holds the last state.  It accepts when the input
      // ends there, or accepts any further input if the pattern ends
      // with MANY.
      updateStateAccepting(getStateData(workingState),
                           (input == MANY_INPUTS) ? ACCEPT_ANY : ACCEPT_FINAL);

      if (debug)
        System.err.println("Debug matcher: " + this);
    } // Constructor
  } // NFA

  /** Deterministic finite acceptor.  Each state corresponds to a set
   * of NFA states and has at most one transition on each input.
   */
  static final class DFA extends FA
  { 
    /** Indicates whether the desired comparison is case sensitive or
     * case insensitive.  The pattern is stored in lower case in the
     * case insensitive case so that the input can be compared to it
     * after applying toLowerCase to the input char.
     */
    private boolean caseInsensitive;

    /** Make a DFA which matches the NFA built from the pattern
     */
    DFA(int[] pattern, boolean caseInsensitive)
    {
      this.caseInsensitive = caseInsensitive;
      
      NFA nfa = new NFA(pattern);

      // Each DFA state stands for a set of NFA states.
      Hashtable workingStates = new Hashtable(); // sets still to process
      // BitSet equality and hash code depend on the bits set, so equal NFA sets map to one DFA
      // state. A set must not be changed after it is used as a key.
      Hashtable setToState = new Hashtable(); // NFA state sets to DFA states
      final int START = 0;
      BitSet workingSet = new BitSet(nfa.numStates);
      workingSet.set(START);
      addState(); // DFA state START
      // The start state copies the NFA start's accepting value. This makes patterns such as "" and
      // "*" accept at state 0.
      updateStateAccepting(getStateData(START),
                           getStateAccepting(nfa.getStateData(START)));
      setToState.put(workingSet, new Integer(START));
      // Pattern is {start}
      workingStates.put(workingSet, workingSet);

      // Use an InputIterator to go over the distinct valid inputs
      // of a set of NFA states.
      InputIterator inputs = new InputIterator();
      
      // The enumeration may miss sets queued while it runs, so it is repeated until no set is left
      // to process.
      while (! workingStates.isEmpty())
      {
        Enumeration workingEnum = workingStates.elements();
        while (workingEnum.hasMoreElements())
        {
          BitSet nextState = (BitSet) workingEnum.nextElement();
          // This is the DFA state number of the set being expanded. It is the source of every
          // transition added below.
          int packetToValue =
            ((Integer) setToState.get(nextState)).intValue();
          workingStates.remove(nextState);

          // For each input, move the NFA on the set given by nextState
          // and that input.
          inputs.reset(nfa, nextState);
          while (inputs.hasNext())
          {
            // The inputs include ONE_INPUT itself, so the DFA gets a ONE transition that getNext
            // uses as a fallback.
            int input = inputs.next();

            // Given this state and input, compute the new set it leads to.
            BitSet nextState2 = move(nfa, nextState, input);

            Object detAfterObj = setToState.get(nextState2);
            int detAccepting = ACCEPT_NONE;
            int detAfter;
            if (detAfterObj == null)
            {
              // This set is a new DFA state.

              // Add the new state...
              detAfter = addState();

              // ...and record which DFA state corresponds to this set.
              setToState.put(nextState2, new Integer(detAfter));

              // The new DFA state inherits the accepting values of
              // the NFA states in the set.
              for (int packetState = 0;
                   packetState < nfa.numStates;
                   packetState++)
                if (nextState2.get(packetState))
                {
                  // Accepting values are OR-ed into the new state. The loop stops early at
                  // ACCEPT_ANY because no higher value exists.
                  detAccepting
                    = getStateAccepting(nfa.getStateData(packetState));
                  
                  updateStateAccepting(getStateData(detAfter),
                                       detAccepting);

                  // If ACCEPT_ANY, all subsequent inputs are OK, so
                  // stop.
                  if (detAccepting == ACCEPT_ANY) break;
                } // for packetState 

              // An ACCEPT_ANY state is never queued, so it has no transitions. match returns true
              // on reaching it, before it would need any.
              if (detAccepting != ACCEPT_ANY)
                // The transitions out of the new state are computed
                // by a later iteration of the enclosing while loop.
                workingStates.put(nextState2, nextState2);
            } // if
            else
              detAfter = ((Integer) detAfterObj).intValue();

            // Insert the transition on input to detAfter in
            // packetToValue's state.
            addTransition(packetToValue, input, detAfter);
          } // while input
        } // while
      } // while

      if (debug)
      {
        System.err.println("Debug matcher: " + this);
        System.err.println("Debug matcher: NFA state sets to DFA states:\n" +
                           setToState);
      }
    } // Constructor

    /** Matches text in a CharIterator against the pattern.
     *
     * <P>Returns true if the text in <TT>input</TT> matches the pattern.
     * Otherwise, returns false.
     *
     * @param input the text to match against the pattern
     *
     * @return true if the input is fully matched by the pattern.
     */
    boolean match(CharIterator input)
    {
      // State 0 is always the DFA start state.
      int state = 0;

      // getNext returns -1 when no transition fits, which ends the loop.
      while (input.hasNext() && state >= 0)
      {
        // If the current state accepts any further input,
        // return a match.
        if (getStateAccepting(getStateData(state)) == ACCEPT_ANY)
          return true;

        char ch = input.next();

        state = getNext(state, ch);
      } // while

      if (state < 0)
        // No transition was found for some input.
        return false;

      // The input is matched if the state reached at its end
      // is accepting.
      if (getStateAccepting(getStateData(state)) != ACCEPT_NONE)
        return true;

      if (debug)
        System.err.println("Debug matcher: Mismatch: No more input in state " +
                           state);

      return false;
    } // match(CharIterator)

    private int getNext(int state, char ch)
    {
      // The pattern is stored in lower case for case insensitive
      // matches, so compare against the lower case input.
      if (caseInsensitive) ch = Character.toLowerCase(ch);

      int[] stateData = getStateData(state);
      int stateNumTransitions = getStateNumTransitions(stateData);

      int next = -1;
      
      for (int trct = 0; trct < stateNumTransitions; trct++)
      {
        int stateTransitionInput = getStateTransitionInput(stateData, trct);
        if (stateTransitionInput == ch)
        {
          next = getStateTransitionNext(stateData, trct);
          // A transition on this exact input takes precedence over
          // one on ONE_INPUT.
          break;
        }
        
        // ONE_INPUT is kept only as a fallback. An exact match found later in the list still
        // replaces it through the break.
        if (stateTransitionInput == ONE_INPUT)
          next = getStateTransitionNext(stateData, trct);
      } // for

      if (debug && next == -1)
        System.err.println("Debug matcher: Mismatch: Input " +
                           inputString(ch) + ", state = " + state);

      // -1 if no transition matches the input.
      return next;
    } // getNext

    /**
     * The NFA has no empty transitions, so no closure step is needed. A ONE transition fires on
     * every input, including ONE_INPUT itself.
     */
    private BitSet move(NFA nfa, BitSet state, int input)
    {
      // The result contains every NFA state reachable from a state
      // in the set on the given input or on ONE_INPUT.
      BitSet result = new BitSet(nfa.numStates);
      for (int currState = 0; currState < nfa.numStates; currState++)
      {
        if (state.get(currState))
        {
          int[] stateData = nfa.getStateData(currState);

          int stateNumTransitions = getStateNumTransitions(stateData);
          for (int trct = 0; trct < stateNumTransitions; trct++)
          {
            int stateTransitionInput
              = getStateTransitionInput(stateData, trct);
            
            if (stateTransitionInput == input
                || stateTransitionInput == ONE_INPUT)
            {
              // Transition on this input.
              int nextState
                = getStateTransitionNext(stateData, trct);
              result.set(nextState);
            } // if transition active
          } // for
        } // if
      } // for

      return result;
    } // move

    /** Iterator for iterating over each distinct input of the
     * transitions out of a set of NFA states.  This is a utility class
     * for building the DFA.
     */
    static class InputIterator
    {
      /**
       * Literal chars stay below 0x10000. ONE_INPUT is 0x10000, and BitSet grows to hold it.
       */
      private BitSet found = new BitSet(0x10000);
      private int[] unique = new int[128];
      private int pos;
      private int length;

      boolean hasNext()
      {
        return pos < length;
      } // hasNext

      int next()
      {
        if (pos < length)
          return unique[pos++];
        else
          throw new NoSuchElementException();
      } // next
            
      void reset(NFA nfa, BitSet state)
      {
        // Clear out all previous markings:
        found.xor(found);
        // All possible inputs are now unseen.
        pos = 0;
        length = 0;
        
        for (int stateIndex = 0; stateIndex < nfa.numStates; stateIndex++)
          if (state.get(stateIndex))
          {
            int[] stateData = nfa.getStateData(stateIndex);
            int stateNumTransitions = getStateNumTransitions(stateData);
            for (int trct = 0; trct < stateNumTransitions; trct++)
            {
              int transition = getStateTransitionInput(stateData, trct);

              if (! found.get(transition))
              {
                found.set(transition);
                // The unique buffer grows by 128 entries when full and is kept across resets.
                if (length >= unique.length)
                {
                  // Grow the buffer by 128 entries.
                  int[] new_unique =
                    new int[unique.length + 128];
                  System.arraycopy(unique, 0,
                                   new_unique, 0,
                                   unique.length);
                  unique = new_unique;
                } // if

                unique[length++] = transition;
              } // if not seen before
            } // for trct
          } // for stateIndex
      } // reset 
    } // InputIterator 
  } // DFA 

} // PatternMatcher

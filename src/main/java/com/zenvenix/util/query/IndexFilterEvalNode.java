package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.util.CharIterator;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.IndexedCollection;
import com.zenvenix.util.OSHashSet;

import java.util.Collection;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * Query node that answers comparisons on indexPath through an index. An unbound node holds
 * UnboundRange expressions; binding it to an indexed collection yields a copy holding BoundRange
 * values. A key qualifies if any one of the ranges accepts it.
 */
public final class IndexFilterEvalNode extends QueryEvalNode {
  /**
   * Symbolic value that represents the highest possible String value
   */
  static final String UNBOUND_HIGH = new String("[UNBOUND_HIGH]");

  /**
   * Symbolic value that represents the lowest possible String value
   */
  static final String UNBOUND_LOW = new String("[UNBOUND_LOW]");
  private Class elementType;      // Class whose instances are indexed
  private String indexPath;       // Path of the index
  private QPT.Expr indexOperand;    // The indexed path expression
  Vector ranges = new Vector();   // Ranges of index values to find
  IndexMap index;                 // The index itself
  private int fieldIndex = -1;    // Used to retrieve key value
  Methods methods;
  QPT qpt;            // The associated query parse tree
  int lookups;                    // Number of index lookups

  String getIndexPath() {
    return indexPath;
  }

  public IndexFilterEvalNode(Class type, Class elementType, String indexPath, QPT.Expr indexOperand,
                             QPT.Expr constant, byte operation) {
    this.elementType = elementType;
    this.indexPath = indexPath;
    this.indexOperand = indexOperand;
    this.qpt = constant.qpt();
    // Operation 6 becomes two ranges, one with only an exclusive upper bound at the constant and
    // one with only an exclusive lower bound. A key qualifies if it falls in either one.
    if (operation == 6) {
      ranges.addElement(new UnboundRange(constant, (byte) 1));
      ranges.addElement(new UnboundRange(constant, (byte) 2));
    }
    else
      ranges.addElement(new UnboundRange(constant, operation));
    // If the type of the collection does not exactly match the element type of the index,
    // then we need to safe-cast the elements before looking them up in the index
    if (!elementType.equals(type))
      this.retainAll(
          this.qpt.new InstanceOf(indexOperand.pos, this.qpt.new ThisRef(indexOperand.pos), type));
  }

  /**
   * Add similar FilterEvalNode.
   */
  public void addAll(IndexFilterEvalNode current) {
    assertState((byte) 1);
    current.assertState((byte) 1);

    // Both nodes must use same index
    if (current.elementType != this.elementType || !current.indexPath.equals(this.indexPath))
      throw new FatalInternalException("Node uses different index");

    // Add ranges of other node to ours
    for (java.util.Enumeration e = current.ranges.elements(); e.hasMoreElements();)
      this.ranges.addElement(e.nextElement());
  }

  /**
   * Restrict result set to allowed by parameter.
   */
  public void retainAll(IndexFilterEvalNode current) {
    assertState((byte) 1);
    current.assertState((byte) 1);

    // Both nodes must use same index
    if (current.elementType != this.elementType || !current.indexPath.equals(this.indexPath))
      throw new FatalInternalException("Node uses different index");

    // Compute logical intersection of ourselves with other
    Vector newRanges = new Vector();
    // Intersection distributes over the ranges: each of ours is cloned and narrowed by each of the
    // other node's. Example: 2 ranges and 3 ranges give 6.
    for (java.util.Enumeration e1 = current.ranges.elements(); e1.hasMoreElements();) {
      UnboundRange operand = (UnboundRange) e1.nextElement();
      for (java.util.Enumeration e2 = this.ranges.elements(); e2.hasMoreElements();) {
        // UnboundRange.retainAll narrows a range in place, hence the clone. A shallow copy is
        // enough because that method replaces fields rather than changing the shared expressions.
        UnboundRange result = (UnboundRange) ((UnboundRange) e2.nextElement()).clone();
        result.retainAll(operand);
        newRanges.addElement(result);
      }
    }
    this.ranges = newRanges;
  }

  /**
   * Restrict node to include only values satisfying the given comparison with expr
   */
  public void retainAll(QPT.Expr expr, byte operation) {
    assertState((byte) 1);
    for (java.util.Enumeration e = ranges.elements(); e.hasMoreElements();)
      ((UnboundRange) e.nextElement()).retainAll(expr, operation);
  }

  /**
   * Restrict node to include only values that satisfy a certain predicate
   */
  public void retainAll(QPT.Expr expr) {
    assertState((byte) 1);
    for (java.util.Enumeration e = ranges.elements(); e.hasMoreElements();)
      ((UnboundRange) e.nextElement()).retainAll(expr);
  }

  /*
   * Return upper bound on all strings that match given pattern.  We compute the string
   * which would result from incrementing the constant characters at the end of the
   * pattern's constant prefix.
   */
  public static String getPatternUpperBound(String pattern) {
    // Handle pathological case
    if (pattern == null) return "";
    // Extract constant prefix
    String substring = PatternMatcher.constantPrefix(pattern);
    // Increment last character
    StringBuffer result = new StringBuffer(substring);
    // Trailing Character.MAX_VALUE characters cannot be incremented, so they are dropped and the
    // character before them is incremented. Example: prefix "ab" gives "ac", and every string
    // starting with "ab" sorts below "ac". An empty prefix, or one made only of MAX_VALUE, yields
    // UNBOUND_HIGH.
    for (int i = result.length() - 1; i >= 0; i--) {
      char lastChar = result.charAt(i);
      if (lastChar == Character.MAX_VALUE)
        result.setLength(i);
      else {
        // Each remaining character becomes the larger of its upper- and lower-case forms, and
        // lastChar ends as the converted character at i. Example: prefix "AB" becomes "ab" and
        // then "ac".
        if (PatternMatcher.isCaseInsensitive(pattern)) {
          // User wants case insensitive semantics.  We have to get tricky here and condsider *all*
          // possible case variants.  In particular, we choose the highest upper bound amongst the
          // the upper-case and lower-case variants
          for (int j = 0, len = result.length(); j < len; j++) {
            char current = result.charAt(j);
            char upperCurrent = Character.toUpperCase(current);
            char lowerCurrent = Character.toLowerCase(current);
            lastChar = (upperCurrent > lowerCurrent ? upperCurrent : lowerCurrent);
            result.setCharAt(j, lastChar);
          }
        }
        result.setCharAt(i, (char) (lastChar + 1));
        return (result.toString());
      }
    }
    // Answer is maximum string
    return (UNBOUND_HIGH);
  }

  protected void computeMethodsInternal(MethodsGenerator g) {
    // If the collection we are filtering is a superset of the element type of the index,
    // then we need to safe-cast here before we retrieve the key value to be looked up
    QPT.Expr expr;
    try {
      // The key is read by evaluating indexPath on elementType. If the query's operand was a cast,
      // the same cast is wrapped around it.
      expr = new QPT(this.elementType, indexPath, null, 2).getRoot();
      if (this.indexOperand instanceof QPT.Cast) {
        QPT.Cast cast = (QPT.Cast) this.indexOperand;
        expr = this.qpt.new Cast(expr.pos, cast.target, expr);
      }
    }
    catch (QueryException e) {
      throw new FatalInternalException(e.toString());
    }
    // getKey later passes fieldIndex to methods.getField.
    this.fieldIndex = g.addGetField(expr);
    // Compute all sub-component pieces
    for (java.util.Enumeration e = this.ranges.elements(); e.hasMoreElements();)
      ((IndexFilterEvalNode.UnboundRange) e.nextElement()).computeMethods(g);
  }

  /**
   * Produces a bound copy tied to the index of the given collection; this node is left unbound.
   */
  protected QueryEvalNode bindInternal(FreeVariableBindings bindings, Collection collection,
                                       Methods methods) {
    return (new IndexFilterEvalNode(this, bindings, collection, methods));
  }

  protected void collectStatisticsInternal(QueryEvalTree tree) {
    tree.indexLookups += lookups;
  }

  protected boolean hasFastContainsInternal() {
    return true;
  }

  protected boolean containsInternal(Object target) {
    // Objects not of the index's element type have no key in it, so they are rejected before
    // getKey.
    if (!this.elementType.isInstance(target)) return (false);
    Object key = this.getKey(target);
    // We always do index lookup - even if we could do a field lookup instead.  This is because
    // index may or may not happen to contain target element.
    ++lookups;
    if (!index.containsKey(key)) return (false);
    // Now see if value itself is in range as well
    for (java.util.Enumeration e = ranges.elements(); e.hasMoreElements();)
      if (((BoundRange) e.nextElement()).contains(key, target)) return (true);
    return (false);
  }

  protected java.util.Iterator iteratorInternal(boolean partialOpt) {
    return (new NodeIterator());
  }

  /**
   * Collects every element the iterator yields into a new set.
   */
  protected Set computeSet() {
    Set answer = new OSHashSet(1);
    for (java.util.Iterator i = iterator(true); i.hasNext();)
      answer.add(i.next());
    return (answer);
  }

  protected void estimateSize() {
  }

  protected Object pickInternal() {
    // A single range whose bounds are equal can be answered by a direct index lookup,
    // unless a predicate must be applied and the index can contain duplicates.
    ++lookups;
    if (ranges.size() == 1) {
      BoundRange range = (BoundRange) ranges.firstElement();
      // With duplicates, index.get returns a single element for the key. It may fail the predicate
      // while another element with the same key passes, so that case takes the general path.
      if (range.lowEqualsHigh() && (!range.hasPredicate() || !index.duplicates())) {
        Object potential = index.get(range.low);
        if (potential != null && range.containsValue(potential))
          return (potential);
        // The only candidate is missing or fails the predicate, so nothing can be picked.
        throw new NoSuchElementException();
      }
    }
    return (super.pickInternal());
  }

  String toPrintString() {
    StringBuffer buf = new StringBuffer();
    buf.append("{index filter on ");
    buf.append(elementType.getName() + "." + indexPath);
    buf.append(" for ");
    String sep = "";
    for (java.util.Enumeration e = ranges.elements(); e.hasMoreElements();) {
      PrintableNode next = (PrintableNode) e.nextElement();
      buf.append(sep + next.toPrintString());
      sep = ", ";
    }
    if (lookups != 0)
      buf.append(", lookups=" + lookups);
    buf.append("}");
    return (buf.toString());
  }

  public void print(java.io.PrintWriter out, int indent) {
    String printString = indentedString(indent, toPrintString());
    // Output that fits in 80 characters goes on one line. Longer output puts each range on its own
    // indented lines.
    if (printString.length() <= 80) {
      out.println(printString);
      return;
    }
    out.println(indentedString(indent,
                               "{index filter on " + elementType.getName() + "." + indexPath));
    out.println(indentedString(indent, "for"));
    for (java.util.Enumeration e = ranges.elements(); e.hasMoreElements();) {
      PrintableNode next = (PrintableNode) e.nextElement();
      next.print(out, indent + 1);
    }
    if (lookups != 0)
      out.println(indentedString(indent, "lookups=" + lookups));
    out.println(indentedString(indent, "}"));
  }

  /*
   * Compare two keys, either of which may be one of the symbolic constants
   * UNBOUND_LOW and UNBOUND_HIGH.
   */
  static int compareKeys(Object key1, Object key2) {
    // Equality is tested first, so a sentinel compared with itself gives 0. Sentinels are checked
    // by identity before null, so null sorts above UNBOUND_LOW and below every string.
    if (key1 == key2 || (key1 != null && key1.equals(key2))) return (0);
    if (key1 == UNBOUND_LOW || key2 == UNBOUND_HIGH) return (-1);
    if (key1 == UNBOUND_HIGH || key2 == UNBOUND_LOW) return (1);
    if (key1 == null) {
      // Null key is permitted only if other candidate is a String
      if (!(key2 instanceof String)) throw new FatalInternalException("Null in non-string query node");
      return (-1);
    }
    if (key2 == null) {
      // Null key is permitted only if other candidate is a String
      if (!(key1 instanceof String)) throw new FatalInternalException("Null in non-string query node");
      return (1);
    }
    // Both keys are taken to have the same type; key2 is cast to key1's type without a check.
    if (key1 instanceof String)
      return (((String) key1).compareTo((String) key2));
    if (key1 instanceof Integer) {
      // Coerce to int.  Don't come crying to me if result is wrong
      // on account of weak typing
      int value1 = ((Integer) key1).intValue();
      int value2 = ((Integer) key2).intValue();
      if (value1 < value2) return (-1);
      if (value1 > value2) return (1);
      return (0);
    }
    if (key1 instanceof Long) {
      long value1 = ((Long) key1).longValue();
      long value2 = ((Long) key2).longValue();
      if (value1 < value2) return (-1);
      if (value1 > value2) return (1);
      return (0);
    }
    if (key1 instanceof Float) {
      float value1 = ((Float) key1).floatValue();
      float value2 = ((Float) key2).floatValue();
      if (value1 < value2) return (-1);
      if (value1 > value2) return (1);
      return (0);
    }
    if (key1 instanceof Double) {
      double value1 = ((Double) key1).doubleValue();
      double value2 = ((Double) key2).doubleValue();
      if (value1 < value2) return (-1);
      if (value1 > value2) return (1);
      return (0);
    }
    // non-Comparbale objects.   Arbitrarily choose one before the other.
    return (1);
  }

  /*
   * Bind an unbound node to the index of the given collection.
   */
  private IndexFilterEvalNode(IndexFilterEvalNode unbound, FreeVariableBindings bindings,
                              Collection collection, Methods methods) {
    // estimateSize does nothing, so the size stays bounded only by 0 and 1073741823 (2^30 - 1).
    minSize = 0;
    maxSize = 1073741823;
    this.elementType = unbound.elementType;
    this.indexPath = unbound.indexPath;
    this.indexOperand = unbound.indexOperand;
    if (!(collection instanceof IndexedCollection))
      throw new FatalInternalException("Collection is not indexed");
    // Simple keys are requested only for primitive or String element types.
    boolean simpleKeys = elementType.isPrimitive() || elementType == String.class;
    this.index = ((IndexedCollection) collection).getSuperIndex(elementType, indexPath, simpleKeys);
    if (this.index == null)
      throw new FatalInternalException("Index not found");
    this.fieldIndex = unbound.fieldIndex;
    this.methods = methods;
    this.qpt = unbound.qpt;
    // Binding evaluates each range's bound expressions now, through methods.
    for (Enumeration e = unbound.ranges.elements(); e.hasMoreElements();) {
      UnboundRange range = (UnboundRange) e.nextElement();
      ranges.addElement(range.bind(this));
    }
    // Sort bound ranges by their lower limit
    int size = ranges.size();
    // Bubble sort by lower limit, inclusive before exclusive on ties. NodeIterator depends on this
    // order: it opens at the first range's low, stops at the first range the key lies below, and
    // reopens at the lowest remaining low.
    for (int i = 0; i < size - 1; i++) {
      for (int j = size - 1; j > i; j--) {
        BoundRange current = (BoundRange) ranges.elementAt(j);
        BoundRange previous = (BoundRange) ranges.elementAt(j - 1);
        if (current.compareTo(previous) < 0) {
          ranges.setElementAt(current, j - 1);
          ranges.setElementAt(previous, j);
        }
      }
    }
  }

  // Retrieve the index key value of target
  private Object getKey(Object target) {
    return (methods.getField(fieldIndex, target));
  }

  /**
   * Unbound range is range of index values of unknown magnitude, because one or more of the
   * lower or upper bounds varies depending on the state of the query itself.  Binding an
   * unbound range produces a BoundRange.
   */
  final class UnboundRange extends PrintableNode implements Cloneable {
    /**
     * The range is defined in terms of low < key < high.  "predicate" and "patterns" 
     * also restrict range.
     */
    private QPT.Expr low;                 // Lower exclusive bound of range, or null
    private QPT.Expr high;                // Upper exclusive bound of range, or null
    private QPT.Expr lowInclusive;        // Lower inclusive bound of range, or null
    private QPT.Expr highInclusive;       // Upper inclusive bound of range, or null
    QPT.Expr predicate;                   // Predicate to filter further, or null
    QPT.Expr pattern;                     // Pattern (e.g., as in "like") to filter further, or null
    // Methods method indices to compute above range expressions
    int lowIndex = -1, highIndex = -1, lowInclusiveIndex = -1, highInclusiveIndex = -1;
    // Method index to compute predicate expression, or -1, if no predicate
    int predicateIndex = -1;
    // Method index to compute pattern expression, or -1, if no pattern expression
    int patternIndex = -1;

    /**
     * Operation codes: 2 sets an exclusive low, 4 an inclusive low, 1 an exclusive high, 3 an
     * inclusive high, and 5 sets both bounds inclusive at the constant.
     */
    UnboundRange(QPT.Expr constant, byte operation) {
      switch (operation) {
        case 2: low = constant; break;
        // An inclusive bound is stored in both low and lowInclusive. BoundRange treats the lower
        // bound as inclusive only when the two expressions evaluate to equal values.
        case 4: lowInclusive = low = constant; break;
        case 1: high = constant; break;
        case 3: highInclusive = high = constant; break;
        case 5:
          lowInclusive = low = constant;
          highInclusive = high = constant;
          break;
        // A pattern is bounded below by its constant prefix (inclusive) and above by
        // getPatternUpperBound (exclusive). Example: prefix "ab" gives "ab" <= key < "ac". The
        // pattern itself is kept for matching.
        case 23:
          pattern = constant;
          Vector vec = new Vector();
          vec.addElement(constant);
          low =
              qpt.new MethodSelect(-1, PatternMatcher.class, "constantPrefix", vec).getFoldedExpr();
          lowInclusive = low;
          high = qpt.new MethodSelect(-1, IndexFilterEvalNode.class, "getPatternUpperBound",
                                      vec).getFoldedExpr();
          break;
        default:
          throw (new FatalInternalException("Bad operation: " + operation));
      }
    }

    /*
     * Retain the logical intersection of ourselves with other unbound range
     */
    void retainAll(UnboundRange other) {
      if (other.low != null) low = createMax(low, other.low);
      if (other.lowInclusive != null) lowInclusive = createMax(lowInclusive, other.lowInclusive);
      if (other.high != null) high = createMin(high, other.high);
      if (other.highInclusive != null) highInclusive = createMin(highInclusive, other.highInclusive);
      if (other.predicate != null) retainAll(other.predicate);
      if (other.pattern != null) retainAllPattern(other.pattern);
    }

    /*
     * Retain the logical intersection of ourselves with other constant
     */
    void retainAll(QPT.Expr expr, byte operation) {
      // The missing breaks are deliberate. An inclusive bound (3 or 4) sets the inclusive field
      // and then falls into the exclusive case, so both fields get the bound, as the constructor
      // does.
      switch (operation) {
        case 3: highInclusive = createMin(highInclusive, expr);
        case 1: high = createMin(high, expr); break;
        case 4: lowInclusive = createMax(lowInclusive, expr);
        case 2: low = createMax(low, expr); break;
        case 23:
          retainAllPattern(expr);
          // Constantify pattern for lo and hi range
          Vector vec = new Vector();
          vec.addElement(expr);
          QPT.MethodSelect patternExpr = qpt.new MethodSelect(-1, PatternMatcher.class,
                                                              "constantPrefix", vec);
          lowInclusive = createMax(lowInclusive, patternExpr);
          low = createMax(low, patternExpr);
          high = createMin(high, qpt.new MethodSelect(-1, IndexFilterEvalNode.class,
                                                      "getPatternUpperBound", vec));
          break;
        default: throw (new FatalInternalException("Bad operation: " + operation));
      }
    }

    /*
     * Restrict node to include only objects that satisfy specified predicate
     */
    void retainAll(QPT.Expr expr) {
      // Predicates accumulate: a second one is joined to the first in a ConditionalAndOr node.
      if (predicate == null)
        predicate = expr;
      else {
        java.util.Vector v = new java.util.Vector();
        v.addElement(predicate);
        v.addElement(expr);
        predicate =
            expr.qpt().new ConditionalAndOr(-1, 7, v);
      }
    }

    /*
     * Restrict node to include only values that match a certain pattern
     */
    void retainAllPattern(QPT.Expr expr) {
      // Only the first pattern drives the bounds and the matcher. Any further pattern becomes a
      // PatternMatch predicate on the indexed operand.
      if (pattern == null)
        pattern = expr;
      else {
        retainAll(expr.qpt().new PatternMatch(-1, indexOperand, expr));
      }
    }

    /*
     * Compute MethodGenerator indices for all of the relevant product expressionsa
     */
    void computeMethods(MethodsGenerator g) {
      // Each index stays -1 when its expression is absent, and BoundRange skips that expression.
      if (this.predicate != null) this.predicateIndex = g.addPredicate(this.predicate);
      if (this.pattern != null) this.patternIndex = g.addExpression(this.pattern);
      if (this.low != null) this.lowIndex = g.addExpression(this.low);
      if (this.lowInclusive != null) this.lowInclusiveIndex = g.addExpression(this.lowInclusive);
      if (this.high != null) this.highIndex = g.addExpression(this.high);
      if (this.highInclusive != null) this.highInclusiveIndex = g.addExpression(this.highInclusive);
    }

    /*
     * Bind to BoundRange
     */
    BoundRange bind(IndexFilterEvalNode parent) {
      return (parent.new BoundRange(this));
    }

    /**
     * toPrintString(), print(...) provide common printing methods
     */
    String toPrintString() {
      StringBuffer buf = new StringBuffer();
      buf.append("{");
      String sep = "";
      if (this.low != null) {
        buf.append("> ").append(this.low);
        sep = ", ";
      }
      if (this.lowInclusive != null) {
        buf.append(sep).append(">= ").append(this.lowInclusive);
        sep = ", ";
      }
      if (this.high != null) {
        buf.append(sep).append("< ").append(this.high);
        sep = ", ";
      }
      if (this.highInclusive != null) {
        buf.append(sep).append("<= ").append(this.highInclusive);
        sep = ", ";
      }
      if (this.predicate != null)
        buf.append(sep).append("where ").append(this.predicate);
      if (this.pattern != null)
        buf.append(sep).append("matching ").append(this.pattern);
      buf.append("}");
      return (buf.toString());
    }

    public void print(java.io.PrintWriter out, int indent) {
      String printString = indentedString(indent, toPrintString());
      if (printString.length() <= 80) {
        out.println(printString);
        return;
      }
      out.println(indentedString(indent, "{"));
      if (this.low != null) {
        out.println(indentedString(indent, "> "));
        this.low.print(out, indent + 1);
      }
      if (this.lowInclusive != null) {
        out.println(indentedString(indent, ">= "));
        this.lowInclusive.print(out, indent + 1);
      }
      if (this.high != null) {
        out.println(indentedString(indent, "< "));
        this.high.print(out, indent + 1);
      }
      if (this.highInclusive != null) {
        out.println(indentedString(indent, "<= "));
        this.highInclusive.print(out, indent + 1);
      }
      if (this.predicate != null) {
        out.println(indentedString(indent, "where "));
        this.predicate.print(out, indent + 1);
      }
      if (this.pattern != null) {
        out.println(indentedString(indent, "matching "));
        this.pattern.print(out, indent + 1);
      }
      out.println(indentedString(indent, "}"));
    }


    // Return min(expr1, expr2), or expr2 if expr1 is null
    private QPT.Expr createMin(QPT.Expr expr1, QPT.Expr expr2) {
      // A null expr1 means no bound yet. Otherwise a MinOrMax node is built and passed through
      // getFoldedExpr.
      if (expr1 == null) return (expr2);
      return
          (qpt.new MinOrMax(-1, (byte) 21, expr1,
                            expr2)).getFoldedExpr();
    }

    // Return max(expr1, expr2), or expr2 if expr1 is null
    private QPT.Expr createMax(QPT.Expr expr1, QPT.Expr expr2) {
      if (expr1 == null) return (expr2);
      return
          (qpt.new MinOrMax(-1, (byte) 22, expr1,
                            expr2)).getFoldedExpr();
    }

    /**
     * Clone this range.
     * WARNING: The clones are shallow copies.
     * <BR>
     *
     * @return the clone of this range.
     */
    public synchronized Object clone() {
      try {
        return super.clone();
      }
      catch (CloneNotSupportedException e) {
        throw new FatalInternalException("Attempt to clone Methods failed");
      }
    }

  }

  /**
   * Bound range of associated index value.  Lower and upper bound are real Java
   * values, not symbolic products of QPT.
   */
  class BoundRange extends PrintableNode {
    /**
     * The range is defined in terms of (low | include low) < key < (high | include high). Either or both bounds can
     * be symbolic UNBOUND_LOW and UNBOUND_HIGH values.
     */
    Object low = UNBOUND_LOW;
    private Object high = UNBOUND_HIGH;
    private boolean includeLow, includeHigh;
    private QPT.Expr predicate;
    int predicateIndex;
    private QPT.Expr pattern;
    private PatternMatcher matcher;    // Null, if no pattern
    String substringToMatch;           // Null, or simple substring extracted from the pattern
    boolean caseInsensitive;           // True if substringToMatch should be intepreted case-insensitively

    /**
     * A bound with no expression keeps UNBOUND_LOW or UNBOUND_HIGH and stays exclusive.
     */
    BoundRange(UnboundRange parent) {
      // Compute value of relevant product expressions
      if (parent.lowIndex >= 0) {
        this.low = methods.expression(parent.lowIndex);
        if (parent.lowInclusiveIndex >= 0) {
          Object check = methods.expression(parent.lowInclusiveIndex);
          // Inclusive only when the inclusive bound evaluates to the same value as the exclusive
          // one. This equality test also accepts two nulls.
          if (this.low == null ? this.low == check : this.low.equals(check)) this.includeLow = true;
        }
      }
      if (parent.highIndex >= 0) {
        this.high = methods.expression(parent.highIndex);
        if (parent.highInclusiveIndex >= 0) {
          Object check = methods.expression(parent.highInclusiveIndex);
          if (this.high == null ? this.high == check : this.high.equals(check)) this.includeHigh = true;
        }
      }
      predicate = parent.predicate;
      predicateIndex = parent.predicateIndex;
      substringToMatch = null;
      if (parent.patternIndex >= 0) {
        this.pattern = parent.pattern;
        this.matcher =
            new PatternMatcher((String) methods.expression(parent.patternIndex));
        // An empty constant prefix would bound nothing, so the lower bound is dropped.
        if (this.low != null && this.low.equals("")) {
          // Empty constant prefix gives no lower bound
          low = UNBOUND_LOW;
          includeLow = false;
        }
        // high is UNBOUND_HIGH when the prefix is empty or made only of MAX_VALUE characters. In
        // that case substring scanning is tried.
        if (this.high == UNBOUND_HIGH) {
          // No useable upper bound.
          // Examine pattern portion to see if it's possible to index off of substring
          Object patternString = methods.expression(parent.patternIndex);
          if (patternString instanceof String) {
            substringToMatch = PatternMatcher.simpleSubstring((String) patternString);
            if (substringToMatch != null) {
              caseInsensitive = PatternMatcher.isCaseInsensitive((String) patternString);
              // Lowercased once here so case-insensitive scanning can compare directly.
              if (caseInsensitive) substringToMatch = substringToMatch.toLowerCase();
            }
          }
        }
      }
    }

    // Return ture if target with specified key is in range
    boolean contains(Object key, Object target) {
      return (this.compareKey(key) == 0 && this.matchesPattern(key) && this.containsValue(target));
    }

    // Return true if target is in predicate, if present.
    boolean containsValue(Object target) {
      if (this.predicateIndex == -1) return (true);
      return (methods.predicate(this.predicateIndex, target));
    }

    /*
     * Warning: This only tests key-specific matching.  Note that any key subject to pattern matching
     * must be a string.
     */
    boolean matchesPattern(Object key) {
      if (this.matcher == null) return (true);
      return (this.matcher.match((String) key));
    }

    /*
     * See comment on matchesPattern.  In this variant, we are looking at string keys *only*.
     */
    boolean matchesPattern(IndexIterator i) {
      if (this.matcher == null) return (true);
      CharIterator cit = i.currentStringKeyCharIterator();
      if (cit.isNull()) return (false);  // Null keys never match
      return (this.matcher.match(cit));
    }

    /*
     * Return true if range is not bounded above and keys can be scanned for a simple substring,
     * unless pattern matching optimizations are disabled by system property.
     */
    boolean isScannable() {
      // The system property is read on every call, so it can switch scanning off at any time.
      if (Boolean.getBoolean("com.zenvenix.disablePatternMatchingOptimizations")) return (false);
      return (this.substringToMatch != null && this.high == UNBOUND_HIGH);
    }

    /*
     * Advance the iterator to the next key containing the substring.
     * Return false if index is exhausted.
     */
    boolean scanAdvance(IndexIterator i) {
      return (i.advanceToSubstringMatch(this.substringToMatch, this.caseInsensitive));
    }

    // Compare key with our range
    int compareKey(Object key) {
      // Returns -1 below the range, 0 inside and 1 above. A key equal to a bound counts as inside
      // only when that bound is inclusive.
      int result = compareKeys(key, this.low);
      if (result < 0)
        return (-1);
      if (result == 0)
        return (this.includeLow ? 0 : -1);
      result = compareKeys(key, this.high);
      if (result > 0)
        return (1);
      if (result == 0)
        return (this.includeHigh ? 0 : 1);
      return (0);
    }

    // Compare currently index key with our range
    int compareKey(IndexIterator iterator) {
      int result;
      if (this.low != UNBOUND_LOW) {
        // The iterator compares the given bound with its current key. A positive result means the
        // key lies below low, and a negative one means it lies above high.
        result = iterator.compareKey(this.low);
        if (result > 0)
          return (-1);
        if (result == 0)
          return (this.includeLow ? 0 : -1);
      }
      if (this.high != UNBOUND_HIGH) {
        result = iterator.compareKey(this.high);
        if (result < 0)
          return (1);
        if (result == 0)
          return (this.includeHigh ? 0 : 1);
      }
      return (0);
    }

    /*
     * Return true if key currently pointed to by iterator equals the low key.
     */
    boolean equalsLowKey(IndexIterator i) {
      if (this.low == UNBOUND_LOW) return (false);
      return (i.compareKey(this.low) == 0);
    }

    /*
     * Return true if lower limit is greater than upper limit, such
     * range is empty
     */
    boolean lowGreaterThanHigh() {
      // Equal non-string bounds are empty unless both are inclusive; for example 5 < key <= 5 is
      // empty.
      int result = compareKeys(this.low, this.high);
      if (this.low instanceof String) {
        // For strings, equal bounds never make the range empty
        return (result > 0);
      }
      if (result > 0)
        return (true);
      if (result == 0)
        return (!this.includeLow || !this.includeHigh);
      return (false);
    }

    // Compare lower limit of range with that of other
    int compareTo(BoundRange other) {
      // On equal lows, inclusive sorts first, so "key >= 5" precedes "key > 5".
      int result = compareKeys(this.low, other.low);
      if (result != 0) return (result);
      // Inclusive lower limits sort before exclusive ones
      if (this.includeLow == other.includeLow) return (0);
      if (this.includeLow) return (-1);
      return (1);
    }

    // Return true if lower and upper bound have equal value
    boolean lowEqualsHigh() {
      return (compareKeys(this.low, this.high) == 0);
    }

    // Return true if there is any predicate to apply.
    boolean hasPredicate() {
      return (this.predicateIndex != -1);
    }

    /**
     * toPrintString(), print(...) provide common printing methods
     */
    String toPrintString() {
      StringBuffer buf = new StringBuffer();
      buf.append("{");
      String sep = "";
      if (this.low != UNBOUND_LOW) {
        buf.append(this.includeLow ? ">= " : "> ").append(this.low);
        sep = ", ";
      }
      if (this.high != UNBOUND_HIGH) {
        buf.append(sep).append(this.includeHigh ? "<= " : "< ");
        buf.append(this.high);
        sep = ", ";
      }
      if (this.predicate != null)
        buf.append(sep).append("where ").append(this.predicate);
      if (this.pattern != null)
        buf.append(sep).append("matching ").append(this.pattern);
      buf.append("}");
      return (buf.toString());
    }

    public void print(java.io.PrintWriter out, int indent) {
      String printString = indentedString(indent, toPrintString());
      if (printString.length() <= 80) {
        out.println(printString);
        return;
      }
      out.println(indentedString(indent, "{"));
      if (this.low != UNBOUND_LOW) out.println(indentedString(indent, (this.includeLow ? ">= " : "> ") + this.low));
      if (this.high != UNBOUND_HIGH) out.println(indentedString(indent, (this.includeHigh ? "<= " : "< ") + this.high));
      if (this.predicate != null) {
        out.println(indentedString(indent, "where"));
        this.predicate.print(out, indent + 1);
      }
      if (this.pattern != null) {
        out.println(indentedString(indent, "matching"));
        this.pattern.print(out, indent + 1);
      }
      out.println(indentedString(indent, "}"));
    }
  }

  /**
   * Iterator over the index entries that lie within the node's ranges.
   */
  public final class NodeIterator implements java.util.Iterator {
    private Vector ranges;
    private IndexIterator indexIterator;

    // Object is not part of the collection, and serves as query iterator's temporary "not found" value.
    private Object next = this;

    /**
     * Create an instance of an iterator.
     */
    NodeIterator() {
      super();
      // Work on a copy of the ranges, since exhausted ranges are removed during iteration
      ranges = (Vector) IndexFilterEvalNode.this.ranges.clone();
      // First range may or may not have unbound low range
      Object low = ((BoundRange) ranges.elementAt(0)).low;
      if (low == UNBOUND_LOW)
        indexIterator = index.iterator();
      else
        indexIterator = index.iterator(low);
    }

    /*
     * General solution to multiple open-ended range problem is to go through index
     * completely and use predicates to chose values that qualify from one or more of the
     * open-ended ranges.  If there is only one open-ended range, we can
     * skip past non-matching keys using substring scanning.
     */
    public boolean hasNext() {
      // next holds a value found by an earlier hasNext until next() takes it; the node itself
      // means none is pending.
      if (next != this) return (true);
      while (indexIterator.hasNext() && !ranges.isEmpty()) {
        // Handle common case efficiently, where pattern matching *may* be possible
        if (ranges.size() == 1) {
          BoundRange onlyRange = (BoundRange) ranges.elementAt(0);
          // With a single scannable range the iterator jumps to the next key containing the
          // substring. Running out of such keys ends the iteration.
          if (onlyRange.isScannable()) {
            if (!onlyRange.scanAdvance(indexIterator)) return (false);
            // Pattern will still need to be checked, since a key containing the substring
            // does not necessarily match the pattern.
            if (onlyRange.matchesPattern(indexIterator)) {
              Object value = indexIterator.currentValue();
              if (onlyRange.containsValue(value)) {
                next = value;
                return (true);
              }
            }
          }
        }
        // We examine each range in the node.  Ranges which have lower and upper bound in the
        // wrong order, or for which current key lies outside of the range, can be eliminated.
        // Otherwise we look at whether the object qualifies (based on pattern matching and
        // predicate evaluation), and return it if it does.
        // Start by advancing index one notch.
        indexIterator.advance();
        // Each step counts as one lookup in the statistics.
        ++lookups;
        boolean ignore = false;
        for (int i = 0; i < ranges.size(); ++i) {
          BoundRange probe = (BoundRange) ranges.elementAt(i);
          // Handle addled range
          if (probe.lowGreaterThanHigh()) {
            ranges.removeElementAt(i--);
            continue;
          }
          int result = probe.compareKey(indexIterator);
          // Is range below finished?
          if (result > 0) {
            ranges.removeElementAt(i--);
            continue;
          }
          // Are we positioned before range?
          if (result < 0) {
            // Keep the current position if the key equals the low key of this range
            if (probe.equalsLowKey(indexIterator))
              ignore = true;
            break;
          }
          // Fortunate situation: key is within range.  See if index value also matches restrictions
          if (probe.matchesPattern(indexIterator)) {
            Object value = indexIterator.currentValue();
            if (probe.containsValue(value)) {
              next = value;
              return (true);
            }
          }
          // Key lies within a range, so the index iterator need not be repositioned
          ignore = true;
        }
        // All ranges exhausted ?
        if (ranges.size() == 0)
          return (false);
        // Reached only when no range contains the key and every range before the one it lies below
        // was removed. Element 0 is then that range and its low is a real key, so reopening there
        // skips the keys in the gap.
        if (!ignore) {
          // Reposition index iterator at the start of the lowest remaining range.
          BoundRange first = (BoundRange) ranges.elementAt(0);
          indexIterator = index.iterator(first.low);
        }
      }
      return (false);
    }

    public Object next() {
      if (!hasNext()) throw new NoSuchElementException("No next element");
      Object result = this.next;
      // Resetting to the sentinel makes the next hasNext search again.
      this.next = this;
      return (result);
    }

    public void remove() {
      throw new java.lang.UnsupportedOperationException("The remove() method is not supported on this iterator.");
    }
  }

}

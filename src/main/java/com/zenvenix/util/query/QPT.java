/*
 * Turns a query or index expression over a collection's element type into a typed expression tree,
 * checks it, simplifies it, plans how to evaluate it and emits JVM instructions for it. The
 * constructor parses the text, folds constant sub-trees, pushes negations inward and then checks
 * the rules of the requested tree kind. The inner node classes hold the parse results and call
 * back into the enclosing instance for the element type, free variables, error reporting and index
 * bookkeeping. optimize() asks the root for a plan of QueryEvalNode objects and records which
 * indexes that plan uses or wants; each node's getInstructions() appends the bytecode that
 * evaluates it.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ConstFieldRef;
import com.zenvenix.filter.classfile.ConstMethodRef;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnInterfaceInvoke;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexException;
import com.zenvenix.util.query.parser.Parser;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Implementing VMConstants lets the code generators below name opcodes such as opc_aload_1 without
 * qualifying them. One instance serves exactly one expression: the inner nodes read elementType
 * and freeVariables and write requiredIndexes and desirableIndexes, so an instance and its tree
 * belong together.
 */
public class QPT implements VMConstants 
{
    // result type of query
    public Class elementType;
    // original query expression
    String queryExpression;
    // syntax tree representing the query expression
    Expr root;
    // mapping from free variable names to their classes
    public FreeVariables freeVariables;
    // possible index paths
    IndexDescriptorSet availableIndexes;
    /**
     * Created once and emptied in place by each optimize() call, so it holds only the indexes of
     * the most recent plan; MemberSelect.getIndex() adds each available index it matches.
     */
    IndexDescriptorSet requiredIndexes = new IndexDescriptorSet();
    /**
     * Stays null until optimize() runs, and getDesirableIndexes() relies on that null to start a
     * first optimization. Every index path an optimized node asks about is added here, whether or
     * not a matching index exists.
     */
    IndexDescriptorSet desirableIndexes;


    // === tree types ===
    // Query tree: the expression must yield a boolean result.
    public final static int QUERY_TREE = 1;
    // Index tree: the expression must only be composed of MemberSelect
    // nodes and must start with a FieldSelect node. Arguments to any
    // MethodSelect nodes must be literals.
    public final static int INDEX_TREE = 2;
    // General tree: the previous restrictions do not apply
    public final static int EXPR_TREE  = 3;

    // The type of tree represented by this instance.
    int rootType; 
    
    // Can a query expression be independent of the collection elements?
    public static boolean allowInvariantQueryExpressions = false;

    // These constants represent the internal binary and unary operators
    // used in the parse tree.
    public static final byte LT                       = 1;
    /**
     * Each operator code is one more than the previous one, so the codes run from 1 for LT to 23
     * for MATCH_PATTERN; inserting a constant in the middle renumbers every later one. The bitwise
     * and conditional nodes share AND and OR, and the node class tells them apart.
     */
    public static final byte GT                       = LT + 1;
    public static final byte LE                       = GT + 1;
    public static final byte GE                       = LE + 1;
    public static final byte EQ                       = GE + 1;
    public static final byte NE                       = EQ + 1;
    public static final byte AND                      = NE + 1;
    public static final byte OR                       = AND + 1;
    public static final byte BITWISE_COMPLEMENT       = OR + 1;
    public static final byte LOGICAL_COMPLEMENT       = BITWISE_COMPLEMENT + 1;
    public static final byte UNARY_MINUS              = LOGICAL_COMPLEMENT + 1;
    public static final byte MUL                      = UNARY_MINUS + 1;
    public static final byte DIV                      = MUL + 1;
    public static final byte REM                      = DIV + 1;
    public static final byte ADD                      = REM + 1;
    public static final byte SUB                      = ADD + 1;
    public static final byte LEFT_SHIFT               = SUB + 1;
    public static final byte RIGHT_SHIFT              = LEFT_SHIFT + 1;
    public static final byte RIGHT_UNSIGNED_SHIFT     = RIGHT_SHIFT + 1;
    public static final byte XOR                      = RIGHT_UNSIGNED_SHIFT + 1;
    public static final byte MIN                      = XOR + 1;
    public static final byte MAX                      = MIN + 1;
    public static final byte MATCH_PATTERN            = MAX + 1;

    // useful for error reporting
    public static final int UNKNOWN_POS = -1;

    /**
     * Runs the steps in a fixed order: parse, fold, normalize negation, verify. When the
     * constructor returns, root is ready for optimize() or code generation. Any rule violation
     * surfaces as an exception, from the parser or from error().
     */
    public QPT (Class elementType, String queryExpression, FreeVariables freeVariables, int rootType)
    {
        this.elementType = elementType;
        this.queryExpression = queryExpression;
        // A null table is replaced by an empty one, so later lookups by name never have to test
        // for null.
        this.freeVariables = (freeVariables == null) ? 
            new FreeVariables() : freeVariables;
        this.rootType = rootType;

        // The element type must be a reference type, because ThisRef and every field path treat it
        // as the class of the instance being tested. This check throws before any parsing happens.
        if (elementType.isPrimitive ())
            throw new IllegalArgumentException ("Illegal primitive element type:" + elementType);

        // parse query expression into the parse tree
        Parser parser = null;
        Expr parseTree = null;
        PrintWriter stderr = null;
        // An empty expression selects every element. It becomes the literal true without calling
        // the parser. Verification later rejects it for index trees, and for query trees too
        // unless invariant expressions are allowed.
        if (queryExpression.equals(""))
        {
            parseTree = new Literal(UNKNOWN_POS, new Boolean(true));

        } else {
            parser = new Parser(queryExpression);
            // Passing this gives the parser an enclosing instance, which it needs to construct any
            // of the inner, non-static node classes.
            parseTree = parser.parse (this);
            // The writer is created at level 5 and above. The level 7 dump below depends on that:
            // level 7 implies level 5, and otherwise stderr would still be null.
            if (Query.debugLevel() >= 5)  
                stderr = new PrintWriter (System.err);
            if (Query.debugLevel() >= 7) {
                System.err.println ("\nQuery debugging -- raw parse tree:");
                parseTree.print (stderr, 1);
                stderr.flush ();
            }

            // Folding replaces sub-trees built only from literals with a single Literal, so 2 * 3
            // < x becomes 6 < x. The folded tree may be a different object, which is why the
            // result is reassigned.
            parseTree = parseTree.getFoldedExpr();
            if (Query.debugLevel() >= 5) {
                System.err.println ("\nQuery debugging -- parse tree with optimized constants:");
                parseTree.print (stderr, 1);
                stderr.flush ();
            }
        } 

        // Only boolean roots support notOpt(). Calling it with false keeps the meaning but pushes
        // every '!' inward, so !(a < b) becomes a >= b. collOpt() can then match relational and
        // equality nodes against indexes.
        if (parseTree.getResultType () == boolean.class)
            parseTree = parseTree.notOpt(false);

        root = parseTree;
        // Verification runs after folding and normalization, so it sees the final tree. An unknown
        // rootType is only detected here, after the text has already been parsed.
        if (rootType == QUERY_TREE) 
            verifyQueryTree ();
        else if (rootType == INDEX_TREE) 
            verifyIndexTree ();
        else if (rootType == EXPR_TREE) 
            ;  // this type of tree needs no verification
        else
            throw new IllegalArgumentException ("Invalid tree type: " + rootType);
    }  

    // ===== Verification of restrictions on various tree types =====

    private void verifyQueryTree ()
    {
        // is the entire expression boolean?
        if (root.getResultType () != boolean.class)
            error ("The query expression " + quote(queryExpression) +
                   " must yield a boolean result, not one of type " + root.getResultType ());

        // Invariance means the result cannot differ between elements, as with a literal alone or a
        // test on free variables only. The static switch lets callers accept such expressions for
        // the whole process.
        if (root.isInvariant() && !allowInvariantQueryExpressions)
            error ("The query expression " + quote(queryExpression) + 
                   " is an invariant, that is, its value is independent of the" +
                   " elements of the collection. ");
    }  

    /**
     * Index paths are later built from Literal.indexStringValue(), which only renders Strings and
     * primitives. Every argument must therefore be such a literal, and the first argument that is
     * not raises the error.
     */
    private void verifyMethodInIndexTree  (MethodSelect m)
    {
        for (int i = 0; i < m.actualArguments.length; i++) {
            if (m.actualArguments[i] instanceof Literal) {
                Literal l = (Literal)(m.actualArguments[i]);
                if (!(l.value instanceof String) && 
                    ! l.getResultType ().isPrimitive ()) 
                    error ("Literals of type: " + l.getResultType () + 
                           " are not permitted as arguments to a method in " +
                           "an index expression.");
            } else
                error ("Invalid index expression: " + quote(queryExpression) + 
                       " Arguments to a method used in an " +
                       "index must be literals");
        }
    }


    private void verifyIndexTree  ()
    {
        if (queryExpression.equals(""))
            error ("An empty string is an invalid index expression");

        Expr cur = root;
        // Walks from the outermost select inward through each op and checks method arguments on
        // the way. For address.city the loop visits city, then address, and stops at the ThisRef
        // beneath it.
        while (cur instanceof MemberSelect) {
            if (cur instanceof MethodSelect)
                verifyMethodInIndexTree ((MethodSelect)cur);
            cur = ((MemberSelect)cur).op;
        }

        // cur == root means the root was not a member select at all, for example a bare literal or
        // a cast. A free-variable base fails the ThisRef test, and a static select has a null op,
        // so both are rejected as well.
        if ((cur == root) || (!(cur instanceof ThisRef))) {
            error ("Invalid index expression: " + quote(queryExpression) + 
                   " does not start with a non-static field or method.");
        }
    }


    // ===== Query Plan Optimization =====

    /**
     * Return a collection evaluation tree for the parse tree that is
     * optimized for execution.
     */
    public QueryEvalNode optimize (IndexDescriptorSet availableIndexes)
    {
        // Each call starts a fresh bookkeeping pass: desirable indexes are replaced, the available
        // set is installed, and required indexes are cleared in place. A caller still holding the
        // object from getRequiredIndexes() therefore sees the new contents.
        desirableIndexes = new IndexDescriptorSet();
        // A null argument means no indexes at all. findIndex() then never returns a descriptor,
        // and every plan falls back to filtering.
        if (availableIndexes != null)  
            this.availableIndexes = availableIndexes;
        else 
            this.availableIndexes = new IndexDescriptorSet();
        requiredIndexes.clear();

        // Roots whose result is not boolean reach badCollOptCall() and throw
        // FatalInternalException, so only boolean trees can be planned.
        return root.collOpt ();
    }

    // Returns the indexes used by the most recently optimized plan.
    IndexDescriptorSet getRequiredIndexes ()
    {
        // Returns the live set, so its contents change on the next optimize() call.
        return requiredIndexes;
    }

    // Returns the desired indexes
    IndexDescriptorSet getDesirableIndexes ()
    {
        // If optimize() has not been called yet, do so without any available indexes.
        if (desirableIndexes == null) 
            optimize (null);
        // After the lazy optimize(null) call the plan itself is discarded; only its side effect on
        // desirableIndexes matters here.
        return desirableIndexes;
    }

    /**
     * Return the root of the parse tree representing the query
     * expression.
     */
    public Expr getRoot ()
    {
        return root;
    }

    // ===== conventional methods =====

    public String toString ()
    {
        // availableIndexes prints as null until optimize() has run.
        return getClass().getName() + 
            "@" + Integer.toString(hashCode(), 16) + 
            ": elementType=" + elementType +
            ", queryExpression=" + queryExpression + 
            ", root=" + root + 
            ", freeVariables=" + freeVariables +
            ", indexPaths=" + availableIndexes;
    }
    
    public void print (PrintWriter out)
    {
        // Delegates to the node's print(). Composite nodes put a sub-tree on one line when its
        // indented text is at most 80 characters, and otherwise break it across lines.
        if (root != null) 
            root.print (out, 0);
        else
            out.println ("null");
    }

    // fold sub-trees of all expressions in this QPT
    public void foldExpressions ()
    {
        // Composite nodes fold their operands in place and may return a new Literal, so root must
        // take the returned value.
        root = getRoot().getFoldedExpr();
    }

    // ===== Utility methods in support of optimizer =====

    IndexDescriptor findIndex (Class elementType, String indexPath, boolean needsOrder)
    {
        // Returns the first matching descriptor in the set's iteration order. A descriptor
        // declared for a superclass or an interface of elementType also matches. An unordered
        // index is rejected only when needsOrder is true.
        for (IndexDescriptor d : (Iterable<IndexDescriptor>) availableIndexes) {
            if (d.elementClass().isAssignableFrom(elementType) &&
                d.pathString().equals(indexPath) && 
                (!needsOrder || d.ordered())) {
                return d;
            }
        }
        return null;
    }

    // ===== Utility methods in support of error reporting =====

    public static String quote (Object o)
    {
        // Wraps the string form of any object in double quotes for messages; quote(int.class)
        // gives "int", and a null argument gives "null".
        return "\"" + o + "\"";
    }

    /*
     * Throw an exception signalling a parse error detected
     * somehow other than by the parser itself.
     */
    public void error (int pos, String message)
    {
       // Appends the expression, with a caret under the reported position, before delegating, so
       // the exception message spans two or three lines.
       error (message + '\n' + highlightedQueryExpression (pos));
    }

    public void error (int[] positions, String message)
    {
       error (message + '\n' + highlightedQueryExpression (positions));
    }

    /**
     * Always throws, so callers can treat a call as not returning. Index trees raise
     * IndexException and other trees raise QueryParseException, which lets each kind of caller
     * catch its own type.
     */
    public void error (String message)
    {
        if (rootType == INDEX_TREE)
            throw new IndexException (message);
        else 
            throw new QueryParseException (message);
    }

    public boolean isIntegralType (Class c)
    {
        // Compares by identity against the primitive class objects, so wrapper classes such as
        // Integer never count. char is integral here and boolean is not.
        return (c ==  byte.class ||
                c ==  char.class ||
                c ==  short.class ||
                c ==  int.class ||
                c == long.class);
    }

    public boolean isFloatingPointType (Class c)
    {
        return (c ==  float.class ||
                c == double.class );
    }

    public boolean isNumericType (Class c)
    {
        // Numeric means integral or floating-point, which excludes boolean, String and every
        // reference type.
        return (isIntegralType (c) || isFloatingPointType (c));
    }

    public void notSupported (String feature)
    {
        // Unlike error(), this and operatorNotSupported() always raise QueryParseException, even
        // while an index tree is being built.
        throw new QueryParseException ("Not supported: " + feature);
    }

    public void operatorNotSupported (int pos, String operatorKind, String operatorImage)
    {
        throw new QueryParseException
            ("The " + operatorKind + " operator (" + operatorImage + 
             ") is not supported in query expressions." + '\n' +
             highlightedQueryExpression (pos));
    }

    /*
     *  Run-time error for not-quite-implemented things.
     */
    public void TBD  (String whatToDo)
    {
       // Throws a plain RuntimeException, so code that catches QueryParseException or
       // IndexException does not intercept it.
       throw new RuntimeException ("TBD: " + whatToDo);
    }


    // ===== Utility debugging method =====
    public String highlightedQueryExpression (int pos)
    {
        StringBuffer b; 

        // The capacity is only an estimate of the final length; StringBuffer grows if it is
        // exceeded.
        b = new StringBuffer (queryExpression.length() + pos + 2);
        b.append (queryExpression);
        if (pos != UNKNOWN_POS) {
            b.append ('\n');
            // Positions count from 1: pos - 1 dots put the caret under the pos-th character. For
            // "a < b" and pos 3, the marker line is "..^", which points at the '<'.
            for (int i = 0; i < (pos-1); i++)  b.append ('.');
            b.append ('^');
        }
        return b.toString ();
    }  


	public String highlightedQueryExpression (int[] posArray)
	{
        StringBuffer b; 

        // The capacity is taken from the last position plus 2. A trailing UNKNOWN_POS just gives a
        // small starting capacity.
        b = new StringBuffer (posArray[posArray.length-1] + 2);
		for (int i = 0; i < posArray.length; i++) {
			if (posArray[i] != UNKNOWN_POS) {
                // Pads from wherever the marker line already ends, so ascending positions {3, 7}
                // give "..^...^". A position whose column has already been reached gets its caret
                // right after the previous one.
                for (int j = b.length(); j < (posArray[i]-1); j++)  b.append ('.');
				b.append ('^');
			}
		}

		// return either the highlighted expression or the expression by itself
		if (b.length() != 0) {

			// When every position is UNKNOWN_POS the marker line stays empty, and the expression
			// is returned without a second line.
			return queryExpression + "\n" + b.toString ();
		} else {
			  
			return queryExpression;
		}
	}  


    // ===== Class lookup for the parse tree =====

    // Uses elementType to establish the defaulting context.
    Class classForNameDefaultingPackage (String partialClassName)
    {
        Class c;

        // A dotted name is looked up only as written. No package defaulting or java.lang fallback
        // is tried for it, and a miss gives null.
        if (partialClassName.indexOf('.') != -1) {   // qualified name: use as is

            try {
                c = com.zenvenix.imp.Utilities.findClass (partialClassName);
                return c;
            } catch (ClassNotFoundException e) { ; }

        } else {  // see if in same package as type being selected from or in java.lang

            try {   // defaulting package is the same as for elementType
                // Unqualified names try the element type's package first, then java.lang. With
                // element type a.b.Person, the name Address is tried as a.b.Address and then as
                // java.lang.Address. An element type in the default package gives an empty prefix.
                String typeName = elementType.getName ();
                int lastDot = typeName.lastIndexOf ('.');
                String pkgName = (lastDot == -1) ? "" : typeName.substring (0, lastDot+1);
                c = com.zenvenix.imp.Utilities.findClass (pkgName + partialClassName);
                return c;
            } catch (ClassNotFoundException e) { ; }

            try {   // try java.lang
	        c = com.zenvenix.imp.Utilities.findClass ("java.lang." + partialClassName);
                return c;
            } catch (ClassNotFoundException e) { ; }  
        }
        // null means not found; each caller decides whether that is an error.
        return null;
    }


    // ===== Casting =====

    /*
     *  Returns true if an expression of static class t1 
     *  can be cast to type t2, otherwise false.
     *  If one of the types is "null", this corresponds to the expression
     *  "null", and the result will depend on the type of the other argument.
     */
    boolean canCast (Class t1, Class t2)
    {
        // A null class stands for the null literal. It counts as primitive in the flags below, but
        // the explicit t1 != null test keeps it out of the primitive branch.
        boolean result = false;
        boolean t1_isPrim = (t1 == null) ? true : t1.isPrimitive ();
        boolean t2_isPrim = (t2 == null) ? true : t2.isPrimitive ();
        boolean t1_isIntf = (t1 == null) ? false : t1.isInterface ();
        boolean t2_isIntf = (t2 == null) ? false : t2.isInterface ();
        boolean t1_isArr = (t1 == null) ? false : t1.isArray ();
        boolean t2_isArr = (t2 == null) ? false : t2.isArray ();

        // "Ref" here means a plain class: neither primitive, interface nor array. An array type on
        // either side therefore matches no branch below, and the cast is refused.
        boolean t1_isRef  =  !t1_isPrim  &&  !t1_isIntf  &&  !t1_isArr;
        boolean t2_isRef  =  !t2_isPrim  &&  !t2_isIntf  &&  !t2_isArr;

        // Primitive casts pass between any two non-boolean types and from boolean to boolean,
        // never between boolean and another type, and never from void. For example, double to byte
        // passes and int to boolean fails.
        if (t1_isPrim && (t1 != null) && t2_isPrim) {      // primitive conversion
            if ( (t1 == boolean.class) == (t2 == boolean.class) && (t1 != void.class))
                result = true;
        } else if (t1 == null && (t2_isRef || t2_isIntf)) {      
            // The null literal casts to any class or interface, but not to a primitive or an
            // array.
            result = true;
        } else if (t1_isRef)  {                      // class to class or interface

            // A cast between two classes needs them to be related by inheritance in either
            // direction. Object to String and String to Object both pass; String to Integer fails.
            if (t2_isRef &&
                    (t2.isAssignableFrom (t1) || t1.isAssignableFrom (t2)))  
                result = true;
            else if (t2_isIntf) {
                // A non-final class could have a subclass that implements any interface, so the
                // cast is allowed. A final class must list the interface itself; String to
                // Comparable passes through that check.
                result = (t1.getModifiers() & java.lang.reflect.Modifier.FINAL) == 0;
                if (!result)
                    result = oneImplementsTheOther (t1, t2);
            }
        } else if (t1_isIntf) {                      // interface to class or interface

            // An interface-to-class cast uses the rule above with the roles swapped. A cast
            // between two interfaces is always allowed, and a cast from an interface to an array
            // or primitive is refused.
            if (t2_isRef) {
                result = (t2.getModifiers() & java.lang.reflect.Modifier.FINAL) == 0;
                if (!result)
                    result = oneImplementsTheOther (t2, t1);
            } else if (t2_isIntf)
                result = true;
        }
        return result;
    }
    
    // Returns true if ``class1'' directly implements the interface ``intf1''.
    private boolean oneImplementsTheOther  (Class class1, Class intf1)
    {
        // Only the interfaces named in class1's own declaration are checked. Interfaces inherited
        // from superclasses, or extended by the listed ones, are not found, so a final class whose
        // superclass implements intf1 gives false.
        Class []intfSet;
        boolean found = false;

        intfSet = class1.getInterfaces();

        for (int i = 0; i < intfSet.length  &&  !found; i++) {
            if (intfSet[i].equals(intf1))
                found = true;
        }
        return found;
    }


    // ===== inner classes =====

    /*
     * Abstract base class for all nodes of the parse tree.
     */
    public abstract class Expr extends PrintableNode
    {
        /**
         * Positions use the convention of highlightedQueryExpression(), counting from 1.
         * UNKNOWN_POS suppresses the caret line in messages.
         */
        public int pos = UNKNOWN_POS;  // token position in original expression text

        /**
         * True when the value cannot differ between elements of the collection. The planners use
         * the invariant side of a comparison as the value to look up in an index.
         */
        abstract boolean        isInvariant ();
        public abstract Class   getResultType ();

        //
        // Return a collection evaluation tree for this boolean expression
        // that is optimized for execution.  Fails for nodes that do not
        // support it.
        //
        QueryEvalNode   collOpt ()
        {
            // A node kind without an override cannot serve as a collection predicate, so this
            // throws and the return statement is never reached.
            badCollOptCall ();
            return null;
        }
        
        // Throw an exception signalling that collOpt() was invoked incorrectly.
        void badCollOptCall ()
        {
            // The message names the node class and its result type, for example an Arithmetic node
            // of type int, which shows where the wrong call came from.
            throw new FatalInternalException ("Query expression: " + 
                QPT.quote(queryExpression) + 
                " collOpt() invoked on a " + this.getClass().getName() + 
                " node with result type:" + getResultType());
        }
        
        //
        // Return an expression for !this or if "negate == false", 
        // this with all "!" operators folded in.  Fails for nodes
        // that do not support it.
        //
        Expr   notOpt (boolean negate)
        {
            // A node with nothing to negate cannot fold a '!', so this default throws and the
            // return is never reached.
            badNotOptCall ();
            return null;
        }
        
        // Throw an exception signalling that notOpt() was invoked incorrectly.
        void badNotOptCall ()
        {
            throw new FatalInternalException ("Query expression: " + 
                QPT.quote(queryExpression) + 
                " notOpt() invoked on a " + this.getClass().getName() + 
                " node with result type:" + getResultType());
        }
        
        //
        // Returns an IndexDescriptor object describing an index that can be used to
        // compute the value of this expression or null if no index will help.
        //
        IndexDescriptor getIndex (boolean needsOrder)
        {
            // Default for nodes that cannot be found through an index. Only member selects, and
            // casts over them, can return anything else.
            return null;
        }

        // Returns the class of the instance on which the expression occurs.
        public Class getThisClass ()
        {
            // Only member selects answer this; every other node reports no instance class.
            return null;
        }

        // 
        //  Code generation
        //  
        abstract Insn getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks);


        public QPT qpt()
        {
            // Gives code that holds a node access to the enclosing instance;
            // MemberSelect.getIndex() calls qpt().findIndex() this way.
            return QPT.this;
        }

        /* 
         * Create a new Expr located at ``pos'' in the query expression.  
         * Use pos = UNKNOWN_POS when the position is not known.
         */
        Expr (int pos) 
        {
            // The position is fixed at construction. Casts and folded literals built from this
            // node copy it for their own messages.
            this.pos = pos;
        }

        /**
         * Returns either this node, with its operands folded in place, or a replacement such as a
         * Literal, so callers must keep the returned value.
         */
        public abstract Expr getFoldedExpr();

        /**
        * Generates a (semi-) unique string that can be used to identify 
        * the object in printed output.
        **/
        String identityToString () 
        {
            // The class name plus the hex form of hashCode(), something like ...QPT$Literal@1f2a,
            // so separate nodes can be told apart in dumps.
            return this.getClass ().getName() +  
                   "@" + Integer.toString(hashCode(), 16);     
        }

        public String toString ()
        {
            // Calls isInvariant() and getResultType(), so it only works on nodes that implement
            // both without throwing.
            return
                "isInvariant=" + isInvariant() + 
                ", resultType=" + getResultType () + 
                ", pos=" + pos;
        }

        // ===== Internal methods used by the code generation of various kinds of Expr =====

        Insn branchToBoolean (Insn begin, 
                              int  branchOp,
                              boolean branchIsTrue)
        {
            // Generate the following code...
            //           branchOp hit
            //           iconst_(branchIsTrue?0:1)
            //           goto done
            // hit:      iconst_(branchIsTrue?1:0)
            // done:
            // 
            InsnTarget hit = new InsnTarget ();
            // When the branch is taken, branchIsTrue's value is left on the stack as 1 or 0;
            // otherwise the opposite value is left. With opc_if_icmplt and true, 2 < 5 pushes 1.
            // The appended done label is returned so callers can keep chaining.
            InsnTarget done = new InsnTarget ();

            return begin.append (Insn.create (branchOp, hit))
                        .append (Insn.create (branchIsTrue ? opc_iconst_0 : opc_iconst_1))
                        .append (Insn.create (opc_goto, done))
                        .append (hit)
                        .append (Insn.create (branchIsTrue ? opc_iconst_1 : opc_iconst_0))
                        .append (done);
        }
    }  // end of abstract class QPT.Expr 


    // ===== Abstract base class for unary expressions =====

    abstract class UnaryExpr extends Expr
    {
        /**
         * The single operand. Subclasses may replace it while folding or promoting, and member
         * selects set it to null for static members.
         */
        Expr op;

        UnaryExpr (int pos, Expr op) 
        {
            super (pos);
            this.op = op;
        }

        public String toString ()
        {
            return  "op=" + ((op==null)?"null":op.identityToString()) +
                    ", " +
                    super.toString ();
        }


    }  // end of abstract class QPT.UnaryExpr 


    // ===== Abstract base class for binary expressions =====

    abstract class BinaryExpr extends Expr
    {
        /**
         * One of the byte operator codes above, fixed at construction. Negation therefore builds a
         * new node with the complementary code instead of changing this one.
         */
        final byte genericOp;

        /**
         * convert() may replace the operands with Cast wrappers and folding may replace them with
         * new nodes, so do not hold on to them across either step.
         */
        Expr op1;  
        Expr op2;  

        // Type in which the operation is performed; set by subclass constructors.
        Class operationType;   

        BinaryExpr (int pos, byte genericOp, Expr op1, Expr op2) 
        {
            super (pos);
            this.genericOp = genericOp;
            this.op1 = op1;
            this.op2 = op2;
        }

        // Callback
        abstract String operatorImage ();

        /* 
         * Apply binary numeric promotion to ``op1'' and ``op2''.
         * @return result type of given operator combination
         */
        Class doBinaryNumericPromotions ()
        {
            // Follows Java binary numeric promotion: the widest of double, float and long wins,
            // and otherwise both sides go to int. short + long casts the short operand to long and
            // returns long; byte & char casts both to int.
            Class t1 = op1.getResultType();
            Class t2 = op2.getResultType();

            if (t1 == double.class)
                 return convert (double.class, op2);
            else if (t2 == double.class)
                 return convert (double.class, op1);
            else if (t1 == float.class)
                 return convert (float.class, op2);
            else if (t2 == float.class)
                 return convert (float.class, op1);
            else if (t1 == long.class)
                 return convert (long.class, op2);
            else if (t2 == long.class)
                 return convert (long.class, op1);
            else {
                // In the int case both operands go through convert(), which leaves an int operand
                // as it is, so only byte, short or char operands get a Cast.
                convert (int.class, op1);
                convert (int.class, op2);
                return int.class;
            }
        }

        Class  convert (Class t, Expr e)
        {
            // An operand already of type t gets no Cast, which keeps promoted trees free of
            // redundant conversions.
            if (e.getResultType() == t) return t;

            // The Cast constructor checks castability, so a boolean or String operand reaching
            // this point throws through error().
            Cast c = new Cast (e.pos, t, e); 
            // The slot is chosen by identity: if e is not op1, the cast goes into op2.
            if (e == op1) 
               op1 = c;
            else
               op2 = c;
            return t;
        }


        // A binary expression is invariant iff both operands are.
        boolean  isInvariant () 
        {
            return op1.isInvariant() && op2.isInvariant();
        }


        public String toString ()
        {
            return  identityToString () +
                    ": operator=" + operatorImage() +
                    ", op1=" + op1.identityToString() +
                    ", op2=" + op2.identityToString() +
                    ", operationType=" + operationType +
                    ", " +
                    super.toString ();
        }
 
        String toPrintString () 
        {
            return "{"   +
                   op1.toPrintString() +
                   " " + operatorImage() + " " +
                   op2.toPrintString() +
                   "}";
        }

        void print (PrintWriter out, int level) 
        {
            // Uses one line when the indented text fits in 80 characters. Otherwise it opens a
            // brace block, prints each operand one level deeper, and puts the operator between
            // them.
            String single = indentedString (level, toPrintString ());
            if (single.length() <= 80) 
                out.println (single);
            else {
                out.println (indentedString (level, "{"));
                op1.print (out, level+1);
                out.println (indentedString (level, operatorImage()));
                op2.print (out, level+1);
                out.println (indentedString (level, "}"));
            }
        }

		/**
		 * @return true if their types are mutually exclusive (i.e. no values could 
		 *    exist that have both type t1 and t2)
		 */
        boolean typesMismatched (Class t1, Class t2)
		{
			// void mismatches everything, even void itself, because this test comes before the
			// equality test.
			if (t1 == void.class || t2 == void.class) {
				return true;  
			} else if (t1 == t2) {
				return false; 
			} else if (t1 == boolean.class || t2 == boolean.class) {
				// boolean only matches boolean; pairing it with any other type, including the null
				// literal, is a mismatch.
				return true;
			} else if (t1 == null) { 
				// The null literal fits any reference type but no primitive.
				return t2.isPrimitive();
			} else if (t2 == null)  {
				return t1.isPrimitive();
			} else if (t1.isPrimitive ()) {
				// A primitive only matches another primitive. Wrappers count as references, so int
				// against Integer mismatches, while int against double is accepted.
				return !t2.isPrimitive();
			} else if (t2.isPrimitive ()) {
				// Here t1 is a reference and t2 a primitive, since every primitive t1 has already
				// returned above.
				return true;
			} else {
				// At this point both are reference type (class or interface) 
				return (!t1.isAssignableFrom(t2) && !t2.isAssignableFrom(t1));
			}
		}
    }  
    // end of abstract class QPT.BinaryExpr 

    // ===== Abstract base class for n-ary expressions =====

    abstract class NaryExpr extends Expr
    {
        /**
         * Copied from the parser's vector in order. Folding and code generation visit them left to
         * right, and ConditionalAndOr may replace the whole array.
         */
        Expr ops[];

        NaryExpr (int pos, Vector operandVector) 
        {
            super (pos);
            // An empty vector gives an empty array, but toString() and toPrintString() read
            // ops[0], so both need at least one operand.
            ops = new Expr[operandVector.size ()];
            for (int i = 0; i < ops.length; i++)
                ops[i] = (Expr)operandVector.elementAt (i);
        }

        // Callback
        abstract String operatorImage ();

        // An n-ary expression is invariant iff all operands are.
        boolean  isInvariant () 
        {
            for (int i = 0; i < ops.length; i++)
                if (!ops[i].isInvariant())
                    return false;
            return true;
        }


        public String toString ()
        {
            StringBuffer b; 

            b =  new StringBuffer (
                     identityToString () +
                     ": operator=" + operatorImage() +
                     ", " +
                     "ops={"+ops[0].identityToString());

            for (int i = 1; i < ops.length; i++)
                b.append (", " + ops[i].identityToString());

            b.append ("}");
            b.append (", ");
            b.append (super.toString ());
            return b.toString ();
        }

        String toPrintString () 
        {
            String s = "{" + ops[0].toPrintString();
            for (int i = 1; i < ops.length; i++)
                s = s + " " + operatorImage() + " " + 
                        ops[i].toPrintString();
            s = s + "}";
            return s;
        }

        void print (PrintWriter out, int level) 
        {
            // Same 80-character rule as BinaryExpr.print(), with the operator printed again
            // between each pair of operands.
            String single = indentedString (level, toPrintString ());
            if (single.length() <= 80) 
                out.println (single);
            else {
                out.println (indentedString (level, "{"));
                ops[0].print (out, level+1);
                for (int i = 1; i < ops.length; i++) {
                    out.println (indentedString (level, operatorImage()));
                    ops[i].print (out, level+1);
                }
                out.println (indentedString (level, "}"));
            }
        }
    }  
    // end of abstract class QPT.NaryExpr 


    public class Literal extends Expr
    {
        // Object is one of: {null, String, Class, Boolean, Byte, 
        //    Character, Short, Integer, Long, Float, Double}
        Object value;  
        
        /* 
         * Create a literal whose type and value is determined by 
         * the type of ``value''.
         */
        public Literal (int pos, Object value) 
        {
            // The literal's type follows from its value: an Integer value makes an int literal,
            // and null makes the untyped null literal.
            super (pos);
            this.value = value;
        }

        boolean booleanValue ()
        {
            // Only Boolean values convert; any other value throws FatalInternalException instead
            // of being coerced.
            if (value instanceof Boolean)
                 return ((Boolean)value).booleanValue();
            else
                 throw new FatalInternalException ("Bad type: " + getResultType());
                 
        }

        /**
         * Narrows wider values by Java cast rules: a Long 4294967297 gives 1 and a Double 3.9
         * gives 3. Strings, Booleans, Classes and null throw.
         */
        int intValue ()
        {
            if (value instanceof Byte)
                 return (int)((Byte)value).byteValue();
            else if (value instanceof Character)
                 return (int)(((Character)value).charValue());
            else if (value instanceof Short)
                 return (int)((Short)value).shortValue();
            else if (value instanceof Integer)
                 return ((Integer)value).intValue();
            else if (value instanceof Long)
                 return (int)((Long)value).longValue();
            else if (value instanceof Float)
                 return (int)((Float)value).floatValue();
            else if (value instanceof Double)
                 return (int)((Double)value).doubleValue();
            else
                 throw new FatalInternalException ("Bad type: " + getResultType());
        }

        /**
         * Long, Float and Double convert directly. Everything else goes through intValue(), which
         * handles the narrower integral types and throws for non-numbers.
         */
        long longValue () 
        {
            if (value instanceof Long)
                 return ((Long)value).longValue();
            else if (value instanceof Float)
                 return (long)((Float)value).floatValue();
            else if (value instanceof Double)
                 return (long)((Double)value).doubleValue();
            else
                 return intValue ();
        }
           
        /**
         * Same dispatch as longValue(): values of the int family go through intValue() and are
         * then widened.
         */
        float floatValue ()
        {
            if (value instanceof Long)
                 return (float)(((Long)value).longValue());
            else if (value instanceof Float)
                 return ((Float)value).floatValue();
            else if (value instanceof Double)
                 return (float)(((Double)value).doubleValue());
            else 
                 return (float)intValue ();
        }

        /**
         * A char 'A' arrives here through intValue() and becomes 65.0.
         */
        double doubleValue ()
        {
            if (value instanceof Long)
                 return (double)(((Long)value).longValue());
            else if (value instanceof Float)
                 return (double)(((Float)value).floatValue());
            else if (value instanceof Double)
                 return ((Double)value).doubleValue();
            else
                 return (double)intValue ();
        }

        /**
         * Returns null for the null literal so string comparisons can treat it as a missing value;
         * any non-String value throws.
         */
        String stringValue ()
        {
            if (value instanceof String)
                 return (String)value;
            else if (value == null)
                 return null;

            throw new FatalInternalException ("Bad type: " + getResultType ());
        } 

        /**
         * Renders an argument as it appears inside an index path: 'x' for a char, "ab" with quotes
         * for a String, 3 for an int. This text becomes part of the path that findIndex() compares
         * with each descriptor's pathString().
         */
        String indexStringValue ()
        {
            if ((value instanceof String) || getResultType().isPrimitive ()) {
                if (value instanceof Character)
                    return "'" + value.toString() + "'";
                else if (value instanceof String)
                    return "\"" + value.toString() + "\"";
                else
                    return value.toString ();
           }

            throw new FatalInternalException ("Bad type: " + getResultType ());
        }  

        // A literal is always invariant.
        final boolean  isInvariant () 
        {
            return true;
        }


        public Class getResultType ()
        {
            // Maps each wrapper to its primitive class. A Class value is its own type, and null
            // maps to null, which the type checks use as the marker for the null literal.
            if (value == null)
                return null;
            else if (value instanceof String)
                 return java.lang.String.class;
            else if (value instanceof Class)
                 return (Class)value;
            else if (value instanceof Boolean)
                 return boolean.class;
            else if (value instanceof Byte)
                 return byte.class;
            else if (value instanceof Character)
                 return char.class;
            else if (value instanceof Short)
                 return short.class;
            else if (value instanceof Integer)
                 return int.class;
            else if (value instanceof Long)
                 return long.class;
            else if (value instanceof Float)
                 return float.class;
            else if (value instanceof Double)
                 return double.class;
            else 
                 throw new FatalInternalException ("Bad type: " + value);
        }

        public Expr getFoldedExpr()
        {
            return this;  // no folding needed
        }

        public QueryEvalNode   collOpt ()
        {
            // A non-Boolean literal throws here. true selects the whole collection; false keeps a
            // filter whose predicate is the literal false.
            if (!(value instanceof Boolean)) super.collOpt();
            return booleanValue () ?  
                       (QueryEvalNode)(new CollectionEvalNode()) :
                       (QueryEvalNode)(new FilterEvalNode(new CollectionEvalNode(), 
                                                          new Literal(pos, new Boolean(false))));
        }

        Expr   notOpt (boolean negate)
        {
            // Negating a Boolean literal builds a new literal with the opposite value at the same
            // position; the original is not changed.
            if (!(value instanceof Boolean)) badNotOptCall ();
            return negate ? 
                      (Expr)(new Literal(pos, new Boolean(!booleanValue()))) :
                      (Expr)(this);
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            // The null literal pushes a null reference and needs no constant-pool entry.
            if (value == null)
                 return begin.append (Insn.create (opc_aconst_null));
            ConstantPool pool = c.pool();

            if (value instanceof String) {
                return begin.append (Insn.create (opc_ldc, pool.addString ((String)value)));
            } else if (value instanceof java.lang.Class) {
                // A Class literal goes into the constant pool as a class entry under its VM name,
                // so ldc loads the Class object itself.
                return begin.append (Insn.create (opc_ldc, pool.addClass (Utilities.getClassVMName((Class)value))));
            } else {
                // float, double and long have their own constant helpers. The other primitives are
                // pushed as int values, because the JVM stack holds boolean, byte, char and short
                // as int.
                Class t = getResultType();
                if (t == float.class) 
                    return begin.append (InsnUtils.floatConstant (((Float)value).floatValue(), pool));
                else if (t == double.class) 
                    return begin.append (InsnUtils.doubleConstant ((((Double)value).doubleValue()), pool));
                else if (t == long.class) 
                    return begin.append (InsnUtils.longConstant (((Long)value).longValue(), pool));
                else {  // includes boolean and int
                    int v = 0;

                    // A boolean becomes 1 or 0, which matches what branchToBoolean() and the
                    // logical operators produce.
                    if (t == boolean.class) 
                       v = ((Boolean)value).booleanValue() ? 1 : 0;
                    else if (t == byte.class) 
                       v = ((Byte)value).byteValue();
                    else if (t == char.class) 
                       v = ((Character)value).charValue();
                    else if (t == short.class) 
                       v = ((Short)value).shortValue();
                    else if (t == int.class) 
                       v = ((Integer)value).intValue();
                    else
                       error ("Can't have a literal value of type " + t);   
                   // error() always throws, so v is only pushed for the types handled above.
                   return begin.append (InsnUtils.integerConstant (v, pool));
                }
            }
        }

        String decoratedValueString ()
        {
            // Marks each type in printed trees: 5L for a long, 2.5F for a float, byte 7 for a
            // byte. A dump therefore shows which type each folded literal ended up with.
            if (value == null)
                return "null";
            else if (value instanceof String)
                return quote (value.toString ());
            else if (value instanceof Class)
                return "Class " + ((Class)value).getName ();
            else if (value instanceof Boolean)
                return "boolean " + value.toString ();
            else if (value instanceof Byte)
                return "byte " + value.toString ();
            else if (value instanceof Character)
                return "'" + value.toString () + "'";
            else if (value instanceof Short)
                return "short " + value.toString ();
            else if (value instanceof Integer)
                return value.toString ();
            else if (value instanceof Long)
                return value.toString() + "L";
            else if (value instanceof Float)
                return value.toString() + "F";
            else if (value instanceof Double)
                return value.toString() + "D";
            else 
                 throw new FatalInternalException ("Bad type: " + value);
        }


        public String toString ()
        {
            return  identityToString () +
                    ": value=" + decoratedValueString () +
                    ", " +
                    super.toString ();
        }
 
        String toPrintString () 
        {
            return "{" + decoratedValueString() + "}";
        }

        void print (PrintWriter out, int level) 
        {
            out.println (indentedString (level, "") + toPrintString ());
        }

    }  // end of class QPT.Literal


    /**
     * Stands for the element being tested, which the generated method holds in local variable 1.
     */
    public class ThisRef extends QPT.VariableRef
    {
        public ThisRef (int pos)
        { 
            super (pos); 
        }

        public Expr getFoldedExpr()
        {
            return this;  // no folding needed
        }

        final boolean  isInvariant () 
        {
            // Refers to the current element, so it is never invariant; any expression that depends
            // on it can differ across the collection.
            return false;
        }


        // Return ``elementType'' because a reference to the persistent
        // instance being tested is pushed on the stack.
        public Class getResultType ()
        {
            return elementType;
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            // The generated evaluation method keeps the element under test in local 1, and its own
            // instance, whose fields hold the free variables, in local 0.
            return begin.append (Insn.create (opc_aload_1));
        }

        public String toString ()
        {
            return  identityToString () +
                    ": " +
                    super.toString ();
        }
 
        public String toPrintString () 
        {
            return "{this}";
        }

        void print (PrintWriter out, int level) 
        {
            out.println (indentedString (level, toPrintString ()));
        }

        public String getIndexString() {
            // "this" begins every index path that Name builds; MemberSelect.setIndexString()
            // strips the "this." prefix again.
            return "this";
        }
    }

    public class SuperRef extends QPT.VariableRef
    {
        public SuperRef (int pos)
        { 
            super (pos); 
        }

        public Expr getFoldedExpr()
        {
            return this;  // no folding needed
        }

        final boolean  isInvariant () 
        {
            return false;
        }


        // Return the superclass of ``elementType''; the instance being tested
        // is pushed on the stack.
        public Class getResultType ()
        {
            // Members are looked up in the superclass, but the value pushed is still the element
            // itself; MethodSelect emits invokespecial when its receiver is this node.
            return elementType.getSuperclass();
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            return begin.append (Insn.create (opc_aload_1));
        }

        public String toString ()
        {
            return  identityToString () +
                    ": " +
                    super.toString ();
        }
 
        String toPrintString () 
        {
            return "{super}";
        }

        void print (PrintWriter out, int level) 
        {
            out.println (indentedString (level, toPrintString ()));
        }

        public String getIndexString() {
            // Same path root as ThisRef, so super.x and x get the same index path.
            return "this";
        }
    }

    public class DeclaringThisRef extends QPT.VariableRef
    {
        /**
         * Class named in a qualified this expression, printed as Name.this. It has no index path,
         * and folding or code generation throws through TBD().
         */
        Class declaringClass;

        public DeclaringThisRef (int pos, Class declaringClass)
        { 
            super (pos); 
            this.declaringClass = declaringClass;
        }

        public Expr getFoldedExpr()
        {
            TBD ("DeclaringThisRef.getFoldedExpr");
            return null;
        }

        final boolean  isInvariant () 
        {
            return false;
        }


        // Return declaringClass
        public Class getResultType ()
        {
            return declaringClass;
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            TBD ("DeclaringThisRef.getInstructions not supported");
            return null;
        }

        public String toString ()
        {
            return  identityToString () +
                    ": declaringClass=" + declaringClass +
                    ", " +
                    super.toString ();
        }
 
        public String toPrintString () 
        {
            return "{" + declaringClass.getName() + ".this}";
        }

        void print (PrintWriter out, int level) 
        {
            out.println (indentedString (level, toPrintString ()));
        }

        public String getIndexString() {
            return null;
        }
    }


    // ===== Abstract base class for all node types involving variables =====

    abstract class VariableRef extends Expr implements Lvalue
    {
        VariableRef (int pos)  
        { 
            super (pos); 
        }

        // Only MemberSelect nodes carry an index string.
        public void setIndexString  (String g)
        {
            // Reaching this is an internal error. ThisRef and SuperRef return fixed strings from
            // getIndexString() instead of storing one.
            throw new FatalInternalException ("setIndexString(): invoked on a VariableRef");
        }

        // Return null in the default case (rather than throwing an exception).
        public IndexDescriptor getIndex (boolean needsOrder)
        {
            // A variable alone never matches an index; indexes are found through the member
            // selects built on top of it.
            return null;
        }
    } 


    public class FreeVariableRef extends QPT.VariableRef
    {
        /**
         * The variable's name, which is also the name of the generated class's field that
         * getInstructions() reads.
         */
        final String name;
        final Class type;

        public FreeVariableRef (String name, Class type) 
        {
            // A reference built without a source position reports errors without a caret line.
            super (UNKNOWN_POS);
            this.name = name;
            this.type = type;
        }

        public FreeVariableRef (int pos, String name, Class type) 
        {
            super (pos);
            this.name = name;
            this.type = type;
        }

        // constant -- no optimization needed 
        public Expr getFoldedExpr()
        {
            return this;
        }
        
        // free variables are always invariant 
        final boolean  isInvariant () 
        {
            return true;
        }

        public Class getResultType ()
        {
            return type;
        }

        public QueryEvalNode   collOpt ()
        {
            // Reads the variable's class from freeVariables by name. Only a boolean variable can
            // stand alone as a predicate, and it is kept as a filter over the whole collection.
            Class freeVariableClass = (Class)freeVariables.get(name);
            if (freeVariableClass != boolean.class) badCollOptCall ();
            return new FilterEvalNode (new CollectionEvalNode(), this);
        }

        Expr   notOpt (boolean negate)
        {
            // Negation wraps the reference in a logical-complement Unary, since a variable cannot
            // absorb the '!' itself.
            return negate ? 
                (Expr)(new Unary(pos, LOGICAL_COMPLEMENT, this)) : 
                (Expr)this;
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            ConstantPool pool = c.pool();
            // Reads the variable from a field of the generated class named after it and typed by
            // its declared type, so that class needs one such field for each free variable used.
            return begin.append (Insn.create (opc_aload_0)) 
               .append (Insn.create (opc_getfield, 
                                     pool.addFieldRef (c.className().asString(), 
                                                       name, 
                                                       Utilities.getClassSignature (type))));
        }

        public String toString ()
        {
            return  identityToString () +
                    ": type=" + type +
                    ", name=" + name +
                    ", " +
                    super.toString ();
        }
 
        String toPrintString () 
        {
            return "{Free Variable: " + type.getName() + " " + name + "}";
        }

        void print (PrintWriter out, int level) 
        {
            out.println (indentedString (level, toPrintString ()));
        }

        public String getIndexString() {
            // Free variables are not part of the element, so paths that start with one get no
            // index string and cannot use an index.
            return null;
        }
    }

    

    /*
     * A dotted name built by the parser.  It is normally resolved into a
     * FieldSelect, a MethodSelect or a class.
     */
    public class Name extends Expr 
    {
        // Lvalue found when initial Name sequence could be interpreted to be Lvalue.
        Lvalue root; 

        // Parser accumulates members in this Vector.
        Vector members;

        /**
         * Continues a path from an already resolved Lvalue and takes its position; a null
         * memberName leaves the member list empty.
         */
        public Name (Lvalue root, String memberName) 
        {
            super (root != null ? ((Expr)root).pos : UNKNOWN_POS);
            members = new Vector (5);
            this.root = root;
            if (memberName != null)
               members.addElement (memberName);
        }

        /**
         * Starts a path from a bare identifier. root stays null until a resolve method decides
         * whether the name is an element field, a free variable or the start of a class name.
         */
        public Name (int pos, String memberName) 
        {
            super (pos);
            members = new Vector (5);
            members.addElement (memberName);
        }

        /**
         * Returns this so the parser can chain selections; new Name(pos, "a").select("b") collects
         * [a, b].
         */
        public Name select (String memberName)
        {
            members.addElement (memberName);
            return this;
        }

        public Expr getFoldedExpr()
        {
            // Names are resolved into fields, methods or classes before folding, so reaching any
            // of these throwing methods means a Name was left unresolved.
            throw new FatalInternalException ("Name.getFoldedExpr() was called");
        }

        /* 
         * Searches the leading entries of ``members'' (all but the last)
         * for the shortest prefix that names a class, using the package
         * defaulting rules of classForNameDefaultingPackage().
         *
         * When ``require'' is true, an error is reported if no class is
         * found or if the class name is the last member.
         *
         * WARNING: removes the entries making up the class name from
         * the ``members'' vector when a class is found.
         * 
         * @return the class found, or null if none found and require==false
         */                                            
        private Class extractMemberPrefixClass (boolean require) 
        {
            // Tries prefixes of growing length and stops at the first class. For [java, util,
            // Vector, x] it tries java, java.util, then java.util.Vector; it stops with i = 2,
            // removes the first three entries and leaves [x]. The last entry is never tried,
            // because it must remain as a member.
            String prefix = null; 
            Class result = null;
            int i = 0;

            // extract prefix up to last name from members[]
            for (i =  0; i < members.size()-1;  i++) {   
                prefix = (prefix == null) ? 
                            (String)members.elementAt (i) :
                            prefix + "." + (String)members.elementAt (i);
                result = classForNameDefaultingPackage (prefix);
                if (result != null) break;
            }
            // When require is set and no class is found, the message names the longest prefix
            // tried, or the first name if there was only one member.
            if (require) { 
                if (result == null)
                    error ("the identifier " + 
                           quote (prefix == null ? members.elementAt(0) : prefix) + 
                            " could not be resolved to a public field, package or class name.");
                if (members.size() == i+1)
                    error ("Expected a field identifier, not the class identifier: " + prefix);
            }
            // Entries are removed from index i down to 0, so the remaining indexes stay valid
            // while deleting. Nothing is removed when no class was found.
            if (result != null)
                while (i >= 0) {
                    members.removeElementAt (i);
                    i--;
                }
            return result;
        }


        /* 
         * Side-effect: reconstructs QPT tree.
         */
        public Expr resolveToField ()
        {
            // The first identifier is tried, in order, as a free variable, as a public field of
            // the element type, and as the start of a class name. A free variable therefore hides
            // an element field with the same name.
            if (root == null) {
                String firstName = (String)members.firstElement(); 
                Class freeVarClass = (Class)freeVariables.get(firstName);

                if (freeVarClass == null) {
                    // The first field is not specified as a 
                    // variable, so it must be a member of ``elementType''  
                    // or a classname leading to one.
                    try {
                        // getField() sees public fields, including inherited ones. A non-public
                        // element field is instead tried as a class name, and the error from
                        // extractMemberPrefixClass() follows if that fails too.
                        elementType.getField (firstName);
                        // The first name stays in members here, so the loop below turns it into
                        // the first FieldSelect on the element.
                        root = new ThisRef (pos);
                    } catch (NoSuchFieldException e) {
                        Class prefixClass = extractMemberPrefixClass (true);
                        // With the class prefix removed, the next entry must be a static field of
                        // that class; [java, lang, Integer, MAX_VALUE] ends as a static
                        // FieldSelect on Integer. A non-static field throws through
                        // resolveField().
                        root = new FieldSelect (pos,  prefixClass, (String)members.firstElement ());
                        members.removeElementAt (0);
                    }
                    
                } else {    // name was found in freeVariables
                    root = new FreeVariableRef (pos, firstName, freeVarClass);
                    members.removeElementAt (0);
                }              
            }
            
            Lvalue l = root;
            // Each remaining member wraps the previous Lvalue, so a.b.c builds FieldSelect(c) over
            // FieldSelect(b) over FieldSelect(a). Each FieldSelect constructor resolves and
            // type-checks its field immediately.
            for (int i = 0; i < members.size(); i++)
                l = new FieldSelect (pos, l, (String)members.elementAt(i));
            
            // Only the outermost node gets an index string: the root path plus each member. With a
            // ThisRef root and members [address, city] it is this.address.city, stored as
            // address.city. Roots without a path, such as free variables and static fields, leave
            // it null.
            String origIndexString = root.getIndexString ();
            // Add the members, if beginning member type has been determined
            if (origIndexString != null) {
                String n = origIndexString;
                for (int i = 0; i < members.size(); i++)
                    n += "." + (String)members.elementAt(i);
                l.setIndexString (n);
            }
            return (Expr)l;
        }

        /*
         * Called when the final name in a Name is a method.
         * Side-effect: reconstructs QPT tree.
         */
        public MethodSelect resolveToMethod (Vector operandVector)
        {
            // A call without arguments may arrive with a null vector; an empty one is substituted
            // so that counting arguments and building the index string still work.
            if (operandVector == null)
                operandVector = new Vector ();
            String methodName = (String)members.lastElement ();
            
            // resolve what precedes the method name: "this", a class, or a field path
            if (root == null) { 
                // A single member is a method of the element itself, so isActive() resolves on
                // ThisRef.
                if (members.size() == 1) {
                    root = new ThisRef (pos);
                } else {
                    // Class lookup is optional here. For [a, b, m], if a.b names a class, only m
                    // remains and a static MethodSelect is returned at once, without an index
                    // string. If a names a class, b becomes a static field of it and m is called
                    // on that field.
                    Class prefixClass = extractMemberPrefixClass (false);
                    if (prefixClass != null) {
                        if (members.size() == 1) 
                            return new MethodSelect (pos, prefixClass, methodName, operandVector);
                        else {
                            root = new FieldSelect (pos,  prefixClass, (String)members.elementAt(0));
                            members.removeElementAt(0);
                        }
                    }
                }
            }
            // in all cases, the method name is stripped off 
            members.removeElementAt (members.size()-1);
            
            // Any members left between the root and the method name form a field path, which
            // resolveToField() resolves; that call also settles a root that is still null.
            if (members.size() != 0) {
                root = (Lvalue)resolveToField ();
            }
            // The MethodSelect constructor picks the overload and checks static versus instance
            // use against root.
            MethodSelect mSel = new MethodSelect (pos, root, methodName, operandVector);
            
            // make the MethodSelect inherit the index string of ``root'';
            // this only works if all arguments to the method are literals.
            String methodArgIndexString = getIndexArgsString (operandVector);
            // A path is inherited only when both parts exist. A root path name with literal-only
            // arguments gives name.length() or name.substring(1). A non-literal argument makes
            // getIndexArgsString() return null, and the call gets no index string.
            String rootString = root.getIndexString ();
            if ((methodArgIndexString != null) && (rootString != null)) {
                String fullIndexString = rootString + "." + methodName;
                if (fullIndexString != null)
                    mSel.setIndexString (fullIndexString + methodArgIndexString);
            }
            return mSel;
        }

        private String getIndexArgsString  (Vector operandVector)
        {
            String result = "";
            // No arguments gives (), so a parameterless method still adds a path segment such as
            // size().
            if (operandVector.size() == 0) 
                return "()";
            for (int j = 0; j < operandVector.size(); j++) {
                Expr e = (Expr)operandVector.elementAt(j);
                if (!(e instanceof Literal)) 
                    return null;
                result = result + "," + ((Literal)e).indexStringValue();
            }
            // The list is built with a leading comma that substring(1) drops: arguments 3 and "x"
            // give ,3,"x" and then (3,"x").
            return "(" + result.substring(1, result.length()) + ")";
        }
        
        // Find the class referred to by ``members'' and exit 
        // immediately on failure.
        public Class resolveToType()
        {
            Class c;
            // Joins every member into one dotted name and resolves it with package defaulting.
            // Unlike extractMemberPrefixClass(), it tries no prefixes and removes no members.
            String s = (String)members.elementAt(0);
            for (int i = 1; i < members.size(); i++) // collect up attempt to find class
                s += "." + (String)members.elementAt (i);
            
            c = classForNameDefaultingPackage (s); 
            if (c == null)
                error (pos, "Class not found: " + s);
            return c;
        }
        
        // ===== Expr method overrides =====
        
        boolean  isInvariant () 
        {
            throw new FatalInternalException ("Name.isInvariant() was called");
        }
        
        public Class getResultType ()
        {
            throw new FatalInternalException ("Name.getResultType() was called");
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            throw new FatalInternalException ("Name.getInstructions() was called");
        }
        
        public String toString ()
        {
            return  identityToString () +
                    ": members=" + members +
                    ", " +
                    super.toString ();
        }
        
        String toPrintString () 
        {
            throw new FatalInternalException ("Name.toPrintString() was called");
        }

        void print (PrintWriter out, int level) 
        {
            throw new FatalInternalException ("Name.print() was called");
        }
        
    }  // end of class QPT.Name
    
    
    
    // ===== FieldSelect node =====
    
    public class FieldSelect extends MemberSelect 
    {
        /**
         * Resolved by reflection at construction, so a constructed FieldSelect always refers to an
         * existing public field.
         */
        Field field;
        
        public Expr getFoldedExpr()
        {
            return this;  // no folding needed
        }

        private void  resolveField (String id)  
        {
            // Selecting from a primitive, such as count.x where count is an int, fails before any
            // reflection lookup.
            if (qualifyingClass.isPrimitive())
                error ("Attempt to select field " + QPT.quote(id) + 
                       " of the primitive type " + QPT.quote(qualifyingClass.toString()));

            try {
                // Class.getField() finds public fields declared in the class, its superclasses or
                // its interfaces. A missing or non-public field throws NoSuchFieldException, which
                // is reported below.
                field = qualifyingClass.getField (id);
                int m = field.getModifiers ();
                // A static field drops its receiver. A static field reached through the element is
                // compiled as getstatic, and the receiver expression is never evaluated.
                if (Modifier.isStatic(m))
                    op = null;
                else {
                    if (op == null)
                        error ("static reference to non-static field " + QPT.quote(id));
                }
		// Switching to the declaring class means an inherited field is referenced through the
		// class that declares it in the generated field ref, and toPrintString() shows that class.
		qualifyingClass = field.getDeclaringClass (); // use field's actual source class when code gen.'ing
            } catch (NoSuchFieldException e) {
                error ("field " + QPT.quote(qualifyingClass.toString () + '.' + id) + 
                       " does not exist or is not public");
            }  
        }

        public FieldSelect (int pos, Class qualifyingClass, String id)
        {
            super (pos, null, id);
            // Static form: there is no receiver expression, so resolving a non-static field here
            // is an error.
            this.qualifyingClass = qualifyingClass;
            resolveField (id);
        }

        public FieldSelect (int pos, Lvalue lval, String id)
        {
            super (pos, lval, id);
            // Instance form: the qualifying class starts as the static type of the receiver
            // expression.
            qualifyingClass = ((Expr)lval).getResultType ();
            resolveField (id);
        }
        
        // ===== Expr method overrides =====
        
        final boolean  isInvariant () 
        {
            // A static field reads the same value for every element, so it is invariant; otherwise
            // invariance follows the receiver.
            return op == null || op.isInvariant();
        }
        
        public Class getResultType ()
        {
            return field.getType ();
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            Class ft = field.getType ();
            String fieldSignature = Utilities.getClassSignature (ft);
            ConstantPool pool = c.pool();
            ConstFieldRef fr = pool.addFieldRef (Utilities.getClassVMName (qualifyingClass), 
                                                 field.getName(), 
                                                 fieldSignature);
            int mod = field.getModifiers ();

            // push instance on which field selected (not needed for static selection)
            if (!Modifier.isStatic(mod)) { 
                // The receiver's code comes first so the object is on the stack for getfield. The
                // null-check flag is passed down the receiver chain, so each step of a.b.c is
                // guarded.
                begin = op.getInstructions (begin, c, withNullPtrChecks);

                // a null instance makes the generated method return false
                if (withNullPtrChecks) {
                    InsnTarget nonNull = new InsnTarget ();
                    // dup keeps the receiver for getfield while ifnonnull consumes the copy. A
                    // null receiver returns 0, meaning false, from the whole generated method, so
                    // a.b == x is false, not an exception, for an element whose a is null.
                    begin = begin.append (Insn.create (opc_dup))
                                 .append (Insn.create (opc_ifnonnull, nonNull))
                                 .append (Insn.create (opc_iconst_0))
                                 .append (Insn.create (opc_ireturn))
                                 .append (nonNull);
                }

                // For persistent classes, a copy of the receiver is passed to a static fetch
                // method that takes an IPersistent and returns void. The call consumes that copy
                // and leaves the original for getfield.
                if (IPersistent.class.isAssignableFrom (qualifyingClass))
                   begin = begin.append (Insn.create (opc_dup))
                            .append (Insn.create (opc_invokestatic,
                                                  c.pool().addMethodRef ("com/zenvenix/ObjectStore", 
                                                              "fetch",
                                                              "(Lcom/zenvenix/IPersistent;)V")));

            }
            begin = begin.append (Insn.create (Modifier.isStatic(mod) ? opc_getstatic : opc_getfield, fr));
            return begin;
        }
        
        public String toString ()
        {
            return  identityToString () +
                    ": field=" + field +
                    ", qualifyingClass=" + qualifyingClass +
                    ", " +
                    super.toString ();
        }
        
        String toPrintString () 
        {
            String s = "{";
            // Static fields are labelled, and the receiver is shown only when it is something
            // other than the element itself.
            if ((field.getModifiers() & Modifier.STATIC) != 0)
                s = s + "static ";
            if ((op != null) && !(op instanceof QPT.ThisRef))
                s = s + op.toPrintString() + " . ";
            s = s + field.getType().getName() + " ";
            // The declaring class is printed only when its name differs from the element type's
            // name.
            if (!qualifyingClass.getName().equals(elementType.getName ()))
                s = s + qualifyingClass.getName() + ".";
            s = s + field.getName() + "}";
            return s;
        }

        void print (PrintWriter out, int level) 
        {
            String single = indentedString (level, toPrintString ());
            if (single.length() <= 80) 
                out.println (single);
            else {
                out.println (indentedString (level, "{"));
                if ((op != null) && !(op instanceof QPT.ThisRef)) {
                    op.print (out, level+1);
                    out.println (indentedString (level, "."));
                }
                out.print (indentedString (level+1, field.getType().getName() + " "));
                if (!qualifyingClass.getName().equals(elementType.getName ()))
                    out.print (qualifyingClass.getName() + ".");
                out.println (field.getName());
                out.println (indentedString (level, "}"));
            }
        }

    }  // end of class QPT.FieldSelect



    // ===== MethodSelect nodes =====
    
    public class MethodSelect extends MemberSelect 
    {
        /**
         * methodName is the name as written, kept for messages; method is the resolved reflection
         * object.
         */
        String methodName;
        Method method;
        Expr actualArguments[];
        
        public MethodSelect  (int pos, Lvalue lval, String id, Vector operandVector)
        {
            super (pos, lval, id);
            qualifyingClass = ((Expr)lval).getResultType ();
            methodName = id;
            // Arguments must be stored before resolveMethod(), which reads their types; resolution
            // also sets op to null for static methods.
            setActualArguments (operandVector);
            resolveMethod ();
        }
        
        public MethodSelect  (int pos, Class qualifyingClass, String id, Vector operandVector)
        {
            super (pos, null, id);
            this.qualifyingClass = qualifyingClass;
            methodName = id;
            setActualArguments (operandVector);
            resolveMethod ();
        }
        
        public Expr getFoldedExpr()
        {
            return this; // no folding needed
        }

        /**
         * Side-effects: updates ``method'', ``op'' and ``qualifyingClass''.
         */
        private void  resolveMethod ()  
        {
            // argTypes captures the argument types before any widening casts are inserted, and
            // applyWideningConversions() compares against this snapshot.
            Class[] argTypes = new Class[actualArguments.length];
            for (int i = 0; i < actualArguments.length; i++) {
                argTypes[i] = actualArguments[i].getResultType ();
            }
            // getMethods() lists public methods, including inherited ones, so only public methods
            // can be called from an expression.
            Method meths[] = qualifyingClass.getMethods();
            Stack ms = new Stack ();
            
            // number of public methods with the right name and number of parameters
            int maybeMatches = 0;
            for (int i = 0; i < meths.length; i++) {
                Method candidate = meths[i];
                Class[] mP = candidate.getParameterTypes ();
                
                // Each argument is checked on its own. A null literal fits any reference
                // parameter; any other argument must equal, be assignable to, or widen to the
                // parameter type. An int argument fits long or double, but not short.
                if (candidate.getName().equals(methodName) && 
                    (mP.length == actualArguments.length)) {
                    maybeMatches++;
                    int j;
                    for (j = 0; j < actualArguments.length; j++) {
                        // an argument is applicable if it is identical, assignable
                        // or can be widened to the parameter type
                        Class aT = actualArguments[j].getResultType(); 
                        Class pT = mP[j];
                        if (aT == null) {
                            if (pT.isPrimitive ())
                                break;
                        } else if (!(aT.equals (pT)
                                     || pT.isAssignableFrom(aT) 
                                     || canApplyWideningConversion (pT, aT)))
                            break;
                    }
                    // j reaches the argument count only if no argument broke out of the loop, so
                    // only fully applicable candidates are pushed.
                    if (j == actualArguments.length) {
                        ms.push (candidate);
                    }
                }
            }
            // maybeMatches separates "no such method" from "none applicable", so the two cases get
            // different messages.
            if (maybeMatches == 0)
                error (pos, "method does not exist or is not public");
            if (ms.size() == 0)
                error (pos, "none of the methods defined in this class are applicable to this invocation.");

            // Find the most specific method
            method = selectSpecificMethod (ms);
            // error() throws, so method is non-null after this point.
            if (method == null)
               error (pos, "the method invocation is ambiguous");
            
            // add any widening type conversions to the arguments
            applyWideningConversions (argTypes);

            // A static method drops its receiver, as a static field does; an instance method
            // reached through a class name is an error.
            int modifiers = method.getModifiers ();
            if (Modifier.isStatic(modifiers))
                op = null;
            else {
                if (op == null)
                    error ("static reference to non-static method " + QPT.quote(methodName));
            }
	    // The declaring class, not the receiver's static type, is used in printed output and in
	    // the generated method reference.
	    qualifyingClass = method.getDeclaringClass (); // use actual source of method when doing code gen.
        }
        
        /** 
         * @returns null if no method is most specific in ``methodSet'' or it's ambiguous
         *          otherwise the most specific method in the set.
         */ 
        private Method selectSpecificMethod (Stack methodSet)
        {
            Method potentialMostSpecificMethod;
            Class potentialMostSpecificClass;
            Class[] potentialMostSpecificParams;
            
            // Picks the first candidate at least as specific as every other. Each other candidate
            // must be declared in the same class or a supertype, and each of its parameters must
            // accept the candidate's parameter by equality, assignment or widening. f(int) beats
            // f(long) for an int argument; f(int,long) against f(long,int) leaves neither, so null
            // is returned.
            outer:
            for (int i = 0, j; i < methodSet.size (); i++) {

                // get signature of method under test
                potentialMostSpecificMethod = (Method)methodSet.elementAt (i);
                potentialMostSpecificClass = potentialMostSpecificMethod.getDeclaringClass ();
                potentialMostSpecificParams = potentialMostSpecificMethod.getParameterTypes ();

                inner:
                for (j = 0; j < methodSet.size (); j++) {
                    if (i == j) continue inner;  // don't use the method under test

                    Method currentMethod = (Method)methodSet.elementAt (j);
                    Class currentClass = currentMethod.getDeclaringClass ();
                    // A candidate declared higher in the class hierarchy than another candidate
                    // cannot be the most specific, so testing moves on to the next candidate.
                    if (!currentClass.isAssignableFrom(potentialMostSpecificClass)) 
                        continue outer;
                    
                    Class[] currentParams = currentMethod.getParameterTypes ();
                    
                    // Test if potentialMostSpecificMethod's parameters are assignable to currentMethod's parameters.
                    for (int k = 0; k < potentialMostSpecificParams.length; k++) {
                        Class potentialMostSpecificParamClass = potentialMostSpecificParams[k];
                        Class currentParamClass = currentParams[k];
                        if (!(potentialMostSpecificParamClass.equals(currentParamClass)
                              || currentParamClass.isAssignableFrom(potentialMostSpecificParamClass)  
                              || canApplyWideningConversion (currentParamClass, potentialMostSpecificParamClass)))
                            continue outer;
                    }
                }
                // Reached only when the inner loop found no counter-example; with a single
                // candidate, it is returned at once.
                return potentialMostSpecificMethod;
            }
            return null;
        }
        

        /**
         * Casts numeric arguments whose type differs from the
         * corresponding parameter type to that parameter type.
         */
        private void applyWideningConversions (Class[] argT) 
        {
            Class[] params = method.getParameterTypes ();
            for (int i = 0; i < params.length; i++) {
                // Only numeric parameters get casts. An int argument to a double parameter becomes
                // (double)arg, so the value pushed matches the method descriptor; reference
                // arguments need no conversion on the stack.
                if (isNumericType (params[i]) && !params[i].equals (argT[i]))
                    actualArguments[i] = new QPT.Cast (actualArguments[i].pos, 
                            params[i], actualArguments[i]);
            }
        }

        /**
         * @return true if a primitive widening conversion exists from
         *    ``aT'' to ``pT''
         */
        private boolean canApplyWideningConversion (Class pT, 
                                                    Class aT) 
        {
            // The Java widening primitive conversions: byte to short, int, long, float or double;
            // short and char to int, long, float or double; int to long, float or double; long to
            // float or double; float to double. boolean and double widen to nothing.
            if (aT == byte.class)
                 return pT == short.class || pT == int.class || 
                        pT == long.class || isFloatingPointType (pT);
            else if (aT == short.class || aT == char.class)
                 return pT == int.class || 
                        pT == long.class || isFloatingPointType (pT);
            else if (aT == int.class)
                 return pT == long.class || isFloatingPointType (pT);
            else if (aT == long.class)
                 return isFloatingPointType (pT);
            else if (aT == float.class)
                 return pT == double.class;
            
            return false;
        }


        // Create storage for the argument expressions.
        private void setActualArguments  (Vector operandVector)
        {
            actualArguments = new Expr[operandVector.size()];  
            for (int i = 0; i < operandVector.size(); i++) 
                actualArguments[i] = (Expr)operandVector.elementAt (i);
        }
            
        // ===== Expr method overrides =====
        
        final boolean  isInvariant () 
        {
            // A static call with invariant arguments is invariant, as with Math.max(1, 2); a call
            // on the element never is.
            if ((op != null) && op.isInvariant() == false)
                return false;
            for (int i = 0; i < actualArguments.length; i++)
                if (actualArguments[i].isInvariant() == false)
                    return false;
            return true;
        }
        
        public Class getResultType ()
        {
            // void.class before resolution. resolveMethod() either sets method or throws, so on a
            // constructed node this is the method's return type.
            if (method != null)
                return method.getReturnType ();
            else
                return void.class;
        }
        
        /**
         * Builds a descriptor from the parameter signatures in parentheses followed by the return
         * type's signature. It uses the resolved method, not the argument types, so it matches the
         * declaration.
         */
        private String getMethodSignature ()
        {
            String argumentType = "";
            Class[] mP = method.getParameterTypes ();
            for (int i = 0; i < mP.length; i++)
                argumentType += Utilities.getClassSignature (mP[i]);
            return "("+argumentType+")"+Utilities.getClassSignature (method.getReturnType ());
        }


        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        { 
            // The receiver and its null check are emitted only for instance methods; a null
            // receiver makes the generated method return false, as for fields.
            if (op != null) {
                begin = op.getInstructions (begin, c, withNullPtrChecks);

                // a null receiver makes the generated method return false
                if (withNullPtrChecks) {
                    InsnTarget nonNull = new InsnTarget ();
                    begin = begin.append (Insn.create (opc_dup))
                                 .append (Insn.create (opc_ifnonnull, nonNull))
                                 .append (Insn.create (opc_iconst_0))
                                 .append (Insn.create (opc_ireturn))
                                 .append (nonNull);
                }
            }

            // push user-provided arguments on stack            
            for (int i = 0; i < actualArguments.length; i++) 
                begin = actualArguments[i].getInstructions (begin, c, withNullPtrChecks);
                
            // Interface methods use invokeinterface with a count of the argument expressions plus
            // one for the receiver. Other methods use invokestatic, invokespecial for calls
            // through super, or invokevirtual.
            if (method.getDeclaringClass ().isInterface ())
                begin = begin.append (new InsnInterfaceInvoke
                                                 (c.pool().addInterfaceMethodRef 
                                                              (Utilities.getClassVMName (method.getDeclaringClass ()), method.getName(), getMethodSignature ()),
                                                  actualArguments.length + 1));
            else {
                ConstMethodRef mr = c.pool().addMethodRef 
                                             (Utilities.getClassVMName (method.getDeclaringClass ()), method.getName(), getMethodSignature ());

                begin = begin.append (Insn.create (Modifier.isStatic(method.getModifiers()) ? opc_invokestatic : 
                                                           (op instanceof QPT.SuperRef) ? opc_invokespecial : opc_invokevirtual,
                                                   mr));
            }

            return begin;
        }
        
        public String toString ()
        { 
            StringBuffer b;
            
            b =  new StringBuffer (
                            identityToString () +
                            "method=" + method + 
                            ", methodName=" + methodName + 
                            ", actualArguments={");
            
            // Guarded because a parameterless call has no first argument to print.
            if (actualArguments.length > 0) {
                b.append (actualArguments[0].identityToString());
                for (int i = 1; i < actualArguments.length; i++)
                    b.append (", " + actualArguments[i].identityToString());
            }
            b.append ("}");
            b.append (", ");
            b.append (super.toString ());
            
            return b.toString ();
        }
        
        String toPrintString () 
        {
            int i;
            String s = "{";
            if (Modifier.isStatic(method.getModifiers())) 
                 s = s + "static ";
            if ((op != null) && !(op instanceof QPT.ThisRef))
                s = s + op.toPrintString() + " . ";
            s = s + method.getReturnType().getName() + " ";
            if (!qualifyingClass.getName().equals(elementType.getName ()))
                s = s + qualifyingClass.getName() + ".";
            s = s + method.getName() + "(";
            for (i = 0; i < actualArguments.length; i++) {
                 if (i != 0) s += ", ";
                 s = s + actualArguments[i].toPrintString();
            }
            s = s + ")}";
            return s;
        }

        void print (PrintWriter out, int level) 
        {
            out.println (indentedString (level, toPrintString ()));
        }
        
    }  // end of class QPT.MethodSelect
    
    // ===== Abstract base class for all node types that do selects =====
    
    abstract class MemberSelect extends QPT.UnaryExpr implements Lvalue
    {
        // The index path string of this node, computed during name resolution.
        String indexString;
        /**
         * Set by subclasses while resolving: first to the receiver's static type or the named
         * class, then to the member's declaring class.
         */
        Class qualifyingClass;  // class that declares the member; also the class
                                // used in the generated instruction

        //
        // Sets the index string so that getIndex () will use it.  
        // A leading "this." is stripped.
        // 
        public void setIndexString  (String f)
        {
            // Stored without the leading "this.", so this.address.city is kept as address.city,
            // the form that findIndex() compares with each descriptor's path.
            indexString = f.startsWith ("this.") ? f.substring ("this.".length ()) : f; 
        }

        public String getIndexString ()
        {
            return indexString;
        }

        //
        // Returns the class of the instance on which the expression occurs.
        //
        public Class getThisClass  ()
        {
            // Walks down the receiver chain to the select applied directly to the element and
            // returns that select's declaring class. Static selects and paths rooted in a free
            // variable end without reaching ThisRef.
            if (op == null)
                 return null;
            else if (op instanceof QPT.ThisRef)
                 return qualifyingClass;
            else
                 return op.getThisClass();
        }
    
        //
        // Returns an IndexDescriptor object describing an index that can be used to
        // compute the value of this expression or null if no index will help.
        //
        // Also updates requiredIndexes and desirableIndexes.
        //
        public IndexDescriptor getIndex (boolean needsOrder)
        {
            // Each call records a desirable descriptor, even when an index exists, and adds any
            // matching available index to requiredIndexes, so both sets grow as collOpt() explores
            // the tree.
            String s = getIndexString ();
            if (s == null)
                return null;
            IndexDescriptor id;

            id = qpt().findIndex (elementType, s, needsOrder);
            if (id != null) 
                requiredIndexes.add (id);

            // The desirable entry uses elementType as its class, not the class that declares the
            // member.
            desirableIndexes.add (new IndexDescriptor (elementType, s, needsOrder, false));
            return id;
        }

        // ===== Constructor =====
        
        MemberSelect (int pos, Lvalue lval, String memberName)
        {
            // Only the receiver is checked here; the subclass constructor looks up the member
            // after this returns.
            super (pos, (Expr)lval);
            
            if (lval != null) {
                Class t = ((Expr)lval).getResultType ();
                // Rejects member access on a primitive receiver, such as count.length.
                if (t.isPrimitive()) 
                    error ("Illegal member access: " + t + "." + memberName);
            }
        }
        
        public QueryEvalNode   collOpt ()
        {
            if (getResultType () != boolean.class) badCollOptCall ();

            // A boolean member used alone becomes member == true, so the equality planner can try
            // an index on the member's path with true as the lookup value.
            return new QPT.Equality (pos, EQ, this, 
                                        new QPT.Literal (pos, new Boolean (true))).collOpt();
        }

        Expr   notOpt (boolean negate)
        {
            if (getResultType () != boolean.class) badNotOptCall ();

            // Negation wraps the select in a '!', since the member's value cannot be inverted in
            // place.
            return negate ? new QPT.Unary (pos, LOGICAL_COMPLEMENT, this) : this;
        }
        
        
    }  // end of class QPT.MemberSelect
    
    

    /*
     * Implements the Java cast operator.  
     */
    public class Cast extends UnaryExpr implements Lvalue
    {
        /**
         * Checks with canCast() using the operand's static type: (int) applied to a double passes,
         * while (String) applied to an Integer expression fails because neither class extends the
         * other.
         */
        public Cast  (int pos, Class toT, Expr e) 
        {
            super (pos, e);
            target = toT;
	    Class fromT = e.getResultType ();
	    if (!canCast(fromT, target)) {
	        error ("Bad cast from " + quote(fromT) + " to " + quote(target));
            }
        }

        // ===== Lvalue methods =====
        
        //
        // Returns the index of the operand, if it is an Lvalue.
        //
        public IndexDescriptor getIndex (boolean needsOrder)
        {
            // Casts do not block index lookup, so (long)count == 5 can still use an index on
            // count.
            if (op instanceof Lvalue)
                 return ((Lvalue)op).getIndex(needsOrder);
            else 
                 return null;
        }
        
        //
        // Returns the index string of the operand, if it is an Lvalue.
        //
        public String getIndexString  ()
        {
            if (op instanceof Lvalue)
                 return ((Lvalue)op).getIndexString();
            else 
                 return null;
        }

        public void setIndexString  (String g)
        {
            // A cast never gets a path of its own; its path is read through the operand.
            throw new FatalInternalException ("setIndexString(): invoked on a Cast expression");
        }

        // ===== Expr methods =====

        
        public Class getResultType () { return target; }
        
        // The cast operator is invariant iff its argument is.
        boolean  isInvariant () 
        {
            return op.isInvariant();
        }
        
        public Expr getFoldedExpr()
        {
            // The operand is folded first, so a cast over a folded literal can itself become a
            // literal.
            op = op.getFoldedExpr();

            Class fromT = op.getResultType();
            // A cast to the operand's own type, or of the null literal, disappears: (String)null
            // folds to the plain null literal. Other reference casts stay, so checkcast is still
            // emitted.
            if (fromT == null || fromT == target) 
                return op;  // trivially folded

            else if (!(fromT.isPrimitive()))
                 return this;
            else if (op instanceof QPT.Literal) {
                // Narrow targets go through int, so (byte)300 folds to 44 and (char)65.7 folds to
                // 'A'.
                QPT.Literal lit = (QPT.Literal)op;

                if (target == byte.class)
                    return new QPT.Literal (pos, new Byte ((byte)(lit.intValue())));
                else if (target == short.class)
                    return new QPT.Literal (pos, new Short ((short)(lit.intValue())));
                else if (target == char.class)
                    return new QPT.Literal (pos, new Character ((char)(lit.intValue())));
                else if (target == int.class)
                    return new QPT.Literal (pos, new Integer (lit.intValue()));
                else if (target == long.class)
                    return new QPT.Literal (pos, new Long (lit.longValue()));
                else if (target == float.class)
                    return new QPT.Literal (pos, new Float (lit.floatValue()));
                else if (target == double.class)
                    return new QPT.Literal (pos, new Double (lit.doubleValue()));
            }
            // Non-literal primitive operands keep the cast, and getInstructions() converts them at
            // run time.
            return this;  // not ready for folding yet
        }

        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            begin = op.getInstructions (begin, c, withNullPtrChecks);
            // A reference target only needs checkcast, because the operand is already a reference
            // on the stack.
            if (!target.isPrimitive()) 
                return begin.append (Insn.create (opc_checkcast, c.pool ().addClass (Utilities.getClassVMName (target)))); 

            // Only primitive types remain
            Class fromT = op.getResultType();
            if (target == fromT) 
                return begin;

            // Widening to long, float or double takes one instruction chosen by the operand's
            // type. int-family operands use the i2 forms because byte, short and char are already
            // ints on the stack.
            if (target == long.class) {
                if (fromT == float.class)
                    begin = begin.append (Insn.create (opc_f2l));          
                else if (fromT == double.class)          
                    begin = begin.append (Insn.create (opc_d2l));
                else
                    begin = begin.append (Insn.create (opc_i2l));  
                return begin;                          
                                                                    
            } else if (target == float.class) {                 
                if (fromT == long.class)
                    begin = begin.append (Insn.create (opc_l2f));          
                else if (fromT == double.class)          
                    begin = begin.append (Insn.create (opc_d2f));
                else
                    begin = begin.append (Insn.create (opc_i2f));  
                return begin;                          
                                                                    
            } else if (target == double.class) {                 
                if (fromT == long.class)
                    begin = begin.append (Insn.create (opc_l2d));          
                else if (fromT == float.class)          
                    begin = begin.append (Insn.create (opc_f2d));
                else 
                    begin = begin.append (Insn.create (opc_i2d));  
                return begin;                          
            }     

            // convert to int first, then narrow
            if (fromT == long.class)    
                begin = begin.append (Insn.create (opc_l2i));   
            else if (fromT == float.class)
                begin = begin.append (Insn.create (opc_f2i));  
            else if (fromT == double.class) 
                begin = begin.append (Insn.create (opc_d2i));  
                
            // Narrow targets go through int: double to byte emits d2i then i2b, int to char emits
            // only i2c, and an int target needs nothing after the first step.
            if (target == byte.class)       
                return begin.append (Insn.create (opc_i2b));
            else if (target == short.class) 
                return begin.append (Insn.create (opc_i2s));  
            else if (target == char.class)  
                return begin.append (Insn.create (opc_i2c));  
            else return begin;                // handles int case
        }
        
        public String toString ()
        {
            return  identityToString () +
                    ": target=" + target +
                    ", " +
                    super.toString ();
        }
 
        String toPrintString () 
        {
            return "{(" + target.getName ()+") " + op.toPrintString() + "}";
        }

        void print (PrintWriter out, int level) 
        {
            String single = indentedString (level, toPrintString ());
            if (single.length() <= 80) 
                out.println (single);
            else {
                out.println (indentedString (level, "{"));
                out.println (indentedString (level, "(" + target.getName ()+")"));
                op.print (out, level+1);
                out.println (indentedString (level, "}"));
            }
        }


        // ===== Internal methods and fields =====
        
        Class target; 

    }
    

    // ===== Unary promotion =====

    // Promote byte, char and short operands to int.
    Expr unaryPromotion (Expr o) 
    {
        // Java unary numeric promotion: byte, char and short become int through a Cast, and every
        // other type, including boolean and long, passes unchanged.
        Class c = o.getResultType();
        if ((c == byte.class) || (c == char.class) || (c == short.class))
            return new QPT.Cast (o.pos, int.class, o);
        else 
            return o;
    }

    // ===== Unary operations =====


    public class Unary extends UnaryExpr
    {
        byte genericUnaryOp;

        /* 
         * Create a new unary operation, checking that the operator
         * applies to the operand type.
         */
        public Unary (int pos, byte genericUnaryOp, Expr op) 
        {
            // Promotion runs before the check, so -b on a byte b is checked and typed as int.
            super (pos, op);
            this.genericUnaryOp = genericUnaryOp;

            boolean inconsistent = false;

            this.op = unaryPromotion (this.op);

            Class t = this.op.getResultType();
            // Allowed combinations: ! on boolean, - and ~ on int or long, and only - on float or
            // double. Anything else, such as ~ on a double or ! on an int, is reported with carets
            // under both the operator and the operand.
            if (t == boolean.class) {
                inconsistent = !(genericUnaryOp == LOGICAL_COMPLEMENT);
            } else if ((t == int.class) || (t == long.class)) {
                inconsistent = !(genericUnaryOp != LOGICAL_COMPLEMENT);
            } else if ((t == float.class) || (t == double.class)) {
                inconsistent = !(genericUnaryOp == UNARY_MINUS);
            } else  {
                inconsistent = true;
            }

            if (inconsistent)
                error (new int[]{pos, this.op.pos}, "Illegal operand for operator");
        }
        
        // ===== Expr method overrides =====

        public Expr getFoldedExpr()
        {
            Expr result = this;  // default return value if fold fails
            // The operand is folded first; only a literal operand lets this node collapse.
            op = op.getFoldedExpr();

            Class t = op.getResultType();
            if (op instanceof QPT.Literal) {
                QPT.Literal lop = (QPT.Literal)op;
                Object folded = null;

                switch (genericUnaryOp) {
                    case QPT.UNARY_MINUS: // arithmetic minus
                        if (t == int.class) {
                            // Negating Integer.MIN_VALUE leaves it unchanged, which is also what
                            // two's-complement negation gives, so -(-2147483648) folds to
                            // -2147483648.
                            folded =  lop.intValue() == Integer.MIN_VALUE ? new Integer(lop.intValue ()) : new Integer (-lop.intValue());
                        } else if (t == long.class) {
                            folded =  lop.longValue() == Long.MIN_VALUE ? new Long(lop.longValue ()) : new Long (-lop.longValue());
                        } else if (t == float.class) {
                            folded =  new Float (-lop.floatValue());
                        } else if (t == double.class) {
                            folded =  new Double (-lop.doubleValue());
                        } else {
                            throw new FatalInternalException ("Bad type: " + t);
                        }
                        break;

                    case QPT.LOGICAL_COMPLEMENT:   // boolean negation
                        folded =  new Boolean (!(lop.booleanValue()));
                        break;

                    case QPT.BITWISE_COMPLEMENT:        // bitwise negation
                        if (t == int.class) {
                            folded =  new Integer (~lop.intValue());
                        } else if (t == long.class) {
                            folded =  new Long (~lop.longValue());
                        } else {
                            throw new FatalInternalException ("Bad type: " + t);
                        }
                        break;

                    default:
                            throw new FatalInternalException ("Bad op: " + genericUnaryOp);
                }
                // The folded literal takes the operand's position, not the operator's.
                result = new QPT.Literal (op.pos, folded);
            }
            return result; 
        }


        public Class getResultType ()
        {
            // The result type is the promoted operand type, so -b on a byte is an int.
            return op.getResultType ();
        }
        
        // The unary operator is invariant iff its argument is.
        boolean  isInvariant () 
        {
            return op.isInvariant();
        }
        
        public QueryEvalNode   collOpt ()
        {
            // Only a '!' node can be a predicate; a filter evaluates it against each element.
            if (genericUnaryOp != QPT.LOGICAL_COMPLEMENT) badCollOptCall ();
            return new FilterEvalNode (new CollectionEvalNode(), this);
        }

        Expr   notOpt (boolean negate)
        {
            // With negate true this is !!x, so the two negations cancel and the operand is
            // returned. With false the '!' moves into the operand: !(a == b) becomes a != b, and
            // !(p && q) becomes (!p || !q).
            if (genericUnaryOp != QPT.LOGICAL_COMPLEMENT) badNotOptCall ();

            if (negate) {
                op.notOpt(false);
                return op;
            }
            return op.notOpt(true);
        }
        

        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            begin = op.getInstructions (begin, c, withNullPtrChecks);
            Class t = getResultType();

            if (genericUnaryOp == QPT.UNARY_MINUS) {
                // Types narrower than int cannot reach here after promotion, but they map to ineg
                // just as int does.
                if ((t == byte.class) || (t == short.class) 
                     || (t == char.class) || (t == int.class)) 
                    return begin.append (Insn.create (opc_ineg));
                else if (t == long.class) 
                    return begin.append (Insn.create (opc_lneg));
                else if (t == float.class) 
                    return begin.append (Insn.create (opc_fneg));
                else if (t == double.class) 
                    return begin.append (Insn.create (opc_dneg));
                else 
                    throw new FatalInternalException ("Bad UNARY_MINUS type: " + t);

            } else if (genericUnaryOp == QPT.LOGICAL_COMPLEMENT) {
                if (t == boolean.class) {
                    // XOR with 1 flips a 0-or-1 boolean: 1 becomes 0 and 0 becomes 1.
                    return begin.append (Insn.create (opc_iconst_1))  // switch 0 to 1, 1 to 0
                                .append (Insn.create (opc_ixor));
                } else 
                    throw new FatalInternalException ("Bad LOGICAL_COMPLEMENT type: " + t);

            } else if (genericUnaryOp == QPT.BITWISE_COMPLEMENT) {
                if ((t == byte.class) || (t == short.class) 
                     || (t == char.class) || (t == int.class)) {
                    // XOR with all bits set is the bitwise complement, so ~5 is 5 ^ -1 = -6; the
                    // long form loads -1L through a constant helper.
                    return begin.append (Insn.create (opc_iconst_m1))  // set all bits
                                .append (Insn.create (opc_ixor));
                } else if (t == long.class) 
                    return begin.append (InsnUtils.longConstant (-1L, c.pool ()))  // set all bits
                                .append (Insn.create (opc_lxor));
                else  
                    throw new FatalInternalException ("Bad BITWISE_COMPLEMENT type: " + t);

            } else { 
                throw new FatalInternalException ("Bad op: " + genericUnaryOp);
            }
        }

        // ===== conventional methods =====

        public String toString ()
        {
            String s = identityToString () + ": operator=";

            switch (genericUnaryOp) {
                case QPT.UNARY_MINUS: // arithmetic minus
                    s = s + "-";
                    break;                     
                case QPT.LOGICAL_COMPLEMENT:    // boolean negation
                    s = s + "!";
                    break;
                case QPT.BITWISE_COMPLEMENT:    // bitwise negation
                    s = s + "~";  
                    break;
                default:
                        throw new FatalInternalException ("Bad op: " + genericUnaryOp);
            }
            s = s + ", " + super.toString();
            return s;
        }
        
        String toPrintString () 
        {
            String s = "{";

            switch (genericUnaryOp) {
                case QPT.UNARY_MINUS: // arithmetic minus
                    s += "-";
                    break;
                case QPT.LOGICAL_COMPLEMENT:    // boolean negation
                    s += "!";
                    break;
                case QPT.BITWISE_COMPLEMENT:        // bitwise negation
                    s += "~";
                    break;
                default:
                        throw new FatalInternalException ("Bad op: " + genericUnaryOp);
            }

            s = s + " " + op.toPrintString() + "}";
            return s;
        }
 
        void print (PrintWriter out, int level) 
        {
            String single = indentedString (level, toPrintString ());
            if (single.length() <= 80) 
                out.println (single);
            else {
                out.println (indentedString (level, "{"));
                out.print (indentedString (level, ""));
                switch (genericUnaryOp) {
                    case QPT.UNARY_MINUS: // arithmetic minus
                        out.println ("-");
                        break;
                    case QPT.LOGICAL_COMPLEMENT:    // boolean negation
                        out.println ("!");
                        break; 
                    case QPT.BITWISE_COMPLEMENT:        // bitwise negation
                        out.println ("~");
                        break;
                    default:
                            throw new FatalInternalException ("Bad op: " + genericUnaryOp);
                }

                op.print (out, level+1);
                out.println (indentedString (level, "}"));
            }
        }
    }  // end of class QPT.Unary

    // ===== Bitwise operations =====

    /*
     * Implements &, | and ^.
     * Results in a boolean or integral value.
     */
    public class Bitwise extends BinaryExpr
    {
        /* 
         * Create a new operation, checking the operand types.
         */
        public Bitwise (int pos, byte genericOp, Expr op1, Expr op2) 
        {
            // Accepts boolean with boolean, or integral with integral: flag & 1 is a type
            // mismatch, and byte | long promotes both sides to long.
            super (pos, genericOp, op1, op2);
            switch (genericOp) {
                case QPT.AND:
                case QPT.OR:
                case QPT.XOR:
                    Class t1 = op1.getResultType();
                    Class t2 = op2.getResultType();
                    
                    if (typesMismatched (t1, t2))
                       error (new int[]{op1.pos, pos, op2.pos}, "Types mismatched in bitwise operation; " + 
                                                   "operand types: " + quote(t1) + " and " + quote(t2));
                    // These run after the mismatch test, so a pair of equal non-integral types,
                    // such as double ^ double, is caught here.
                    if ((t1 != boolean.class) && !isIntegralType (t1))
                        error (op1.pos, "Operand must be a boolean or an integral type");
                            
                    if ((t2 != boolean.class) && !isIntegralType (t2))
                        error (op2.pos, "Operand must be a boolean or an integral type");

                    // t1 decides the operation type; if it is boolean then t2 is too, since a
                    // mismatch would already have thrown.
                    if (t1 != boolean.class)
                        operationType = doBinaryNumericPromotions ();
                    else 
                        operationType = boolean.class;
                    break;
                default:
                    throw new FatalInternalException ("Bad bitwise operator: " + genericOp);
            }
        }
        
        // ===== Expr method overrides =====
        
        public Expr getFoldedExpr()
        {
            Expr result = this;  // default return value if fold fails

            op1 = op1.getFoldedExpr();
            op2 = op2.getFoldedExpr();

            Class t = getResultType ();
            if ((op1 instanceof QPT.Literal)  && 
                (op2 instanceof QPT.Literal)) {
                boolean boolval = false; 
                int intval = 0; 
                long longval = 0L;
                boolean isBool; 
                boolean isInt;
                QPT.Literal l1 = (QPT.Literal)op1;
                QPT.Literal l2 = (QPT.Literal)op2;
                Object folded = null;

                // The result type decides how both literals are read: two int literals 6 and 3
                // joined by & fold to 2.
                if (t == boolean.class) {
                    isBool = true;
                    isInt = false;
                    boolval = l1.booleanValue();
                } else if (t == int.class) {
                    isBool = false;
                    isInt = true;
                    intval = l1.intValue();
                } else if (t == long.class) {
                    isBool = false;
                    isInt = false;
                    longval = l1.longValue();
                } else {
                    throw new FatalInternalException ("Bad type: " + t);
                }

                if (isBool) {
                    boolean boolval2 = l2.booleanValue();

                    switch (genericOp) {
                        case QPT.AND:
                            boolval = boolval & boolval2;
                            break;
                            
                        case QPT.OR:
                            boolval = boolval | boolval2;
                            break;

                        case QPT.XOR:
                            boolval = boolval ^ boolval2;
                            break;

                        default:
                            throw new FatalInternalException ("Bad type: " + t);
                    }                            
                    folded =  new Boolean (boolval);

                } else if (isInt) {
                    int intval2 = l2.intValue();

                    switch (genericOp) {
                        case QPT.AND:
                            intval = intval & intval2;
                            break;
                            
                        case QPT.OR:
                            intval = intval | intval2;
                            break;

                        case QPT.XOR:
                            intval = intval ^ intval2;
                            break;
                            
                        default:
                            throw new FatalInternalException ("Bad type: " + t);
                    }                            
                    folded =  new Integer (intval);

                } else {
                    long longval2 = l2.longValue ();

                    switch (genericOp) {
                        case QPT.AND:
                            longval = longval & longval2;
                            break;
                            
                        case QPT.OR:
                            longval = longval | longval2;
                            break;

                        case QPT.XOR:
                            longval = longval ^ longval2;
                            break;
                            
                        default:
                            throw new FatalInternalException ("Bad type: " + t);
                    }                            
                    folded =  new Long (longval);
                }
                // The folded literal takes the first operand's position.
                result = new QPT.Literal (op1.pos, folded);
            }
            return result; 
        }

        public Class getResultType ()
        {
            return operationType;
        }
             
        // The bitwise operator is invariant iff both operands are.
        final boolean  isInvariant () 
        {
            return op1.isInvariant() && op2.isInvariant();
        }
        
        public QueryEvalNode   collOpt ()
        {
            // Only the boolean form is a predicate. It is planned as (a & b) == true, and since a
            // bitwise node has no index path, the plan ends up as a filter.
            if (getResultType () != boolean.class) badCollOptCall ();
            return new QPT.Equality (pos, EQ, 
                                        this, 
                                        new QPT.Literal (pos, new Boolean (true))).collOpt();
        }

        Expr   notOpt (boolean negate)
        {
            if (getResultType () != boolean.class) badNotOptCall ();
            return negate ? new QPT.Unary (pos, LOGICAL_COMPLEMENT, this) : this;
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            begin = op1.getInstructions (begin, c, withNullPtrChecks);
            begin = op2.getInstructions (begin, c, withNullPtrChecks);

            int opCode;
            Class t = getResultType ();

            // Boolean operands use the int instructions because booleans are 0 or 1 ints on the
            // stack; byte, short and char are listed even though promotion turns them into int.
            if ((t == boolean.class) || (t == byte.class) 
                                     || (t == short.class) 
                                     || (t == char.class) 
                                     || (t == int.class)) {

                switch (genericOp) {
                    case QPT.AND:
                        opCode = opc_iand;
                        break;
                            
                    case QPT.OR:
                        opCode = opc_ior;
                        break;

                    case QPT.XOR:
                        opCode = opc_ixor;
                        break;
                            
                    default:
                        throw new FatalInternalException ("Bad op: " + genericOp);
                }                            
                begin = begin.append (Insn.create (opCode));
                return begin;
                
            } else if (t == long.class ) {

                switch (genericOp) {
                    case QPT.AND:
                        opCode = opc_land;
                        break;
                            
                    case QPT.OR:
                        opCode = opc_lor;
                        break;

                    case QPT.XOR:
                        opCode = opc_lxor;
                        break;
                            
                    default:
                        throw new FatalInternalException ("Bad op: " + genericOp);
                }                            
                begin = begin.append (Insn.create (opCode));
                return begin;
        
            } else {
                throw new FatalInternalException ("Bad type: " + t);
            }
        }

        String operatorImage ()
        {
            switch (genericOp) {
                case QPT.AND:
                    return "&";
                case QPT.OR:
                    return "|";
                case QPT.XOR:
                    return "^";
                default:
                    throw new FatalInternalException ("Bad op: " + genericOp);
            }
        }
    }  // end of class QPT.Bitwise

    // ===== Arithmetic operations =====

    /*
     *  Implements binary +, *, /, %, -.
     */
    public class Arithmetic extends BinaryExpr
    {
        /* 
         * Create a new operation, checking the operand types.
         */
        public Arithmetic (int pos, byte genericOp, Expr op1, Expr op2) 
        {
            // operationType starts as op1's type and is replaced below once the operands have been
            // checked.
            super (pos, genericOp, op1, op2);
            operationType = op1.getResultType();
            Class t1 = op1.getResultType();
            Class t2 = op2.getResultType();

            switch (genericOp) {
                case QPT.MUL:
                case QPT.DIV:
                case QPT.REM:
                case QPT.ADD:
                case QPT.SUB:
                    // + accepts a String on either side, and the other operand may then be of any
                    // type, as in "n=" + count. Every other operator needs numeric operands on
                    // both sides.
                    if (genericOp == QPT.ADD) {
                        if (!isNumericType (t1) && t1 != String.class && t2 !=String.class)
                            error (new int[]{op1.pos, pos}, "Type must be numeric or String for this operator");
                        else if (!isNumericType (t2) && t1 != String.class && t2 != String.class)
                            error (new int[]{pos, op2.pos}, "Type must be numeric or String for this operator");

                    } else {
                        if (!isNumericType (t1)) 
                            error (new int[]{op1.pos, pos}, "Type must be numeric for this operator");
                        else if (!isNumericType (t2)) 
                            error (new int[]{pos, op2.pos}, "Type must be numeric for this operator");

                    }
                    // Any String operand makes the result a String and skips numeric promotion, so
                    // the operands keep their own types for concatenation.
                    if (t1 == String.class || t2 ==String.class)  
                        operationType = String.class;
                    else 
                        operationType = doBinaryNumericPromotions ();
                    break;

                default:
                    throw new FatalInternalException ("Bad arithmetic operator: " + genericOp);
            }
        }

        // ===== Expr method overrides =====
        
        public Expr getFoldedExpr()
        {
            Expr result = this;  // default return value if fold fails

            op1 = op1.getFoldedExpr();
            op2 = op2.getFoldedExpr();

            if ((op1 instanceof QPT.Literal)  && 
                (op2 instanceof QPT.Literal)) {
                QPT.Literal lit1 = (QPT.Literal)op1;
                QPT.Literal lit2 = (QPT.Literal)op2;
                Object folded = null;

                // Folds in the promoted type with Java's truncating rules: with int operands 7 / 2
                // folds to 3 and 7 % -2 to 1. An int or long division or remainder by a zero
                // literal throws ArithmeticException during folding.
                if (operationType == int.class) {
                    int intval = 0; 
                    int intval1 = lit1.intValue();
                    int intval2 = lit2.intValue();

                    switch (genericOp) {
                        case QPT.MUL:
                            intval = intval1 * intval2;
                            break;

                        case QPT.DIV:
                            intval = intval1 / intval2;
                            break;

                        case QPT.REM:
                            intval = intval1 % intval2;
                            break;

                        case QPT.ADD:
                            intval = intval1 + intval2;
                            break;

                        case QPT.SUB:
                            intval = intval1 - intval2;
                            break;

                        default:
                            break;

                    }                            
                    folded =  new Integer (intval);

                } else if (operationType == long.class) {
                    long longval = 0L;
                    long longval1 = lit1.longValue();
                    long longval2 = lit2.longValue ();

                    switch (genericOp) {
                        case QPT.MUL:
                            longval = longval1 * longval2;
                            break;

                        case QPT.DIV:
                            longval = longval1 / longval2;
                            break;

                        case QPT.REM:
                            longval = longval1 % longval2;
                            break;

                        case QPT.ADD:
                            longval = longval1 + longval2;
                            break;

                        case QPT.SUB:
                            longval = longval1 - longval2;
                            break;

                        default:
                            break;
                    }                            
                    folded =  new Long (longval);

                } else if (operationType == float.class) {
                    float floatval = 0;
                    float floatval1 = lit1.floatValue();
                    float floatval2 = lit2.floatValue ();

                    switch (genericOp) {
                        case QPT.MUL:
                            floatval = floatval1 * floatval2;
                            break;

                        case QPT.DIV:
                            floatval = floatval1 / floatval2;
                            break;

                        case QPT.REM:
                            floatval = floatval1 % floatval2;
                            break;

                        case QPT.ADD:
                            floatval = floatval1 + floatval2;
                            break;

                        case QPT.SUB:
                            floatval = floatval1 - floatval2;
                            break;

                        default:
                            break;
                    }                            
                    folded =  new Float (floatval);

                } else if (operationType == double.class) {
                    double doubleval = 0;
                    double doubleval1 = lit1.doubleValue();
                    double doubleval2 = lit2.doubleValue ();

                    switch (genericOp) {
                        case QPT.MUL:
                            doubleval = doubleval1 * doubleval2;
                            break;

                        case QPT.DIV:
                            doubleval = doubleval1 / doubleval2;
                            break;

                        case QPT.REM:
                            doubleval = doubleval1 % doubleval2;
                            break;

                        case QPT.ADD:
                            doubleval = doubleval1 + doubleval2;
                            break;

                        case QPT.SUB:
                            doubleval = doubleval1 - doubleval2;
                            break;

                        default:
                            break;
                    }                            
                    folded =  new Double (doubleval);

                } else if (operationType == java.lang.String.class) {
                    // "+" is the only valid operator for a String
                    if (lit1.getResultType() == java.lang.String.class)
                        folded =  new String ((lit1.stringValue ()) + lit2.value);
                    else 
                        folded =  new String (lit1.value + (lit2.stringValue ()));
                } else { 
                    throw new FatalInternalException ("Bad type: " + operationType);
                }
                // For concatenation, the String side uses stringValue() and the other side its
                // value's string form, so "a" + 3 folds to "a3" and "a" + null to "anull".
                result = new QPT.Literal (op1.pos, folded);
            }
            return result; 
        }
        
        // Uses stored ``operationType''.
        public Class getResultType ()
        {
            return operationType;
        }
        
        // The arithmetic operator is invariant iff both operands are.
        final boolean  isInvariant () 
        {
            return op1.isInvariant() && op2.isInvariant();
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean nullguard)
        {
            // String results are built by concatenation code, not by the numeric instructions
            // below.
            if (operationType == java.lang.String.class) {
                return getStringInstructions (begin, c, nullguard);
            }

            Class t = getResultType();
            begin = op1.getInstructions (begin, c, nullguard);
            begin = op2.getInstructions (begin, c, nullguard);
            int opCode = 0;

            // Narrow int types map to the int instructions because their values are already ints
            // on the stack.
            if ( (t == byte.class) || (t == short.class) 
                                   || (t == char.class) 
                                   || (t == int.class)) {
                switch (genericOp) {

                    case QPT.MUL:
                        opCode = opc_imul;
                        break;

                    case QPT.DIV:
                        opCode = opc_idiv;
                        break;

                    case QPT.REM:
                        opCode = opc_irem;
                        break;

                    case QPT.ADD:
                        opCode = opc_iadd;
                        break;

                    case QPT.SUB:
                        opCode = opc_isub;
                        break;

                    default:
                        break;
                }

            } else if (t == long.class) {
                switch (genericOp) {

                    case QPT.MUL:
                        opCode = opc_lmul;
                        break;

                    case QPT.DIV:
                        opCode = opc_ldiv;
                        break;

                    case QPT.REM:
                        opCode = opc_lrem;
                        break;

                    case QPT.ADD:
                        opCode = opc_ladd;
                        break;

                    case QPT.SUB:
                        opCode = opc_lsub;
                        break;

                    default:
                        break;
                }

            } else if (t == float.class) {
                switch (genericOp) {

                    case QPT.MUL:
                        opCode = opc_fmul;
                        break;

                    case QPT.DIV:
                        opCode = opc_fdiv;
                        break;

                    case QPT.REM:
                        opCode = opc_frem;
                        break;

                    case QPT.ADD:
                        opCode = opc_fadd;
                        break;

                    case QPT.SUB:
                        opCode = opc_fsub;
                        break;

                    default:
                        break;
                }

            } else if (t == double.class) {
                switch (genericOp) {

                    case QPT.MUL:
                        opCode = opc_dmul;
                        break;

                    case QPT.DIV:
                        opCode = opc_ddiv;
                        break;

                    case QPT.REM:
                        opCode = opc_drem;
                        break;

                    case QPT.ADD:
                        opCode = opc_dadd;
                        break;

                    case QPT.SUB:
                        opCode = opc_dsub;
                        break;

                    default:
                        break;
                }

            } else {
                 throw new FatalInternalException ("Bad type: " + t);
            }

            begin = begin.append (Insn.create (opCode));
            return begin;
        }

        // String concatenation through a StringBuffer
        private Insn  getStringInstructions (Insn begin, 
                                             ClassFile c, 
                                             boolean nullGuard)
        {
            ConstantPool pool = c.pool ();

            // new and dup leave two buffer references. op1 is pushed and turned into a String by
            // String.valueOf(Object), and the constructor consumes that String and one reference.
            begin = begin.append (Insn.create (opc_new, pool.addClass ("java/lang/StringBuffer")))
                         .append (Insn.create (opc_dup));

            begin = op1.getInstructions (begin, c, nullGuard)
                       .append (Insn.create (opc_invokestatic, 
                                             pool.addMethodRef
                                                ("java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;")))
                       .append (Insn.create (opc_invokespecial, 
                                             pool.addMethodRef 
                                                ("java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V")));

            // op2 is pushed and appended through the append(String) descriptor. append returns the
            // buffer, so toString() can follow directly and leaves the single result String.
            begin = op2.getInstructions (begin, c, nullGuard)
                       .append (Insn.create (opc_invokevirtual, 
                                             pool.addMethodRef 
                                                ("java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;")))
                       .append (Insn.create (opc_invokevirtual, 
                                             pool.addMethodRef 
                                                ("java/lang/StringBuffer", "toString", "()Ljava/lang/String;")));
            return begin;
        }

        String operatorImage ()
        {
            switch (genericOp) {
                case QPT.MUL:
                    return "*";
                case QPT.DIV:
                    return "/";
                case QPT.REM:
                    return "%";
                case QPT.ADD:
                    return "+";
                case QPT.SUB:
                    return "-";
            }
            return null;
        }

    }  // end of class QPT.Arithmetic



    // ===== Shift operations =====

    /*
     * Implements <<, >> and >>>.
     */
    public class Shift extends BinaryExpr
    {
        /* 
         * Create a new operation, checking that both operands are integral
         * and applying unary promotion to each of them.
         */
        public Shift (int pos, byte genericOp, Expr op1, Expr op2) 
        {
            // Both operands must be integral, so 1 << 2.0 is rejected at the right-hand operand.
            super (pos, genericOp, op1, op2);
            Class t2;
            switch (genericOp) {
                case QPT.LEFT_SHIFT:
                case QPT.RIGHT_SHIFT:
                case QPT.RIGHT_UNSIGNED_SHIFT:
                    t2 = op1.getResultType();
                    if (!isIntegralType (t2)) 
                        error (op1.pos, "Operand must be an integral type");
                    t2 = op2.getResultType();
                    if (!isIntegralType (t2)) 
                        error (op2.pos, "Operand must be an integral type");
                    break;
                default:
                    throw new FatalInternalException ("Bad shift operator: " + genericOp);
            }
            // Each side is promoted on its own rather than together, so an int shifted by a long
            // stays int. A long count is cast to int, because the JVM shift instructions take an
            // int count.
            this.op1 = unaryPromotion (op1);
            this.op2 = unaryPromotion (op2);
            if (this.op2.getResultType() == long.class)
                this.op2 = new QPT.Cast (this.op2.pos, int.class, this.op2);
            // The result has the promoted left operand's type: byte << long is int, and long <<
            // int is long.
            operationType = this.op1.getResultType();
        }
        
        // ===== Expr method overrides =====
        
        public Expr getFoldedExpr()
        {
            Expr result = this;  // default return value if fold fails
            op1 = op1.getFoldedExpr();
            op2 = op2.getFoldedExpr();

            Class t2;

            if ((op1 instanceof QPT.Literal)  && 
                (op2 instanceof QPT.Literal)) {
                t2 = op2.getResultType();
                QPT.Literal l1 = (QPT.Literal)op1;
                QPT.Literal l2 = (QPT.Literal)op2;

                // Java masks the shift count, so with an int left operand 1 << 33 folds to 2, and
                // with a long left operand to 8589934592.
                long shift;
                if (t2 == int.class)
                    shift = (long)l2.intValue ();
                else
                    shift = l2.longValue ();
                   
                if (operationType == int.class) {
                    int val1 = l1.intValue ();

                    switch (genericOp) {
                        case QPT.LEFT_SHIFT:
                            result = new QPT.Literal (op1.pos, new Integer (val1 << (int)(shift)));
                            break;

                        case QPT.RIGHT_SHIFT:
                            result = new QPT.Literal (op1.pos, new Integer (val1 >> (int)(shift)));
                            break;

                        case QPT.RIGHT_UNSIGNED_SHIFT:
                            result = new QPT.Literal (op1.pos, new Integer (val1 >>> (int)(shift)));
                            break;

                        default:
                            /* do nothing */
                            break;
                    } 

                } else if (operationType == long.class) {
                    long longval1 = l1.longValue();

                    switch (genericOp) {
                        case QPT.LEFT_SHIFT:
                            result =  new QPT.Literal (op1.pos, new Long (longval1 << (int)(shift)));
                            break;

                        case QPT.RIGHT_SHIFT:
                            result =  new QPT.Literal (op1.pos, new Long (longval1 >> (int)(shift)));
                            break;

                        case QPT.RIGHT_UNSIGNED_SHIFT:
                            result =  new QPT.Literal (op1.pos, new Long (longval1 >>> (int)(shift)));
                            break;

                        default:
                            /* do nothing */
                            break;
                    }

                } else {
                    throw new FatalInternalException ("Bad type: " + operationType);
                }
            }
            return result; 
        }

        public Class getResultType ()
        {
            return operationType;
        }
        
        // The shift operator is invariant iff both operands are.
        final boolean  isInvariant () 
        {
            return op1.isInvariant() && op2.isInvariant();
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            Class t = getResultType();
            begin = op1.getInstructions (begin, c, withNullPtrChecks);
            begin = op2.getInstructions (begin, c, withNullPtrChecks);

            int opCode = 0;
            if ( (t == byte.class) || (t == short.class) 
                                   || (t == char.class) 
                                   || (t == int.class)) {
                switch (genericOp) {

                    case QPT.LEFT_SHIFT:
                        opCode = opc_ishl;
                        break;

                    case QPT.RIGHT_SHIFT:
                        opCode = opc_ishr;
                        break;

                    case QPT.RIGHT_UNSIGNED_SHIFT:
                        opCode = opc_iushr;
                        break;

                    default:
                        /* do nothing */
                        break;
                }

            } else if (t == long.class) {
                switch (genericOp) {

                    case QPT.LEFT_SHIFT:
                        opCode = opc_lshl;
                        break;

                    case QPT.RIGHT_SHIFT:
                        opCode = opc_lshr;
                        break;

                    case QPT.RIGHT_UNSIGNED_SHIFT:
                        opCode = opc_lushr;
                        break;

                    default:
                        /* do nothing */
                        break;
                }

            } else {
                throw new FatalInternalException ("Bad type: " + t);
            }
            begin = begin.append (Insn.create (opCode));
            return begin;
        }

        String operatorImage ()
        {
            switch (genericOp) {
                case QPT.LEFT_SHIFT:
                    return "<<"; 
                case QPT.RIGHT_SHIFT:
                    return ">>"; 
                case QPT.RIGHT_UNSIGNED_SHIFT:
                    return ">>>"; 
            }
            return null;
        }
    }  // end of class QPT.Shift

    // ===== Equality operations =====

    /**
     * Implements == and !=.
     * Results in a boolean value.
     */
    public class Equality extends BinaryExpr
    {
        /* 
         * Create a new operation, checking the operand types.
         */
        public Equality (int pos, byte genericOp, Expr op1, Expr op2) 
        {
            super (pos, genericOp, op1, op2);
            switch (genericOp) {
                case QPT.EQ:
                case QPT.NE:
                    // fall out
                    break;
                default:
                    throw new FatalInternalException ("Bad equality operator: " + genericOp);
            }

            Class t1 = op1.getResultType();
            Class t2 = op2.getResultType();
            // Any pair rejected by typesMismatched() is an error, such as a boolean against an
            // int, or String against Integer.
            if (typesMismatched (t1, t2))
               error (new int[]{op1.pos, pos, op2.pos}, 
                            "Type mismatch in equality expression; " +
                            "operand types: " + quote(t1) + " and " + quote(t2));

            // operationType records how to compare: booleans as ints, numbers after promotion,
            // String against String or against the null literal by value, and every other pair by
            // reference as Object.
            if (t1 == boolean.class) {
                operationType = boolean.class;
            } else if (isNumericType (t1)) {
                operationType = doBinaryNumericPromotions ();
            } else if (t1 == java.lang.String.class && t2 == String.class) {
                operationType = java.lang.String.class;
            } else if (t1 == String.class && t2 == null) {
                operationType = java.lang.String.class;
            } else if (t1 == null && t2 == String.class) {
                operationType = java.lang.String.class;
            } else {
                operationType = java.lang.Object.class;
            }
        }
        
        // ===== Expr method overrides =====
        
        public Class getResultType ()
        {
            return boolean.class;
        }
        
        // Transform literal comparisons to true or false.
        public Expr getFoldedExpr()
        {
            Expr result = this;  // default return value if fold fails

            op1 = op1.getFoldedExpr();
            op2 = op2.getFoldedExpr();

            QPT.Literal l1;
            QPT.Literal l2;

            if ((op1 instanceof QPT.Literal)  && 
                (op2 instanceof QPT.Literal)) {
                boolean boolval = false;
                l1 = (QPT.Literal)op1;
                l2 = (QPT.Literal)op2;
                    
                // Literal pairs fold by the same cases, so 3 == 3L folds to true once both sides
                // are read as long.
                if (operationType == boolean.class) {
                    boolval = l1.booleanValue() == l2.booleanValue(); 

                } else if (operationType == int.class) {
                    int intval1 = l1.intValue();
                    int intval2 = l2.intValue();
                    boolval = intval1 == intval2;

                } else if (operationType == long.class) {
                    long longval1 = l1.longValue();
                    long longval2 = l2.longValue();
                    boolval = longval1 == longval2;

                } else if (operationType == float.class) {
                    float floatval1 = l1.floatValue();
                    float floatval2 = l2.floatValue();
                    boolval = floatval1 == floatval2;
                    
                } else if (operationType == double.class) { 
                    double doubleval1 = l1.doubleValue();
                    double doubleval2 = l2.doubleValue();
                    boolval = doubleval1 == doubleval2;
                    
                } else if (operationType == java.lang.String.class) {
                     // String-side literals compare with equals(); a null first literal equals
                     // only a null second one.
                     if (l1.getResultType() == null)  
                         boolval = l2.getResultType() == null;
                     else 
                         boolval = (l1.stringValue()).equals (l2.stringValue());
                         
                } else if (!operationType.isPrimitive()) {
                     // Other reference literals, such as Class literals, compare by identity.
                     boolval = l1.value == l2.value;  // compare by reference
                } else {
                     throw new FatalInternalException ("Bad type: " + operationType);
                }
                    
                // != is computed as the negation of the == result.
                if (genericOp == QPT.NE) 
                    boolval = !boolval;
                result = new QPT.Literal (op1.pos, new Boolean (boolval));
            }
            return result; 
        }
        
        // Use an index on the non-invariant operand if one operand is invariant.
        public QueryEvalNode   collOpt ()
        {
            Expr src;
            // An invariant side is needed as the lookup value: for 5 == age, the literal 5 is src
            // and age is tgt. If neither side is invariant, the comparison becomes a filter over
            // every element.
            if (op1.isInvariant()) 
                src = op1;
            else if (op2.isInvariant()) 
                src = op2;
            else 
                return new FilterEvalNode (new CollectionEvalNode(), this);
            
            Expr tgt = (op1 == src) ? op2 : op1;
            IndexDescriptor id;
            // Equality needs no ordered index, hence false. The index filter receives the element
            // type, the index's class and path, the expression to look up, the value, and == or
            // !=.
            if ((id = tgt.getIndex(false)) != null) 
                return new IndexFilterEvalNode (elementType, id.elementClass(), id.pathString(), tgt, src, genericOp);
            else 
                return new FilterEvalNode (new CollectionEvalNode(), this);
        }


        // when negating, swap the == and != operators.
        Expr   notOpt (boolean negate)
        {
            if (negate) {
                byte notGenericOp = 0;
                switch (genericOp) {
                    case QPT.NE:
                        notGenericOp = QPT.EQ;
                        break;
                    case QPT.EQ:
                        notGenericOp = QPT.NE;
                        break;
                    default:
                        throw new FatalInternalException ("Bad op: " + genericOp);
                }
                // A new node with the opposite code is built, and its constructor repeats the type
                // checks and promotion over the same operand nodes.
                return new QPT.Equality (pos, notGenericOp, op1, op2);
            } else 
                return this;             
        }


        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            begin = op1.getInstructions (begin, c, withNullPtrChecks);
            begin = op2.getInstructions (begin, c, withNullPtrChecks);

            if ((genericOp == EQ) || (genericOp == NE)) {

                // String comparisons call equals() instead of comparing references.
                if (operationType == java.lang.String.class) {
                    return getStringInstructions (begin, c);
                }

                int opCode;
                Class operandT = operationType;

                // Booleans and int-family values compare with the two-operand if_icmp branches;
                // references use if_acmp.
                if ( (operandT == boolean.class) || (operandT == byte.class) 
                                                 || (operandT == short.class) 
                                                 || (operandT == char.class) 
                                                 || (operandT == int.class)) {
                    if (genericOp == EQ) {
                        opCode = opc_if_icmpeq;
                    } else {
                        opCode = opc_if_icmpne;
                    }

                } else if ( !( operandT.isPrimitive()) ) {
                    if (genericOp == EQ) {
                        opCode = opc_if_acmpeq;
                    } else {
                        opCode = opc_if_acmpne;
                    }

                } else {
                    // long, float and double are first reduced to -1, 0 or 1 by lcmp, fcmpl or
                    // dcmpl, and the branch then tests that result against zero.
                    if (operandT == long.class) 
                        begin = begin.append (Insn.create (opc_lcmp));  
                    else if (operandT == float.class) 
                        begin = begin.append (Insn.create (opc_fcmpl));  
                    else if (operandT == double.class) 
                        begin = begin.append (Insn.create (opc_dcmpl));  
                    else 
                        throw new FatalInternalException ("Unknown operation type: " + operandT);
                        
                    if (genericOp == EQ) {
                        opCode = opc_ifeq;
                    } else {
                        opCode = opc_ifne;
                    }
                }
                return branchToBoolean (begin, opCode, true);

            } else {
                throw new FatalInternalException ("Bad op: " + genericOp);
            }
        }

        String operatorImage ()
        {
            switch (genericOp) {
                case QPT.EQ:
                    return "==";
                case QPT.NE:
                    return "!=";
                default:
                    throw new FatalInternalException ("Bad op: " + genericOp);
            }
        }

        // ===== Internal methods =====

        // A null first operand is compared by reference, otherwise String.equals() is used.
        private Insn  getStringInstructions (Insn begin, ClassFile c)
        {
            InsnTarget nonNull = new InsnTarget ();
            InsnTarget done = new InsnTarget ();

            // With op1 and op2 pushed, dup2 then pop leaves op1 op2 op1, and ifnonnull tests the
            // copy of op1. If op1 is null the two references are compared by identity, so == is
            // true only when op2 is also null. Otherwise op1.equals(op2) runs, and != flips its
            // result with XOR 1.
            begin = branchToBoolean (begin.append (Insn.create (opc_dup2))
                                          .append (Insn.create (opc_pop))
                                          .append (Insn.create (opc_ifnonnull, nonNull)),
                                     (genericOp == EQ) ? opc_if_acmpeq : opc_if_acmpne,
                                     true)
                        .append (Insn.create (opc_goto, done))
                        .append (nonNull)
                        .append (Insn.create (opc_invokevirtual, 
                                              c.pool().addMethodRef ("java/lang/String", 
                                                                     "equals", 
                                                                     "(Ljava/lang/Object;)Z")));
            if (genericOp == NE) {
                begin = begin.append (Insn.create (opc_iconst_1)) 
                             .append (Insn.create (opc_ixor));
            }
            return begin.append (done);
        }

    }  // end of class QPT.Equality

    // ===== Relational operations =====

    /**
     * Implements <, >, <= and >=.
     * Results in a boolean value.
     */
    public class Relational extends BinaryExpr
    {
        /* 
         * Create a new operation, checking the operand types.
         */
        public Relational (int pos, byte genericOp, Expr op1, Expr op2) 
        {
            super (pos, genericOp, op1, op2);
                                                                    
            // Starts as op1's type and is replaced by the promoted type or String; any other type
            // is an error.
            operationType = op1.getResultType();
            switch (genericOp) {
                case QPT.LT:
                case QPT.GT:
                case QPT.LE:
                case QPT.GE:

                    Class t1 = op1.getResultType();            
                    Class t2 = op2.getResultType();            
                    
                    // age < "x" is a type mismatch. Two booleans pass typesMismatched() but are
                    // rejected below as not comparable.
                    if (typesMismatched (t1, t2))
                       error (new int[]{op1.pos, pos, op2.pos}, "Type mismatch in relational expression; " +
                                           "operand types: " + quote(t1) + " and " + quote(t2));
                    if (isNumericType (t1))
                        operationType = doBinaryNumericPromotions ();
                    else if ((t1 == java.lang.String.class && t2 == java.lang.String.class) || 
                             (t1 == java.lang.String.class && t2 == null)  ||  
                             (t1 == null &&  t2 == java.lang.String.class)) 
                        operationType = java.lang.String.class;
                    else 
                        error (new int[]{op1.pos, pos, op2.pos}, "Operator cannot be applied to " + quote (t1) + " value");
                    break;

                default:
                    throw new FatalInternalException ("Bad relational operator: " + genericOp);
            }
        }
        
        // Transform literal comparisons to true or false.
        public Expr getFoldedExpr()
        {
            Expr result = this;  // default return value if fold fails
            String str1;
            String str2;
            int intval1, intval2;
            long longval1, longval2;
            boolean boolval = false;
            float floatval1, floatval2;
            double doubleval1, doubleval2;
            QPT.Literal l1;
            QPT.Literal l2;

            op1 = op1.getFoldedExpr ();
            op2 = op2.getFoldedExpr ();

            if ((op1 instanceof QPT.Literal)  && 
                (op2 instanceof QPT.Literal)) { 
                l1 = (QPT.Literal)op1;
                l2 = (QPT.Literal)op2;

                // Literal pairs fold in the promoted type, so 2 < 2.5 compares as double and folds
                // to true; Strings use compareStrings(), where null sorts first.
                if (operationType == int.class) {
                    intval1 = l1.intValue();
                    intval2 = l2.intValue();

                    switch (genericOp) {
                        case QPT.LT:
                            boolval = intval1 < intval2;
                            break;

                        case QPT.GT:
                            boolval = intval1 > intval2;
                            break;

                        case QPT.LE:
                            boolval = intval1 <= intval2;
                            break;

                        case QPT.GE:
                            boolval = intval1 >= intval2;
                            break;

                        default:
                            throw new FatalInternalException ("Bad op: " + genericOp);
                    } 

                } else if (operationType == long.class) {
                    longval1 = l1.longValue();
                    longval2 = l2.longValue();

                    switch (genericOp) {
                        case QPT.LT:
                            boolval = longval1 < longval2;
                            break;

                        case QPT.GT:
                            boolval = longval1 > longval2;
                            break;

                        case QPT.LE:
                            boolval = longval1 <= longval2;
                            break;

                        case QPT.GE:
                            boolval = longval1 >= longval2;
                            break;

                        default:
                            throw new FatalInternalException ("Bad op: " + genericOp);
                    }

                } else if (operationType == float.class) {
                    floatval1 = l1.floatValue();
                    floatval2 = l2.floatValue();

                    switch (genericOp) {
                        case QPT.LT:
                            boolval = floatval1 < floatval2;
                            break;

                        case QPT.GT:
                            boolval = floatval1 > floatval2;
                            break;

                        case QPT.LE:
                            boolval = floatval1 <= floatval2;
                            break;

                        case QPT.GE:
                            boolval = floatval1 >= floatval2;
                            break;

                        default:
                            throw new FatalInternalException ("Bad op: " + genericOp);
                    }

                } else if (operationType == double.class) {
                    doubleval1 = l1.doubleValue();
                    doubleval2 = l2.doubleValue();

                    switch (genericOp) {
                        case QPT.LT:
                            boolval = doubleval1 < doubleval2;
                            break;

                        case QPT.GT:
                            boolval = doubleval1 > doubleval2;
                            break;

                        case QPT.LE:
                            boolval = doubleval1 <= doubleval2;
                            break;

                        case QPT.GE:
                            boolval = doubleval1 >= doubleval2;
                            break;

                        default:
                            throw new FatalInternalException ("Bad op: " + genericOp);
                    }

                } else if (operationType == String.class) {
                    str1 = l1.stringValue();
                    str2 = l2.stringValue();

                    switch (genericOp) {
                        case QPT.LT:
                            boolval = compareStrings (str1, str2) < 0;
                            break;

                        case QPT.GT:
                            boolval = compareStrings (str1, str2) > 0;
                            break;

                        case QPT.LE:
                            boolval = compareStrings (str1, str2) <= 0;
                            break;

                        case QPT.GE:
                            boolval = compareStrings (str1, str2) >= 0;
                            break;

                        default:
                            throw new FatalInternalException ("Bad op: " + genericOp);
                    }

                } else {
                    throw new FatalInternalException ("Bad type: " + operationType);
                }
                result = new QPT.Literal (op1.pos, new Boolean (boolval));
            }
            return result; 
        }

        // null compares less than any other String
        private int compareStrings  (String str1, String str2)
        {
            // A null String is below every non-null one and equal to another null, so
            // compareStrings(null, "") is -1; non-null pairs use String.compareTo().
            if (str1 == null)
                 return str2 == null ? 0 : -1;
            else if (str2 == null)
                 return 1;
            else
                 return str1.compareTo (str2);
        }

        public Class getResultType ()
        {
            return boolean.class;
        }

        // Use an ordered index on the non-invariant operand if one operand is invariant.
        QueryEvalNode   collOpt ()
        {
            // For 5 < x the literal is src and x is tgt; getIndex(true) asks for an ordered index
            // on x's path.
            Expr src;
            if (op1.isInvariant()) 
                src = op1;
            else if (op2.isInvariant()) 
                src = op2;
            else 
                return new FilterEvalNode (new CollectionEvalNode(), this);

            Expr tgt = (op1 == src) ? op2 : op1;
            IndexDescriptor id = tgt.getIndex (true);
            if (id == null) 
                return new FilterEvalNode (new CollectionEvalNode(), this);

            // the index filter expects the indexed operand on the left
            byte op = genericOp;
            // The index filter treats tgt as the left side. When the invariant value was on the
            // left, the operator is mirrored: 5 < x is passed as x > 5, and 5 >= x as x <= 5.
            if (op1.isInvariant()) {
                switch (genericOp) {
                    case QPT.LT:
                        op = QPT.GT;
                        break;
                    case QPT.GT:
                        op = QPT.LT;
                        break;
                    case QPT.LE:
                        op = QPT.GE;
                        break;
                    case QPT.GE:
                        op = QPT.LE;
                        break;
                    default:
                        break;
                }
            }
            return new IndexFilterEvalNode (elementType, id.elementClass(), id.pathString(), tgt, src, op);
        }

        // when negating, replace the operator by its complement.
        Expr   notOpt (boolean negate)
        {
            // The operator is complemented, not mirrored: !(a < b) becomes a >= b, and !(a <= b)
            // becomes a > b.
            if (negate) {
                byte notGenericOp;
                switch (genericOp) {
                    case QPT.LT:
                        notGenericOp = QPT.GE;
                        break;
                    case QPT.GT:
                        notGenericOp = QPT.LE;
                        break;
                    case QPT.LE:
                        notGenericOp = QPT.GT;
                        break;
                    case QPT.GE:
                        notGenericOp = QPT.LT;
                        break;
                    default:
                        throw new FatalInternalException ("Bad op: " + genericOp);
                }
                return new QPT.Relational (pos, notGenericOp, op1, op2);
            } else 
                return this;
        }

        final boolean  isInvariant () 
        {
            return op1.isInvariant() && op2.isInvariant();
        }

        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            begin = op1.getInstructions (begin, c, withNullPtrChecks);
            begin = op2.getInstructions (begin, c, withNullPtrChecks);

            int opCode;
            boolean sense = true;  // value produced when the branch is taken

            // int-family operands branch directly with the two-operand if_icmp instructions, and
            // the branch is taken exactly when the comparison holds.
            if ((operationType == byte.class) || (operationType == short.class) 
                                              || (operationType == char.class) 
                                              || (operationType == int.class)) {
                if (genericOp == LT) {
                    opCode = opc_if_icmplt;
                } else if (genericOp == GT) {
                    opCode = opc_if_icmpgt;
                } else if (genericOp == LE) {
                    opCode = opc_if_icmple;
                } else if (genericOp == GE) {
                    opCode = opc_if_icmpge;
                } else {
                    throw new FatalInternalException ("Bad op: " + genericOp);
                }

            } else {
                // Other types are first reduced to -1, 0 or 1. <= and >= are then expressed as the
                // negation of > and <, and sense = false makes a taken branch push 0. For a <= b
                // with a = 3L and b = 5L, lcmp gives -1, ifgt is not taken, and 1 is pushed.
                if (genericOp == LT) {
                    opCode = opc_iflt;
                } else if (genericOp == GT) {
                    opCode = opc_ifgt;
                } else if (genericOp == LE) {
                    opCode = opc_ifgt;
                    sense = false;
                } else if (genericOp == GE) {
                    opCode = opc_iflt;
                    sense = false;
                } else {
                    throw new FatalInternalException ("Bad op: " + genericOp);
                }
                
                // String operands skip the cmp instruction, because getStringInstructions()
                // produces the comparison value itself.
                if (operationType == java.lang.String.class) {
                    return getStringInstructions (begin, c, opCode, sense); 
                } else if (operationType == double.class) {
                    begin = begin.append (Insn.create (opc_dcmpl));
                } else if (operationType == float.class) {
                    begin = begin.append (Insn.create (opc_fcmpl));
                } else if (operationType == long.class) {
                    begin = begin.append (Insn.create (opc_lcmp));
                } else 
                    throw new FatalInternalException ("Bad type: " + operationType);
            }
            return branchToBoolean (begin, opCode, sense);
        }

        String operatorImage ()
        {
            switch (genericOp) {
                case QPT.LT:
                    return "<";
                case QPT.GT:
                    return ">";
                case QPT.LE:
                    return "<=";
                case QPT.GE:
                    return ">=";
                default:
                    throw new FatalInternalException ("Bad relational operator: " + genericOp);
            }
        }


        // ===== Internal methods =====

        // Leaves -1, 0 or 1 on the stack in the manner of compareStrings(),
        // then converts it to a boolean with ``opCode''.
        private Insn  getStringInstructions  (Insn begin, 
                                              ClassFile c, 
                                              int opCode,
                                              boolean sense)
        {
            InsnTarget op2NonNull = new InsnTarget ();
            InsnTarget op1NonNull = new InsnTarget ();
            InsnTarget bothNonNull = new InsnTarget ();
            InsnTarget compared = new InsnTarget ();

            // The stack starts as op1 op2, and the first test checks op2 on a copy. When op2 is
            // null, op1 decides between 0 (both null) and 1. When op2 is non-null, a null op1
            // gives -1, and two non-null Strings call compareTo(). Every path leaves one int at
            // compared, and only its sign matters to the branch.
            begin = begin.append (Insn.create (opc_dup2))
                         .append (Insn.create (opc_ifnonnull, op2NonNull))
                         // second operand is null
                         .append (Insn.create (opc_pop2))
                         .append (Insn.create (opc_ifnonnull, op1NonNull))
                         .append (Insn.create (opc_iconst_0))
                         .append (Insn.create (opc_goto, compared))
                         .append (op1NonNull)
                         .append (Insn.create (opc_iconst_1))
                         .append (Insn.create (opc_goto, compared))
                         // second operand is non-null
                         .append (op2NonNull)
                         .append (Insn.create (opc_ifnonnull, bothNonNull))
                         .append (Insn.create (opc_pop2))
                         .append (Insn.create (opc_iconst_m1))
                         .append (Insn.create (opc_goto, compared))
                         .append (bothNonNull)
                         .append (Insn.create (opc_invokevirtual, 
                                     c.pool().addMethodRef ("java/lang/String", "compareTo", "(Ljava/lang/String;)I")))
                         .append (compared);
            return branchToBoolean (begin, opCode, sense);
        }

    }  // end of class QPT.Relational

    /**
    * True if the instance is an (indirect) instance of the specified class.
    */
    public class InstanceOf extends Expr
    {
        Expr op1;
        Class op2;

        public InstanceOf (int pos, Expr op1, Class op2)  
        {
            super (pos);
            this.op1 = op1;
            this.op2 = op2;
            // The null literal is accepted as the first operand. Primitive operands and primitive
            // target classes are rejected, and canCast() refuses tests that can never hold, such
            // as a String expression against Integer.
            Class t = op1.getResultType();
            if (t != null && t.isPrimitive())
                error (new int[]{op1.pos, pos}, "First operand must be a reference type for instanceof");
            if (op2.isPrimitive())
                error (pos, "Second operand must be a class name for instanceof");

	    if (!canCast (t, op2)) 
                error (pos, "It is impossible for an expression of type '"+t+"' to be an instance of '"+op2+"'");
        } 

        public Expr getFoldedExpr()
        {
            return this;  // no folding needed
        }
        
        public Class getResultType ()
        {
            return boolean.class; 
        }

        Expr   notOpt (boolean negate)
        {
            return negate ? new Unary (pos, LOGICAL_COMPLEMENT, this) : this;
        }

        public QueryEvalNode   collOpt ()
        {
            // Never uses an index; a filter evaluates the test for each element.
            return new FilterEvalNode (new CollectionEvalNode(), this);
        }
        
        final boolean  isInvariant () 
        {
            // Depends only on the tested expression, because the class operand is fixed.
            return op1.isInvariant();
        }

        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            begin = op1.getInstructions (begin, c, withNullPtrChecks);
            // instanceof leaves 1 or 0 on the stack, already in the boolean form other nodes
            // expect; a null reference gives 0.
            begin = begin.append (Insn.create (opc_instanceof, 
                                               c.pool().addClass (Utilities.getClassVMName (op2))));
            return begin;
        }

        public String toString ()
        {
            return  identityToString () +
                    ": op1=" + op1.identityToString() +
                    ", op2=" + op2.toString() +
                    ", " +
                    super.toString ();
        }
 
        String toPrintString () 
        {
            return "{" + op1.toPrintString() + " instanceof " + op2.getName() + "}";
        }

        void print (PrintWriter out, int level) 
        {
            String single = indentedString (level, toPrintString ());
            if (single.length() <= 80) 
                out.println (single);
            else {
                out.println (indentedString (level, "{"));
                op1.print (out, level+1);
                out.println (indentedString (level, "instanceof"));
                out.println (indentedString (level+1, op2.getName()));
                out.println (indentedString (level, "}"));
            }
        }
    }  // end of class QPT.InstanceOf 

    /**
     * null is the lowest value, and UNBOUND_LOW and UNBOUND_HIGH are recognised by identity, so
     * only those exact objects act as bounds. minString("b", "a") is "a", and minString(x,
     * UNBOUND_HIGH) is x. Code generated for min on Strings also calls this.
     */
    public static String minString (String x, String y)
    {
	// null is lower than everything, including UNBOUND_LOW
        if (x == null|| y == null)
            return null;
        else if (x == IndexFilterEvalNode.UNBOUND_LOW || (y == IndexFilterEvalNode.UNBOUND_LOW))
            return IndexFilterEvalNode.UNBOUND_LOW;
        else if (x == IndexFilterEvalNode.UNBOUND_HIGH)
            return y;
        else if (y == IndexFilterEvalNode.UNBOUND_HIGH)
            return x;
        else
            return x.compareTo (y) < 0 ? x : y;
    }

    /**
     * Like minString(), except that a null argument yields the other one, so maxString(null, "x")
     * is "x"; code generated for max on Strings also calls this.
     */
    public static String maxString (String x, String y)
    {
	// null is lower than everything, including UNBOUND_LOW
        if (x == null)
            return y;
        else if (y == null)
            return x;
        if (x == IndexFilterEvalNode.UNBOUND_HIGH || (y == IndexFilterEvalNode.UNBOUND_HIGH))
            return IndexFilterEvalNode.UNBOUND_HIGH;
        else if (x == IndexFilterEvalNode.UNBOUND_LOW)
            return y;
        else if (y == IndexFilterEvalNode.UNBOUND_LOW)
            return x;
        else
            return x.compareTo (y) > 0 ? x : y;
    }
        
    // ===== min and max of two operands =====
    public class MinOrMax extends QPT.BinaryExpr
    {
        /* 
         * Create a new operation, checking the operand types.
         */
        public MinOrMax (int pos, byte genericMinOrMax, Expr op1, Expr op2) 
        {
            // A String or null-literal operand on each side gives a String result. Otherwise
            // mismatched types are reported, and numeric operands go through binary promotion, so
            // min(a, 2L) with an int a computes in long.
            super (pos, genericMinOrMax, op1, op2);
                                                                    
            switch (genericMinOrMax) {
                case QPT.MIN:
                case QPT.MAX:

                    Class t1 = op1.getResultType ();            
                    Class t2 = op2.getResultType ();            
                    if (t1 == java.lang.String.class && t2 == java.lang.String.class) {
                        operationType = java.lang.String.class;
                    } else if (t1 == java.lang.String.class && t2 == null) {
                        operationType = java.lang.String.class;
                    } else if (t1 == null && t2 == java.lang.String.class) {
                        operationType = java.lang.String.class;
                    } else if (typesMismatched (t1, t2)) {
                       error (new int[]{op1.pos, pos, op2.pos}, "Types mismatched in this operation; " + 
                                           "operand types: " + quote(t1) + " and " + quote(t2));
                    } else if (isNumericType (t1) || t1 == String.class) {
                        operationType = doBinaryNumericPromotions ();
                    } else {
                        error (new int[]{op1.pos, pos}, "Type must be numeric or String for this operator");
                    }
                    break;

                default:
                    throw new FatalInternalException ("Bad op: " + genericMinOrMax);
            }
        }
        
        // Only int literals are folded.
        public Expr getFoldedExpr()
        {
            Expr result;
            // Types are read before the operands fold, and only two int operands fold: min(3, 7)
            // becomes 3, while min(3L, 7L) stays a node.
            Class t1 = op1.getResultType ();
            Class t2 = op2.getResultType ();
            op1 = op1.getFoldedExpr ();
            op2 = op2.getFoldedExpr ();

            if ((op1 instanceof QPT.Literal)  && 
                (op2 instanceof QPT.Literal)) { 

                QPT.Literal l1 = (QPT.Literal)op1;
                QPT.Literal l2 = (QPT.Literal)op2;

                if (t1 == int.class && t2 == int.class) {
                    int val1 = l1.intValue ();
                    int val2 = l2.intValue  ();
                    result = new QPT.Literal (pos, 
                        new Integer ((genericOp == MIN) ? 
                                          ((val1<val2) ? val1 : val2) :       // min
                                          ((val1>val2) ? val1 : val2) ));     // max
	        } else {
	            result = this;  // still not ready for folding
                }
            } else {
                result = this;  // still not ready for folding 
            }
            return result; 
        }
        
        public Class getResultType ()
        {
            return operationType;
        }
        
        final boolean  isInvariant () 
        {
            return op1.isInvariant() && op2.isInvariant();
        }
        
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            begin = op1.getInstructions (begin, c, withNullPtrChecks);
            begin = op2.getInstructions (begin, c, withNullPtrChecks);

            if (operationType == java.lang.String.class) {
                // String min and max call this class's static minString() or maxString() from the
                // generated code, so the generated class must be able to load this class.
                return begin.append (Insn.create (opc_invokestatic, 
                    c.pool().addMethodRef ("com/zenvenix/util/query/QPT", 
                                           (genericOp == MIN) ?  "minString" : "maxString", 
                                           "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;" )));
            }

            String signature;
            // Promotion has already made narrow operands int, so they use the int overloads of
            // Math.min and Math.max.
            if ((operationType == byte.class) || (operationType == short.class) 
                                              || (operationType == char.class) 
                                              || (operationType == int.class)) {
                signature = "(II)I";
            } else if (operationType == long.class) {
                signature = "(JJ)J";
            } else if (operationType == float.class) {
                signature = "(FF)F";
            } else if (operationType == double.class) {
                signature = "(DD)D";
            } else {
                throw new FatalInternalException ("Bad type: " + operationType);
            }
            return begin.append (Insn.create (opc_invokestatic, 
                c.pool().addMethodRef ("java/lang/Math", 
                                       (genericOp == MIN) ?  "min" : "max", 
                                       signature)));
        }

        String operatorImage ()
        {
           return genericOp == MIN ? "min" : "max";
        }
    }  // end of class QPT.MinOrMax


   // ===== Pattern match (~~) operator =====

   /**
    * Result type is boolean.
    */
    public class PatternMatch extends Expr
    {
	/**
	 * The text to match against
	 */
        Expr text;

	/**
	 * The pattern to match against
	 */
	Expr pattern;

        public PatternMatch (int pos, Expr text, Expr pattern) 
        {
	    super (pos);
            this.text = text;
	    this.pattern = pattern;

	    // Both operands must have type String or be the null literal; any other type is reported
	    // at the offending operand.
	    if (text.getResultType() != String.class && text.getResultType() != null) 
		error (text.pos, "The operand to the '~~' operator that specified the text to match was not a String.");

	    if (pattern.getResultType() != String.class && pattern.getResultType() != null) 
		error (pattern.pos, "The pattern operand to the '~~' operator was not a String.");
	}

        boolean  isInvariant () { return text.isInvariant() && pattern.isInvariant(); }

        public Class getResultType ()
        {
            return boolean.class;
        }
        
        QueryEvalNode   collOpt ()
        {
	    // With an invariant pattern and an ordered index on the text's path, matching goes to an
	    // index filter using MATCH_PATTERN; otherwise every element is filtered.
	    if (pattern.isInvariant()) {
		IndexDescriptor id;
		if ((id = text.getIndex(true)) != null) 
		    return new IndexFilterEvalNode (elementType, id.elementClass(), id.pathString(), text, pattern, MATCH_PATTERN);
	    }
	    return new FilterEvalNode (new CollectionEvalNode(), this);
        }

        public Expr getFoldedExpr ()
        {
            text = text.getFoldedExpr ();
            pattern = pattern.getFoldedExpr ();
	    // A literal pattern is checked while folding. With literal text as well, the whole match
	    // folds to a Boolean literal; otherwise PatternMatcher.parse() only validates the pattern.
	    if (pattern instanceof QPT.Literal) {
	       try {
	    	   java.lang.String p = ((QPT.Literal)pattern).stringValue ();
		   if (text instanceof QPT.Literal) {
		       PatternMatcher pm = new PatternMatcher (p);
		       String s = ((QPT.Literal)text).stringValue ();
		       return new QPT.Literal (pos, new Boolean(pm.match (s)));
		   } else {
		       // only check that the pattern is valid
    		       PatternMatcher.parse (p);
	               return this;
		   }
               } catch (InvalidPatternException e) {
		    // The error caret goes at the pattern's position plus the offset the exception reports
		    // inside the pattern.
		    error (pattern.pos + e.errorOffset, e.getMessage ());
		    return this;
	       }	
            }
            return this;
        }

        Expr   notOpt (boolean negate)
        {
            return negate ? new Unary (pos, LOGICAL_COMPLEMENT, this) : this;
        }

        Insn getInstructions (Insn code, ClassFile cf, boolean withNullPtrChecks)
        {
	    Insn begin = code;
            ConstantPool pool = cf.pool ();

            String signature = "Lcom/zenvenix/util/query/PatternMatcher;";
            String prefix = "patternMatcher";

	    // An invariant pattern gives the same matcher for every element, so it is built once per
	    // generated object and kept in a new private field; a varying pattern builds a new matcher
	    // on each evaluation.
	    if (pattern.isInvariant()) {
	        // An invariant pattern is compiled once and cached in a new private
	        // field named with the next numeric suffix not yet used in the class.
                Vector fields = cf.fields();
                int fieldcount = fields.size();
       		int n = 0;

	        // Scans existing fields for numeric suffixes after patternMatcher and takes one past
	        // the largest: with patternMatcher0 and patternMatcher3 present, the new field is
	        // patternMatcher4. Non-numeric suffixes are ignored, and with no such field the name
	        // is patternMatcher0.
	        for (int i = 0; i < fieldcount; i++) {
	                java.lang.String s = ((ClassField)(fields.elementAt(i))).name().asString();
		        if (s.startsWith(prefix)) 
               		    try  {
                	                int j = Integer.parseInt(s.substring(prefix.length()));
	                                if (j >= n) 
       		                                  n = j + 1;
	                         } catch (NumberFormatException nb) { }
        	}
                String fieldName = prefix + n;

		// Access flag 2 is the JVM's private flag; the field has the PatternMatcher type and no
		// attributes.
		cf.addField (new ClassField (2,  // private
			                     pool.addUtf8 (fieldName),
                                             pool.addUtf8 (signature),
					     new AttributeVector ()));
	        ConstFieldRef fr = pool.addFieldRef (cf.className().asString(), fieldName, signature);

		// load the cached matcher
		begin = begin.append (Insn.create (opc_aload_0))
			     .append (Insn.create (opc_getfield, fr));

                // If the field already holds a matcher, the construction code is skipped.
                // Otherwise aload_0, new and dup set up the constructor call and putfield. The
                // label after putfield reloads the field, so both paths continue with the matcher
                // on the stack.
                InsnTarget instanceExists = new InsnTarget ();   
		begin = begin.append (Insn.create (opc_ifnonnull, instanceExists));

		// create the matcher and store it in the field
		begin = begin.append (Insn.create (opc_aload_0))
			     .append (Insn.create (opc_new, pool.addClass ("com/zenvenix/util/query/PatternMatcher")))
 			     .append (Insn.create (opc_dup));

		// The pattern's own code runs only on the first evaluation, while the field is still null.
		begin = pattern.getInstructions (begin, cf, withNullPtrChecks)
			       .append (Insn.create (opc_invokespecial, pool.addMethodRef 
            					                 ("com/zenvenix/util/query/PatternMatcher", "<init>", "(Ljava/lang/String;)V")))
			       .append (Insn.create (opc_putfield, fr))
			       .append (instanceExists)
			       .append (Insn.create (opc_aload_0))
			       .append (Insn.create (opc_getfield, fr));
            } else {
		begin = begin.append (Insn.create (opc_new, pool.addClass 
            		                                        ("com/zenvenix/util/query/PatternMatcher")))
			     .append (Insn.create (opc_dup));

		begin = pattern.getInstructions (begin, cf, withNullPtrChecks)
			       .append (Insn.create (opc_invokespecial, pool.addMethodRef 
            					                      ("com/zenvenix/util/query/PatternMatcher", "<init>", "(Ljava/lang/String;)V")));
            }

	    // evaluate the text and invoke PatternMatcher.match()
               begin = text.getInstructions (begin, cf, withNullPtrChecks)
			   .append (Insn.create (opc_invokevirtual, pool.addMethodRef 
									("com/zenvenix/util/query/PatternMatcher", "match", "(Ljava/lang/String;)Z")));
	    // The text is pushed after the matcher as the call's argument, and match() leaves the
	    // boolean result on the stack.
	    return begin;
        }

        public String toString ()
        {
            return  identityToString () +
                    ": text="    + text.identityToString() +
			        ", pattern= " + pattern.identityToString();
        }
 
        String toPrintString () 
        {
            return "{" + text.toPrintString() +
                   " ~~ " + pattern.toPrintString() + "}";
        }

        void print (PrintWriter out, int level) 
        {
            String single = indentedString (level, toPrintString ());
            if (single.length() <= 80) 
                out.println (single);
            else {
                out.println (indentedString (level, "{"));
                text.print (out, level+1);
                out.println (indentedString (level, "~~"));
                pattern.print (out, level+1);
                out.println (indentedString (level, "}"));
            }
        }
    }  // end of class QPT.PatternMatch 



   // ===== AND / OR =====

    /**
     * Represents the conditional operations && and ||.
     */
    public class ConditionalAndOr extends QPT.NaryExpr
    {
        /**
         * Holds QPT.AND or QPT.OR, the same codes that bitwise & and | use; the node class tells
         * them apart.
         */
        int logicalOp;

        public ConditionalAndOr (int pos, int logicalOp, Vector operandVector) 
        {
            super (pos, operandVector);
            this.logicalOp = logicalOp;
            // Every non-boolean operand is collected so that one error marks all of them; a && 3
            // && b puts a single caret under the 3.
            Vector irregularOperandPositionVector = new Vector ();

            if (logicalOp == QPT.AND || logicalOp == QPT.OR) {
            
                // collect the positions of all non-boolean operands
                for (int i = 0; i < ops.length; i++) {
                    Expr e = ops[i];
                    if (e.getResultType () != boolean.class) {
                        irregularOperandPositionVector.addElement (new Integer (e.pos));
                    }
                }
            } else {    
                // Any other code is an internal error, thrown before the operand check reports
                // anything.
                throw new FatalInternalException ("Bad ConditionalAndOr operator: " + logicalOp);
            }

            if (irregularOperandPositionVector.size() != 0)  {
                int[] positions = new int[irregularOperandPositionVector.size()];
                for (int i = 0; i < irregularOperandPositionVector.size(); i++) 
                     positions[i] = ((Integer)irregularOperandPositionVector.elementAt(i)).intValue ();

                error (positions, "Operator cannot be applied to non-boolean value");
            }
        }

       // returns a copy of ``ops'' without its ``removalCount'' null elements.
       Expr[] removeNullElements  (Expr[] ops, int removalCount)
       {
           // removalCount must equal the number of null entries; fewer would index past the end of
           // newOps, and more would leave trailing nulls.
           int j = 0;
           Expr[] newOps = new Expr[ops.length-removalCount];
           for (int i = 0; i < ops.length; i++) 
               if (ops[i] != null)
                  newOps[j++] = ops[i];
           return newOps;
       }

       /**
        * Convert all sub-expressions to their folded variants and 
        * if possible:
        *   (literal1 && nonliterals*) => (nonliterals*)   iff (literal1 is true)
        *   (literal1 && nonliterals*) => false           iff (literal1 is false)
        * and correspondingly for ||.
        */
        public Expr getFoldedExpr()
        {
            Expr result = this;
            QPT.Literal lit;

            // The replacement literal takes the first operand's position, read before folding can
            // replace that operand.
            int pos = ops[0].pos;
            int nullCount = 0;
            // The loop stops as soon as result is replaced, so operands after a deciding literal
            // are not folded. (true && x && false) nulls the true, folds x, and then returns the
            // literal false.
            for (int i = 0; (i < ops.length) && (result == this); i++) {
                ops[i] = ops[i].getFoldedExpr ();
                if ((ops[i] instanceof QPT.Literal)) {
                    lit = (QPT.Literal)(ops[i]);
                    boolean current = lit.booleanValue();

                    // false && ... is false, true || ... is true
                    if ( (logicalOp == QPT.AND && !current) || 
                         (logicalOp == QPT.OR && current)) {
                             result = new QPT.Literal (pos, new Boolean(logicalOp == QPT.OR));  // true if OR
                    } else if (logicalOp == QPT.AND || logicalOp == QPT.OR) {
                        // the literal has no effect; remove it after the loop
                        ops[i] = null;
                        nullCount++;
                    }
                }
            } 
            // If every operand was a neutral literal, the identity value remains: true for &&,
            // false for ||, so (true && true) folds to true. Otherwise the nulls are squeezed out,
            // which can leave a one-operand node.
            if (nullCount == ops.length) 
                 result = new QPT.Literal (pos, new Boolean(logicalOp == QPT.AND));  // true if AND
            else if (nullCount > 0) 
                 ops = removeNullElements (ops, nullCount);

            return result;
        }

        QueryEvalNode   collOpt ()
        {
            // The two operators are planned differently: AND intersects index plans and adds a
            // residual filter, while OR unions the plans.
            return (logicalOp == QPT.OR) ? collOrOpt () : collAndOpt ();
        }

        Expr   notOpt (boolean negate)
        {
            // Operands are normalized first with the same flag; when negating, De Morgan needs
            // every operand negated and the operator swapped.
            for (int i = 0; i < ops.length; i++)
                ops[i] = ops[i].notOpt (negate);
            if (negate) {
                // De Morgan: negate the operands and swap && and ||
                Vector operandVector = new Vector ();
                for (int i = 0; i < ops.length; i++)
                    operandVector.addElement (ops[i]);
                // The swapped node goes back through the constructor, which re-checks that every
                // negated operand is boolean.
                return new QPT.ConditionalAndOr (pos, (logicalOp == QPT.OR) ? QPT.AND : QPT.OR, operandVector);
            }
            return this;
        }

        // Merges index filters on the same index path.
        private void groupIndexFilter (Hashtable filtersByPath, IndexFilterEvalNode node)
        {
            String indexPath = node.getIndexPath ();
            // Two index filters on the same path merge into one: OR adds the other's matches and
            // AND keeps only the common ones. age > 5 && age < 10 becomes a single filter on the
            // age path.
            IndexFilterEvalNode extant = (IndexFilterEvalNode)filtersByPath.get (indexPath);
            if (extant == null)
                filtersByPath.put (indexPath, node);
            else if (logicalOp == QPT.OR)
                extant.addAll (node);
            else
                extant.retainAll (node);
        }

        // Collects the predicate of a filter applied directly to the collection.
        private boolean tryGroupPredicate (Vector predicates, FilterEvalNode node)
        {
            // Only filters applied directly to the whole collection are taken apart, so their
            // predicates can be recombined into a single filter.
            if (node.getChild () instanceof CollectionEvalNode) {
                predicates.addElement (node.getPredicate ());
                return true;
            }
            return false;
        }

        // Returns the evaluation nodes of the operands, with index filters on the
        // same path merged, and adds simple filter predicates to ``predicates''.
        private Vector groupOperands (Vector predicates)
        {
            // The result lists the merged index filters first, in the Hashtable's unspecified
            // order, then the other plans in operand order.
            Hashtable filtersByPath = new Hashtable (5);
            Vector others = new Vector (5);
            for (int i = 0; i < ops.length; i++) {
                QueryEvalNode node = ops[i].collOpt ();
                if (node instanceof IndexFilterEvalNode) {
                    groupIndexFilter (filtersByPath, (IndexFilterEvalNode)node);
                } else if (node instanceof FilterEvalNode) {
                    if (!tryGroupPredicate (predicates, (FilterEvalNode)node))
                        others.addElement (node);
                } else {
                    others.addElement (node);
                }
            }
            Vector result = new Vector (5);
            Enumeration e = filtersByPath.elements ();
            while (e.hasMoreElements ())
                result.addElement (e.nextElement ());
            for (int i = 0; i < others.size(); i++)
                result.addElement (others.elementAt (i));
            return result;
        }

        QueryEvalNode collAndOpt () 
        {
            Vector predicates = new Vector (5);
            // The index plans are intersected, and the collected predicates are then applied once
            // on top of the result.
            Vector candidates = groupOperands (predicates);
            QueryEvalNode node;
            if (candidates.size() == 0)
                node = new CollectionEvalNode();
            else if (candidates.size() == 1)
                node = (QueryEvalNode)candidates.elementAt (0);
            else
                node = new IntersectionEvalNode (candidates);

            if (predicates.size() == 0)
                return node;

            Expr predicate;
            // Several predicates are recombined by reusing this node with ops replaced, so from
            // here on it tests only those predicates, still with AND.
            if (predicates.size() == 1) {
                predicate = (Expr)predicates.elementAt (0);
            } else {
                Expr[] newOps = new Expr[predicates.size()];
                for (int i = 0; i < predicates.size(); i++)
                    newOps[i] = (Expr)predicates.elementAt (i);
                ops = newOps;
                predicate = this;
            }
            // A single index plan absorbs the predicate through retainAll(), which avoids a
            // separate filter layer.
            if (candidates.size() == 1 && node instanceof IndexFilterEvalNode) {
                ((IndexFilterEvalNode)node).retainAll (predicate);
                return node;
            }
            // x == 5 && y > 3 with an index only on x gives the index filter on x with y > 3
            // retained; with no index at all, it gives one filter over the collection that tests
            // both comparisons.
            return new FilterEvalNode (node, predicate);
        }

        QueryEvalNode collOrOpt () 
        {
            Vector predicates = new Vector (5);
            Vector candidates = groupOperands (predicates);
            // Plain predicates are ORed together in this node, with ops replaced, as one filter
            // over the whole collection, and the index plans are then unioned with it.
            Expr[] newOps = new Expr[predicates.size()];
            FilterEvalNode filter = null;
            if (predicates.size() > 0) {
                for (int i = 0; i < predicates.size(); i++)
                    newOps[i] = (Expr)predicates.elementAt (i);
                ops = newOps;
                filter = new FilterEvalNode (new CollectionEvalNode(), this);
            } else if (candidates.size() == 1) {
                // A single index plan with no other predicates is returned as it is.
                return (QueryEvalNode)candidates.elementAt (0);
            }
            // With no index plans, the predicate filter alone is returned.
            if (candidates.size() == 0)
                return filter;
            if (filter != null)
                candidates.addElement (filter);
            return new UnionEvalNode (candidates);
        }

        public Class getResultType ()
        {
            return boolean.class;
        }

        // Short-circuit evaluation: branch out as soon as an operand decides the result.
        Insn  getInstructions (Insn begin, ClassFile c, boolean withNullPtrChecks)
        {
            // Each operand's 0 or 1 is tested as soon as it is pushed. For && a 0 jumps to push 0,
            // for || a 1 jumps to push 1, and getting through every test pushes 1 for && or 0 for
            // ||.
            boolean isAnd = logicalOp == QPT.AND;
            InsnTarget shortCircuit = new InsnTarget ();
            int branchOp = isAnd ? opc_ifeq : opc_ifne;
            for (int i = 0; i < ops.length; i++)
                begin = ops[i].getInstructions (begin, c, withNullPtrChecks)
                              .append (Insn.create (branchOp, shortCircuit));
            begin = begin.append (Insn.create (isAnd ? opc_iconst_1 : opc_iconst_0));
            InsnTarget done = new InsnTarget ();
            return begin.append (Insn.create (opc_goto, done))
                        .append (shortCircuit)
                        .append (Insn.create (isAnd ? opc_iconst_0 : opc_iconst_1))
                        .append (done);
        }

        public String operatorImage ()
        {
            if (logicalOp == QPT.AND)
                return "&&";
            return "||";
        }

    } // end of class QPT.ConditionalAndOr 


    // =====  Lvalue ==========
    //  Implemented by parse tree nodes that may carry an index path.
    
    public interface Lvalue
    {
	/**
	 * @return null, if there is no index that could be used to answer this 
	 * @return IndexDescriptor that will assist in evaluating this predicate
	 */
	public IndexDescriptor getIndex (boolean needsOrder); 

	/** 
	 * Returns the index path string of this node, or null
	 */
	public String getIndexString ();  

	/** 
	 * Sets the string denoting the path visible through this node
	 */
	public void setIndexString (String s); // called during name resolution

    } // end of interface QPT.Lvalue


} // end of class QPT

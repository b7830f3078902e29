/*
 * Wraps a root QueryEvalNode and carries it from an unbound tree to a bound one that performs a
 * single collection operation. The public constructor computes method objects for the node tree
 * and builds a Methods instance from them; bind then creates a separate tree holding checked
 * free-variable bindings, its own clone of that Methods and a bound copy of the node. A bound tree
 * rejects any second call to pick, getSet or iterator through the used flag. Depending on
 * Query.debugLevel, each operation prints index-usage counts and a dump of the tree to System.err.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;
import com.zenvenix.StaleEnumeratorException;
import com.zenvenix.Transaction;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Evaluation tree.
 *
 * @see	QueryEvalNode
 */
public final class QueryEvalTree {

    /**
     * In an unbound tree this node is in the METHODS_COMPUTED state; in a bound tree it is the
     * copy returned by bind, in the BOUND state.
     */
    private QueryEvalNode node;
    /**
     * Generated once for the unbound tree; each bound tree binds its own clone instead of this
     * instance.
     */
    private Methods methods;
    private FreeVariables freeVariables;
    /**
     * Set by the first collection operation; assertUnused throws on every later one.
     */
    private boolean used = false;
    /**
     * Only assigned in bound trees; NodeIterator reads it to decide whether to track transactions
     * and to test staleness.
     */
    Collection collection;

    /**
     * Incremented through node.collectStatistics and read only by maybePrintStatistics.
     */
    int indexLookups;
    int nonIndexLookups;
    
    public QueryEvalTree(QPT qpt, QueryEvalNode node) {
	this.node = node;	

	// computeMethods asserts the node is still METHODS_NOT_COMPUTED, so a node that already backs
	// another tree makes this constructor throw.
	MethodsGenerator generator = new MethodsGenerator(qpt.freeVariables,
					                  qpt.elementType);
	this.node.computeMethods(generator);

	// The Methods instance is created only after computeMethods has walked the node tree, using
	// the element type's class loader.
	methods = generator.createInstance(qpt.elementType.getClassLoader());
	freeVariables = qpt.freeVariables;

	if (Query.debugLevel() >= 5) {	// Verbose debugging
	    System.err.println("\nQuery debugging -- unbound evaluation tree:");
	    PrintWriter writer = new PrintWriter(System.err);
	    print(writer);
	    writer.flush();
	}
    }

    public QueryEvalTree bind(FreeVariableBindings freeVarBindings,
                              final Collection collection) {
	// Each call returns a new tree, so one unbound tree can be bound many times while each bound
	// tree stays single-use.
	return new QueryEvalTree(this, freeVarBindings, collection);
    }

    public Object pick() { 
	assertUnused();
	used = true;
	
	Object result = null;
	NoSuchElementException exception = null;

	// The exception is held and rethrown at the end so statistics and debug output still appear
	// when the node is empty, as node.pick throws once its max size is 0.
	try {
	    result = node.pick();
	}
	catch (NoSuchElementException e) {
	    exception = e;
	}

	maybePrintStatistics();

	if (Query.debugLevel() >= 5) {	// Verbose debugging
	    System.err.println("\nQuery debugging -- bound evaluation tree:");
	    PrintWriter writer = new PrintWriter(System.err);
	    print(writer);
	    writer.flush();
	}

	if (exception != null) {
	    throw exception;
	}

	return result;
    }

    public Set getSet() { 
	assertUnused();
	used = true;

	// Passing true makes the node drop its reference to the set, so the returned set is not kept
	// by the tree.
	Set result = node.getSet(true);
 
	maybePrintStatistics();

	if (Query.debugLevel() >= 5) {	// Verbose debugging
	    System.err.println("\nQuery debugging -- bound evaluation tree:");
	    PrintWriter writer = new PrintWriter(System.err);
	    print(writer);
	    writer.flush();
	}

	return result;
    }

    public Iterator iterator() { 
	assertUnused();
	used = true;

	// Evaluation is lazy: statistics and debug output are printed by NodeIterator when iteration
	// first reaches the end, not here.
	return new NodeIterator();
    }

    public void print(PrintWriter writer) {
	writer.println(this + " {");
	writer.println("  Free variables:");

	if (freeVariables.isEmpty()) {
	    writer.println("    None");
	}
	else {
	    Enumeration names = freeVariables.keys();
	    while (names.hasMoreElements()) {
		String name = (String) names.nextElement();
		Class type = (Class) freeVariables.get(name);
		writer.println("    " + name + ": " + type);
	    }
	}

	writer.println("  Evaluation node:");
	// Indent level 2 nests the node dump under the section headings above.
	node.print(writer, 2);

	writer.println("}");
    }
    
    private QueryEvalTree(QueryEvalTree unbound,
			  FreeVariableBindings freeVarBindings,
                          Collection collection) {
	// Bindings are checked before cloning or binding anything, so invalid bindings fail with a
	// QueryException and no bound node is created.
	freeVariables = unbound.freeVariables;
        
	checkBindings(freeVarBindings);

	methods = (Methods) unbound.methods.clone();
	methods.bind(freeVarBindings);

	// The unbound node must be METHODS_COMPUTED; the bound copy works against the cloned, bound
	// methods.
	node = unbound.node.bind(freeVarBindings, collection, methods);

        this.collection = collection;
    }

    private void assertUnused() {
	if (used) {
	    throw new FatalInternalException(
                "Attempt to perform a second collection operation " +
		"on a query evaluation tree.");
	}
    }

    /**
     * Collects three comma-separated name lists and reports them together in one QueryException;
     * for free variables {a, b} and bindings {a, c}, b is reported missing and c extra.
     */
    private void checkBindings(FreeVariableBindings freeVarBindings) {
	String missingVarsError = null, extraVarsError = null, 
	       badValuesError = null;

	/* Verify that all free variables have values. */
	Enumeration names = freeVariables.keys();
	while (names.hasMoreElements()) {
	    String name = (String) names.nextElement();
	    if (!freeVarBindings.containsKey(name)) {
		missingVarsError = 
		    (missingVarsError == null ? "" 
				              : missingVarsError + ", ")
                    + name;
	    }
	}

	/* Verify that all values mapped to free variables in the query. */
	names = freeVarBindings.keys();
	while (names.hasMoreElements()) {
	    String name = (String) names.nextElement();
	    if (!freeVariables.containsKey(name)) {
		extraVarsError = (extraVarsError == null ? ""
							 : extraVarsError + ", ")
				 + name;
	    }
	    else {
		// Only names that are free variables are type-checked; extra names go to the extra list
		// instead.
		if (!goodVariableValue((Class) freeVariables.get(name), 
				       freeVarBindings.get(name))) {
		    badValuesError = 
		        (badValuesError == null ? "" 
					        : badValuesError + ", ")
                         + name;
		}
	    }
	}

	if (missingVarsError != null || 
	    extraVarsError != null ||
	    badValuesError != null) {
	    String error = "Problems detected in free variable bindings.";

	    if (missingVarsError != null) {
		error += "\nNo values were specified for the following " +
			 "variables: " + missingVarsError;
	    }

	    if (extraVarsError != null) {
		error += "\nValues were specified for the following variables, " +
			 "which were not free variables for the query: " + 
			 extraVarsError;
	    }

	    if (badValuesError != null) {
		error += "\nValues with the wrong type were specified " +
			 "for the following variables: " + badValuesError;
	    }
	
	    throw new QueryException(error);
	}
    }

    /**
     * Null passes only for reference types; reference types accept any assignable class, while a
     * primitive type requires its exact wrapper, so an Integer for a long variable fails.
     */
    private boolean goodVariableValue(Class expectedType, Object value) {
	if (value == null) {
	    return !expectedType.isPrimitive();
	}

	Class valueClass = value.getClass();

	if (!expectedType.isPrimitive()) {
	    return expectedType.isAssignableFrom(valueClass);
	}

	if (expectedType == Boolean.TYPE) { 
	    return (valueClass == Boolean.class);
	}
	else if (expectedType == Byte.TYPE) {
	    return (valueClass == Byte.class);
	}
	else if (expectedType == Short.TYPE) {
	    return (valueClass == Short.class);
	}
	else if (expectedType == Character.TYPE) {
	    return (valueClass == Character.class);
	}
	else if (expectedType == Integer.TYPE) {
	    return (valueClass == Integer.class);
	}
	else if (expectedType == Long.TYPE) {
	    return (valueClass == Long.class);
	}
	else if (expectedType == Float.TYPE) {
	    return (valueClass == Float.class);
	}
	else if (expectedType == Double.TYPE) {
	    return (valueClass == Double.class);
	}
	else { // Should never happen
	    throw new FatalInternalException("Unexpected type: " + 
					     expectedType);
	}
    }

    void collectStatistics() {
        node.collectStatistics(this);
    }

    /**
     * Statistics are collected and printed only at debug level 1 or above.
     */
    void maybePrintStatistics() {
	if (Query.debugLevel() < 1) {
	    return;
	}

	collectStatistics();
	System.err.println("\nQuery debugging -- index usage:");
	System.err.println("  Indexed lookups: " + indexLookups);
	System.err.println("  Non-indexed lookups: " + nonIndexLookups);
    }

    /**
     * Wraps the root node's iterator, adds transaction-based staleness checks for persistent
     * collections, and prints debug output once when iteration ends.
     */
    class NodeIterator implements Iterator {
	
	private Iterator nodeIterator;

	/* Transaction last seen during iteration; null when the
	   collection is not persistent. */
	private Transaction lastTransaction;

	/* Flag indicating that debugging information has already been printed. */
	private boolean debugInfoDone;

	NodeIterator() {
	    nodeIterator = node.iterator(false);

	    // For non-persistent collections lastTransaction stays null and checkStale returns
	    // immediately.
	    if (ObjectStore.isPersistent(collection)) {
		lastTransaction = Transaction.current();
	    }
	}

	public boolean hasNext() {
	    checkStale();
	    
	    boolean hasNext = nodeIterator.hasNext();
	    // debugInfoDone keeps repeated hasNext calls after the end from printing the diagnostics
	    // again.
	    if (!hasNext && !debugInfoDone) {
		maybePrintDebugInfo();
	    }

	    return hasNext;
	}

	public Object next() {
	    checkStale();

	    try {
		return nodeIterator.next();
	    }
	    catch (NoSuchElementException e) {
		if (!debugInfoDone) {
		    maybePrintDebugInfo();
		}

		throw e;
	    }
	}

	public void remove() {
	    throw new UnsupportedOperationException(
		"The remove() method is not supported on this iterator.");
	}

	/**
	 * An aborted recorded transaction always makes the iterator stale; once it is merely no longer
	 * active, the current transaction is adopted and the collection itself is tested for
	 * staleness.
	 */
	private void checkStale() {
	    if (lastTransaction == null) {
		return;
	    }
	    else if (lastTransaction.isAborted()) {
		throw new StaleEnumeratorException("Query");
	    }
	    else if (!lastTransaction.isActive()) {
		lastTransaction = Transaction.current();
		if (ObjectStore.isStale(collection)) {
		    throw new StaleEnumeratorException("Query");
		}
	    }
	}

	private void maybePrintDebugInfo() {
	    maybePrintStatistics();

	    if (Query.debugLevel() >= 5) {	// Verbose debugging
		System.err.println("\nQuery debugging -- bound evaluation tree:");
		PrintWriter writer = new PrintWriter(System.err);
		print(writer);
		writer.flush();
	    }

	    debugInfoDone = true;
	}
    }
}

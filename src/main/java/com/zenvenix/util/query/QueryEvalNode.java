package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Node of an evaluation tree. A query parse tree (an instance of
 * <code>QPT</code>) is converted into an evaluation tree (an instance
 * of <code>QueryEvalTree</code>) as a step in query evaluation. The
 * nodes of an evaluation tree perform the collection operations of
 * the query.
 *
 * @see		QPT
 * @see		QueryEvalTree
 */
public abstract class QueryEvalNode extends PrintableNode {

    /* States for the QueryEvalNode state machine. These states
       summarize the work done on the node so far. */
    protected static final byte METHODS_NOT_COMPUTED = 1;
    /**
     * Unbound nodes move from METHODS_NOT_COMPUTED to METHODS_COMPUTED through computeMethods.
     * bind returns a separate node in BOUND and leaves this one in METHODS_COMPUTED.
     */
    protected static final byte METHODS_COMPUTED = 2;
    protected static final byte BOUND = 3;

    /* The state machine state for this node. */
    protected byte state = METHODS_NOT_COMPUTED;

    private Set set;	// The set represented by this node.
    /**
     * -1 means not yet estimated. getSet replaces both values with the exact size of the computed
     * set.
     */
    protected int minSize = -1, maxSize = -1;	// Min and max set sizes.
    
    /**
     * Computes Method objects for this node. The computation is
     * delegated to abstract method <code>computeMethodsInternal</code>,
     * implemented by each subclass.
     *
     * @param  generator   A MethodsGenerator from which a new
     *		<code>Methods</code> instance can eventually be
     *		created.
     */
    public final void computeMethods(MethodsGenerator generator) {
	assertState(METHODS_NOT_COMPUTED);

	// The state advances before delegating, so a second computeMethods on this node fails, even
	// one made from inside computeMethodsInternal.
	state = METHODS_COMPUTED;
	computeMethodsInternal(generator);
    }

    /**
     * Creates a bound instance of this node. Binding is delegated to
     * abstract method <code>bindInternal</code>.
     *
     * @param   bindings	Bindings for the free variables of the query.
     * @param   collection	The collection being queried.
     * @param   fieldNameMap	The <code>Methods</code> instance used
     *		by the bound query.
     */
     public final QueryEvalNode bind(FreeVariableBindings bindings,
     				     Collection collection,
				     Methods fieldNameMap) {
	assertState(METHODS_COMPUTED);

	QueryEvalNode result = bindInternal(bindings, collection, fieldNameMap);
	// Only the returned node is BOUND. This node stays METHODS_COMPUTED, so it can be bound again
	// with other bindings.
	result.state = BOUND;

	return result;
    }
    
    /** Computes and returns an arbitrary element of the collection. */
    public final Object pick() {
	// getMaxSize asserts BOUND, so pick and contains also need a bound node. The zero check relies
	// on the estimate alone.
	if (getMaxSize() == 0) {
	    throw new NoSuchElementException("No elements found");
	}

	return pickInternal();
    }

    public final boolean hasFastContains() {
	return hasFastContainsInternal();
    }

    public final boolean isSetComputed() {
	assertState(BOUND);
	return set != null;
    }

    /**
     * Returns the set of objects represented by this <code>QueryEvalNode</code>.
     *
     * @param     release If <code>true</code>, drops the internal reference
     *		to the computed set; otherwise the set is kept.
     */
    public final Set getSet(boolean release) {
	assertState(BOUND);

	Set result = (set == null ? computeSet() : set);

	// With release true the caller owns the returned set, and a later call computes it again.
	set = release ? null : result;

	/* If the set was computed, its size is no longer just an
	   estimate. */
	minSize = maxSize = result.size();
	
	return result;
    }

    /** Estimates the minimum size of this collection. */
    public final int getMinSize() {
	assertState(BOUND);

	if (minSize == -1) {
	    estimateSize();
	}

	return minSize;
    }

    /** Estimates the maximum size of this collection. */
    public final int getMaxSize() {
	assertState(BOUND);

	if (maxSize == -1) {
	    estimateSize();
	}

	return maxSize;
    }

    /** Determines whether the collection contains an element. */
    public final boolean contains(Object obj) {
	if (getMaxSize() == 0) {
	    return false;
	}

	// A set cached by getSet(false) answers directly, without the subclass test.
	return set != null ? set.contains(obj) : containsInternal(obj);
    }
    
    /** Returns an optimized enumerator for the collection. */
    public final Iterator iterator(boolean considerOrdering) {
	assertState(BOUND);

	return set != null ? set.iterator() : 
                             iteratorInternal(considerOrdering);
    }

    /**
     * Increments the fields of a QueryEvalTree that track index
     * usage and non-usage statistics.
     */
    public final void collectStatistics(QueryEvalTree qet) {
	assertState(BOUND);
	collectStatisticsInternal(qet);
    }
    
    /**
     * Method that must be implemented by each subclass to compute
     * <code>Method</code> objects for the node. 
     *
     * @param   generator A <code>MethodsGenerator</code> from which
     *		a <code>Methods</code> instance can eventually be
     *		created.
     */
    protected abstract void computeMethodsInternal(MethodsGenerator generator);

    /**
     * Create an instance of this node where all of the free variables
     * and method-invocation expressions have been bound.
     *
     * @param   freeVarBindings   Bindings for the free variables of
     *	    query.
     */
    protected abstract QueryEvalNode bindInternal(FreeVariableBindings freeVarBindings,
						  Collection collection, 
						  Methods methods);

    /** Actual implementation of <code>collectStatistics</code>. */
    protected abstract void collectStatisticsInternal(QueryEvalTree qet);

    protected abstract boolean hasFastContainsInternal();
   
    /** Actual implementation of containment testing. */
    protected abstract boolean containsInternal(Object obj);
    
    /**
     * Internal method called by method <code>iterator</code> to implement 
     * an enumerator.
     */
    protected abstract Iterator iteratorInternal(boolean considerOrdering);

    /** Computes and returns the set of elements represented by the node. */
    protected abstract Set computeSet();

    /** Computes estimates of the minimum and maximum size of the node. */
    protected abstract void estimateSize();

    /** Computes and returns an arbitrary element of the collection. */
    protected Object pickInternal() {
	// If the size estimate is above zero but no element exists, next() throws
	// NoSuchElementException.
	return set != null ? set.iterator().next() :
			     iteratorInternal(true).next();
    }
    
    /** Convenience method for asserting the state of the node. */
   protected final void assertState(byte state) {
	// A mismatch means the lifecycle order was broken, so it is reported as an internal error.
	if (this.state != state) {
	    throw new FatalInternalException("State was " + 
					     this.state + 
					     " but should be " + 
					     state);
	}
    }

    String identityToString() {
	// Class name plus hex hash code, e.g. "...UnionEvalNode@1a2b".
	return (getClass().getName() + "@" + 
	        Integer.toString(hashCode(), 16));
    }

    public String toString() {	
	String result = "state=";

	switch (state) {
	    case METHODS_NOT_COMPUTED: result += "METHODS_NOT_COMPUTED"; break;
	    case METHODS_COMPUTED: result += "METHODS_COMPUTED"; break;
	    case BOUND: result += "BOUND"; break;
	    default: result += state;
	}

	result += ", set=" + set + ", minSize=" + minSize + ", maxSize=" + maxSize;
	return result;
    }

    abstract String toPrintString();

    public abstract void print(PrintWriter writer, int indentLevel);
}

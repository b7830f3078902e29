package com.zenvenix.util.query;

import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Evaluation node that keeps the elements of its child for which a predicate holds. The predicate
 * is compiled into the query's generated methods.
 *
 * @see QueryEvalNode
 */
public final class FilterEvalNode extends QueryEvalNode {
    private final QueryEvalNode child;
    private final QPT.Expr predicate;
    /**
     * Stays -1 until computeMethods assigns it. Bound copies take it from the unbound node, so
     * computeMethods must run before bind.
     */
    private int predicateIndex = -1;
    /**
     * Null in an unbound node, so only bound nodes can be evaluated.
     */
    private Methods methods;
    /** Elements the predicate was evaluated on, counted as lookups without an index. */
    private int evaluations;

    public FilterEvalNode(QueryEvalNode child, QPT.Expr predicate) {
        this.child = child;
        this.predicate = predicate;
    }

    private FilterEvalNode(FilterEvalNode unbound, QueryEvalNode boundChild, Methods methods) {
        this.child = boundChild;
        this.predicate = unbound.predicate;
        this.predicateIndex = unbound.predicateIndex;
        this.methods = methods;
    }

    public QueryEvalNode getChild() {
        return child;
    }

    public QPT.Expr getPredicate() {
        return predicate;
    }

    protected void computeMethodsInternal(MethodsGenerator generator) {
        child.computeMethods(generator);
        predicateIndex = generator.addPredicate(predicate);
    }

    protected QueryEvalNode bindInternal(FreeVariableBindings freeVarBindings, Collection collection,
                                         Methods methods) {
        // The child is bound first, and the predicate and its index carry over to the new node.
        return new FilterEvalNode(this, child.bind(freeVarBindings, collection, methods), methods);
    }

    private boolean test(Object element) {
        // Every evaluation counts, those made by contains() as well as by iteration.
        evaluations++;
        return methods.predicate(predicateIndex, element);
    }

    protected void collectStatisticsInternal(QueryEvalTree qet) {
        // This node's count is added before the child's statistics are collected.
        qet.nonIndexLookups += evaluations;
        child.collectStatistics(qet);
    }

    protected boolean hasFastContainsInternal() {
        return child.hasFastContains();
    }

    protected boolean containsInternal(Object obj) {
        // The child is checked first, so the predicate runs only on elements the child holds.
        return child.contains(obj) && test(obj);
    }

    protected Iterator iteratorInternal(boolean considerOrdering) {
        final Iterator source = child.iterator(considerOrdering);
        return new Iterator() {
            private Object next;
            private boolean ready;

            public boolean hasNext() {
                // ready keeps a found element, so repeated calls to hasNext() do not skip it.
                while (!ready && source.hasNext()) {
                    Object o = source.next();
                    if (test(o)) {
                        next = o;
                        ready = true;
                    }
                }
                return ready;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Clearing ready makes the next hasNext() fetch a new element.
                ready = false;
                return next;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    protected Set computeSet() {
        // The result size is unknown in advance, so the set starts at the minimal capacity.
        Set result = new OSHashSet(1);
        // A set needs no order, so ordering is not requested from the child.
        for (Iterator i = iteratorInternal(false); i.hasNext();) {
            result.add(i.next());
        }
        return result;
    }

    protected void estimateSize() {
        // The predicate may reject every element or none, so the bounds run from 0 to the child's
        // maximum.
        minSize = 0;
        maxSize = child.getMaxSize();
    }

    String toPrintString() {
        return "{filter " + child.toPrintString() + " where " + predicate.toPrintString() + "}";
    }

    public void print(PrintWriter writer, int indentLevel) {
        String s = indentedString(indentLevel, toPrintString());
        // The indent counts toward the 80 characters. Longer output is split, with the child and
        // predicate one level deeper.
        if (s.length() <= 80) {
            writer.println(s);
            return;
        }
        writer.println(indentedString(indentLevel, "{filter"));
        child.print(writer, indentLevel + 1);
        writer.println(indentedString(indentLevel, "where"));
        predicate.print(writer, indentLevel + 1);
        writer.println(indentedString(indentLevel, "}"));
    }
}

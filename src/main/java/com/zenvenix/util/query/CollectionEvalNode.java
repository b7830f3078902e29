package com.zenvenix.util.query;

import com.zenvenix.util.FastContains;
import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Leaf evaluation node: every element of the collection being queried.
 *
 * @see QueryEvalNode
 */
public final class CollectionEvalNode extends QueryEvalNode {
    /**
     * Null in an unbound node. Only bind sets it.
     */
    private Collection collection;

    public CollectionEvalNode() {
    }

    private CollectionEvalNode(Collection collection) {
        this.collection = collection;
    }

    protected void computeMethodsInternal(MethodsGenerator generator) {
    }

    protected QueryEvalNode bindInternal(FreeVariableBindings freeVarBindings, Collection collection,
                                         Methods methods) {
        // Binding makes a new node, and the unbound node stays reusable for later bindings.
        return new CollectionEvalNode(collection);
    }

    protected void collectStatisticsInternal(QueryEvalTree qet) {
    }

    protected boolean hasFastContainsInternal() {
        // Unbound nodes cannot know; the planner treats the collection as slow.
        return collection instanceof FastContains;
    }

    protected boolean containsInternal(Object obj) {
        return collection.contains(obj);
    }

    protected Iterator iteratorInternal(boolean considerOrdering) {
        // considerOrdering is ignored: elements come in the collection's own order.
        return collection.iterator();
    }

    protected Set computeSet() {
        // Sized for the collection but never below 1, even when the collection is empty.
        Set result = new OSHashSet(Math.max(collection.size(), 1));
        for (Iterator i = collection.iterator(); i.hasNext();) {
            result.add(i.next());
        }
        return result;
    }

    protected void estimateSize() {
        // The exact size is known, so the minimum and maximum are equal.
        minSize = maxSize = collection.size();
    }

    String toPrintString() {
        return "{collection}";
    }

    public void print(PrintWriter writer, int indentLevel) {
        writer.println(indentedString(indentLevel, toPrintString()));
    }
}

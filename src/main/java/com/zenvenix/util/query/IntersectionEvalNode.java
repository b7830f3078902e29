package com.zenvenix.util.query;

import com.zenvenix.util.OSHashSet;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * Intersection evaluation node: the elements that every child holds. It iterates the child
 * estimated smallest and tests the others for containment.
 *
 * @see QueryEvalNode
 */
public final class IntersectionEvalNode extends VectorOfChildrenEvalNode {
    public IntersectionEvalNode(Vector children) {
        super(children);
    }

    private IntersectionEvalNode() {
        super();
    }

    protected VectorOfChildrenEvalNode newCopy() {
        return new IntersectionEvalNode();
    }

    String operatorImage() {
        return "intersect";
    }

    /**
     * Index of the child with the least maximum size; on a tie the earliest child in the vector
     * wins.
     */
    private int smallestChild() {
        int best = 0;
        for (int i = 1; i < children.size(); i++) {
            if (((QueryEvalNode) children.elementAt(i)).getMaxSize()
                    < ((QueryEvalNode) children.elementAt(best)).getMaxSize()) {
                best = i;
            }
        }
        return best;
    }

    /**
     * True when every child except the one at index except holds obj; -1 excludes none.
     */
    private boolean inOthers(Object obj, int except) {
        for (int i = 0; i < children.size(); i++) {
            if (i != except && !((QueryEvalNode) children.elementAt(i)).contains(obj)) {
                return false;
            }
        }
        return true;
    }

    protected boolean containsInternal(Object obj) {
        return inOthers(obj, -1);
    }

    /**
     * Output follows the driver's order; only the driver gets considerOrdering, and the other
     * children are only asked contains.
     */
    protected Iterator iteratorInternal(boolean considerOrdering) {
        final int driver = smallestChild();
        final Iterator source = ((QueryEvalNode) children.elementAt(driver)).iterator(considerOrdering);
        return new Iterator() {
            private Object next;
            private boolean ready;

            public boolean hasNext() {
                // Skips driver elements missing from any other child; while ready is set, repeated
                // calls consume nothing.
                while (!ready && source.hasNext()) {
                    Object o = source.next();
                    if (inOthers(o, driver)) {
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
                // Clearing ready makes the next hasNext fetch a new match.
                ready = false;
                return next;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    protected Set computeSet() {
        Set result = new OSHashSet(1);
        // Order does not matter for a set, so the driver iterates unordered.
        for (Iterator i = iteratorInternal(false); i.hasNext();) {
            result.add(i.next());
        }
        return result;
    }

    protected void estimateSize() {
        // The intersection may be empty, so the minimum is 0; it is no larger than the smallest
        // child, e.g. children of at most 10 and 3 give 3.
        minSize = 0;
        maxSize = Integer.MAX_VALUE;
        for (int i = 0; i < children.size(); i++) {
            maxSize = Math.min(maxSize, ((QueryEvalNode) children.elementAt(i)).getMaxSize());
        }
    }
}

package com.zenvenix.util.query;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * Union evaluation node.
 *
 * @see	QueryEvalNode
 */
public final class UnionEvalNode extends VectorOfChildrenEvalNode {

    public UnionEvalNode(Vector children) {
	super(children);
    }

    protected VectorOfChildrenEvalNode newCopy() {
	return new UnionEvalNode();
    }

    private UnionEvalNode() {
	super();
    }

    String operatorImage() {
	return "union";
    }

    protected boolean containsInternal(Object obj) {
	// The slow path compares by identity (==), not equals().
	if (!hasFastContainsInternal()) {
	    for (Iterator iter = iterator(true); iter.hasNext(); ) {
		if (iter.next() == obj) {
		    return true;
		}
	    }

	    return false;
	}

	for (Enumeration elements = children.elements();
	     elements.hasMoreElements();
	     ) {
	    QueryEvalNode child = (QueryEvalNode) elements.nextElement();
	    if (child.contains(obj)) {
		return true;
	    }
	}

	return false;
    }

    protected Iterator iteratorInternal(boolean considerOrdering) {
	if (considerOrdering) {
	    /* Iterate lazily over each child in turn. */
	    return new NodeIterator();
	}
	else {
	    /* Otherwise convert the union into a set and
	       iterate that. */
	    Set set = getSet(false);
	    return set.iterator();
	}
    }

    protected Set computeSet() {
	QueryEvalNode[] iterationChildren = getIterationChildren();

	/* Get the set rep of the first element and add in the rest. */
	Set result = iterationChildren[0].getSet(true);

	for (int i = 1; i < iterationChildren.length; i++) {
	    QueryEvalNode child = iterationChildren[i];
	    for (Iterator iter = child.iterator(true);
		 iter.hasNext();
		 ) {
		result.add(iter.next());
	    }
	}

	return result;
    }

    protected void estimateSize() {
	minSize = 0;
	maxSize = 0;

	for (int i = 0, 
	         size = children.size(); 
	     i < size; 
	     i++) {

	    QueryEvalNode child = (QueryEvalNode) children.elementAt(i);

	    /* The union is at least as large as its largest child
	       and at most the sum of all children. */
	    minSize = Math.max(minSize, child.getMinSize());
	    maxSize += child.getMaxSize();
	}
    }

    QueryEvalNode[] getIterationChildren() {
	QueryEvalNode[] result = new QueryEvalNode[children.size()];
	children.copyInto(result);

	/* Pick the element from which to build the resulting set.
	   Basically, pick the largest, but a computed set always
	   wins over a non-set. */	    
	int largestSizeIndex = 0;
	if (hasFastContainsInternal()) {
	    int largestSize = 0;
	    boolean chosenIsSet = false;

	    for (int i = 0; i < result.length; i++) {
		QueryEvalNode child = result[i];
		// Example: min 2 and max 8 give 5. A sum beyond int range would overflow.
		int averageSize = (child.getMinSize() + child.getMaxSize()) / 2;
	    
		if (child.isSetComputed()) {
		    // A child with a computed set beats every non-set child, even a larger one. Ties keep
		    // the earlier index because the comparison is strict.
		    if (!chosenIsSet || 
			averageSize > largestSize) {
			largestSizeIndex = i;
			chosenIsSet = true;
			largestSize = averageSize;
		    }
		}
		else {
		    if (!chosenIsSet && 
			averageSize > largestSize) {
			largestSizeIndex = i;
			largestSize = averageSize;
		    }
		}
	    }
	}
	else {
	    // Variant for efficient contains testing is not available.
	    int largestSize = 0;

	    for (int i = 0; i < result.length; i++) {
		QueryEvalNode child = result[i];

		// Only children without fast contains are candidates here. If none beats 0, index 0 stays.
		if (!child.hasFastContains()) { 
		    int averageSize = (child.getMinSize() + child.getMaxSize()) / 2;
		    if (averageSize > largestSize) {
			largestSizeIndex = i;
			largestSize = averageSize;
		    }
		}
	    
	    }
	}
      
	/* Swap the chosen element with the first element,
	   so it becomes the base of the resulting set. */
	QueryEvalNode chosen = result[largestSizeIndex];
	// Only the two swapped positions change; the other children keep their order.
	result[largestSizeIndex] = result[0];
	result[0] = chosen;

	return result;
    }
 
    public String toString() {
	return (identityToString() + ": " +
		super.toString());
    }

    final class NodeIterator implements Iterator {
	private QueryEvalNode[] children;

	private Iterator childIterator;
	private int childIndex = 0;

	NodeIterator() {
	    Vector children = UnionEvalNode.this.children;
	    this.children = new QueryEvalNode[children.size()];
	    children.copyInto(this.children);
	    // Assumes at least one child.
	    childIterator = this.children[0].iterator(true);
	}

	public boolean hasNext() {
	    while (true) {
		if (childIterator.hasNext()) {
		    return true;
		}

		// The loop skips empty children until one has elements or all are used up.
		if (childIndex < (children.length - 1)) { 
		    childIterator = children[++childIndex].iterator(true);
		}
		else {
		    return false;
		}
	    }
	}

	public Object next() {
	    if (!hasNext()) {
		throw new NoSuchElementException("No next element");
	    }

	    return childIterator.next();
	}

	public void remove() {
	    throw new UnsupportedOperationException(
		"The remove() method is not supported on this iterator.");
	}
    }
}

/*
 * Base for evaluation nodes whose children sit in a Vector, applying one operator across all of
 * them. Method computation, binding and statistics are passed on to every child in order, and the
 * node records whether every child offers fast containment testing. Binding builds a fresh node
 * through the subclass's newCopy and adds each bound child, leaving the unbound tree as it was.
 * Printing joins the children's print strings with operatorImage, switching to one child per line
 * when that string is too long.
 */
package com.zenvenix.util.query;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Hybrid nonleaf evaluation node using a <code>Vector</code> of children
 * nodes.
 *
 * @see	QueryEvalNode
 * @see	UnionEvalNode
 */
 abstract class VectorOfChildrenEvalNode extends QueryEvalNode {
    
    /**
     * Order matters: printing uses the first element as the leading operand.
     */
    protected Vector children = new Vector();
    /**
     * Starts true, so an empty node reports fast contains; once any added child lacks it, the flag
     * stays false.
     */
    private boolean hasFastContains = true;

    protected VectorOfChildrenEvalNode(Vector children) {
	Enumeration elements = children.elements();
	while (elements.hasMoreElements()) {
	    addChild((QueryEvalNode) elements.nextElement());
	}
    }

    protected VectorOfChildrenEvalNode() {
    }

    public void addChild(QueryEvalNode child) {
	// Children can only be added before computeMethods; bindInternal relies on newCopy returning a
	// node still in this state.
	assertState(METHODS_NOT_COMPUTED);
	
	if (!child.hasFastContains()) {
	    hasFastContains = false;
	}

	children.addElement(child);
    }

    protected abstract VectorOfChildrenEvalNode newCopy();
    
    protected void computeMethodsInternal(MethodsGenerator generator) {
	Enumeration elements = children.elements();
	while (elements.hasMoreElements()) {
	    ((QueryEvalNode) elements.nextElement()).computeMethods(generator);
	}
    }

    protected QueryEvalNode bindInternal(FreeVariableBindings freeVarBindings,
					 Collection collection, 
					 Methods methods) {
	// QueryEvalNode.bind sets this copy to BOUND after the loop, without it passing through
	// computeMethods.
	VectorOfChildrenEvalNode result = newCopy();

	Enumeration elements = children.elements();
	while (elements.hasMoreElements()) {
	    result.addChild(
		((QueryEvalNode) elements.nextElement()).bind(freeVarBindings, 
							      collection,
							      methods));
	}

	return result;
    }
    
    /**
     * Calls each child's collectStatisticsInternal directly, bypassing the per-child BOUND check
     * in collectStatistics.
     */
    protected final void collectStatisticsInternal(QueryEvalTree qet) {
	Enumeration elements = children.elements();
	while (elements.hasMoreElements()) {
	    ((QueryEvalNode) elements.nextElement()).collectStatisticsInternal(qet);
	}
    }

    protected final boolean hasFastContainsInternal() {
	return hasFastContains;
    }

    /** For debugging purposes. */
    public String toString() {	
	return ("children=" + children + 
		", hasFastContains=" + hasFastContains + ", " +
               super.toString());
    }

    abstract String operatorImage();

    String toPrintString() {
	// firstElement throws NoSuchElementException when there are no children.
	StringBuffer sb = 
            new StringBuffer("{" + ((QueryEvalNode) children.firstElement()).toPrintString());
	for (int i = 1; i < children.size(); i++) {
	    sb.append(" " + operatorImage() +
		      " " +
		      ((QueryEvalNode) children.elementAt(i))
			  .toPrintString());
	}

	sb.append("}");
	return sb.toString();
    }

    public void print(PrintWriter writer, int indentLevel) {
	String printString = indentedString(indentLevel, toPrintString());
	// The 80-character limit includes the indentation; past it, each child prints one level
	// deeper, with the operator on its own line between children.
	if (printString.length() > 80) {                   
	    writer.println(indentedString(indentLevel, "{"));
	    
	    for (int i = 0; i < children.size(); i++) {
		if (i != 0) {
		    writer.println(indentedString(indentLevel, operatorImage()));
		}

		((QueryEvalNode) children.elementAt(i)).print(writer, indentLevel + 1);
	    }
	    
	    writer.println(indentedString(indentLevel, "}"));
	}
	else {
	    writer.println(printString);
	}
    }
}

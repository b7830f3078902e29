package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

/**
 * Base of the classes a query generates (MethodsGenerator): the predicates, field accessors and
 * expressions of one query, compiled to code and reached by their index.
 */
public abstract class Methods implements Cloneable {

    public Methods() {
    }

    /** Binds the free variables: the generated class keeps their values in its fields. */
    public abstract void bind(FreeVariableBindings bindings);

    /** Evaluates predicate i on an element. */
    public abstract boolean predicate(int i, Object element);

    /** The value of field accessor i on an element, primitives wrapped. */
    public abstract Object getField(int i, Object element);

    /** The value of expression i (which uses only free variables and constants). */
    public abstract Object expression(int i);

    /** Called by the generated code for an index it does not have. */
    public static void noSuchIndex(int i) {
        // Never returns normally; an unknown index is an internal error, not a query error.
        throw new FatalInternalException("No generated query method has the index " + i);
    }

    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the copy starts with the same bound values
            // until bind is called on it.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while this class implements Cloneable.
            throw new FatalInternalException("Attempt to clone Methods failed");
        }
    }
}

package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

/**
 * Values for the free variables of a query, by name. A value may be null; primitive values are
 * given as their wrappers.
 */
public class FreeVariableBindings extends TypedMap {
    public FreeVariableBindings() {
        // Same layout as FreeVariables, except for Object values and the last flag, which is true
        // here.
        super(5, String.class, Object.class, false, true);
    }
}

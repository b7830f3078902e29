package com.zenvenix.util.query;

import com.zenvenix.util.TypedMap;

/**
 * The free variables a query expression may use: each name maps to the class of its values
 * (Long.TYPE for a long, for example).
 */
public class FreeVariables extends TypedMap {
    public FreeVariables() {
        // Names map to Class objects; the last flag is false, unlike in FreeVariableBindings.
        super(5, String.class, Class.class, false, false);
    }
}

package com.zenvenix.filter;

import com.zenvenix.filter.classfile.Insn;

/**
 * A fragment of bytecode to emit after an accessor field is accessed.
 */
class AnnotationFragment {
    /** The first instruction of the annotation */
    Insn annotation;

    /** The number of stack slots necessary to hold data
    /** used by this annotation */
    int stackRequired;

    /**
     * Constructor
     */
    AnnotationFragment(Insn annotation, int stackRequired) {
        // The fragment is a linked chain reached through this first instruction, so the rest of
        // the bytecode follows from it.
        this.annotation = annotation;
        // Callers must reserve this many extra operand stack slots wherever the fragment is
        // inserted.
        this.stackRequired = stackRequired;
    }
}

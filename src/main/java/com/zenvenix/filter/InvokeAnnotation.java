package com.zenvenix.filter;

/**
 * Code to insert around a call of a method named in a MethodEntry: the fragment acts on the
 * argument argDepth words below the top of the stack. Annotations form a list through next.
 */
class InvokeAnnotation {
    /**
     * Counts stack words, so a long or double argument takes two.
     */
    int argDepth;
    AnnotationFragment fragment;
    InvokeAnnotation next;

    InvokeAnnotation(int argDepth, AnnotationFragment fragment, InvokeAnnotation next) {
        this.argDepth = argDepth;
        this.fragment = fragment;
        this.next = next;
    }
}

package com.zenvenix.filter;

/**
 * One node of a singly linked list chained through next. The constructor takes the class name
 * before the method name.
 */
class MethodEntry {

    String methodName;			// E.g. "registerClass"
    String className;				// Class name, no leading "L", no trailing ";"
    String methodSig;				// Method signature

    InvokeAnnotation annotationList;	// Used when this is used as a static method call.

    MethodEntry next;			// Next entry

    MethodEntry(String cn, String mn, String ms, InvokeAnnotation ml) {
	methodName = mn;
	className = cn;
	methodSig = ms;
	annotationList = ml;
    }
}

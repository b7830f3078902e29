/*
 * Reports an inter-segment reference to an unexported object. The first constructor records the
 * unexported object and its reference; the second wraps an earlier instance, adding the
 * referencing object and its reference and building the message from both references.
 */
package com.zenvenix;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

public final class ObjectNotExportedException extends ObjectException {

    private Object unexportedObject;
    private ObjectReference unexportedObjRef;
    private Object referencingObject;
    private ObjectReference referencingObjRef;

    public ObjectNotExportedException(String name, Object unexportedObject,
                                      ObjectReference unexportedObjRef) {
        super(name);
        this.unexportedObject = unexportedObject;
        this.unexportedObjRef = unexportedObjRef;
    }

    /**
     * Formats both references with ObjRefUtils.typedOIDString into the message used by the
     * wrapping constructor.
     */
    private static String makeMessage(ObjectReference referencingObjRef, ObjectReference unexportedObjRef) {
        return "Inter-segment reference to the unexported object \"" + ObjRefUtils.typedOIDString(unexportedObjRef) + "\" from the object \"" +
                ObjRefUtils.typedOIDString(referencingObjRef) + ".";
    }

    /**
     * Keeps the unexported object from the wrapped exception, but not its unexportedObjRef field,
     * and records the referencing object and reference.
     */
    public ObjectNotExportedException(Object referencingObject, ObjectReference referencingObjRef,
                                      ObjectNotExportedException noe) {
        super(makeMessage(referencingObjRef, noe.unexportedObjRef));
        this.unexportedObject = noe.unexportedObject;
        this.referencingObject = referencingObject;
        this.referencingObjRef = referencingObjRef;
    }

    public Object getUnexportedObject() {
        return unexportedObject;
    }

    public Object getReferencingObject() {
        return referencingObject;
    }
}

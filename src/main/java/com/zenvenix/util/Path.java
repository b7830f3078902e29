package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Methods;
import com.zenvenix.util.query.MethodsGenerator;
import com.zenvenix.util.query.QPT;

import java.io.Serializable;

/**
 * Names a persistent class and a path through it. Only the two strings are persisted; the parsed
 * tree, key class and compiled accessor are transient and rebuilt on first use in each session.
 */
public class Path implements IPersistent, IPersistentHooks, Serializable {

    // set to the class of the elements being indexed by the path
    private transient Class theClass;
    // set to the class of the key which is result of calling getKey
    private transient Class keyClass;
    // represents the parse tree corresponding to the qualification
    private transient QPT qpt;
    // used to call compiled methods
    private transient Methods methods;
    // the index in methods of the field to get
    private transient int fieldIndex;
    // name of persistent class
    private String classString;
    // name of uncompiled path
    private String pathString;

    static final long serialVersionUID = 2163990325894138269L;
    
    // methods from IPersistent
    //

    public void initializeContents(GenericObject go) {
	// Field numbers must match flushContents.
	this.classString = go.getStringField(1, classinfo);
	this.pathString = go.getStringField(2, classinfo);
    }

    public void postInitializeContents() {
    }

    public void preFlushContents() {
    }

    public void flushContents(GenericObject go) {
	go.setStringField(1, classString, classinfo);
	go.setStringField(2, pathString, classinfo);
    }

    public void preClearContents() {
    }

    public void clearContents() {
	classString = null;
	pathString = null;
    }

    public void preDestroyPersistent() {
	// Fetch first so the two strings are loaded before they are destroyed along with this Path.
	ObjectStore.fetch(this);
	ObjectStore.destroy(classString);
	ObjectStore.destroy(pathString);
    }
    
    // The ODI system features.
    private final static ClassInfo classinfo =
	ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.Path"));

    private transient ObjectReference ref;

    public transient byte objectState;

    public final ObjectReference ODIgetRef() { return ref; }
    public final void ODIsetRef(ObjectReference ref) { this.ref = ref; }

    public final byte ODIgetState() { return objectState; }
    public final void ODIsetState(byte objectState) { this.objectState = objectState; }

    public
	Path(ClassInfo ci) {}

    public String getClassString(){
	ObjectStore.fetch(this);
	return classString;
    }

    /** Returns the class of the elements indexed by this path. */ 
    public synchronized Class getElementType(){
	ObjectStore.fetch(this);
	// A null class means the path has not been checked since this instance was constructed or
	// loaded, because transient fields are not restored.
	if (theClass == null)
	    checkPath();
	return theClass;
    }

    public String getPathString()
    {
	ObjectStore.fetch(this);
	return pathString;
    }

    /** Returns the class of the key produced by getKey. */
    public synchronized Class getKeyType()
    {
	ObjectStore.fetch(this);
	if (keyClass == null)
	    checkPath();
	return keyClass;
    }

    /**
   * This method checks the path.  Called lazily from the accessors,
   * or from the constructor for the eager approach.
   * This method will immediately deliver IndexException if the path
   * does not parse successfully.
   */
    private void checkPath(){
	//    synchronized is done at the caller level (our callers are the afore-mentioned methods)
	if (qpt != null)
	    return;
	// Need to try and load the class so that QPT will work.
	try{
	    theClass = Utilities.findRegisteredClass(classString);
	} catch(ClassNotFoundException ex) {
	    throw new IndexException("class not found: " + classString);
	}
	qpt = new QPT(theClass, pathString, null, 2);
	keyClass = qpt.getRoot().getResultType();
	// The root class from the parse tree replaces the registered class and may differ from it.
	// When its name differs, classString is rewritten, so equals and hashCode of a Path can change
	// after its first check.
	theClass = qpt.getRoot().getThisClass();
	if (theClass == null)
	    throw new IndexException("not a valid index path for this class: " + classString + "." + pathString);
	// classString is destroyed as a separate persistent object, so the old one is destroyed before
	// it is replaced.
	if (!classString.equals(theClass.getName())) {
	    // changed for subclasses
	    ObjectStore.dirty(this);
	    ObjectStore.destroy(classString);
	    classString = new String(theClass.getName());
	}
    }

    /**
   * Returns the key that would be stored in the index for this
   * object, as long as it is of the class represented
   * by this Path, or any sub-class of this class.
   * The object must not be null.
   */
    public synchronized Object getKey(Object obj) {
	if (obj == null){
	    Utilities.throwNullArgumentException("Path", "getKey", "obj");
	}
	ObjectStore.fetch(this);
	// The accessor is compiled once per in-memory instance; fieldIndex is meaningful only with the
	// methods object it came from.
	if (methods == null) {
	    // compile an accessor for the path on first use
	    checkPath();
	    MethodsGenerator m = new MethodsGenerator(qpt.freeVariables, theClass);
	    fieldIndex = m.addGetField(qpt.getRoot());
	    methods = m.createInstance(theClass.getClassLoader());
	}
	// if the method wants an IPersistent, we need to fetch it
	if (obj instanceof IPersistent) 
	    ObjectStore.fetch((IPersistent) obj);
	return methods.getField(fieldIndex, obj);
    }

    // constructors

    // this constructor parses the path eagerly and may throw IndexException
    public
	Path(Class elementType, String pathString)
    {
	// Eager parsing makes a bad class or path fail here with IndexException instead of on first
	// use.
	this(elementType, pathString, true);
    }

    // this constructor is for this implementation only, and not exposed
    // in the external APIs
    Path(Class elementType, String pathString, boolean eagerParse)
    {
	this.theClass = elementType;
	// Each Path gets its own String instances, since preDestroyPersistent destroys both strings
	// along with it.
	classString = new String(this.theClass.getName());
	this.pathString = new String(pathString);
	if (eagerParse)
	    checkPath();
    }
    // end constructors

    public boolean equals(Object obj)
    {
	// Equality uses only the two strings, and hashCode sums their hashes, so the two stay
	// consistent.
	if (!(obj instanceof Path)) return false;
	Path other = (Path)obj;
	ObjectStore.fetch(this);
	ObjectStore.fetch(other);
	return ((this.classString.equals(other.classString)) &&
		(this.pathString.equals(other.pathString)));
    }

    public int hashCode()
    {
	ObjectStore.fetch(this);
	return classString.hashCode() + pathString.hashCode();
    }
}

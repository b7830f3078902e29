/*
 * Builds B-tree nodes by reflection, with one concrete nested class for each pairing of reference
 * type and key type and separate class families for leaf and non-leaf nodes. Callers use the
 * static methods. These look up a per-pair AbstractNodeFactory in one of two LazyMapMap caches.
 * Each factory resolves its class once from a name of the form BTreeNode__ref_<ref>__key_<key> or
 * BTreeLeafNode__ref_<ref>__key_<key>, then instantiates that class on each request. The concrete
 * classes run the mapping backwards: their base classes parse both numbers out of their own class
 * name to recover the reference and key types.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ReferenceType;

public class BTreeNodeFactory {
    
    /**
     * Private, so the only instance is the shared one below; every other member is static.
     */
    private BTreeNodeFactory(){
    }
    
    public static BTreeNodeFactory instance = new BTreeNodeFactory();
    
    /**
     * Only two values are read from the old node: its leaf or non-leaf child reference type,
     * chosen by isLeaf, and its key type. Nothing else of it reaches the new node.
     */
    public static BTreeNode createNode(BTreeImpl bti, 
				       BTreeNode old, boolean isLeaf){
	return isLeaf ? createLeafNode(bti, old) : 
	    createNonLeafNode(bti, old);
    }
    
    /**
     * Returns the name of the class createNode would instantiate for the same arguments, without
     * building a node. It reads the same two values from old, so old must not be null.
     */
    public static String newNodeClassName(BTreeImpl bti, 
					  BTreeNode old, boolean isLeaf){
	return isLeaf ? 
	    newLeafNodeClassName(old.leafChildRefType(), 
				 old.KEYTYPE(), bti)
	    :
	    newNodeClassName(old.nonLeafChildRefType(), 
			     old.KEYTYPE(), bti);
    }
    
    public static BTreeNode createTopNode(BTreeImpl bti){
	newNode(bti.getTopNodeType(), bti.getKeyType(), bti);
	// The returned top node is a leaf of the tree's top-node reference type and key type; the node
	// built on the line above is not returned.
	return newLeafNode(bti.getTopNodeType(), bti.getKeyType(), bti);
    }
    
    static BTreeNode createNonLeafNode(BTreeImpl bti, BTreeNode old){
	return newNode(old.nonLeafChildRefType(), old.KEYTYPE(), bti);
    }

    static BTreeLeafNode createLeafNode(BTreeImpl bti, BTreeNode old){
	return newLeafNode(old.leafChildRefType(), old.KEYTYPE(), bti);
    }
    
    /**
     * The lookup's third argument is null because NodeFactoryMap.createNew does not use it.
     */
    private static BTreeNode newNode(ReferenceType ref, KeyType key, 
				     BTreeImpl bti){
	AbstractNodeFactory factory = 
	    (AbstractNodeFactory)nodeFactories.get(ref, key, null);
	return factory.createNode(bti);
    }

    private static BTreeLeafNode newLeafNode(ReferenceType ref, KeyType key,
					     BTreeImpl bti){
	AbstractNodeFactory factory = 
	    (AbstractNodeFactory)leafNodeFactories.get(ref, key, null);
	// The cast matches the leaf classes below, which all extend BTreeLeafNodeImpl and so
	// BTreeLeafNode.
	return (BTreeLeafNode)factory.createNode(bti);
    }
    
    private static Class newNodeClass(ReferenceType ref, KeyType key,
				      BTreeImpl bti){
	AbstractNodeFactory factory = 
	    (AbstractNodeFactory)nodeFactories.get(ref, key, null);
	return factory.getNodeClass();
    }
    
    private static String newNodeClassName(ReferenceType ref, KeyType key,
					   BTreeImpl bti){
	return newNodeClass(ref, key, bti).getName();
    }
    
    private static Class factoryClass(ReferenceType ref, KeyType key){
	return nodeFactories.get(ref, key, null).getClass();
    }

    private static String 
    newLeafNodeClassName(ReferenceType ref, KeyType key,
			 BTreeImpl bti){
	return newLeafNodeClass(ref, key, bti).getName();
    }

    private static Class newLeafNodeClass(ReferenceType ref, KeyType key,
					  BTreeImpl bti){
	AbstractNodeFactory factory = (AbstractNodeFactory)
	    leafNodeFactories.get(ref, key, null);
	return factory.getNodeClass();
    }
    
    private static Class leafFactoryClass(ReferenceType ref,
					  KeyType key){
	return leafNodeFactories.get(ref, key, null).getClass();
    }

    
    /**
     * Supplies the cached value for a (reference type, key type) pair as a new NodeFactoryImpl;
     * the parameter array is not used.
     */
    static class NodeFactoryMap extends LazyMapMap {
	public Object createNew(Object ref, Object key, 
				Object[] parameter){
	    return createNodeFactory(ref, key);
	}	
    }
    
    static class LeafNodeFactoryMap extends LazyMapMap {
	public Object createNew(Object ref, Object key, 
				Object[] parameter){
	    return createLeafNodeFactory(ref, key);
	}
    }
    
    /**
     * Two caches indexed by reference type and key type, one for non-leaf factories and one for
     * leaf factories; each factory holds one resolved Class.
     */
    private static LazyMapMap nodeFactories = new NodeFactoryMap();
    private static LazyMapMap leafNodeFactories = new LeafNodeFactoryMap();
    
    /**
     * The casts expect a ReferenceType and then a KeyType; any other objects throw
     * ClassCastException.
     */
    static AbstractNodeFactory createNodeFactory(Object ref, Object key){
	ReferenceType refType = (ReferenceType)ref;
	KeyType keyType = (KeyType)key;
	return (AbstractNodeFactory)(new NodeFactoryImpl(refType, keyType));
    }
    
    static AbstractNodeFactory createLeafNodeFactory(Object ref, Object key){
	ReferenceType refType = (ReferenceType)ref;
	KeyType keyType = (KeyType)key;
	return (AbstractNodeFactory)
	    (new LeafNodeFactoryImpl(refType, keyType));
    }

    /**
     * Recovers the reference number from a concrete class name. For
     * ...BTreeNodeFactory$BTreeNode__ref_1__key_2, the text after "__ref_" up to "__key" is "1",
     * so it returns 1. A name lacking either marker throws FatalInternalException, and non-numeric
     * text between them makes parseInt throw NumberFormatException.
     */
    private static int extractRefEnum(Class clazz){
	String str = clazz.getName();
	final String refPrefix = "__ref_";
	final String keyPrefix = "__key";
	int startIndex = str.indexOf(refPrefix);
	int stopIndex = str.indexOf(keyPrefix);
	if(startIndex == -1 || stopIndex == -1)
	    throw new FatalInternalException("invalid node factory class " +
					     str);
	startIndex += refPrefix.length();
	String intStr = str.substring(startIndex, stopIndex);
	return Integer.parseInt(intStr);
    }
    
    /**
     * Takes everything after "__key_" to the end of the name, so for ...__ref_1__key_2 it returns
     * 2; the key number must therefore end the class name.
     */
    private static int extractKeyEnum(Class clazz){
	String str = clazz.getName();
	final String keyPrefix = "__key_";
	int startIndex = str.indexOf(keyPrefix);
	int stopIndex = str.length();
	if(startIndex == -1)
	    throw new FatalInternalException("invalid node factory class " +
					     str);
	startIndex += keyPrefix.length();
	String intStr = str.substring(startIndex, stopIndex);
	return Integer.parseInt(intStr);
    }
    
    /**
     * Uses the binary name with '$', the form Class.forName needs for a nested class. The format
     * must match the declared classes below and the parsing above, so renaming or moving those
     * classes breaks the lookup.
     */
    private static String makeNodeClassName(int refEnum, int keyEnum){
	return "com.zenvenix.util.BTreeNodeFactory$BTreeNode__ref_" + 
	    refEnum + "__key_" + keyEnum;
    }

    private static String makeLeafNodeClassName(int refEnum, int keyEnum){
	return "com.zenvenix.util.BTreeNodeFactory$BTreeLeafNode__ref_" + 
	    refEnum + "__key_" + keyEnum;
    }
    
    /**
     * Any failure to load the class, such as a pair with no declared class, becomes a
     * FatalInternalException naming both numbers and the cause.
     */
    private static Class findNodeClass(int refEnum, int keyEnum){
	try{
	    return Class.forName(makeNodeClassName(refEnum, keyEnum));
	}
	catch(Exception e){
	    throw new FatalInternalException("Can not locate node class " +
					     "for ref=" + refEnum + " and key="
					     + keyEnum + 
					     ":" + e);
	}
    }
    
    private static Class findLeafNodeClass(int refEnum, int keyEnum){
	try{
	    return 
		Class.forName(makeLeafNodeClassName(refEnum, keyEnum));
	}
	catch(Exception e){
	    throw new FatalInternalException("Can not locate node class " +
					     "for ref=" + refEnum + " and key="
					     + keyEnum + ":" + e);
	}
    }

    /**
     * getConstructor finds only public constructors, so each concrete class needs a public
     * constructor taking a BTreeImpl. Reflection errors, including exceptions thrown inside that
     * constructor, are rethrown as FatalInternalException.
     */
    private static BTreeNode newNodeInstance(Class clazz, BTreeImpl bti){
	try{
	    return (BTreeNode)
		clazz.getConstructor(new Class[] {BTreeImpl.class}).
		    newInstance(new Object[] {bti});
	}
	catch(Exception e){
	    throw new FatalInternalException
		("Can not create new node class " + 
		 clazz.getName() + ":" + e);
	}
    }
    
    /**
     * Needs a public no-argument constructor; this path serves a null tree, so no init() follows.
     */
    private static BTreeNode newNodeInstance(Class clazz){
	try{
	    return (BTreeNode)clazz.newInstance();
	}
	catch(Exception e){
	    throw new FatalInternalException
		("Can not create new node class " +
		 (clazz.getName()) + ":" + e);
	}
    }
    
    
    public static class NodeFactoryImpl extends AbstractNodeFactory {
	/**
	 * Resolved once in the constructor, so a pair without a class fails when its factory is first
	 * created rather than on each node request.
	 */
	private final Class nodeClass;
	
	NodeFactoryImpl(ReferenceType ref, KeyType key){
	    int refEnum = ref.getEnumeratedValue();
	    int keyEnum = key.getEnumeratedValue();
	    nodeClass = findNodeClass(refEnum, keyEnum);
	}

	/**
	 * With a tree, the node is built from it and the result of its init() is returned. With null,
	 * a bare node from the no-argument constructor is returned without init().
	 */
	public final BTreeNode createNode(BTreeImpl bti){
	    if(bti == null) return newNodeInstance(nodeClass);
	    else
		return newNodeInstance(nodeClass, bti).init();
	}
	
	public final Class getNodeClass(){
	    return nodeClass;
	}
    }
    
    /**
     * Same as NodeFactoryImpl, but resolves the BTreeLeafNode__ref_..._key_... classes instead.
     */
    public static class LeafNodeFactoryImpl
	extends AbstractNodeFactory {
	private final Class nodeClass;
	
	LeafNodeFactoryImpl(ReferenceType ref, KeyType key){
	    int refEnum = ref.getEnumeratedValue();
	    int keyEnum = key.getEnumeratedValue();
	    nodeClass = findLeafNodeClass(refEnum, keyEnum);
	}
	
	public final BTreeNode createNode(BTreeImpl bti){ 
	    if(bti == null) return newNodeInstance(nodeClass);
	    else
		return newNodeInstance(nodeClass, bti).init();
	}
	
	public final Class getNodeClass(){
	    return nodeClass;
	}
    }

    /**
     * Lets each concrete non-leaf class learn its reference and key types from its own class name,
     * so the classes below need no per-class code.
     */
    public abstract static class BTreeNodeImpl extends BTreeNode {
	/**
	 * Instance initialisers run only after the superclass constructor returns. Until then these
	 * fields, KEYTYPE() and REFTYPE() give null, including while BTreeNode's constructor runs. A
	 * name not matching the __ref_/__key_ pattern makes construction throw.
	 */
	private final transient ReferenceType _refType = 
	    ReferenceType.getReferenceType(extractRefEnum(getClass()));
	private final transient KeyType _keyType = 
	    KeyType.getKeyType(extractKeyEnum(getClass()));
	private final transient ClassInfo cinfo = 
	    BTreeNode.getClassInfo(getClass(), _refType, _keyType);

	final ClassInfo getClassInfo(){ return cinfo; }
	protected BTreeNodeImpl(){}
	protected BTreeNodeImpl(ClassInfo info){ super(info); }
	protected BTreeNodeImpl(BTreeImpl bti){ super(bti); }
	public final KeyType KEYTYPE(){ return _keyType; }
	public final ReferenceType REFTYPE(){ return _refType; }
    }
    
    /**
     * Leaf counterpart of BTreeNodeImpl, with the same name parsing and the same initialisation
     * order.
     */
    public abstract static class BTreeLeafNodeImpl 
	extends BTreeLeafNode {
	private final transient ReferenceType _refType = 
	    ReferenceType.getReferenceType(extractRefEnum(getClass()));
	private final transient KeyType _keyType = 
	    KeyType.getKeyType(extractKeyEnum(getClass()));
	private final transient ClassInfo linfo = 
	    BTreeLeafNode.getClassInfo(getClass(), _refType, _keyType);

	final ClassInfo getClassInfo(){ return linfo; }
	protected BTreeLeafNodeImpl(){}
	protected BTreeLeafNodeImpl(ClassInfo info){ 
	    super(info); 
	}
	protected BTreeLeafNodeImpl(BTreeImpl bti){ 
	    super(bti); 
	}
	public final KeyType KEYTYPE(){ return _keyType; }
	public final ReferenceType REFTYPE(){ return _refType; }
    }
    
    /**
     * Calls getClassInfo with the class names of both the non-leaf and the leaf class of one pair,
     * before any instance of them has been created.
     */
    private static void bootstrap(ReferenceType ref, KeyType kt){
	BTreeNode.getClassInfo(makeNodeClassName(ref.getEnumeratedValue(),
						 kt.getEnumeratedValue()),
			       ref, kt);
	BTreeLeafNode.getClassInfo
	    (makeLeafNodeClassName(ref.getEnumeratedValue(),
				   kt.getEnumeratedValue()),
	     ref, kt);
    }
    
    static {
	// Runs once at class initialisation, covering two reference types with four key types each,
	// eight pairs in all.
	bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.KEY_4BYTE);
	bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.KEY_8BYTE);
	bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.VARKEY_4BYTEREF);
	bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.VARKEY_8BYTEREF);
	bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.KEY_4BYTE);
	bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.KEY_8BYTE);
	bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.VARKEY_4BYTEREF);
	bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.VARKEY_8BYTEREF);
    }

    /***********************Below are real implementations*****************/
    public static class BTreeNode__ref_1__key_1 extends 
	BTreeNodeImpl{
	/**
	 * The constructors mirror the base class: no-argument for createNode with a null tree,
	 * BTreeImpl for the reflective build, and ClassInfo passed through to the base.
	 */
	public BTreeNode__ref_1__key_1() {}
	public BTreeNode__ref_1__key_1(ClassInfo info) { super(info); }
	public BTreeNode__ref_1__key_1(BTreeImpl bti) {super(bti); }
    }
    
    public static class BTreeNode__ref_1__key_2 extends 
	BTreeNodeImpl{
	public BTreeNode__ref_1__key_2() {}
	public BTreeNode__ref_1__key_2(ClassInfo info) { super(info); }
	public BTreeNode__ref_1__key_2(BTreeImpl bti) {super(bti); }
    }
    
    public static class BTreeNode__ref_1__key_3 extends 
	BTreeNodeImpl{
	public BTreeNode__ref_1__key_3() {}
	public BTreeNode__ref_1__key_3(ClassInfo info) { super(info); }
	public BTreeNode__ref_1__key_3(BTreeImpl bti) {super(bti); }
    }
    
    public static class BTreeNode__ref_1__key_4 extends 
	BTreeNodeImpl{
	public BTreeNode__ref_1__key_4() {}
	public BTreeNode__ref_1__key_4(ClassInfo info) { super(info); }
	public BTreeNode__ref_1__key_4(BTreeImpl bti) {super(bti); }
    }
    
    public static class BTreeNode__ref_2__key_1 extends 
	BTreeNodeImpl{
	public BTreeNode__ref_2__key_1() {}
	public BTreeNode__ref_2__key_1(ClassInfo info) { super(info); }
	public BTreeNode__ref_2__key_1(BTreeImpl bti) {super(bti); }
    }
    
    public static class BTreeNode__ref_2__key_2 extends 
	BTreeNodeImpl{
	public BTreeNode__ref_2__key_2() {}
	public BTreeNode__ref_2__key_2(ClassInfo info) { super(info); }
	public BTreeNode__ref_2__key_2(BTreeImpl bti) {super(bti); }
    }
    
    public static class BTreeNode__ref_2__key_3 extends 
	BTreeNodeImpl{
	public BTreeNode__ref_2__key_3() {}
	public BTreeNode__ref_2__key_3(ClassInfo info) { super(info); }
	public BTreeNode__ref_2__key_3(BTreeImpl bti) {super(bti); }
    }
    
    public static class BTreeNode__ref_2__key_4 extends 
	BTreeNodeImpl{
	public BTreeNode__ref_2__key_4() {}
	public BTreeNode__ref_2__key_4(ClassInfo info) { super(info); }
	public BTreeNode__ref_2__key_4(BTreeImpl bti) {super(bti); }
    }
    
    /**
     * The leaf classes follow the same pattern; each name must match makeLeafNodeClassName's
     * format.
     */
    public static class BTreeLeafNode__ref_1__key_1 extends 
	BTreeLeafNodeImpl{
	public BTreeLeafNode__ref_1__key_1() {}
	public BTreeLeafNode__ref_1__key_1(ClassInfo info) { super(info); }
	public BTreeLeafNode__ref_1__key_1(BTreeImpl bti) { super(bti); }
    }
    
    public static class BTreeLeafNode__ref_1__key_2 extends 
	BTreeLeafNodeImpl{
	public BTreeLeafNode__ref_1__key_2() {}
	public BTreeLeafNode__ref_1__key_2(ClassInfo info) { super(info); }
	public BTreeLeafNode__ref_1__key_2(BTreeImpl bti) { super(bti); }
    }
    
    public static class BTreeLeafNode__ref_1__key_3 extends 
	BTreeLeafNodeImpl{
	public BTreeLeafNode__ref_1__key_3() {}
	public BTreeLeafNode__ref_1__key_3(ClassInfo info) { super(info); }
	public BTreeLeafNode__ref_1__key_3(BTreeImpl bti) { super(bti); }
    }
    
    public static class BTreeLeafNode__ref_1__key_4 extends 
	BTreeLeafNodeImpl{
	public BTreeLeafNode__ref_1__key_4() {}
	public BTreeLeafNode__ref_1__key_4(ClassInfo info) { super(info); }
	public BTreeLeafNode__ref_1__key_4(BTreeImpl bti) { super(bti); }
    }
    
    public static class BTreeLeafNode__ref_2__key_1 extends 
	BTreeLeafNodeImpl{
	public BTreeLeafNode__ref_2__key_1() {}
	public BTreeLeafNode__ref_2__key_1(ClassInfo info) { super(info); }
	public BTreeLeafNode__ref_2__key_1(BTreeImpl bti) { super(bti); }
    }
    
    public static class BTreeLeafNode__ref_2__key_2 extends 
	BTreeLeafNodeImpl{
	public BTreeLeafNode__ref_2__key_2() {}
	public BTreeLeafNode__ref_2__key_2(ClassInfo info) { super(info); }
	public BTreeLeafNode__ref_2__key_2(BTreeImpl bti) { super(bti); }
    }
    
    public static class BTreeLeafNode__ref_2__key_3 extends 
	BTreeLeafNodeImpl{
	public BTreeLeafNode__ref_2__key_3() {}
	public BTreeLeafNode__ref_2__key_3(ClassInfo info) { super(info); }
	public BTreeLeafNode__ref_2__key_3(BTreeImpl bti) { super(bti); }
    }
    
    /**
     * No leaf class in this file has a reference number above 2 or a key number above 4, so any
     * such pair fails in findLeafNodeClass.
     */
    public static class BTreeLeafNode__ref_2__key_4 extends 
	BTreeLeafNodeImpl{
	public BTreeLeafNode__ref_2__key_4() {}
	public BTreeLeafNode__ref_2__key_4(ClassInfo info) { super(info); }
	public BTreeLeafNode__ref_2__key_4(BTreeImpl bti) { super(bti); }
    }
}

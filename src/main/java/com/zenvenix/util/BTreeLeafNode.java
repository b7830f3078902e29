/*
 * Leaf level of the B-tree. It holds keys with lazy references to their values, plus references to
 * the previous and next leaf, so leaves can be walked in key order without going back through
 * parent nodes. The two links are declared as dynamic fields placed after the base node's fields.
 * They are restored from instance fields 3 and 4 in initializeContents and written back in
 * flushContents. updateAfterInsert splices a new leaf into the chain using a sibling found through
 * the parent, and deallocate unlinks it. Mutators call dirty() before changing state, and readers
 * call fetch() before reading.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.io.PrintStream;

/**
 * BTree leaf node implementation.
 *
 */
public abstract class BTreeLeafNode extends BTreeNode {

    /**
     * Reference to the following leaf, or REFTYPE().NULL() when there is none; it is copied to and
     * from instance field 3, as prevLeaf is with field 4.
     */
    private transient Reference nextLeaf;
    private transient Reference prevLeaf;

    //----------------------------------------
    // Constructors
    //----------------------------------------

    protected BTreeLeafNode(BTreeImpl btree) {
        super(btree);
    }

    public BTreeLeafNode(ClassInfo classInfo) {
        super(classInfo);
    }

    public BTreeLeafNode() {
    }

    /**
     * @see BTreeNode#headerSize()
     */
    @Override
    int headerSize() {
        // The leaf header is the base header plus one reference-sized slot for each of the two
        // links.
        return super.headerSize() +	(REFTYPE().size() /*nextLeaf*/) +
        	(REFTYPE().size() /* prevLeaf */);
    }

    /**
     * @see BTreeNode#getIsLeaf()
     */
    @Override
    public final boolean getIsLeaf() {
        return true;
    }

    /**
     * Returns the leaf link fields.
     */
    static Field[] getDynamicFields(ReferenceType referenceType, KeyType kt) {
    	// The order nextLeaf then prevLeaf must stay matched with the field indexes 3 and 4 used
    	// in initializeContents and flushContents.
    	Field[] fields = { Field.createLazyReference("nextLeaf", referenceType),
    			 Field.createLazyReference("prevLeaf", referenceType) };
        return fields;
    }

    /** Cache of BTreeLeafNode class info */
    private static Field[] fields = {};
    private static ClassInfo myLeafOdiClassInfoInstance = BTreeNode.getClassInfo("com.zenvenix.util.BTreeLeafNode",fields);

    /**
     * Create class info with subclass fields.
     */
    static ClassInfo getClassInfo(Class btreeNodeClass, ReferenceType referenceType, KeyType kt) {
        return getClassInfo(btreeNodeClass.getName(), referenceType, kt);
    }

    /**
     * Create class info with subclass fields.
     */
    static ClassInfo getClassInfo(String btreeNodeClassName, ReferenceType referenceType, KeyType kt) {
        // The base node fields come first and the leaf link fields follow; for example, three base
        // fields give a five-element array with nextLeaf at 3 and prevLeaf at 4.
        Field[] lf = BTreeNode.getDynamicFields(referenceType, kt);
        Field[] mf = getDynamicFields(referenceType, kt);
        Field[] fields = new Field[lf.length + mf.length];
        for (int i=0; i<lf.length; i++) {
			fields[i] = lf[i];
		}
        for (int i=0; i<mf.length; i++) {
			fields[i + lf.length] = mf[i];
		}

        return BTreeNode.getClassInfo(btreeNodeClassName,fields);
    }

    //----------------------------------------
    // Initialization
    //----------------------------------------

    @Override
    public void initializeContents(GenericObject instance) {
        super.initializeContents(instance);
        // Field positions 3 and 4 must agree with the order from getDynamicFields.
        nextLeaf = instance.getLazyReferenceField(3, getClassInfo(), REFTYPE());
        prevLeaf = instance.getLazyReferenceField(4, getClassInfo(), REFTYPE());
    }

    @Override
    public void flushContents(GenericObject instance) {
        // The links are written before the base class flushes the rest of the node.
        instance.setLazyReferenceField(3, nextLeaf, getClassInfo(), REFTYPE());
        instance.setLazyReferenceField(4, prevLeaf, getClassInfo(), REFTYPE());
        super.flushContents(instance);
    }

    @Override
    public void clearContents() {
        super.clearContents();
        // After clearing, the node is unlinked in both directions.
        nextLeaf = REFTYPE().NULL();
        prevLeaf = REFTYPE().NULL();
    }

    //----------------------------------------
    // Internal Implementation
    //----------------------------------------

    /**
     * @see BTreeNode#remove(int)
     */
    @Override
    protected void remove(int i) {
        // Marks the node dirty and frees the key bytes in slot i before shifting the later entries
        // down. For example, with numEntries 5 and i 1, entries 2..4 move to 1..3, slot 4 is
        // cleared and numEntries becomes 4. With i 4 nothing is copied and only slot 4 is cleared.
        this.dirty();
        if (BTreeImpl.debug) {
            System.out.println("Removing lazyref value " + values[i] + " at index " + i);
            System.out.println("Destroying key at index " + i + " for leaf node");
        }
        KEYTYPE().destroy(keys, i * KEYTYPE().size(), true, btree);
        // shift values and nullify the end
        if (numEntries > i + 1) {
            this.copyEntries(i + 1, this, i, numEntries - i - 1);
        }
        this.clearEntries(numEntries - 1, 1);
        numEntries--;
    }

    /**
     * @see BTreeNode#deallocate()
     */
    @Override
    protected void deallocate() {
        // Bridges the neighbours around this leaf: the previous leaf takes this leaf's next link,
        // and the next leaf takes its previous link. Only then are this leaf's own links cleared
        // and the base deallocation run.
        if (prevLeaf != REFTYPE().NULL()) {
            ((BTreeLeafNode) prevLeaf.resolve(btree.cluster,
					btree.leafNodeAFTypecode)).setNextLeafRef(this.nextLeaf);
        }
        if (nextLeaf != REFTYPE().NULL()) {
            ((BTreeLeafNode) nextLeaf.resolve(btree.cluster,
					btree.leafNodeAFTypecode)).setPrevLeafRef(this.prevLeaf);
        }
        this.setNextLeafRef(REFTYPE().NULL());
        this.setPrevLeafRef(REFTYPE().NULL());
        super.deallocate();
    }

    /**
     * @see BTreeNode#init()
     */
    @Override
    protected BTreeNode init() {
        super.init();
        prevLeaf = REFTYPE().NULL();
        nextLeaf = REFTYPE().NULL();
        return this;
    }

    /**
     * @see BTreeNode#compareValue(int, ObjectReference,byte[])
     */
    @Override
    protected boolean compareValue(int index, ObjectReference value, byte[] k) {
        // A null or null-reference value matches only a slot holding the null reference; otherwise
        // the stored reference is compared with the given one.
        if (value == null || ObjRefUtils.isNull(value)) {
			return (values[index] == REFTYPE().NULL());
        }
        return values[index].equalsObjectReference(value);
    }

    /**
     * @see BTreeNode#insertKey(byte[], int)
     */
    @Override
    void insertKey(byte[] key, int index) {
        // Leaves store the key as given; no separator bookkeeping is needed here.
        this.setKey(index, key);
    }

    /**
     * @see BTreeNode#updateInsertedValue(int)
     */
    @Override
    public void updateInsertedValue(int index) {
    }

    /**
     * @see BTreeNode#updateAfterInsert(BTreeNode, int)
     */
    @Override
    void updateAfterInsert(BTreeNode parent, int index) {
        // Precondition: the parent has another child to link against, unless the parent is the top
        // node.
        odiAssert(parent.numEntries > 1 || parent == btree.getTop(), "No other leaves");
        // New rightmost child: it is linked after its left sibling. For example, at index 2 of
        // three children, prev becomes child 1, next becomes child 1's old next leaf (which gets
        // its prev pointed back here), and child 1's next becomes this leaf. A sole child at index
        // 0 is left unlinked.
        if (index == parent.numEntries - 1) { // rightmost
            if (index != 0) {
                BTreeLeafNode ln = (BTreeLeafNode) parent.getChildNode(index -1);
                this.setPrevLeaf(ln);
                this.setNextLeafRef(ln.getNextLeafRef());
                if (ln.getNextLeafRef() != ln.REFTYPE().NULL()) {
                    ln.getNextLeaf().setPrevLeaf(this);
                }
                ln.setNextLeaf(this);
            }
        } else { // not rightmost (could be leftmost)
            // Otherwise it is linked before its right sibling at index+1, taking over that
            // sibling's previous link.
            BTreeLeafNode ln = (BTreeLeafNode) parent.getChildNode(index + 1);
            this.setPrevLeafRef(ln.getPrevLeafRef());
            this.setNextLeaf(ln);
            if (ln.getPrevLeafRef() != ln.REFTYPE().NULL()) {
                ln.getPrevLeaf().setNextLeaf(this);
            }
            ln.setPrevLeaf(this);
        }
    }

    /**
     * @see BTreeNode#compareLeafEntry(byte[], boolean, ObjectReference, int)
     */
    @Override
    final boolean compareLeafEntry(byte[] key, boolean useValue, ObjectReference value, int index) {
        // Matches on the key first; the value is compared only when useValue is set.
        fetch();
        odiAssert(getIsLeaf(),"Not leaf");
        if (compareKey(key, index) != 0) {
			return false;
		}
        if (!useValue) {
			return true;
		}
        return compareValue(index, value, key);
    }


    /**
     * Return a reference to a child node (never applicable for leaves).
     * @see BTreeNode#getChildReference(int)
     */
    @Override
    protected Reference getChildReference(int index) {
        // Leaves have no children, so any child access is an internal error.
        throw new FatalInternalException("can not getChildReference() for leaf node");
    }

    /**
     * @see BTreeNode#getValue(int)
     */
    @Override
    protected Object getValue(int index) {
        fetch();
        if (BTreeImpl.debug) {
            System.out.println("Getting lazyref. value " +
					values[index] + " at index " + index + " in leaf node "
					+ REFTYPE().getReference(this));
        }
        // Resolves the stored lazy reference to the value object through the tree's cluster and
        // the leaf typecode.
        Object o = values[index].resolve(btree.cluster,
                    btree.leafNodeAFTypecode);
        if (BTreeImpl.debug) {
            System.out.println("Returning value " + o + " at index "
                               + index);
        }
        return o;
    }

    /**
     * @see BTreeNode#getChildNode(int)
     */
    @Override
    public BTreeNode getChildNode(int index) {
        throw new FatalInternalException("can not call getChildNode on leaf node");
    }

    /**
     * @see BTreeNode#printContents(PrintStream,int)
     */
    @Override
    final protected void printContents(PrintStream out, int level) {
        fetch();
        // One buffer of the internal key size is reused for every key printed.
        byte[] xk = new byte[btree.getKeySizeInternal()];
        for (int i = 0; i < level; i++) {
			out.print("  ");
		}
        String tmp1 = (prevLeaf == REFTYPE().NULL() ? "null" : prevLeaf + "");
        out.println("Prev: (" + tmp1 + ")");
        for (int i = 0; i < numEntries; i++) {
            for (int j = 0; j < level; j++) {
				out.print("  ");
			}
            out.print(i + ": " + BTreeNode.keyToString(getKey(i, xk)));
            out.println(" => " + getValue(i));
        }
        for (int i = 0; i < level; i++) {
			out.print("  ");
		}
        tmp1 = (nextLeaf == REFTYPE().NULL() ? "null" : nextLeaf + "");
        out.println("Next: (" + tmp1 + ")");
    }

    /**
     * @see BTreeNode#validateClassName(BTreeCheckValidInfo)
     */
    @Override
    void validateClassName(BTreeCheckValidInfo info) {
        odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");
        String className = this.getClass().getName();
        // The node's class must be the one the factory would choose for this tree as a leaf node.
        if (className.equals(BTreeNodeFactory.newNodeClassName(btree, this, true)) == false) {
        	info.assertFailure("Node class is " + this.getClass().getName() + " but should be " + BTreeNodeFactory.newNodeClassName(btree, this, true));
        }
    }


    /**
     * @see BTreeNode#validateLinks(BTreeCheckValidInfo)
     */
    @Override
    void validateLinks(BTreeCheckValidInfo info) {

        /*--------------------------------
         * validate the info argument
         *--------------------------------*/
        odiAssert(info != null, "BTreeCheckValidInfo argument must not be null");

        /*--------------------------------
         * assert the links are correct
         *--------------------------------*/
        info.odiAssert(info.nItems == 0
                      || ((BTreeLeafNode)info.prevLeaf).getNextLeaf() == this,
                            "Incorrect next leaf link");
        info.odiAssert(info.nItems == 0
                      || ((BTreeLeafNode)info.prevLeaf) == this.getPrevLeaf(),
                            "Incorrect last leaf link");
        // info.prevLeaf carries the last leaf visited. Once any item has been counted, this leaf
        // must be that leaf's next, and its own previous link must point back to it. Recording
        // this leaf sets up the check for the following one.
        info.prevLeaf = this;
    }

    /**
     * @see BTreeNode#validateKey(BTreeCheckValidInfo,int)
     */
    @Override
    void validateKey(BTreeCheckValidInfo info, int i) {
        super.validateKey(info, i);

        /*--------------------------------
         * add object references to set
         *--------------------------------*/
        info.lastKeyValues.add(getValue(i));
        // Each validated key raises nItems, which validateLinks uses to skip its link checks until
        // the first item has been seen.
        info.checkValue = true;
        ++info.nItems;
        return;
    }


    /**
     * @see BTreeNode#validateChildren(PrintStream,BTreeCheckValidInfo,int)
     */
    @Override
    void validateChildren(PrintStream err, BTreeCheckValidInfo info, int level) {
        /* do nothing, because we are at leaf */
    }

    /**
     * Fetches the node before resolving, so the link read is the current stored one.
     */
    public final BTreeLeafNode getNextLeaf() {
        this.fetch();
        return (BTreeLeafNode) nextLeaf.resolve(btree.cluster,
				btree.leafNodeAFTypecode);
    }

    final Reference getNextLeafRef() {
        this.fetch();
        return nextLeaf;
    }

    /**
     * Builds the link from a node object, whereas setNextLeafRef copies an existing reference as
     * is; deallocate and updateAfterInsert use the latter to pass a neighbour's link along
     * unchanged.
     */
    final void setNextLeaf(BTreeNode leaf) {
        this.dirty();
        nextLeaf = REFTYPE().getReference(leaf);
        if (BTreeImpl.debug) {
            System.out.println("***setNextLeaf in node " +
                               REFTYPE().getReference(this) +
                               " to " + nextLeaf);
        }
    }

    final void setNextLeafRef(Reference ref) {
        this.dirty();
        nextLeaf = ref;
        if (BTreeImpl.debug) {
            System.out.println("***setNextLeaf in node " +
                               REFTYPE().getReference(this) +
                               " to " + nextLeaf);
        }
    }

    /**
     * Resolved the same way as getNextLeaf, through the cluster and the leaf typecode.
     */
    final BTreeLeafNode getPrevLeaf() {
        this.fetch();
        return (BTreeLeafNode) prevLeaf.resolve(btree.cluster,
					btree.leafNodeAFTypecode);
    }

    final Reference getPrevLeafRef() {
        this.fetch();
        return prevLeaf;
    }

    final void setPrevLeaf(BTreeNode leaf) {
        this.dirty();
        prevLeaf = REFTYPE().getReference(leaf);
        if (BTreeImpl.debug) {
            System.out.println("***setPrevLeaf in node " + REFTYPE().getReference(this)
                         + " to " + prevLeaf);
        }
    }

    /**
     * Like setPrevLeaf, but takes a ready reference, such as one copied from a neighbour while
     * splicing.
     */
    final void setPrevLeafRef(Reference ref) {
        this.dirty();
        prevLeaf = ref;
        if (BTreeImpl.debug) {
            System.out.println("***setPrevLeaf in node " + REFTYPE().getReference(this)
                         + " to " + prevLeaf);
        }
    }
}

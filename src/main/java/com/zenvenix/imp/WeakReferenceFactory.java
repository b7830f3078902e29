/*
 * Builds ObjectReference instances that are also weak references and hash buckets. create chooses
 * the most compact subclass for a type code and element count, and each subclass packs placement,
 * location, type code, flags and transaction index into as few int fields as it can. BucketImpl
 * underneath keeps the object weakly by default and pins it in strongRef while it is writable or
 * cached. It links every reference into two hash-table successor links and a doubly linked chain.
 * The make* calls move a reference between these states and chain positions, and
 * clearWeakReference turns a weak-only reference into one that reports its object as gone.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

import java.lang.ref.WeakReference;

/**
 * Creates ObjectReferences that hold their objects weakly. An object is held
 * strongly while it is writable or cached, and weakly again once it is made
 * readable or hollow.
 */
class WeakReferenceFactory extends ObjectReferenceFactory {
    /********************************* CONSTRUCT **********************************/

    public WeakReferenceFactory(ObjectManager modifier) {
        super(modifier);
    }

    /************************** FACTORY METHODS ***********************************/
    /**
     * Create an ObjectReference instance
     */
    public final ObjectReference create(Object obj, Placement place, long location, int AFTypeCode, int arrayElementCount) {
        ObjectReference objRef;

        // Zero dimensions means a plain object. Any array longer than 16,777,215 elements goes to
        // GeneralReference whatever its dimensions, so a 20,000,000-element int array is a
        // GeneralReference.
        int arrayDim = Utilities.arrayDimensions(AFTypeCode);

        // Pick the most compact representation that can hold the type and the element count.


        if (arrayDim == 0)
            objRef = new CompactReference(obj, place, location, AFTypeCode);

        else if (arrayElementCount > ArrayReference.MaximumElementCount)
            objRef = new GeneralReference(obj, place, location, AFTypeCode, arrayElementCount, arrayDim);

        else if (arrayDim == 1) {
            // A char array of up to 65,535 elements becomes a StringReference. One of 70,000
            // elements falls through to the int, long and object tests below.
            int eleTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);

            // 15 is the char element type code
            if (eleTypeCode == 15 && arrayElementCount <= StringReference.MaximumElementCount)
                objRef = new StringReference(obj, place, location, AFTypeCode, arrayElementCount);
            else if (Utilities.isElementValidAsInt(eleTypeCode))
                objRef = new IntArrayReference(obj, place, location, AFTypeCode, arrayElementCount);
            else if (Utilities.isElementValidAsLong(eleTypeCode))
                objRef = new LongArrayReference(obj, place, location, AFTypeCode, arrayElementCount);
            else
                objRef = new ObjectArrayReference(obj, place, location, AFTypeCode, arrayElementCount);
        }

        else
            objRef = new ObjectArrayReference(obj, place, location, AFTypeCode, arrayElementCount);

        return objRef;
    }


    /**************************** OBJECT REFERENCE CLASSES ************************************/

    /**
     * Corresponds to a placed object with simple field types.
     *
     * The layout of the int TxnFlagsAFT is:
     *
     * bits 24-31: TxnIndex
     * bits 16-23: Flags
     * bits  0-15: AFT
     */
    private static class CompactReference extends BucketImpl implements ObjectReference, ObjectReference.Constants {
        /********************************* CONSTRUCT **********************************/
        CompactReference(Object obj, Placement place, long location, int AFTypeCode) {
            // The object becomes the WeakReference referent, and the flags and transaction index
            // start at zero.
            super(obj);
            this.place = place;
            this.location = location;
            // Only the low 16 bits of the code are kept, so 0x12345 is stored as 0x2345.
            TxnFlagsAFT = AFTypeCode & AFTMask;
        }

        /**
         * Return a hash code value for the object.
         */
        public final int hashCode() {
            // This uses location and the full type code, the same fields equals compares apart
            // from place, so equal references hash alike. The long XOR is truncated to its low 32
            // bits.
            return (int) (location ^ getAFTypeCode());
        }

        /**
         * Compare two objects for equality.
         */
        public final boolean equals(Object rhs) {
            ObjectReference rhsRef;

            try {
                rhsRef = (ObjectReference) rhs;
            } catch (ClassCastException ex) {
                return false;
            }

            // The three-argument equals of rhs does the comparison with this reference's full type
            // code, so each subclass's getAFTypeCode takes part.
            return rhsRef.equals(place, location, getAFTypeCode());
        }


        /**
         * Compare this reference with the given placement, location and type code.
         */
        public final boolean equals(Placement place, long location, int AFTypeCode) {
            // Placements must be the same instance, not merely equal.
            return this.place == place
                    && this.location == location
                    && getAFTypeCode() == AFTypeCode;
        }

        /**
         * Non-array objects have no first element to save or restore.
         */
        public void saveElement0(Object origElements) { }

        public void restoreElement0(Object copy) { }

        /**
         * Accessor method to return the place in which the object is placed.
         */
        public final Placement getPlacement() {
            return place;
        }

        public int getAFTypeCode() {
            // Subclasses reuse these 16 bits: StringReference keeps its count here, and
            // ArrayReference keeps the element type code.
            return TxnFlagsAFT & AFTMask;
        }

        public final long getLocation() {
            return location;
        }

        public int getArrayDimensions() {
            return 0;
        }

        public int getArrayElementCount() {
            return -1;
        }

        public final short getFlags() {
            // Masks bits 16-23 and shifts them down, so TxnFlagsAFT 0x0A050123 gives flags 0x05.
            return (short) ((TxnFlagsAFT & FlagsMask) >>> FlagsOffset);
        }

        public final void setFlags(short flags) {
            // Clears bits 16-23 and ORs in the shifted flags, so setFlags(3) sets 0x00030000 and
            // leaves the type code and transaction index untouched.
            TxnFlagsAFT = (TxnFlagsAFT & ~FlagsMask) | (flags << FlagsOffset);
        }

        public final short getTxnIndex() {
            // The unsigned shift keeps the result within 0-255 even when bit 31 is set, so
            // 0xFF000000 yields 255.
            return (short) ((TxnFlagsAFT & TxnMask) >>> TxnOffset);
        }

        public final void setTxnIndex(short txnIndex) {
            // Shifting left by 24 keeps only the low 8 bits of txnIndex, so a value above 255
            // loses its upper bits rather than spilling into other fields.
            TxnFlagsAFT = (txnIndex << TxnOffset) | (TxnFlagsAFT & ~TxnMask);
        }

        private final Placement place;

        private final long location;

        protected int TxnFlagsAFT;

        static final int AFTWidth = 16;
        static final int AFTOffset = 0;
        /**
         * 0x0000FFFF.
         */
        static final int AFTMask = (1 << AFTWidth) - 1;

        static final int FlagsWidth = 8;
        static final int FlagsOffset = AFTOffset + AFTWidth;
        /**
         * 0x00FF0000.
         */
        static final int FlagsMask = ((1 << FlagsWidth) - 1) << FlagsOffset;

        static final int TxnWidth = 8;
        static final int TxnOffset = FlagsOffset + FlagsWidth;
        /**
         * 0xFF000000.
         */
        static final int TxnMask = ((1 << TxnWidth) - 1) << TxnOffset;

        /**
         * Type code of a one-dimensional array whose element code is 0. ORing an element code into
         * it rebuilds a one-dimensional array code without calling makeArrayTypeCode.
         */
        static final int ArrayAFTBox = Utilities.makeArrayTypeCode (1, 0);
    }


    /**
     * Corresponds to a one-dimensional char array. The element count is kept
     * in the AFT bits and the type code is fixed.
     */
    private static final class StringReference extends CompactReference {
        StringReference(Object obj, Placement place, long location, int AFTypeCode, int elementCount) {
            // The element count takes the place of the type code in the 16 AFT bits, so counts up
            // to 65,535 fit. This is why getAFTypeCode returns a constant.
            super(obj, place, location, elementCount);
        }

        public int getAFTypeCode() {
            // Every StringReference reports this same fixed type code, because the AFT bits hold
            // the count.
            return 12648463;
        }

        public int getArrayDimensions() {
            return 1;
        }

        public int getArrayElementCount() {
            // Reads the low 16 bits, which here hold the count, so a 300-element char array
            // returns 300.
            return super.getAFTypeCode();
        }

        static final int MaximumElementCount = (1 << CompactReference.AFTWidth) - 1;
    }

    /**
     * Corresponds to a placed object with array field types. The element type
     * code is kept in the AFT bits.
     *
     * The layout of the int ADimsLength is:
     *
     * bits 24-31: Dimensions
     * bits  0-23: Array element count
     */
    private static class ArrayReference extends CompactReference {
        /********************************* CONSTRUCT **********************************/
        ArrayReference(Object obj, Placement place, long location, int AFTypeCode, int elementCount) {
            // The AFT bits hold the element type code; dimensions and count go into ADimsLength.
            super(obj, place, location, Utilities.arrayElementTypeCode(AFTypeCode));
            // The count must fit in 24 bits or it would overwrite the dimensions. create ensures
            // this. Two dimensions with 1000 elements give 0x020003E8.
            ADimsLength = (Utilities.arrayDimensions(AFTypeCode) << ADimsOffset) | elementCount;
        }

        public int getAFTypeCode() {
            int dims = (ADimsLength & ADimsMask) >>> ADimsOffset;
            // Rebuilds the full array type code from the stored element code and dimensions, which
            // equals and hashCode depend on.
            return dims == 1
                    ? super.getAFTypeCode() | ArrayAFTBox
                    : Utilities.makeArrayTypeCode(dims, super.getAFTypeCode());
        }

        public int getArrayDimensions() {
            return (ADimsLength & ADimsMask) >>> ADimsOffset;
        }

        public int getArrayElementCount() {
            return ADimsLength & ALengthMask;
        }

        protected int ADimsLength;

        static final int ALengthWidth = 3 * Byte.SIZE;
        static final int ALengthOffset = 0;
        /**
         * 0x00FFFFFF.
         */
        static final int ALengthMask = (1 << ALengthWidth) - 1;

        static final int ADimsWidth = Byte.SIZE;
        static final int ADimsOffset = ALengthOffset + ALengthWidth;
        /**
         * 0xFF000000.
         */
        static final int ADimsMask = ((1 << ADimsWidth) - 1) << ADimsOffset;

        /**
         * 16,777,215, the largest count create sends to an ArrayReference subclass.
         */
        static final int MaximumElementCount = (1 << ArrayReference.ALengthWidth) - 1;
    }


    /**
     * Array reference whose first element is saved as an int.
     */
    private static class IntArrayReference extends ArrayReference {
        /********************************* CONSTRUCT **********************************/
        IntArrayReference(Object obj, Placement place, long location, int AFTypeCode, int elementCount) {
            super(obj, place, location, AFTypeCode, elementCount);
        }

        /**
         * Saves the first element of a non-empty array.
         */
        public void saveElement0(Object origElements) {
            // An empty array has no element 0, so save and restore both do nothing for it.
            if (getArrayElementCount() != 0) {
                // The element code is recovered from the rebuilt array type code before the first
                // element is read as an int.
                int eleTypeCode = Utilities.arrayElementTypeCode(getAFTypeCode());
                element0 = Utilities.getElement0AsInt(origElements, eleTypeCode);
            }
        }

        public void restoreElement0(Object copy) {
            if (getArrayElementCount() != 0) {
                int eleTypeCode = Utilities.arrayElementTypeCode(getAFTypeCode());
                // Writes the saved int back into element 0 of copy. This mirrors saveElement0,
                // which must run first.
                Utilities.setElement0FromInt(copy, eleTypeCode, element0);
            }
        }

        /**
         * Holds the first element between saveElement0 and restoreElement0.
         */
        protected int element0;
    }

    /**
     * Array reference whose first element is saved as a long.
     */
    private static class LongArrayReference extends ArrayReference {
        /********************************* CONSTRUCT **********************************/
        LongArrayReference(Object obj, Placement place, long location, int AFTypeCode, int elementCount) {
            super(obj, place, location, AFTypeCode, elementCount);
        }

        /**
         * Saves the first element of a non-empty array.
         */
        public void saveElement0(Object origElements) {
            // As in the int variant, but the element is carried in a long.
            if (getArrayElementCount() != 0) {
                int eleTypeCode = Utilities.arrayElementTypeCode(getAFTypeCode());
                element0 = Utilities.getElement0AsLong(origElements, eleTypeCode);
            }
        }

        public void restoreElement0(Object copy) {
            if (getArrayElementCount() != 0) {
                int eleTypeCode = Utilities.arrayElementTypeCode(getAFTypeCode());
                Utilities.setElement0FromLong(copy, eleTypeCode, element0);
            }
        }

        protected long element0;
    }


    /**
     * Array reference whose first element is saved as an Object.
     */
    private static class ObjectArrayReference extends ArrayReference {
        /********************************* CONSTRUCT **********************************/
        ObjectArrayReference(Object obj, Placement place, long location, int AFTypeCode, int elementCount) {
            super(obj, place, location, AFTypeCode, elementCount);
        }

        /**
         * Saves the first element of a non-empty array and clears it in the array.
         */
        public void saveElement0(Object origElements) {
            // Multi-dimensional arrays also land here, and their elements are themselves arrays.
            Object[] elements = (Object[]) origElements;

            // Emptiness is judged from the array's actual length here, not from the stored count.
            if (elements.length != 0) {
                element0 = elements[0];
                // Element 0 is cleared in the original array, so until restore this reference
                // holds the only link to it that this code keeps.
                elements[0] = null;
            }
        }

        public void restoreElement0(Object copy) {
            Object[] elements = (Object[]) copy;

            if (elements.length != 0) {
                elements[0] = element0;
                // The saved element is dropped after restore, so the reference stops retaining it.
                element0 = null;
            }
        }

        protected Object element0;
    }

    /**
     * Corresponds to an array whose element count does not fit in the 24 bits
     * of an ArrayReference.
     */
    private static final class GeneralReference extends CompactReference {
        GeneralReference(Object obj, Placement place, long location, int AFTypeCode, int arrayElementCount, int arrayDim) {
            // The low 16 bits of the given type code are stored, while count and dimensions get
            // their own full int fields with no width limit.
            super(obj, place, location, AFTypeCode & AFTMask);
            this.arrayElementCount = arrayElementCount;
            arrayDimensions = arrayDim;
        }

        public int getArrayDimensions() {
            return arrayDimensions;
        }

        public final int getArrayElementCount() {
            return arrayElementCount;
        }

        public int getAFTypeCode() {
            return arrayDimensions == 1
                    ? super.getAFTypeCode() | ArrayAFTBox
                    : Utilities.makeArrayTypeCode(arrayDimensions, super.getAFTypeCode());
        }

        /**
         * Saves the first element of the array.
         */
        public void saveElement0(Object origElements) {
            // Passes the stored 16-bit code, not the rebuilt array code. There is no emptiness
            // check, but create builds this class only for counts above 16,777,215.
            element0 = Utilities.getElement0AsObject(origElements, super.getAFTypeCode());
        }

        public void restoreElement0(Object copy) {
            Utilities.setElement0FromObject(copy, super.getAFTypeCode(), element0);
        }


        /**
         * Always above ArrayReference.MaximumElementCount, by construction in create.
         */
        private final int arrayElementCount;

        private final int arrayDimensions;

        Object element0;
    }

    private static class BucketImpl extends WeakReference implements HashBucket {
        protected BucketImpl(Object object) {
            super(object);
        }

        public final Object getKey() {
            // The reference is its own key, so table lookups use CompactReference's hashCode and
            // equals over location and type code.
            return this;
        }

        /**
         * strongRef has three states. Null means weak, so get() is used. The bucket itself is a
         * sentinel meaning cleared, so null is returned. Any other value is the pinned object.
         */
        public final Object getElement() {
            if (strongRef == this)
                return null;

            return strongRef != null
                    ? strongRef
                    : get();
        }

        public final void makeWritable(HashBucket afterBucket) {
            // The object is pinned before chaining. If the weak referent has already been
            // collected, this fails rather than chaining an empty reference.
            if ((strongRef = getElement()) == null)
                throw new FatalInternalException("Attempt to make the object " + ObjRefUtils.typedOIDString((ObjectReference) this)
                        + " writable, but it has already been GC'd");
            makeChained(afterBucket);
        }

        public final void makeReadable(HashBucket afterBucket) {
            // The object becomes collectable again, but the reference stays in the chain, placed
            // after afterBucket.
            strongRef = null;
            makeChained(afterBucket);
        }

        public final void makeCached(HashBucket afterBucket) {
            // An existing pin, or the cleared sentinel, is kept. Otherwise the referent is pinned
            // if it is still reachable.
            if (strongRef == null)
                strongRef = getElement();
            // Unlike the readable and writable moves, a cached reference goes immediately before
            // afterBucket.
            makeChainedAtTail(afterBucket);
        }

        public final void makeHollow() {
            // Hollow references are unpinned and leave the chain entirely, unlike readable ones.
            strongRef = null;
            unchain();
        }

        public final HashBucket getNext() {
            return next;
        }

        public final void setNext(HashBucket bucket) {
            next = bucket;
        }

        public final HashBucket getNext2() {
            return next2;
        }

        public final void setNext2(HashBucket bucket2) {
            next2 = bucket2;
        }

        public final void unchain() {
            // Joins the neighbours to each other. For a bucket that is not chained, both links are
            // null and only the resets below run.
            if (prevInChain != null)
                prevInChain.setNextInChain(nextInChain);

            if (nextInChain != null)
                nextInChain.setPrevInChain(prevInChain);

            nextInChain = null;
            prevInChain = null;
        }

        private void makeChained(HashBucket afterBucket) {
            // Unchaining first keeps a bucket from appearing twice. With chain A<->C, calling
            // makeChained(A) on B yields A<->B<->C.
            unchain();
            nextInChain = afterBucket.getNextInChain();
            prevInChain = afterBucket;
            afterBucket.setNextInChain(this);
            if (nextInChain != null)
                nextInChain.setPrevInChain(this);
        }

        private void makeChainedAtTail(HashBucket afterBucket) {
            // Inserts before afterBucket. With A<->C, B.makeChainedAtTail(C) yields A<->B<->C.
            unchain();
            prevInChain = afterBucket.getPrevInChain();
            nextInChain = afterBucket;
            afterBucket.setPrevInChain(this);

            if (prevInChain != null)
                prevInChain.setNextInChain(this);
        }

        public final HashBucket getNextInChain() {
            return nextInChain;
        }

        public final void setNextInChain(HashBucket bucket) {
            nextInChain = bucket;
        }

        public final HashBucket getPrevInChain() {
            return prevInChain;
        }

        public final void setPrevInChain(HashBucket bucket) {
            prevInChain = bucket;
        }

        public final void clearWeakReference() {
            // Only a weakly held reference may be cleared, since a pinned object is still in use.
            if (strongRef != null)
                throw new FatalInternalException("Attempt to clear a strong reference");

            // Sets the sentinel, so getElement returns null even if the referent is still
            // reachable, and a later makeWritable throws.
            strongRef = this;
        }

        /**
         * Successor in the hash table slot list, which WeakValueCache walks through getNext.
         */
        private HashBucket next = null;
        /**
         * Second successor link, which WeakValueCache exposes as getOtherNext.
         */
        private HashBucket next2 = null;
        private HashBucket nextInChain = null;
        private HashBucket prevInChain = null;
        /**
         * Null, the pinned object, or this bucket as the cleared sentinel.
         */
        Object strongRef = null;
    }
}

/*
 * Builds the ObjectReference for a persistent object, picking the smallest class that can encode
 * its type code, array dimensions and element count. Every class here extends BucketImpl, so each
 * reference is also a HashBucket. Its key is the reference itself and its element is a strong hold
 * on the target. It is linked into hash lists through next and next2 and into a doubly linked
 * chain through nextInChain and prevInChain. CompactReference packs type code, flags and
 * transaction index into one int. The array subclasses reuse its 16-bit type field for an element
 * type code or a length, and can stash and restore element 0 of the target.
 */
package com.zenvenix.imp;

import com.zenvenix.Placement;

public class NonWeakReferenceFactory extends ObjectReferenceFactory
{
	public NonWeakReferenceFactory(ObjectManager objectManager)
	{
		super(objectManager);
	}
	
	// implement ObjectReferenceFactory methods
	
	public boolean supportsWeakReference()
	{
		return false;
	}
	
	public final ObjectReference create(Object target, Placement place,
										long location, int AFTypeCode,
										int arrayElementCount)
	{
		// The technique for choosing a reference type to efficiently represent the full
		// range of possible array types is as follows:
		// (1) Choose the smallest sized equivalent array type that will fit.
		// (2) Choose the best reference type to represent that equivalent array type.
		
		int arrayDimensions = Utilities.arrayDimensions(AFTypeCode);
		
		// A one-dimensional array of 20,000,000 elements exceeds 16,777,215 and becomes a
		// GeneralReference before the dimension checks. The same array with 100 elements goes on
		// to the element-type tests.
		if (arrayDimensions == 0)
		{
			// Not an array
			return new CompactReference(target, place, location, AFTypeCode);
		}
		else if (arrayElementCount > ArrayReference.MaximumElementCount)
		{
			return new GeneralReference(target, place, location, AFTypeCode,
											arrayElementCount, arrayDimensions);
		}
		else if (arrayDimensions == 1)
		{
			int elementTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);

			// Element type 15 with at most 65535 elements fits a StringReference; with more
			// elements it falls through to the int, long and object tests.
			if ((elementTypeCode == 15) &&
				arrayElementCount <= StringReference.MaximumElementCount)
			{
				return new StringReference(target, place, location, AFTypeCode,
											arrayElementCount);
			}
			else if (Utilities.isElementValidAsInt(elementTypeCode))
			{
				return new IntArrayReference(target, place, location, AFTypeCode,
												arrayElementCount);
			}
			else if (Utilities.isElementValidAsLong(elementTypeCode))
			{
				return new LongArrayReference(target, place, location, AFTypeCode,
												arrayElementCount);
			}
			else
			{
				return new ObjectArrayReference(target, place, location, AFTypeCode,
												arrayElementCount);
			}
		}
		else
		{
			// Arrays of two or more dimensions whose count fits in 24 bits use
			// ObjectArrayReference, whatever their element type.
			return new ObjectArrayReference(target, place, location, AFTypeCode,
											arrayElementCount);
		}
	}
    
	/**
	 * Base reference with a fixed placement and location plus one packed int. It reports no array
	 * dimensions, a count of -1, and no saved element.
	 */
	private static class CompactReference extends BucketImpl
								implements ObjectReference, ObjectReference.Constants
	{
		private final Placement place;
		private final long location;
		// Packs the transaction index (top 8 bits), the flags (next 8 bits)
		// and the AF type code (low 16 bits).
		protected int TxnFlagsAFT;

        static final int AFTWidth     = 16;
        static final int AFTOffset    = 0;
        static final int AFTMask      = -1>>>(32-AFTWidth); 	// 0x0000FFFF
        static final int FlagsWidth   = 8;
        static final int FlagsOffset  = AFTOffset + AFTWidth;
        static final int FlagsMask    = -1>>>(32-FlagsWidth)<<FlagsOffset; // 0x00FF0000
        static final int TxnWidth     = 8;
        static final int TxnOffset    = FlagsOffset + FlagsWidth;
        static final int TxnMask      = -1>>>(32-TxnWidth)<<TxnOffset; // 0xFF000000
        /**
         * Type code of a one-dimensional array with element code 0. The array subclasses OR it
         * onto an element code to rebuild a one-dimensional type code.
         */
        static final int ArrayAFTBox  = Utilities.makeArrayTypeCode(1, 0);

        CompactReference(Object target, Placement place, long location,
						int AFTypeCode)
        {
        	super(target);
            this.place = place;
            this.location = location;
            // Only the low 16 bits of the type code are kept, so a code above 0xFFFF loses its
            // high bits. Flags and transaction index start at 0.
            this.TxnFlagsAFT = (AFTypeCode & AFTMask) << AFTOffset;
        }
        
        public final int hashCode()
        {
            // Same formula as MutatingObjRef.hashCode, so a mutating reference and a stored
            // reference for the same triple hash alike.
            return (int)(location ^ getAFTypeCode());
        }

        public final boolean equals(Object other)
        {
        	ObjectReference pn;
        	try
        	{
			    pn = (ObjectReference)other;
        	}
        	catch (ClassCastException ex)
        	{
        		return false;
        	}
        	
            return pn.equals(place, location, getAFTypeCode());
        }

        public final boolean equals(Placement db, long loc, int AFtype)
        {
            return this.place == db && this.location == loc && getAFTypeCode() == AFtype;
        }
        
        public final Placement getPlacement() { return place; }
        
		public int getAFTypeCode()
		{
			// With a zero offset and an unsigned shift, the result is in 0..65535.
			return (TxnFlagsAFT & AFTMask) >>> AFTOffset;
		}
        
        public final long getLocation() { return location; }

		public int getArrayDimensions()
		{
			return 0;
		}

		public int getArrayElementCount()
		{
			return -1;
		}

		public final short getFlags()
		{
			return (short)((TxnFlagsAFT & FlagsMask) >>> FlagsOffset);
		}
	
        public final void setFlags(short flags)
        {
            // Clears bits 16..23 and ORs in the shifted flags; only values 0..255 fit in that
            // field.
            TxnFlagsAFT = (TxnFlagsAFT & ~FlagsMask) | (flags << FlagsOffset);
        }
        
		public final short getTxnIndex()
		{
			return (short)((TxnFlagsAFT & TxnMask) >>> TxnOffset);
		}
        
		public final void setTxnIndex(short txnIx)
		{
			// Same scheme for bits 24..31, so getTxnIndex returns 0..255.
			TxnFlagsAFT = (TxnFlagsAFT & ~TxnMask) | (txnIx << TxnOffset);
		}
        
		public void saveElement0(Object target)
		{}
		
		public void restoreElement0(Object target)
		{}
	}
    
    	// StringReference represents a non-null string of length <= 65535 (16 bits)
	private static final class StringReference extends CompactReference
	{
		static final int MaximumElementCount = 65535;		// 2^16 - 1
	
		StringReference(Object target, Placement place, long location, int AFTypeCode,
						int arrayElementCount)
		{
			// the element count is stored where the AF type code would be
			super(target, place, location, arrayElementCount);
		}
	
		/**
		 * Returns one fixed type code for every string, because the stored 16 bits hold the length
		 * rather than a type.
		 */
		public int getAFTypeCode()
		{
			return 12648463;
		}

		public int getArrayDimensions()
		{
			return 1;
		}
	
		// Since the array element count occupies the same field as AFType, override
		// that method.
		public int getArrayElementCount()
		{
			return super.getAFTypeCode();
		}
	}

    /**
     * Array reference whose 16-bit type field holds the element type code, while ADimsLength holds
     * the dimension count and length.
     */
    private static class ArrayReference extends CompactReference
    {
        protected int ADimsLength;

        // The number of elements is restricted to 24 bits so that the
        // number of dimensions fits in the top 8 bits of a single int.
		static final int ALengthWidth  = 24;	// in bits
        static final int ALengthOffset = 0;
        /**
         * Length mask is 0x00FFFFFF and dims mask is 0xFF000000, which makes MaximumElementCount
         * 16,777,215.
         */
        static final int ALengthMask   = (-1>>>(32-ALengthWidth)) << ALengthOffset;

        static final int ADimsWidth  = 8;
        static final int ADimsOffset = ALengthOffset + ALengthWidth;
        static final int ADimsMask   = (-1>>>(32-ADimsWidth)) << ADimsOffset;
        
        static final int MaximumElementCount =
                                    (1<<ALengthWidth) - 1;
		
		ArrayReference(Object target, Placement place, long location, int AFTypeCode,
					int arrayElementCount)
		{
			super(target, place, location,
				Utilities.arrayElementTypeCode(AFTypeCode));

			int length = arrayElementCount;
			int dims   = Utilities.arrayDimensions(AFTypeCode);
			// For example, two dimensions and 10 elements pack to 0x0200000A. The dimension field
			// is 8 bits wide, so it holds at most 255.
			ADimsLength = (dims   << ADimsOffset  )
						| (length << ALengthOffset);
        }
        
		public int getAFTypeCode()
		{
			int dims, aftype;
			
			dims   = (ADimsLength&ADimsMask) >>> ADimsOffset;

			// One dimension rebuilds the code by ORing ArrayAFTBox onto the element code; more
			// dimensions go through makeArrayTypeCode.
			aftype = (dims == 1)
		   				?  (super.getAFTypeCode() | ArrayAFTBox)
						: Utilities.makeArrayTypeCode(dims, super.getAFTypeCode());

			return aftype;
		}

        public int getArrayDimensions()
		{
			return (ADimsLength&ADimsMask) >>> ADimsOffset;
		}
			
        public int getArrayElementCount()
		{
			// ALengthOffset is 0, so masking alone extracts the length.
			return ADimsLength & ALengthMask;
		}
	}
    
	private static class IntArrayReference extends ArrayReference
	{
		protected int element0;	// saved first element
	
		IntArrayReference(Object target, Placement place, long location, int AFTypeCode,
							int arrayElementCount)
		{
			super(target, place, location, AFTypeCode, arrayElementCount);
		}
	
		public void saveElement0(Object target)
		{
			// Empty arrays are skipped since they have no element 0. The element type comes from
			// the rebuilt type code.
			if (getArrayElementCount() != 0)
			{
				element0 = Utilities.getElement0AsInt(target,
							Utilities.arrayElementTypeCode(getAFTypeCode()));
			}
		}
		
		public void restoreElement0(Object target)
		{
			// Writes the saved int back into element 0 of the array, using the same element type.
			if (getArrayElementCount() != 0)
			{
				Utilities.setElement0FromInt(target,
						Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
			}
		}
	}

	private static class LongArrayReference extends ArrayReference
	{
		protected long element0;	// saved first element
	
		LongArrayReference(Object target, Placement place, long location, int AFTypeCode,
							int arrayElementCount)
		{
			super(target, place, location, AFTypeCode, arrayElementCount);
		}
	
		/**
		 * Same as the int variant, except that element 0 is kept in a long.
		 */
		public void saveElement0(Object target)
		{
			if (getArrayElementCount() != 0)
			{
				element0 = Utilities.getElement0AsLong(target,
							Utilities.arrayElementTypeCode(getAFTypeCode()));
			}
		}
		
		public void restoreElement0(Object target)
		{
			if (getArrayElementCount() != 0)
			{
				Utilities.setElement0FromLong(target,
						Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
			}
		}
	}

	private static class ObjectArrayReference extends ArrayReference
	{
		protected Object element0;	// saved first element
	
		ObjectArrayReference(Object target, Placement place, long location, int AFTypeCode,
						int arrayElementCount)
		{
			super(target, place, location, AFTypeCode, arrayElementCount);
		}
	
		/**
		 * Uses the target's own length rather than the stored count. Element 0 is moved out and
		 * its slot nulled until restoreElement0 puts it back.
		 */
		public void saveElement0(Object target)
		{
			Object[] obj = (Object[])target;
			if (obj.length != 0)
			{
				element0 = obj[0];
				obj[0] = null;
			}
		}
		
		public void restoreElement0(Object target)
		{
			Object[] obj = (Object[])target;
			if (obj.length != 0)
			{
				obj[0] = element0;
				// Drops the saved hold so this reference no longer keeps that element alive.
				element0 = null;
			}
		}
	}

	/**
	 * Used when the count exceeds 24 bits. Dimensions and count live in their own fields, and only
	 * the low 16 bits of the type code go into the packed int.
	 */
	private static final class GeneralReference extends CompactReference
	{
		private final int arrayDimensions;
		private final int arrayElementCount;
		Object element0;		// saved first element

		GeneralReference(Object target, Placement place, long location,
							int AFTypeCode, int arrayElementCount,
							int arrayDimensions)
		{
			super(target, place, location, AFTypeCode & AFTMask);
			this.arrayElementCount = arrayElementCount;
			this.arrayDimensions = arrayDimensions;
		}
        
        public int getArrayDimensions()
		{
			return arrayDimensions;
		}
        
        public final int getArrayElementCount()
		{
			return arrayElementCount;
		}

		public int getAFTypeCode()
		{
			// Rebuilds the full type code from the kept low 16 bits the same way ArrayReference
			// does.
			return (arrayDimensions == 1)
								?  (super.getAFTypeCode() | ArrayAFTBox)
								: Utilities.makeArrayTypeCode(arrayDimensions,
															super.getAFTypeCode());
		}

		public void saveElement0(Object target)
		{
			// Passes only the stored low 16 bits of the type code to the element helper.
			element0 = Utilities.getElement0AsObject(target, super.getAFTypeCode());
		}
		
		public void restoreElement0(Object target)
		{
			Utilities.setElement0FromObject(target, super.getAFTypeCode(), element0);
		}
	}

    /**
     * Hash-bucket node shared by every reference class; the element is an ordinary strong field.
     */
    private static class BucketImpl implements HashBucket
    {
        private Object element;
		private
			 HashBucket next = null,
						next2 = null;
        private HashBucket nextInChain = null;
        private HashBucket prevInChain = null;
        
        public BucketImpl(Object elt)
        {
            element = elt;
        }

        public final Object getKey()
        {
            // The reference itself is the key, so lookups rely on the hashCode and equals defined
            // by the subclasses above.
            return this;
        }

        public final Object getElement()
        {
        	return element;
        }
        
        public final void setElement(Object e)
        {
        	element = e;
        }

        /**
         * Writable and readable both insert this bucket right after prev, cached inserts it right
         * before next, and hollow removes it.
         */
        public final void makeWritable(HashBucket prev)
        {
            makeChained(prev);
        }
        
        public final void makeReadable(HashBucket prev)
        {
            makeChained(prev);
        }
        
        public final void makeCached(HashBucket next)
        {
            makeChainedAtTail(next);
        }
        
        public final void makeHollow()
        {
            unchain();
        }
        
        public final HashBucket getNext()
        {
            return next;
        }

        public final void setNext(HashBucket b)
        {
            next = b;
        }

        public final HashBucket getNext2() { return next2; }
        public final void setNext2(HashBucket b) { next2 = b; }

		public final void unchain()
		{
			// Splices the neighbours together before clearing its own links, so unchaining a
			// bucket that is not linked changes nothing.
			if (prevInChain != null) prevInChain.setNextInChain(nextInChain);
			if (nextInChain != null) nextInChain.setPrevInChain(prevInChain);
			nextInChain = null;
			prevInChain = null;
		}

		private void makeChained(HashBucket prev)
		{
			// Unchaining first keeps the bucket from appearing in the chain twice when it moves;
			// prev must be non-null.
			unchain();
			
			nextInChain = prev.getNextInChain();
			prevInChain = prev;
			
			prev.setNextInChain(this);
			if (nextInChain != null) nextInChain.setPrevInChain(this);
		}

		private void makeChainedAtTail(HashBucket poten)
		{
			unchain();
			
			// Mirror of makeChained: links this bucket between poten and poten's former
			// predecessor.
			prevInChain = poten.getPrevInChain();
			nextInChain = poten;
			
			poten.setPrevInChain(this);
			if (prevInChain != null) prevInChain.setNextInChain(this);
		}

		public final HashBucket getNextInChain()
		{
			return nextInChain;
		}

		public final void setNextInChain(HashBucket nxt)
		{
			nextInChain = nxt;
		}

		public final HashBucket getPrevInChain()
		{
			return prevInChain;
		}

		public final void setPrevInChain(HashBucket prv)
		{
			prevInChain = prv;
		}
		
		public final void clearWeakReference()
		{
			// Drops the hold on the target; the bucket itself stays in whatever lists it is in.
			element = null;
		}
	}
}

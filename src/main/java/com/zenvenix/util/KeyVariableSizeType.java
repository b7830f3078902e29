package com.zenvenix.util;

import com.zenvenix.Cluster;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.util.NoSuchElementException;

/**
 * Each key slot is size() bytes. The first byte is 0x0F for an overflow key and 0x00 for an inline
 * key. An inline key fills the remaining size()-1 bytes; an overflow key stores a reference to a
 * separate byte array, then the key's first fixedSize() bytes.
 */
public abstract class KeyVariableSizeType extends KeyType {
  
  protected KeyVariableSizeType(int enumVal) {
    super(enumVal);
  }

  abstract int fixedSize();
  abstract ReferenceType REFTYPE();

  private static final boolean debug =  BTreeImpl.debug;

/** Check whether the key at the given offset overflows or not. 
   */
  boolean isOverflow(byte[] nodes, int keyOffset) {
    if (debug) System.out.println("isOverflow at " + keyOffset + "?" + ":" +
				  Integer.toHexString(nodes[keyOffset]));
    // Only the flag byte is checked, so callers must pass the slot start, not the start of the key
    // bytes.
    return nodes[keyOffset] == 0x0F;
  }
  

  /** Return the overflow key, or null if the key does not overflow.
   */
  private byte[] getOverflow(byte[] nodes, int ref, BTreeImpl bt) {
    if (!isOverflow(nodes, ref)) return null;
    else {
      byte[] overflow = (byte[]) getOverflowReference(nodes, ref).resolve(Cluster.of(bt));
      ObjectStore.fetch(overflow);
      return overflow;
    }
  }

  /** Mark this reference as overflow key/regular key.
   */
  void setOverflow(byte[] nodes, int ref, boolean overflow) {
    nodes[ref] = overflow ? (byte) 0x0F : 0x00; 
  }

  Reference getOverflowReference(byte[] nodes, int keyOffset) {
    // Inline keys yield the NULL reference instead of having key bytes read as a reference.
    if (!isOverflow(nodes, keyOffset)) return REFTYPE().NULL();
    return REFTYPE().makeReference(nodes, keyOffset + 1);
  }

  /** Compare the key with the key stored in the nodes array at a given
   * position.
   * 
    * A key stored inline is compared directly. For an overflow key the
    * leftmost 'min(fixedSize(), keyLength)' bytes of the key are compared
    * with the stored fixed prefix; if they match, a key no longer than
    * the prefix sorts first, otherwise the rest of the key is compared
    * with the overflow part.
    */
  public int compare(byte[] key, byte[] nodes, int keyOffset, 
		     BTreeImpl bt) {
    if (debug) System.out.println("VarKey: finding match for " + BTreeNode.keyToString(key) + " in keys starting at " + keyOffset);   
    if (!isOverflow(nodes, keyOffset)) {
      if (debug) System.out.println("Performing no-overflow match for " + BTreeNode.keyToString(key));
      return BTreeNode.compareKeys(key, 0, key.length, 
					nodes, keyOffset+1, size()-1);
    } else {
      if (debug) System.out.println("Performing overflow match for " + BTreeNode.keyToString(key));
      int keyLine = BTreeNode.keyLength(key);
      int order = BTreeNode.compareKeys(key, 0,
					(keyLine > fixedSize()) ? fixedSize() : keyLine, 
					nodes, keyOffset+1+REFTYPE().size(),
					fixedSize());
      if (debug) System.out.println("Fixed length portion (" + fixedSize() + ") comparsition returns " + order);
      if (order != 0) return order;      
      else if (keyLine <= fixedSize()) {
	// setKey only overflows keys longer than size()-1 bytes, so a key that ends within the equal
	// prefix is shorter and sorts first.
	return -1;			// key is less than overflow
      } else {
	Reference overflowRef = getOverflowReference(nodes, keyOffset);
	byte[] overflow = (byte[]) overflowRef.resolve(Cluster.of(bt));
	ObjectStore.fetch(overflow);
	if (debug) System.out.println("Comparing overflow " + BTreeNode.keyToString(overflow) + " of length " + BTreeNode.keyLength(overflow) + " with given key overflow of length " + (keyLine - fixedSize()));
	// Only the bytes past the prefix are compared with the separate array, which holds exactly
	// that remainder.
	order = BTreeNode.compareKeys(key, fixedSize(),
				      keyLine-fixedSize(), overflow, 0, 
				      overflow.length);
	if (debug && order == 0) System.out.println("Found exact match with overflow at lazyRef=" + overflowRef);
	return order;
      }
    }
  }
  
  /** Compare the two keys stored at the given positions. Two overflow
   * keys are equal if they point to the same external key.
   */
  public int compare(byte[] nodes1, int offset1, byte[] nodes2, 
		     int offset2, BTreeImpl bt) {
    boolean overflow1 = isOverflow(nodes1, offset1);
    boolean overflow2 = isOverflow(nodes2, offset2);
    if (!overflow1 && !overflow2) { // no overflows
      return BTreeNode.compareKeys(nodes1, offset1+1, size()-1, 
				   nodes2, offset2+1, size()-1);
    } else if (overflow1 && !overflow2) {
      int order = BTreeNode.compareKeys(nodes1, 
					offset1+1+REFTYPE().size(), fixedSize(),
					nodes2, offset2+1, size()-1);
      // With equal prefixes the inline key sorts first, consistent with the single-key compare
      // above.
      if (order != 0) return order;
      else return 1;
    } else if (!overflow1 && overflow2) {
      int order = BTreeNode.compareKeys(nodes1, offset1+1, size()-1, 
					nodes2, offset2+1+REFTYPE().size(), 
					fixedSize());
      if (order != 0) return order;
      else return -1;
    } else {
      int order = BTreeNode.compareKeys(nodes1,offset1+1+REFTYPE().size(), 
					fixedSize(), 
					nodes2, offset2+1+REFTYPE().size(), 
					fixedSize());
      if (order != 0) return order;
      else {
	// The fixed prefixes match... check if the overflow keys point
	// to the same object, else compare them.
	Reference overflowRef1 = getOverflowReference(nodes1, offset1);
	Reference overflowRef2 = getOverflowReference(nodes2, offset2);
	// Equal references mean the same stored array, so neither array needs to be fetched.
	if (overflowRef1.equals(overflowRef2)) { return 0; }
	else {
	  byte[] overflowKey1 = 
	    (byte[]) overflowRef1.resolve(Cluster.of(bt));
	  byte[] overflowKey2 = 
	    (byte[]) overflowRef2.resolve(Cluster.of(bt));
	  ObjectStore.fetch(overflowKey1);
	  ObjectStore.fetch(overflowKey2);
	  return BTreeNode.compareKeys(overflowKey1, 0, overflowKey1.length, 
				       overflowKey2, 0, overflowKey2.length);
	}
      }
    }
  }
  
  /** Return the key stored at a given index position in the nodes array.
   */
  public byte[] getKey(byte[] nodes, int objOffset, byte[] out, 
		       BTreeImpl bt) {
    if (!isOverflow(nodes, objOffset)) {
      return BTreeNode.dupKey(nodes, objOffset+1, size()-1, out);
    } else {
      byte[] overflow =
	(byte[]) getOverflowReference(nodes, objOffset).resolve(Cluster.of(bt));
      ObjectStore.fetch(overflow);
      // Rebuilds the full key as inline prefix plus remainder: 23 prefix bytes and a 10-byte
      // remainder give a 33-byte key.
      byte[] key = new byte[ fixedSize() + overflow.length];
      System.arraycopy(nodes, objOffset+1+ REFTYPE().size(),
		       key, 0, fixedSize());
      System.arraycopy(overflow, 0, key, fixedSize(), overflow.length);
      return key;
    }
  }

  /** Store the given key at a given index position in the nodes arrays.
   * 
   *  A key of at most size()-1 bytes is stored inline. A longer key is
   *  treated as an overflow key: its fixed prefix is stored inline and
   *  the rest is stored as a separate array referenced from the node.
   */
  public void setKey(byte[] key, byte[] nodes, int objOffset, 
		     BTreeImpl bt) {
    int keyLength = BTreeNode.keyLength(key);
    // A key that fits after the flag byte stays inline; that space is the same area overflow keys
    // use for reference and prefix.
    if (keyLength <= size()-1) {
      setOverflow(nodes, objOffset, false);
      BTreeNode.copyKey(key, 0, keyLength, nodes, objOffset+1, size()-1);
    } else {
      // Migrate the overflow keys to the right cluster.
      setOverflow(nodes, objOffset, true);
      BTreeNode.copyKey(key, 0, fixedSize(),
			nodes, objOffset+1+REFTYPE().size(),
			fixedSize());
      byte[] overflowKey = BTreeNode.dupKey(key, fixedSize(), 
					    keyLength - fixedSize(), 
					    null);
      // The remainder is moved into the tree's cluster before its reference is taken and written
      // right after the flag byte.
      ObjectStore.migrate(overflowKey, Cluster.of(bt), false);
      System.arraycopy(REFTYPE().getReference(overflowKey).getBytes(), 0, nodes, 
		       objOffset+1, REFTYPE().size());
    }
  }


  private static byte toLowerASCII(byte b) {
    // Maps A-Z (65..90) to a-z by adding 32; every other byte is returned unchanged.
    return ((b < 65) || (b> 90)) ?  b : (byte) (b + (byte) 32);
  }


/** Return true iff all the characters stored in b are ASCII.
   */
  static boolean allASCII(byte[] b) {
    return (b == null) ? true : allASCII(b, 0, b.length);
  }
  
  /** Return true iff all the characters stored in b are ASCII.
    */
  static boolean allASCII(byte[] b, int offset, int length) {
    if (b == null) return true;
    for (int i = 0; i < length; i++) {
      if (b[offset + i] < 0) return false;
    }
    return true;
  }

  /** Return true iff any substring in this node matches the specified
      pattern.
   * @param node the nodes array containing the keys.
   * @param keyOffset the key position of the node in the nodes array.
   * @param pattern the pattern to be searched within the key.
   * @param ignoreCase whether the match ignores case.
   * @param bt the tree owning the node.
   */
  public boolean substringMatch(byte[] node, int keyOffset, 
				byte[] pattern, boolean ignoreCase, 
				BTreeImpl bt) {
    int patLength = pattern.length;
    int refSize =  REFTYPE().size();
    
    int startPos;		// the start of the key part to be 
				// searched.
    int keyLength;			// total key length
    int kk = 0;			// length of the inline part of the key

    // The inline part of the key is searched in the node array, the
    // rest in the overflow key, if any.
    byte[] overflowKey = null;
    byte[] searchArray = node;

    if (!isOverflow(node, keyOffset)) {
      startPos = keyOffset+1; 
      kk = BTreeNode.keyLength(node, keyOffset, size()-1);
      keyLength = kk;
    } else {
      startPos = keyOffset+1+refSize;
      kk = fixedSize();
      overflowKey = 
	(byte[]) getOverflowReference(node, keyOffset).resolve(Cluster.of(bt));
      ObjectStore.fetch(overflowKey);
      keyLength  = kk + overflowKey.length;
    } 
    // When ignoring case and the key is not all ASCII, decode the key
    // into a string and search it in lower case; otherwise match bytes.
    if (ignoreCase && (!allASCII(searchArray, startPos, kk) ||
		       !allASCII(overflowKey))) {
      byte[] keyBytes = new byte[keyLength];
      char[] dummy = new char[keyLength];
      
      System.arraycopy(searchArray, startPos, keyBytes, 0, kk);
      if (overflowKey != null) {
	System.arraycopy(overflowKey, 0, keyBytes, kk, 
			 overflowKey.length);
      }
      String ks = MapKeys.byteArrayToString(keyBytes, dummy);
      char[] patternA = new char[pattern.length];
      String pat = ObjectAccess.decodeString(pattern, 0, pattern.length, 
					     patternA);
      // Only the key is lowered here; the pattern is matched as decoded.
      return ks.toLowerCase().indexOf(pat) >= 0;
    } else {
      // Tries every start from 0 to keyLength-patLength; an empty pattern matches at 0, and a
      // pattern longer than the key never matches.
      for (int ii=0; ii<=keyLength-patLength; ii++) {
	int jj = 0;
	while (jj < patLength) {
	  // Positions below kk read the inline part, later ones the remainder: with kk 23, position 25
	  // reads overflowKey[2].
	  byte b = (ii+jj<kk) ? 
	    searchArray[startPos+ii+jj] : 
	    overflowKey[ii+jj-kk];
	  // With ignoreCase only the key byte is lowered, so the pattern must already be lower case to
	  // match upper-case key bytes.
	  if (b != pattern[jj] && 
	      !(ignoreCase && 
		toLowerASCII(b) == pattern[jj])) break;
	  jj++;
	}
	if (jj == patLength) return true;
      }
    }
    return false;
  }
  
 
  /** Destroy the overflow key, if any, when deep is set.
   */
  public void destroy(byte[] nodes, int keyOffset, boolean deep, 
	       BTreeImpl bt) {

    // Inline keys have nothing to free; only the flag byte tells whether a separate array exists.
    if (deep && isOverflow(nodes, keyOffset)) {   
      Reference overflowRef = getOverflowReference(nodes, keyOffset);
      if (debug) System.out.println("Destroying overflow key at lazyRef=" + overflowRef);
      ObjectStore.destroy(overflowRef.resolve(Cluster.of(bt)));	
    }
  }

  public int size() {
    // With fixedSize() 23 and an r-byte reference the slot is 24 + r bytes, and an inline key may
    // be up to 23 + r bytes long.
    return 1 + REFTYPE().size() + fixedSize();
  }

  public KeyType.ByteIterator getByteIterator(byte[] rep, int offset,
					      BTreeImpl bt) {
    return new VariableSizeKeyByteIterator(rep, offset, bt);
  } 
  
  public class VariableSizeKeyByteIterator implements KeyType.ByteIterator {

  
    /* ---------------------------
     * instance variables
     */

    // the compressed representation of the key
    private final byte[] rep;
    // the offset into 'rep' where the key is located,
    private final int offset;
    // the current position of the iterator within the key
    private int pos = 1;
    // the key's overflow byte-array, if any
    private final byte[] overflow;
    // does the key overflow ?
    private final boolean isOverflow;

    /* ---------------------------
     * constructors
     */
    
    public VariableSizeKeyByteIterator(byte[] rep, int offset, BTreeImpl bt) {
      this.rep = rep;
      this.offset = offset;
      // Overflow status and the remainder array are read once, at construction.
      isOverflow = KeyVariableSizeType.this.isOverflow(rep, offset);
      overflow = KeyVariableSizeType.this.getOverflow(rep, offset, bt);
    }
    
    /* ---------------------------
     * public methods 
     */
    
    
    public boolean hasNext() {
      if (!isOverflow) { 
	return (pos < size());
      } else {
	return ((pos-1-KeyVariableSizeType.this.fixedSize()) < overflow.length);
      }
    }
    
    public byte next() {
      if (!isOverflow) {
	if (pos < size()) {
	  return rep[offset+pos++];
	}
      } else {
	if (pos <= KeyVariableSizeType.this.fixedSize()) {
	  return rep[offset+REFTYPE().size()+pos++];
	}
	if ((pos-1-KeyVariableSizeType.this.fixedSize()) < overflow.length) {
	  return overflow[pos++-1-KeyVariableSizeType.this.fixedSize()];
	}
      }
      throw new NoSuchElementException();
    }
    
    public void reset() {
      // Position 1 skips the flag byte at the slot start.
      pos  = 1;
    }
    
  } // end of inner-class VariableSizeKeyByteIterator
  
}

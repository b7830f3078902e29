/*
 * Key layout in which every key fills a slot of exactly size() bytes inside a B-tree node, with no
 * overflow storage. Comparing, copying and byte iteration all read that slot at the given offset
 * through BTreeNode helpers. Substring search is refused, and destroy has nothing to free.
 * Subclasses supply only size().
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

import java.util.NoSuchElementException;

public abstract class KeyFixedSizeType extends KeyType {  

  public KeyFixedSizeType(int enumVal) {
    super(enumVal);
  }    

  /**
   * @see com.zenvenix.util.KeyType#compare(byte[],byte[],int,com.zenvenix.util.BTreeImpl)
   */
  public int compare(byte[] x, byte[] nodeArray, int offset, BTreeImpl bt) {
    // The probe key is compared over its whole length against the size()-byte stored slot; the
    // tree argument is not used.
    return BTreeNode.compareKeys(x, 0, x.length, nodeArray, offset, size());
  }
  
  /**
   * @see com.zenvenix.util.KeyType#compare(byte[],int,byte[],int,com.zenvenix.util.BTreeImpl)
   */
  public int compare(byte[] node1, int offset1, byte[] node2, int offset2, BTreeImpl bt) {
    return BTreeNode.compareKeys(node1, offset1, size(),
				 node2, offset2, size());
  }
  
  /**
   * @see com.zenvenix.util.KeyType#getKey(byte[],int,byte[],com.zenvenix.util.BTreeImpl)
   */
  public byte[] getKey(byte[] nodes, int objOffset, byte[] out, BTreeImpl bt) {
    return BTreeNode.dupKey(nodes, objOffset, size(), out);
  }
  
  /**
   * @see com.zenvenix.util.KeyType#setKey(byte[],byte[],int,com.zenvenix.util.BTreeImpl)
   */
  public void setKey(byte[] key, byte[] node, int offset, BTreeImpl bt) {
    // Copies only the key's own length, as BTreeNode.keyLength reports it, into the size()-byte
    // slot at offset.
    BTreeNode.copyKey(key, 0, BTreeNode.keyLength(key),
		      node, offset, size());
  }
  
  public boolean substringMatch(byte[] nodes, int objOffset, 
				byte[] pattern, boolean ignoreCase, 
				BTreeImpl bt) {
    // Fixed-size keys offer no substring search, so any call fails instead of returning false.
    throw new FatalInternalException("findSubstringMatch called on BTree" +
				     " with fixed sized keys");
  }
  
  /**
   * Left empty because the whole key lives in the node and there is no external array to free.
   */
  public void destroy(byte[] nodes, int keyOffset, boolean deep, 
			      BTreeImpl bt) { }

  public KeyType.ByteIterator getByteIterator(byte[] rep, int offset,
					      BTreeImpl bt) {
    return new FixedSizeKeyByteIterator(rep, offset);
  }

  /**
   * Being an inner class, size() here is the enclosing key type's. It yields rep[offset] through
   * rep[offset+size()-1]; for example, offset 8 on a four-byte key reads rep[8] to rep[11], and
   * then next() throws.
   */
  public class FixedSizeKeyByteIterator implements KeyType.ByteIterator {

  
    /* ---------------------------
     * instance variables
     */

    // the compressed representation of the key
    private final byte[] rep;
    // the offset into 'rep' where the key is located,
    private final int offset;
    // the current position of the iterator within the key
    private int pos = 0;
    
    /* ---------------------------
     * constructors
     */
    
    public FixedSizeKeyByteIterator(byte[] rep, int offset) {
      this.rep = rep;
      this.offset = offset;
    }
    
    /* ---------------------------
     * public methods 
     */
    
    
    public boolean hasNext() {
      return (pos < size());
    }
    
    public byte next() {
      if (pos < size()) {
	return rep[offset+pos++];
      } else {
	throw new NoSuchElementException();
      }
    }
    
    public void reset() {
      pos  = 0;
    }
    
  } // end of inner-class FixedSizeKeyByteIterator

}

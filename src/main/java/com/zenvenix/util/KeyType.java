/*
 * Abstract description of how keys are laid out in B-tree node byte arrays: each subclass
 * compares, stores, copies, substring-matches, frees and iterates the key at an offset. Four
 * shared instances are created when the class loads and are identified by the integer values 1 to
 * 4.
 */
package com.zenvenix.util;

public abstract class KeyType {
  public static final KeyType KEY_4BYTE = new Key4Byte(1);
  public static final KeyType KEY_8BYTE = new Key8Byte(2);
  
  public static final KeyType VARKEY_4BYTEREF = new KeyVariable4ByteRef(3);
  public static final KeyType VARKEY_8BYTEREF = new KeyVariable8ByteRef(4);
  
  private int enumVal;
  
  /**
   * Maps a stored enumerated value back to its shared instance; for example, 3 gives
   * VARKEY_4BYTEREF. Any other value throws UnsupportedOperationException.
   */
  protected static KeyType getKeyType(int enm) {

    switch (enm) {
    case 1 : return KEY_4BYTE;
    case 2 : return KEY_8BYTE;
    case 3 : return VARKEY_4BYTEREF;
    case 4 : return VARKEY_8BYTEREF;
    default :
      throw new UnsupportedOperationException("not yet implemented");
    }
  }

  /**
   * Must stay in step with getKeyType and the constants above.
   */
  public final String toString() {
    switch (getEnumeratedValue()) {
    case 1 : return "KEY_4BYTE";
    case 2 : return "KEY_8BYTE";
    case 3 : return "VARKEY_4BYTEREF";
    case 4 : return "VARKEY_8BYTEREF";
    default :
      throw new UnsupportedOperationException("not yet implemented");
    }
  }
  
  protected KeyType(int enumVal) {
    this.enumVal = enumVal;
  }
  
  public int getEnumeratedValue() {
    return enumVal;
  }

  abstract  void destroy(byte[] rep, int offset, boolean destroyKey, BTreeImpl bt);
  public abstract int size();
  /**
   * In both subclasses, the first array is a standalone probe key read from index 0, and the
   * second holds the stored key at offset.
   */
  public abstract int compare(byte[] node1, byte[] node2, int offset,
			      BTreeImpl bt);
  public abstract int compare(byte[] node1, int offset1, byte[] node2, int offset2, 
			      BTreeImpl bt);	
  public abstract void setKey(byte[] key, byte[] node, int offset,
			      BTreeImpl bt);
  public abstract byte[] getKey(byte[] node, int offset, byte[] key, 
				BTreeImpl bt);
  public abstract boolean substringMatch(byte[] node, int offset,
					 byte[] key, boolean ignoreCase,
					 BTreeImpl bt);
  public abstract ByteIterator getByteIterator(byte[] node, int offset,
					       BTreeImpl bt);


  
   // the interface that all key-iterators must expose.
  public interface ByteIterator {
    
    public boolean hasNext();
    public byte next();
    public void reset();

  }
  
}

package com.zenvenix.util;

import com.zenvenix.ExternalReference;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.StaleEnumeratorException;
import com.zenvenix.Transaction;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * BTree iterator implementation.
 *
 */
public final class BTreeIteratorImpl extends BTreeIterator {

    private BTreeImpl btree;
    /**
     * Kept in step with btree by setBtree, so checkStale can fetch the tree again after the
     * transaction that loaded it has ended.
     */
    private ExternalReference btreeRef = new ExternalReference();
    /**
     * Tree modification count as of this iterator's last sync. Any other change to the tree makes
     * checkStale throw ConcurrentModificationException.
     */
    private int modifications;
    private BTreeLeafNode node;
    /**
     * Kept in step with node by setNode, for the same re-fetch in checkStale.
     */
    private ExternalReference nodeRef = new ExternalReference();
    /**
     * Position within node. It may sit one step outside the entries (-1, or numEntries in reverse)
     * so that the next advance lands on the first entry to return.
     */
    private int index = -1;
    private boolean reverse = false;
    /**
     * Set by remove and cleared by any advance. While it is set, the current-element accessors
     * throw IllegalStateException.
     */
    private boolean removed = false;
    /**
     * keyBuffer1 holds the removed key and keyBuffer2 the following key. They must be distinct
     * because both are still needed after the iterator has moved.
     */
    private byte[] keyBuffer1;
    private byte[] keyBuffer2;
    private byte[] matchBuffer;
    /**
     * The transaction this iterator was created in or last re-fetched into. If it aborts, the
     * iterator is stale.
     */
    private Transaction lastTransaction;
    // reused by currentKeyByteIterator()
    private BTreeNode.KeyByteIterator keyByteIterator;

    //----------------------------------------
    // Public API
    //----------------------------------------

    /**
     * Return true if the iteration has more elements.
     */
    @Override
    public boolean hasNext() {
    	checkStale();
        return hasNextInternal();
    }

    /**
     * Advance the iteration and return the value at
     * the new current position.
     */
    @Override
    public Object next() {
        advance();
        return currentValue();
    }

    /**
     * Store the key of the current element into the specified
     * byte array. If the byte array is <code>null</code> a new
     * byte array is created and returned. Otherwise the key
     * is stored into the supplied byte array and that same
     * array is returned.
     * @param keyBytes Byte array to put the key into; may be <code>null</code>
     * to allocate a new array.
     * @return The byte array.
     * @throws IllegalStateException if the <code>next</code> method
     * hasn't been called, or if this element was removed by calling
     * <code>remove</code>.
     * @throws StaleEnumeratorException if this enumerator is stale, such as
     * after a transaction abort.
     */
    @Override
    public byte[] currentKey(byte[] keyBytes) {
    	checkValid();
        return node.getKey(index, keyBytes);
    }

    /**
     * Compare the key of the current iterator element to the specified
     * key byte array.
     * @return less than zero if the current element's key sorts before
     * <code>keybyte[]</code>, greater than zero if the current elements key
     * sorts after the <code>keybyte[]</code>, and zero if the two match
     * exactly.
     * @throws IllegalStateException if the <code>next</code> method
     * hasn't been called, or if this element was removed by calling
     * <code>remove</code>.
     * @throws StaleEnumeratorException if this enumerator is stale, such as
     * after a transaction abort.
     */
    @Override
    public int compareKey(byte[] keyBytes) {
    	checkValid();
        return node.compareKey(keyBytes, index);
    }

    /**
     * Return the key of the current element as a ByteIterator.
     * @return <code>ByteIterator</code> of the current element's key.
     * @throws IllegalStateException if the <code>next</code> method
     * hasn't been called, or if this element was removed by calling
     * <code>remove</code>.
     * @throws StaleEnumeratorException if this enumerator is stale, such as
     * after a transaction abort.
     */
    @Override
    public ByteIterator currentKeyByteIterator() {
    	checkValid();
        // A single iterator is reused, so a ByteIterator returned earlier is repositioned by this
        // call.
        if (keyByteIterator == null) {
            keyByteIterator = node.keyByteIterator(index);
        } else {
            keyByteIterator.reset(node, index);
        }
        return keyByteIterator;
    }

    /**
     * Return the value of the current element.
     * @throws IllegalStateException if the <code>next</code> method
     * hasn't been called, or if this element was removed by calling
     * <code>remove</code>.
     * @throws StaleEnumeratorException if this enumerator is stale, such as
     * after a transaction abort.
     */
    @Override
    public Object currentValue() {
    	checkValid();
        return node.getValue(index);
    }

    /**
     * Advance to the next element.
     * @throws NoSuchElementException if there is no next element.
     * @throws StaleEnumeratorException if this enumerator is stale, such as
     * after a transaction abort.
     */
    @Override
    public void advance() {

    	checkStale();
        if (node == null) {
            throw new NoSuchElementException("No next element in iterator.");
        }

        // Moving off a removed entry makes the new position readable again.
        removed = false;

        if (reverse) {
            index--;
            if (index >= 0) {
				return;
			}

            // The link reference is tested before resolving, so running off either end throws
            // without fetching a neighbour.
            if (node.getPrevLeafRef().isNull()) {
                throw new NoSuchElementException("No next element in iterator.");
            }

            setNode(node.getPrevLeaf());
            index = node.getNumEntries() - 1;
        } else {
            index++;
            if (index < node.getNumEntries()) {
				return;
			}

            if (node.getNextLeafRef().isNull()) {
                throw new NoSuchElementException("No next element in iterator.");
            }

            setNode(node.getNextLeaf());
            index = 0;
        }
    }

    /**
     * Advance to the next key matching the given substring, starting after
     * the current key.  If the current key matches <code>s</code>,
     * the method will not stay on it.
     * @param s substring to seek
     * @param ignoreCase passed on to the substring comparison of the leaf nodes.
     * @throws StaleEnumeratorException if this enumerator is stale, such as
     * after a transaction abort.
     * @return Returns true if and only if a next key matching the substring
     * was found.
     */
    @Override
    public boolean advanceToSubstringMatch(String s, boolean ignoreCase) {
        checkStale();

        char[] chars = s.toCharArray();
        int len = ObjectAccess.UTF8Length(chars, chars.length);
        // The buffer is reused only while it is longer than the encoded length; otherwise exactly
        // len bytes are allocated.
        if (matchBuffer == null || matchBuffer.length <= len) {
            matchBuffer = new byte[len];
        }
        ObjectAccess.encodeString(matchBuffer, 0, chars, chars.length);
        removed = false;

        // The search always moves forward through next-leaf links, even for a reverse iterator. It
        // starts at the entry after the current one.
        BTreeLeafNode n = node;
        int i = index;
        boolean found = false;

        while ((n != null) && (!found)) {
            i = n.findSubstringMatch(i + 1, matchBuffer,
                                     ignoreCase);
            // An index at or past numEntries means this leaf has no match. Setting i to -1 makes
            // the search in the next leaf begin at entry 0.
            if (i < n.getNumEntries()) {
                found = true;
            } else {
                n = n.getNextLeaf();
                i = -1;
            }
        }

        // When nothing matches, node becomes null and index -1, so the iterator is exhausted
        // afterwards.
        setNode(n);
        index = i;
        return found;
    }

    /**
     * Remove the last element returned by the iterator. This
     * method can be called only once per call to <code>next</code>.
     * @throws IllegalStateException if the <code>next</code> method
     * hasn't been called, or if this element was removed by calling
     * <code>remove</code>.
     * @throws StaleEnumeratorException if this enumerator is stale, such as
     * after a transaction abort.
     */
    @Override
    public void remove() {

        checkValid();

        // Both buffers are allocated together, so testing one is enough.
        if (keyBuffer1 == null) {
            keyBuffer1 = new byte[btree.getKeySize()];
            keyBuffer2 = new byte[btree.getKeySize()];
        }

        // Key, node, index and value are captured now because the iterator is moved ahead below,
        // and the removal may reshape the leaves.
        byte[] removeKey = node.getKey(index, keyBuffer1);
        BTreeLeafNode removeNode = node;
        int removeIndex = index;
        ObjectReference removeRef = null;
		try {
			// A value that cannot be resolved leaves removeRef null. The removal below then
			// identifies the entry through a substitute value.
			removeRef = btree.getDuplicateKeys() ? btree.om.getObjRef(node.getValue(index), false) : null;
		} catch (ObjectNotFoundException e) {
		}

        byte[] nextKey = null;
        Object nextVal = null;
        int stepsToCurrent = 0;

        // The entry after the removed one is remembered by key, and with duplicate keys also by
        // value, so it can be found again once the tree has changed.
        if (hasNextInternal()) {
            advance();
            nextKey = node.getKey(index, keyBuffer2);
            if (btree.getDuplicateKeys()) {
                try {
                    nextVal = node.getValue(index);
                } catch (ObjectNotFoundException e) {
                    //
                    // The next value can't be resolved.  If it shares the
                    // removed key, count how many steps from the first entry
                    // with that key lead back to the removed entry.
                    //
                    if (compareKey(removeKey) == 0) {
                        reset(nextKey, false, null); // will find first matching key
						// Node identity and index are compared, so counting stops at the removed
						// entry itself even among equal keys.
						while (node != removeNode || index != removeIndex) {
                            stepsToCurrent++;
                            advance();
                        }
                    }
                }
            }
        }

        try {
            //
            // With duplicate keys the entry is removed by key and value,
            // otherwise by key alone.
            //
            if (btree.getDuplicateKeys()) {
                if (removeRef != null) {
                    btree.removeObjRef(removeKey, removeRef);
                } else {
                    // The value couldn't be resolved: store the btree itself
                    // as the value and remove the entry by that
                    removeNode.setValue(removeIndex, btree.om.getObjRef(btree, false));
                    btree.remove(removeKey, btree);
                }
            } else {
                btree.removeNoReturn(removeKey);
            }
        } catch (BTreeEntryNotFoundException e) {
            // Not finding the captured entry is treated as an internal error.
            BTreeNode.odiAssert(false, "Entry not found");
        }

        removed = true;
        // This must come before the repositioning below. Otherwise advance, through checkStale,
        // would report this iterator's own removal as a concurrent modification.
        modifications = btree.getModifications();

        //
        // If nextKey is null we were on the last element of the
        // iterator, so there is no position to restore.
        //
        if (nextKey == null) {
			// The removed entry was the last one. hasNext now returns false and advance throws
			// NoSuchElementException.
			setNode(null);
        } else if (nextVal == null) {
            // reposition by key and step forward the counted number of entries
            reset(nextKey, false, null);
            while (stepsToCurrent-- > 0) {
				advance();
			}
        } else {
            // Matching on the value as well selects the exact duplicate that followed the removed
            // entry.
            reset(nextKey, btree.getDuplicateKeys(), nextVal);
        }
    }

    //----------------------------------------
    // Private Implementation
    //----------------------------------------

    BTreeIteratorImpl(BTreeImpl btree, boolean reverse) {
        // Descends along the first children, or the last in reverse, down to the first leaf to
        // visit.
        init(btree, reverse);
        BTreeNode n = btree.getTop();
        int branch;
        while (!n.getIsLeaf()) {
            if (reverse) {
                branch = n.getNumEntries() - 1;
            } else {
                branch = 0;
            }
            n = n.getChildNode(branch);
        }
        setNode((BTreeLeafNode) n);
        // Starting one step outside the leaf makes the first advance return entry 0, or the last
        // entry in reverse.
        if (reverse) {
            index = node.getNumEntries();
        } else {
            index = -1;
        }
    }

    BTreeIteratorImpl(BTreeImpl btree, byte[] startKey, boolean reverse) {
        init(btree, reverse);
        // Leaves the iterator one step before the entry that reset finds for startKey, so the
        // first next returns that entry.
        reset(startKey, false, null);
    }

    private void init(BTreeImpl btree, boolean reverse) {
        setBtree(btree);
        this.reverse = reverse;
        this.modifications = btree.getModifications();
        // The iterator is bound to the transaction that is current at construction.
        lastTransaction = Transaction.current();
    }

    private void reset (byte[] startKey, boolean ensureValue, Object valueMatch) {
        BTreeNode n = btree.getTop();
        int branch = 0;
        while (!n.getIsLeaf()) {
            if (reverse) {
                // If find returns a negative result, the last child is used in reverse and the
                // first child otherwise.
                branch = n.find(startKey, null, 3);
                if (branch < 0) {
                    branch = n.getNumEntries() - 1;
                }
            } else {
                branch = n.find(startKey, null, 1);
                if (branch < 0) {
                    branch = 0;
                }
            }
            n = n.getChildNode(branch);
        }
        setNode((BTreeLeafNode) n);
        ObjectReference valueMatchRef;
        if (ensureValue) {
            valueMatchRef = btree.om.getObjRef(valueMatch, false);
            if (reverse) {
                index = node.find(startKey, valueMatchRef, 1);
            } else {
                index = node.find(startKey, valueMatchRef, 3);
            }
        } else {
            if (reverse) {
                index = node.find(startKey, 1);
            } else {
                index = node.find(startKey, 3);
            }
        }

        //
        // Handle scanning past duplicate keys at a leaf boundary, when !ensureValue.
        //
        if (!ensureValue && btree.getDuplicateKeys()) {
            if (reverse) {
                while (true) {
                    BTreeLeafNode ln;
                    if (index == node.getNumEntries() - 1) {
                        ln = node.getNextLeaf();
                        if (ln == null) {
							break;
						}
                        if (ln.compareKey(startKey, 0) != 0) {
							break;
						}
                        setNode(ln);
                        index = 0;
                    } else if (node.compareKey(startKey, index + 1) == 0) {
                        index++;
                    } else {
						break;
					}
                }
            } else {
                while (true) {
                    BTreeLeafNode ln;
                    if (index == 0) {
                        ln = node.getPrevLeaf();
                        if (ln == null) {
							break;
						}
                        if (ln.compareKey(startKey, ln.getNumEntries() - 1) != 0) {
							break;
						}
                        setNode(ln);
                        index = ln.getNumEntries() - 1;
                    } else if (node.compareKey(startKey, index - 1) == 0) {
                        index--;
                    } else {
						break;
					}
                }
            }
        }

        //
        // Step back one position so the next advance lands on the found entry
        if (reverse) {
            // The index may end up at numEntries here, or at -1 below. advance steps back into
            // range before any read.
            index++;
        } else {
            index--;
        }
    }

    private void checkStale() {
        // An aborted transaction makes the iterator unusable for good.
        if (lastTransaction.isAborted()) {
			throw new StaleEnumeratorException();
		}
        // Once the recorded transaction is no longer active, the tree and leaf are fetched again
        // through their external references into the current transaction.
        if (!lastTransaction.isActive()) {
        	// fault everything into this newly active transaction
            lastTransaction = Transaction.current();
            btree = (BTreeImpl) this.btreeRef.getObject();
            node = (BTreeLeafNode) this.nodeRef.getObject();
        }
        // This check comes after any re-fetch, so the count is read from the current transaction.
        if (btree.getModifications() != modifications) {
            throw new ConcurrentModificationException("The associated collection was modified while iterating.");
        }
    }

    private void checkValid() {
    	checkStale();
        // index < 0 catches a forward iterator before its first next. removed catches access after
        // remove. A null node means the iteration has ended.
        if (removed || index < 0 || node == null) {
            throw new IllegalStateException("The next method hasn't been called, or this element was removed");
        }
    }

    private boolean hasNextInternal() {
        if (node == null) {
			return false;
		}

        if (reverse) {
            if (index > 0) {
				return true;
			}
            // Only the link is tested; the neighbouring leaf is not fetched.
            return !node.getPrevLeafRef().isNull();
        }
        if (index + 1 < node.getNumEntries()) {
			return true;
		}
        return !node.getNextLeafRef().isNull();
    }

    private void setBtree(BTreeImpl btree) {
        this.btree = btree;
        // The external reference is updated together with the field so that checkStale re-fetches
        // the tree held here.
        ObjectManager.setExtRef(btree, btreeRef);
    }

    private void setNode(BTreeLeafNode node) {
        this.node = node;
        // The external reference is updated together with the field so that checkStale re-fetches
        // the leaf held here.
        ObjectManager.setExtRef(node, nodeRef);
    }

}

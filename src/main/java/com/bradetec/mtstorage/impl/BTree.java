/*
 * Stores byte-array keys and their values in a B+-tree whose nodes live in storage blocks, each
 * identified by a long dbk and obtained through the buffer supply. Every lookup, iteration step
 * and removal starts at the root block and descends through interior nodes to a leaf. Interior
 * nodes map each child's last key to that child's dbk, stored as 8 bytes. Insertion recurses down,
 * and a split node hands its new right sibling back to the parent for linking. Removal returns a
 * NodeRemoveState so that parents can fix or drop the entry for a shrunken child. A node is
 * changed by fetching it for update, editing it, storing the edited node as the buffer's cached
 * state and then calling doneUpdateBuffer; a node that is dropped is released instead. When a
 * secondary is present, it receives the transaction number before each mutation and is executed
 * after leaf changes.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeKeyNotFoundException;
import com.bradetec.mtstorage.BTreeValueNotFoundException;
import com.bradetec.mtstorage.impl.BTreeKeyBuffer.BufferKey;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A root split rebuilds the root in place rather than moving it, so one BTree object can keep
 * using the same root dbk for its whole life.
 */
final class BTree
{
    private Logger                    m_logger;
    /**
     * Block number of the root node, set once by either constructor and never changed afterwards.
     */
    private long                      m_rootDbk;
    private BTreeAbstractBufferSupply m_bufferSupply;
    /**
     * Chooses the insert path: true replaces the value of an existing key, false adds further
     * values to it. New nodes also store this flag.
     */
    private boolean                   m_noDuplicates;
    /**
     * May be null; every use checks for null first.
     */
    private BTreeSecondary            m_secondary;

    /**
     * Creates an empty tree in a freshly allocated leaf, which becomes the root.
     */
    public BTree( Logger logger, 
                  BTreeSecondary secondary, 
                  boolean noDuplicates, 
                  BTreeAbstractBufferSupply bufferSupply,
                  long transNum,
                  long curTimeMilliSec ) throws IOException
    {
        m_logger = logger;
        m_noDuplicates = noDuplicates;
        m_bufferSupply = bufferSupply;
        m_secondary = secondary;

        // allocate new root and initialize it
        AllocatedNode rootNode = allocateLeaf( transNum, curTimeMilliSec );
        BTreeAbstractNode treeRoot = rootNode.m_node;
        m_rootDbk = rootNode.m_buffer.m_dbk;
        // The cached state is set before doneUpdateBuffer so that a later nodeFromDbk reuses this
        // parsed node instead of reparsing the block.
        treeRoot.initializeRoot( true );
        rootNode.m_buffer.m_cachedState = treeRoot;
        bufferSupply.doneUpdateBuffer( rootNode.m_buffer, transNum );
    }

    /**
     * Open an Tree that already exists in storage.
     * 
     * if isUnique() is not what you expect call delete() on the tree and then recreate it.
     */
    public BTree( Logger logger, BTreeSecondary secondary, long dbk, BTreeAbstractBufferSupply bufferSupply ) 
        throws IOException
    {
        m_logger = logger;
        m_bufferSupply = bufferSupply;
        m_secondary = secondary;
        m_rootDbk = dbk;
        // Uniqueness is read from the flag stored in the root node, so an existing tree needs no
        // caller-supplied setting.
        AllocatedNode aNode = nodeFromDbk( dbk, false );
        m_noDuplicates = aNode.m_node.getUniqueIndex();
    }

    boolean isUnique()
    {
        return m_noDuplicates;
    }
    
    long getTreeDbk()
    {
        return m_rootDbk;
    }

    /**
     * Descends from the root, at each interior node following the child chosen for the key, until
     * it reaches a leaf. The leaf then looks up the key and fills returnBuf.
     */
    byte[] get( byte[] key, byte[] returnBuf ) throws IOException
    {
        BTreeAbstractNode node = nodeFromDbk( m_rootDbk, false ).m_node;
        while( !(node instanceof BTreeLeafNode ))
            node = nodeFromDbk( ((BTreeNode) node).getNextLevelDbk( key ), false ).m_node;
        return node.getValue( key, returnBuf );
    }

    /**
     * advance an iterator over the tree.
     * 
     */
    void advance( BTreeIteratorState iterator ) throws IOException
    {
        // Once the iterator has run past the end, any further call is an error rather than a
        // no-op.
        if( iterator.getAfterLast() )
        {
            throw new IOException( "Tried to advance the iterator over the edge." );
        }

        // The first call positions the iterator. strict=true lets the initial key itself qualify,
        // because the search then accepts keys greater-or-equal (forward) or smaller-or-equal
        // (backward).
        if( !iterator.isInitialized() )
        {
            if( iterator.isReverse() )
            {
                if( iterator.hasInitialKey() )
                    initIteratorBackward( iterator.getInitialKey(), iterator, true );
                else
                    initIteratorBackward( iterator );
            }
            else
            {
                if( iterator.hasInitialKey() )
                    initIteratorForward( iterator.getInitialKey(), iterator, true );
                else
                    initIteratorForward( iterator );
            }
        } else
        {
            // In a unique tree each key has a single value, so the next step is simply the next
            // key strictly beyond the current one. With duplicates, the iterator stays on the
            // current key while that key still has more values.
            if( m_noDuplicates )
            {
                if( iterator.isReverse() )
                    initIteratorBackward( iterator.getCurrentKey(), iterator, false );
                else
                    initIteratorForward( iterator.getCurrentKey(), iterator, false );
            } else
                if( iterator.isReverse() )
                    advanceIteratorBackward( iterator );
                else
                    advanceIteratorForward( iterator );
        }
    }

    /**
     * Finds the position again from the root on every call, searching for the first key greater
     * than or equal to the current one, since the iterator stores only its key and value. Example:
     * key K holds v1 and v2 and the iterator is on (K,v1); getNextValue gives v2. On the following
     * call the leaf throws BTreeValueNotFoundException, and the iterator moves to the first key
     * greater than K.
     */
    private void advanceIteratorForward( BTreeIteratorState iterator ) throws IOException
    {
        byte[] lastKey = iterator.getCurrentKey();
        BTreeAbstractNode node = nodeFromDbk( m_rootDbk, false ).m_node;

        // The iterator's own key buffer is reused for the search; a null current key is flagged as
        // a null key with length 0.
        iterator.m_keyBuffer.m_buffer = lastKey;
        iterator.m_keyBuffer.m_length = ( lastKey != null ) ? lastKey.length : 0;
        iterator.m_keyBuffer.m_offset = 0;
        iterator.m_keyBuffer.m_isNull = ( lastKey == null );
        iterator.m_keyBuffer.m_isInfinite = false;

        KeyLocation loc = findGreaterKeyLocation( node, iterator.m_keyBuffer, true );

        if( loc == null )
        {
            iterator.setAfterLast();
            return;
        }

        BTreeLeafNode leaf = (BTreeLeafNode) nodeFromDbk( loc.m_dbk, false ).m_node;
        BufferKey bk = leaf.getKey( loc.m_position );
        // The infinite key is the end marker, so reaching it means no real key is left.
        if( bk.m_isInfinite )
        {
            iterator.setAfterLast();
            return;
        }
        byte[] key = keyFromBuffer( bk );

        // If the key found is different from the current key, no entry for the current key was
        // found, so the iterator starts on the found key at its first value.
        if( !BTreeKeyBuffer.keysEqual( key, lastKey ) )
        {
            iterator.setCurrentKey( key );
            iterator.setCurrentValue( leaf.getFirstEntryValue( loc.m_position, new byte[8] ) );
        } else
        {
            try
            {
                iterator.setCurrentValue( leaf.getNextValue( loc.m_position, iterator.getCurrentValue(), new byte[8] ) );
            } catch( BTreeValueNotFoundException e )
            {
                // With strict=false, only keys greater than lastKey qualify.
                initIteratorForward( lastKey, iterator, false );
            }
        }
    }

    /**
     * Mirror image of advanceIteratorForward. It searches smaller-or-equal, walks a key's values
     * with getPrevValue and moves to the next smaller key once the values run out.
     */
    private void advanceIteratorBackward( BTreeIteratorState iterator ) throws IOException
    {
        byte[] lastKey = iterator.getCurrentKey();
        BTreeAbstractNode node = nodeFromDbk( m_rootDbk, false ).m_node;

        iterator.m_keyBuffer.m_buffer = lastKey;
        iterator.m_keyBuffer.m_length = ( lastKey != null ) ? lastKey.length : 0;
        iterator.m_keyBuffer.m_offset = 0;
        iterator.m_keyBuffer.m_isNull = ( lastKey == null );
        iterator.m_keyBuffer.m_isInfinite = false;

        KeyLocation loc = findSmallerKeyLocation( node, iterator.m_keyBuffer, true );

        if( loc == null )
        {
            iterator.setAfterLast();
            return;
        }

        BTreeLeafNode leaf = (BTreeLeafNode) nodeFromDbk( loc.m_dbk, false ).m_node;
        BufferKey bk = leaf.getKey( loc.m_position );
        byte[] key = keyFromBuffer( bk );

        // A found key different from the current key means the current key was not located, so the
        // iterator takes the found key from its last value downward.
        if( !BTreeKeyBuffer.keysEqual( key, lastKey ) )
        {
            iterator.setCurrentKey( key );
            iterator.setCurrentValue( leaf.getLastEntryValue( loc.m_position, new byte[8] ) );
        } else
        {
            try
            {
                iterator.setCurrentValue( leaf.getPrevValue( loc.m_position, iterator.getCurrentValue(), new byte[8] ) );
            } catch( BTreeValueNotFoundException e )
            {
                initIteratorBackward( lastKey, iterator, false );
            }
        }
    }

    /**
     * Positions a backward iterator on the largest key at or below startKey when strict is true,
     * or strictly below it otherwise. It starts at that key's last value, so that getPrevValue can
     * walk the values in reverse order.
     */
    private void initIteratorBackward( byte[] startKey, BTreeIteratorState iterator, boolean strict )
     throws IOException
    {
        BTreeAbstractNode node = nodeFromDbk( m_rootDbk, false ).m_node;

        iterator.m_keyBuffer.m_buffer = startKey;
        iterator.m_keyBuffer.m_length = ( startKey != null ) ? startKey.length : 0;
        iterator.m_keyBuffer.m_offset = 0;
        iterator.m_keyBuffer.m_isNull = ( startKey == null );
        iterator.m_keyBuffer.m_isInfinite = false;

        KeyLocation loc = findSmallerKeyLocation( node, iterator.m_keyBuffer, strict );

        if( loc == null )
        {
            iterator.setAfterLast();
            return;
        }

        BTreeLeafNode leaf = (BTreeLeafNode) nodeFromDbk( loc.m_dbk, false ).m_node;

        iterator.setCurrentKey( keyFromBuffer( leaf.getKey( loc.m_position ) ) );
        // Starting at the last value pairs with advanceIteratorBackward, which moves to earlier
        // values.
        iterator.setCurrentValue( leaf.getLastEntryValue( loc.m_position, new byte[8] ) );
    }

    /**
     * Positions a forward iterator on the smallest key at or above startKey when strict is true,
     * or strictly above it otherwise, starting at that key's first value.
     */
    private void initIteratorForward( byte[] startKey, BTreeIteratorState iterator, boolean strict )
    throws IOException
    {
        BTreeAbstractNode node = nodeFromDbk( m_rootDbk, false ).m_node;

        iterator.m_keyBuffer.m_buffer = startKey;
        iterator.m_keyBuffer.m_length = ( startKey != null ) ? startKey.length : 0;
        iterator.m_keyBuffer.m_offset = 0;
        iterator.m_keyBuffer.m_isNull = ( startKey == null );
        iterator.m_keyBuffer.m_isInfinite = false;

        KeyLocation loc = findGreaterKeyLocation( node, iterator.m_keyBuffer, strict );

        if( loc == null )
        {
            iterator.setAfterLast();
            return;
        }

        BTreeLeafNode leaf = (BTreeLeafNode) nodeFromDbk( loc.m_dbk, false ).m_node;
        BufferKey bk = leaf.getKey( loc.m_position );
        // A landing on the infinite end key means no real key qualifies.
        if( !bk.m_isInfinite )
        {
            iterator.setCurrentKey( keyFromBuffer( bk ) );
            iterator.setCurrentValue( leaf.getFirstEntryValue( loc.m_position, new byte[8] ) );
        } else
        {
            iterator.setAfterLast();
        }
    }

    /**
     * Recursive search for the largest key at or below the search key (strict) or strictly below
     * it. An interior node first searches the child chosen for the key. If that child holds
     * nothing small enough, the answer is the last entry of the child just to its left. Example:
     * the search key falls into child 2 and every key there is larger, so the result is the
     * rightmost leaf entry under child 1. If the chosen child is child 0, the result is null.
     */
    private KeyLocation findSmallerKeyLocation( BTreeAbstractNode node, BufferKey key, boolean strict )
    throws IOException
    {
        KeyLocation rc = null;

        if( node instanceof BTreeLeafNode )
        {
            int keyPos = -1;
            if( strict )
            {
                keyPos = node.getKeySmallerEqualPosition( key );
            } else
            {
                keyPos = node.getKeySmallerPosition( key );
            }

            if( keyPos != -1 )
                rc = new KeyLocation( keyPos, node.m_dbk );

        } else
        {
            BTreeNode inode = (BTreeNode) node;
            int index = inode.getNextLevelPosition( key );
            rc = findSmallerKeyLocation( nodeFromDbk( inode.getNextLevelDbk( index ), false ).m_node,
                                         key, strict );
            // index 0 has no left sibling, so null is passed up, where the parent may try its own
            // left neighbour.
            if( rc == null && index > 0 )
            {
                rc = findLastKeyLocation( nodeFromDbk( inode.getNextLevelDbk( index-1 ), false ).m_node );
            }
        }
        return rc;
    }

    /**
     * Recursive search for the smallest key at or above the search key (strict) or strictly above
     * it. An interior node first searches the chosen child and, if that fails, the first entry
     * under the next child to the right. Returns null when nothing qualifies or only the infinite
     * end key is reached.
     */
    private KeyLocation findGreaterKeyLocation( BTreeAbstractNode node, BufferKey key, boolean strict )
    throws IOException
    {
        KeyLocation rc = null;

        if( node instanceof BTreeLeafNode )
        {
            int keyPos = -1;
            if( strict )
            {
                keyPos = node.getKeyGreaterEqualPosition( key );
            } else
            {
                keyPos = node.getKeyGreaterPosition( key );
            }

            if( keyPos != -1 )
            {
                // The infinite key is not returned as a result; null tells the caller that no real
                // key was found here.
                if( node.getKey( keyPos ).m_isInfinite )
                    rc = null;
                else
                    rc = new KeyLocation( keyPos, node.m_dbk );
            }

        } else
        {
            BTreeNode inode = (BTreeNode) node;
            int index = inode.getNextLevelPosition( key );
            rc = findGreaterKeyLocation( nodeFromDbk( inode.getNextLevelDbk( index ), false ).m_node,
                                         key, strict );
            
            // The fallback is used only when a right sibling child exists; otherwise null goes up
            // to the parent.
            if( rc == null && index+1 < node.getNumEntries() )
                rc = findFirstKeyLocation( nodeFromDbk( inode.getNextLevelDbk( index+1 ), false ).m_node );
        }
        return rc;
    }

    /**
     * Follows the last child at each level down to the last entry of the rightmost leaf below the
     * given node.
     */
    private KeyLocation findLastKeyLocation( BTreeAbstractNode node )
    throws IOException
    {
        KeyLocation rc = null;

        if( node instanceof BTreeLeafNode )
        {
            rc = new KeyLocation( node.getNumEntries() - 1, node.m_dbk );
        } else
        {
            int index = node.getNumEntries() - 1;
            rc = findLastKeyLocation( nodeFromDbk( ((BTreeNode)node).getNextLevelDbk( index ), false ).m_node );
        }
        return rc;
    }

    /**
     * Follows child 0 at each level down to the first entry of the leftmost leaf below the given
     * node.
     */
    private KeyLocation findFirstKeyLocation( BTreeAbstractNode node ) throws IOException
    {
        KeyLocation rc = null;

        if( node instanceof BTreeLeafNode )
        {
            rc = new KeyLocation( 0, node.m_dbk );
        } else
            rc = findFirstKeyLocation( nodeFromDbk( ((BTreeNode)node).getNextLevelDbk( 0 ), false ).m_node );

        return rc;
    }

    /**
     * A node with more than one entry is treated as non-empty. A leaf with zero or one entry is
     * treated as empty. An interior node with at most one entry defers to its first child.
     */
    private boolean isEmpty( BTreeAbstractNode node ) throws IOException
    {
        boolean rc = false;
        if( node.getNumEntries() > 1 )
            rc = false;
        else if( node instanceof BTreeLeafNode )
            rc = true;
        else
        {
            rc = isEmpty( nodeFromDbk(((BTreeNode)node).getNextLevelDbk(0), false ).m_node );
        }
        return rc;
    }

    /**
     * Positions a forward iterator at the first entry of the leftmost leaf. An infinite key there
     * means the tree holds no real keys.
     */
    private void initIteratorForward( BTreeIteratorState iterator ) throws IOException
    {
        KeyLocation loc = findFirstKeyLocation( nodeFromDbk( m_rootDbk, false ).m_node );
        BTreeLeafNode leaf = (BTreeLeafNode) nodeFromDbk( loc.m_dbk, false ).m_node;
        BufferKey bk = leaf.getKey( loc.m_position );

        if( bk.m_isInfinite )
        {
            iterator.setAfterLast();
        } else
        {
            iterator.setCurrentKey( keyFromBuffer( bk ) );
            iterator.setCurrentValue( leaf.getFirstEntryValue( loc.m_position, new byte[8] ) );
        }
    }

    private void initIteratorBackward( BTreeIteratorState iterator ) throws IOException
    {
        BTreeAbstractNode node = nodeFromDbk( m_rootDbk, false ).m_node;
        // An infinite search key is larger than every real key, so the non-strict smaller search
        // finds the largest real key.
        iterator.m_keyBuffer.m_isInfinite = true;
        KeyLocation loc = findSmallerKeyLocation( node, iterator.m_keyBuffer, false );
        if( loc == null )
        {
            iterator.setAfterLast();
            return;
        }
        BTreeLeafNode leaf = (BTreeLeafNode) nodeFromDbk( loc.m_dbk, false ).m_node;
        BufferKey bk = leaf.getKey( loc.m_position );
        iterator.setCurrentKey( keyFromBuffer( bk ) );
        iterator.setCurrentValue( leaf.getLastEntryValue( loc.m_position, new byte[8] ) );
    }

    /**
     * Copies the key bytes out of the node buffer into a new array, so the returned key does not
     * alias node storage. Null keys stay null.
     */
    private static byte[] keyFromBuffer( BufferKey bk )
    {
        if( bk.m_isNull )
            return null;
        byte[] rc = new byte[bk.m_length];
        System.arraycopy( bk.m_buffer, bk.m_offset, rc, 0, bk.m_length );
        return rc;
    }

    /**
     * May return null if key was not previously in the tree
     */
    byte[] put( byte[] key, byte[] value, long transNum, ArrayList extraInfo ) throws IOException
    {
        if( m_secondary != null )
            m_secondary.setTransNum( transNum );
        byte[] rc;
        Object[] result = new Object[1];
        // A null key becomes a null-flagged BufferKey of length 0.
        insert( new BufferKey( key, 0, ( key == null ) ? 0 : key.length, false, ( key == null ) ),
                       value, result, transNum, extraInfo );
        rc = (byte[]) result[0];
        return rc;
    }

    /**
     * Same descent as get, but the leaf only reports whether the key exists.
     */
    boolean containsKey( byte[] key ) throws IOException
    {
        BTreeAbstractNode node = nodeFromDbk( m_rootDbk, false ).m_node;
        while( !(node instanceof BTreeLeafNode ))
            node = nodeFromDbk(((BTreeNode) node).getNextLevelDbk( key ), false ).m_node;
        return ((BTreeLeafNode) node).containsKey( key );
    }

    boolean isEmpty() throws IOException
    {
        return isEmpty( nodeFromDbk( m_rootDbk, false ).m_node );
    }

    /**
     * Descends to the leaf that would hold key, then checks for the given key/value pair there.
     */
    boolean contains( byte[] key, byte[] value ) throws IOException
    {
        BTreeAbstractNode node = nodeFromDbk( m_rootDbk, false ).m_node;
        while( !(node instanceof BTreeLeafNode ))
            node = nodeFromDbk(((BTreeNode) node).getNextLevelDbk( key ), false ).m_node;
        return ((BTreeLeafNode) node).containsValue( key, value );
    }

    /**
     * Removes the key with all its values. Passing a result array (with a null value pattern)
     * selects the leaf's remove-and-return path, and the removed value comes back through
     * result[0].
     */
    byte[] remove( byte[] key, long transNum, ArrayList extraInfo ) throws IOException
    {
        if( m_secondary != null )
            m_secondary.setTransNum( transNum );

        byte[] rc = null;
        BufferKey bk = new BufferKey( key, 0, ( key == null ) ? 0 : key.length, false, ( key == null ) );
        Object[] result = new Object[1];
        remove( nodeFromDbk( m_rootDbk, false ), bk, null, transNum, result, extraInfo );
        rc = (byte[]) result[0];
        return rc;
    }

    /**
     * Removes one key/value pair. A null result array selects the leaf's value-pattern removal,
     * which reports "alreadyRemoved" when nothing matched.
     */
    void remove( byte[] key, byte[] value, long transNum, ArrayList extraInfo ) throws IOException
    {
        if( m_secondary != null )
            m_secondary.setTransNum( transNum );
        BufferKey bk = new BufferKey( key, 0, ( key == null ) ? 0 : key.length, false, ( key == null ) );
        remove( nodeFromDbk( m_rootDbk, false ), bk, value, transNum, null, extraInfo );
    }

    /**
     * Recursive removal. A leaf reports whether the key left it entirely and whether the leaf
     * became empty. An interior node uses that report to drop or rewrite its entry for the child,
     * since each entry is keyed by the child's last key. Example: the parent holds (10→A),(20→B),
     * and removing 20 leaves B ending at 15. The parent deletes the 20 entry and inserts (15→B).
     * Because B was its last entry, the parent reports lastKeyRemoved to its own parent.
     */
    private NodeRemoveState remove( AllocatedNode node, BufferKey pattern, byte[] valuePattern, long transNum, Object[] res, ArrayList extraInfo )
     throws IOException
    {
        BTreeAbstractNode bnode = node.m_node;
        if( bnode instanceof BTreeLeafNode )
        {
            // This is a leaf
            int pos = bnode.getKeyPosition( pattern );
            // The key is absent, so nothing is written; the caller gets null and "alreadyRemoved"
            // when lists are supplied.
            if( pos == -1 )
            {
                if( res != null )
                    res[0] = null;
                if( extraInfo != null )
                {
                    extraInfo.add( "alreadyRemoved" );
                }
                return new NodeRemoveState( false, false );
            }

            // is this the last key in the leaf?
            boolean isLastInNode = pos + 1 == bnode.getNumEntries();

            // The leaf is fetched again for update before it is changed; the copy read above was
            // fetched read-only.
            AllocatedNode lnode = nodeFromDbk( bnode.m_dbk, true );
            // We have the full buffer, delete
            if( res == null )
            {
                // remove with no return?
                if( !((BTreeLeafNode) lnode.m_node).remove( pattern, pos, valuePattern ) )
                    if( extraInfo != null )
                    {
                        extraInfo.add( "alreadyRemoved" );
                    }
            } else
            {
                res[0] = ((BTreeLeafNode) lnode.m_node).remove( pattern, pos );
            }

            // lastKeyRemoved is true if pattern was in this leaf 
            // originally and this was the last key in the leaf.
            boolean lastKeyRemoved = isLastInNode && lnode.m_node.getKeyPosition( pattern ) == -1;

            boolean empty = lnode.m_node.getNumEntries() == 0;

            // An empty leaf is released instead of written back.
            if( empty )
            {
                releaseNode( lnode, transNum );
            } else
            {
                lnode.m_buffer.m_cachedState = lnode.m_node;
                m_bufferSupply.doneUpdateBuffer( lnode.m_buffer, transNum );
            }

            BTreeSecondary.Status deleteStatus = null; 
            // The secondary runs after the leaf change. If it reports that it did not modify its
            // tree, the removal is also flagged as "alreadyRemoved".
            if( m_secondary != null )
                deleteStatus = m_secondary.exec(); 
            if( (deleteStatus != null) && !deleteStatus.m_treeModified && extraInfo != null )
            {
                extraInfo.add( "alreadyRemoved" );
            }

            return new NodeRemoveState( lastKeyRemoved, empty );
        } else
        {
            // This is a node.  Remove from the next level that holds pattern.
            BTreeNode inode = (BTreeNode) bnode;
            // The child dbk is captured before recursing, because this node's entry for it may be
            // rewritten below.
            long dbk = inode.getNextLevelDbk( pattern );
            NodeRemoveState state = remove( nodeFromDbk( dbk, false ), pattern, valuePattern, transNum, res, extraInfo );

            // if the next level became empty or lost its last key
            // then change keys in this node,
            // otherwise report that this node has not changed
            if( state.m_empty || state.m_lastKeyRemoved )
            {
                int index = inode.getNextLevelPosition( pattern );
                // This node's own last key changes only if the affected child was its last entry,
                // and that fact is passed up to the parent.
                boolean lastKeyRemoved = ( index + 1 == bnode.getNumEntries() );
                BufferKey bk = inode.getKey( index );

                AllocatedNode me = nodeFromDbk( bnode.m_dbk, true );
                // Remove the key from this node
                inode = (BTreeNode) me.m_node;
                // The old entry is always removed first; it is re-added below under the child's
                // new last key if the child still exists.
                inode.remove( bk, true );
                boolean empty = inode.getNumEntries() == 0;

                // This node is released only when both it and its child became empty.
                if( empty && state.m_empty )
                {
                    releaseNode( me, transNum );
                } else
                {
                    if( !state.m_empty && state.m_lastKeyRemoved )
                    {
                        // The next level tree has changed its last key, change
                        // that key.
                        AllocatedNode nextLevel = nodeFromDbk( dbk, false );
                        me.m_node.insert( nextLevel.m_node.getLastKey(), dbkToBytes( dbk ), true );
                    }
                    me.m_buffer.m_cachedState = me.m_node;
                    m_bufferSupply.doneUpdateBuffer( me.m_buffer, transNum );
                }
                return new NodeRemoveState( lastKeyRemoved, empty );
            } else
            {
                return new NodeRemoveState( false, false );
            }
        }
    }

    /**
     *
     * @param key the key to count
     * @return number of values for key
     */
    int countKeyEntries( byte[] key ) throws IOException
    {
        // Starts an iterator at key, which itself qualifies, and counts steps until the key
        // changes or the end is reached. In a duplicate tree this counts the key's values. In a
        // unique tree the second advance moves to the next key, so the count is 0 or 1.
        BTreeIteratorState iterator = new BTreeIteratorState( m_rootDbk, key, false );
        int numEntries = 0;
        while( true )
        {
            advance( iterator );
            if( iterator.getAfterLast() || !BTreeKeyBuffer.keysEqual( key, iterator.getCurrentKey() ) ) break;
            numEntries++;
        }
        return numEntries;
    }

    /**
     * returns the first key in the tree.
     */
    byte[] getFirstKey() throws IOException
    {
        // Throws BTreeKeyNotFoundException when the leftmost entry is the infinite end key.
        BTreeIteratorState iterator = new BTreeIteratorState( m_rootDbk, false );
        initIteratorForward( iterator );
        if( iterator.getAfterLast() )
        {
            throw new BTreeKeyNotFoundException();
        }
        return iterator.getCurrentKey();
    }

    /**
     * returns last key from the tree
     *
     * @return the last key from the tree.
     * @throws IOException Thown if read fails.
     * @throws BTreeKeyNotFoundException Thrown if the tree is empty.
     */
    byte[] getLastKey() throws IOException
    {
        // Throws BTreeKeyNotFoundException when no real key exists below the infinite end key.
        BTreeIteratorState iterator = new BTreeIteratorState( m_rootDbk, true );
        initIteratorBackward( iterator );
        if( iterator.getAfterLast() )
        {
            throw new BTreeKeyNotFoundException();
        }
        return iterator.getCurrentKey();
    }

    /**
     * Result of one removal step: whether the node's last key is gone and whether the node has no
     * entries left.
     */
    private class NodeRemoveState
    {
        boolean m_lastKeyRemoved;
        boolean m_empty;
        NodeRemoveState( boolean lastKeyRemoved, boolean empty )
        {
            m_lastKeyRemoved = lastKeyRemoved;
            m_empty = empty;
        }
    }

    /**
     * Hands the block back to the buffer supply under the transaction instead of writing it.
     */
    private void releaseNode( AllocatedNode node, long transNum ) throws IOException
    {
        m_bufferSupply.releaseBuffer( node.m_buffer, transNum );
    }

    /**
     * Fetches a block and its parsed node. The parsed node is cached on the buffer, and the supply
     * is told through setCachedState, so later fetches skip parsing. forUpdate=true is requested
     * before any change; the caller then finishes with doneUpdateBuffer or releaseBuffer.
     */
    private AllocatedNode nodeFromDbk( long dbk, boolean forUpdate )
     throws IOException
    {
        BTreeAbstractBufferSupply.AllocatedBuffer buf = m_bufferSupply.getBuffer( dbk, forUpdate );
        BTreeAbstractNode node = null;
        if( buf.m_cachedState != null )
        {
            node = (BTreeAbstractNode) buf.m_cachedState;
        } else
        {
            node = BTreeAbstractNode.createExistingNode( m_logger, buf, m_secondary );
            buf.m_cachedState = node;
            m_bufferSupply.setCachedState( buf );
        }
        return new AllocatedNode( node, buf );
    }
    
    private AllocatedNode allocateLeaf( long transNum, long curTimeMilliSec ) throws IOException
    {
        return allocateNodeOrLeaf( true, transNum, curTimeMilliSec );
    }
    
    private AllocatedNode allocateNode( long transNum ) throws IOException
    {
        return allocateNodeOrLeaf( false, transNum, 0 );
    }
    
    private AllocatedNode allocateNodeOrLeaf( boolean isleaf, long transNum, long curTimeMilliSec )
     throws IOException
    {
        // New nodes take the tree's uniqueness flag and secondary from this tree.
        BTreeAbstractBufferSupply.AllocatedBuffer buf = m_bufferSupply.allocateBuffer( transNum, curTimeMilliSec );
        BTreeAbstractNode node = BTreeAbstractNode.createNewNode( m_logger, buf, isleaf, m_noDuplicates, m_secondary, true );
        return new AllocatedNode( node, buf );
    }

    /**
     * If the root splits, insertValue returns the new right sibling. The root's current contents,
     * now the left half, are copied to a fresh block. The root block is then rebuilt as an
     * interior node with two entries: the copy's last key pointing to the copy, and the right
     * node's last key pointing to the right node. The tree grows by one level, and the root dbk
     * stays the same.
     */
    private void insert( BufferKey key, byte[] value, Object[] res, long transNum, ArrayList extraInfo ) throws IOException
    {
        AllocatedNode lnode = insertValue( m_rootDbk, key, value, res, transNum, extraInfo );
        if( lnode != null )
        {
            // we have to split the root node
            BTreeAbstractNode rootNode = nodeFromDbk( m_rootDbk, false ).m_node;
            AllocatedNode newNode = null;
            if( rootNode instanceof BTreeLeafNode )
                newNode = allocateLeaf( transNum, 0 );
            else
                newNode = allocateNode( transNum );
            // copy returns the node to use, so m_node is replaced; the buffer's cached state is
            // set to that node before saving.
            newNode.m_node = rootNode.copy( newNode.m_node );
            BufferKey bk = newNode.m_node.getLastKey();
            byte[] dbk = getAllocatedNodeDbk( newNode );
            newNode.m_buffer.m_cachedState = newNode.m_node;
            m_bufferSupply.doneUpdateBuffer( newNode.m_buffer, transNum );

            AllocatedNode rnode = nodeFromDbk( m_rootDbk, true );
            // createEmptyNode builds the new node kind for the root block, replacing the old
            // contents held in it.
            rnode.m_node = rnode.m_node.createEmptyNode( m_secondary, true );
            rnode.m_node.initializeRoot( bk, dbk, true );
            rnode.m_node.insert( lnode.m_node.getLastKey(),
                                 getAllocatedNodeDbk( lnode ),
                                 true );
            rnode.m_buffer.m_cachedState = rnode.m_node;
            m_bufferSupply.doneUpdateBuffer( rnode.m_buffer, transNum );
        }
    }

    /**
     * Returns null when the node at dbk absorbed the change. It returns the newly created right
     * sibling when the node split, and the caller must then add an entry for it keyed by its last
     * key. res[0] is cleared at every level before the leaf may set it.
     */
    private AllocatedNode insertValue( long dbk, BufferKey key, byte[] value, Object[] res, long transNum, ArrayList extraInfo )
        throws IOException
    {
        AllocatedNode result = null;
        BTreeAbstractNode node = nodeFromDbk( dbk, false ).m_node;
        res[0] = null;

        if( node instanceof BTreeLeafNode )
        {
            // check for duplicate
            int pos = node.getKeyPosition( key );

            // Key not present, so a new entry is inserted; the leaf may split as a result.
            if( pos == -1 )
            {
                result = insertInNode( dbk, key, value, transNum );
            }
            else if( m_noDuplicates )
            {
                AllocatedNode allocNode = nodeFromDbk( dbk, true );
                res[0] = allocNode.m_node.replace( key, pos, value );
                if( extraInfo != null )
                {
                    // report when the replaced value was already the new one
                    if( BTreeKeyBuffer.keysEqual( value, (byte[])res[0] ) )
                        extraInfo.add( "exists" );
                }
                allocNode.m_buffer.m_cachedState = allocNode.m_node;
                m_bufferSupply.doneUpdateBuffer( allocNode.m_buffer, transNum );
                result = null;
            } else
            {
                // leaf, have to handle duplicate values.
                result = addValueInNode( dbk, key, pos, value, transNum, extraInfo );
            }
        } else {
            BTreeNode inode = (BTreeNode) node;
            AllocatedNode res2 = insertValue( inode.getNextLevelDbk( key ), key, value, res, transNum, extraInfo );
    
            if( res2 != null )
                result = insertInNode( dbk, res2.m_node.getLastKey(), getAllocatedNodeDbk( res2 ), transNum );
            else
                result = null;
        }
        return result;
    }
    
    /**
     * Adds a value to an existing key in a duplicate tree. A full leaf is split first, and the
     * value goes to whichever half now holds the key. The returned right leaf must be linked by
     * the caller. When no split is needed, any entry in extraInfo, including ones the caller added
     * before the call, makes the value count as already present, and nothing is written.
     */
    private AllocatedNode addValueInNode( long dbk, BufferKey key, int index, byte[] value,
                                          long transNum, ArrayList extraInfo ) throws IOException
    {
        BTreeLeafNode lnode = (BTreeLeafNode) nodeFromDbk( dbk, false ).m_node;
        AllocatedNode result;
        if( !lnode.canAddValue( index, value, extraInfo ) )
        {
            // we have to split the leaf
            AllocatedNode rnode = null;
            if( lnode instanceof BTreeLeafNode )
                rnode = allocateLeaf( transNum, 0 );
            else
                rnode = allocateNode( transNum );
            BTreeLeafNode rightLeaf = (BTreeLeafNode) rnode.m_node;
            AllocatedNode mnode = nodeFromDbk( dbk, true );
            mnode.m_node.split( rightLeaf, true );
            // After the split the key sits in exactly one half; if the right leaf lacks it, the
            // key stayed on the left.
            if( rightLeaf.getKeyPosition( key ) == -1 )
                //then key belongs in left node.
                ((BTreeLeafNode)mnode.m_node).addValue( key, value, true );
            else
                //then key belongs in right node
                rightLeaf.addValue( key, value, true );
            
            mnode.m_buffer.m_cachedState = mnode.m_node;
            m_bufferSupply.doneUpdateBuffer( mnode.m_buffer, transNum );
            // The write of the left half is completed before the right node is saved and returned
            // to the caller.
            dbk = rnode.m_buffer.m_dbk;

            rnode.m_buffer.m_cachedState = rnode.m_node;
            m_bufferSupply.doneUpdateBuffer( rnode.m_buffer, transNum );
            result = nodeFromDbk( dbk, false );
        } else
        {
            // Everything OK we have place to insert.
            if( extraInfo != null && extraInfo.size() > 0 )
            {
                // already added.
                result = null;
            } else
            {
                AllocatedNode mnode = nodeFromDbk( dbk, true );
                ((BTreeLeafNode)mnode.m_node).addValue( key, value, true );
                mnode.m_buffer.m_cachedState = mnode.m_node;
                m_bufferSupply.doneUpdateBuffer( mnode.m_buffer, transNum );
                result = null;
                // If running the secondary created a new tree, that tree's root dbk is stored on
                // the leaf entry at index, so the leaf is fetched and saved a second time.
                if( m_secondary != null )
                {
                    BTreeSecondary.Status status = m_secondary.exec();
                    if( (status != null) && status.m_treeCreated )
                    {
                        mnode = nodeFromDbk( dbk, true );
                        ((BTreeLeafNode)mnode.m_node).setSecondaryTreeDBK( index, status.m_treeDBK, true );
                        mnode.m_buffer.m_cachedState = mnode.m_node;
                        m_bufferSupply.doneUpdateBuffer( mnode.m_buffer, transNum );
                    }
                }
            }
        }
        return result;
    }

    /**
     * Inserts a key and value into a leaf, or a key and child dbk into an interior node. If the
     * node is full, it is split, insertInNew chooses the half that takes the key, and the new
     * right node is returned for the parent to link. Returns null when no split happened.
     */
    private AllocatedNode insertInNode( long dbk, BufferKey key, byte[] value, long transNum )
     throws IOException
    {
        AllocatedNode result;
        BTreeAbstractNode node = nodeFromDbk( dbk, false ).m_node;
        
        if( !node.canInsert( key, value ) )
        {
            // we have to split the node
            AllocatedNode rnode = null;
            if( node instanceof BTreeLeafNode )
                rnode = allocateLeaf( transNum, 0 );
            else
                rnode = allocateNode( transNum );
            BTreeAbstractNode right = rnode.m_node;
            AllocatedNode mnode = nodeFromDbk( dbk, true );
            mnode.m_node.split( right, true );
            if( BTreeAbstractNode.insertInNew( key, mnode.m_node, right ) )
                //then key belongs in right node.
                right.insert( key, value, true );
            else
                //then key belongs in left node
                mnode.m_node.insert( key, value, true );

            mnode.m_buffer.m_cachedState = mnode.m_node;
            m_bufferSupply.doneUpdateBuffer( mnode.m_buffer, transNum );
            dbk = rnode.m_buffer.m_dbk;

            rnode.m_buffer.m_cachedState = rnode.m_node;
            m_bufferSupply.doneUpdateBuffer( rnode.m_buffer, transNum );
            result = nodeFromDbk( dbk, false );
        } else
        {
            // Everything OK we have place to insert.
            AllocatedNode mnode = nodeFromDbk( dbk, true );
            mnode.m_node.insert( key, value, true );

            mnode.m_buffer.m_cachedState = mnode.m_node;
            m_bufferSupply.doneUpdateBuffer( mnode.m_buffer, transNum );
            result = null;
        }
        return result;
    }

    /**
     * Pairs a parsed node with its buffer. m_node can be swapped for a new object, so callers copy
     * it into m_buffer.m_cachedState before doneUpdateBuffer.
     */
    static class AllocatedNode 
    {
        BTreeAbstractNode m_node;
        BTreeAbstractBufferSupply.AllocatedBuffer m_buffer;
        AllocatedNode( BTreeAbstractNode node, BTreeAbstractBufferSupply.AllocatedBuffer buffer )
        {
            m_node = node;
            m_buffer = buffer;
        }
    }

    /**
     * Leaf block plus entry index found by a search; the iterator code fetches the leaf again from
     * m_dbk to read the entry.
     */
    private class KeyLocation
    {
        int m_position;
        long m_dbk;
        KeyLocation( int pos, long dbk )
        {
            m_position = pos;
            m_dbk = dbk;
        }
    }

    /**
     * deletes the tree.
     */
    void delete( long transNum )
     throws IOException
    {
        if( m_secondary != null )
            m_secondary.setTransNum( transNum );
        BTreeAbstractNode root = nodeFromDbk( m_rootDbk, false ).m_node;
        if( root instanceof BTreeNode )
            deleteNode( (BTreeNode) root, transNum );
        else
        {
            AllocatedNode lnode = nodeFromDbk( m_rootDbk, true );
            releaseNode( lnode, transNum );
        }
    }

    /**
     * This method will release dbk's for nodes.
     */
    private void deleteNode( BTreeNode node, long transNum )
     throws IOException
    {
        AllocatedNode root;
        int numKeys = node.getNumEntries();
        for( int index = 0; index < numKeys; index++ )
        {
            BTreeAbstractNode chld = nodeFromDbk( node.getNextLevelDbk( index ), false ).m_node;
            if( chld instanceof BTreeNode )
                deleteNode( (BTreeNode) chld, transNum );
            else
            {
                AllocatedNode lnode = nodeFromDbk( chld.m_dbk, true );
                releaseNode( lnode, transNum );
            }
        }
        root = nodeFromDbk( node.m_dbk, true );
        releaseNode( root, transNum );
    }

    private static byte[] getAllocatedNodeDbk( AllocatedNode node )
    {
        // Interior node values are child block numbers encoded as 8 bytes with BitUtil.putLong,
        // which BitUtil.getLong reads back in printTreeDEBUG.
        byte[] dbk = new byte[8];
        BitUtil.putLong( dbk, 0, node.m_buffer.m_dbk );
        return dbk;
    }

    private static byte[] dbkToBytes( long dbk )
    {
        byte[] rc = new byte[8];
        BitUtil.putLong( rc, 0, dbk );
        return rc;
    }

    /**
     * returns number of keys in the tree
     */
    long countTree( ) throws IOException
    {
        // Sums the entry count of every leaf, reached by visiting each child of each interior
        // node.
        return countTree( nodeFromDbk( m_rootDbk, false ).m_node );
    }

    private long countTree( BTreeAbstractNode node ) throws IOException
    {
        long rc = 0;
        if( node instanceof BTreeLeafNode )
        {
            BTreeLeafNode leaf = (BTreeLeafNode) node;
            rc = countLeaf( leaf );
        } else
        {
            AllocatedNode chield = null;
            int numKeys = node.getNumEntries();
            for( int index = 0; index < numKeys; index++ )
            {
                chield = nodeFromDbk( ((BTreeNode) node).getNextLevelDbk( index ), false );
                rc += countTree( chield.m_node );
            }
        }
        return rc;
    }

    /**
     * Counts leaf entries but leaves out a trailing infinite key. Example: 4 entries ending in the
     * infinite key count as 3, and an empty leaf counts as 0.
     */
    private int countLeaf( BTreeLeafNode leaf )
    {
        int numEntries = leaf.getNumEntries();
        if( numEntries == 0 ) return 0;
        BufferKey bk = leaf.getKey( numEntries - 1 );
        if( bk.m_isInfinite )
        {
            numEntries--;
        }
        return numEntries;
    }

    private void printTreeDEBUG() throws IOException
    {
        printTreeDEBUG( nodeFromDbk( m_rootDbk, false ).m_node, 0 );
    }

    /**
     * Prints interior entries indented by depth, each followed by its subtree. Adjacent keys are
     * passed to keyOrderSanityDEBUG to check their order.
     */
    private void printTreeDEBUG( BTreeAbstractNode node, int level ) throws IOException
    {
        String shift = getShiftDEBUG( level );
        if( node instanceof BTreeLeafNode )
            printLeafDEBUG( (BTreeLeafNode) node, level );
        else
        {
            BTreeNode inode = (BTreeNode) node;
            int numKeys = node.getNumEntries();
            BufferKey prevBk = null;
            for( int index = 0; index < numKeys; index++ )
            {
                BufferKey bk = inode.getKey(index);
                String keyStr = keyToStringDEBUG( bk );
                // The child block number is decoded from the entry's 8-byte value.
                long childDbk = BitUtil.getLong( node.getValueDEBUG(index), 0 );
                AllocatedNode chield = nodeFromDbk( childDbk, false );
                System.out.println( shift+" node key: "+keyStr+" dbk: "+childDbk );
                if( prevBk != null )
                {
                    BTreeKeyBuffer.keyOrderSanityDEBUG( prevBk, bk );
                }

                printTreeDEBUG( chield.m_node, level+1 );
                prevBk = bk;
            }
        }
    }

    static void printLeafDEBUG( BTreeLeafNode node, int level ) throws IOException
    {
        int numKeys = node.getNumEntries();
        String shift = getShiftDEBUG( level );
        BufferKey prevBk = null;
        System.out.println( shift+"Leaf node numEntries: "+numKeys );
        for( int index = 0; index < numKeys; index++ )
        {
            BufferKey bk = node.getKey(index);
            String keyStr = bk.toString();
            byte[] value = node.getValueDEBUG(index);
            // A null value prints as "null" instead of being decoded.
            long valueLng = (value != null) ? BitUtil.getLong( value, 0 ) : 0;
            System.out.println( shift+"key: "+index+" "+keyStr+" value: "+((value != null)?(new Long(valueLng)).toString():"null") );
            if( prevBk != null )
            {
                BTreeKeyBuffer.keyOrderSanityDEBUG( prevBk, bk );
            }
            prevBk = bk;
        }
    }

    /**
     * Returns null for a null key and "INFI" for the infinite key; any other key is shown as an
     * int read from its first bytes with BitUtil.getInt.
     */
    static String keyToStringDEBUG( BufferKey bk )
    {
        String keyStr = "";
        if( bk.m_isNull )
            keyStr = null;
        else if( bk.m_isInfinite )
            keyStr = "INFI";
        else
        {
            int val = BitUtil.getInt( bk.m_buffer, bk.m_offset );
            keyStr = (new Integer( val )).toString();
        }
        return keyStr;
    }

    /**
     * Two spaces of indent per tree level, so level 3 gives six spaces.
     */
    private static String getShiftDEBUG( int level )
    {
        String shift = "";
        for( int i = 0; i < level; i++ )
        {
            shift += "  ";
        }
        return shift;
    }
}

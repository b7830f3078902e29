/*
 * Keeps an LRU cache keyed by page number. Entries in the inherited HashMap are Item wrappers that
 * also form a doubly linked list, from m_leastUsed to m_mostUsed. put appends at the most-used
 * end, get moves a hit to that end, and remove unlinks an entry. When the cache is full, put
 * evicts the least-used item and returns its key so the caller can update its own bookkeeping.
 */
package com.bradetec.mtstorage.impl;

import java.util.HashMap;

final class Cache extends HashMap
{
    private Item m_leastUsed;       // Start of used list
    private Item m_mostUsed;        // End of used list
    private int m_maxSize;          // Maximum size
    private int m_usedSize;         // Used size


    Cache( int maxSize )
    {
        super();
        m_leastUsed = null;
        m_mostUsed = null;
        m_maxSize = maxSize;
        m_usedSize = 0;
    }

    public void clear()
    {
        super.clear();
        m_leastUsed = null;
        m_mostUsed = null;
        m_usedSize = 0;
    }

    /**
     * A duplicate key is an Error, not a replacement. The return value is the evicted key, or null
     * when nothing was evicted.
     */
    Long put( Long key, Object data )
    {
        Long leastUsedKey = null;
        if ( containsKey( key ) )
        {
            throw new Error( "page " + key + " already in cache" );
        }
        // already at max size
        if( m_maxSize == m_usedSize )
        {
            leastUsedKey = m_leastUsed.key;
            remove( m_leastUsed.key );  // This takes care of dec of m_usedSize, and m_leastUsed
        }

        Item item = new Item( key, data );
        super.put( key, item );
        m_usedSize++;           // Inc size

        putAtEnd( item );       // Puts item in the end, and handles empty list
        return leastUsedKey;
    }


    /**
     * A miss returns null and leaves the order unchanged; a hit becomes most recently used.
     */
    Object get( Long key )
    {
        Item item = (Item) super.get( key );
        if ( item == null )
            return null;

        if ( item != m_mostUsed )
        {
            removeFromChain( item );
            putAtEnd( item );
        }

        return item.data;
    }



    /**
     * Unknown keys are ignored, so the size count drops only for entries actually held.
     */
    void remove( Long key )
    {
        Item item = (Item) super.remove( key );
        if ( item == null )
            return;

        removeFromChain( item );
        m_usedSize--;
    }

    /**
     * Clears the item's own links as well, because putAtEnd expects an unlinked item.
     */
    private void removeFromChain( Item item )
    {
        Item prevItem = item.prevItem;
        Item nextItem = item.nextItem;
        if ( prevItem != null )
            prevItem.nextItem = nextItem;
        if ( nextItem != null )
            nextItem.prevItem = prevItem;
        if ( m_leastUsed == item )
            m_leastUsed = nextItem;
        if ( m_mostUsed == item )
            m_mostUsed = prevItem;

        item.prevItem = null;
        item.nextItem = null;
    }

    /**
     * Never lowers the limit below the current count, so nothing is evicted here: with 50 entries,
     * a request for 20 sets the limit to 50.
     */
    void adjustSize( int size )
    {
        if ( size < m_usedSize )
            m_maxSize = m_usedSize;
        else
            m_maxSize = size;
    }


    /**
     * The new item becomes the tail; the old tail's nextItem is linked to it.
     */
    private void putAtEnd( Item item )
    {
        // If m_leastUsed is null then we have an empty list
        if ( m_leastUsed == null )
        {
            m_mostUsed = item;
            m_leastUsed = item;
        }
        else
        {
            m_mostUsed.nextItem = item;
            item.prevItem = m_mostUsed;
            m_mostUsed = item;
        }
    }

    private class Item
    {
        private Long key;
        private Object data;
        private Item nextItem;
        private Item prevItem;

        Item( Long key, Object data )
        {
            this.key = key;
            this.data = data;
            prevItem = null;
            nextItem = null;
        }
    }
}

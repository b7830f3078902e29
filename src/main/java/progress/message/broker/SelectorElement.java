package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.parser.MessageSelector;
import progress.message.util.EAssertFailure;
import progress.message.util.LinkedList;
import progress.message.util.ListNode;

/**
 * Holds the per-priority cursors and the message selectors which
 * determine how messages are stepped through on a queue.
 * The main cursor of a priority is either at its QToken (the end)
 * or at a message; reenqueued messages are tracked as a separate
 * block which is visited before the main cursor.
 */
class SelectorElement 
{
    /**
     * Number of priorities. Index i of each array below is priority i.
     */
    private int m_numPriorities;
    /**
     * Highest priority that may still have messages to visit. A value of -1 means every cursor is
     * at its end token.
     */
    private int m_prio;
    // main list cursor
    private QElement[] m_elems = null;
    // reenqueue list cursors
    private QElement[] m_reenqueueStartElems = null;
    private QElement[] m_reenqueueEndElems = null;
    /**
     * Holds numPriorities + 1 tokens. Token i is the end of priority i, and token i+1's m_next is
     * the first element of priority i.
     */
    private QElement[] m_queuePriorityTokens;
    
    // filter for selecting only some messages from queue
    private MessageSelector m_msgSelector = null;

    // indicates there may be multiple message selectors
    private boolean m_hasMultipleSelectors = false;
    
    // message selectors, with a lookup table keyed
    // off of the id of the receiver holding the selector
    private LinkedList m_msgSelectorList = null;
    private Hashtable m_msgSelectorListKey = null;
	
    // place holder indicating whether one of the receiver has registered
    // having no selector (so the receiver should receive all messages)
    private boolean m_hasMatchAllSelector = false;
    
    // use for trace messages only
    private String m_queueName;
    
    /**
     * Key used by a receiver without a selector. Removing this key clears the match-all state.
     */
    public static final String RECEIVER_WITHOUT_SELECTOR_STRING = "";
    
    public SelectorElement(MessageSelector ms, int numPriorities, 
                           QToken[] queuePriorityTokens, String queueName)
    {
        m_msgSelector = ms;
        m_numPriorities = numPriorities;
        m_queuePriorityTokens = queuePriorityTokens;
        m_queueName = queueName;
        initializeElems();
    }


    /**
     * Initialize internal message data structure
     */
    private void initializeElems()
    {
        // Starts at the end state. It is raised below for each priority that has a message.
        m_prio = -1;
        // Arrays are allocated once. Later calls only reset them, unless recycle() has set them to
        // null.
        if ( m_elems == null )
        {
            m_elems = new QElement[ m_numPriorities ];
            m_reenqueueStartElems = new QElement[ m_numPriorities ];
            m_reenqueueEndElems = new QElement[ m_numPriorities ];
        }
        for ( int i = 0; i < m_numPriorities; i ++ )
        {
            // If the first element of priority i is not token i itself, that priority is
            // non-empty. Because priorities are scanned upward, m_prio ends up as the highest
            // non-empty one.
            m_elems[ i ] = m_queuePriorityTokens[ i+1] .m_next;
            if ( m_elems[ i ] != m_queuePriorityTokens[ i ] )
                m_prio = i;
            m_reenqueueStartElems[ i ] = null;
            m_reenqueueEndElems[ i ] = null;
        }
    }


    /**
     * Update cursor to let SelectorElement know about new messages
     */
    public void updateCursorOnEnqueue( QElement elem )
    {
        if ( elem instanceof QToken )
            throw new EAssertFailure( this + 
                                      ": updateCursorOnEnqueue called " + 
                                      "with QToken" ); 
                
        int prio = elem.getPriority();

        // assertion check for valid QToken
        if ( m_elems[ prio ] instanceof QToken &&
             m_elems[ prio ] != m_queuePriorityTokens[ prio ] )
            throw new EAssertFailure( this + 
                                      ": updateCursorOnEnqueue " +
                                      "detected invalid QToken " +
                                      "(prio = " + prio + ")" );

        // The cursor moves only if it had run out. Otherwise the new element, placed after it, is
        // reached by normal advance.
        if ( m_elems[ prio ] == m_queuePriorityTokens[ prio ] )
        {
            m_elems[ prio ] = elem;
            // m_prio only goes up here, so a new higher-priority message is searched first.
            m_prio = (prio > m_prio ? prio : m_prio);
        }
    }


    /**
     * Update cursor to let SelectorElement know about reenqueued messages
     */
    public void updateCursorOnReenqueue( QElement elem )
    {
        if ( elem instanceof QToken )
            throw new EAssertFailure( this + 
                                      ": updateCursorOnReenqueue called " + 
                                      "with QToken" ); 

        int prio = elem.getPriority();

        // assertion check that new elem is first at this priority
        if ( elem != m_queuePriorityTokens[ prio+1 ] .m_next )
            throw new EAssertFailure( this + 
                                      ": updateCursorOnReenqueue elem doesn't match " + 
                                      "first at this priority " +
                                      "(prio = " + prio + ")" );

        // assertion check that new elem is not the main cursor
        if ( elem == m_elems[ prio ] )
            throw new EAssertFailure( this + 
                                      ": updateCursorOnReenqueue elem matches m_elems[prio] " +
                                      "(prio = " + prio + ")" );

        // start and end of the reenqueue block must be both set or both null
        if ( ( m_reenqueueStartElems[ prio ] == null ? true : false) != 
             ( m_reenqueueEndElems[ prio ] == null ? true : false ) )
            throw new EAssertFailure( this + 
                                      ": updateCursorOnReenqueue " +
                                      "m_reenqueueStartElems[prio]=" +
                                      m_reenqueueStartElems[ prio ] + 
                                      ", m_reenqueueEndElems[prio]=" +
                                      m_reenqueueEndElems[ prio ] + " " +
                                      "(prio = " + prio + ")" );

        // The reenqueued element goes at the front of its priority, so the block start moves back
        // to it. The end is set only when the block is new.
        m_reenqueueStartElems[ prio ] = elem;
        if ( m_reenqueueEndElems[ prio ] == null )
            m_reenqueueEndElems[ prio ] = elem;

        // update m_prio only (after setting up reenqueue data structures)
        m_prio = (prio > m_prio ? prio : m_prio);
    }
    
        
    /**
     * Update cursor - called after a successful dequeue from SelectorElement
     */
    public void updateCursorOnDequeue( QElement elem )
    {
        if ( elem instanceof QToken )
            throw new EAssertFailure( this + 
                                      ": updateCursorOnDequeue called " + 
                                      "with QToken" ); 
        
        int prio = elem.getPriority();

        // Dequeuing the block start moves the block cursor on. Dequeuing the block end moves the
        // end back one element. With a single-element block, start == end, so the first branch
        // clears both.
        if ( elem == m_reenqueueStartElems[ prio ] )
            incrementReenqueueCursor( prio );
        else if ( elem == m_reenqueueEndElems[ prio ] )
        {
            // last element of the reenqueue block was dequeued, shrink the block
            m_reenqueueEndElems[ prio ] = elem.m_prev;

            // assertion checks: reenqueue block should never
            // encounter null messages or queue tokens
            if ( m_reenqueueEndElems[ prio ] == null )
                throw new EAssertFailure( this + 
                                          ": updateCursorOnDequeue reenqueue block " +
                                          "hit null " +
                                          "(prio = " + prio + ")" );

            if ( m_reenqueueEndElems[ prio ] instanceof QToken )
                throw new EAssertFailure( this + 
                                          ": updateCursorOnDequeue reenqueue block " +
                                          "hit QToken " +
                                          "(prio = " + prio + ")" );
                                        
        }

        // Checked apart from the block branches, because the main cursor may point at the same
        // element.
        if ( elem == m_elems[ prio ] )
            incrementMainCursor( prio );
    }

    
    /**
     * Advance the reenqueue cursor if a reenqueue block exists,
     * otherwise the main cursor.
     */
    public void incrementCursor( int prio )
    {
        // The reenqueue block is always used up before the main cursor moves.
        if ( m_reenqueueStartElems[ prio ] != null )
            incrementReenqueueCursor( prio );
        else
            incrementMainCursor( prio );
    }
    

    /**
     * Advance the reenqueue cursor
     */
    private void incrementReenqueueCursor( int prio )
    {
        // A one-element block (start == end) is removed completely. Otherwise the start moves to
        // the next element.
        if ( m_reenqueueStartElems[ prio ] == 
             m_reenqueueEndElems[ prio ] )
        {
            m_reenqueueStartElems[ prio ] = null;
            m_reenqueueEndElems[ prio ] = null;
        }
        else
            m_reenqueueStartElems[ prio ] = m_reenqueueStartElems[ prio ].m_next;
        
        // This priority is finished only when both the block and the main cursor are used up. Only
        // then does the search drop one priority.
        if ( m_prio == prio && 
             m_reenqueueStartElems[ prio ] == null &&      
             m_elems[ prio ] == m_queuePriorityTokens[ prio ] )
            m_prio --;
    }
    

    /**
     * Advance the main cursor
     */
    private void incrementMainCursor( int prio )
    {
        // assertion check that we aren't already at a QToken
        if ( m_elems[ prio ] instanceof QToken )
            throw new EAssertFailure( this + 
                                      ": incrementCursor called when already at " +
                                      "a QToken (prio = " + prio + ")" );
        
        // Moves to the next element. At the end of the priority this is that priority's token.
        m_elems[ prio ] = m_elems[ prio ].m_next;

        // assertion check for valid QToken
        if ( m_elems[ prio ] instanceof QToken &&
             m_elems[ prio ] != m_queuePriorityTokens[ prio ] )
            throw new EAssertFailure( this + 
                                      ": incrementCursor detected invalid QToken " +
                                      "(prio = " + prio + ")" );

        // Lowers m_prio by one only. Lower priorities that are also empty are skipped by later
        // calls.
        if ( m_prio == prio && 
             m_reenqueueStartElems[ prio ] == null &&
             m_elems[ prio ] == m_queuePriorityTokens[ prio ] )
            m_prio--;
    }
    

    /**
     * Retrieve the cursor element - for re-enqueued
     * behavior, this is the first element in the 
     * re-enqueued block.
     */
    public QElement getCursorElement( int prio )
    {
        // The block start takes precedence, matching the advance order in incrementCursor.
        if ( m_reenqueueStartElems[ prio ] != null )
            return m_reenqueueStartElems[ prio ];
        else
            return m_elems[ prio ];
    }
    

    /**
     * Get search priority associated with this SelectorElement
     */
    public int getSearchPriority()
    {
        return m_prio;
    }
    
    
    /**
     * Set search priority associated with this SelectorElement.
     */
    public void setSearchPriority( int prio )
    {
        m_prio = prio;
    }


    /**
     * determine if we've hit a QToken for all priorities
     */
    public boolean getAtEnd()
    {
        // True when m_prio < 0, which means every priority is used up.
        return m_prio < 0;
    }
    
    
    /** resets cursor to start of stream
     */
    public void resetCursor()
    {
        initializeElems();
    }

    
    /**
     * Add a message selector, keyed by the receiver holding it.
     * A selector added while one is already set (or a match all
     * selector is registered) switches to multiple selector mode.
     */
    public void setMessageSelector( MessageSelector ms, String key )
    {
        // The list and table are created on first use. Later calls add to them.
        if ( m_msgSelectorList == null )
        {
            m_msgSelectorList = new LinkedList();
            m_msgSelectorListKey = new Hashtable();
        }
        
        // The first selector becomes the single selector. It is recorded in the table only when a
        // key is given.
        if ( m_msgSelector == null && 
             m_hasMatchAllSelector == false )
        {
            m_msgSelector = ms;
            if ( key != null )
                m_msgSelectorListKey.put( key, m_msgSelectorList.append( ms ) );
        }
        else
        {
            // there should be only one place which switches
            // to multiple selector mode, and this is this place
            m_hasMultipleSelectors = true;
            // In this branch key must not be null, because Hashtable rejects null keys.
            m_msgSelectorListKey.put( key, m_msgSelectorList.append( ms ) );
        }
        
        // reinitialize cursor
        initializeElems();
    }


    /**
     * Remove message selector associated with this SelectorElement.
     * Returns true if the SelectorElement has no active selectors and
     * should be removed, false if the SelectorElement should be retained.
     */
    public boolean removeMessageSelector( String key )
    {
        // key must not be null here, because equals is called on it.
        if ( key.equals( RECEIVER_WITHOUT_SELECTOR_STRING ) )
            m_hasMatchAllSelector = false;
        else
        {
            // for non multiple selector, just remove selector from the msel element
            if ( m_hasMultipleSelectors == false )
            {
                // remove selector from msel element
                m_msgSelector = null;
               
                // remove from lookup table - make sure key isn't null
                if ( key != null && m_msgSelectorListKey != null )
                {
                    ListNode ln = (ListNode)m_msgSelectorListKey.remove( key );
                    if ( ln != null )
                        m_msgSelectorList.remove( ln );
                }
            }
            else
            {
                // remove from lookup table - make sure key isn't null
                if ( key != null && m_msgSelectorListKey != null )
                {
                    ListNode ln = (ListNode)m_msgSelectorListKey.remove( key );
                    if ( ln != null )
                        m_msgSelectorList.remove( ln );
                }
            }
        }

        // ready for removal if there is no match all selector and
        // there are no remaining message selectors
        if ( ! m_hasMatchAllSelector &&
             ( m_msgSelectorList == null || m_msgSelectorList.count() <= 0 ) )
            return true;
        else
            return false;
    }


    /**
     * return message selector associated with this SelectorElement
     */
    public MessageSelector getMessageSelector()
    {
        return m_msgSelector;
    }


    /**
     * return boolean indicating whether there is more than one selector
     * associated with this SelectorElement
     */
    public boolean hasMultipleSelectors()
    {
        return m_hasMultipleSelectors;
    }


    /**
     * set match all selector, letting everything through
     */
    public void setHasMatchAllSelector()
    {
        // initialize only for the first match all selector
        if ( m_hasMatchAllSelector == false )
        {
            m_hasMatchAllSelector = true;
            initializeElems();
        }
    }
    
    
    /**
     * return boolean indicating whether there is a selector
     * which is a simple match all selector (format is "")
     */
    public boolean hasMatchAllSelector()
    {
        return m_hasMatchAllSelector;
    }
    
    
    /**
     * return Enumeration of message selectors associated with this
     * SelectorElement 
     */
    public Enumeration getMessageSelectorList()
    {
        if ( m_msgSelectorList != null )
            return m_msgSelectorList.elements();
        else
            return null;
    }
    
    
    /**
     * recycle this SelectorElement
     */
    public void recycle() 
    {
        // Arrays are set to null. initializeElems (through resetCursor or setMessageSelector)
        // allocates them again and recomputes m_prio before the cursors are used.
        m_prio = m_numPriorities - 1;
        m_elems = null;
        m_reenqueueStartElems = null;
        m_reenqueueEndElems = null;
        m_msgSelector = null;
        m_hasMultipleSelectors = false;
        m_msgSelectorList = null;
        if ( m_msgSelectorListKey != null )
            m_msgSelectorListKey.clear();
        m_msgSelectorListKey = null;
        m_hasMatchAllSelector = false;
    }
    
    /**
     * return string representation for this SelectorElement
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("SelectorElement ");
        if ( m_hasMultipleSelectors && 
             m_msgSelectorList != null )
            sb.append( "with " ).
                append( m_msgSelectorList.count() ).
                append( " selectors " );
        if ( m_hasMatchAllSelector )
            sb.append( "with match-all selector " );

        sb.append( "on queue \"" ).
            append( m_queueName ).
            append( '\"' );

        return sb.toString();
    }

} //- SelectorElement

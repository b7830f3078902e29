/*
 * Keeps a fixed ring of caller-supplied objects that are reused to record recent events, and
 * prints them oldest first. getHistoryItem hands out the next slot's object for the caller to fill
 * in, stamps that slot with the current time and advances the pointer, wrapping at the array
 * length, so the oldest entries are overwritten once the ring is full. appendHistory walks the
 * ring from the oldest slot, writing each timestamp and the object's toString.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class DiagnosticsHistoryTracker implements IDiagnosticsHistoryTracker, IDiagnosticsConstants {

	private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    static {
    	SIMPLE_DATE_FORMAT.applyPattern( "yy/MM/dd HH:mm:ss");
    }

    private HistoryItem[]		m_history;
    private int					m_currentPointer;
    private String				m_label;
    /**
     * Total number of items handed out; unlike the pointer it never wraps, so it shows whether the
     * ring has filled yet.
     */
    private long				m_itemCounter;

    public static void main(String[] args) throws Exception {
        TestItem[] items = new TestItem[20];
        for( int i = 0; i < 20; i++ ) {
        	items[i] = new TestItem();
        }
        DiagnosticsHistoryTracker tracker = new DiagnosticsHistoryTracker( "My Tracker", items );
        // With 20 slots and 59 calls, slots 0 to 18 end up holding 40 to 58, and slot 19 holds 39.
        for( int i = 0; i < 59; i++ ) {
        	TestItem item = (TestItem) tracker.getHistoryItem();
        	item.m_value = (new Integer(i)).toString();
        }
        StringBuffer nameBuffer = new StringBuffer();
        tracker.appendHistory( nameBuffer, true );

        System.out.println( nameBuffer );

    }  // end of main ()


    DiagnosticsHistoryTracker( String label, Object[] candidateObjects ) {

    	m_label = label;
    	m_itemCounter = 0;
        m_currentPointer = 0;

    	// The ring size is the array length; getHistoryItem needs at least one slot.
    	int size = candidateObjects.length;
    	m_history = new HistoryItem[size];
    	for( int i = 0; i < size; i++ ) {
        	m_history[i] = new HistoryItem( candidateObjects[i] );
    	}
    }

    public Object getHistoryItem() {
    	// Return current one and advance pointer
    	Object historyItem = m_history[m_currentPointer].getProviderObject();
    	// The time is taken when the slot is handed out, before the caller changes the object.
    	m_history[m_currentPointer].setTimestamp();
    	m_currentPointer = ( m_currentPointer + 1 ) % m_history.length;
    	m_itemCounter++;
    	return historyItem;
    }

    public synchronized void appendHistory( StringBuffer textBuffer ) {
    	appendHistory( textBuffer, true );
    }

    public synchronized void appendHistory( StringBuffer textBuffer, boolean formatTime ) {
    	textBuffer.append( NEWLINE + m_label );
    	if( m_itemCounter == 0 ) {
    		textBuffer.append( " *** No items ***" + NEWLINE );
    	} else {
        	textBuffer.append( NEWLINE );
    		int pointer;
    		int listSize;
    		// Until the ring wraps, the oldest entry is slot 0 and only used slots are listed;
    		// after that, the oldest is the slot the pointer will overwrite next (59 % 20 = 19 in
    		// main), and every slot is listed.
    		if( m_itemCounter <= m_history.length ) {
    			pointer = 0;
    			listSize = (int) m_itemCounter;
    		} else {
    			pointer = m_currentPointer;
    			listSize = m_history.length;
    		}
    		for( int i = 0; i < listSize; i++ ) {
    			long timeStamp = m_history[pointer].getTimestamp();
    			String timeInfo;
    			if( formatTime ) {
    				 timeInfo = formatTime( timeStamp ) + " ";
    			} else {
    				// Raw epoch milliseconds with a UTC tag, in place of the formatted local date.
    				timeInfo = timeStamp + "UTC ";
    			}
    			textBuffer.append( timeInfo + m_history[pointer].getProviderObject() + NEWLINE );
        		pointer = ( pointer + 1 ) % m_history.length;
    		}
    	}
    }

    private static String formatTime( long time ) {
		String result;
		// SimpleDateFormat keeps mutable state, so only one thread at a time uses the shared
		// instance.
		synchronized( SIMPLE_DATE_FORMAT ) {
            result = SIMPLE_DATE_FORMAT.format( new Date( time ) );
    	}
		return result;
    }

    private class HistoryItem {
    	// We save a reference to the object (and don't clone it)
    	// ( which means that object references are vulnerable to changes )
    	private Object	m_providerObject;

    	private long	m_timestamp;

    	HistoryItem( Object providerObject ) {
    		m_providerObject = providerObject;
    	}

    	Object getProviderObject() {
    		return m_providerObject;
    	}

    	long getTimestamp() {
    		return m_timestamp;
    	}

    	void setTimestamp() {
        	m_timestamp = System.currentTimeMillis();
    	}

    }
    
	/**
	 * Writes one "key value" line per entry in the map's iteration order, then a dashed separator;
	 * an empty map yields only the separator.
	 */
	public void appendMap( HashMap propMap, StringBuffer textBuffer ) {
		Set keySet = propMap.keySet();
		Iterator i = keySet.iterator();
		while( i.hasNext() ) {
			Object key = i.next();
			Object value = propMap.get( key );
			textBuffer.append( key ).append( " " ).append( value ).append( NEWLINE );
		}
		textBuffer.append( "------------------------------------------" + NEWLINE );

	}


    static class TestItem {
    	String m_value;

    	public String toString() {
    		return m_value;
    	}
    }

}

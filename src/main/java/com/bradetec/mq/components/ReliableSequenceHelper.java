package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.ws.rm.common.RMManager;

import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;

/**
 *  This class wraps ReliableSequence APIs.
 */
public final class ReliableSequenceHelper 
{
	/**
	 * The MF component context of this class.
	 */
    private static IComponentContext m_mfContext;
  
    /**
     * the version number of this helper class.
     */
    private static final byte CURRENT_VERSION = 0;
    
    /**
     * This method will initialize this helper class.  It may only be called once.
     * @param mfContext	the MF context.
     */
	static synchronized void init( IComponentContext mfContext ) 
	{
	    // A second call throws, so the context can be set only once per class load.
	    if( m_mfContext != null ) 
	    {
			throw new IllegalStateException( "Context already set" ) ;
	    }
	    m_mfContext = mfContext;
	}	
	
	/**
	 * This method returns an ArrayList containing identifiers for all reliable receive sequences. 
	 * @return	ArrayList containing identifiers of all reliable receive sequences.
	 */
	public static ArrayList getReliableReceiveSequences()
	{
	    // Both lists come straight from the manager held by the agent registrar.
	    RMManager rmman = AgentRegistrar.getAgentRegistrar().getReliableSequenceMgr();
	    return rmman.getReliableReceiveSequences();
	}
	
	/**
	 * This method returns an ArrayList containing identifiers for all reliable send sequences. 
	 * @return	ArrayList containing identifiers of all reliable send sequences.
	 */
	public static ArrayList getReliableSendSequences()
	{
	    RMManager rmman = AgentRegistrar.getAgentRegistrar().getReliableSequenceMgr();
	    return rmman.getReliableSendSequences();
	}

	/**
	 * This method cancels the reliable sequences identified by the method argument. 
	 * This method will throw NullPointerException if the argument is null.
	 * @param sequenceIdentifiers	an ArrayList containing sequence identifiers of the reliable sequences.
	 */
	public static void cancelReliableSequences( ArrayList sequenceIdentifiers ) throws MFException
	{
	    RMManager rmman = AgentRegistrar.getAgentRegistrar().getReliableSequenceMgr();
	    // A null list throws NullPointerException; every element must be a String or the cast
	    // fails.
	    Iterator iterator = sequenceIdentifiers.iterator();
	    while( iterator.hasNext() )
	    {
	    	String sn = (String)iterator.next();
	    	// Sequences are cancelled one by one; an MFException stops the loop and leaves the
	    	// rest uncancelled.
	    	rmman.cancelReliableSequence( sn );
	    }
	    
	}
}

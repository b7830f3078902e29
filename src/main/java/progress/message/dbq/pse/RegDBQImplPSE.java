/*
 * Persists the broker's registry in an object-store database. It holds single-object roots for
 * security mode, log time, syncpoint location, last connection ID, last broker state and cipher
 * suite, plus a "Clients" set of client records keyed by client ID, each carrying its
 * subscriptions. init builds the read and update operation contexts that the locking calls use, so
 * it has to run before the other methods. Readers take the read lock and release it in finally;
 * setLastConnectionID, setBrokerLastKnownState and setCipherSuiteInfo take the update lock and
 * commit themselves, while the syncpoint, client and subscription writers only call
 * checkUpdateLock and never commit. Subscriptions are translated between caller types and stored
 * primitives using -1 sentinels and long arrays.
 */
package progress.message.dbq.pse;

import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.util.OSTreeSet;
import com.bradetec.security.pcs.CipherSuiteInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerStatus;
import progress.message.broker.DBSubscription;
import progress.message.broker.SyncpointLoc;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IRegDBQ;
import progress.message.dbsc.pse.pc.reg.IPSESubscription;
import progress.message.dbsc.pse.pc.reg.PSEBrokerInfo;
import progress.message.dbsc.pse.pc.reg.PSEBrokerMode;
import progress.message.dbsc.pse.pc.reg.PSEBrokerQopCipher;
import progress.message.dbsc.pse.pc.reg.PSEBrokerState;
import progress.message.dbsc.pse.pc.reg.PSEClient;
import progress.message.dbsc.pse.pc.reg.PSELogTime;
import progress.message.dbsc.pse.pc.reg.PSESubscriptionV7;
import progress.message.dbsc.pse.pc.reg.PSESyncPoint;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

public class RegDBQImplPSE
    extends DBQPSEBase
    implements IRegDBQ
{


    /**
     * Source of the database context and of rootName, which maps logical root names such as
     * "Clients" or "SyncPoint" to the names actually stored.
     */
    private PSEBrokerDb m_pseDb;
    /**
     * Optional cached client set; while it is null, getRootClients looks the root up in the
     * database on every call.
     */
    private OSTreeSet   m_rootClients = null;

    // registry-level debug tracing
    boolean     DEBUG1      = false;
	
	
    public RegDBQImplPSE ( PSEBrokerDb db ) {
        super ("RegDBQImplPSE ");
        // Bit 0x40 of the inherited debugFlags turns on registry tracing, e.g. debugFlags 0x41
        // gives 0x40 > 0, so DEBUG1 is true, while 0x01 leaves it false.
        DEBUG1 = (debugFlags & 0x40) > 0;
        m_pseDb = db;
        
    }

    
    public void init() 
    			throws EDatabaseException 
    {        
        // init obtains the context only when none is set yet, then rebuilds both operation
        // contexts on each call.
        if ( DEBUG1 )
            debug( "init" );
        
    	// create the context
        if ( m_dbCtx == null )
            m_dbCtx = m_pseDb.getCtx( 1 );
        
        // The update context is used for writes; the read context is serializable so a reader sees
        // a consistent registry while it holds the lock.
        m_opCtxUpdate = new OpContext( OpContext.OPTYPE_UPDATE, m_dbCtx );
        m_opCtxRead   = new OpContext( OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, m_dbCtx );

        // Counting the clients reads the database, so even this debug-only access is wrapped in
        // the read lock.
        acquireLock( m_opCtxRead );
        try {
        	if ( DEBUG1 )
                debug( "Number of Clients= " + getRootClients().size() );
        } catch (ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxRead );
        }            
    }

    /**
     * Returns the cached set when one is held, otherwise the persistent "Clients" root; callers
     * must already hold a read or update lock because this takes none itself.
     */
    private OSTreeSet getRootClients() {
        if ( m_rootClients != null )
            return m_rootClients;
        else
            return (OSTreeSet) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "Clients" ) ); 
    }
    
    /**
     * Looks the client up by its boxed ID in the set's primary index; every caller treats a null
     * result as "no such client".
     */
    private PSEClient getClient( long cid ) {
        Long key = new Long( cid );
        return (PSEClient)getRootClients().getFromPrimaryIndex( key );
    }
    
    public byte getSecurityMode()
        throws EDatabaseException
    {
        if ( DEBUG )
            debug( "entering getSecurityMode" );

        // Stays 0 if the lookup fails and handlePSEException returns instead of throwing.
        byte secattr = 0;
        acquireLock( m_opCtxRead );
        try {
        	PSEBrokerMode bmode = 
        		(PSEBrokerMode) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "BrokerMode" ) );
            // The stored mode is narrowed to a byte, so only its low eight bits reach the caller.
            secattr = (byte) bmode.getSecurityMode();
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxRead );
        }
        
        if ( DEBUG )
            debug("returning from getSecurityMode, secattr = " + secattr);
        
        return secattr;
    }

    public long getLogTime()
        throws EDatabaseException
    {        
        if ( DEBUG )
            debug( "entering getLogTime" );

        // Default returned when the read fails and handlePSEException does not throw.
        long lt = 0;
        acquireLock( m_opCtxRead );
        try {
            PSELogTime lt_obj = (PSELogTime) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "LogTime" ) );
            lt = lt_obj.getLogTime();
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxRead );
        }

        if ( DEBUG )
            debug("returning from getLogTime");
        
        return lt;
    }

    public SyncpointLoc getSyncPtLoc()
        throws EDatabaseException
    {        
        if ( DEBUG )
            debug( "entering getSyncPtLoc" );

        SyncpointLoc l_syncpoint = null;
        acquireLock( m_opCtxRead );
        try {
            PSESyncPoint sp = (PSESyncPoint) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "SyncPoint" ) );
            short fileNumber = (short) sp.getFileNumber();
            long position = sp.getPos();
            
	        if ( DEBUG )
            debug( "about to construct SyncpointLoc with fileNumber = " + fileNumber + " and " + "position = " + position );
            	
            // A stored file number of -1 means no syncpoint has been recorded, so null is
            // returned; e.g. file 3 at position 1024 yields SyncpointLoc(3, 1024).
            if ( fileNumber != -1 ) // if not default (null) return
                l_syncpoint = new SyncpointLoc(fileNumber, position );
                
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxRead );
        }

        if ( DEBUG )
            debug("returning from getSyncPtLoc");

        return l_syncpoint;
    }

    public void setSyncPtLoc(SyncpointLoc spl) 
    	throws EDatabaseException 
    {
        if ( DEBUG )
            debug( "entering setSyncPtLoc" );

		// Values are taken from the argument before any lock check, so a null spl fails before the
		// database is touched.
		short fileNum = spl.getFileNo();
		long  filePos = spl.getFilePos();
		// Unlike the readers, this writer acquires no lock and never commits; it relies on
		// checkUpdateLock and on whatever update the caller has open.
		checkUpdateLock();
        
		try {
            PSESyncPoint sp = (PSESyncPoint) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "SyncPoint" ) );
            sp.setFileNumber( fileNum );
            sp.setPos( filePos );
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } 
        
        if ( DEBUG )
            debug("returning from setSyncPtLoc");
        
        return;

    }
    
    public long getLastConnectionID()
        throws EDatabaseException
    {       
        if ( DEBUG )
            debug( "entering getLastConnectionID" );

        // A missing BrokerInfo root is not an error here: the method then reports 0.
        long id = 0;
        
        acquireLock( m_opCtxRead );
        try{
        	PSEBrokerInfo binfo = (PSEBrokerInfo) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "BrokerInfo" ) );
        	if ( binfo != null )
        		id = binfo.getLastConnId();
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxRead );
        }
        
        if ( DEBUG )
            debug("returning from getLastConnectionID, id = " + id);
        
        return id;
    }
    
    public void setLastConnectionID(long id)
        throws EDatabaseException
    {

        if ( DEBUG )
            debug( "entering setLastConnectionID, id = " + id );

        acquireLock( m_opCtxUpdate );
        try {         
        	PSEBrokerInfo binfo = (PSEBrokerInfo) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "BrokerInfo" ) );
        	// The BrokerInfo root is created lazily on the first save, which is why the getter
        	// tolerates its absence.
        	if ( binfo == null ) {
        	    binfo = new PSEBrokerInfo( id );
        	    m_dbCtx.getDatabase().setRoot( m_pseDb.rootName( "BrokerInfo" ), binfo );
        	} else {
    		    binfo.setLastConnId( id );
        	} 
        	// Commits while still inside the try so that a failing commit goes through
        	// handlePSEException before the finally releases the lock.
        	commit();
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxUpdate );
        }

        if ( DEBUG )
            debug("returning from setLastConnectionID");

    }

    public int getBrokerLastKnownState()
    throws EDatabaseException
    {
        if ( DEBUG )
            debug( "entering getBrokerLastKnownState" );

        int state = 0;
        acquireLock( m_opCtxRead );
        try {
        	PSEBrokerState bstate = 
        		(PSEBrokerState) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "BrokerState" ) );
        	// The value is an index into BrokerStatus.State, which the debug lines below and in
        	// the setter use to print its name.
        	state = bstate.getLastBrokerState();
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxRead );
        }

        if ( DEBUG )
            debug("returning from getBrokerLastKnownState, state = " + BrokerStatus.State[state]);
        
        return state;
    }

    public void setBrokerLastKnownState(int state)
    throws EDatabaseException
    {

        if ( DEBUG )
            debug( "entering setBrokerLastKnownState, state = " + BrokerStatus.State[state] );

        acquireLock( m_opCtxUpdate );
        try {         
        	PSEBrokerState bstate = 
        		(PSEBrokerState) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "BrokerState") );
        	// Overwrites the stored state and commits immediately, independent of any caller
        	// transaction.
        	bstate.setLastBrokerState( state );
        	commit();
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxUpdate );
        }

        if ( DEBUG )
            debug("returning from setBrokerLastKnownState");

    }

    public final CipherSuiteInfo getCipherSuiteInfo()
        throws EDatabaseException
    {        
        if ( DEBUG )
            debug( "entering getCipherSuiteInfo" );

        CipherSuiteInfo cipherSuiteInfo = null;

	    acquireLock( m_opCtxRead );

		try {
		    PSEBrokerQopCipher cipher = 
		        (PSEBrokerQopCipher) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "BrokerQoPCipher" ) );
		    // Null is returned when no cipher root was ever saved; otherwise both the cipher and
		    // the digest parts are filled from the one stored object.
		    if ( cipher != null ) {
			    cipherSuiteInfo = new CipherSuiteInfo();
		        cipherSuiteInfo.setCipherInfo( cipher.getCipherProviderName(), 
		                                       cipher.getCipherProviderVersion(),
		                                       cipher.getCipherTransformation() );
		        cipherSuiteInfo.setDigestInfo( cipher.getDigestProviderName(), 
		                                       cipher.getDigestProviderVersion(),
		                                       cipher.getDigestAlgorithm() );
		    }
		} catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxRead );
        }
		
        if ( DEBUG )
            debug( "returning from getCipherSuiteInfo" );
		
		return cipherSuiteInfo;
    }    
    
    public final void setCipherSuiteInfo(CipherSuiteInfo cipherSuiteInfo)
        throws EDatabaseException
    {
        if ( DEBUG )
            debug( "entering setCipherSuiteInfo" );

        // entries: provider name, provider version, algorithm
        String[] cipherDetails = cipherSuiteInfo.getTransformation( 0 );
        // Only the first transformation and first digest entry are persisted; each array must hold
        // at least three elements or the indexing below fails.
        String[] digestDetails = cipherSuiteInfo.getDigest( 0 );
        acquireLock( m_opCtxUpdate ); 
        
        try {
        		PSEBrokerQopCipher cipher = 
        			(PSEBrokerQopCipher) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName( "BrokerQoPCipher" ) );
        		// The cipher root is created on first use and then updated field by field in
        		// place.
        		if ( cipher == null ) {
        			cipher = new PSEBrokerQopCipher();
                    m_dbCtx.getDatabase().setRoot( m_pseDb.rootName( "BrokerQoPCipher" ), cipher );
        		}
        		cipher.setCipherProviderName( cipherDetails[0] );
        		cipher.setCipherProviderVersion( cipherDetails[1] );
        		cipher.setCipherTransformation( cipherDetails[2] );
        		cipher.setDigestProviderName( digestDetails[0] );
        		cipher.setDigestProviderVersion( digestDetails[1] );
        		cipher.setDigestAlgorithm( digestDetails[2] );
        		commit();
        		
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } finally {
            releaseLock( m_opCtxUpdate );
        }

        if ( DEBUG )
            debug( "returning from setCipherSuiteInfo" );
        
        return;
    }

    public void saveClient( long cid, boolean isInterBroker, ClientSecurityContext secctx, long lastConnectedTime )
       throws EDatabaseException, IOException
    {
        if ( DEBUG )
            debug( "entering saveClient, cid = " + cid ); 
        
        // The security context is serialized into a buffer sized by its own length before any lock
        // check, so an IOException leaves the database untouched.
        ByteBufferOutputStream tmp = new ByteBufferOutputStream( secctx.length() );
        secctx.serialize( (OutputStream) tmp );
        byte[] secctx_bytes = tmp.getBuffer();

        checkUpdateLock(); 
        
		try { 
		    PSEClient client = getClient( cid );
			// Inserts the client when the ID is new, otherwise overwrites the existing record's
			// fields, so saving the same ID twice keeps one entry.
			if ( client == null ) {// New Client
				client = new PSEClient( cid );
				getRootClients().add( client );
			}
			
			client.setUserId( secctx.getUid() );
			client.setAppId( secctx.getAppid() );
			client.setSecContext( secctx_bytes );
			client.setInterbroker( isInterBroker );
			client.setLastConnectedTime( lastConnectedTime );
		} catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } 

        if ( DEBUG )
            debug("returning from saveClient");
         
        return;
    }

    public void clearClientRegistryDbData()
        throws EDatabaseException
    {
        if ( DEBUG1 )
            debug( "entering clearClientRegistryDbData" );

        checkUpdateLock(); 
        int ct = 0;
        try {
	        // Every client record is removed from the set and destroyed, within the caller's
	        // update, and the count is only used for tracing.
	        Iterator iter = getRootClients().iterator();
	        while ( iter.hasNext() ) {
	        	PSEClient pse_client = (PSEClient) iter.next();
	        	// The record is unlinked through the iterator before ObjectStore.destroy deletes
	        	// it, so the set never keeps a reference to a destroyed object and the iteration
	        	// stays valid.
	        	iter.remove();
	        	ObjectStore.destroy( (Object) pse_client );
	        	ct++;
	        }
        } catch (ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose );
        } 

        if ( DEBUG1 )
            debug( "returning from clearClientRegistryDbData; numClientsdeleted= " + ct );
      
        return;
    }
    
    public void deleteClient( long cid )
        throws EDatabaseException
    {        
        if ( DEBUG )
            debug( "entering deleteClient, cid = " + cid );

        checkUpdateLock(); 
           
        try {
	        PSEClient client = getClient( cid );
	        // Deleting an unknown client ID is a silent no-op rather than an error.
	        if ( client == null ) {
	            if ( DEBUG )
	                debug( "deleteClient: cid Not Found: " + cid );
	            return;
	        }
	        // Removal from the set comes before destroy, matching the order used in
	        // clearClientRegistryDbData.
	        getRootClients().remove( client );
            ObjectStore.destroy( (Object) client );
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose ); 
        }
        if ( DEBUG )
            debug( "returning from deleteClient" );
        return;
    }


    public LongHashTable getAllClients()
        throws EDatabaseException
    {        
        if ( DEBUG1 ) {
            debug( "entering getAllClients" );
        }
        
        // Result is keyed by client ID; an empty registry yields an empty table, never null.
        LongHashTable allClients = new LongHashTable();

        acquireLock( m_opCtxRead );
        int ct = 0;
        try {
	        Iterator iter = getRootClients().iterator();
	        while ( iter.hasNext() ) {
	        	PSEClient pse_client = (PSEClient) iter.next();
	        	// Each persistent record's fields are transferred into a ClientAttributes object
	        	// so callers get BrokerDatabase types rather than store classes.
	        	BrokerDatabase.ClientAttributes client_attrs = new BrokerDatabase.ClientAttributes();
	        	client_attrs.cid = pse_client.getClientId();
	        	client_attrs.userId = pse_client.getUserId();
	        	client_attrs.appId = pse_client.getAppId();
	        	client_attrs.csc = pse_client.getSecContext();
	        	client_attrs.isInterbroker = pse_client.getInterbroker();
	        	client_attrs.lastConnectedTime =  pse_client.getLastConnectedTime();
	        	allClients.put(client_attrs.cid, client_attrs );
		        ct++;      	
	        }
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose ); 
        } finally {
            releaseLock( m_opCtxRead );
        }
        if ( DEBUG1 ) {
            debug("returning from getAllClients; count= " + ct );
        }

        return allClients;
    }


    public void saveClientSubscription(long cid, ISubject subject, Date expireTime, long tte, boolean isGuaranteed,
                                       String[] selectorStrs, boolean isSelectorAtBroker, boolean unfiltered,
                                       GSVirtualClock virtualClock, long creationTime, long previousBrokerCID,
                                       long restoreToBrokerCID, boolean isSMOEnabled, HashSet inDoubtProxies)
        throws EDatabaseException 
    {              
        if ( DEBUG )
            debug( "entering saveClientSubscription, cid = " + cid + ", subject = " + subject );
        
        // Null inputs are stored as the sentinel -1, which getClientSubscriptionsInternal turns
        // back into no virtual clock on read.
        long expiration = expireTime != null? expireTime.getTime() : -1;
        long virtualClockValue = virtualClock != null ? virtualClock.getVirtualClock() : -1;
        long [] inDoubtProxiesArray = null;
        // A null or empty proxy set is stored as a null array; e.g. {5, 9} becomes a two-element
        // array in the set's iteration order.
        if (inDoubtProxies != null && inDoubtProxies.size() > 0) {
            inDoubtProxiesArray = new long[inDoubtProxies.size()];
            Iterator iter = inDoubtProxies.iterator();
            int i = 0;
            while( iter.hasNext() )
            {
                long proxyCID = ( (Long) iter.next() ).longValue();
                inDoubtProxiesArray[i] = proxyCID;
                i++;
            }
        }

        checkUpdateLock(); 
        
        try {	
        	PSEClient client = getClient( cid );
        	// The client record must already exist, so saveClient has to be called for this ID
        	// before its subscriptions are saved.
        	if ( client == null ) 
 	            throw new EAssertFailure("saveClientSubscription: cid Not Found: " + cid );	        

            // Each call appends a new subscription object; nothing here checks for an existing
            // subscription on the same subject.
            IPSESubscription sub = new PSESubscriptionV7(subject, expiration, tte,
                                                 isGuaranteed, isSelectorAtBroker, unfiltered,
                                                 virtualClockValue, creationTime, previousBrokerCID,
                                                 restoreToBrokerCID, isSMOEnabled, inDoubtProxiesArray, selectorStrs);
        	client.addSubscription( sub );
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose ); 
        }    
        
        if ( DEBUG )
            debug("returning from saveClientSubscription");

        return;
    }


    public void deleteClientSubscriptions(long cid)
        throws EDatabaseException
    {         
        if ( DEBUG )
            debug( "entering deleteClientSubscriptions, cid = " + cid );
        
        checkUpdateLock(); 
        
        try {	
        	PSEClient client = getClient( cid );
        	if ( client == null ) {
	            if ( DEBUG )
	                debug( "deleteClientSubscriptions: cid Not Found: " + cid );
	            return;
        	}
        	// Clears the subscriptions but keeps the client record itself; an unknown ID just
        	// returns.
        	client.removeAllSubscriptions();
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose ); 
        }
        
        if ( DEBUG )
            debug( "returning from deleteClientSubscriptions" );

        return;
    }

    public Vector getClientSubscriptions( long cid )
    throws EDatabaseException {
        if (DEBUG)
            debug( "entering getClientSubscriptions, cid = " + cid );

        Vector subs = null;
        
        acquireLock( m_opCtxRead );        
        try {
        	
            PSEClient client = getClient( cid );
            // Unknown client IDs give null, whereas a known client with no subscriptions gives
            // whatever getClientSubscriptionsInternal returns; the finally still releases the lock
            // on this early return.
            if ( client == null ) {
                if ( DEBUG ) {
                    debug( "getClientSubscriptions: cid Not Found: " + cid );
                }
                return null;
            }

            subs = getClientSubscriptionsInternal( client );
            
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose ); 
        } finally {
            releaseLock( m_opCtxRead );
        }
        
        if ( DEBUG )
            debug( "returning from getClientSubscriptions" );

        return subs;
    }
    
    public Vector getAllClientSubscriptions()
    throws EDatabaseException
    {         
        if ( DEBUG )
            debug( "entering getAllClientSubscriptions" );

        // All clients' subscriptions are merged into one flat list, skipping clients whose
        // subscription collection is null.
        Vector allSubs = new Vector( 0 );
     
        acquireLock( m_opCtxRead );
        try {
            Iterator iter = getRootClients().iterator();
            while( iter.hasNext() ) {
                PSEClient client = (PSEClient) iter.next();
                Vector clientSubs = getClientSubscriptionsInternal( client );
                if ( clientSubs != null )
                    allSubs.addAll( clientSubs );
            }
        } catch( ObjectStoreException ose ) {
            m_dbCtx.handlePSEException( ose ); 
        } finally {
            releaseLock( m_opCtxRead );
        }
        if ( DEBUG )
            debug( "returning from getAllClientSubscriptions" );
        
        return allSubs;
        
    }

    /**
     * Converts stored subscriptions to DBSubscription objects; the caller must hold a lock, and a
     * null collection yields null rather than an empty Vector.
     */
    private Vector getClientSubscriptionsInternal( PSEClient client )
    throws ObjectStoreException {
        Collection pseSubs = client.getSubscriptions();
        if ( pseSubs == null )
            return null;
        
        Vector dbSubs = new Vector( pseSubs.size() );
        Iterator iter = pseSubs.iterator();
        while( iter.hasNext() ) {
            IPSESubscription pseSub = (IPSESubscription) iter.next();
            Label lbl = new Label();     
            // The stored expiration, possibly the -1 written for a null expiry time, is placed on
            // the label unchanged.
            lbl.setExpirationTime( pseSub.getExpiration() );
            lbl.setGuaranteed( pseSub.getGuaranteed() );
            lbl.setPersistent( true );  // always persistent
            
            GSVirtualClock virtualClock = null;
            // -1 is the sentinel written by saveClientSubscription for a missing virtual clock, so
            // it maps back to null.
            if ( pseSub.getVirtualClock() != -1 ) {
                virtualClock = new GSVirtualClock(pseSub.getVirtualClock());
            }

            // Always a non-null set: a stored null array reads back as an empty set, not as null.
            HashSet inDoubtProxies = new HashSet();
            long[] inDoubtProxiesArray = pseSub.getInDoubtProxies();
            if (inDoubtProxiesArray != null) {
                for (int i = 0; i < inDoubtProxiesArray.length; i++) {
                    inDoubtProxies.add(new Long(inDoubtProxiesArray[i]));
                }
            }
            // The subscription's owner is taken from the enclosing client record, so each
            // DBSubscription carries its client's ID.
            DBSubscription dbSub = new DBSubscription( client.getClientId(), 
                                                       pseSub.getSubject(), lbl, pseSub.getTTE(), 
                                                       pseSub.getSelectors(), pseSub.getSelectorAtBroker(), 
                                                       pseSub.getUnfiltered(), virtualClock, 
                                                       pseSub.getCreationTime(), pseSub.getPreviousBrokerClientId(),
                                                       pseSub.getRestoreToBrokerClientId(), pseSub.getIsSMOEnabled(),
                                                       inDoubtProxies );
            dbSubs.add( dbSub );
        }
        return dbSubs;
    }
    
}

/*
 * Keeps pub/sub messages, per-client undelivered-message records and a counters object in an
 * object database, each reached through a named root that is looked up again on every call.
 * Methods without the Tx suffix acquire a read, dirty-read or update operation context and release
 * it in a finally block, while Tx methods call checkUpdateLock and work inside the caller's lock
 * without committing. init must run before anything else, since it builds the operation contexts
 * and restore queries and creates the counters root on a fresh database. Batch cleaner methods
 * walk the message index in id order, delete the undelivered records of expired messages, then
 * destroy messages left without recipients. Object-store exceptions are routed to the context's
 * handlePSEException, after which most methods return their default value.
 */
package progress.message.dbq.pse;

import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.OSTreeSet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.MgramSerializer;
import progress.message.broker.MsgRestorePos;
import progress.message.broker.TrackedSubjectFilter;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.PSEDbContext;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IDbBatchMessageCleaner;
import progress.message.dbq.IDbMsgDeleteListener;
import progress.message.dbq.IDbUndelMsgDeleteListener;
import progress.message.dbq.IPubSubDBQ;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbRef;
import progress.message.dbsc.data.impl.DbUndelMsg;
import progress.message.dbsc.pse.DbSchemaCheckPubSub;
import progress.message.dbsc.pse.ILog;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSECounters;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessages;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.dbsc.pse.pc.pubsub.PSECounters;
import progress.message.dbsc.pse.pc.pubsub.v2.PSEClientUndelMsgs2;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.util.server.EpochClock;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * Database access for the pub/sub side of the broker; the lock helpers, commit, debug output,
 * DEBUG and the m_dbCtx and m_opCtx fields are inherited from DBQPSEBase.
 */
public class PubSubDBQImplPSE extends DBQPSEBase implements IPubSubDBQ, IDbBatchMessageCleaner
{
	/** referrence to the databases */
	private PSEBrokerDb m_pseDb;	

	/** contains queries used for restoring msgs. */
	private MsgRestoreQueries m_restoreQueries = null;

	/**
	 * Evaluated once at construction; uses the same bit as the checkDebugFlags(64) calls below.
	 */
	boolean DEBUG1         = (debugFlags & 0x40) > 0;

	
	/**
	 * Leaves m_dbCtx unset so that init takes a context from the broker database.
	 */
	public  PubSubDBQImplPSE(PSEBrokerDb db )	
	{
		super("PubSubDBQImplPSE");
		
		m_pseDb = db;
	}
	
	/**
	 * Supplies the context up front; init then keeps it instead of asking the broker database for
	 * one.
	 */
	public PubSubDBQImplPSE(PSEBrokerDb db, PSEDbContext dbctx)
	{
		this(db);
		m_dbCtx = dbctx;
	}
	
	/** use this method to initialize the database */
	public void init() throws EDatabaseException 
	{
		// Every other method relies on the contexts and queries built here, so init has to be the
		// first call on a new instance.
		if( m_dbCtx == null )
		{
			// Only reached when the one-argument constructor was used.
			m_dbCtx = m_pseDb.getCtx(3);
		}

		m_restoreQueries = new MsgRestoreQueries();

		// update, read and dirty read operation contexts
		m_opCtxUpdate = new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);

		// Reads that need a consistent view take m_opCtxRead; message bodies are fetched through
		// m_opCtxDirtyRead, which reads uncommitted data.
		m_opCtxRead = new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE,  m_dbCtx); 
		m_opCtxDirtyRead = new OpContext(OpContext.OPTYPE_READ, OpContext.READ_UNCOMMITTED,  m_dbCtx); 

		// Prepares the iterators that restoreMsgs, restoreMsgsForSMODurable and getMgramsFromPosTx
		// use to walk a client's records from a position.
		m_restoreQueries.initQueries();

		// should be in update lock
		acquireLock(m_opCtxUpdate);		
		
		try
		{
			// On a fresh database this root is absent; creating it here lets later counter reads
			// and updates assume it exists.
			IPSECounters	rootCounters = getRootCounters();			
			
			// The new root is committed right away so the counters exist even if nothing else is
			// written in this session.
			if( rootCounters == null )
			{
				rootCounters = new PSECounters();
				m_dbCtx.getDatabase().setRoot(	m_pseDb.rootName("Counters"), rootCounters);
				commit();			
			}
			if( DEBUG1 ) debug("init: dbctx= " + m_dbCtx);

			// Check for db corruption and exit if found.
			if(DEBUG1)
			{
				// The schema check runs only when DEBUG1 is on and one of these debug-state
				// switches is set; a corruption exception is rethrown and ends up in the outer
				// catch, which passes it to handlePSEException.
				if(DebugState.get("DbSchemaCheck") || 
				   DebugState.get("DbSchemaCheckPubSub"))
				{
					try
					{
						Logger logger    = new Logger(PubSubDBQImplPSE.this);
						DbSchemaCheckPubSub dbchecker =
							new DbSchemaCheckPubSub(m_dbCtx.getDatabase(),
													logger);
						dbchecker.checkDb();
					}
					catch (com.zenvenix.ObjectStoreException ex)
					{
						debug("Db corruption detected; exiting...");
						throw ex;
					}
				}
				else
				{
					// for debugging....
					Iterator it = getRootClients().iterator();

					// Without a schema check, logs each client's undelivered count and total size,
					// then the stored message count.
					while( it.hasNext() )
					{
						IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs) it.next();
						debug("IPSEClientUndelMsgs cid= " + cmsgs.getClientId() +
								" count = " + cmsgs.getUndelCount() + " size= " +
							     cmsgs.getTotalSize() );
					}

					debug("IPSEMessages: count= " + getRootMessages().getCount());
				}
			}
		} 
		catch (com.zenvenix.ObjectStoreException e)	
		{	
			m_dbCtx.handlePSEException(e);		
		} 
		finally
		{
			// Released in finally so a failed init does not leave the update context locked.
			releaseLock(m_opCtxUpdate);
		}
	} 

	/**
	 * Lists up to maxReturn undelivered records of one client as MgramInfo, starting at the
	 * (tracking, seq) position; an unknown client yields an empty list, not null.
	 */
	public Collection getMgramsFromPosTx(long client_id, long tracking, long seq, int maxReturn) 
		throws InterruptedIOException, EDatabaseException
	{		
		if( DEBUG ) debug("getMgramsFromPosTx starting; cid= " + client_id + ", trk= " + tracking + ", maxReturn= " + maxReturn );
		
		// Runs inside the caller's update lock and does not commit.
		checkUpdateLock();
		
		ArrayList result = new ArrayList();

		try
		{
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
		
			if( cmsgs == null)
			{
				return result;
			}
			
			// Unlike restoreMsgsInternal, which passes true, this passes false as the last
			// iterator argument.
			Iterator it = m_restoreQueries.getRestoreIterator(cmsgs, tracking, seq, false );
			
			long lastMid = -1;
			int count = 0;

			// maxReturn bounds the result; with 250 records and maxReturn 100 only the first 100
			// from the position are returned, and a maxReturn of 0 or less returns nothing.
			while( it.hasNext() && count < maxReturn  )
			{
				IPSEUndelMsg undel = (IPSEUndelMsg) it.next();
				
				long messageId = undel.getMessageId();
				long seqno = undel.getSequenceNumber();
				int size = undel.getMessageSize();
				Date timestamp = undel.getTimestamp();

				BrokerDatabase.MgramInfo mi = new BrokerDatabase.MgramInfo(seqno, messageId, size, timestamp);
				
				result.add(mi);
				
				count++;
			}
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		} 
	
		return result;
	}

	/**
	 * Sums count and size of a client's undelivered records after minMessageId up to maxMessageId,
	 * at most maxReturn of them; the boolean in the result tells the caller whether the scan
	 * reached the end.
	 */
	public BrokerDatabase.CountSizeUpdateInfo getCountSizeFromPosTx(long clientId, long minMessageId, long maxMessageId, int maxReturn) 
		throws InterruptedIOException, EDatabaseException
	{
		BrokerDatabase.CountSizeUpdateInfo result= null;

		if (DEBUG) debug("getCountSizeFromPosTx starting; cid= " + clientId + ", minMid= " + minMessageId + 
							", maxMessageId= " + maxMessageId + ", maxReturn= " + maxReturn );

		checkUpdateLock();
		
		try 
		{

			int ct = 0;
			long size = 0;
			long lastMessageId = -1;
			
			// A negative minMessageId asks for totals; when the largest stored id is within
			// maxMessageId the per-client totals are returned directly instead of walking the
			// records.
			if( minMessageId < 0 )
			{
				//Special request -- return totals for clientId.
				long maxInDb = getRootMessages().getMaxMessageId();
				// Example: maxInDb 500 and maxMessageId 600 takes this shortcut; maxInDb 700 falls
				// through to the scan below starting from the negative id.
				if( maxInDb <= maxMessageId)
				{
				
					IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(clientId);
				
					// An unknown client gives count 0, size 0, lastMessageId -1 and a completed
					// result.
					if( cmsgs != null )
					{
						ct = cmsgs.getUndelCount();
						size = cmsgs.getTotalSize();
						lastMessageId = maxInDb;
					}
				
					if (DEBUG) debug("getCountSizeFromPosTx performed expedited query; cid= " + clientId + ", count= " + ct + ", size= " + size + ", lastMessageId= " + lastMessageId);

					return new BrokerDatabase.CountSizeUpdateInfo(size, ct, true, lastMessageId);
				}
			}

			// A non-negative minMessageId is the last id already held, so iteration starts after it.
			long start = (minMessageId>=0) ? minMessageId+1 : minMessageId ;

			// The iterator is null when the client has no records, which the loop condition
			// handles.
			Iterator it = getUndelIterator(clientId,start);
			
			while ( it != null && it.hasNext() && ct < maxReturn )
			{
				IPSEUndelMsg msg = (IPSEUndelMsg) it.next();
				
				// The break relies on the iterator yielding ascending ids, so every later record
				// is also past the bound.
				if( msg.getMessageId() >  maxMessageId)
				{
					break;
				}

				size += msg.getMessageSize();
				lastMessageId = msg.getMessageId() ;
				ct++;
				
			} 

			// Example: maxReturn 10 and 7 records found gives complete true; exactly 10 found
			// gives false even if nothing follows, and the caller continues from lastMessageId.
			if( ct < maxReturn )
			{
				// we reached the end of this log
				result = new BrokerDatabase.CountSizeUpdateInfo(size, ct, true, lastMessageId);
			}
			else
			{
				result = new BrokerDatabase.CountSizeUpdateInfo(size, ct, false, lastMessageId);
			}
	}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			// If handlePSEException returns, result is still null.
			m_dbCtx.handlePSEException(ex);		
		}

	return result;

	}

	/**
	 * Finds delivery details for one client of a message identified by its JMSMessageID; several
	 * stored messages can share that id, so each is tried until one has an undelivered record for
	 * the client, and null is returned if none does.
	 */
	public BrokerDatabase.ClientDeliveryInfo getClientInfofromJMSMessageIDTx(String JMSMessageID, long clientId) 
		throws EDatabaseException, InterruptedIOException
	{
		if (DEBUG) debug("getClientInfofromJMSMessageIDTx starting; cid= " + clientId + ", jmsid= " + JMSMessageID);

		checkUpdateLock();

		BrokerDatabase.ClientDeliveryInfo info = null;

		try 
		{
			IPSEUndelMsg undel = null;
			IndexIterator it = null;

			// a failure while looking up the JMSMessageID index means no match
			try
			{
				// The index iterator is positioned at the requested key and continues past it in
				// key order.
				it = getRootMessages().getJMSIdIterator(JMSMessageID);
			}
			catch(Exception jex)
			{
				if(DEBUG1)
				{
					debug("getClientInfofromJMSMessageIDTx: exception getting Iterator; JMSMessageID= " +
							JMSMessageID + " " + jex.toString());	
				}
				return info;
			}

			IPSEMessage msg;
			
			long mid = -1;
			
			// The first entry whose key differs ends the search, since entries for the same
			// JMSMessageID sit together in the index.
			while( it.hasNext() )
			{
				it.advance();

				String key = (String) it.currentKey();
				
				if( !key.equals(JMSMessageID))
				{
					return info;
				}

				msg  = (IPSEMessage) it.currentValue();
				
				mid = msg.getMessageId();

				// Only a message this client still has an undelivered record for counts as a
				// match.
				undel = getUndel( clientId, mid);

				if( undel != null )
				{
					break;
				}
			}

			if( undel == null )
			{
				return info;
			}
			
			// The delivery data comes from the client's undelivered record while the message id
			// comes from the stored message.
			info = new BrokerDatabase.ClientDeliveryInfo();
		
			info.cid = clientId;
			
			info.seqno = undel.getSequenceNumber();
			info.redelivered = undel.getRedelivery();
		
			info.expiration = undel.getExpiration();
			info.messageid = mid;
			info.timestamp = undel.getTimestamp();
			info.undelSubjectIds = undel.getUndelSubjectIds();
		
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}
		
		return info;
	}

	/**
	 * Looks up one message by JMSMessageID; a missing message and any exception thrown by the
	 * lookup both give null.
	 */
	public BrokerDatabase.MgramInfo getMgramInfoFromJMSMessageIDtx(String JMSMessageID)
		throws EDatabaseException, InterruptedIOException
	{
		if (DEBUG) debug("getMgramInfoFromJMSMessageIDtx starting; jmsid= " + JMSMessageID);

		checkUpdateLock();

		IPSEMessage msg = null;
	
		try 
		{

			// a failure while looking up the JMSMessageID index means no match
			try
			{
				// Only the single message the index returns is used, unlike the client lookup
				// above, which walks all entries with this id.
				msg = getRootMessages().get(JMSMessageID);
			}
			catch(Exception jex)
			{
				msg = null;
				if(DEBUG1)
				{
					debug("getMgramInfoFromJMSMessageIDtx: exception getting message; JMSMessageID= " +
							 JMSMessageID + " " + jex.toString());	
				}
			}

			if( msg == null )
			{
				return null;
			}
			
			long mid = msg.getMessageId();
			long seq = msg.getSequenceNumber();
			int size = msg.getMessageSize();
			Date timestamp = msg.getTimestamp();

			return new BrokerDatabase.MgramInfo(seq, mid, size, timestamp);
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}
		
		return null;
	}

	/**
	 * Collects the id of every message that any client still has an undelivered record for, under
	 * the serializable read context; an id held by several clients appears once because put
	 * replaces the same key.
	 */
	public LongHashTable getAllUndelMessageIDs() throws EDatabaseException
	{
		if (DEBUG) debug("getAllUndelMessageIDs starting");	
		
		LongHashTable trackingNums = new LongHashTable();

		acquireLock(m_opCtxRead);

		try
		{
			OSTreeSet allClients = getRootClients();
			Iterator clientIt = allClients.iterator();

			while( clientIt.hasNext() )
			{
				IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs) clientIt.next();

				Iterator cmsgIt = cmsgs.getUndelIterator();

				while( cmsgIt.hasNext() )
				{
					IPSEUndelMsg msg = (IPSEUndelMsg) cmsgIt.next();

					long mid = msg.getMessageId();
					// Key and value are both the message id, so the table works as a set.
					trackingNums.put(mid, new Long(mid));
				}
			}
			
		}
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		finally
		{
			releaseLock(m_opCtxRead);
		}
			
		if (DEBUG) debug("getAllUndelMessageIDs returning; count= " + trackingNums.size());
		
		return trackingNums;
	}

	/**
	 * Updates an existing undelivered record of a client; only redelivery, sequence number,
	 * fromRemote, persistent and subject ids are written, so the record keeps its stored
	 * expiration, timestamp and size.
	 */
	public void updateDeliveryInfoTx(long message_id, long client_id, boolean redelivered, long seqno, Date exp, Date timestamp, int size, boolean fromRemote, boolean persistent, Collection undelSubjectIds) 
	    throws EDatabaseException 
 	{
		if( DEBUG ) debug("updateDeliveryInfoTx starting; cid= " + client_id + " mid= " + message_id );

		checkUpdateLock();

		try 
		{
			IPSEUndelMsg undel = getUndel(client_id, message_id );

			// A missing client or record leaves the database unchanged; it is only logged when
			// DEBUG1 is on.
			if( undel != null )
			{
				undel.setRedelivery(redelivered);
				undel.setSequenceNumber(seqno);
				undel.setFromRemote(fromRemote);
				undel.setPersistent(persistent);
				undel.setUndelSubjectIds(undelSubjectIds);
			}
			else
			{
				if(DEBUG1)debug("UpdateDeliveryInfo: cid/mid not found " + client_id +
						 " " +  message_id);
			}
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		} 
	}

	/**
	 * Reads the redelivery flag of one undelivered record under the read context.
	 */
	public boolean getJmsRedelivered(long cid, long tracking) throws EDatabaseException
	{
		if( DEBUG ) debug("getJmsRedelivered starting cid= " + cid + ", tracking= " + tracking);

		boolean value = false;

		acquireLock(m_opCtxRead);
		
		try
		{
			IPSEUndelMsg msg = getUndel(cid,tracking);
			
			// A missing record is treated as an assertion failure rather than false; the finally
			// block still releases the lock.
			if (msg == null)
			{
				throw new EAssertFailure("Assertion failure: undelivered  record not found for CID:" +cid+ ", TRK:"+tracking);
			}
			
			value = msg.getRedelivery();
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			// If handlePSEException returns, false is reported.
			m_dbCtx.handlePSEException(e);
			return false;
		} 
		finally
		{
			releaseLock(m_opCtxRead);
		}

		// this should have thrown if could not find the value
		return value;
	}

	/**
	 * Drops a client's whole undelivered collection and returns how many records it held; an
	 * unknown client returns 0.
	 */
	public int delUndelMsgsCidTx(long client_id) throws EDatabaseException 
	{	
		if(DEBUG1) debug("delUndelMsgsCidTx(long client_id) starting; cid= " + client_id );

		int deleted = 0;
		checkUpdateLock();

		try
		{
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);

			if( cmsgs == null )
			{
				return 0;
			}

			OSTreeSet allClients = getRootClients();
			// The collection leaves the clients root before it is destroyed, and its count is read
			// before destroy since the object is gone afterwards.
			allClients.remove(cmsgs);
			deleted = cmsgs.getUndelCount();
			com.zenvenix.ObjectStore.destroy(cmsgs);
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}
		
		if(DEBUG1) debug("delUndelMsgsCidTx(long client_id) completed; cid= " + client_id + " ctDeleted= " + deleted );

		return deleted;		
	}

	/**
	 * Deletes a client's records through deleteUndelLE with messageId and batchSize and returns
	 * the count that call reports.
	 */
	public int delUndelMsgsCidTx(long client_id, long messageId, int batchSize) throws EDatabaseException 
	{
		if( DEBUG ) debug("delUndelMsgsCidTx starting; cid= " + client_id + " trk= " + messageId);

		checkUpdateLock();

		int ct = 0;

		try
		{
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(	client_id);

			if( cmsgs == null )
			{
				return 0;
			}
			
			ct = cmsgs.deleteUndelLE( messageId, batchSize);
	
			// An emptied collection is taken out of the clients root and destroyed here, as in
			// delUndelMsgCidTrkTx and trimUndelMsgsCidTx, so the root holds no empty collections
			// from these paths.
			if(cmsgs.getUndelCount() == 0 )
			{
				OSTreeSet allClients = getRootClients();
				allClients.remove(cmsgs);
				com.zenvenix.ObjectStore.destroy(cmsgs);
			}
			else
			{
				// The remaining count is logged only for a batchSize of 0 and only with debug flag
				// 64.
				if(checkDebugFlags(64) && batchSize == 0 )
				{
					debug("delUndelMsgsCidTx;  completed Deletes; cid= " + client_id +
							 " maxMsgId= " + messageId + " ctRemaining= " + 
							cmsgs.getUndelCount() );
				}
			}
		}
		catch(com.zenvenix.ObjectStoreException ose)
		{
			m_dbCtx.handlePSEException(ose);
		}
		
		if(DEBUG) debug("delUndelMsgsCidTx completed; cid= " + client_id + " trk= " + messageId + " ctDeleted= " + ct);
		
		return ct;
	}

	/**
	 * Returns the recipient count of one stored message, or 0 when the message is absent.
	 */
	public int getMsgRefCount(long tracking) throws EDatabaseException 
	{	
		if(DEBUG) debug("getMsgRefCount starting; trk= " + tracking);
		
		acquireLock(m_opCtxRead);
		int ct = 0;

		try 
		{	
			IPSEMessage msg = getRootMessages().get(tracking);

			if (msg != null)
			{ 
				ct = msg.getRecipientCount();
			}
		} 
		catch(com.zenvenix.ObjectStoreException e) 
		{	
			m_dbCtx.handlePSEException(e);
			return ct;
		}
		finally
		{
			releaseLock(m_opCtxRead);
		}
	
		return ct;
	}

	/**
	 * Returns the ids between minTracking and maxTracking whose messages still have recipients,
	 * walking the message index from minTracking.
	 */
	public LongHashTable getMsgRefCount(long minTracking,long maxTracking) throws EDatabaseException 
	{	
		if( DEBUG ) debug("getMsgRefCount starting; mintrk= " + minTracking + " maxTrk= " + maxTracking);
		
		LongHashTable ids = new LongHashTable();

		acquireLock(m_opCtxRead);	
		
		try 
		{	
			Iterator it = getRootMessages().getIterator(minTracking);

			while( it.hasNext())
			{
				IPSEMessage msg = (IPSEMessage) it.next();

				long id = msg.getMessageId();

				// Ids come in ascending order, so the first id past maxTracking ends the scan.
				if( id > maxTracking)
				{
					return ids;
				}

				if( msg.hasRecipients() )
				{
					ids.put( id, new Long(id));
				}
			}

			return ids;
		} 
		catch(com.zenvenix.ObjectStoreException e) 
		{	
			m_dbCtx.handlePSEException(e);
			return ids;
		}
		finally
		{
			releaseLock(m_opCtxRead);
		}
	
	}

	/**
	 * Builds a table keyed by client id with the delivery details of each recipient of a message;
	 * an absent message or a null recipient iterator gives an empty table.
	 */
	public LongHashTable getUndelClientsByMsg(long tracking) throws EDatabaseException 
	{		
		if(DEBUG) debug("getUndelClientsByMsg starting; mid= " + tracking );
		
		LongHashTable clients = new LongHashTable();

		acquireLock(m_opCtxRead);

		try 
		{	
			IPSEMessage msg = getRootMessages().get(tracking);

			if (msg == null)
			{
				return clients;
			}
		
			Iterator itr = msg.getRecipients();
	
			if( itr == null )
			{
				return clients;
			}

			long mid = msg.getMessageId();
			
			while( itr.hasNext() )
			{
				Long cidL = (Long)itr.next();
				long cid = cidL.longValue();
					
				// Each recipient is expected to have an undelivered record for this message, since
				// its fields are read without a null check.
				IPSEUndelMsg undel = getUndel(cid,mid);
						
				BrokerDatabase.ClientDeliveryInfo info = new BrokerDatabase.ClientDeliveryInfo();

				info.cid = cid;
				info.seqno = undel.getSequenceNumber();
				info.redelivered = undel.getRedelivery();
				info.messageid = mid;
				info.expiration = undel.getExpiration();
				info.timestamp = undel.getTimestamp();
				info.size = undel.getMessageSize();
				info.undelSubjectIds = undel.getUndelSubjectIds();

				clients.put( new Long( info.cid), info);
			}
		} 
		catch(com.zenvenix.ObjectStoreException ex) 
		{	
			m_dbCtx.handlePSEException(ex);
			return clients;
		}
		finally
		{
			releaseLock(m_opCtxRead);
		}
		
		return clients;
	}

	/**
	 * Same lookup as getUndelClientsByMsg inside the caller's update lock, but the table is only
	 * created for the first recipient, so an absent message or one with no recipients returns null
	 * instead of an empty table.
	 */
	public LongHashTable getUndelClientsByMsgTx(long tracking) throws EDatabaseException 
	{		
		if(DEBUG) debug("getUndelClientsByMsgTx starting; mid= " + tracking );
		
		LongHashTable clients = null;

		checkUpdateLock();

		try
		{
	
			IPSEMessage msg = getRootMessages().get(tracking);

			Iterator itr = null;

			if (msg == null ||
			   (itr = msg.getRecipients()) == null)
			{
				return clients;
			}
			
			long mid = msg.getMessageId();
			
			while( itr.hasNext() )
			{
				Long cidL = (Long)itr.next();
				long cid = cidL.longValue();
			
				IPSEUndelMsg undel = getUndel(cid,mid);  
				
				BrokerDatabase.ClientDeliveryInfo info = new BrokerDatabase.ClientDeliveryInfo();

				info.cid = cid;
				info.seqno = undel.getSequenceNumber();
				info.redelivered = undel.getRedelivery();
				info.messageid = mid;
				info.expiration = undel.getExpiration();
				info.timestamp = undel.getTimestamp();
				info.size = undel.getMessageSize();
				info.undelSubjectIds = undel.getUndelSubjectIds();

				if( clients == null )
				{
					clients = new LongHashTable();
				}

				clients.put( new Long( info.cid), info);
			}

			
		} 
		catch(com.zenvenix.ObjectStoreException ex) 
		{	
			m_dbCtx.handlePSEException(ex);
		}
		
		return clients;
	}

	/**
	 * Returns up to count stored message ids strictly after messageId; a negative messageId starts
	 * from the beginning of the index.
	 */
	public Vector getAllMessageIDs(long messageId, int count) throws EDatabaseException 
	{
		Vector message_ids= new Vector(5, 10);

		if( DEBUG ) debug("getAllMessageIDs: MessageId is: " + messageId );
	
		acquireLock(m_opCtxRead);

		try 
		{
			// Adding 1 makes the start exclusive; e.g. messageId 40 starts at 41, while -5 maps to
			// -1.
			IndexIterator it = getRootMessages().getIterator((messageId >= 0)? messageId + 1: -1);
			int i = 0;

			while( it.hasNext() )
			{
				it.advance();
				Long x = (Long) it.currentKey();

				message_ids.addElement(new Long(x.longValue()) );
				i++;

				// i is incremented before the test, so a count of 0 or less never matches and
				// every remaining id is returned.
				if( i == count )
				{
					break;
				}
			}

			if( DEBUG ) debug("getAllMessageIDs; returning " + i + " messageIds");
			
			return message_ids;
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		finally
		{
			releaseLock(m_opCtxRead);
		}

		return message_ids;
	}

	/**
	 * Examines up to count messages after messageId and returns the ids of those already expired;
	 * count bounds how many are examined, so 100 examined with 3 expired yields 3 ids.
	 */
	public Vector getExpMessageIDs(long messageId, int count) throws EDatabaseException 
	{		
		if( DEBUG ) debug("getExpMessageIds starting; mid= " + messageId + ", count= " + count);

		Vector ids =new Vector();

		acquireLock(m_opCtxRead);	

		// One time value is used for the whole batch so every message is judged against the same
		// instant.
		long currentTime = EpochClock.getTime();	

		try
		{
			Iterator it = getRootMessages().getIterator((messageId >= 0)? messageId + 1: -1);
			int ct = 0;
			
			while( it.hasNext())
			{
				IPSEMessage msg = (IPSEMessage) it.next();

				if( msg.isExpired( currentTime ))
				{
					ids.addElement(new Long(msg.getMessageId() ));
				}

				ct++;
				if( ct == count )
				{
					break;
				}
			}
		}
		catch( com.zenvenix.ObjectStoreException ex) 
		{	
			m_dbCtx.handlePSEException(ex);
		}
		finally
		{
			releaseLock(m_opCtxRead);
		}
		
		return ids;		
	}

	/**
	 * Deletes every client's undelivered record for one message without notifying a listener; the
	 * stored message itself is left in place and the number of records removed is returned.
	 */
	public int delUndelMsgTrkTx(long tracking) throws EDatabaseException 
	{	
		if(DEBUG) debug("delUndelMsgTrkTx: id= " + tracking);
		
		int ct = 0;

		checkUpdateLock();

		try
		{	
			IPSEMessage msg = getRootMessages().get(tracking);

			if (msg != null )
			{
				if( msg.hasRecipients() )
				{
					ct = delUndelMsgsForPSEMessage(msg, null);

					if(DEBUG) debug("delUndelMsgTrkTx; deleted undel message: mid= " + tracking + " ctUndelDeleted= " + ct);
				}
			}
		} 
		catch(com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		
		return ct;
	}

    /**
     * Reads the message id held in the counters root; if handlePSEException returns, null is the
     * result.
     */
    public Long getMaxIDFromCounters() throws EDatabaseException
    {
		if (DEBUG) debug("getMaxIDFromCounters starting;");
		
		Long result = null;

		acquireLock(m_opCtxRead);

		try 
		{
			long max = getRootCounters().getMessageId();
			result = new Long(max);
		}
		catch(com.zenvenix.ObjectStoreException ex)
		{
			m_dbCtx.handlePSEException(ex);	
			return result;
		}
		finally
		{
			releaseLock(m_opCtxRead);
		}

		return result;
    }
	
	/**
	 * Answered from the counters root, not from a scan of the undelivered records.
	 */
	public Long getMaxValueInUndelMsgs() throws EDatabaseException 
	{
		return getMaxIDFromCounters();
	}

	/**
	 * Returns the stored message count from the messages root, or 0 if handlePSEException returns.
	 */
	public int getMessageCount() throws EDatabaseException
	{
		if (DEBUG) debug("getMessageCount starting;");
		
		int ct = 0;

		acquireLock(m_opCtxRead);

		try 
		{
			ct = getRootMessages().getCount();
		}
		catch(com.zenvenix.ObjectStoreException ex)
		{
			m_dbCtx.handlePSEException(ex);	
			return ct;
		}
		finally
		{
			releaseLock(m_opCtxRead);
		}

		return ct;
	}
	
	/**
	 * Reports a client's undelivered count and total size; an unknown client yields the zero
	 * values of a new SavedMsgStats.
	 */
	public BrokerDatabase.SavedMsgStats getMessageCountAndSize(long client_id) throws EDatabaseException
	{
		if(DEBUG) debug("getMessageCountAndSize starting; cid= " + client_id);

		BrokerDatabase.SavedMsgStats stats = new BrokerDatabase.SavedMsgStats();
			
		acquireLock(m_opCtxRead);

		try
		{	
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
		
			if( cmsgs != null )
			{
				stats.count = cmsgs.getUndelCount();
				stats.size = cmsgs.getTotalSize();
			}
		}
		catch(com.zenvenix.ObjectStoreException ex)
		{
			m_dbCtx.handlePSEException(ex);	
			return stats;
		}
		finally
		{
			releaseLock(m_opCtxRead);
		}

		return stats;
	}
		
	/**
	 * Writes all three counters inside the caller's update lock; nothing is committed here.
	 */
	public void updateCountersTx(long seqno, long size, long messageId) throws EDatabaseException
	{
		if(DEBUG) debug("updateCountersTx starting; seq= " + seqno + " size= " + size + " messageId= " + messageId);

		checkUpdateLock();

		try
		{
			IPSECounters	rootCounters = getRootCounters();

			rootCounters.setSequenceNumber(seqno);
			rootCounters.setTopicDBSize(size);
			rootCounters.setMessageId(messageId);			
		}
		catch( com.zenvenix.ObjectStoreException e )  
		{
			m_dbCtx.handlePSEException(e);
		} 
	}

	/**
	 * Same writes as updateCountersTx, but it takes its own update context and commits before
	 * releasing it.
	 */
	public void updateCounters(long seqno, long size, long messageId) throws EDatabaseException
	{
		if(DEBUG) debug("updateCounters starting; seq= " + seqno + " size= " + size );

		acquireLock(m_opCtxUpdate);

		try
		{
			IPSECounters	rootCounters = getRootCounters();

			rootCounters.setSequenceNumber(seqno);
			rootCounters.setTopicDBSize(size);
			rootCounters.setMessageId(messageId);

			commit();						
		}
		catch( com.zenvenix.ObjectStoreException e )  
		{
			m_dbCtx.handlePSEException(e);
		} 
		finally
		{
			releaseLock(m_opCtxUpdate);
		}
	}		

	/**
	 * Returns the sequence number stored in the counters root, or 0 if handlePSEException returns.
	 */
	public long getSeqnoCounter() throws EDatabaseException
	{
		if(DEBUG) debug("getSeqnoCounter starting;");

		acquireLock(m_opCtxRead);

		long value = 0;
		
		try 
		{
			value = getRootCounters().getSequenceNumber();
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
			return value;
		} 
		finally
		{
			releaseLock(m_opCtxRead);
		}

		return value;
	}

	/**
	 * Returns the topic database size stored in the counters root, or 0 if handlePSEException
	 * returns.
	 */
	public long getTopicDBSize() throws EDatabaseException
	{
		if(DEBUG) debug("getTopicDBSize starting;");

		acquireLock(m_opCtxRead);

		long size = 0;

		try 
		{
			size = getRootCounters().getTopicDBSize();
			
		} catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
			return size;
		} 
		finally
		{
			releaseLock(m_opCtxRead);
		}

		return size;
	}

	/**
	 * Serializes the mgram and stores it with its tracking id, sequence, size, expiration,
	 * timestamp and JMSMessageID; returns what addMessage reports, or false if handlePSEException
	 * returns.
	 */
	public boolean addMessageTx(	IMgram message,	long tracking, long sequence, 
									Date timestamp, String JMSMessageID ) 
		throws EDatabaseException, IOException
	{
		if(DEBUG) debug("addMessageTx starting; trk= " + tracking + " seq= " + sequence);

		checkUpdateLock();

		Date exp = null;

		// An expiration date is only set for messages whose isTTE is true; otherwise null is
		// stored.
		if (message.isTTE())
		{
			exp = new Date(message.getTTE());
		}
		
		// The tracked size is the size recorded in the database, whatever the length of the
		// serialized bytes.
		int msgSize = message.getBrokerHandle().getTrackedSize();
		
		ByteBufferOutputStream t = null;
	
		// do we need to synchronize on the mgram?? do we really need to
		// keep the message locked for all that time? 

		synchronized (message)
		{
			int serializedSize = msgSize;

			// When the tracked size is set, the buffer is sized from serializedLength; otherwise
			// the tracked size is passed as the initial size.
			if( message.getBrokerHandle().isTrackedSizeSet())
			{
				serializedSize = message.serializedLength();
			}	
			
			try
			{
				t = new ByteBufferOutputStream(serializedSize);
				MgramSerializer.getMgramSerializer().serialize( t, message, false );
			}
			catch( IOException e )
			{
				// The exception is rethrown after printing, so nothing is written to the database
				// for this message.
				e.printStackTrace();
				throw e;			
			} 
		
			// Logs when the bytes written exceed the size the buffer was created with.
			if( DEBUG1 && serializedSize < t.size() )
			{
				debug("message.serializedLength()= " + msgSize + " ; written to Db " + t.size() );
			}
		}

		boolean added = false;
		
		try
		{
			added = getRootMessages().addMessage( tracking, sequence, msgSize, exp,
													timestamp, JMSMessageID, t.getBuffer() );						
		}
		catch (com.zenvenix.ObjectStoreException ose)
		{
			m_dbCtx.handlePSEException(ose);
		}
		
		return added;
	}

	/**
	 * Adds one client's undelivered record for a message, creating the client's collection on
	 * first use and linking the record to the stored message.
	 */
	public boolean addUndelMsgTx(
		long cid,
		long tracking, long seqno, boolean redelivered, Date exp, Date timestamp, int size, boolean fromRemoteBroker, boolean persistent, Collection undelSubjectIds )
	throws EDatabaseException
    {
    	boolean result = false;
    	if(DEBUG) debug("addUndelMsgTx starting; trk= " + tracking + " seq= " + seqno);

		checkUpdateLock();

		try
		{
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(cid);

			// A new collection is added to the clients root immediately so later lookups by client
			// id find it.
			if( cmsgs == null )
			{
				cmsgs = new PSEClientUndelMsgs2(m_dbCtx.getDatabase(), cid);

			 	OSTreeSet	clientStreams = getRootClients();
			 	clientStreams.add(cmsgs);
			}

			// getMessage receives the tracking id with the sequence, size, expiration and
			// timestamp; the record then uses the size the stored message reports.
			IPSEMessage msg = getRootMessages().getMessage(tracking, seqno, size, exp, timestamp);
		
			int msize = msg.getMessageSize();			

			if( DEBUG1 )
			{
				// The caller's size and the stored size may differ; only the stored size is
				// written to the record.
				if( msize != size ) debug("addUndelMsgTx; sizeparam= " + size + " realSize= " + msize);
			}
		
			result = cmsgs.addUndel(tracking, seqno, msize, redelivered, exp, fromRemoteBroker, persistent, undelSubjectIds, msg);
		}
		catch( com.zenvenix.ObjectStoreException ose )
		{
			m_dbCtx.handlePSEException(ose);
		}
		return result;
    }

	//This is basically an ack for a subject.
	//return true if the subject had been the last subject for this message for this client.
	public boolean delUndelMsgSubjectCidTx(long client_id, long tracking, short subject_tracking) throws EDatabaseException
    {
		// Example: subject ids {3, 5}; acking 3 stores {5} and returns false, then acking 5
		// empties the set and returns true without writing it back; the undelivered record itself
		// is never deleted here.
		if(DEBUG) debug("delUndelMsgSubjectCidTx, client_id is " + client_id + " tracking is " +  tracking + " subject_tracking is " + subject_tracking);
		
		boolean removed = false;

		checkUpdateLock();

		try
		{
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);

			// An unknown client or missing record returns false, the same answer as when other
			// subjects remain.
			if( cmsgs == null )
			{
				return false;
			}
			
			IPSEUndelMsg undel = cmsgs.getUndelMsg(tracking);
			
			if( undel == null )
			{
				return false;
			}
			
			Collection undelSIds = undel.getUndelSubjectIds();
			// A record without subject ids has nothing left to wait for, so any subject ack
			// reports it as the last one.
			if(undelSIds==null)
			{
				return true;
			}
			
			undelSIds.remove(new Short(subject_tracking));
			if(undelSIds.isEmpty())
			{
				return true;
			}
			
			// The reduced set is written back through the setter so the stored record reflects the
			// removal.
			undel.setUndelSubjectIds(undelSIds);
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}

		if(DEBUG) debug("delUndelMsgSubjectCidTx, client_id is " + client_id + " tracking is " + tracking + " subject_tracking is " + subject_tracking + " removed= " + removed);

		return false;
	}

	/**
	 * Maps subject-level keys to message ids for a client's redelivered records up to
	 * highestIndoubt; a record that is not redelivered or has no subject ids adds nothing.
	 */
	public LongHashTable retrieveSubjectAckMappingsTx(long client_id, long highestIndoubt) throws EDatabaseException
	{
		if (DEBUG) debug("getAllUndelMessageIDs starting");	
		
		LongHashTable trackingNums = new LongHashTable();

		checkUpdateLock();

		try
		{
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
			
			if( cmsgs == null )
			{
				return trackingNums;
			}
			
			Iterator cmsgIt = cmsgs.getUndelIterator();

			while( cmsgIt.hasNext() )
			{
				IPSEUndelMsg msg = (IPSEUndelMsg) cmsgIt.next();

				// Records come in ascending id order, so the first id above highestIndoubt ends
				// the walk.
				if( msg.getMessageId() > highestIndoubt )
				{
					break;
				}
				
				long mid = msg.getMessageId();
				
				boolean redel = msg.getRedelivery();
					
				if(!redel)
				{
					continue;
				}
				
				HashSet sids = msg.getUndelSubjectIds();

				if( sids == null || sids.isEmpty() )
				{
					continue;
				}

				// The key is the message id plus the subject id; e.g. message 1000 with subjects
				// {2, 7} adds keys 1002 and 1007, both mapping to 1000.
				for( Iterator i = sids.iterator(); i.hasNext(); )
				{
					// maybe this can be optimized later if we have 2 dimensional keys
					trackingNums.put(mid+((Short) i.next()).shortValue(), new Long(mid) );
				}
			}
		}
		catch( com.zenvenix.ObjectStoreException e)
		{
			m_dbCtx.handlePSEException(e);
		}
			
		if (DEBUG) debug("getAllUndelMessageIDs returning; count= " + trackingNums.size());
		
		return trackingNums;
	}
	
	/**
	 * Deletes one client's undelivered record for one message and returns 1 or 0;
	 * delUndelMsgsForPSEMessage calls this once per recipient.
	 */
	public int delUndelMsgCidTrkTx(    long client_id,   long tracking) throws EDatabaseException
    {
		if(DEBUG) debug("delUndelMsgCidTrkTx, client_id is " + client_id + " tracking is " +  tracking);

		int delcount = 0;

		checkUpdateLock();
		
		try
		{
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
			
			if( cmsgs == null )
			{
				return 0;
			}
			
			if( cmsgs.deleteUndel(tracking))
			{
				delcount = 1;
			}
			
			// Removing the last record also removes and destroys the client's collection.
			if(cmsgs.getUndelCount() == 0 )
			{
				OSTreeSet allClients = getRootClients();
				allClients.remove(cmsgs);
				com.zenvenix.ObjectStore.destroy(cmsgs);
			}
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}
		
		if(DEBUG) debug("delUndelMsgCidTrkTx, client_id is " + client_id + " tracking is " +  tracking + " delcount= " + delcount);
		
		return delcount;
    }	

	/**
	 * Restores up to count of a client's undelivered records from a position, with bodies when
	 * asked, under the read context; the result is null when the client has no collection.
	 */
	public List restoreMsgs( 
		IQueryCancelCheck cancel,	
		long client_id,		
		MsgRestorePos pos, 
		int count, 
		boolean returnMsgBodies,
		int maxBodySize) throws EDatabaseException, InterruptedIOException, InterruptedException
	{
		if (DEBUG) debug("restoreMsgs called: Client " + client_id 
				+ " tracking= " +  pos.getMessageId() + " seq= " +  pos.getSeqno() 
						+ " count= " + count );

		List c = null;
		
		acquireLock(m_opCtxRead, true);
		
		try
		{
			// beginDbWork is paired with endDbWork in finally, so the cancel tracker sees the end
			// even when the query is cancelled or fails.
			cancel.beginDbWork();
		
			// A cancel request seen before any database work aborts with InterruptedException;
			// restoreMsgsInternal keeps checking per record.
			if( cancel.cancelQuery())
			{
				if(checkDebugFlags(64))
				{
					debug("restoreMsgs (IQueryCancelCheck); query cancelled; throwing InterruptedException "
							 + Thread.currentThread().getName());
				}

				throw new InterruptedException();
			}
		
	    	c = restoreMsgsInternal(cancel, client_id, pos.getMessageId(), pos.getSeqno(), count, returnMsgBodies, maxBodySize);
		}
		finally
		{
			cancel.endDbWork();
			releaseLock(m_opCtxRead);
		}

		int ct = 0;

		if( c != null )
		{
			ct = c.size();
		}
			
		if( DEBUG ) debug("restoreMsgs returning: Client " + client_id + " countReturned= " + ct);
		
		return c;
	}

	/**
	 * Same flow as restoreMsgs but restores from separate local and remote positions, optionally
	 * only the remote ones; the result is null when the client has no collection.
	 */
	public List restoreMsgsForSMODurable( 	
		IQueryCancelCheck cancel,	
		long client_id,
		boolean doRemoteOnly,		
		MsgRestorePos localPos,
		MsgRestorePos remotePos,
		int count, 
		boolean returnMsgBodies,		
 		int maxBodySize)
							throws EDatabaseException, InterruptedIOException, InterruptedException
	{
		if (DEBUG) debug("restoreMsgsForSMODurable called: Client " + client_id +
			" doRemoteOnly: " + doRemoteOnly + 
			" remoteTracking= " +  remotePos.getMessageId() + 
			" remoteSeq= " +  remotePos.getSeqno() +
			" localTracking= " +  localPos.getMessageId() + 
			" localSeq= " +  localPos.getSeqno() +
			" count= " + count );

		acquireLock(m_opCtxRead, true);
		
		List c = null;

		try
		{
			cancel.beginDbWork();

			if( cancel.cancelQuery())
			{
				if(checkDebugFlags(64))
				{
					debug("restoreMsgsForSMODurable (IQueryCancelCheck); querey canceled; throwing InterruptedException "
							 + Thread.currentThread().getName());
				}

				throw new InterruptedException();
			}
		
	    	c = restoreMsgsInternalForSMODurable(cancel, client_id,
									 doRemoteOnly,
										 localPos.getMessageId(), localPos.getSeqno(), 
										 remotePos.getMessageId(), remotePos.getSeqno(),  
									 count, returnMsgBodies, maxBodySize);

		}
		finally
		{
			cancel.endDbWork();
			releaseLock(m_opCtxRead);
		}
			
		int ct = 0;

		if( c != null )
		{
			ct = c.size();
		}
		
		if( DEBUG ) debug("restoreMsgsForSMODurable returning: Client " + client_id + " countReturned= " + ct);
	
		return c;
	}

	/**
	 * Looks up the collection by a Long client id in the primary index of the clients root; null
	 * means the client has no undelivered records.
	 */
	private IPSEClientUndelMsgs getClientUndelMsgs(long cid)
	{
		Long key = new Long(cid);
		return (IPSEClientUndelMsgs)getRootClients().getFromPrimaryIndex(key);	   
	}

	/**
	 * Roots are fetched by name on every call rather than cached in fields.
	 */
	private OSTreeSet getRootClients()
	{
		return (OSTreeSet) m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("ClientUndelMsgs"));
	}

	private IPSEMessages getRootMessages()
	{
		return (IPSEMessages) m_dbCtx.getDatabase().getRoot( m_pseDb.rootName("Messages"));
	}

	private IPSECounters getRootCounters()
	{
		return (IPSECounters) m_dbCtx.getDatabase().getRoot(	m_pseDb.rootName("Counters"));
	}

	/** returns the IPSEUndelMsg object for the client cid, and the message messageId
	 *  returns null if there is no UndelMsg for that associaiton
	 */
	private IPSEUndelMsg getUndel(long cid, long mid)
	{
		// get the client first
		IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(cid);
		
		if( cmsgs == null )
		{
			return null;
		}
		
		return cmsgs.getUndelMsg(mid);
	}
	
	/**
	 * Returns null when the client has no collection, so callers must check before iterating.
	 */
	private Iterator getUndelIterator(long cid, long mid)
	{
		Iterator it = null;
		
		IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(cid);

		if( cmsgs != null )
		{
			it = cmsgs.getUndelIterator(mid);
		}

		return it;
	}	

    /**
     * Walks a client's records from (tracking, seq) and wraps each in a DbUndelMsg, stopping after
     * count records; a count of 0 or less never matches the counter and returns all of them.
     */
    List restoreMsgsInternal(IQueryCancelCheck cancel, 
    						long client_id, 
    						long tracking,
    						long seq,
    						int count, 
							boolean returnMsgBodies, 
							int maxBodySize)
        throws EDatabaseException,InterruptedIOException,InterruptedException
    {
		if( DEBUG ) debug("call into restoreMsgs, client_id is" + client_id + " tracking= " + tracking);

		ArrayList result = new ArrayList();

        try
        {
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);

			// An unknown client yields null rather than an empty list, which restoreMsgs passes on
			// to its caller.
			if( cmsgs == null )
			{
				return null;
			}

			if (cancel.cancelQuery()) 
			{
				throw new InterruptedException();
			}

			Iterator it = m_restoreQueries.getRestoreIterator(cmsgs, tracking, seq, true);
			
			int i = 0;

			long lastMid = -1;
			long lastSeq = -1;
			int bodySize = 0;
			
	        while (it.hasNext())
       		{
				// Cancellation is checked before each record so a long restore can be interrupted
				// midway.
				if (cancel.cancelQuery()) 
				{
					throw new InterruptedException();
				}
	
				IPSEUndelMsg undel = (IPSEUndelMsg) it.next();

				long thisMid = undel.getMessageId();

				// Out-of-order ids are only logged, never rejected.
				if( DEBUG1 && i > 0 && thisMid < lastMid )
				{
					debug("*********** restoreMsgs: Out of order thisMid= " + thisMid +	 " lastMid= " + lastMid + 
							" thisSeq= " + undel.getSequenceNumber()  + " lastSeq= " + lastSeq +
							" restoreParms: tracking= " + tracking +  " seq= " + seq + " nonexpired= true " );
				}

				lastMid = thisMid;
				lastSeq = undel.getSequenceNumber();

				IPSEMessage msg = undel.getMessage();
				IMgram mg = null;
				

				// Bodies are loaded while the running total stays below maxBodySize; with a limit
				// of 1000 and sizes 400, 400, 300, 150 the first two load (800), the 300 does not
				// (1100), and the 150 still fits (950).
				if(returnMsgBodies && (bodySize + undel.getMessageSize() <  maxBodySize ))
				{
					mg = msg.getMgram();
					// A loaded body replaces the message reference; a record without a body keeps
					// the reference so the body can be fetched later through getMgram with an
					// IDbRef.
					msg = null;
					bodySize += undel.getMessageSize();
				}
				
				DbUndelMsg umsg = new DbUndelMsg(client_id, undel.getMessageId(), undel.getSequenceNumber(), undel.getMessageSize(), undel.getRedelivery(), undel.getExpiration(), undel.getFromRemoteBroker(), msg, undel.getUndelSubjectIds());

				umsg.setMgram(mg);

 				result.add( umsg );

				i++;

				if( i == count )
				{
					break;
				}
			}

			if (DEBUG) 
			{
				// The cast to RestoreIterator is only done for the skipped count in the debug log.
				int sk = ((MsgRestoreQueries.RestoreIterator) it).skipped;
				
				if(sk > 0 )
				{
					debug("restoreMsgsInternal: client_id is" + client_id + " tracking= " + tracking + " seq= " + seq + 
						"count= " + count + " it= " + it.getClass().getName() + " Returning " + i + " skipped " + sk);
				}
			}
		}	
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}

		return result;
    }

	/**
	 * Same body budget, count and cancel handling as restoreMsgsInternal, but the iterator merges
	 * the local and remote positions, or only the remote one when doRemoteOnly is set.
	 */
	List restoreMsgsInternalForSMODurable(IQueryCancelCheck cancel, long client_id, 
		boolean doRemoteOnly, 
		long localTracking, long localSeq,
		long remoteTracking, long remoteSeq,
		int count, 
		boolean returnMsgBodies, 
 		int maxBodySize)
        throws EDatabaseException,InterruptedIOException,InterruptedException
    {
		if (DEBUG) debug("call into restoreMsgs, client_id is" + client_id);

		ArrayList result = new ArrayList();

        try
        {
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);

			if( cmsgs == null )
			{
				// An unknown client yields null rather than an empty list.
				return null;
			}

			if (cancel.cancelQuery()) 
			{
				throw new InterruptedException();
			}

			Iterator it = m_restoreQueries.getRestoreIteratorForSMODurable(cmsgs, 
									doRemoteOnly,
										 localTracking, localSeq, 
										 remoteTracking, remoteSeq);
			int i = 0;

			long lastMid = -1;
			long lastSeq = -1;
			int bodySize = 0;
			
	        while (it.hasNext())
       		{
				if (cancel.cancelQuery()) 
				{
					throw new InterruptedException();
				}
			
				IPSEUndelMsg undel = (IPSEUndelMsg) it.next();

				long thisMid = undel.getMessageId();
				long thisSeq = undel.getSequenceNumber();
				
				if( DEBUG1 && i > 0 && thisMid < lastMid )
				{
					debug("*********** restoreMsgsforSMO: Out of order thisMid= " + thisMid +	 " lastMid= " + lastMid + 
							" thisSeq= " + thisSeq  + " lastSeq= " + lastSeq +
							" restoreParms: doRemoteOnly= " + doRemoteOnly +  		 " localtracking= " + localTracking + 
							" localseq= " + localSeq + " remotetracking= " + remoteTracking + " remoteseq= " + remoteSeq  );
				}
				
				lastMid = thisMid;
				lastSeq = thisSeq;
				
				IPSEMessage msg = undel.getMessage();
				IMgram mg = null;


				if(returnMsgBodies && (bodySize + undel.getMessageSize() <  maxBodySize ))
				{
					mg = msg.getMgram();
					msg = null;
					bodySize += undel.getMessageSize();
				}
				
				DbUndelMsg umsg = new DbUndelMsg(client_id, undel.getMessageId(), undel.getSequenceNumber(), undel.getMessageSize(), undel.getRedelivery(), undel.getExpiration(), undel.getFromRemoteBroker(), msg, undel.getUndelSubjectIds());

				umsg.setMgram(mg);

 				result.add( umsg );

				i++;

				if( i == count )
				{
					break;
				}
			}
		}	 
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}

		return result;
	}

	/**
	 * Reads a message body under the dirty-read context, then for a multi-subject message attaches
	 * a subject filter holding this client's still undelivered subject ids.
	 */
	public IMgram getOffloadedMgram(long tracking, long clientId)
		throws EDatabaseException, InterruptedIOException
	{
		if( DEBUG ) debug("getMgram: MessageId is: " + tracking  );

		IMgram m = null;
		
		acquireLock(m_opCtxDirtyRead);
	
		try
		{	
			m = getMgramInternal(tracking);
		}
		finally
		{
			releaseLock(m_opCtxDirtyRead);
		}

		if( m != null && m.hasSubject() && m.getSubject().isMultiSubject())
		{
			// need to get undelivered subjects to set Subjecttracked filter
			// in BrokerHandle
			HashSet undelSubjects = getUndeliveredSubjects(clientId, tracking);
			
			// No undelivered record for the client means no filter is added.
			if( undelSubjects != null )
			{
				m.getBrokerHandle().addSubjectFilter(clientId, new TrackedSubjectFilter(undelSubjects));
			}
		}
		
		if( DEBUG && m == null )
		{
			debug("getMgram: MessageId is: " + tracking  + " returning null");
		}
		
		return m;		
	}
	
	/**
	 * Returns the client's remaining subject ids for one message, or null when there is no record.
	 */
	private HashSet getUndeliveredSubjects(long clientId, long msgId) throws EDatabaseException
	{
		if( DEBUG ) debug("getUndeliveredSubjects starting cid= " + clientId + ", tracking= " + msgId);

		acquireLock(m_opCtxRead);

		try
		{
			IPSEUndelMsg msg = getUndel(clientId,msgId);
			
			if (msg == null)
			{
				return null;
			}
			
			return msg.getUndelSubjectIds();				
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
			return null;
		} 
		finally
		{
			releaseLock(m_opCtxRead);
		}
	}

	/**
	 * Reads one message body by id under the dirty-read context; null when the message is absent.
	 */
	public IMgram getMgram(long message_id)	
		throws EDatabaseException, InterruptedIOException
	{
		if( DEBUG ) debug("getMgram: MessageId is: " + message_id );

		IMgram m = null;
		
		acquireLock(m_opCtxDirtyRead);
	
		try
		{	
			m = getMgramInternal(message_id);
		}
		finally
		{
			releaseLock(m_opCtxDirtyRead);
		}
		
		if( DEBUG && m == null )
		{
			debug("getMgram: MessageId is: " + message_id  + " returning null");
		}
		
		return m;		
    }

	/**
	 * Same lookup as getMgram but inside the caller's update lock, without taking a context of its
	 * own.
	 */
	public IMgram getMgramTx(long message_id)	
		throws EDatabaseException, InterruptedIOException
	{
		if( DEBUG ) debug("getMgramTx: MessageId is: " + message_id );

		IMgram m = null;
		
		checkUpdateLock();
	
		m = getMgramInternal(message_id);
		
		return m;		
    }

	/**
	 * Shared lookup for the getMgram variants; the caller supplies the locking.
	 */
	private IMgram getMgramInternal(long message_id) throws EDatabaseException
	{
		IMgram m = null;

		try
		{
			
			IPSEMessage msg = getRootMessages().get(message_id);

			if( msg != null )
			{
				m = msg.getMgram();
			}
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}
		
		return m;
	}

	/**
	 * Loads the body behind a reference returned by the restore methods; only IPSEMessage
	 * references are accepted.
	 */
	public IMgram getMgram(	IQueryCancelCheck cancel, IDbRef ref) 
		throws EDatabaseException, InterruptedException, InterruptedIOException
	{
		IMgram mg = null;

		acquireLock(m_opCtxDirtyRead, true);

		long mid = -1;
		
		try
		{	// using a dirty read will avoid cursor overhead
			cancel.beginDbWork();
		
			if( cancel.cancelQuery())
			{
				if(checkDebugFlags(64))
				{
					debug("getMgram (IQueryCancelCheck, IdbRef); " + 
					  "query canceled; throwing InterruptedException " +
					   Thread.currentThread().getName());
				}
				
				throw new InterruptedException();
			}

			if (ref instanceof IPSEMessage)
			{
				IPSEMessage msg = (IPSEMessage) ref;
				
				mg = msg.getMgram();
			}
			else
			{
				// Any other reference type is an assertion failure; the finally block still ends
				// the db work and releases the lock.
				throw new EAssertFailure("getMgram (ref) -- unknown ref type "
					+ ref.getClass().getName());
			}
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			if (DEBUG1) ex.printStackTrace();

			m_dbCtx.handlePSEException(ex);
		}
		finally
		{
			cancel.endDbWork();
			releaseLock(m_opCtxDirtyRead);
		}
		
		if( DEBUG1 && mg == null )
		{
			debug("*****************getMgram (dbref): returning null");
		}
		
		return mg;		
    }

	/**
	 * Same as the reference form of getMgram, but inside the caller's update lock and without
	 * cancel checks.
	 */
	public IMgram getMgramTx(IDbRef ref) 
		throws EDatabaseException, InterruptedIOException
	{
		IMgram mg = null;
		checkUpdateLock();
	
		if (ref instanceof IPSEMessage)
		{
			IPSEMessage msg = (IPSEMessage) ref;

			if( DEBUG )
		    		debug("getMgramTx (ref) : MessageId is: " + msg.getMessageId() );
		
			try 
			{
				mg = msg.getMgram();
			}
			catch (com.zenvenix.ObjectStoreException ex)
			{
				m_dbCtx.handlePSEException(ex);	
			}				
		}
		else
		{
			throw new EAssertFailure("getMgramTx (ref) -- unknown ref type "
				 + ref.getClass().getName());
		}
		
		return mg;		
    }

	/**
	 * Sets the redelivery flag on one client's record inside the caller's update lock.
	 */
	public void updateRedeliveryTx(long message_id, long client_id, boolean redelivered) throws EDatabaseException
	{
		if( DEBUG ) debug("updateRedeliveryTx: Setting Redelivery_Flag for Client " + client_id + " MessageId is: " + message_id  );

		checkUpdateLock();

		int ct = updateRedeliveryInternal(message_id, client_id, redelivered );

		if( DEBUG ) debug("executed updateRedelivery, row count is: " + ct);
	}

	/**
	 * Returns 1 when the record existed and was updated, 0 for an unknown client or missing
	 * record.
	 */
	private int updateRedeliveryInternal(long message_id, long client_id, boolean redelivered) throws EDatabaseException
	{
		int result=0;

		try
		{
			IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);

			if( cmsgs == null )
			{
				return 0;
			}

			IPSEUndelMsg undel = cmsgs.getUndelMsg(message_id);

			if( undel != null )
			{
				undel.setRedelivery(redelivered);
				result = 1;
			}
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}
		
		return result;
	}

	/**
	 * expire a batch of undel messages
	 * @param strt the message id to start with (not necessarily a recipient)
	 * @param end the last message id that we should look at
	 * @param count the maximum number of messages to look at
	 * @param listener notified of each deleted undel message
	 */
	public long expireUndelBatchTx(long strt, long end, int count, IDbUndelMsgDeleteListener listener	) throws EDatabaseException
	{
		if( DEBUG ) debug("expireUndelBatchTx: strt= " + strt + "; end= " +  end + "; count= " + count);

		checkUpdateLock();
		
		long lastId = -1;

		try 
		{	
			// A negative strt is mapped to -1; unlike getAllMessageIDs no 1 is added, so strt
			// itself is examined; the returned value is the last id examined, or -1 if none.
			Iterator it = getRootMessages().getIterator((strt >= 0)? strt: -1);	

			int i = 0;
			int numDeleted = 0;

			while( it.hasNext() )
			{
				IPSEMessage msg = (IPSEMessage) it.next();

				long currentId = msg.getMessageId();

				// An end of -1 or less means no upper bound.
				if( end > -1 && currentId > end )
				{
					break;
				}

				// The clock is read for each message, and only expired messages that still have
				// recipients lose their undelivered records; the messages themselves stay.
				if( msg.isExpired(EpochClock.getTime() )&& msg.hasRecipients())
				{
					int deleted = delUndelMsgsForPSEMessage( msg, listener );
					numDeleted += deleted;
				}
				
				// count limits messages examined, expired or not; the caller can resume from the
				// returned id.
				lastId = currentId;

				i++;
				if( i == count )
				{
					break;
				}

			}

			if (DEBUG) 
			{
				debug("expireUndelBatchTx; MsgsProcessed= " + i +
				"; undelMsgsDeleted= " + numDeleted +	" lastIdProcessed= " + lastId);
			}
			
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		
		return lastId;
	}
	
	/**
	 * One cleaner pass: deletes undelivered records of expired messages, then destroys any
	 * examined message left without recipients; returns messages examined, the last id examined
	 * and a flag set to 1 when the pass must be aborted.
	 */
	public long[] expireAndCleanMsgsBatchTx(long strt, long end, int count, long maxsize,
									IDbUndelMsgDeleteListener undelListener,
									IDbMsgDeleteListener msgListener) throws EDatabaseException
	{
		if( DEBUG ) debug("expireAndCleanMsgsBatchTx: strt= " + strt + "; end= " +  end + "; count= " + count + " maxsize= " + maxsize);

		checkUpdateLock();
		
		long[] result = new long[3];

		long lastId = -1;

		int i = 0;
		
		boolean quit = false;

		try 
		{	
			// strt is passed to the index as given, with no mapping of negative values.
			Iterator it = getRootMessages().getIterator(strt);	

			int numUndelDeleted = 0;
			int numMsgDeleted = 0;
			long delSize = 0;

			while( it.hasNext() )
			{
				IPSEMessage msg = (IPSEMessage) it.next();

				long currentId = msg.getMessageId();

				if( end > -1 && currentId > end )
				{
					break;
				}

				if( msg.isExpired(EpochClock.getTime() )
					&& msg.hasRecipients())
				{
					int numRecips = msg.getRecipientCount();

					int deleted = delUndelMsgsForPSEMessage( msg, undelListener );
					numUndelDeleted += deleted;
				
					// A mismatch between deleted records and recipients is treated as possible
					// corruption: without recovery enabled it throws, with it enabled it logs, and
					// only when nothing was deleted are the recipients cleared so the message can
					// be removed below.
					if(deleted != numRecips )
					{
						// this indicates possible Db corruption.
						if (!SessionConfig.DBCLEANER_ASSERTION_RECOVERY)
						{
							throw new EAssertFailure("Msg " + currentId 
														+ " deleted != numRecips; numRecips= " + numRecips 
														+ " deleted= " + deleted);
						}
						else
						{
						 //let's try to recover
						 if (deleted > 0)
						 {
						 	SessionConfig.logMessage("expireAndCleanMsgsBatchTx: Msg " + currentId 
																+ " deleted != numRecips; numRecips= " + numRecips 																+ " deleted= " + deleted 
																+ " - attempting to recover (phase 1)", SessionConfig.WARNING);
							
						 }
						 else
						 {
							 SessionConfig.logMessage("expireAndCleanMsgsBatchTx: Msg " + currentId 
																+ " deleted != numRecips; numRecips= " + numRecips              	                                                            + " deleted= " + deleted 
                                             + " - attempting to recover (phase 2)", SessionConfig.WARNING);
							 msg.removeAllRecipients();
						     
						 }
						}		
					}
				}

				//now look for recipient-less msgs and delete them
				if (!msg.hasRecipients())
				{
					//removing the message from the indexes may fail; if it does,
					//stop this cleaning pass.
					boolean removed=false;
					 try
					 {
					 //this will also look through the jmsid index as well as the oid index
					 getRootMessages().removingMsg(msg);
					 removed=true;
					 }catch (Exception ex)
					 {
				
					 if (DEBUG1)
					 {
						debug("Exception removing Message from JMSMessageId index; id= " +
									currentId + " jmsId= " + msg.getJMSMessageId());
						ex.printStackTrace();
					 }
					 // A failure here ends the pass after this message and sets result[2] so the
					 // caller stops cleaning.
					 quit=true;
					 }
						
				if (removed)
				{ 
					int msize = msg.getMessageSize();
					it.remove();
					if (msgListener != null)
						msgListener.onMsgDelete(currentId,msize); //IDs off the index...
					com.zenvenix.ObjectStore.destroy(msg);				
					numMsgDeleted++;					
					delSize += msize;					
					
				}	
				}
				
				lastId = currentId;
				
				i++;
				// The size limit is checked after each message, so a pass can go over maxsize by
				// one message; with maxsize 1000 and deleted sizes 600 and 500 the pass stops at
				// 1100.
				if( delSize > maxsize ||
				    i == count || quit)
				{
					break;
				}
			}

			if (DEBUG) 
			{
				debug("expireAndCleanMsgsBatchTx; MsgsProcessed= " + i +
				"; undelMsgsDeleted= " + numUndelDeleted +       		      
				"; MsgsDeleted= " + numMsgDeleted +
				"; delSize= " + delSize + "; lastIdProcessed= " + lastId);
			}
			
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		
		result[0] = i;
		result[1] = lastId;
		if(quit)
			result[2] = 1; //to indicate cleaning should be aborted.
		
		return result;
	}

	/**
	 * Destroys stored messages that have no recipients in id order from strt up to end, examining
	 * at most count messages, and returns the last id examined or -1.
	 */
	public long cleanMsgsBatchTx(long strt, long end, int count, IDbMsgDeleteListener listener) throws EDatabaseException
	{
		if( DEBUG ) debug("cleanMsgsBatchTx: strt= " + strt + "; end= " +  end + "; count= " + count);

		checkUpdateLock();

		long lastId = -1;

		try 
		{	
			Iterator it = getRootMessages().getIterator(strt);	

			int i = 0;
			int numDeleted = 0;

			while( it.hasNext() )
			{
				IPSEMessage msg = (IPSEMessage) it.next();

				long currentId = msg.getMessageId();

				if( end > -1 && currentId > end )
				{
					break;
				}

				// Unlike expireAndCleanMsgsBatchTx, expiry is ignored and a removal failure is not
				// caught here; the listener is called without a null check, so it must be
				// supplied.
				if( !msg.hasRecipients())
				{
					int size = msg.getMessageSize();
					
					getRootMessages().removingMsg(msg);
					it.remove();
					
					listener.onMsgDelete(currentId,size); //IDs off the index...
					com.zenvenix.ObjectStore.destroy(msg);					
									
					numDeleted++;					
				}
				
				lastId = currentId;
				
				i++;
				if( i == count )
				{
					break;
				}
			}

			if (DEBUG) 
			{
				debug("cleanMsgsBatchTx; MsgsProcessed= " + i +
				"; MsgsDeleted= " + numDeleted +
				" lastIdProcessed= " + lastId);
			}
			
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		
		return lastId;
	}

	/**
	 * Returns the stored size of one message, or 0 when it is absent.
	 */
	public int getMessageSizeTx(long tracking) throws EDatabaseException
	{
		if( DEBUG ) debug("getMessageSizeTx: id= " + tracking);

		checkUpdateLock();

		int size = 0;
		try 
		{	
			IPSEMessage msg = getRootMessages().get(tracking);

			if( msg != null )
			{
				size = msg.getMessageSize();
			}
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		
		if( DEBUG ) debug("getMessageSizeTx returning: id= " + tracking + " size= " + size);
		
		return size;	
	}
	
	/**
	 * Deletion is delegated to deleteIfNoRecips, whose answer is returned; false also results if
	 * handlePSEException returns.
	 */
	public boolean delMessageTx(long tracking) throws EDatabaseException
	{
		if( DEBUG ) debug("delMessageTx: id= " + tracking);

		checkUpdateLock();

		boolean deleted = false;

		try 
		{	
			deleted = getRootMessages().deleteIfNoRecips(tracking);

			if( deleted && DEBUG )
			{
				debug("delMessageTx; deleted message: id= " + tracking);
			}
		} 
		catch( com.zenvenix.ObjectStoreException e) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		
		return deleted;
	}

	/**
	 * Returns the ids from minTracking to maxTracking of messages that are expired and still have
	 * recipients, with no limit on how many are scanned.
	 */
	public Vector getUndelExpIdsBatch(long minTracking,long maxTracking)throws EDatabaseException
	{
		Vector result = new Vector(5, 10);

		acquireLock(m_opCtxRead);

		try
		{
			if( DEBUG ) debug("call into getUndelExpIdsBatch, mintracking is" + minTracking +
								" maxTracking " + maxTracking);

			Iterator it = getRootMessages().getIterator(minTracking);

			while( it.hasNext() )
			{
				IPSEMessage msg = (IPSEMessage) it.next();
				
				long currentId = msg.getMessageId();
				
				if( currentId > maxTracking )
				{
					return result;
				}

				if( msg.isExpired(EpochClock.getTime() ) && msg.hasRecipients())
				{
					result.addElement(new Long( currentId ));
				}
			}
		}
		catch( com.zenvenix.ObjectStoreException e ) 
		{
			m_dbCtx.handlePSEException(e);
		} 
		finally
		{
			releaseLock(m_opCtxRead);
		}
		
		return result;
	}

	/**
	 * For each expired message with recipients in the id range, adds one delivery record per
	 * recipient under the message id; subject ids, fromRemote and persistent are not filled in
	 * here.
	 */
	public BrokerDatabase.MessageIDClientDeliveryInfo getUndelExpCIdsBatch(long minTracking,long maxTracking)throws EDatabaseException
	{
		if( DEBUG ) debug("call into getUndelExpCIdsBatch, mintracking is" + minTracking +
				" maxTracking " + maxTracking);
			
			BrokerDatabase.MessageIDClientDeliveryInfo cdiResult = new BrokerDatabase.MessageIDClientDeliveryInfo();

			acquireLock(m_opCtxRead);

			try
			{
				Iterator it = getRootMessages().getIterator(minTracking);
				
				while( it.hasNext() )
				{
					IPSEMessage msg = (IPSEMessage) it.next();
				
					long currentId = msg.getMessageId();

					if( currentId > maxTracking )
					{
						return cdiResult;
					}

					if( msg.isExpired(EpochClock.getTime() ) && msg.hasRecipients())
					{

						Iterator itr = msg.getRecipients();
	

						while( itr.hasNext() )
						{
							Long cidL = (Long)itr.next();
							long cid = cidL.longValue();
				
							IPSEUndelMsg undelmsg = getUndel( cid, currentId);
								
							BrokerDatabase.ClientDeliveryInfo info = new BrokerDatabase.ClientDeliveryInfo();

							info.cid =  cid;
							info.messageid = currentId;
							info.seqno = undelmsg.getSequenceNumber();
							info.redelivered = undelmsg.getRedelivery();
							info.size = undelmsg.getMessageSize();
							info.expiration = undelmsg.getExpiration();			
							info.timestamp = undelmsg.getTimestamp();			
						
							cdiResult.addAssociation(new Long(currentId), info);
						}
					}
				}
			}
			catch( com.zenvenix.ObjectStoreException e ) 
			{
				m_dbCtx.handlePSEException(e);
			} 
			finally
			{
				releaseLock(m_opCtxRead);
			}

			return cdiResult;
	}

	/**
	 * Returns the ids of all clients with undelivered records, or null, not an empty vector, when
	 * there are none.
	 */
	public Vector getAllUndelClients() throws EDatabaseException
	{
		if( DEBUG )
		{
			debug("entering getAllUndelClients");
		}

		Vector allUndelClients = null;

		acquireLock(m_opCtxRead);

		try
		{
			OSTreeSet allClients = getRootClients();

			if(allClients.size() > 0)
			{
				Iterator clientIt = allClients.iterator();
				allUndelClients = new Vector(allClients.size());

				while( clientIt.hasNext() )
				{
					IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs) clientIt.next();
					allUndelClients.add( new Long(cmsgs.getClientId()));
				}
			}
		}
		catch(com.zenvenix.ObjectStoreException  ose )
		{
			m_dbCtx.handlePSEException(ose);
		}
		finally
		{
			releaseLock(m_opCtxRead);
		
		}
		if( DEBUG )
		{
			debug("returning from getAllUndelClients");
		}
		
		return allUndelClients;
	}
	
	/**
	 * deletes the undelivered messages associated with a IPSEMessage, and
	 * notifies a listener.
	 * @return a count of the number of undelivered messages deleted
	 */
	private int delUndelMsgsForPSEMessage( IPSEMessage msg, IDbUndelMsgDeleteListener undelListener) throws EDatabaseException
	{
		int numDeleted = 0;

		try
		{
			if(msg.hasRecipients())
			{
				long cids[] = msg.getRecipsArray();
				
				for( int i = 0; i < cids.length; i++)
				{
					int deleted =  delUndelMsgCidTrkTx(cids[i], msg.getMessageId());
				
					// The listener is told only about records that were actually deleted, each
					// with the message's stored size.
					if(deleted > 0 && undelListener != null)
					{
						undelListener.onUndelMsgDelete(cids[i], msg.getMessageId(), msg.getMessageSize());
					}

					numDeleted += deleted;
				}
			}
		}
		catch( com.zenvenix.ObjectStoreException ex )
		{
			m_dbCtx.handlePSEException(ex);
		}
		
		return numDeleted;
	}

	/**
	 * Reports whether a message with this tracking id is stored, inside the caller's update lock.
	 */
	public boolean mgamExistsTx(long tracking)
		throws EDatabaseException, java.io.IOException
	{
		if(DEBUG) debug("mgamExistsTx " + tracking + " starting;");

		boolean exists = false;

		checkUpdateLock();

		try
		{
			exists = getRootMessages().messageExists(tracking);				
		}
		catch (com.zenvenix.ObjectStoreException ex)
		{
			m_dbCtx.handlePSEException(ex);
		}

		return exists;
	}

	/**
	 * Collects delivery details of persistent undelivered records for messages from lotracking to
	 * hitracking, stopping once an estimated size reaches maxSize.
	 */
	public List  getSyncUndelMessagesTx(long lotracking, long hitracking, int fixedSize,
		int maxSize)
		throws EDatabaseException, InterruptedIOException
	{
		if(DEBUG) debug("getUndelMessagesTx starting; lotracking= " + lotracking + ", hitracking= " + hitracking + ", fixedSize= " + fixedSize +
			", maxSize= " + maxSize);

		checkUpdateLock();

		ArrayList al = new ArrayList();
		BrokerDatabase.MessageIDClientDeliveryInfo cdiResult = new BrokerDatabase.MessageIDClientDeliveryInfo();
		int size = 0;
		
		try
		{
			Iterator it = getRootMessages().getIterator(lotracking);
			
			// The size is checked only between messages, so one message with many recipients can
			// pass maxSize; e.g. fixedSize 50, maxSize 120 and three persistent recipients bring
			// it to 150 before the loop stops.
			while( it.hasNext() && size < maxSize )
			{
				IPSEMessage msg = (IPSEMessage) it.next();
				
				long currentId = msg.getMessageId();
				
				if( currentId > hitracking )
				{
					break;
				}
				
				if( msg.hasRecipients())
				{
					
					Iterator itr = msg.getRecipients();
					
					
					while( itr.hasNext() )
					{
						Long cidL = (Long)itr.next();
						long cid = cidL.longValue();
						
						IPSEUndelMsg undelmsg = getUndel( cid, currentId);
						
						// Non-persistent records are skipped and add nothing to the size estimate.
						if( !undelmsg.getPersistent())
						{
							continue;
						}
						
						BrokerDatabase.ClientDeliveryInfo info = new BrokerDatabase.ClientDeliveryInfo();
						
						info.cid =  cid;
						info.messageid = currentId;
						info.seqno = undelmsg.getSequenceNumber();
						info.redelivered = undelmsg.getRedelivery();
						info.size = undelmsg.getMessageSize();
						info.expiration = undelmsg.getExpiration();			
						info.timestamp = undelmsg.getTimestamp();
						info.fromRemote = undelmsg.getFromRemoteBroker();
						info.persistent = undelmsg.getPersistent();				
						info.undelSubjectIds = undelmsg.getUndelSubjectIds();
						
						// Each record costs fixedSize plus 2 per subject id; e.g. fixedSize 50
						// with 3 subject ids adds 56.
						size+=fixedSize;
						if(info.undelSubjectIds!=null)
						{
							size+=(info.undelSubjectIds.size()*2);
						}
						
						al.add(info);
					}
				}
			}
		}
		catch (com.zenvenix.ObjectStoreException ex)
		{
			m_dbCtx.handlePSEException(ex);
		}

		return 	al;
	}

	/**
	 * deletes all undelMsgs -- to be used with EXTREME CAUTION!!!
	 * only under control of DB Cleaner
	 * @param maxTxnSize the number of changes per commit (number of undel messages
	 *	deleted before a commit is performed)
	 * @return the number of UndelMsgs deleted since the last commit
	 */
	public int delAllUndelMsgs(int maxTxnSize) throws EDatabaseException
	{	
		// Counts changes made since the last commit; the returned value is this count, so a
		// nonzero result means work the caller still has to commit.
		int uncommitedRecords = 0;
		
		if(	DEBUG1) debug("delAllUndelMsgs starting");
		
		checkUpdateLock();

		try
		{	
			// first have to clean recipient lists from IMsgEntity messages,
			// then delete meta data.
			Iterator iter = getRootMessages().getIterator();

			while( iter.hasNext())
			{
				IPSEMessage msg = (IPSEMessage) iter.next();
				// Recipient lists are cleared first, committing whenever maxTxnSize changes pile
				// up; e.g. with 500 and messages adding 300 then 250, the commit comes after the
				// second.
				uncommitedRecords += msg.removeAllRecipients();

				if( uncommitedRecords >= maxTxnSize )
				{
					commit();
					uncommitedRecords = 0;
				}
			}

			if( uncommitedRecords > 0 )
			{
				commit();
				uncommitedRecords = 0;
			}

			OSTreeSet allClients = getRootClients();

			Iterator it = allClients.iterator();

			while( it.hasNext() )
			{
				IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs) it.next();
			
				if(	DEBUG) debug("delAllUndelMsgs cid= " + cmsgs.getClientId()  + " count = " +
                        cmsgs.getUndelCount() + " size= " + cmsgs.getTotalSize() );
				
				// Client records are deleted in chunks bounded by maxTxnSize, and an emptied
				// collection is dropped through the iterator before it is destroyed.
				uncommitedRecords += cmsgs.deleteUndelAllNoCleanup(maxTxnSize);

				if(cmsgs.getUndelCount() == 0 )
				{
					it.remove();
					com.zenvenix.ObjectStore.destroy(cmsgs);
					
				}

				// Returns before finishing once the limit is reached without committing; the
				// caller is expected to commit and call again, which repeats the first phase over
				// the already cleared recipient lists.
				if( uncommitedRecords >= maxTxnSize )
				{
					return uncommitedRecords;
				}
			}
		}
		catch(com.zenvenix.ObjectStoreException  ose )
		{
			m_dbCtx.handlePSEException(ose);
		}

		if( DEBUG1 )
		{
			debug("delAllUndelMsgs completed; deleted " + uncommitedRecords);
		}

		return uncommitedRecords;
	}
    
    /**
     * Trims a client's records through deleteUndelLE and returns the count and size removed:
     * totals before minus totals after.
     */
    public BrokerDatabase.SavedMsgStats trimUndelMsgsCidTx(long client_id, long messageId, int batchSize)
        throws EDatabaseException 
    {
        if( DEBUG ) debug("delUndelMsgsCidTx starting; cid= " + client_id);
        
        BrokerDatabase.SavedMsgStats stats = new BrokerDatabase.SavedMsgStats();
        
        checkUpdateLock();

        try
        {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);

            if( cmsgs == null )
            {
                stats.count = 0;
                stats.size = 0;
                return stats;
            }

            stats.count = cmsgs.getUndelCount();
            stats.size =cmsgs.getTotalSize();
    
            cmsgs.deleteUndelLE( messageId, batchSize);
       
            // If the trim emptied the collection it is destroyed, the lookup below returns null,
            // and the full before totals are returned as removed.
            if(cmsgs.getUndelCount() == 0 )
            {
                OSTreeSet allClients = getRootClients();
                allClients.remove(cmsgs);
                com.zenvenix.ObjectStore.destroy(cmsgs);
            }      

            cmsgs = getClientUndelMsgs(client_id);
            if( cmsgs == null)
            {
                return stats;
            }
            
            // Example: 10 records and 5000 bytes before, 4 and 2000 after, returns 6 and 3000.
            stats.count -= cmsgs.getUndelCount();
            stats.size -=cmsgs.getTotalSize();
        }
        catch(com.zenvenix.ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        
        return stats;
    }
    
    /**
     * Searches a client's records for the largest message id whose timestamp is at or before
     * datetime, treating timestamps as growing with id; -1 means no client or nothing to trim.
     */
    public long determineMaxMessageIdForTrimOpTx(long cid, long datetime) throws EDatabaseException
    {
		long maxMessageId = -1;
		long minMessageId = -1 ;
		long trimDate = datetime;
		long maxMessageDate = trimDate;
		long minMessageDate = trimDate;
		
		
        if( DEBUG ) debug("determineMaxMessageIdForTrimOp starting; cid= " + cid + " datetime = " + trimDate );
        checkUpdateLock();

		try
		{
			IPSEClientUndelMsgs undelmsgs = getClientUndelMsgs(cid);

			if( undelmsgs == null )
			{
				return -1;
			}	   

			maxMessageId = undelmsgs.getMaxMessageId();
			// first check the highest here - we assume this defines the upper bounds (not always true)

			IPSEUndelMsg msg = undelmsgs.getUndelMsg(maxMessageId);

			if (msg != null)
			{
				if(DEBUG) debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp checking max message for user\n"+
				   		"msg.id =  " + msg.getMessageId() +         				
						"\nmsg.timestamp = " + msg.getTimestamp().getTime());


				maxMessageDate = msg.getTimestamp().getTime();
				// If even the highest record is not after the trim time, the whole collection can
				// be trimmed and its maximum id is returned.
				if(maxMessageDate <= trimDate)
				{
					return maxMessageId;
				}
			}



			// first check the lowest here. if it is less than, or equal to, the trim time,
			// then we return that - all msgs get trimmed.

			// TODO - optimize this by keeping track of lowest MesageId/TimeStamp in client Entry.
			// we shouldn't have to go through the entire iterator every time in order to find if there is an item that is above or below the given time...

			Iterator lowermsgs = undelmsgs.getUndelIterator();

			if (lowermsgs.hasNext())
			{
				IPSEUndelMsg lowest = (IPSEUndelMsg) lowermsgs.next();

				if(lowest != null )
				{
					if(DEBUG) debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp checking low message for user\n"+
							"msg.id =  " + lowest.getMessageId() +         				
							"\nmsg.timestamp = " + lowest.getTimestamp().getTime());

					// If the lowest record is already after the trim time nothing qualifies, so -1
					// is returned.
					if(lowest.getTimestamp().getTime() > trimDate)
					{
						// no trimming
						return -1;
					}
					minMessageId = lowest.getMessageId();
					minMessageDate = lowest.getTimestamp().getTime();
				}
			}



			// Binary search over ids: the first record from getUndelIterator(test) is taken as the
			// nearest record at or after the midpoint, and the bounds move toward it.
			while (minMessageId < maxMessageId)
			{
				long testMessageId = (maxMessageId+minMessageId)/2;

				if(DEBUG) debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp \n"+
				"maxMessageId  =  " + maxMessageId +
				"\nminMessageId = " + minMessageId +
				"\ntestMessageId = " + testMessageId);

				Iterator testmsgs = undelmsgs.getUndelIterator(testMessageId);					
				
				if( testmsgs.hasNext())
				{
					IPSEUndelMsg testUndel = (IPSEUndelMsg) testmsgs.next();

					if (testUndel == null)
					{
						if(DEBUG) debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp testMsg IS NULL");
						break;
					}

					if(DEBUG) debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp \n"+
						"testMsg =  " + testUndel.getMessageId() +
						"\ntestMsg time = " + testUndel.getTimestamp().getTime()
					);

					// Landing on the lower bound means no record lies strictly between the bounds,
					// so the lower bound is the answer.
					if (testUndel.getMessageId()==minMessageId)
					{
						if(DEBUG) debug(" testMsg id = minMessageId, setting maxMessageId to that and ending search");
						maxMessageId = minMessageId;
						break;
					}

					// Landing on the upper bound also ends the search, returning one below it, a
					// value that need not be a stored id.
					if (testUndel.getMessageId()==maxMessageId)
					{
						if(DEBUG) debug(" testMsg id = maxMessageId, ending search");
						maxMessageId--;
						break;
					}

					//if msg is before trimDate, we go above it
					if(testUndel.getTimestamp().getTime() <= trimDate){
							if(DEBUG) debug( " "+testUndel.getTimestamp().getTime() + " is before ||== "+trimDate+" raising minid ");
							minMessageId = testUndel.getMessageId();
							minMessageDate = testUndel.getTimestamp().getTime();
					}
					// otherwise the msg is after trimDate, so lower maxMessageId to it
					else
					{
							if(DEBUG) debug( " "+testUndel.getTimestamp().getTime() + " is after " + trimDate+" lowering maxid ");
							maxMessageId = testUndel.getMessageId();
							maxMessageDate = testUndel.getTimestamp().getTime();
							
					}

				}
			}
			
			// A record at or after the final bound whose timestamp equals the trim time exactly is
			// included by returning its id.
			Iterator maxcheckmsgs = undelmsgs.getUndelIterator(maxMessageId);					
			
			if (maxcheckmsgs.hasNext())
			{
				IPSEUndelMsg maxcheck =(IPSEUndelMsg) maxcheckmsgs.next();

				if(maxcheck != null && DEBUG)
				{
					debug("maxcheck for user\n"+
				   		"msg.id =  " + maxcheck.getMessageId() +         				
						"\nmsg.timestamp = " + maxcheck.getTimestamp().getTime() + 
							   "\ntrim = " + trimDate);
				}
				if(maxcheck.getTimestamp().getTime() == trimDate)
				{
					maxMessageId = maxcheck.getMessageId();
					return maxMessageId;
				}								
			}
		}
		catch(com.zenvenix.ObjectStoreException ose)
		{
			m_dbCtx.handlePSEException(ose);
		}
		
		return maxMessageId;
	}

	// routes schema check output to the SessionConfig log
	private class Logger implements ILog
	{
		DebugObject m_obj;
		private Logger(DebugObject obj){m_obj = obj;}
		/**
		 * Routes each schema-check line to the SessionConfig log at the info level.
		 */
		public void logln(String s)
		{
			SessionConfig.logMessage(s,SessionConfig.getLevelInfo());
		}
	}
}

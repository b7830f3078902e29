/*
 * Listens on several network descriptors, accepts incoming links and groups them into
 * multi-connections by the id each link sends during its handshake. A daemon Acceptor thread polls
 * the listening Connections in turn. For each link that passes the handshake it does one of three
 * things: it adds the link to a pending accept-queue entry, hands it to a multi-connection already
 * given to the user, or opens a new queue entry within the backlog limit. Links that fit none of
 * these are closed. A user call to accept takes the oldest queue entry and builds an
 * IOMultiNetworkConnectionActive from its links. That object is recorded in acceptedConnections
 * until handleAcceptedConnectionClosed drops it. The acceptQueue monitor is where the user thread
 * and the Acceptor meet.
 */
package com.galletro.blackbird.io.evs;

import cern.colt.list.ObjectArrayList;

import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOFlushPendingException;
import com.galletro.blackbird.io.EIOInboundStreamOpenException;
import com.galletro.blackbird.io.EIOTimeoutException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionFlowBalancer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionPacketManager;
import com.galletro.blackbird.io.multi.IOMultiConnectionHandshaker;
import com.galletro.blackbird.sys.SysConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

final class IOMultiNetworkConnectionPassive extends IOObject
{
	//
	//	User parameters
	//
	private IIOConnectionEventHandler eventHandler;
	private IIOMultiConnectionPacketManager packetManager;
	private IIOMultiConnectionFlowBalancer flowBalancer;
	private IOMultiNetworkConnection.Parameters parameters;
	
	private Acceptor acceptor;
	/**
	 * Listening Connection objects, one per descriptor, in descriptor order; the Acceptor cycles
	 * through them round-robin.
	 */
	private LinkedList passiveConnections;
	/**
	 * Maps a multi-connection id to the IOMultiNetworkConnectionActive already returned by accept;
	 * guarded by its own monitor, always taken after acceptQueue when both are held.
	 */
	private HashMap acceptedConnections;
	private LinkedHashMap acceptQueue; // multi-connection id is key, ObjectArrayList of accepted connections is value
	
	//
	//	Flags
	//
	private boolean userThreaded;
	/**
	 * True only while a user thread is blocked in acceptInternal; lets a zero backlog still admit
	 * one entry for that waiting thread.
	 */
	private boolean flgWaitingForAccept;
	/**
	 * Set once by closeInternal; after that accept throws EIOConnectionClosedException and a
	 * second close does nothing.
	 */
	private boolean flgClosed;
	
	/**
	 * networkConnectionParameters may be null; otherwise it is indexed in step with descriptors,
	 * so it needs at least as many elements. On any EIOException every listener created so far is
	 * closed and the exception is rethrown.
	 */
	IOMultiNetworkConnectionPassive(String descriptors[], boolean flgUserThreaded,
		IONetworkConnection.Parameters networkConnectionParameters[], IIOPacketSerializer packetSerializer,
		IIONetworkConnectionPingPacketManager networkConnectionPingPacketManager,
		IIOConnectionEventHandler eventHandler,
		IIOMultiConnectionPacketManager packetManager, IIOMultiConnectionFlowBalancer flowBalancer,
		IOMultiNetworkConnection.Parameters parameters) throws EIOException
	{
		// Must run first, because it creates passiveConnections and the acceptor used below.
		init(true, flgUserThreaded, eventHandler, packetManager, flowBalancer, parameters);
		try
		{
			trace.outln("Creating passive connections to listen for incoming connections...", 4);
			for(int i = 0; i < descriptors.length; i++)
				passiveConnections.add(new Connection(descriptors[i], flgUserThreaded, null,
					packetSerializer, networkConnectionPingPacketManager,
					(networkConnectionParameters != null ? networkConnectionParameters[i] : null)));
			trace.outln("Starting acceptor...", 4);
			// Returns only once the Acceptor thread has set its running flag, so links can be
			// accepted as soon as construction completes.
			acceptor.start();
			trace.outln("Creation complete.", 4);
		}
		catch(EIOException e)
		{
			trace.outln("Creation error [" + e.getMessage() + "]...", 1);
			// Only the listeners built before the failure are in the list, so only those get
			// closed.
			for(Iterator iter = passiveConnections.iterator(); iter.hasNext();)
			{
				Connection c = (Connection)iter.next();
				try
				{
					c.close(null);
				}
				catch(Exception ee)
				{
					trace.outln("Error in closing underlying passive connection ["
						+ c.descriptor
						+ "] during cleanup after creation failure [" + ee.getMessage() + "]", 2);
				}
			}
			throw e;
		}
	}

	/**
	 * The constructor passes true for flgThreaded, which makes accept, close and isClosed lock
	 * acceptQueue.
	 */
	private final void init(boolean flgThreaded, boolean flgUserThreaded,
		IIOConnectionEventHandler eventHandler,
		IIOMultiConnectionPacketManager packetManager, IIOMultiConnectionFlowBalancer flowBalancer,
		IOMultiNetworkConnection.Parameters parameters) throws EIOException
	{
		threaded = flgThreaded;
		
		this.userThreaded = flgUserThreaded;
		this.parameters = parameters;
		this.eventHandler = eventHandler;
		this.packetManager = packetManager;
		this.flowBalancer = flowBalancer;
		
		flgClosed = false;
		passiveConnections = new LinkedList();
		acceptedConnections = new HashMap();
		acceptQueue = new LinkedHashMap();
		
		acceptor = new Acceptor();
		
		trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.multi.trace");
	}
	
	/**
	 * Wraps one IIOConnection. A passive instance listens on a descriptor and has a null id; an
	 * active instance is produced by accept and carries the multi-connection id from the
	 * handshake.
	 */
	private final class Connection
	{
		/**
		 * Waits up to timeout ms for one incoming link and runs the synchronous handshake on it.
		 * On any failure the link is closed and the EIOException is rethrown, so the caller never
		 * receives a half-open link.
		 */
		final Connection accept(int timeout) throws EIOException
		{
			if(trace.debug)
				trace.debugln("Accepting connection through " + this);
			
			IIOConnection ioConn = null;
			try
			{
				ioConn = ioConnection.accept(timeout);
				
				if(trace.debug)
					trace.debugln("Accepted connection. Starting hanshake...");

				IOMultiConnectionHandshaker.HandshakeCompletionData status
					= IOMultiConnectionHandshaker.doSynchronousHandshake(ioConn, null,
						parameters.getHandshakeTimeout(), null, packetManager);
						
				if(trace.debug)
					trace.debugln("Handshake completion status " + status);

				// A non-null status means the handshake failed; a non-EIOException cause is
				// wrapped so callers only see EIOException.
				if(status.status != null)
				{
					if(status.status instanceof EIOException)
						throw (EIOException)status.status;
					else
						throw new EIOException(status.status);
				}

				// notify the handler that the connection is up (event 301)
				if(eventHandler != null)
					eventHandler.handleEvent(301,
						new IOMultiNetworkConnectionEvents.ConnectionUpEventData(descriptor));
				
				// The counter grows only on success, so links accepted through listener "d" are
				// named "d:1", "d:2" and so on.
				Connection retval = new Connection(this.descriptor + ":" + ++this.counter, ioConn, status.requestData.id);
				
				trace.outln("Connection " + retval + " successfully accepted.", 4);
				return retval;
			}
			catch(EIOException e)
			{
				trace.outln("Acceptance of connection through " + this + " failed [" + e.getMessage() + "]", 4);
				
				if(ioConn != null)
				{
					try
					{
						ioConn.close();
					}
					catch(Exception ee)
					{
						trace.outln("Failed to close accepted connection after failed accept attempt ["
							+ ee.getMessage() + "]", 2);
					}
				}
				
				throw e;
			}
		}
		
		/**
		 * Event 302 is raised only for an active connection closed with a cause; passive listeners
		 * and closes with a null cause are silent.
		 */
		final void close(EIOException cause) throws EIOException
		{
			trace.outln("Closing connection " + this + "...", 4);
			// notify the handler that an active connection went down (event 302)
			if(active && cause != null && eventHandler != null)
				eventHandler.handleEvent(302,
					new IOMultiNetworkConnectionEvents.ConnectionDownEventData(descriptor, cause));
			ioConnection.close();
		}
		
		final String getId()
		{
			return id;
		}
		
		/**
		 * Builds an active connection around a link that has already been accepted and handshaken.
		 */
		private Connection(String descriptor, IIOConnection ioConnection, String id)
		{
			init(true, descriptor, ioConnection, id);
		}
		
		/**
		 * Builds a passive listener; the false passed to IONetworkConnection.create here is
		 * matched by init(false, ...), marking it passive.
		 */
		Connection(String descriptor, boolean flgUserThreaded, String id,
			IIOPacketSerializer packetSerializer,
			IIONetworkConnectionPingPacketManager networkConnectionPingPacketManager,
			IONetworkConnection.Parameters parameters) throws EIOException
		{
			init(false, descriptor, null, id);
			
			trace.outln("Creating connection " + this + "...", 4);
			
			this.ioConnection = IONetworkConnection.create(false, descriptor,
				flgUserThreaded, packetSerializer, networkConnectionPingPacketManager, parameters);
		}
		
		private final void init(boolean active, String descriptor, IIOConnection ioConnection, String id)
		{
			this.active = active;
			this.descriptor = descriptor;
			this.ioConnection = ioConnection;
			this.id = id;
		}
		
		final IIOConnection getUnderlyingConnection()
		{
			return ioConnection;
		}
		
		private boolean active;
		private IIOConnection ioConnection;
		private String id;
		private String descriptor;
		/**
		 * Per-listener count of successful accepts, used only to name accepted links.
		 */
		private int counter;

		final String getDescriptor()
		{
			return descriptor;
		}
		@Override
		public final String toString()
		{
			return "[" + (active ? "active" : "passive") + ", url=" + this.descriptor + ", id=" + this.id + "]";
		}
	}
	
	final private class Acceptor implements Runnable
	{
		Acceptor() throws EIOException
		{
		}

		/**
		 * Must be called while holding the acceptQueue monitor, or notify throws
		 * IllegalMonitorStateException. Because acceptQueue is a LinkedHashMap, the new id is
		 * placed after older pending ids.
		 */
		private void createNewAcceptQueueEntry(Connection newAcceptedConnection)
		{
			// create entry
			ObjectArrayList newQueueEntry = new ObjectArrayList();
			// add accepted connection
			newQueueEntry.add(newAcceptedConnection);
			// add entry to accept queue
			acceptQueue.put(newAcceptedConnection.getId(), newQueueEntry);
			// notify waiting user thread that new entry is available
			acceptQueue.notify();
		}
		
		/**
		 * Takes acceptQueue, then acceptedConnections. acceptInternal uses the same order and
		 * handleAcceptedConnectionClosed takes only the second, so the two threads cannot deadlock
		 * on these locks.
		 */
		private void processAcceptedConnection(Connection newAcceptedConnection)
		{
			synchronized(acceptQueue)
			{
				// search for an entry in accept queue corresponding to connection
				ObjectArrayList acceptQueueEntry = (ObjectArrayList)acceptQueue.get(newAcceptedConnection.getId());

				if(acceptQueueEntry != null)
				{
					trace.outln("Found entry in accept queue for connection " + newAcceptedConnection + ". Adding connection to entry and notifying waiting user...", 4);
					
					acceptQueueEntry.add(newAcceptedConnection);
					acceptQueue.notify(); // wake up user thread, if waiting on accept
				}
				else
				{
					trace.outln("No entry in accept queue for connection " + newAcceptedConnection, 4);
					
					// there is no accept queue entry corresponding to this
					// connection. either it belongs to a new multi-connection,
					// or to a multi-connection that was already accepted by the
					// user, in which case it is added to that multi-connection.
					synchronized(acceptedConnections)
					{
						IOMultiNetworkConnectionActive acceptedMultiConnection
							= (IOMultiNetworkConnectionActive)acceptedConnections.get(newAcceptedConnection.getId());
						
						if(acceptedMultiConnection == null)
						{
							// no multi-connection exists for this id. create a new entry in
							// the accept queue if there is space for it.
							int maxBacklog = parameters.getMaxAcceptBacklog();
							
							// no space in accept queue when it is full. space is still available
							// if queue is empty and a user thread is waiting for an accept.
							if(acceptQueue.size() >= maxBacklog && !(maxBacklog == 0 && acceptQueue.size() == 0 && flgWaitingForAccept))
							{
								trace.outln("No entry in accepted connections for connection "
									+ newAcceptedConnection + ". No space in multi-conn accept queue [maxBacklog="
									+ maxBacklog + ", queueSize=" + acceptQueue.size() + ", userWait="
									+ flgWaitingForAccept + "]. Rejecting connection.", 4);

								// reject new connection
								try
								{
									newAcceptedConnection.close(new EIOException("No space in multi-connection accept queue"));
								}
								catch(Exception ee)
								{
									trace.outln("Failed to close accepted connection after rejecting due to full accept queue ["
										+ ee.getMessage() + "]", 2);
								}
							}
							else
							{
								// either there is space in accept queue
								// (queue size < maxBacklog) or there is
								// a user thread waiting for an accept and
								// the accept queue is empty with a
								// maxBacklog of zero.
								trace.outln("No entry in accepted connections for connection "
									+ newAcceptedConnection + ". Creating new entry in accept queue and notifying waiting user...", 4);
								
								createNewAcceptQueueEntry(newAcceptedConnection);
							}
						}
						else
						{
							// an existing multi-connection corresponding to this connection was found.
							// add this new connection to the existing multi-connection
							trace.outln("Found multi-connection " + acceptedMultiConnection + " for connection " + newAcceptedConnection + " found. Adding connection to multi-connection...", 4);
							
							try
							{
								// A link for an id already given to the user goes straight into
								// that multi-connection and never enters the accept queue.
								acceptedMultiConnection.add(newAcceptedConnection.getDescriptor(),
									newAcceptedConnection.getUnderlyingConnection());
							}
							catch(EIOException e)
							{
								// since we cannot add this connection to an existing multi-connection,
								// close it.
								trace.outln("Failed to add accepted connection " + newAcceptedConnection
									+ " to multi-connection " + acceptedMultiConnection + " - [" + e.getMessage() + "]. Closing connection.", 4);
								
								try
								{
									newAcceptedConnection.close(new EIOException("Failed to add accepted connection to "
										+ "existing multi-connection [" + e.getMessage() + "]"));
								}
								catch(Exception ee)
								{
									trace.outln("Failed to close accepted connection after failed attempt to add to existing multi-connection ["
										+ ee.getMessage() + "]", 2);
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Does nothing if a thread already exists. Otherwise it blocks, ignoring interrupts, until
		 * run reports it is running.
		 */
		final void start()
		{
			if(thread == null)
			{
				thread = new Thread(this, "Acceptor");
				thread.setDaemon(true);
				thread.start();
				synchronized(this)
				{
					while(!flgRunning)
					{
						try
						{
							wait();
						}
						catch(InterruptedException e)
						{
						}
					}
				}
			}
		}
		
		/**
		 * The thread only sees the cleared flag between accept attempts, so the join can last
		 * through one 100 ms accept plus any handshake in progress. Interrupts are swallowed so
		 * the join always completes.
		 */
		final void stop()
		{
			if(thread != null)
			{
				flgRunning = false;
				while(true)
				{
					try
					{
						thread.join();
					}
					catch(InterruptedException e)
					{
						continue;
					}
					break;
				}
				thread = null;
			}
		}
		
		/**
		 * Sets flgRunning under this object's monitor before notifying, which releases the thread
		 * waiting in start.
		 */
		public final void run()
		{
			synchronized(this)
			{
				flgRunning = true;
				notify();
			}
			Iterator iter = passiveConnections.iterator();

			// poll the passive connections in turn
			while(flgRunning)
			{
				// When the iterator runs out it is restarted, so polling wraps around the
				// listeners indefinitely.
				if(!iter.hasNext())
					iter = IOMultiNetworkConnectionPassive.this.passiveConnections.iterator();
				Connection c = (Connection)iter.next();
				
				Connection newAcceptedConnection = null;
				try
				{
					// The short timeout keeps the loop checking flgRunning; timeouts and failed
					// handshakes are skipped by the catch below.
					newAcceptedConnection = c.accept(100);
				}
				catch(EIOException e)
				{
					continue;
				}
				
				processAcceptedConnection(newAcceptedConnection);
			}
		}

		private volatile boolean flgRunning;
		private Thread thread;
	}
	
	/**
	 * After removal, a later link with this id no longer joins the old multi-connection; it opens
	 * a fresh accept-queue entry instead.
	 */
	final void handleAcceptedConnectionClosed(String id)
	{
		trace.outln("Active connection [" + id + "] closed. Removing from accepted connection set");
		synchronized(acceptedConnections)
		{
			acceptedConnections.remove(id);
		}
	}

	/**
	 * The acceptQueue lock is required by the wait in acceptInternal; wait releases it, so the
	 * Acceptor can enqueue while the user thread waits.
	 */
	final IOMultiNetworkConnectionActive accept(final int timeout) throws
		EIOConnectionClosedException, EIOTimeoutException, EIOException
	{
		if(threaded)
		{
			synchronized(acceptQueue)
			{
				return acceptInternal(timeout);
			}
		}
		else
			return acceptInternal(timeout);
	}

	/**
	 * Waits at most once. If the queue is still empty on waking, it reports a timeout rather than
	 * waiting again.
	 */
	private IOMultiNetworkConnectionActive acceptInternal(final int timeout) throws
		EIOConnectionClosedException, EIOTimeoutException, EIOException
	{
		if(!flgClosed)
		{
			IOMultiNetworkConnectionActive retval = null;

			trace.outln("Accepting multi-connection with timeout=" + timeout + "ms...", 3);
				
			if(acceptQueue.size() == 0) // no entries to pick up
			{
				try
				{
					trace.outln("Accept queue empty. Waiting...", 4);
					
					flgWaitingForAccept = true;
					// Waits at most timeout ms. With a timeout of 0 it waits until notified. A
					// wakeup after close is reported as closed, and one with the queue still
					// empty as a timeout.
					acceptQueue.wait(timeout);
					flgWaitingForAccept = false;
					
					if(flgClosed)
						throw new EIOConnectionClosedException();
					
					if(acceptQueue.size() == 0)
					{
						trace.outln("Accept timed out.", 3);
						throw new EIOTimeoutException("timed out during accept");
					}
				}
				catch(InterruptedException e)
				{
					throw new EIOException(e);
				}
			}
			
			trace.outln("Accept queue not empty. Retriving entry at head...", 4);
			
			// retrive, and remove, an entry from the head of accept queue
			Iterator i = acceptQueue.entrySet().iterator();
			// LinkedHashMap iterates in insertion order, so this is the oldest pending
			// multi-connection id.
			Map.Entry entry = (Map.Entry)i.next();
			String id = (String)entry.getKey();
			ObjectArrayList acceptQueueEntry = (ObjectArrayList)acceptQueue.remove(id);

			trace.outln("Preparing multi-connection [id=" + id + "]...", 4);

			// Colt's elements() returns the backing array, which may be longer than the list, so
			// only the first size() slots are read.
			Object connections[] = acceptQueueEntry.elements();
			int numConns = acceptQueueEntry.size();
			IIOConnection ioConnections[] = new IIOConnection[numConns];
			String urls[] = new String[numConns];
			
			for(int j = 0; j < numConns; j++)
			{
				trace.outln("\tAdding connection" + (Connection)connections[j] + " to multi-connection...", 4);

				Connection conn = (Connection)connections[j];
				ioConnections[j] = conn.getUnderlyingConnection();
				urls[j] = conn.getDescriptor();
			}
			
			retval = new IOMultiNetworkConnectionActive(this, threaded, urls, ioConnections, id, eventHandler,
				packetManager, flowBalancer, parameters);
			
			trace.outln("Adding prepared multi-connection " + retval + " to accepted connection set...", 4);
			
			// Once registered, later links carrying this id are added to retval by the Acceptor
			// instead of being queued.
			synchronized(acceptedConnections)
			{
				acceptedConnections.put(id, retval);
			}

			trace.outln("Successfully accepted multi-connection " + retval, 3);
			
			return retval;
		}
		else
			throw new EIOConnectionClosedException();
	}

	/**
	 * Stops the Acceptor first so no link can be queued while closing. If closeInternal throws,
	 * the Acceptor is restarted and the exception propagates. notifyAll wakes any thread blocked
	 * in accept, which then sees flgClosed and throws.
	 */
	final void close() throws EIOInboundStreamOpenException, EIOFlushPendingException, EIOException
	{
		trace.outln("Stopping acceptor...", 4);
		acceptor.stop();
		try
		{
			if(threaded)
			{
				synchronized(acceptQueue)
				{
					closeInternal();
					acceptQueue.notifyAll();
				}
			}
			else
				closeInternal();
		}
		catch(EIOException e)
		{
			acceptor.start();
			throw e;
		}
	}
	
	/**
	 * Closes the listeners, then every link still waiting in the queue that was never handed to
	 * the user. Multi-connections in acceptedConnections are left open.
	 */
	private final void closeInternal() throws EIOInboundStreamOpenException, EIOFlushPendingException, EIOException
	{
		if(!flgClosed)
		{
			trace.outln("Closing...", 4);

			// close passive connections
			
			trace.outln("Closing passive connections...", 4);
			
			for(Iterator iter = passiveConnections.iterator(); iter.hasNext();)
			{
				Connection c = (Connection)iter.next();
				try
				{
					c.close(null);
				}
				catch(Exception e)
				{
					trace.outln("Failed to close individual connection " + c + " during close", 2);
				}
			}
			
			trace.outln("Closing orphaned accepted connections...", 4);

			for(Iterator i = acceptQueue.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry)i.next();
				ObjectArrayList acceptQueueEntry = (ObjectArrayList)entry.getValue();
				Object connections[] = acceptQueueEntry.elements();
				int numConns = acceptQueueEntry.size();
				for(int j = 0; j < numConns; j++)
				{
					Connection conn = (Connection)connections[j];
					try
					{
						conn.close(null);
					}
					catch(EIOException e)
					{
						trace.outln("Failed to close orphan network connection " + conn + " during close", 2);
					}
				}
			}
			// Clearing the queue and then setting flgClosed makes a second call do nothing.
			acceptQueue.clear();
			flgClosed = true;
			
			trace.outln("Close complete.", 4);
		}
	}

	final boolean isClosed() throws EIOException
	{
		if(threaded)
		{
			synchronized(acceptQueue)
			{
				return isClosedInternal();
			}
		}
		else
			return isClosedInternal();
	}
	
	private final boolean isClosedInternal() throws EIOException
	{
		return flgClosed;
	}
}

package progress.message.broker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * A flow control manager in charge of knowing about topics or queues that have
 * become full and about topics or queues that may have become non-full again.
 */
public class FlowControlManager extends DebugObject {
	/**
	 * Creates an empty manager with no blocked destinations.
	 */
	FlowControlManager() {
		super(DebugState.GLOBAL_DEBUG_ON ? "FlowControlManager" : null);
		if (DEBUG) {
			debug("Initializing");
		}
		// Entries are created by addFlowControlListener and removed once their listener list
		// becomes empty.
		m_destinationTable = new Hashtable<String, BlockedClientList>();
	}

	/*
	 * Destination is available to accept some amount of space. This indicates
	 * that one or more pending delivery of some amount of data may complete.
	 */
	void onSpaceAvailable(String localDestination, long size) {
		// A plain space notice does not target a route and does not reuse leftover space stored by
		// earlier notices.
		onSpaceAvailable(localDestination, null, size, false);
	}

	/**
	 * Check to see if the routingQ still maybe full for some publisher
	 * 
	 * @param  route String
	 * 
	 * @return      boolean
	 */
	public boolean existBlockedClients(String route) {
		// Only the routing queue entry is consulted, and a null route never matches.
		if (route == null) {
			return false;
		}
		String localDestination = ROUTING_QUEUE_ADDR;
		BlockedClientList blockedClients = m_destinationTable
			.get(localDestination);
		Vector listenerList = null;
		if (blockedClients != null) {
			BlockedClient bc = null;
			synchronized (blockedClients) {
				listenerList = blockedClients.m_listenerList;
				for (int ii = 0; ii < listenerList.size(); ii++) {
					bc = (BlockedClient) listenerList.elementAt(ii);
					if (bc.m_blockedRoutes != null) {
						for (int jj = 0; jj < bc.m_blockedRoutes.length; jj++) {
							if (
								(bc.m_blockedRoutes[jj] != null)
								&& (route.equals(bc.m_blockedRoutes[jj]))) {
								return true;
							}
						}
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Destination is available to accept some amount of space.  This indicates
	 * that one or more pending delivery of some amount of data may complete.
	 */
	@SuppressWarnings("unchecked")
    private void onSpaceAvailable(
		String localDestination,
		String route,
		long size,
		boolean canceledResume) {
		/*
		 * If there is a queue listening to this destination then notify one
		 * until it is full.
		 */
		long availablesize = size;
		if (DEBUG) {
			debug(
				"Notified " + availablesize + " available on "
					+ localDestination);
		}
		BlockedClientList blockedClients =
			m_destinationTable.get(localDestination);
		Vector listenerList = null;
		int numProcessed = 0;
		int numResumed = 0;
		if (blockedClients != null) {
			synchronized (blockedClients) {
				listenerList = blockedClients.m_listenerList;
				Iterator iter = listenerList.iterator();
				// Leftover space is added back only when a handed-out resume is returned; -1 means
				// none was stored. Example: clients of 300 and 500 wait and 600 arrives. The first
				// is resumed, the second stops the pass, and 300 is stored. A later cancel of 200
				// makes 500, which resumes the second.
				if (canceledResume && route == null) {
					long prevAvailableSize = blockedClients.m_availableSize;
					if (prevAvailableSize != -1) {
						availablesize += prevAvailableSize;
						if (DEBUG) {
							debug(
								"Added previous available size "
									+ prevAvailableSize
									+ ", new available size is "
									+ availablesize);
						}
					}
				}
				if (DEBUG) {
					debug("Listener list contains " + listenerList.size() + " elements.");
				}
				// Clients are served in the order they were added.
				while (iter.hasNext() && availablesize > 0) {
					BlockedClient bc = (BlockedClient) iter.next();
					boolean resumed = false;
					// A route notice clears every slot naming this route. Clients without blocked
					// routes are skipped, and a client stays queued while any of its other routes
					// is still blocked.
					if (route != null) {
						if (bc.m_blockedRoutes == null) {
							continue;
						}
						else {
							boolean hasMoreBlocked = false;
							for (int ii = 0; ii < bc.m_blockedRoutes.length; ii++) {
								if (bc.m_blockedRoutes[ii] != null) {
									if (route.equals(bc.m_blockedRoutes[ii])) {
										bc.m_blockedRoutes[ii] = null;
									}
									else {
										hasMoreBlocked = true;
									}
								}
							}
							if (hasMoreBlocked) {
								continue;
							}
						}
					}
					long sz = bc.m_size;
					// A route resume carries size 0 and never consumes space, so every client
					// freed from all routes is resumed.
					if (route != null || sz <= availablesize) {
						int resumedSize;
						if (route == null) {
							resumedSize = bc.m_size;
						} else {
							resumedSize = 0;
						}
						if (DEBUG) {
							debug(
								"Resuming "
									+ bc.m_listener
									+ " size= "
									+ resumedSize);
						}
						resumed =
							bc.m_listener.onQueueResume(
								bc.m_key,
								localDestination,
								resumedSize);
						// A refused resume consumes no space, but the client is still removed
						// below.
						if (resumed) {
							if (route == null) {
								availablesize -= sz;
							}
							++numResumed;
						}
					}
					else if (bc.m_listener.isConnected()) {
						// A connected client too large for the space ends the pass, so smaller
						// clients behind it cannot overtake it. A disconnected one falls through
						// and is dropped.
						break;
					}
					/*
					 * The client is removed right after the resume attempt
					 * (or when it is no longer connected).
					 */
					iter.remove();
					++numProcessed;
				}
				// Route notices leave the stored leftover space untouched.
				if (route == null) {
					blockedClients.m_availableSize = availablesize;
				}
				if (DEBUG) {
					debug(
						"Resumed "
							+ numResumed
							+ " clients; available= "
							+ availablesize
							+ " numProcessed= "
							+ numProcessed);
				}
			}
		} else if (DEBUG) {
			debug("Listener list did not exist. No blocked clients to try to resume");
		}
		// Finally, remove the entry in the local destination table if the list
		// for a particular destination queue is empty.
		blockedClients = null;
		// The table lock is taken only after the list lock is released. The entry is looked up
		// again because it may have been refilled or replaced meanwhile.
		if (numProcessed > 0) {
			synchronized (m_destinationTable) {
				blockedClients =
					m_destinationTable.get(localDestination);
				if (blockedClients != null) {
					listenerList = blockedClients.m_listenerList;
					if (listenerList.isEmpty()) {
						m_destinationTable.remove(localDestination);
					}
				}
			}
		}
	}

	/**
	 * A resume that was handed to a client but not completed gives its size
	 * back to the destination so that other blocked clients may be resumed.
	 */
	void queueResumeCancelled(String destination, int size) {
		// Nothing was reserved, so there is nothing to hand back.
		if (size == 0) {
			return;
		}
		long sz = size;
		onSpaceAvailable(destination, null, sz, true);
	}

	/**
	 * Remote node availabale notice ...
	 */
	public void onRemoteNodeAvailable(String route) {
		String localDestination = ROUTING_QUEUE_ADDR;
		if (DEBUG) {
			debug("Notified remote node " + route + " available");
		}
		// A size of 1 only satisfies the loop's positive-space test; route resumes never subtract
		// it.
		onSpaceAvailable(localDestination, route, 1, false);
	}

	/**
	 * Register as a listener to a given locally hosted destination that becomes
	 * full.
	 */
	@SuppressWarnings("unchecked")
    public void addFlowControlListener(
		FlowControlListener l,
		String localDestination,
		Object key,
		int size,
		String[] blockedRoutes) {
		Vector listenerList;
		BlockedClientList blockedClients;
		/*
		 * Start with the destination table in case there is a need to create a
		 * new entry.
		 */
		synchronized (m_destinationTable) {
			blockedClients =
				m_destinationTable.get(localDestination);
			// A new entry starts at -1, meaning no leftover space is recorded yet.
			if (blockedClients == null) {
				// Locate the vector reference to use as the listener list.
				listenerList = new Vector();
				blockedClients = new BlockedClientList(listenerList, -1);
				if (DEBUG) {
					debug("Creating new listener list for " + localDestination);
				}
				m_destinationTable.put(localDestination, blockedClients);
			} else {
				listenerList = blockedClients.m_listenerList;
			}
			// The table lock is still held while the client is added, so cleanup cannot remove the
			// new, still-empty entry first.
			synchronized (blockedClients) {
				if (DEBUG) {
					debug(
						"Adding request to "
							+ listenerList
							+ " of size "
							+ size
							+ " for "
							+ l
							+ "...");
				}
				listenerList.addElement(
					new BlockedClient(l, size, key, blockedRoutes));
				if (DEBUG) {
					debug(
						"Done. Added to listenerList "
							+ localDestination
							+ " contains "
							+ listenerList.size());
				}
			}
		}
	}

	/**
	 * Un-register as a listener to a given locally hosted destination that was
	 * previously known to be full.
	 */
	void removeFlowControlListener(
		FlowControlListener l,
		String destination,
		Object key) {
		Vector listenerList;
		BlockedClientList blockedClients;
		/*
		 * Start with the destination table in case there is an entry to remove.
		 */
		synchronized (m_destinationTable) {
			blockedClients =
				m_destinationTable.get(destination);
			if (blockedClients == null) {
				// Not registered under the original destination; the listener
				// may have been registered on the routing queue instead.
				destination = ROUTING_QUEUE_ADDR;
				blockedClients = 
					m_destinationTable.get(destination);
			}
		}
		if (blockedClients != null) {
			synchronized (blockedClients) {
				// Locate the vector reference to use as the listener list.
				listenerList = blockedClients.m_listenerList;
				for (int i = 0; i < listenerList.size(); i++) {
					BlockedClient bc =
						(BlockedClient) listenerList.elementAt(i);
					// Clients are matched by listener identity and key equality, and only the
					// first match is removed.
					if (bc.m_listener == l && bc.m_key.equals(key)) {
						if (DEBUG) {
							debug("Removing " + bc.m_size + " for " + l);
						}
						listenerList.removeElementAt(i);
						break;
					}
				}
			}
			// Finally, remove the entry in the local destination table if the
			// list for a particular destination queue is empty. The table is
			// looked up again because another thread may have changed it.
			synchronized (m_destinationTable) {
				blockedClients =
					m_destinationTable.get(destination);
				if (blockedClients != null) {
					listenerList = blockedClients.m_listenerList;
					if (listenerList.isEmpty()) {
						m_destinationTable.remove(destination);
					}
				}
			}
		}
	}

	/**
	 * Check if destination's consumers(queues) have a flow waiting
	 */
	public boolean isDestinationGloballyBlocked(String localDestination) {
		if (DEBUG) {
			debug(
				"Checking if destination "
					+ localDestination
					+ " is blocked on the FCM... if it is get in line.");
		}
		Vector listenerList;
		// This is read without the table lock. Any waiting client counts as blocking the
		// destination.
		BlockedClientList blockedClients =
			m_destinationTable.get(localDestination);
		if (blockedClients == null) {
			return (false);
		}
		// Locate the vector reference to use as the listener list.
		listenerList = blockedClients.m_listenerList;
		// The destination is blocked if some clients are waiting on it.
		if (!listenerList.isEmpty()) {
			return (true);
		}
		return (false);
	}

	/**
	 * A wrapper for the listener structure to be put into a queue..
	 */
	private final static class BlockedClient {
		BlockedClient(
			FlowControlListener l,
			int size,
			Object key,
			String[] blockedRoutes) {
			m_listener = l;
			m_size = size;
			m_key = key;
			m_blockedRoutes = blockedRoutes;
		}

		FlowControlListener m_listener = null;
		int m_size;
		Object m_key;
		String[] m_blockedRoutes; //these are routes that are full and not
		// receiving
		public String toString() {
			return (
				"(" + m_listener + "," + m_size + "," + m_key + ")");
		}
	}

	/**
	 * Waiting clients of one destination plus the leftover space from the last general space
	 * notice.
	 */
	private final static class BlockedClientList {
		BlockedClientList(Vector listenerList, int availableSize) {
			m_listenerList = listenerList;
			m_availableSize = availableSize;
		}
		Vector m_listenerList = null;
		long m_availableSize;
	}

	// When a destination is full, it is added to the destination table.
	private Hashtable<String, BlockedClientList> m_destinationTable = null;
	// Default address string for remote destination.
	final static String ROUTING_QUEUE_ADDR = "$Q.SonicMQ.routingQueue";

	void onQueueDelete(String localDestination) {
		/*
		 * If there is a queue listening to this destination then resume all so
		 * that things can continue to operate.
		 */
		if (DEBUG) {
			debug(
				"onQueueDelete: Destination "
					+ localDestination
					+ " was deleted. Resume all blocked clients.");
		}
		Vector listenerList;
		BlockedClientList blockedClients =
			m_destinationTable.get(localDestination);
		if (blockedClients != null) {
			synchronized (blockedClients) {
				// Locate the vector reference to use as the listener list.
				listenerList = blockedClients.m_listenerList;
				// Resume blocked clients if the listener list is non-empty.
				if (DEBUG) {
					debug(
						"onQueueDelete: about to resume"
							+ listenerList.size()
							+ " elements for destination "
							+ localDestination);
				}
				// Every waiting client is resumed with its full size and removed, whether or not
				// it accepts, so none stays waiting on a deleted destination.
				while (!listenerList.isEmpty()) {
					BlockedClient bc =
						(BlockedClient) listenerList.firstElement();
					if (DEBUG) {
						debug("Resuming " + bc.m_listener);
					}
					bc.m_listener.onQueueResume(
						bc.m_key,
						localDestination,
						bc.m_size);
					listenerList.removeElementAt(0);
				}
			}
		}
		// Finally, remove the entry in the local destination table if the list
		// for a particular destination queue is empty. The table is looked up
		// again because another thread may have changed it.
		blockedClients = null;
		synchronized (m_destinationTable) {
			blockedClients =
				m_destinationTable.get(localDestination);
			if (blockedClients != null) {
				listenerList = blockedClients.m_listenerList;
				if (listenerList.isEmpty()) {
					m_destinationTable.remove(localDestination);
				}
			}
		}
	}
}

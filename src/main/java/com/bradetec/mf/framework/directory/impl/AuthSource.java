package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.ConnectionException;
import com.bradetec.security.pass.mf.IEvent;
import com.bradetec.security.pass.mf.IEventDisconnected;
import com.bradetec.security.pass.mf.IEventGroupsAdded;
import com.bradetec.security.pass.mf.IEventGroupsDeleted;
import com.bradetec.security.pass.mf.IEventGroupsModified;
import com.bradetec.security.pass.mf.IEventUsersAdded;
import com.bradetec.security.pass.mf.IEventUsersDeleted;
import com.bradetec.security.pass.mf.IEventUsersModified;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.mf.IManagement;
import com.bradetec.security.pass.mf.INotificationListener;
import com.bradetec.security.pass.mf.InvalidConfigurationException;

import java.util.HashMap;

/**
 *	Object that connects to a single external authentication source
 * importing users and groups.
 * <p/>
 *	The public methods are not thread-safe.
 *
 */
final class AuthSource implements IDebuggingMasks {

	// =================== CONSTRUCTOR & INITIALIZATION ====================
	
	/**
	 *	Constructor.
	 */
	AuthSource(IManagement spi,
	           String policyContainerName,
	           HashMap connectionData,
	           ILogger logger)
	         throws Throwable {
		
		m_domainName = policyContainerName;
		m_managementInstance = spi;
		m_logger = logger;
		m_connectionParameters = connectionData;
	}



	// ====================  METHODS ====================

	/**
	 *	Establishes connection with authentication source.
	 *
	 *	@exception	Throwable	Thrown for anything thats prevents the connection
	 *							from being established e.g. wrong login name/password
	 *							or cannot reach source.
	 */
	void connect() throws Throwable {

		// Stays false when the first attempt fails with a plain ConnectionException. The Connector
		// then starts in reconnect mode instead of this method throwing.
		boolean alreadyConnected = false;

		// Connect to external source.
		try {
			m_logger.logDebugMessage(64, "Connecting to external source of " + m_domainName);
			m_managementInstance.connect(m_connectionParameters);
			// Connection to external authenticator succeeded.
			m_logger.logInformativeMessage("Connected to the authentication source of domain \""
			                               + m_domainName + "\"");
			
			
			m_logger.logDebugMessage(64, "Connected to external source of " + m_domainName);

			alreadyConnected = true;

		} catch (Throwable t) {

			m_logger.logDebugMessage(64, "SPI Error " + t.toString());

			// Check if this error is caused by invalid configuration:
			if (t instanceof InvalidConfigurationException
				||
				!(t instanceof ConnectionException))
			{
				// Invalid configuration, or any failure that is not a ConnectionException, is
				// reported and rethrown, and no Connector is started. Only a plain
				// ConnectionException is treated as temporary and left to the retry thread.
				printFailedToConnectMessage(m_domainName, t.getMessage());
				if (!(t instanceof ConnectionException)) {
					t.printStackTrace();
				}

				throw t;
			
			} else {
				// The failure is due to connection problem.
				printFailedToConnectMessage(m_domainName, t.getMessage() + " - retrying...");
			}

		}
		
		m_connector = new Connector(alreadyConnected, m_domainName, m_logger);
		// Whether or not the first attempt succeeded, the Connector thread starts. It idles while
		// connected and otherwise retries every TRY_AGAIN_INTERVAL until it is closed.
		m_connector.start();
	}


	private void printFailedToConnectMessage(String authSourceName, String error) {
		m_logger.logInformativeMessage("Failed to connect to the authentication source of domain \""
		                               + authSourceName + "\": " + error);
	}

	IPasswordUser[] getUsers(long timeToWait) throws TimeoutException {
		m_logger.logDebugMessage(64, "Getting users for " + m_domainName);
		// getPrincipals returns Object, so the array type depends on isUsers being true here and
		// false in getGroups.
		IPasswordUser[] users = (IPasswordUser[]) getPrincipals(timeToWait, true);
		m_logger.logDebugMessage(64, "Got " + users.length + " users.");
		return users;
	}


	IGroup[] getGroups(long timeToWait) throws TimeoutException {
		m_logger.logDebugMessage(64, "Getting groups for " + m_domainName);
		IGroup[] groups = (IGroup[]) getPrincipals(timeToWait, false);
		m_logger.logDebugMessage(64, "Got " + groups.length + " groups.");
		return groups;
	}


	/**
	 *	@return	IPasswordUser[] (in the user case)
	 *				IGroup[] (in the group case)
	 * @throws TimeoutException
	 */
	Object getPrincipals(long timeToWait, boolean isUsers) throws TimeoutException {
		// Each pass that finds the source disconnected, or whose SPI call throws, uses up one of
		// the two attempts. When both are used up, the caller gets a TimeoutException, not the SPI
		// error.
		short tryAgain = 2;
		while (tryAgain > 0) {
			
			// Allow two attempts to get user:
			
			if (!m_connector.isConnected()) {
				// The access fails if we're not connected. Spend some time to wait
				// untile connection is established.
				tryAgain--;
				// This can block for up to timeToWait milliseconds on each attempt. Across both
				// attempts the total wait can therefore be about twice timeToWait.
				if (!m_connector.waitUntilConnected(timeToWait)) {
					// We could not reconnect in the allotted time.
					throw new TimeoutException();
				}
				// We might have slept here a while. If this object is being closed
				// throw an exception preemtively.
				if (m_isClosing) { throw new TimeoutException(); }
			}
			else if (m_isClosing) {
				// If we're not supposed to be talking with the external source,
				// don't bother.
				throw new TimeoutException();
			}

			try {
				if (isUsers) {
					return m_managementInstance.getUsers();
				} else {
					return m_managementInstance.getGroups();
				}

			} catch (Throwable t) {
				m_logger.logDebugMessage(64, "SPI Error " + t.toString());

				// If we're not supposed to be talking with the external source,
				// don't bother.
				if (m_isClosing) { throw new TimeoutException(); }

				// The exception is assumed to occur because we lost connection.
				if (!(t instanceof ConnectionException)) {
					t.printStackTrace();
				}

				// Trigger the Reconnector to reconnect.
				tryAgain--;
				// The Connector is flagged as disconnected only if it still believes it is
				// connected. The failed call is taken to mean a lost connection, so it drops back
				// into reconnect mode.
				if (m_connector.isConnected()) {
					// This may force the reconnector to go into reconnect mode again.
					m_connector.disconnected(t.getMessage(), null);
				}
			}
		}

		throw new TimeoutException();
	}




	/**
	 *	Internal method that must be called by the method that catches
	 * the disconnect event from the external source. 
	 * <p/>
	 *	Calling this method causes the reconnector to initiate
	 * reconnection.
	 */
	private void disconnected(String error, Integer errorCode) {
		m_connector.disconnected(error, errorCode);		
	}


	/**
	 *	Instructs the internal listener to recover.
	 **/
	private void reconnected() {
		if (m_internalListener != null) {
			m_internalListener.connectionRecovered();
		}
	}


	
	/**
	 *	Causes the current connection to be broken and prevent
	 * auto-reconnect.
	 */
	void disconnect() {

		// Setting this flag to true first prevents other threads from trying to access
		// us.
		m_isClosing = true;
		// This stops the retry thread before the SPI disconnect. Otherwise the Connector could
		// connect again after the disconnect.
		m_connector.close();

		try {
			m_logger.logDebugMessage(64, "Disconnecting from external source of " + m_domainName);
			m_managementInstance.disconnect();
			m_logger.logDebugMessage(64, "Disconnected from external source of " + m_domainName);
		} catch (Throwable t) {
			m_logger.logDebugMessage(64, "SPI Error " + t.toString());
			t.printStackTrace();
		}
	}

	boolean isConnected() {
		return m_connector.isConnected();
	}

	/**
	 *	Registers with the authentication source to listen for changes
	 * to the directory. Currently, there can only be one listener per SPI module.
	 **/
	boolean registerListener(IAuthListener internalListener) {
		
		m_internalListener = internalListener;

		m_logger.logDebugMessage(64, "Setting listener to external source of " + m_domainName);

		// Only one listener is kept. A second call replaces m_internalListener and installs a new
		// ExternalListener.
		boolean result = m_managementInstance.setNotificationListener(new ExternalListener(m_internalListener));

		m_logger.logDebugMessage(64, "Listener set - " + result);

		return result;
	}


	// =================== IMPLEMENTATION ====================

	/**
	 *	Object that connects to the external source.
	 * <p/>
	 *	This thread runs so long as m_closed flag is false.
	 * <p/>
	 *	When the m_connected flag is false, the thread
	 * continuously tries to establish the connection.
	 * Once it is connected, the m_connected flag is set to
	 * true so long as the external source is not killed
	 * by the disconnect() method.
	 * <p/>
	 *	If the connection is lost, m_connected flag is set
	 * to false.
	 **/
	private final class Connector extends Thread {
		
		
		Connector(boolean alreadyConnected, String authSourceName, ILogger logger) {
			
			super("AuthSource.Connector for domain " + authSourceName);
			m_connected = alreadyConnected;
			m_domainName = authSourceName;
			m_closed = false;
			m_logger = logger;
		}
		
	
		boolean m_connected;
		boolean m_closed;
		String m_domainName;
		ILogger m_logger;


		/**
		 *	@return	true if this thread has to close.
		 */
		private boolean finished() {
			if (m_closed) {
				return true;
			}

			// This is called with the Connector's monitor held, from run(). wait() releases the
			// monitor while the connection is up, and disconnected() or close() wake the thread
			// with notifyAll().
			while (m_connected) {
				if (m_closed) {
					return true;
				}
				try {
					// An interrupt is ignored. The loop checks m_connected and m_closed again and
					// goes back to waiting if still connected.
					wait();
				} catch (InterruptedException ier) {}
			}

			return false;
		}


		synchronized void close() {
			m_closed = true;
			notifyAll();
		}


		/**
		 *	Sets the connected flag to false so that the run() method
		 * continuously tries to reconnect.
		 **/
		synchronized void disconnected(String error, Integer errorCode) {
			// With a null or empty error, the log line ends with "." rather than ": " followed by
			// the message.
			String msg = ((error == null) || (error.length() == 0)) ? "." : (": " + error);
			if (errorCode != null) {
				msg = msg + " Error number: " + errorCode.toString();
			}

			m_logger.logInformativeMessage("Disconnected from authentication source of domain \""
			                               + m_domainName + "\"" + msg);
			// Clearing the flag and calling notifyAll() wakes run(), which is blocked in
			// finished(). It then starts reconnecting, and it also wakes any callers blocked in
			// waitUntilConnected().
			m_connected = false;
			notifyAll();
		}


		/**
		 *	@return	true if connection is established.
		 **/
		boolean isConnected() {
			// This read is not synchronized, so a caller may see a stale value for a short time.
			// getPrincipals copes by retrying.
			return m_connected;
		}


		/**
		 *	Blocks until connection is established or until the
		 * alloted waiting time expires. If the Connector is closed,
		 * this method immedietely returns false.
		 * <p/>
		 *	The method returns true if connection is established.
		 **/
		synchronized boolean waitUntilConnected(long timeToWait) {

			if (m_closed) {
				return false;
			}

			if (m_connected) {
				return true;
			}

			try {
				// This waits only once. A notifyAll() for any reason, such as a failed attempt or
				// close(), returns early, and the current m_connected value decides the result. A
				// timeToWait of 0 waits until notified.
				wait(timeToWait);
			} catch (InterruptedException ious) {
				return m_connected;
			}

			return m_connected;

		}



		/**
		 *	Thread implementation
		 **/
		public void run() {

			while (true) {

				// The whole connect attempt runs while holding the Connector's monitor.
				// disconnected(), close() and waitUntilConnected() block until the attempt ends or
				// run() enters wait().
				synchronized (Connector.this) {

					if (!finished()) {

						try {
							m_logger.logDebugMessage(64, "Connecting to external source of " + m_domainName);
							
							m_managementInstance.connect(m_connectionParameters);

							m_logger.logDebugMessage(64, "Connected to external source of " + m_domainName);

							m_connected = true;

							m_logger.logInformativeMessage("Connected to the authentication source of domain \""
							                               + m_domainName + "\"");

							// The internal listener is told about recovery while the monitor is
							// still held, before waiting callers are woken.
							reconnected();
							
							notifyAll();

						} catch (Throwable t) {
							m_logger.logDebugMessage(64, "SPI Error " + t.toString());
							try {
								// Waiting on the monitor, not sleeping, lets close() cut the 10
								// second retry pause short (10 * 1000 ms).
								wait(TRY_AGAIN_INTERVAL);
							} catch (InterruptedException ioe) {}
						}

					} else {
						// Finished.
						break;
					}
				}

			}

		}
	}


	// Listens for changes.
	private final class ExternalListener implements INotificationListener {

		ExternalListener(IAuthListener auth) {
			m_internalListener = auth;
		}

		private IAuthListener m_internalListener;

		public void onNotification(IEvent event) {

			if (event == null) {
				// This should not happen.
				m_logger.logInformativeMessage("INotificationListener got null event.");
				return;
			}

			m_logger.logDebugMessage(64, "Got " + m_domainName
			                             + " event: " + event.getClass().getName());

			if (event instanceof IEventUsersAdded) {
				m_internalListener.updateUsers(((IEventUsersAdded) event).getUsersAdded());
			} else if (event instanceof IEventUsersModified) {
				m_internalListener.updateUsers(((IEventUsersModified) event).getUsersModified());
			} else if (event instanceof IEventUsersDeleted) {
				IPasswordUser[] deletedUsers = ((IEventUsersDeleted) event).getUsersDeleted();
				// The deleted principals are reduced to their names before being passed on. The
				// boolean then tells deletePrincipals whether these are users (true) or groups
				// (false).
				String[] userNames = new String[deletedUsers.length];
				for (int i = 0; i < deletedUsers.length; i++) {
					userNames[i] = deletedUsers[i].getName();
				}
				m_internalListener.deletePrincipals(userNames, true);
			} else if (event instanceof IEventGroupsAdded) {
				m_internalListener.updateGroups(((IEventGroupsAdded) event).getGroupsAdded());
			} else if (event instanceof IEventGroupsModified) {
				m_internalListener.updateGroups(((IEventGroupsModified) event).getGroupsModified());
			} else if (event instanceof IEventGroupsDeleted) {
				IGroup[] deletedGroups = ((IEventGroupsDeleted) event).getGroupsDeleted();
				String[] groupNames = new String[deletedGroups.length];
				for (int i = 0; i < deletedGroups.length; i++) {
					groupNames[i] = deletedGroups[i].getName();
				}
				m_internalListener.deletePrincipals(groupNames, false);
			} else if (event instanceof IEventDisconnected) {
				IEventDisconnected discEvent = (IEventDisconnected) event;
				// The SPI's disconnect notice sends the Connector into reconnect mode, in the same
				// way as a failed getUsers or getGroups call.
				disconnected(discEvent.getErrorMessage(), new Integer(discEvent.getErrorCode()));
			}
			

		}

	}





	// Maintains the management instance in the external authentication source.
	private IManagement m_managementInstance;
	// Connection data
	private HashMap m_connectionParameters;
	// True after explicitly disconnected.
	private boolean m_isClosing = false;

	// Name of the domain of this management instance.
	private String m_domainName;

	/**
	 *	The length of time before retrying connection, in millisec.
	 **/
	public static final long TRY_AGAIN_INTERVAL = 10 * 1000;

	private ILogger m_logger;

	// This is null until connect() is called.
	private Connector m_connector;

	// An object of this class that listens to changes in the external directory.
	private IAuthListener m_internalListener = null;

}

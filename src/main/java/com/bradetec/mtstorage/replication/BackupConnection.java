/*
 * Keeps the backup's connection to the primary. open starts a listening alert channel and a daemon
 * thread that opens an outgoing channel; after each I/O failure it waits 30 seconds and retries,
 * until it connects, hits a permanent failure or is closed. A second daemon thread waits on the
 * alert channel, and when a connection arrives there it cuts the retry wait short. Both threads
 * share this object's monitor and the m_closing and m_connected flags, and close wakes the retry
 * wait and interrupts the pending accept. Setting the _TEST_do_not_use_blackbird system property
 * switches both channels to the socket implementations.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.IPassiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.ftchannel.blackbird.ActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.blackbird.PassiveChannel;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;

/**
* Peer connection used by the backup: it connects to the primary and
* retries until it is connected or closed.
*/
final class BackupConnection extends PeerConnection {

    /**
     * Read once when the class loads, so the property must be set before this class is first used.
     */
    private static final boolean USE_BLACKBIRD
        = System.getProperty("_TEST_do_not_use_blackbird") == null;
    private static final long CONNECT_INTERVAL = 30000; // 30 seconds
    private IActiveChannel m_activeChannel = null;
    private boolean m_closing = false;
    private boolean m_connected = false;
    /**
     * Passed to the outgoing channel's open, and decides whether a failure to start the alert
     * listener is fatal.
     */
    private boolean m_alwaysRetry = false;
    private IPassiveChannel m_alertChannel = null;
    private HashMap m_commParameters;

    /**
     * The alert channel listens on the configurations filtered with second argument false, while
     * the outgoing connection uses them filtered with true.
     */
    void open(HashMap[] connsConfigs, HashMap commParameters,
              IChannelListener channelListener,
              BlackbirdCommunicationManager.ConnectionHandler connHandler, boolean alwaysRetry) {
        m_commParameters = commParameters;
        m_alwaysRetry = alwaysRetry;
        if (USE_BLACKBIRD) {
            m_alertChannel = new PassiveChannel();
        } else {
            m_alertChannel = new com.bradetec.mtstorage.replication.ftchannel.socket.PassiveChannel();
        }

        try {
            m_alertChannel.open(filterConnectionParameters(connsConfigs, false, false), null,
                false, false, false);
        } catch (IOException e) {
            // Unless retries are always wanted, a failure to listen is made permanent for the
            // handler. Otherwise connecting goes ahead without the alert channel.
            if (!m_alwaysRetry) {
                connHandler.connectFailed(new PermanentException(e));
                return;
            }
            Tracer.TRACE(e);
            m_alertChannel = null;
        }

        connectAsync(filterConnectionParameters(connsConfigs, true, false),
                     channelListener, connHandler);
        // The listener starts after the connect thread, so listenToPrimaryStartup may already see
        // m_connected or m_closing and just close the channel.
        if (m_alertChannel != null)
            listenToPrimaryStartup(m_alertChannel);
    }

    /**
     * Does nothing before connectAsync has created the channel; any exception from the channel is
     * ignored.
     */
    void doNotReportFailure() {
        if (m_activeChannel != null)
            try {
                 m_activeChannel.doNotReportFailure();
            } catch (Exception e) {
        }
    }

    boolean isConnected() {
        return m_connected;
    }

    /**
     * m_activeChannel is set as soon as connectAsync runs, not when the connection succeeds, so
     * isConnected is the check for an established link.
     */
    void send(byte[] message, int offset, int length) throws IOException {
        if (m_activeChannel == null)
            throw new IOException("The connection is down");
        m_activeChannel.send(message, offset, length);
    }

    private void listenToPrimaryStartup(final IPassiveChannel alertChannel) {
        if (m_connected || m_closing) {
            alertChannel.close();
            return;
        }

        Thread listenThread = new Thread("Listent To Primary Startup Thread ") {
            public void run() {
                try {
                    // The accepted channel is closed at once, because the incoming connection
                    // serves only as a signal to retry.
                    IActiveChannel ac = alertChannel.accept(null);
                    ac.close(false);
                    Tracer.TRACE(
                    "BACKUP is notified that PRIMARY is started. Connecting to PRIMARY...");
                    // Wakes waitBeforeTryingAgain so the connect thread retries without waiting
                    // out the 30 seconds.
                    tryAgain();
                } catch (InterruptedIOException e) {
                } catch (IOException e) {
                    Tracer.TRACE(e);
                } finally {
                    alertChannel.close();
                }
            }
        };

        listenThread.setDaemon(true);
        listenThread.start();
    }

    /**
     * Returns after CONNECT_INTERVAL, or earlier when tryAgain or close calls notifyAll; an
     * interrupt just ends the wait.
     */
    private synchronized void waitBeforeTryingAgain() {
        try {
            wait(CONNECT_INTERVAL);
        } catch (InterruptedException e) {
        }
    }

    private synchronized void tryAgain() {
        notifyAll();
    }

    /**
     * Only the first call has any effect. It wakes the retry wait so the connect loop sees
     * m_closing, passes force to the outgoing channel and stops the alert accept.
     */
    synchronized void close(boolean force) {
        if (m_closing)
            return;
        m_closing = true;
        notifyAll();
        if (m_activeChannel != null)
            m_activeChannel.close(force);
        interruptAlertAccept();
    }

    private void interruptAlertAccept() {
        if (m_alertChannel != null) {
            m_alertChannel.interruptAccept();
        }
    }

    private void connectAsync(final HashMap[] connsConfigs,
                              final IChannelListener channelListener,
                              final BlackbirdCommunicationManager.ConnectionHandler connHandler) {
        if (USE_BLACKBIRD) {
            m_activeChannel = new ActiveChannel();
        } else {
            m_activeChannel = new com.bradetec.mtstorage.replication.ftchannel.socket.ActiveChannel();
        }

        Thread connectThread = new Thread("BackupConnection Connect Thread") {
            public void run() {
                boolean firstTime = true;
                while (!m_closing) {
                    try {
                        m_activeChannel.open(
                            connsConfigs, m_commParameters, channelListener,
                            m_alwaysRetry, false, firstTime);
                        // The handler is told before the alert accept is interrupted, because the
                        // startup signal is no longer needed once connected.
                        m_connected = true;
                        connHandler.connected();
                        interruptAlertAccept();
                        return; // exit the thread
                    } catch (IOException e) {
                        // Only the first open attempt is made with firstTime true.
                        firstTime = false;
                        connHandler.connectFailed(e);
                        waitBeforeTryingAgain();
                    } catch (PermanentException e) {
                        // close the channel
                        BackupConnection.this.close(true);
                        connHandler.connectFailed(e);
                        return;
                    }
                }
            }
        };

        connectThread.setDaemon(true);
        connectThread.start();
    }
}

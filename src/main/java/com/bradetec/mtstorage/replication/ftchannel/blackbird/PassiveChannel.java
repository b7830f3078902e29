package com.bradetec.mtstorage.replication.ftchannel.blackbird;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOTimeoutException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.evs.IOMultiNetworkConnection;
import com.galletro.blackbird.io.evs.IONetworkConnection;
import com.galletro.blackbird.io.multi.IOMultiConnectionWeightedFlowBalancer;
import com.galletro.blackbird.pdu.PDUPacketMultiConnectionPacketManager;
import com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager;
import com.galletro.blackbird.pdu.PDUPacketSerializer;
import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.IPassiveChannel;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens for the peer of a replication channel over one or more weighted URLs and hands each
 * accepted connection to a new ActiveChannel.
 */
public class PassiveChannel implements IPassiveChannel, ChannelConstants {

    /**
     * Pairs a connection's weight with its position in the input array so the order survives
     * sorting.
     */
    private static class WeightedIndex {
        int weight;
        int index;

        WeightedIndex(int weight, int index) {
            this.weight = weight;
            this.index = index;
        }
    }

    private String[] m_urls = null;

    private IONetworkConnection.Parameters[] m_urlConnectionParameters = null;

    private IIOConnection m_serverConnection = null;

    /**
     * Volatile because interruptAccept sets it from another thread while accept polls it.
     */
    private volatile boolean m_interruptAccept = false;

    private boolean m_alwaysRetry = false;

    private boolean m_connOpen = false;

    private HashMap m_parameters = null;

    private boolean m_isPrimary;

    private boolean m_reportConnFailuers = true;

    /**
     * Indices into the connections array, highest weight first, as built by sortByWeight.
     */
    private int[] m_connectionsByWeights;

    private PassiveChannel.AcceptLock m_acceptLock = new AcceptLock();

    public PassiveChannel() {
    }

    /**
     * prepares the listening urls for the given connections
     * 
     * @param connections
     *            array of connections represents each of the HashMaps
     * @param parameters
     *            channel parameters, in a HashMap
     * @param alwaysRetry
     *            indicates if should always retry upon "connection failure".
     *            During primary-primary connection, set this flag to false.
     */
    public void open(HashMap[] connections, HashMap parameters,
            boolean alwaysRetry, boolean isPrimary,
            boolean reportFailure) throws IOException {

        m_reportConnFailuers = reportFailure;
        m_isPrimary = isPrimary;
        m_parameters = parameters;
        m_alwaysRetry = alwaysRetry;
        m_urls = new String[connections.length];
        m_urlConnectionParameters = new IONetworkConnection.Parameters[connections.length];

        for (int i = 0; i < m_urls.length; i++) {
            m_urls[i] = mapToURL(connections[i], parameters, isPrimary, false);
            m_urlConnectionParameters[i] = ActiveChannel.createUrlConnectionParameters(parameters);
            Tracer.TRACE("PassiveChannel Accept on replication connection " + maskPasswords(m_urls[i]));
        }

        // Must run after the loop above: it reads WEIGHT from the same maps, so a missing WEIGHT
        // fails here as a NullPointerException.
        m_connectionsByWeights = PassiveChannel.sortByWeight(connections);

    }


    public void doNotReportFailure() {
        m_reportConnFailuers = false;
    }

    /**
     * Blocks until any running accept loop has left, so the caller knows no new connection will be
     * handed out after this returns.
     */
    public void interruptAccept() {
        m_interruptAccept = true;
        m_acceptLock.waitForOutOfAccept();
    }

    /**
     * Binds the server connection, retrying while the requested address
     * cannot be assigned. Other binding failures throw an IOException.
     * 
     * After the binding, blocks until accepted or interrupted.
     * If interrupted then throws an InterruptedIOException.
     * 
     * Once accepted returns a new Active Channel.
     */
    public IActiveChannel accept(IChannelListener listener) throws IOException {
        try {
            ActiveChannel activeChannel = new ActiveChannel();
            boolean bindingErrorReported = false;
            IIOConnection connection = null;

            //block until listen or interrupt
            while (true) {
                //bind connection
                try {
                    // Retried once a second while the address cannot be assigned, e.g. an
                    // interface that is not up yet.
                    m_serverConnection = IOMultiNetworkConnection.create(false, m_urls, true, m_urlConnectionParameters,
                        PDUPacketSerializer.create(),
                        PDUPacketNetworkConnectionPingPacketManager.create(),
                        activeChannel,
                        PDUPacketMultiConnectionPacketManager.create(),
                        IOMultiConnectionWeightedFlowBalancer.create(),
                        ActiveChannel.createParameters(m_parameters));
                    
                    if (m_reportConnFailuers && bindingErrorReported) {
                        System.out.println("...PSE replication: Binding succeded");
                    }
                    break;
                } catch (EIOException ex) {
                    // An interrupt stops the bind retries at once instead of waiting for the
                    // address to appear.
                    if (m_interruptAccept == true) {
                        throw ex;
                    }
                    else if (ex.toString().indexOf("Cannot assign requested address: bind") !=-1) {//wrong ip/port
                        // Reports once per accept call, not on every one-second retry.
                        if (!bindingErrorReported && m_reportConnFailuers) {
                            bindingErrorReported = true;
                            String ulrsString = "";
                            for (int i = 0; i < m_urls.length; i ++) {
                                ulrsString += maskPasswords(m_urls[i]) + " ";
                            }
                            System.out.println("PSE replication warning: Cannot bind to urls " + ulrsString + ", retrying...");
                        }
                    } else {
                        throw ex;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }

            m_connOpen = true;
            
            // Marks the accept loop as entered so interruptAccept waits for it to finish.
            m_acceptLock.inLoop();

            //try to accept
            while (connection == null && !m_interruptAccept) {
                try {
                    // The one-second timeout lets the loop re-check m_interruptAccept roughly
                    // every second.
                    connection = m_serverConnection.accept(1000);
                    Tracer.TRACE("PassiveChannel Accepted!");
                } catch (EIOTimeoutException ex) {
                    //timeout, try again
                }
            }

            // Released here, before the connection is opened, so interruptAccept does not wait on
            // activeChannel.open.
            m_acceptLock.outOfLoop();

            //if it was interrupted
            if (m_interruptAccept) {
                if (connection != null) {
                    connection.close();
                }
                // Cleared so the next accept call starts fresh; an interrupt cancels only one
                // accept.
                m_interruptAccept = false;
                throw new InterruptedIOException();
            }

            activeChannel.open(connection, m_urls,
                    m_connectionsByWeights, m_parameters,
                    listener, m_alwaysRetry, m_isPrimary,
                    m_reportConnFailuers);
            return activeChannel;
        } catch (EIOException e) {
            if (m_reportConnFailuers) {
                e.printStackTrace();
            }

            // The library exception is rethrown as a plain IOException carrying only its message.
            throw new IOException(e.getMessage());
        }
        finally {
            // Also runs on the success path; a second outOfLoop only clears the flag again and
            // wakes waiters.
            m_acceptLock.outOfLoop();
        }
    }

    public void accepted() {
    }

    /**
     * closes the server connection
     */
    public void close() {
        // Does nothing unless accept got past binding.
        if (!m_connOpen)
            return;

        try {
            m_serverConnection.close();
            // Left true if close throws, so a later close will try again.
            m_connOpen = false;
        } catch (Exception e) {
            Tracer.TRACE(e);
        }
    }

    /**
     * sorts a list of weighted vectors.
     * 
     * @param connections
     *            an array of weighted vectors to be sorted
     * @return an int array of indices after sorting
     */
    static int[] sortByWeight(HashMap[] connections) {
        int[] weights = getWeights(connections);
        return orderByWeight(weights);
    }

    /**
     * reads the weight values from an array of connection properties into an
     * int array
     * 
     * @param connections
     *            an array of weighted vectors to read weights from
     * @return an int array of weight values
     */
    private static int[] getWeights(HashMap[] connections) {

        int[] weights = new int[connections.length];

        for (int i = 0; i < connections.length; i++) {
            weights[i] = ((Integer) connections[i].get("WEIGHT")).intValue();
        }

        return weights;
    }
    
    /**
     * sorts an array of integer values in descending order
     * 
     * @param weights
     *            an int array of weight values
     * @return an int array of indices after sorting
     */
    private static int[] orderByWeight(int[] weights) {
        
        ArrayList weightedIndexes = new ArrayList();
        
        for (int i = 0; i < weights.length; i++) {
            int listSize = weightedIndexes.size();
            // Inserts before the first entry whose weight is not greater than the new one.
            for (int j = 0; j < weightedIndexes.size(); j++) {
                // Using <= puts a new entry ahead of earlier ones with the same weight. With
                // strict < the list would stay input-ordered for ties.
                if (((WeightedIndex)weightedIndexes.get(j)).weight <= weights[i]) {
                    weightedIndexes.add(j, new WeightedIndex(weights[i], i));
                    break;
                }
            }
            // An unchanged size means no entry had a smaller or equal weight, so the new one goes
            // last.
            if (listSize == weightedIndexes.size()) {
                weightedIndexes.add(new WeightedIndex(weights[i], i));
            }
        }

        int[] indexArray = new int[weights.length];

        for (int i = 0; i < weights.length; i++) {
            indexArray[i] = ((WeightedIndex) weightedIndexes.get(i)).index;
        }

        return indexArray;
    }

    /**
     * Creates an URL string from given data.
     */
    static String mapToURL(HashMap map, HashMap parameters, boolean isPrimary, boolean useAddress) {
        // if we're in snf, here we coding the protocol with upper case
        String protocol = (parameters != null) ? ((String) map.get("PROTOCOL")) : "TCP";

        int weight = ((Integer) map.get("WEIGHT")).intValue();
        String host = (String) map.get("HOST");
        String myHost = (String) map.get("MY_HOST");

        // A host with a colon but no bracket is taken as a bare IPv6 address and bracketed, so the
        // colon before the port stays unambiguous.
        if (!host.startsWith("[") && host.contains(":")) {
            host = "[" + host + "]";
        }

        String port = ((Integer) map.get("PORT")).toString();
        String protocolName = protocol;

        /*
         * HOST - an IP address or path to a local file MY_HOST is ignored for
         * listening url
         */
        String url = protocolName + "://" + host + ":" + port + 
            "&weight=" + weight;

        // The listening side passes false, so MY_HOST is only used for outgoing URLs.
        if (useAddress) {
            url += "&localifaddr=" + myHost;
        }

        // in snf, send parameters only if the parameters structure was supplied
        String sslParams = "";
        if (parameters != null && protocol.equalsIgnoreCase("ssl")) {
            // get the ssl parameters, from the supplied hash map
            ArrayList sslParamsArray = getSSLParameters((HashMap) parameters.get ("REPLICATION_SSL"), isPrimary);
            for (int i = 0; i < sslParamsArray.size(); i++) {
                sslParams += ("&" + (String)sslParamsArray.get(i));
            }
            url += sslParams;
        }

        return url;
    }

    /**
     * hides the password values of an url before it is reported
     */
    private static String maskPasswords(String url) {
        // Case-insensitive, and it masks up to the next '&'. Example:
        // "...&keyStorePassword=abc&x=1" becomes "...&keyStorePassword=****&x=1".
        return url.replaceAll("(?i)(Password=)[^&]*", "$1****");
    }

    /**
     * creates an array of ssl parameters, from a hash map
     *
     * @param sslParams
     *      contains ssl parameters to add to the array
     * @return an array of ssl parameters, in the format paramName=paramVal
     */
    private static ArrayList getSSLParameters (HashMap sslParams, boolean isPrimary) {
        ArrayList paramArray = new ArrayList();

        // always needClientAuth that means a valid certificate from both sides is needed
        paramArray.add ("needClientAuth=true");
        // Without SSL settings only the client-auth flag is sent.
        if (sslParams == null) return paramArray;

        String cipherSuite = (String)sslParams.get ("CIPHER_SUITE");
        if (cipherSuite != null && cipherSuite.length() > 0) {
            paramArray.add ("cipherSuites=" + cipherSuite);
        }

        Integer handshakeTimeout = (Integer)sslParams.get ("HANDSHAKE_TIMEOUT");
        if (handshakeTimeout != null) {
            paramArray.add ("handshakeTimeout=" + handshakeTimeout);
        }

        Integer closeTimeout = (Integer)sslParams.get ("CLOSE_TIMEOUT");
        if (closeTimeout != null) {
            paramArray.add ("closeTimeout=" + closeTimeout);
        }

        // The key and trust store entries come from the PRIMARY_ or BACKUP_ keys, depending on
        // this side's role.
        String keyStoreFile = (String)sslParams.get(isPrimary ?
                "PRIMARY_KEY_STORE_FILE" : "BACKUP_KEY_STORE_FILE");
        if (keyStoreFile != null &&
                keyStoreFile.length() > 0) {
            paramArray.add("keyStoreFilename=" + keyStoreFile);
        }

        String trustStoreFile = (String)sslParams.get(isPrimary ?
                "PRIMARY_TRUST_STORE_FILE" : "BACKUP_TRUST_STORE_FILE");
        if (trustStoreFile != null &&
                trustStoreFile.length() > 0) {
            paramArray.add("trustStoreFilename=" + trustStoreFile);
        }

        String keyStorePassword = (String)sslParams.get(isPrimary ?
                "PRIMARY_KEY_STORE_PASSWORD" : "BACKUP_KEY_STORE_PASSWORD");
        if (keyStorePassword != null &&
                keyStorePassword.length() > 0) {
            paramArray.add("keyStorePassword=" + keyStorePassword);
        }

        String trustStorePassword = (String)sslParams.get(isPrimary ?
                "PRIMARY_TRUST_STORE_PASSWORD" : "BACKUP_TRUST_STORE_PASSWORD");
        if (trustStorePassword != null &&
                trustStorePassword.length() > 0) {
            paramArray.add("trustStorePassword=" + trustStorePassword);
        }

        return paramArray;
    }

    /**
     * Manual test: listens on the given port and blocks until a peer connects.
     */
    static public void main (String[] args) throws Exception {
        HashMap prop1 = new HashMap();
        prop1.put("HOST", args[0]);
        prop1.put("PORT", new Integer(args[1]));
        prop1.put("PROTOCOL", "tcp");
        prop1.put("WEIGHT", new Integer(1));
        
        HashMap[] connections = new HashMap[1];
        connections[0] = prop1;
        
        PassiveChannel channel = new PassiveChannel ();
        channel.open (connections, null, false, false, true);
        channel.accept (new TestListener());
        
        Thread.sleep (1000000000l);
    }

    static class TestListener implements IChannelListener {
        public void connectionDropped (String reason) {
            System.out.println("connectionDropped: " + reason);
        }
        
        public void reportEvent (String eventLine, boolean forcedReport) {
            System.out.println("reportEvent: " + eventLine);
        }
        
        public void messageReceived (byte[] message) {
            System.out.println("messageReceived: " + message.length + " bytes ");
        }
    }
    
    private class AcceptLock {
        volatile boolean m_inAcceptLock = false; //indicates we are inside the accept cycle
        synchronized void inLoop() {
            m_inAcceptLock = true;
        }
        synchronized void outOfLoop() {
            m_inAcceptLock = false;
            notifyAll();
        }
        synchronized void waitForOutOfAccept() {
            while (m_inAcceptLock) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

}

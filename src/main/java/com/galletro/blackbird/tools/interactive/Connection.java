/*
 * Runs an interactive console that reads commands from standard input and uses them to create,
 * accept, list, start, write to, flush, stop and close packet connections. The connection kinds
 * are single network, multi network, passive multi network, and multi-connections built from
 * existing entries. Each connection is wrapped in a ManagedConnection subclass and kept in one
 * list, and every command addresses an entry by its zero-based position in that list. Start, stop
 * and add-to-multi requests are not run on the console thread: ReaderThread posts them as DPC
 * actions to its own dispatcher, runs them on the "Reader" thread, and hands any exception back to
 * the waiting caller. The reader thread is started before the first prompt and stopped when the
 * command loop ends.
 */
package com.galletro.blackbird.tools.interactive;

import cern.colt.function.ObjectProcedure;
import cern.colt.list.ObjectArrayList;

import com.galletro.blackbird.evs.EEvsObjectBusyException;
import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.nio.EvsDPCPort;
import com.galletro.blackbird.evs.nio.EvsDispatcher;
import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOConnectionFailedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOFlushPendingException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.EIOInboundStreamOpenException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.evs.IOMultiNetworkConnection;
import com.galletro.blackbird.io.evs.IOMultiNetworkConnectionEvents;
import com.galletro.blackbird.io.evs.IONetworkConnection;
import com.galletro.blackbird.io.multi.IOMultiConnection;
import com.galletro.blackbird.io.multi.IOMultiConnectionEvents;
import com.galletro.blackbird.io.multi.IOMultiConnectionWeightedFlowBalancer;
import com.galletro.blackbird.pdu.PDUPacket;
import com.galletro.blackbird.pdu.PDUPacketData;
import com.galletro.blackbird.pdu.PDUPacketMultiConnectionPacketManager;
import com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager;
import com.galletro.blackbird.pdu.PDUPacketSerializer;
import com.galletro.blackbird.sys.SysTrace;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * The connections list is read and changed only by the command handlers, and those are called only
 * from run on the console thread. The reader thread works only on the ManagedConnection objects
 * handed to it.
 */
public class Connection extends Base
{
    
    /* BufferedReader */
    private BufferedReader reader;

    /* reader thread */
    private ReaderThread readerThread;
    
    /* Managed connection list */
    private ObjectArrayList connections;
    
    /* traceOut */
    private SysTrace trace;
    
    /* Managed connection types */
    private static int CONNECTION_TYPE_NETWORK =                    0;
    /**
     * These type codes are passed by each ManagedConnection subclass constructor and stored in its
     * type field. NetworkConnection uses the network code, MultiConnection uses the multi code,
     * and the active and passive multi network wrappers use the last two.
     */
    private static int CONNECTION_TYPE_MULTI =                      1;
    private static int CONNECTION_TYPE_MULTI_NETWORK =              2;
    private static int CONNECTION_TYPE_MULTI_NETWORK_PASSIVE =      3;
    
    
    /* Constructor - required to retrow exception */
    private Connection() throws Exception
    {
            /* initialize basic items */
        reader = new BufferedReader(new InputStreamReader(System.in));
        
            /* create reader thread - but don't start it */
        readerThread = new ReaderThread();
        
            /* create managed connection list */
        connections = new ObjectArrayList();
        
            /* create SysTrace object */
        trace = SysTrace.create(0);
    }
    
    
    /* Prepend with thread name and traceOut */
    private void traceOut(String msg)
    {
        // Each trace line is prefixed with the current thread name, "Main" for the console loop or
        // "Reader" for the dispatcher thread, so messages from the two threads can be told apart.
        trace.outln(Thread.currentThread().getName() + ": " + msg, 4);
    }
    
    
    /* traceOut message to console. */
    private void out(String msg)
    {
        // User-facing output goes straight to standard output with no thread prefix. The packet
        // and event handlers call it too, so received packets and events can print while the
        // console is waiting at a prompt.
        System.out.println(msg);
    }

    
    /* Get managed connection */
    private ManagedConnection getManagedConnection(int idx)
    {
        // Indices are positions in the list, so they shift whenever an entry is deleted. With
        // three entries, closing index 0 makes the former index 2 become index 1. An out-of-range
        // index prints a message and returns null. Every caller checks for null, so a command with
        // a bad index prints only that message.
        ManagedConnection mc = null;
        
            /* Get mc at specified index */
        if (idx >= 0 && idx < connections.size())
            mc = (ManagedConnection)connections.get(idx);
        else
            out("Invalid index [" + idx + "]");
        
        return mc;
    }
    
    
    /* Display the list of managed connection objects */
    private void processList()
    {
        // Example with two entries: the line with count=2, then one tab-indented line per entry.
        // Each entry line is the entry's index followed by its toString, and every toString here
        // begins and ends with a space.
        out("Managed connection list (count=" + connections.size() + ")");
        
        connections.forEach(new ObjectProcedure() {
            public final boolean apply(Object element)
            {
                // indexOf with false compares by identity, so the printed number is the entry's
                // own position in the list. forEach walks the list in order and continues as long
                // as apply returns true.
                out("\t" + connections.indexOf(element, false) + element.toString());
                return true;
            }
        });
    }
    
    
    /* Process sslciphers - display SSLEngine cipher list */
    private void processSSLCiphers()
    {
        // A fresh SSLContext is created and initialised with null key managers, trust managers and
        // random source, so JSSE uses its defaults. The engine it creates is only queried for
        // names and is then dropped.
        try
        {
            /* Get an SSL context for the default provider package */
            SSLContext sslCtx = SSLContext.getInstance("ssl");
            
            /* init context */
            sslCtx.init(null, null, null);
            
            /* create an SSLEngine */
            SSLEngine sslEngine = sslCtx.createSSLEngine();
            
            /* Display supported cipher suites */
            out("Supported cipher suites");
            // Supported suites are every suite the engine can use. The enabled suites listed next
            // are the subset it uses unless told otherwise. The array is fetched again on each
            // pass of the loop.
            for (int i=0; i < sslEngine.getSupportedCipherSuites().length; i++)
                out("...." + sslEngine.getSupportedCipherSuites()[i]);

            /* Display enabled cipher suites */
            out("\nEnabled cipher suites");
            for (int i=0; i < sslEngine.getEnabledCipherSuites().length; i++)
                out("...." + sslEngine.getEnabledCipherSuites()[i]);
        }
        catch (NoSuchAlgorithmException e)
        {
            // getInstance throws this when no installed provider offers the "ssl" protocol name;
            // the message is printed and the command ends.
            out("SSL protocol not available in default JSSE provider implementation");
        }
        catch (KeyManagementException e)
        {
            // init throws this when the default context cannot be set up.
            out("Failed to initialize SSL context [" + e.getMessage() + "]");
        }
    }
    
    
    /* Process sslprotocols - display SSLEngine protocol list */
    private void processSSLProtocols()
    {
        // This uses the same context setup as processSSLCiphers, but asks the engine for protocol
        // names instead of cipher suites.
        try
        {
            /* Get an SSL context for the default provider package */
            SSLContext sslCtx = SSLContext.getInstance("ssl");
            
            /* init context */
            sslCtx.init(null, null, null);
            
            /* create an SSLEngine */
            SSLEngine sslEngine = sslCtx.createSSLEngine();
            
            /* Display supported protocols */
            out("Supported protocols");
            // Supported protocols are every protocol the engine can speak; the enabled list
            // printed next is the subset active by default.
            for (int i=0; i < sslEngine.getSupportedProtocols().length; i++)
                out("...." + sslEngine.getSupportedProtocols()[i]);

            /* Display enabled protocols */
            out("\nEnabled protocols");
            for (int i=0; i < sslEngine.getEnabledProtocols().length; i++)
                out("...." + sslEngine.getEnabledProtocols()[i]);
        }
        catch (NoSuchAlgorithmException e)
        {
            out("SSL protocol not available in default JSSE provider implementation");
        }
        catch (KeyManagementException e)
        {
            out("Failed to initialize SSL context [" + e.getMessage() + "]");
        }
    }

    
    /* Process connect - create single connection and add to managed connection list */
    private boolean processConnect(String url)
    {
        // A single outbound, blocking network connection is built with a PDU serializer and a ping
        // packet manager, then connected synchronously. Only after that is it wrapped and listed.
        // It is not started here: reading begins only after a start command for its index.
        out("Establishing connection to " + url + "...");
        
        IIOConnection ioc = null;
        
        try
        {
                /* Create single connection through specified URL */
            ioc = IONetworkConnection.create(true, /* outbound */ 
                    url, 
                    true, /* blocking */ 
                    PDUPacketSerializer.create(), 
                    PDUPacketNetworkConnectionPingPacketManager.create(), null);
                
                /* opnen client connection synchronously */
            ioc.connect();
                
                /* Create managed connection */
            NetworkConnection mc = new NetworkConnection(ioc, url);
                
                /* Add managed connection to managed connection list */
            connections.add(mc);
                
            // The new entry is appended, so its index equals the list size before the add. On an
            // empty list it gets index 0.
            out("Connection " + mc + " successfully created.");
            
            return true;
        }
        
        catch (EIOException e)
        {
            // On failure nothing is added to the list. If create itself threw, ioc is still null
            // and there is nothing to close. If connect threw, the half-built connection is
            // closed, and an error from that close is printed rather than rethrown.
            out("Connection establishment failed [" + e.getMessage() + "].");
            
            if (ioc != null)
            {
                try
                {
                    ioc.close();
                }
                
                catch (Exception ee)
                {
                    out("Failed to close connection after failed connect attempt [" 
                            + ee.getMessage() + "]");
                }
            }
            
            return false;
        }
    }
    
    
    /* Process mconnect - create multi network connection and add to managed connection list */
    private boolean processMConnect(String[] urls)
    {
        // Builds a display string of the URLs. For two URLs a and b it prints "Establishing
        // connection to [a, b]...", with a separator only between items.
        String urlsArg = "Establishing connection to [";
        for (int i = 0; i < urls.length; i++)
        {
            urlsArg += urls[i];
            if (i != (urls.length - 1))
                urlsArg += ", ";
        }
        urlsArg += "]...";
        out(urlsArg);
        
        /* Create managed multi-network connection */
        MultiNetworkConnection mn = new Connection.MultiNetworkConnection();
        
        // mn is passed into the factory and also receives the factory's result in its ioConnection
        // field. mn implements IIOConnectionEventHandler, and its handleEvent prints the
        // connect-fail, up and down events.
        try
        {
            /* Create multi network connection through specified URL */
            mn.ioConnection = IOMultiNetworkConnection.create( 
                    true,    /* outbound */ 
                    urls, 
                    true, /* blocking */ 
                    null, /* SSL parms */
                    PDUPacketSerializer.create(), 
                    PDUPacketNetworkConnectionPingPacketManager.create(), 
                    mn,
                    PDUPacketMultiConnectionPacketManager.create(), 
                    IOMultiConnectionWeightedFlowBalancer.create(), 
                    null);
                
                /* opnen client connection synchronously */
            mn.ioConnection.connect();
            
                /* Add managed connection to managed connection list */
            connections.add(mn);
            
            out("Connection " + mn + " successfully created.");
            
            return true;
        }
        
        catch (EIOException e)
        {
            // On failure the wrapper is never listed.
            out("Connection establishment failed [" + e.getMessage() + "].");
            
            try
            {
                // close runs even when create threw. In that case mn.ioConnection is still null,
                // so close only marks the wrapper closed without any I/O.
                mn.close();
            }
            
            catch (Exception ee)
            {
                out("Failed to close connection after failed connect attempt [" 
                        + ee.getMessage() + "]");
            }
            
            return false;
        }
    }
    
    
    /* Process accept - create single connection and add to managed connection list */
    private boolean processAccept(String url)
    {
        // Accepting uses two connections. ioc is a passive inbound connection on the URL, and ioc2
        // is the connection returned by accept. Only ioc2 is wrapped and listed.
        out("Accepting connection through " + url + "...");
        
            /* Declare input parameters */
        IIOConnection ioc = null;
        
        try
        {
                /* Create passive single network connection through specified URL */
            ioc = IONetworkConnection.create(false, /* inbound */ 
                    url, 
                    true, /* blocking */ 
                    PDUPacketSerializer.create(), 
                    PDUPacketNetworkConnectionPingPacketManager.create(), null);
                
                /* opnen server connection synchronously (with a 30 second timeout) */
            IIOConnection ioc2;
            // accept blocks the console thread, so no further command is read until it returns or
            // throws.
            ioc2 = ioc.accept(30000);
                
                /* Create managed connection */
            NetworkConnection mc = new NetworkConnection(ioc2, url);
                
                /* Add managed connection to managed connection list */
            connections.add(mc);
                
            out("Connection " + mc + " successfully accepted.");
            
            return true;
        }
        
        catch (EIOException e)
        {
            // On failure nothing is listed, and the finally block still runs.
            out("Connection acceptance failed [" + e.getMessage() + "].");
            return false;
        }
        
        finally
        {
                /* Close passive server connection */
            if (ioc != null)
            {
                // The passive connection is closed on both paths, after the success or failure
                // message, so one accept command yields at most one listed connection. ioc is null
                // here only if create threw.
                try
                {
                    ioc.close();
                }
                
                catch (Exception e)
                {
                    out("Failed to close passive connection upon completion of accept [" + e + "]");
                }
            }
        }
    }
    

    /* Process maccept - create multi connection and add to managed connection list */
    private boolean processMAccept(boolean keepOpen, String[] urls)
    {
        // Display example: "maccept false a b" prints "Accepting multi-connection through [a, b]
        // (keepOpen=false)".
        String urlsArg = "Accepting multi-connection through [";
        for (int i = 0; i < urls.length; i++)
        {
            urlsArg += urls[i];
            if (i != (urls.length - 1))
                urlsArg += ", ";
        }
        urlsArg += "] (keepOpen=" + keepOpen + ")";
        out(urlsArg);
        
            /* Declare input parameters */
        MultiNetworkConnectionPassive mnp = new Connection.MultiNetworkConnectionPassive();
        // mnp wraps the passive multi network connection and mn wraps the accepted one. mn is
        // passed to the passive factory before mn has any ioConnection of its own; accept's result
        // is stored in mn afterwards.
        MultiNetworkConnection mn = new Connection.MultiNetworkConnection();
        
        try
        {
                /* Create passive multi network connection through specified URL */
            mnp.ioConnection = IOMultiNetworkConnection.create( 
                    false,  /* inbound */ 
                    urls, 
                    true, /* blocking */ 
                    null, /* SSL parms */
                    PDUPacketSerializer.create(), 
                    PDUPacketNetworkConnectionPingPacketManager.create(), 
                    mn,
                    PDUPacketMultiConnectionPacketManager.create(), 
                    IOMultiConnectionWeightedFlowBalancer.create(), 
                    null);
                
                /* opnen server connection synchronously (with a 30 second timeout) */
            mn.ioConnection = mnp.ioConnection.accept(30000);
                
                /* Add managed connection to managed connection list */
            connections.add(mn);
                
            // On success mn is listed first. With keepOpen true, mnp follows it in the finally
            // block: on an empty list mn gets index 0 and mnp gets index 1.
            out("Connection " + mn + " successfully accepted.");
            
            return true;
        }
        
        catch (EIOException e)
        {
            out("Connection acceptance failed [" + e.getMessage() + "].");
            return false;
        }
        
        finally
        {
                /* Close passive server connection */
            if (!keepOpen)
            {
                // This runs after either return. With keepOpen false the passive connection is
                // closed; if create threw, mnp.ioConnection is null and close only marks the
                // wrapper closed. With keepOpen true, mnp is listed even when accept failed, so it
                // can later be closed by its index.
                try
                {
                    mnp.close();
                }
                
                catch (Exception e)
                {
                    out("Failed to close passive multi connection upon completion of accept [" + e + "]");
                }
            }
            else
            {
                    /* Add passive server connection to managed connection list */
                out("Keeping passive multi network connection open.");
                connections.add(mnp);
            }
        }
    }
    

    /* Process multi - create a multi-connection with specified managed connections */
    private void processMulti(int[] mcIdx)
    {
            /* Declare managed connection list and i/o connection list */
        ObjectArrayList mcList = new ObjectArrayList();
        // The two lists run in parallel. mcList keeps the wrappers so they can be removed from the
        // managed list afterwards, and iocList holds their i/o connections for the factory. An
        // index given twice is added twice to both lists.
        ObjectArrayList iocList = new ObjectArrayList();
        
            /* Get all managed connections to be added to multi-connection - they must 
             * not be started (to be valid) */
        for (int i = 0; i < mcIdx.length; i++)
        {
            ManagedConnection mc;
            
            // A bad index is reported by getManagedConnection and skipped rather than aborting the
            // command. For example, "multi 0 7" on a two-entry list uses only entry 0.
            if ((mc = getManagedConnection(mcIdx[i])) == null)
                continue;
            
                /* If managed connection is valid (not started) */
            if (!mc.isStarted())
            {
                // An entry qualifies only when isStarted is false. isStarted also returns false
                // for a closed connection or one whose check fails, so such entries are accepted
                // here as well.
                mcList.add(mc);
                iocList.add(mc.ioConnection);
            }
            else
            {
                out("Connection #" + mcIdx[i] + "-" + mc + 
                        "- is already started. Multi-connection needs stopped connections. Ignoring connection.");
            }
        }
        
        // At least one qualifying entry is needed; a single one is enough to build a
        // multi-connection.
        if (iocList.size() > 0)
        {
                /* Create multi-connection object */
            MultiConnection mc = new Connection.MultiConnection();
            
            // The new wrapper is passed to the factory alongside the i/o connections, and the
            // factory result becomes its ioConnection. It is appended before the originals are
            // removed. Combining entries 0 and 1 of a two-entry list goes from [A, B] to [A, B, M]
            // and then to [M], leaving the multi-connection at index 0.
            try
            {
                    /* Create multi-connection from i/o connections specified */
                mc.ioConnection = IOMultiConnection.create(
                        (IIOConnection[])iocList.toArray(new IIOConnection[iocList.size()]), 
                        mc, 
                        PDUPacketMultiConnectionPacketManager.create(), 
                        IOMultiConnectionWeightedFlowBalancer.create(), 
                        true,
                        null);
                
                    /* Add managed connection to managed connection list */
                connections.add(mc);
                
                out("Multi-connection created successfully. Removing individual connections from list");
                
                    /* Remove individual connection objects */
                mcList.forEach(new ObjectProcedure() {
                    
                    public final boolean apply (Object element)
                    {
                        // delete with false matches by identity and removes the wrapper that was
                        // taken from this list.
                        ManagedConnection mc = (ManagedConnection)element;

                        /* delete managed connection from managed connection list */
                        connections.delete(mc, false);
                        
                        return true;
                    }
                });
                
                out("Individual connections removed successfully. Multi-connection creation complete.");
            }
            
            catch (Exception e)
            {
                // If create throws, the wrapper is not listed and the original entries stay where
                // they were, because removal happens only after a successful create. Any Exception
                // is caught here, not just EIOException.
                out("Failed to create multi-connection [" + e.getMessage() + "]");
            }
        }
        else
        {
            out("None of the specified managed connections are valid. Cannot create multi-connection");
        }
    }
    
    
    /* Process add */
    private void processAdd(int srcIdx, int destIdx)
    {
        /* index is *0* based */
        
            /* Get source and dest mc objects */
        ManagedConnection srcMc = getManagedConnection(srcIdx);
        // Both indices are looked up before anything else. A bad index prints its own message and
        // the command does nothing further.
        ManagedConnection destMc = getManagedConnection(destIdx);
        
        if (srcMc != null && destMc != null)
        {
                /* Verify that destination is multi-connection */
            if (destMc instanceof MultiConnection)
            {
                // The source may be any entry. The add runs on the reader thread through
                // addManagedConnectionToMultiConnection. The source is removed from the list only
                // if that call returns normally, so a failed add leaves both entries where they
                // were.
                try
                {
                        /* Add managed connection object */
                    readerThread.addManagedConnectionToMultiConnection(srcMc, (MultiConnection)destMc);
                    
                    out("Connection" + srcMc + " successfully added to" + destMc + 
                            "Removing src from list");
                    
                        /* delete managed connection from managed connection list */
                    connections.delete(srcMc, false);
                }
                
                catch (Exception e)
                {
                    out("Failed to add connection [" + e.getMessage() + "]");
                }
            }
            else
            {
                out("Destination connection is not a multi-connection");
            }
        }
    }
    
    
    /* Process start */
    private void processStart(int idx)
    {
        /* index is *0* based */
        
            /* Get mc */
        ManagedConnection mc;
        
        if ((mc = getManagedConnection(idx)) != null)
        {
            out("Starting connection" + mc + "...");
            
            try
            {
                // The start is posted to the reader thread and this call waits for it. An error
                // raised there, such as the inbound stream already being open, is rethrown here
                // and printed as a failure.
                readerThread.startManagedConnection(mc);
                
                out("Connection" + mc + " successfully started.");
            }
            
            catch (Exception e)
            {
                out("Failed to start connection [" + e + "]");
            }
        }
    }
    

    /* Process rawwrite */
    private void processRawWrite(int idx, int flowId, String pType, int count, boolean copy) throws Exception
    {
        /* index is *0* based */
        
            /* Get mc */
        ManagedConnection mc;
        
        // createPacket is given the console reader, so building the packet can consume further
        // input lines within this command. Any exception from createPacket is raised outside the
        // try below and propagates out of this method.
        if ((mc = getManagedConnection(idx)) != null)
        {
                /* Create packet and fill in */
            PDUPacket packet = createPacket(pType, reader);
                
            // The flow id from the command is set on the packet header after the packet is built,
            // so it applies to every copy written.
            packet.getHeader().setFlow(flowId);
            
            out("Writing " + count + " copies of the packet through connection" + mc + "...");
            
            try
            {
                // Writes count packets in a row. With copy true each one is a fresh clone of the
                // packet; with copy false the same object is written count times. A count of zero
                // or less writes nothing but still prints success.
                mc.write(packet, count, copy);
                
                out("Packets written successfully");
            }
            
            catch (Exception e)
            {
                out("Failed to write all packets through connection [" + e.getMessage() + "]");
            }
        }
    }

    
    /* Process write */
    private void processWrite(int idx, int flowId, int dataLength, int count, boolean copy) throws Exception
    {
        /* index is *0* based */
        
            /* Get mc */
        ManagedConnection mc;
        
        if ((mc = getManagedConnection(idx)) != null)
        {
            // The payload is a zero-filled array of dataLength bytes. For example, "write 0 1 100
            // 5 false" sends five 100-byte data packets on flow 1 through entry 0.
            PDUPacketData data = PDUPacketData.create(new byte[dataLength], dataLength);
                
            data.getHeader().setFlow(flowId);
            
            out("Writing " + count + " copies of the data packet (datalen=" + dataLength + ") through connection" + mc + "...");
            
            try
            {
                mc.write(data, count, copy);
                
                out("Packets written successfully");
                
                // Only multi network entries are asked for in-doubt packets. The cast relies on
                // that wrapper's ioConnection being an IOMultiNetworkConnection.
                if (mc instanceof MultiNetworkConnection)
                {
                    out("In doubt packet list...");
                    
                    Iterator packetsIter = ((IOMultiNetworkConnection)mc.ioConnection).getInDoubtPackets().iterator();
                
                    while (packetsIter.hasNext())
                        out("\t" + (IIOPacket)packetsIter.next());
                }
            }
            
            catch (Exception e)
            {
                out("Failed to write all packets through connection [" + e.getMessage() + "]");
            }
        }
    }
    

    /* Process flush */
    private void processFlush(int idx)
    {
        /* index is *0* based */
        
            /* Get mc */
        ManagedConnection mc;
        
        if ((mc = getManagedConnection(idx)) != null)
        {
            out("Flushing connection" + mc + "...");
            
            try
            {
                // flush is always called with a null argument here, which is why
                // ManagedConnection.flush treats a pending async flush as an internal error.
                mc.flush();
                
                out("Connection" + mc + " successfully flushed.");
                
                if (mc instanceof MultiNetworkConnection)
                {
                    out("In doubt packet list...");
                    
                    // The in-doubt packets are listed after the flush in the same way as after a
                    // write, so the two listings can be compared.
                    Iterator packetsIter = ((IOMultiNetworkConnection)mc.ioConnection).getInDoubtPackets().iterator();
                
                    while (packetsIter.hasNext())
                        out("\t" + (IIOPacket)packetsIter.next());
                }
            }
            
            catch (Exception e)
            {
                out("Failed to flush connection [" + e.getMessage() + "]");
            }
        }
    }
    

    /* Process stop */
    private void processStop(int idx)
    {
        /* index is *0* based */
        
            /* Get mc */
        ManagedConnection mc;
        
        if ((mc = getManagedConnection(idx)) != null)
        {
            out("Stopping connection" + mc + "...");
            
            try
            {
                // Unlike start, this returns only after isStarted reports false, because
                // stopManagedConnection polls the connection once the posted stop has completed.
                readerThread.stopManagedConnection(mc);
                
                out("Connection" + mc + " successfully stopped.");
            }
            
            catch (Exception e)
            {
                out("Failed to stop connection [" + e.getMessage() + "]");
            }
        }
    }

    
    /* Process close */
    private void processClose(int idx)
    {
        /* index is *0* based */
        
            /* Get mc */
        ManagedConnection mc;
        
        if ((mc = getManagedConnection(idx)) != null)
        {
            out("Closing connection" + mc + "...");
            
            try
            {
                // A started connection cannot be closed: close reports that it needs to be stopped
                // and the entry stays listed, so the order is stop, then close. Removal follows
                // only a successful close, and every later entry moves down one index.
                mc.close();
                
                out("Connection" + mc + " successfully closed.");
                
                    /* Remove from managed connection list */
                connections.delete(mc, false);
                
                out("Connection" + mc + " successfully deleted from list.");
            }
            
            catch (Exception e)
            {
                out("Failed to close connection [" + e.getMessage() + "]");
            }
        }
    }
    

    /* Process bye - close all managed connections */
    private void processBye()
    {
        out("Closing managed connections...");

        // Every entry is closed in list order. A failure, such as an entry that is still started,
        // is printed and the loop continues because apply always returns true. The list is not
        // cleared, since run leaves its loop right after this.
        connections.forEach(new ObjectProcedure() {
            
            public final boolean apply (Object element)
            {
                ManagedConnection mc = (ManagedConnection)element;
                
                try
                {
                    mc.close();
                }
                
                catch (Exception e)
                {
                    out("Failed to close connection" + mc + "[" + e.getMessage() + "]");
                }
                
                return true;
            }
        });
        
        out("Goodbye");
    }
    
    
    /* main() for instance runnable */
    final void run()
    {
            /* Using try/catch to prevent hard exits */
        try
        {
                /* set thread name */
            Thread.currentThread().setName("Main");
            
                /* Start reader thread */
            readerThread.start();
            
                /* Loop until bye is typed or input ends */
            System.out.println("Type 'help' for the list of supported commands");
            
            // This loop runs one command per input line until bye, exit or end of input.
            for (;;)
            {
                String command;
                String[] args;
                StringTokenizer st;
                
                System.out.print("> ");
                
                // End of input leaves the loop without calling processBye, so listed connections
                // are not closed on that path. The finally block below still stops the reader
                // thread.
                if ((command = reader.readLine()) == null)
                    break;
                
                if (command.length() <= 0)
                    continue;
                
                    /* tokenize command */
                st = new StringTokenizer(command, " ");
                // Lines of only spaces pass the length test but have no token, so they are
                // skipped here.
                if (!st.hasMoreTokens())
                    continue;
                // The first token is the command name. StringTokenizer treats runs of spaces as
                // one separator, so "start   0" parses the same as "start 0".
                command = st.nextToken();
                
                    /* Compose string array out of the rest of the tokens (if any) */
                if (st.countTokens() > 0)
                {
                    int i = 0;
                    
                    // countTokens is read before any argument is consumed, so the array exactly
                    // fits the remaining tokens: "write 0 1 100 5 false" gives five arguments.
                    args = new String[st.countTokens()];
                    while (st.hasMoreElements())
                        args[i++] = st.nextToken();
                }
                else
                    args = new String[0];

                
                // Only NumberFormatException is handled per command; it prints a syntax error and
                // returns to the prompt. Any other exception thrown by a handler leaves the loop
                // through the outer catch.
                try
                {
                    /* test which command it was */
                if (command.compareToIgnoreCase("bye") == 0 || command.compareToIgnoreCase("exit") == 0)
                {
                    // bye and exit close every entry and then end the loop. All command names are
                    // matched ignoring case, so "BYE" works as well.
                    processBye();
                    break;
                }
                else if (command.compareToIgnoreCase("list") == 0)
                {
                    processList();
                }
                else if (command.compareToIgnoreCase("sslciphers") == 0 || command.compareToIgnoreCase("ciphers") == 0)
                {
                    processSSLCiphers();
                }
                else if (command.compareToIgnoreCase("sslprotocols") == 0)
                {
                    processSSLProtocols();
                }                
                else if (command.compareToIgnoreCase("connect") == 0)
                {
                        /* Test args */
                    if (args.length < 1)
                    {
                        System.out.println("Syntax error: connect <url>");
                        continue;
                    }

                    // Only the first argument is used; any further tokens are ignored.
                    processConnect(args[0]);
                }
                else if (command.compareToIgnoreCase("mconnect") == 0)
                {
                        /* Test args */
                    if (args.length < 1)
                    {
                        System.out.println("Syntax error: mconnect <url1> <url2> ... <urlN>");
                        continue;
                    }

                    processMConnect(args);
                }                
                else if (command.compareToIgnoreCase("accept") == 0)
                {
                        /* Test args */
                    if (args.length < 1)
                    {
                        System.out.println("Syntax error: accept <url>");
                        continue;
                    }

                    processAccept(args[0]);
                }
                else if (command.compareToIgnoreCase("maccept") == 0)
                {
                    /* <keepOpen> - true or false depending on whether created
                     * multi network connection passive is kept open or closed after accept
                     * (failed or succeeded) */
                    
                        /* Test args */
                    if (args.length < 2)
                    {
                        System.out.println("Syntax error: maccept <keepOpen> <url1> <url2> ... <urlN>");
                        continue;
                    }

                    // The first argument is keepOpen and the rest are URLs, so "maccept true u1
                    // u2" gives urls {u1, u2}.
                    String[] urls = new String[args.length - 1];
                    for (int i = 0; i < urls.length; i++)
                        urls[i] = args[i+1];
                    
                    // new Boolean yields true only for "true" in any letter case, so "yes" or "1"
                    // mean false here. The same applies to the copy argument of rawwrite and
                    // write.
                    processMAccept(new Boolean(args[0]).booleanValue(), urls);
                }                
                else if (command.compareToIgnoreCase("multi") == 0)
                {
                        /* Test args */
                    if (args.length < 1)
                    {
                        System.out.println("Syntax error: multi <index1> <index2> ... <indexN>");
                        continue;
                    }
                    
                    // Every argument must parse as an int; otherwise NumberFormatException ends
                    // the command before processMulti runs.
                    int[] mcIdx = new int[args.length];
                    for (int i = 0; i < mcIdx.length; i++)
                        mcIdx[i] = new Integer(args[i]).intValue();
                    
                    processMulti(mcIdx);
                }                
                else if (command.compareToIgnoreCase("add") == 0)
                {
                        /* Test args */
                    if (args.length < 2)
                    {
                        System.out.println("Syntax error: add <srcIndex> <destIndex>");
                        continue;
                    }
                    
                    processAdd(new Integer(args[0]).intValue(), new Integer(args[1]).intValue());
                }                
                else if (command.compareToIgnoreCase("start") == 0)
                {
                        /* Test args */
                    if (args.length < 1)
                    {
                        System.out.println("Syntax error: start <mamaged connection index>");
                        continue;
                    }
                    
                    processStart(new Integer(args[0]).intValue());
                }                
                else if (command.compareToIgnoreCase("rawwrite") == 0)
                {
                        /* Test args */
                    if (args.length < 5)
                    {
                        System.out.println("Syntax error: rawwrite <index> <flow> <type name> <count> <copy>");
                        continue;
                    }
                    
                    // The argument order is index, flow, packet type name, count, copy. Only the
                    // index, flow and count are parsed as numbers.
                    processRawWrite(new Integer(args[0]).intValue(), 
                            new Integer(args[1]).intValue(), 
                            args[2], 
                            new Integer(args[3]).intValue(), 
                            new Boolean(args[4]).booleanValue());
                }                
                else if (command.compareToIgnoreCase("write") == 0)
                {
                        /* Test args */
                    if (args.length < 5)
                    {
                        System.out.println("Syntax error: write <index> <flow> <dataLength> <count> <copy>");
                        continue;
                    }
                    
                    processWrite(new Integer(args[0]).intValue(), 
                            new Integer(args[1]).intValue(), 
                            new Integer(args[2]).intValue(), 
                            new Integer(args[3]).intValue(), 
                            new Boolean(args[4]).booleanValue());
                }                
                else if (command.compareToIgnoreCase("flush") == 0)
                {
                        /* Test args */
                    if (args.length < 1)
                    {
                        System.out.println("Syntax error: flush <index>");
                        continue;
                    }
                    
                    processFlush(new Integer(args[0]).intValue());
                }                
                else if (command.compareToIgnoreCase("stop") == 0)
                {
                        /* Test args */
                    if (args.length < 1)
                    {
                        System.out.println("Syntax error: stop <mamaged connection index>");
                        continue;
                    }
                    
                    processStop(new Integer(args[0]).intValue());
                }                
                else if (command.compareToIgnoreCase("close") == 0)
                {
                        /* Test args */
                    if (args.length < 1)
                    {
                        System.out.println("Syntax error: close <mamaged connection index>");
                        continue;
                    }
                    
                    processClose(new Integer(args[0]).intValue());
                }                
                else if (command.compareToIgnoreCase("level") == 0)
                {
                        /* Test args */
                    if (args.length < 2)
                    {
                        System.out.println("Syntax error: level <module> <level>");
                        continue;
                    }
                    
                    processLevel(args[0], args[1]);
                }                
                else if (command.compareToIgnoreCase("dumplog") == 0)
                {
                    processDumpLog();
                }                
                else if (command.compareToIgnoreCase("help") == 0)
                {
                    // help with any argument prints nothing.
                    if (args.length == 0)
                    {
                        String help = "";
                        help += "List of supported commands:";
                        help += "\n";
                        help += "list" +
                        "                                                  Display managed connection list";
                        help += "\n";
                        help += "ciphers" +
                        "                                               Displays supported and default enabled SSL cipher suites";
                        help += "\n";
                        help += "connect <url>" +
                        "                                         Establish a single network connection to a specified URL";
                        help += "\n";
                        help += "mconnect <url1> <url2> ... <urlN>" +
                        "                     Establish a multi network connection to a specified set of URLs";
                        help += "\n";
                        help += "accept <url>" +
                        "                                          Accept a single network connection through a specified URL";
                        help += "\n";
                        help += "maccept <keepOpen> <url1> <url2> ... <urlN>" +
                        "           Accept a multi network connection through a specified set of URLs. <keepOpen> specifies whether the passive multi-network connection used to accept the mc is kept open after the accept completes (successfully or failed)";
                        help += "\n";
                        help += "multi <index1> ... <indexN>" +
                        "                           Create a multi-connection using a set of network connection (specified by connection indices - list connections to obtain index)";
                        help += "\n";
                        help += "add <srcIndex> <destIndex>" +
                        "                            Add a managed connection (specified by srcIndex) to a multi-connection (specified by destIndex). (list connections to obtain index)";
                        help += "\n";
                        help += "start <index>" +
                        "                                         Start a managed connection (specified by connection index - list connections to obtain index)";
                        help += "\n";
                        help += "rawwrite <index> <flow> <packet type> <count> <copy>" +
                        "  Interactively create and write a set of packets of a specified type through a managed connection (specified by connection index - list connections to obtain index)";
                        help += "\n";
                        help += "write <index> <flow> <datalength> <count> <copy>" +
                        "      Write a set of data packets of specified length through a managed connection (specified by connection index - list connections to obtain index)";
                        help += "\n";
                        help += "flush <index>" +
                        "                                         Flush a managed connection (specified by connection index - list connections to obtain index)";
                        help += "\n";
                        help += "stop <index>" +
                        "                                          Stop a managed connection (specified by connection index - list connections to obtain index)";
                        help += "\n";
                        help += "close <index>" +
                        "                                         Close a managed connection (specified by connection index - list connections to obtain index)";
                        help += "\n";
                        help += "dumplog" +
                        "                                               Dumps trace log history to standard output stream";
                        help += "\n";
                        help += "level <package> <level>" +
                        "                               Set package traceOut level. Valid package names are:";
                        help += "                                                      Valid package names are:\n" +
                        "                                                          'link'    -  com.galletro.blackbird.nwlink package (includes all protocol specific links)\n" +
                        "                                                          'evs'     -  com.galletro.blackbird.evs.nio package\n" +
                        "                                                          'io'      -  com.galletro.blackbird.io.evs package\n" +
                        "                                                          'multi'   -  com.galletro.blackbird.io.multi package\n" +
                        "                                                          'pdu'     -  com.galletro.blackbird.pdu\n" +
                        "                                                          'clkrnl'  -  com.galletro.blackbird.client.kernel\n" +
                        "                                                          'client'  -  com.galletro.blackbird.client\n" +
                        "                                                          'all'     -  all above packages\n" +
                        "                                                      Valid levels are:\n" +
                        "                                                          'err','error','1'        - Puts out only error messages\n" +
                        "                                                          'warn','warning','2'     - Puts out error + warning messages\n" +
                        "                                                          'info','information','3' - Puts out error + warning + informational messages\n" +
                        "                                                          'verbose','4'            - Puts out error + warning + informational + verbose messages\n" +
                        "                                                          'dbg','debug','9'        - Puts out error + warning + informational + verbose + debug messages";
                        help += "\n";
                        help += "bye/exit" +
                        "                                              Exits this program";
                        
                        // The whole help text is built first and printed as one block.
                        System.out.println(help);
                    }
                }
                
                else
                {
                    // The unknown command is echoed using the first token only.
                    System.out.println("Unknown command [" + command + "]");
                }
                }
                catch (NumberFormatException e)
                {
                    // The exception message names the text that failed to parse.
                    System.out.println("Syntax error: invalid number [" + e.getMessage() + "]");
                }
            }
            
        }
        catch (Exception e)
        {
            // This is reached for exceptions not handled inside the loop, such as one from
            // readLine or a handler exception other than NumberFormatException. The loop ends, the
            // stack trace is printed, and the finally block still stops the reader thread.
            out("Unhandled exception [" + e + ", " + e.getMessage() + "]");
            e.printStackTrace();
        }
        finally
        {
                /* Stop reader thread */
            readerThread.stop();
        }
    }
    
    
    /* main() for static context */
    public static void main(String[] args) throws Exception
    {
        // The constructor can throw while creating the reader thread's dispatcher. In that case
        // run is never called and the exception leaves main.
        Connection mci = new Connection();
        mci.run();
    }
    
// %%%%%%%%%%%%%%%%%%%%%% Classes %%%%%%%%%%%%%%%%%%%%%% //
    
    /* Managed connection class */
    private class ManagedConnection implements IIOConnectionPacketHandler
    {
        /* Connection type - single or multi */
        final int type;
                
        /* i/o connection */
        IIOConnection ioConnection;
        
        /* managed connection object */
        final Object data;

        /* closed indicator */
        volatile boolean closed;
        
        /**
         * ioConnection is not final because the multi wrappers are built with null and get it
         * assigned once a factory or accept returns. data holds the URL for NetworkConnection and
         * is null for the other wrappers. Each wrapper is both the list entry and the packet
         * handler registered when it is started.
         */
        ManagedConnection(int type, IIOConnection ioConnection, Object data)
        {
            this.type = type;
            this.ioConnection = ioConnection;
            this.data = data;
        }
        
        /* Start */
        final void start(IEvsDispatcher dispatcher) throws Exception
        {
            // read with a dispatcher and this as handler opens the inbound stream; received
            // packets and read errors then arrive in handlePacket. Library exceptions are mapped
            // to plain Exceptions whose messages the command handlers print.
            try
            {
                    /* Start the connection */
                ioConnection.read(dispatcher, this);
            }
            
            catch (EIOConnectionClosedException e)
            {
                throw new Exception("Connection is closed");
            }
            
            catch (EIOConnectionFailedException e)
            {
                throw new Exception("Connection has failed");
            }
            
            catch (EIOInboundStreamOpenException e)
            {
                throw new Exception("Connection already started");
            }
            
            catch (EIOInboundStreamClosedException e)
            {
                // Opening a stream is not expected to report it as closed, so this case is raised
                // as an InternalError rather than an ordinary failure.
                throw new InternalError("'Stream closed' exception thrown when trying to open stream!");
            }
        }
        
        /* Is started? */
        final boolean isStarted()
        {
            try
            {
                // Started means the inbound stream is open. A closed connection and any other I/O
                // error both count as not started, the latter is also traced, and no exception
                // ever reaches the caller. This is why the stop polling ends once a connection is
                // closed or failing.
                return ioConnection.isInboundStreamOpen();
            }
            
            catch (EIOConnectionClosedException e)
            {
                return false;
            }
            
            catch (EIOException e)
            {
                traceOut("Received exception while checking if connection is started [" + 
                        e.getMessage() + "]");
                
                return false;
            }
        }
        
        /* Write */
        final void write(IIOPacket packet, int count, boolean copy) throws Exception
        {
            try
            {
                // Each pass writes one packet. If an exception occurs partway through, the earlier
                // packets have already been written and the rest are skipped.
                for (int c = 0; c < count; c++)
                {
                    IIOPacket writePacket = null;
                    
                    if (!copy)
                        writePacket = packet;
                    else
                        writePacket = (IIOPacket)packet.clone();
                    
                    ioConnection.write(writePacket, null, copy ? 1 : 0);
                }
            }
            
            catch (EIOConnectionClosedException e)
            {
                throw new Exception("Connection is closed");
            }
            
            catch (EIOConnectionFailedException e)
            {
                throw new Exception("Connection has failed");
            }
            
            catch (EIOFlushPendingException e)
            {
                // No async flush is requested anywhere in this class, so a pending-flush report is
                // raised as an InternalError.
                throw new InternalError("Flush pending async completion when no async flush has been submitted!");
            }
        }
        
        /* flush */
        final void flush() throws Exception
        {
            try
            {
                ioConnection.flush(null);
            }
            
            catch (EIOConnectionClosedException e)
            {
                throw new Exception("Connection is closed");
            }
            
            catch (EIOConnectionFailedException e)
            {
                throw new Exception("Connection has failed");
            }
            
            catch (EIOFlushPendingException e)
            {
                throw new InternalError("Flush pending async completion when no async flush has been submitted!");
            }
        }
        
        /* Stop */
        final void stop() throws Exception
        {
            try
            {
                // read with two nulls is the counterpart of start and closes the inbound stream.
                // Stopping a connection that was never started maps to "Connection not started".
                ioConnection.read(null, null);
            }
            
            catch (EIOConnectionClosedException e)
            {
                throw new Exception("Connection is closed");
            }
            
            catch (EIOConnectionFailedException e)
            {
                throw new Exception("Connection has failed");
            }
            
            catch (EIOInboundStreamClosedException e)
            {
                throw new Exception("Connection not started");
            }
            
            catch (EIOInboundStreamOpenException e)
            {
                throw new InternalError("'Stream open' exception thrown when trying to close stream!");
            }
        }
        
        /* Close */
        final void close() throws Exception
        {
            try
            {
                // closed is set only after a close that did not throw, so a failed close leaves
                // the wrapper shown as open. A wrapper whose ioConnection was never assigned is
                // simply marked closed.
                if (ioConnection != null)
                    ioConnection.close();
                
                closed = true;
            }
            
            catch (EIOInboundStreamOpenException e)
            {
                // Close refuses while the inbound stream is open, so a started entry must be
                // stopped first.
                throw new Exception("Connection is currently started (needs to be stopped before it can be closed)");
            }
            
            catch (EIOFlushPendingException e)
            {
                throw new Exception("Async flush pending completion on connection");
            }
        }
        
        /* is close? */
        final boolean isClosed()
        {
            // This reflects only closes made through this wrapper; it does not query the
            // connection.
            return closed;
        }
        
        /* Packet received handler */
        public final void handlePacket(EIOException readException, IIOPacket packet) 
        {
            // A null readException means a packet arrived, and it is printed. Otherwise the
            // connection has failed and is closed here. The wrapper stays in the managed list, and
            // its toString then shows it as closed.
            if (readException == null)
            {
                out("Received packet " + packet);
            }
            else
            {
                out("Connection " + this + " failed [" + readException.getMessage() + "]");
                
                try
                {
                    close();
                }
                
                catch (Exception e)
                {
                    // A close failure here goes to the trace rather than the console, and nothing
                    // is rethrown to the caller of handlePacket.
                    traceOut("Failed to close connection on failure [" + e.getMessage() + "]");
                }
            }
        }
    }
    
    
    /* Single network connection object */
    private class NetworkConnection extends ManagedConnection
    {
        NetworkConnection(IIOConnection ioConnection, String url)
        {
            // The URL is kept as data so toString can show it.
            super(CONNECTION_TYPE_NETWORK, ioConnection, url);
        }
        
        /* ToString override */
        public final String toString()
        {
            // Example: " [nw, <url>, stopped, open] ". The started state is queried from the
            // connection on every call, while the closed state comes from the wrapper's own flag.
            return " [nw, " + 
                            (String)data + ", " + 
                            (isStarted() ? "started" : "stopped") + ", " +
                            (isClosed() ? "closed" : "open") + 
                            "] ";
        }
        
    }
    
    
    /* Multi network connection object */ 
    private class MultiNetworkConnection extends ManagedConnection 
    implements IIOConnectionEventHandler
    {

        MultiNetworkConnection()
        {
            // The wrapper starts with a null ioConnection; processMConnect and processMAccept
            // assign it once the connection exists.
            super(CONNECTION_TYPE_MULTI_NETWORK, null, null);
        }

        /* Multi network connection event handler */
        public final void handleEvent(int id, Object eventData)
        {
            // Event ids other than the three below are ignored. Each case casts eventData to the
            // matching IOMultiNetworkConnectionEvents class and prints its descriptor, adding the
            // cause for connect-fail and down events.
            switch (id)
            {
                /* connection connect fail */
                case 300:
                { 
                    IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData edata = 
                        (IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData)eventData;
                    out("MultiNetworkConnection event [CONNECTION CONNECT FAIL, " + 
                            edata.descriptor + ", " + edata.cause + "]");

                    break;
                }
                /* connection up */
                case 301:
                {
                    IOMultiNetworkConnectionEvents.ConnectionUpEventData edata = 
                        (IOMultiNetworkConnectionEvents.ConnectionUpEventData)eventData;
                    out("MultiNetworkConnection event [CONNECTION  UP, " + 
                            edata.descriptor + "]");
                    
                    break;
                }
                /* connection down */
                case 302:
                {
                    IOMultiNetworkConnectionEvents.ConnectionDownEventData edata = 
                        (IOMultiNetworkConnectionEvents.ConnectionDownEventData)eventData;
                    out("MultiNetworkConnection event [CONNECTION  DOWN, " + 
                            edata.descriptor + ", " + edata.cause + "]");
                    break;
                }
            }
        }

        
        /* ToString override */
        public final String toString()
        {
            // No URL is shown because the wrapper's data is null. Example: " [multinw, started,
            // open] ".
            return " [multinw, " + 
                            (isStarted() ? "started" : "stopped") + ", " +
                            (isClosed() ? "closed" : "open") + 
                            "] ";
        }
        
    }
    
    
    /* Multi network connection passive object */ 
    private class MultiNetworkConnectionPassive extends ManagedConnection 
    {

        MultiNetworkConnectionPassive()
        {
            // Listed only by maccept with keepOpen true, so that the passive connection can later
            // be closed by its index.
            super(CONNECTION_TYPE_MULTI_NETWORK_PASSIVE, null, null);
        }
        
        /* ToString override */
        public final String toString()
        {
            // Only the wrapper's closed flag is shown; isStarted is not queried for this type.
            return " [multinwp, " + 
                            (isClosed() ? "closed" : "open") + 
                            "] ";
        }
    }
    
    
    /* Multi connection object */
    private class MultiConnection extends ManagedConnection
    implements IIOConnectionEventHandler
    {
        MultiConnection()
        {
            // The ioConnection is assigned by processMulti after IOMultiConnection.create returns.
            super(CONNECTION_TYPE_MULTI, null, null);
        }
        
        /* Add individual connection to multi */
        final void add(IIOConnection ioc) throws Exception
        {
            ((IOMultiConnection)ioConnection).add(ioc);
        }
        
        /* Multi-connection event handler */
        public final void handleEvent(int id, Object eventData)
        {
            // Id 100 reports a connection added and 101 a connection removed, with its cause. Any
            // other id is ignored.
            switch (id)
            {
                /* connection added */
                case 100:
                {
                    IOMultiConnectionEvents.ConnectionAddEventData edata = 
                        (IOMultiConnectionEvents.ConnectionAddEventData)eventData;
                    out("MultiConnection event [CONNECTION ADD, " + 
                            edata.connection + "]");
                    break;
                }
                /* connection removed */
                case 101:
                {
                    IOMultiConnectionEvents.ConnectionRemoveEventData edata = 
                        (IOMultiConnectionEvents.ConnectionRemoveEventData)eventData;
                    out("MultiConnection event [CONNECTION REMOVE, " + 
                            edata.connection + ", " + edata.cause + "]");
                    break;
                }
            }
        }

        
        /* ToString override */
        public final String toString()
        {
            // The count is read from the multi-connection on every call, so it reflects
            // connections added or removed since creation, including those added by the add
            // command.
            return " [multi, " + 
                            "count=" + ((IOMultiConnection)ioConnection).getConnectionCount() + ", " +
                            (isStarted() ? "started" : "stopped") + ", " +
                            (isClosed() ? "closed" : "open") + 
                            "] ";
        }
    }
    
    
    /* ReaderThread object */
    private class ReaderThread implements IEvsPortEventHandler, Runnable
    {
        /* running indicator */
        private volatile boolean flgRunning;
        
        /* thread handle */
        private Thread thread;
        
        /* dispatcher for thread */
        private IEvsDispatcher dispatcher;
        
        /* DPC action opcodes */
        private final int DPC_ACTION_OPCODE_MC_START = (0);
        /**
         * These opcodes are carried in each DPCAction and switched on in handleEvent to choose
         * between start, stop and add-to-multi.
         */
        private final int DPC_ACTION_OPCODE_MC_STOP = (1);
        private final int DPC_ACTION_OPCODE_MULTI_ADD = (2);
        
        /* Constructor - required to throw exception */
        ReaderThread() throws Exception
        {
            /* create dispatcher - but don't start it */
            dispatcher = EvsDispatcher.create("Reader", true, null);
        }
        
        /* Execute DPC action */
        private void executeDPCAction(int opcode, Object opdata, boolean sync) throws Exception
        {
            // The action is posted to this thread's dispatcher with this ReaderThread as the event
            // handler, so handleEvent receives it on the reader thread. In sync mode the caller
            // then blocks on the action's monitor until it is complete, and rethrows the exception
            // the action stored. When sync is false the caller returns right after posting and
            // never sees the result.
            traceOut("Executing DPC action {opcode=" + opcode + ", sync=" + sync + ")...");
            
            /* create DPC action object */
            DPCAction action = new DPCAction(opcode, opdata, sync);
            
            /* post DPC action to dispatcher */
            EvsDPCPort.create(true).post(dispatcher, (byte) 15, this, action);
            
            /* if sync, wait until action is complete */
            if (sync)
            {
                synchronized (action)
                {
                    // The loop re-checks complete, so a wake-up before completion is handled, and
                    // so is completion before the caller reaches wait. Interrupts are ignored and
                    // waiting continues.
                    while (!action.complete)
                    {
                        try
                        {
                            action.wait();
                        }
                        
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                
                /* Throw exception if status is non null */
                if (action.status != null)
                    throw action.status;
            }
        }
        
        /* Complete DPC action */
        private void completeDPCAction(DPCAction action, Exception status)
        {
            // This runs on the reader thread. complete and status are written under the action's
            // monitor, which also makes them visible to the caller waiting on it. A non-sync
            // action is marked complete but no thread is notified.
            traceOut("Completing DPC action {opcode=" + action.opcode + ", sync=" + action.sync + ")...");
            
            synchronized (action)
            {
                action.complete = true;
                action.status = status;
                
                /* notify waiting threads upon completion - if sync */
                if (action.sync)
                    action.notifyAll();
            }
        }

        /* start reader thread */
        final void start()
        {
            /* if not already started */
            if (thread == null)
            {
                // thread is null before the first start and after stop, so calling start while
                // already running does nothing.
                traceOut("Starting reader thread...");
                
                /* Launch the reader thread */
                thread =  new Thread(this, "Reader");
                thread.start();
                
                /* Block until it is up and running */
                synchronized (this)
                {
                    // This waits until run has acquired the dispatcher and set flgRunning, so no
                    // command can post an action before the dispatcher is being served. The loop
                    // also covers the case where run sets the flag before this thread reaches
                    // wait.
                    while (!flgRunning)
                    {
                        try
                        {
                            this.wait();
                        }
                        
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
            }
        }
    
        /* Start managed connection */
        final void startManagedConnection(ManagedConnection mc) throws Exception
        {
            /* If reader thread or caller */
            if (thread != Thread.currentThread())
            {
                // From the console thread, the work is handed to the reader thread and this call
                // waits for it. When handleEvent calls this method on the reader thread, thread
                // equals the current thread and mc.start runs directly. The stop and add methods
                // below use the same split.
                traceOut("Executing DPC action to start managed connection" + mc);
                
                executeDPCAction(DPC_ACTION_OPCODE_MC_START, mc, true /* synchronously */);
            }
            else
            {
                mc.start(dispatcher);
            }
        }

        /* Stop managed connection */
        final void stopManagedConnection(ManagedConnection mc) throws Exception
        {
            /* If reader thread or caller */
            if (thread != Thread.currentThread())
            {
                traceOut("Executing DPC action to stop managed connection" + mc);
                
                executeDPCAction(DPC_ACTION_OPCODE_MC_STOP, mc, true /* synchronously */);
                
                    /* Wait until connection is actually stopped */
                do
                {
                    // The posted stop has completed, but the stream may not be closed yet, so this
                    // sleeps in 100 ms steps until isStarted is false. A stream that takes 250 ms
                    // to close is checked at 100, 200 and 300 ms, costing three sleeps.
                    traceOut("Waiting for managed connection to actually stop" + mc);
                    Thread.currentThread().sleep(100);
                }
                while (mc.isStarted());
            }
            else
            {
                // On the reader thread, read with two nulls runs directly and closes the inbound
                // stream.
                mc.stop();
            }
        }
        
        /* Add managed connection to another managed connection */
        final void addManagedConnectionToMultiConnection(ManagedConnection srcMc, MultiConnection destMc) throws Exception
        {
            /* If reader thread or caller */
            if (thread != Thread.currentThread())
            {
                traceOut("Executing DPC action to add managed connection" + srcMc + 
                        "to multi connection" + destMc);
                
                executeDPCAction(DPC_ACTION_OPCODE_MULTI_ADD, 
                        new MultiAddDPCData(srcMc, destMc), true /* synchronously */);
            }
            else
            {
                // On the reader thread, the source's i/o connection is added to the
                // multi-connection. The source wrapper itself is untouched here; processAdd
                // removes it from the list.
                destMc.add(srcMc.ioConnection);
            }
        }
        
        /* stop reader thread */
        final void stop()
        {
            /* if started */
            if (thread != null)
            {
                // Calling stop when the thread was never started, or a second time, does nothing
                // because thread is null.
                traceOut("Stopping...");
                
                // The flag is cleared before waking the dispatcher, so the run loop sees it as
                // soon as its current dispatch call returns.
                flgRunning = false;
                
                    /* if this is being executed under different thread */
                if (thread != Thread.currentThread())
                {
                    /* post an empty DPC event to wake up the dispatcher */
                    EvsDPCPort.create(true).post(dispatcher, (byte) 15, this, null);
                    
                    /* Join with thread */
                    while (true)
                    {
                        // join is retried after interrupts, so stop returns only once run has
                        // finished. When stop runs on the reader thread itself, no wake-up or join
                        // happens, and the loop ends after the current event returns.
                        try
                        {
                            thread.join();
                            break;
                        }
                        
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                
                    /* reset thread */
                thread = null;
            }
        }

        /* reader thread run() */
        public final void run()
        {
            traceOut("Started...");
            
            /* acquire dispatcher */
            try
            {
                // The dispatcher is acquired on this thread, which is the one that will dispatch.
                // Either acquire failure aborts the thread with an InternalError.
                dispatcher.acquire();
            }
            
            catch (EEvsObjectHotException e)
            {
                throw new InternalError("Failed to acquire dispatcher [" + e.getMessage() + "]");
            }
            
            catch (EEvsObjectBusyException e)
            {
                throw new InternalError("Failed to acquire dispatcher [" + e.getMessage() + "]");
            }

            /* Set running to true and notify */
            synchronized (this)
            {
                // Setting the flag while holding the monitor pairs with the wait in start, which
                // then returns.
                flgRunning = true;
                notify();
            }
            
            while (flgRunning)
            {
                try
                {
                    // Posted DPC events are delivered to handleEvent from inside this call. Any
                    // Exception from dispatch is traced and the loop goes on for as long as
                    // flgRunning is true.
                    dispatcher.dispatch(-1);
                }
                
                catch (Exception e)
                {
                    traceOut("Received exception from dispatch [" + e.getMessage() + "] Ignoring...");
                }
            }
            
            traceOut("Stopped...");
        }
        
        /* Process an event */
        public final void handleEvent(IEvsPortEvent event)
        {
            /* Was it a DPC action? */
            if (event.getData() instanceof DPCAction)
            {
                // Events carrying any other data, such as the null-data wake-up posted by stop,
                // fall through and are ignored.
                DPCAction action = (DPCAction)event.getData();
                
                traceOut("Received DPC action {opcode=" + action.opcode + ", sync=" + action.sync + ")...");
                
                // Any Exception from the operation is caught and stored as status, and
                // completeDPCAction passes it to the waiting caller, which rethrows it.
                Exception status = null;
                
                /* Execute the DPC action */
                try
                {
                    switch (action.opcode)
                    {
                        case DPC_ACTION_OPCODE_MC_START:
                        {
                            // Running on the reader thread, this call takes the direct branch and
                            // does not post another action. The stop and add cases below behave
                            // the same way.
                            startManagedConnection((ManagedConnection)action.opdata); 
                            
                            break;
                        }
                        
                        case DPC_ACTION_OPCODE_MC_STOP:
                        {
                            stopManagedConnection((ManagedConnection)action.opdata); 
                            
                            break;
                        }
                        
                        case DPC_ACTION_OPCODE_MULTI_ADD:
                        {
                            addManagedConnectionToMultiConnection(
                                    ((MultiAddDPCData)action.opdata).srcMc, 
                                    ((MultiAddDPCData)action.opdata).destMc); 
                            
                            break;
                        }
                        
                        default:
                        {
                            throw new InternalError("INVALID DPC action opcode!");
                        }
                    }
                }
                
                catch (Exception e)
                {
                    /* transfer exception to caller */
                    status = e;
                }
                
                // This is reached whether the action succeeded or threw an Exception, so a waiting
                // caller is released in both cases.
                completeDPCAction(action, status);
            }
        }
        
        /**
         * A DPCAction carries only one data object, so this pairs the source and destination
         * wrappers for the add opcode.
         */
        private class MultiAddDPCData
        {
            ManagedConnection srcMc;
            MultiConnection destMc;
        
            MultiAddDPCData(ManagedConnection srcMc, MultiConnection destMc)
            {
                this.srcMc = srcMc;
                this.destMc = destMc;
            }
        }

        /* Private class DPCAction */
        private class DPCAction
        {
            /**
             * opdata is the ManagedConnection for start and stop, and a MultiAddDPCData for add.
             * sync is fixed when the action is posted. complete and status are set once by
             * completeDPCAction and read by the waiting caller, both under the action's monitor.
             */
            int opcode;
            Object opdata;
            boolean sync;
            boolean complete;
            Exception status;
            
            DPCAction(int opcode, Object opdata, boolean sync)
            {
                this.opcode = opcode;
                this.opdata = opdata;
                this.sync = sync;
                
                complete = false;
            }
        }
    };
    
}

package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsException;
import com.galletro.blackbird.evs.EEvsIOCancelledException;
import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsIOPendingException;
import com.galletro.blackbird.evs.EEvsNotOwnerException;
import com.galletro.blackbird.evs.EEvsObjectBusyException;
import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.EEvsTimeoutException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsNetworkPortPortEvent;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;
import com.galletro.blackbird.evs.nio.EvsDispatcher;
import com.galletro.blackbird.evs.nio.EvsNetworkPort;
import com.galletro.blackbird.evs.nio.EvsTimerPort;
import com.galletro.blackbird.io.EIOConnectionAlreadyConnectedException;
import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOConnectionFailedException;
import com.galletro.blackbird.io.EIOConnectionNotConnectedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOFlushPendingException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.EIOInboundStreamOpenException;
import com.galletro.blackbird.io.EIOTimeoutException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOConnectionStatistics;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.sys.ESysIoctlException;
import com.galletro.blackbird.sys.ISysIoctl;
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysListElement;
import com.galletro.blackbird.sys.SysListHead;
import com.galletro.blackbird.sys.SysStatistics;
import com.galletro.blackbird.sys.SysTrace;

import java.text.NumberFormat;
import java.util.Random;

/**
 * Packet based connection on top of a network port.
 * <p>
 * A connection is either active (client) or passive (server). Passive
 * connections can only accept incoming connections, each of which is
 * returned as a new connection instance. Active connections exchange
 * packets that are encoded and decoded by the supplied packet serializer,
 * while keep-alive pings are handled by the ping manager. When created in
 * threaded mode all public operations are synchronized on the connection.
 **/

public final class IONetworkConnection extends IOObject
    implements
        IEvsPortEventHandler,
        IIOConnection, 
        ISysIoctl
{
    /**************************************************************************
     * Public classes.
     **************************************************************************/

    /** Random failure injection used to test connection failure handling. */

    public final class FailureGovernor
    {
        /**********************************************************************
         * Private fields.
         **********************************************************************/

        // The random failure percentages as read from configuration parameters
        // (in thousandths of a percent).

        private final int writeFailPct =
            Math.max(
                Math.min(
                    (int)(SysConfig.getConfigValue(
                            SysConfig.getProperties(),
                            "bb.io.nwconn.randomFailures.writeFailPct",
                            0.0)*1000.0),
                    1000*100),
                0);
        /**
         * Same scaling and clamping as the write percentage.
         */
        private final int readFailPct =
            Math.max(
                Math.min(
                    (int)(SysConfig.getConfigValue(
                            SysConfig.getProperties(),
                            "bb.io.nwconn.randomFailures.readFailPct",
                            0.0)*1000.0),
                    1000*100),
                0);
        /**
         * Same scaling; the check runs once per one-second timer event, so 1.0 gives about one
         * failure per 100 seconds.
         */
        private final int timerFailPct =
            Math.max(
                Math.min(
                    (int)(SysConfig.getConfigValue(
                            SysConfig.getProperties(),
                            "bb.io.nwconn.randomFailures.timerFailPct",
                            0.0)*1000.0),
                    1000*100),
                0);
        
        // Random generators for write, read and timer decisions.
        // These generators are not created if the corresponding properties are
        // 0, respectively.
 
        private final Random writeRandom;
        private final Random readRandom;
        private final Random timerRandom;
        
        // The governor timer port.
        
        private final IEvsTimerPort timer;
        
        // Forced one-shot failure flags.
        
        private volatile boolean forceFailOnNextRead;
        private volatile boolean forceFailOnNextWrite;
        
        /**********************************************************************
         * Construction.
         **********************************************************************/

        /**
         * Constructs this class.
         */

        FailureGovernor()
        {
            Random _masterRandom;
            
            // Create a master random generator using a seed based on the
            // current time.
            
            _masterRandom = new Random(System.currentTimeMillis());
            
            // Based on the configured percentages, create corresponding
            // random generators using seed values based on the master random
            // generator and the current time.
            
            writeRandom =
                (writeFailPct > 0 ?
                 new Random(
                     System.currentTimeMillis()
                     +_masterRandom.nextInt(Integer.MAX_VALUE)) :
                 null);
            
            readRandom =
                (readFailPct > 0 ?
                 new Random(
                     System.currentTimeMillis()
                     +_masterRandom.nextInt(Integer.MAX_VALUE)) :
                 null);
            
            timerRandom =
                (timerFailPct > 0 ?
                 new Random(
                     System.currentTimeMillis()
                     +_masterRandom.nextInt(Integer.MAX_VALUE)) :
                 null);
            
            // Create a new timer that is used to drive the timer events used
            // for the random failures.
            
            timer = (timerFailPct > 0 ? EvsTimerPort.create(true) : null);
            
            // Output startup parameters.
            
            trace.outln(
                    "Connection - Random failures parameters:\n"+
                    "  Write failure="+writeFailPct/1000.0+"%\n"+
                    "  Read failure="+readFailPct/1000.0+"%\n"+
                    "  Timer failure="+timerFailPct/1000.0+"%",
                4);
        }
        
        /**********************************************************************
         * Private methods.
         **********************************************************************/
        
        /** An EVS port event handler to receive timer events. */
        
        private final class TimerEventHandler implements IEvsPortEventHandler
        {
            /**
             * [IEvsPortEventHandler implementation] - Callback called each time
             * a timer event occurs.
             */
            
            public void handleEvent(IEvsPortEvent event)
            {
                handleTimerEvent();
            }
        }

        /** The private timer event handler method. */
        
        private void handleTimerEvent()
        {
            if (trace.debug)
                trace.debugln("Received failure timer event...");
            
            // Based on a new probability calculation, cause a forced connection
            // failure.  A failure exception returned is only traced.
            
            if (failOnTimer())
            {
                trace.outln(
                        "Intentionally failing connection (random on timer)...",
                        2);
                
                // Exceptions from fail, such as an already failed or closed connection, are only
                // traced so the timer keeps running.
                try { fail(new Exception("Random force fail on timer")); }
                catch (EIOException e)
                {
                    trace.outln(
                            "Failed to intentionally fail connection"+
                            " ["+e.getMessage()+"]",
                            2);
                }
            }
            else if (trace.debug)
                trace.debugln("Not failing connection.");
        }
        
        /**********************************************************************
         * Package private methods.
         **********************************************************************/
        
        /**
         * Returns true if a forced failure is expected when the next read
         * packet is received.  Unless a one-shot failure was forced, the
         * method always returns false if the
         * bb.io.nwconn.randomFailures.readFailPct property had a value of 0
         * when this connection was constructed.
         *
         * @return  true if intentional connection failure is desired on read.
         */
    
        final boolean failOnRead()
        {
            // Depending on forced one-shot failures or the random failure 
            // setting, determine whether to fail the connection.
            
            if (forceFailOnNextRead)
            {
                // The one-shot flag is cleared before returning, so a forced failure fires exactly
                // once.
                forceFailOnNextRead = false;
                return true;
            }
            else
                return (readFailPct > 0 ? readRandom.nextInt(1000*100) < readFailPct : false);
        }
        
        /**
         * Returns true if a forced failure is expected when a new write is about
         * to be executed.  Unless a one-shot failure was forced, the method
         * always returns false if the
         * bb.io.nwconn.randomFailures.writeFailPct property had a value of 0
         * when this connection was constructed.
         *
         * @return  true if intentional connection failure is desired on write.
         */
    
        final boolean failOnWrite()
        {
            // Depending on forced one-shot failures or the random failure 
            // setting, determine whether to fail the connection.
            
            if (forceFailOnNextWrite)
            {
                // Same one-shot rule as for reads.
                forceFailOnNextWrite = false;
                return true;
            }
            else
                return (writeFailPct > 0 ? writeRandom.nextInt(1000*100) < writeFailPct : false);
        }
        
        /**
         * Returns true if the write call itself should also be failed.  The
         * method always returns false if the
         * bb.io.nwconn.randomFailures.writeFailPct property had a value of 0
         * when this connection was constructed.
         *
         * @return  true if the write call should also be failed.
         */
    
        final boolean failWriteCall()
        {
            // Toss a coin to decide whether the write call fails as well.
            
            return (writeFailPct > 0 ? writeRandom.nextInt(1000*100) < 1000*50 : false);
        }
        
         /**
         * Returns true if a forced failure is expected when the next timer
         * event occurs.  The method always returns false if the
         * bb.io.nwconn.randomFailures.timerFailPct property had a value of 0
         * when this connection was constructed.
         *
         * @return  true if forced failure when timer expires.
         */
    
        final boolean failOnTimer()
        {
            // Depending on the random failure setting, determine whether to
            // fail the connection.
            
            return (timerFailPct > 0 ? timerRandom.nextInt(1000*100) < timerFailPct : false);
        }
        
        /**
         * Starts up the failure governor.
         *
         * @param   dispatcher      Dispatcher used for all governor timer
         *                          events.
         */
        
        final void start(IEvsDispatcher dispatcher)
        {
            // With no timer percentage there is no timer, so starting does nothing.
            if (timer != null)
            {
                // Start the timer with a one second interval.
                
                try
                {
                    // Restarting a timer that is already running throws EEvsObjectHotException,
                    // which is ignored, so start may be called on every read.
                    timer
                        .start(
                            dispatcher,
                            (byte)15,
                            1000, /* one second interval */
                            new TimerEventHandler(),
                            null);
                }
                catch (EEvsObjectHotException e) {}
            }
        }
        
        /**
         * Shuts down the failure governor.
         */
        
        final void stop()
        {
            // Ensure that if the timer is started, it is shut down.
            
            if (timer != null) timer.stop();
        }
        
        /**********************************************************************
         * Public methods.
         **********************************************************************/
        
        /** Forces a failure directly on the next read that
         * will occur on this network connection. */
        
        public final void forceFailOnNextRead() { forceFailOnNextRead = true; }
        
        /** Forces a failure directly on the next write that
         * will occur on this network connection. */
        
        public final void forceFailOnNextWrite() { forceFailOnNextWrite = true; }
        
        /** Forces a failure directly on this network connection. */
        
        public final void forceFail() throws EIOException 
        { fail(new Exception("Explicit force failed by user")); }
    }

    /** Parameters wrapper for the connection. */
    
    public static final class Parameters
    {
        /**********************************************************************
         * Fields.
         **********************************************************************/
        
        // The ping interval.
        
        final int pingInterval;
        
        // The auto flush size.
        
        final int autoFlushSize;
        
        /**********************************************************************
         * Private construction.
         **********************************************************************/
        
        // Constructs this class. 
        //
        // @param   requestedPingInterval
        //              The requested ping interval in milliseconds for
        //              the connection. The configured value is used if
        //              0 is specified.
        // @param   requestedAutoFlushSize
        //              The requested autoflush size for the connection.
        //              The configured value is used if 0 is specified.
        
        private Parameters(
            int requestedPingInterval,
            int requestedAutoFlushSize)
        {
            // Initialize the values of all the parameter fields. For each
            // parameter process the following:
            //
            // 0 indicates to set the parameter value to the value of the
            //   property of the same name, or to the default if no such
            //   property is present.
            //
            // Other values specify the actual parameter value.
            
            pingInterval =
                (requestedPingInterval == 0 ?
                 (int)SysConfig.getConfigValue(
                     System.getProperties(),
                     "bb.io.nwconn.pingInterval",
                     -1.0) :
                 requestedPingInterval);
            
            // With no property set the autoflush size defaults to 8192.
            autoFlushSize =
                (requestedAutoFlushSize == 0 ?
                 (int)SysConfig.getConfigValue(
                     System.getProperties(),
                     "bb.io.conn.autoFlushSize",
                     8192.0) :
                 requestedAutoFlushSize);
        }
        
        /**********************************************************************
         * Public methods.
         **********************************************************************/

        public final int getPingInterval() { return pingInterval; }

        public final int getAutoFlushSize(){ return autoFlushSize; }

        /**********************************************************************
         * Static methods.
         **********************************************************************/
        
        /**
         * Constructs a new parameters instance. If parameters are not
         * specified (with the value 0) then their values are taken from the
         * configuration using the property names listed below.
         *
         * <ul>
         * <li>Ping interval - Via property <code>bb.io.nwconn.pingInterval</code>.
         * <li>Autoflush size - Via property <code>bb.io.conn.autoFlushSize</code>.
         * </ul>
         * 
         * @param   requestedPingInterval       The ping interval to use for the
         *                                      new connection (0 indicates
         *                                      that the default should be
         *                                      used).
         * @param   requestedAutoFlushSize      Autoflush size to use for the new
         *                                      connection (0 indicating use
         *                                      of default).
         * @return  A newly constructed parameters instance.
         */
            
        public static Parameters create(
            int requestedPingInterval,
            int requestedAutoFlushSize)
        { 
            return new Parameters(requestedPingInterval, requestedAutoFlushSize); 
        }
            
        /**
         * Constructs a new parameters instance with the default parameter
         * values. See {@link #create(int, int)} for information on how the
         * default values are taken from the configuration.
         */
            
        public static Parameters create() 
        { 
            return new Parameters(0, 0); 
        }
            
        /** Clone a set of parameters. */
        
        public final Object clone()
        { 
            // Clone goes through create, so stored non-zero values carry over unchanged; a zero
            // stored earlier would be looked up in configuration again.
            return Parameters.create(pingInterval, autoFlushSize); 
        }
            
        /** Overidden. @see java.lang.Object#toString() */
            
        public final String toString()
        { 
            return "[pingInterval="+pingInterval+" autoFlushSize="+autoFlushSize+"]"; 
        }
    }

    /** Statistics generated for the connection. */

    public final class Statistics extends SysStatistics implements IIOConnectionStatistics
    {
        /**********************************************************************
         * Fields.
         **********************************************************************/

        private NumberFormat format = NumberFormat.getInstance();

        // Various time fields.

        private long startTime;
        private long deltaStartTime;

        // Statistics values for the last dump round. Used to calculate delta
        // values.

        private long numReadsPostedLast;
        private long numPacketsReadLast;
        private long numBytesReadLast;
        private long numPacketsWrittenLast;
        private long numFlushesLast;
        private long numFlushesSyncLast;

        // These are the statistics totals for various statistic points.

        long numReadsPosted;
        long numPacketsRead;
        long numBytesRead;
        long numPacketsWritten;
        long numFlushes;
        long numFlushesSync;

        /**********************************************************************
         * Private constructor.
         **********************************************************************/

        private Statistics(boolean threaded)
        {
            // Initialize the format instance used to convert numbers to strings.

            format.setMaximumFractionDigits(2);
        }

        /**********************************************************************
         * Private methods.
         **********************************************************************/

        /** @see com.galletro.blackbird.sys.SysStatistics#init() */

        protected final void init()
        {
            // Rates are measured from this point; init copies the current totals into the
            // last-round values so the first delta starts at zero.
            startTime = deltaStartTime = System.currentTimeMillis();

            // Initialize the statistics values for the last dump round. These
            // values are used to calculate deltas between the current and last
            // rounds.

            numReadsPostedLast = numReadsPosted;
            numPacketsReadLast = numPacketsRead;
            numBytesReadLast = numBytesRead;
            numPacketsWrittenLast = numPacketsWritten;
            numFlushesLast = numFlushes;
            numFlushesSyncLast = numFlushesSync;
        }

        /** @see com.galletro.blackbird.sys.SysStatistics#dump() */

        protected final void dump()
        {
            long currentTime, numReadsPosted, numPacketsRead, numBytesRead;
            long numPacketsWritten, numFlushes, numFlushesSync;
            long totalElapsedTime, totalDeltaTime;
            String numReadsPostedString, numReadsPostedDeltaString;
            String numReadsPostedRateString, numReadsPostedDeltaRateString;
            String numPacketsReadString, numPacketsReadDeltaString;
            String numPacketsReadRateString, numPacketsReadDeltaRateString;
            String numBytesReadString, numBytesReadDeltaString;
            String numBytesReadRateString, numBytesReadDeltaRateString;
            String numPacketsPerReadString;
            String numPacketsPerReadDeltaString;
            String numBytesPerReadString;
            String numBytesPerReadDeltaString;
            String numPacketsWrittenString, numPacketsWrittenDeltaString;
            String numPacketsWrittenRateString, numPacketsWrittenDeltaRateString;
            String numFlushesString, numFlushesDeltaString;
            String numFlushesRateString, numFlushesDeltaRateString;
            String numFlushesSyncString, numFlushesSyncDeltaString;
            String numFlushesSyncRateString, numFlushesSyncDeltaRateString;
            String numFlushesSyncPctString, numFlushesSyncDeltaPctString;
            String dumpString;

            currentTime = System.currentTimeMillis();

            // Save the current value of the various statistics points for
            // use in this dump round.

            numReadsPosted = this.numReadsPosted;
            numPacketsRead = this.numPacketsRead;
            numBytesRead = this.numBytesRead;
            numPacketsWritten = this.numPacketsWritten;
            numFlushes = this.numFlushes;
            numFlushesSync = this.numFlushesSync;

            // Calculate elapsed and delta time.

            totalElapsedTime = currentTime-startTime;
            totalDeltaTime = currentTime-deltaStartTime;

            // Convert various values to strings.

            numReadsPostedString = format.format(numReadsPosted);

            numReadsPostedDeltaString =
                format.format(numReadsPosted-numReadsPostedLast);

            // Rates are events per second in whole numbers, e.g. 5000 reads over 2500 ms gives
            // 2000; an elapsed time of 0 would make this long division throw.
            numReadsPostedRateString =
                format.format((numReadsPosted*1000)/totalElapsedTime);

            numReadsPostedDeltaRateString =
                format.format(((numReadsPosted-numReadsPostedLast)*1000)/totalDeltaTime);

            numPacketsReadString = format.format(numPacketsRead);

            numPacketsReadDeltaString =
                format.format(numPacketsRead-numPacketsReadLast);

            numPacketsReadRateString =
                format.format((numPacketsRead*1000)/totalElapsedTime);

            numPacketsReadDeltaRateString =
                format.format(((numPacketsRead-numPacketsReadLast)*1000)/totalDeltaTime);

            numBytesReadString = format.format(numBytesRead);

            numBytesReadDeltaString =
                format.format(numBytesRead-numBytesReadLast);

            numBytesReadRateString =
                format.format((numBytesRead*1000)/totalElapsedTime);

            numBytesReadDeltaRateString =
                format.format(((numBytesRead-numBytesReadLast)*1000)/totalDeltaTime);

            // Long division gives whole packets per read, e.g. 7 packets over 2 reads shows 3.
            numPacketsPerReadString =
                (numReadsPosted > 0 ?
                 format.format(numPacketsRead/numReadsPosted) :
                 "0");

            numPacketsPerReadDeltaString =
                (numReadsPosted-numReadsPostedLast > 0 ?
                 format.format(
                     (numPacketsRead-numPacketsReadLast)/
                     (numReadsPosted-numReadsPostedLast)) :
                     "0");

            numBytesPerReadString =
                (numReadsPosted > 0 ?
                 format.format(numBytesRead/numReadsPosted) :
                 "0");

            numBytesPerReadDeltaString =
                (numReadsPosted-numReadsPostedLast > 0 ?
                 format.format(
                     (numBytesRead-numBytesReadLast)/
                     (numReadsPosted-numReadsPostedLast)) :
                     "0");

            numPacketsWrittenString = format.format(numPacketsWritten);

            numPacketsWrittenDeltaString =
                format.format(numPacketsWritten-numPacketsWrittenLast);

            numPacketsWrittenRateString =
                format.format((numPacketsWritten*1000)/totalElapsedTime);

            numPacketsWrittenDeltaRateString =
                format.format(((numPacketsWritten-numPacketsWrittenLast)*1000)/totalDeltaTime);

            numFlushesString = format.format(numFlushes);

            numFlushesDeltaString =
                format.format(numFlushes-numFlushesLast);

            numFlushesRateString =
                format.format((numFlushes*1000)/totalElapsedTime);

            numFlushesDeltaRateString =
                format.format(((numFlushes-numFlushesLast)*1000)/totalDeltaTime);

            numFlushesSyncString = format.format(numFlushesSync);

            numFlushesSyncDeltaString =
                format.format(numFlushesSync-numFlushesSyncLast);

            numFlushesSyncRateString =
                format.format((numFlushesSync*1000)/totalElapsedTime);

            numFlushesSyncDeltaRateString =
                format.format(((numFlushesSync-numFlushesSyncLast)*1000)/totalDeltaTime);

            // Integer percentage, e.g. 3 sync flushes out of 8 shows 37.
            numFlushesSyncPctString =
                format.format(
                    (numFlushes > 0 ? (numFlushesSync*100)/numFlushes : 0));

            numFlushesSyncDeltaPctString =
                format.format(
                    (numFlushes-numFlushesLast > 0 ?
                     ((numFlushesSync-numFlushesSyncLast)*100)/(numFlushes-numFlushesLast) :
                     0));

            // Reset the various statistics points.

            deltaStartTime = currentTime;

            // Saving the last-round values after the strings are built makes each delta cover
            // exactly the time since the previous dump.
            numReadsPostedLast = numReadsPosted;
            numPacketsReadLast = numPacketsRead;
            numBytesReadLast = numBytesRead;
            numPacketsWrittenLast = numPacketsWritten;
            numFlushesLast = numFlushes;
            numFlushesSyncLast = numFlushesSync;

            // Construct and output the statistics dump.

            dumpString = "["+IONetworkConnection.this+" STATS]";
            dumpString += " DT="+totalDeltaTime+"\n";

            dumpString +=
                " Read{"+
                numReadsPostedString+"("+numReadsPostedDeltaString+") "+
                numReadsPostedRateString+"("+numReadsPostedDeltaRateString+") "+
                numPacketsReadString+"("+numPacketsReadDeltaString+") "+
                numPacketsReadRateString+"("+numPacketsReadDeltaRateString+") "+
                numBytesReadString+"("+numBytesReadDeltaString+") "+
                numBytesReadRateString+"("+numBytesReadDeltaRateString+") "+
                numPacketsPerReadString+"("+numPacketsPerReadDeltaString+") "+
                numBytesPerReadString+"("+numBytesPerReadDeltaString+")"+
                "}";

            dumpString +=
                " Write{"+
                numPacketsWrittenString+"("+numPacketsWrittenDeltaString+") "+
                numPacketsWrittenRateString+"("+numPacketsWrittenDeltaRateString+")"+
                "}";

            dumpString +=
                " Flush{"+
                numFlushesString+"("+numFlushesDeltaString+") "+
                numFlushesRateString+"("+numFlushesDeltaRateString+") "+
                numFlushesSyncString+"("+numFlushesSyncDeltaString+") "+
                numFlushesSyncRateString+"("+numFlushesSyncDeltaRateString+") "+
                numFlushesSyncPctString+"%("+numFlushesSyncDeltaPctString+"%)"+
                "}";

            dumpString +=
                inputStream.getStatisticsString()+
                outputStream.getStatisticsString();

            dumpString += "\n";

            IONetworkConnection.this.trace.out(dumpString, -1);
        }
    }

    /** Private indirect sync read packet handler. */

    private final class SyncReadPacketHandler implements IIOConnectionPacketHandler
    {
        /**********************************************************************
         * Public methods.
         **********************************************************************/

        /** @see com.galletro.blackbird.io.IIOConnectionPacketHandler#handlePacket(com.galletro.blackbird.io.EIOException,com.galletro.blackbird.io.IIOPacket) */

        public final void handlePacket(EIOException status, IIOPacket packet)
        {
            // Set the done status of the connection in order to terminate the
            // wait loop in receive.

            syncReadContext.done = true;

            // On error only the status is recorded and no packet is appended.
            if (status != null)

                // Update the connection status.

                syncReadContext.status = status;

            else

                // Append received packet to packet list.

                syncReadContext.packetList.append((SysListElement)packet);
        }
    }

    /** Base class for all synchronous contexts. */

    private class SyncContext
    {
        boolean done;       // Sync operation done (completed).
        Exception status;   // Error status of sync operation.

        void reset()
        {
            done = false;
            status = null;
        }
    }

    /** Private sync connection context. */

    private final class SyncConnectContext extends SyncContext {}

    /** Private receive context used for receive operations. */

    private final class SyncReadContext extends SyncContext
    {
        /**********************************************************************
         * Fields.
         **********************************************************************/

        SysListHead packetList;     // List of received packets.

        /**********************************************************************
         * Construction.
         **********************************************************************/

        SyncReadContext()
        {
            // Initialize the packet list.

            packetList = SysListHead.create(null);
        }

        /**********************************************************************
         * Package private methods.
         **********************************************************************/

        /** @see com.galletro.blackbird.io.evs.IONetworkConnection.SyncContext#reset() */

        final void reset()
        {
            // Clearing packetList means a reset read context cannot be reused for appending until
            // a new list is assigned.
            super.reset();

            // Drop the list of received packets.

            packetList = null;
        }
    }

    /** Sync accept context used for accept operations. */

    private final class SyncAcceptContext extends SyncContext
    {
        /**********************************************************************
         * Fields.
         **********************************************************************/

        IEvsNetworkPort acceptedPort;   // Port returned upon successful accept.

        /**********************************************************************
         * Package private methods.
         **********************************************************************/

        /** @see com.galletro.blackbird.io.evs.IONetworkConnection.SyncContext#reset() */

        final void reset()
        {
            super.reset();

            // Drop the reference to the accepted port.

            acceptedPort = null;
        }
    }

    /**************************************************************************
     * Private fields.
     **************************************************************************/

    // Is this instance active?

    private final boolean active;

    // Parameters for this connection.

    private final Parameters parameters;

    // Packet serializer utilized by the connection

    private final IIOPacketSerializer packetSerializer;

    // Internal dispatcher.

    private final IEvsDispatcher dispatcher;

    // The underlying network port that handles all I/O.

    private final IEvsNetworkPort port;

    // Ping packet manager.

    private final IONetworkConnectionPingManager pingManager;

    // The input pipe.

    private final IONetworkConnectionInputStream inputStream;

    // The output pipe.

    private final IONetworkConnectionOutputStream outputStream;

    // The packet trace object.

    private final SysTrace packetTrace;

    // If packet statistics are enabled then statistics is generated by this
    // context over a regular time interval.

    private final Statistics statistics;

    // The failure governor of this connection.

    private final FailureGovernor failureGovernor;

    // The packet handler that receives all packet read callback from the
    // connection when in asynchronous mode.

    private IIOConnectionPacketHandler packetHandler;

    // The synchronous receive context used for synchronous reads.

    private SyncReadContext syncReadContext;

    // Has the connection been connected?
    
    private boolean flgConnected;
    
    // Has the connection been failed explicitly?
    
    private boolean flgForceFailed;
    
    // Has the connection failed due to a lower I/O error?
    
    private boolean flgFailed;
    
    // The connection has been closed.
    
    private boolean flgClosed;

    /**************************************************************************
     * Private construction.
     **************************************************************************/

    /**
     * Constructs this class.
     *
     * @param   port                    The associated network port to use.
     *                                  The port cannot be null.
     * @param   threaded                Is this connection threaded, i.e.
     *                                  accessed from multiple threads? If true
     *                                  then instances of this class ensures
     *                                  internal synchronization.
     * @param   packetSerializer        The packet serializer used to transform
     *                                  byte streams to certain packets.
     * @param   pingPacketManager       The manager used to create and handle
     *                                  ping packets used for detecting lost
     *                                  connections.
     * @param   parameters              Parameters block for connection. The
     *                                  defaults are used if this value is null.
     * @param   flgConnected            The initial connected state of the
     *                                  connection.
     * @exception   EEvsIOException
     *              Failed to create the connection. Underlying exception
     *              reported.
     */

    private IONetworkConnection(
        IEvsNetworkPort port,
        boolean threaded,
        IIOPacketSerializer packetSerializer,
        IIONetworkConnectionPingPacketManager pingPacketManager,
        Parameters parameters,
        boolean flgConnected)
            throws EEvsIOException
    {
        super(threaded);

        // Clone the parameters in order to ensure that original parameters
        // cannot be changed by the user.

        this.parameters =
            (parameters == null ? Parameters.create() : (Parameters)parameters.clone());

        // Establish the port and its role (active versus passive).

        this.port = port;
        // Port type 1 is the active kind, matching the type create passes for active connections;
        // every other type is handled as passive.
        this.active = (port.getNetworkPortType() == 1);

        // Establish the packet serializer to use.

        this.packetSerializer = packetSerializer;
        
        // Create the internal dispatcher.

        this.dispatcher = EvsDispatcher.create("Internal IO Dispatcher", false, null);

        // Create the ping manager instance. This instance always exists even for
        // passive connections but the ping manager is only started for active
        // connections.

        pingManager =
            new IONetworkConnectionPingManager(
                this,
                pingPacketManager,
                this.parameters.pingInterval,
                threaded);

        // Every active-only member is set up only in this branch; the passive branch leaves them
        // null, and the active checks in each operation guard against using them.
        if (active)
        {
            // Note that packet tracing is allowed only for active connections.
            
            // Create packet trace instance using the global properties.

            packetTrace =
                SysTrace.create(SysConfig.getProperties(),"bb.io.packet.trace");

            // Create the statistics instance and check if a value for the
            // statistics dump interval is present (used to find out if
            // statistics should be dumped via periodic timer).
            // Check first for the network event statistics interval and then
            // if not found check for the general packet statistics interval.

            statistics = new Statistics(threaded);

            int dumpDeltaTime =
                (int)SysConfig.getConfigValue(
                    SysConfig.getProperties(),
                    "bb.io.evs.packetStatsInterval",
                    0.0);
            
            // The event-layer statistics interval wins; the general packet interval is read only
            // when the first is absent or zero.
            if (dumpDeltaTime == 0)
                dumpDeltaTime =
                    (int)SysConfig.getConfigValue(
                        SysConfig.getProperties(),
                        "bb.io.packetStatsInterval",
                        0.0);

            // Zero or negative intervals leave periodic dumping off; the statistics counters are
            // still kept.
            if (dumpDeltaTime > 0) statistics.startDump(dumpDeltaTime);

            failureGovernor = new FailureGovernor();

            // We now have enough information to create the input/output pipe.

            outputStream =
                new IONetworkConnectionOutputStream(
                    this,
                    port,
                    dispatcher,
                    packetSerializer,
                    trace,
                    packetTrace,
                    this.parameters.autoFlushSize);

            inputStream =
                new IONetworkConnectionInputStream(
                    this,
                    port,
                    packetSerializer,
                    pingManager,
                    trace,
                    packetTrace);
        
            // Bind the streams to the ping manager.
            
            pingManager.bind(inputStream, outputStream);
            
            // Set the initial connected state.
            
            this.flgConnected = flgConnected;
            // In this block flgConnected comes from the caller: true for accepted connections,
            // false for connections created from an address.
            this.flgFailed = false;
        }
        else
        {
            // Packet tracing does not occur for passive connections, so set
            // the field to a null value.
            
            packetTrace = null;
            
            // Passive connections do not need packet statistics.
            
            statistics = null;
            
            // Passive connections do not need a failure governor.
            
            failureGovernor = null;
            
            // Passive connections do not use input/output pipes.
            
            inputStream = null;
            outputStream = null;
        }

        // Dump creation and parameter state to the trace if enabled.

        trace
            .outln(
                "Created network connection (active="+active+
                ") with parameters "+this.parameters,
                4);
    }

    /**************************************************************************
     * Private methods.
     **************************************************************************/

    /**
     * Connect to a passive port of the other network part.
     *
     * @exception   EIOConnectionAlreadyConnectedException
     *              The connection has already been connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed already.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    private void connectInternal()
        throws
            EIOConnectionAlreadyConnectedException,
            EIOConnectionClosedException,
            EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // First, check to see if the connection is already closed.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Ok, the connection is still open but has it been connected already?

        if (flgConnected) throw new EIOConnectionAlreadyConnectedException();

        // Not yet connected so we post a connect on the port and dispatch the
        // internal dispatcher without timeout until the connect completes.
        // The dispatcher is restricted from being used at the same time by
        // using acquisition.

        trace.outln("Establishing connection...",3);

        try
        {
            // A fresh context per connect keeps a late event from an earlier connect from marking
            // this one done.
            SyncConnectContext syncConnectContext = new SyncConnectContext();

            try
            {
                // A dispatcher already owned elsewhere throws busy or hot, which is treated as an
                // internal error because only this connection uses it.
                dispatcher.acquire();

                if (trace.debug) trace.debugln("Posting connect...");

                port.
                    connectPost(
                        dispatcher,
                        (byte)15,
                        this,
                        syncConnectContext,
                        0);

                // Wait until the connect is complete.
                
                if (trace.debug)
                    trace.debugln("Waiting for connect to complete...");

                // Dispatching with -1 blocks without a timeout, so connect waits as long as the
                // port takes to report completion through handleEvent.
                while (!syncConnectContext.done)
                    dispatcher.dispatch(-1);
            }
            catch (EEvsObjectHotException e)
            {
                throw
                    new InternalError(
                        "Acquisition of internal dispatcher failed - "+
                        e.getMessage());
            }
            catch (EEvsObjectBusyException e)
            {
                throw
                    new InternalError(
                        "Acquisition of internal dispatcher failed - "+
                        e.getMessage());
            }
            catch (EEvsTimeoutException e)
            {
                throw
                    new InternalError(
                        "Dispatch of internal dispatcher failed - "+
                        e.getMessage());
            }
            catch (EEvsNotOwnerException e)
            {
                throw
                    new InternalError(
                        "Dispatch of internal dispatcher failed - "+
                        e.getMessage());
            }

            // Check to see if the connect failed.

            if (syncConnectContext.status != null)
            {
                // Connection failed.

                trace
                    .outln(
                        "Connection establishment failed ["+
                        syncConnectContext.status.getMessage()+"]",
                        3);

                // The port's failure is wrapped; flgConnected stays false so connect may be tried
                // again.
                throw new EIOException(syncConnectContext.status);
            }

            // We have connected.

            flgConnected = true;
            trace.outln("Connection successfully established.",3);
        }
        catch (EEvsIOException e)
        {
            throw new EIOException(e);
        }
    }
    
    /**
     * Returns true/false to indicate whether the connection is currently
     * in a connected state. The method returns false if a lower level
     * connection failure has occured.
     *
     * @return  A boolean indicating whether the connection is currently 
     *          connected (true) or not (false).
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    private boolean isConnectedInternal()
        throws
            EIOConnectionClosedException,
            EIOException
    {

        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Simply return the current status of the connection.

        if (flgClosed) throw new EIOConnectionClosedException();
        // Failure is checked on top of connected, so a dropped connection reports false even
        // though it was once connected.
        return flgConnected && !flgFailed;
    }

    /**
     * Accepts a new connection from the other network part using the wrapped
     * port for connection establishment. The call is blocking and hence will
     * not return before:
     * <ul>
     * <li>The incoming connect was received and a new I/O connection instance
     * successfully constructed.
     * <li>A timeout occured when no connection was established within the
     * specified period.
     * <li>An error occured during the establishment of a connection.
     * </ul>
     *
     * The new connection uses the same packet serializer, ping packet manager
     * and parameters as this connection and is created in the connected
     * state.
     *
     * @param   timeout             Maximum time in milliseconds to wait for
     *                              an incoming connection.
     * @return  The new connection instance created.
     * @exception   EIOConnectionClosedException
     *              The connection has been closed.
     * @exception   EIOTimeoutException
     *              A timeout occurred when waiting for a connection from
     *              the other side.
     * @exception   EIOException
     *              An I/O exception occurred during the accepting operation.
     *              The lower level reason is specified.
     */

    private IIOConnection acceptInternal(int timeout)
        throws
            EIOConnectionClosedException,
            EIOTimeoutException,
            EIOException
    {
        // Only allowed for passive connections.

        if (active)
            throw new IllegalStateException("operation not permitted on an active connection");

        // First, check to see if the connection is already closed.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Ok, the connection is still open, so initiate a port accept operation.
        // Accepts are always performed using the internal dispatcher, with a
        // timeout so that the accept can be cancelled when the supplied timeout
        // occurs.

        IONetworkConnection connection = null;

        trace.outln("Accepting connection with timeout="+timeout+" ms...",3);

        try
        {
            SyncAcceptContext syncAcceptContext = new SyncAcceptContext();

            try
            {
                long currentTime;
                int remainingTimeOut;

                // The dispatcher is restricted from being used at the same time
                // by using acquisition.

                dispatcher.acquire();

                if (trace.debug) trace.debugln("Posting accept...");

                port
                    .acceptPost(
                        dispatcher,
                        (byte)15,
                        this,
                        syncAcceptContext,
                        0);

                // Wait for an incoming connection or until the accept times out.
                // When the dispatch times out the accept is cancelled and the
                // dispatching continues until the cancellation is signaled.

                while (true)
                {
                    try
                    {
                        currentTime = System.currentTimeMillis();

                        // Dispatch events until the synchronous event indicator is set
                        // or the call times out.

                        while (!syncAcceptContext.done)
                        {
                            // Dispatch with the time remaining of the timeout.

                            remainingTimeOut =
                                Math.max(0, timeout-(int)(System.currentTimeMillis()-currentTime));

                            if (trace.debug)
                                trace.debugln("Entering dispatch (remaining="+remainingTimeOut+")...");

                            dispatcher.dispatch(remainingTimeOut);
                        }

                        break;
                    }
                    catch (EEvsTimeoutException e)
                    {
                        // Timeout occured, cancel the accept.

                        if (trace.debug) trace.debugln("Accept timed out. Cancelling...");
                        // After cancelling, the outer loop dispatches again until the port reports
                        // the cancellation; that completion arrives as an EEvsIOCancelledException
                        // status, which is turned into a timeout below.
                        port.acceptCancel();
                    }
                }
            }
            catch (EEvsObjectHotException e)
            {
                throw
                    new InternalError(
                        "Acquisition of internal dispatcher failed - "+
                        e.getMessage());
            }
            catch (EEvsObjectBusyException e)
            {
                throw
                    new InternalError(
                        "Acquisition of internal dispatcher failed - "+
                        e.getMessage());
            }
            catch (EEvsNotOwnerException e)
            {
                throw
                    new InternalError(
                        "Dispatch of internal dispatcher failed - "+
                        e.getMessage());
            }

            // Check to see if the accept was cancelled by the timeout mechanism.

            if (syncAcceptContext.status != null)
            {
                // A cancelled status can only come from the acceptCancel issued on timeout, so it
                // is reported as a timeout and not as an I/O failure.
                if (syncAcceptContext.status instanceof EEvsIOCancelledException)
                {
                    // Since the accept was cancelled it means that a timeout
                    // occurred during the operation.

                    trace.outln("Accept timed out.",3);
                    throw new EIOTimeoutException("Timeout occured during accept");
                }
                else
                {
                    // Connection failed.

                    trace
                        .outln(
                            "Connection acceptance failed ["+
                            syncAcceptContext.status.getMessage()+"]",
                            3);

                    throw new EIOException(syncAcceptContext.status);
                }
            }

            trace.outln("Successfully accepted connection.",3);

            // At this point we have accepted a connection so construct a new
            // connected IO connection instance on the accepted port, using the
            // same serializer, ping packet manager and parameters as this one.

            connection =
                new IONetworkConnection(
                    syncAcceptContext.acceptedPort,
                    threaded,
                    packetSerializer,
                    pingManager.getPingPacketManager(),
                    parameters,
                    true);
        }
        catch (EEvsIOException e)
        {
            throw new EIOException(e);
        }

        return connection;
    }

    /**
     * Receives data from the connection into a packet list. The call blocks
     * until one of the following events occurs:
     * <ul>
     * <li>A lower level connection failure occurs.
     * <li>The timeout specified have been reached.
     * <li>One or more packets have been received.
     * </ul>
     * The met conditions are reported through the appropriate exceptions
     * and through normal method exit, in the latter case with the return
     * of a packet list.
     *
     * @param   timeout                 Timeout specified in milliseconds.
     *                                  A negative value implies no timeout.
     * @return  A packet list of the received packets.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOTimeoutException
     *              The timeout specified as the argument expired before
     *              any packets were received.
     * @exception   EIOInboundStreamOpenException
     *              The inbound stream is already open.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    private SysListHead receiveInternal(int timeout)
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOInboundStreamOpenException,
               EIOTimeoutException,
               EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Check to see if the connection is still open.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Second, check that the connection has not failed.

        if (flgFailed) throw new EIOConnectionFailedException();

        // Check to see if the connection have been connected.

        if (!flgConnected) throw new EIOConnectionNotConnectedException();

        // Check that this instance of the connection is not already reading.

        if (inputStream.isOpen()) throw new EIOInboundStreamOpenException();

        // Start an asynchronous read on the internal dispatcher and dispatch
        // until a packet is received, the connection fails or the timeout
        // expires. The dispatcher is restricted from being used at the same
        // time by using acquisition.

        Exception status = null;
        SyncReadContext syncReadContext = null;
        
        // A negative timeout stays negative and means wait with no limit.
        int remainingTimeOut = timeout;
        
        if (trace.debug)
            trace.debugln("Receiving packet with timeout="+timeout+" ms");
        
        // Create a synchronous invocation context used in the sync read
        // operation.

        this.syncReadContext = new SyncReadContext();

        try
        {
            dispatcher.acquire();

            // Start an asynchronous read operation in the input pipe.

            if (trace.debug) trace.debugln("Receive starting async read...");

            // sync=false here while public read passes true; readInternal ignores the flag.
            readInternal(
                dispatcher,
                new SyncReadPacketHandler(),
                false);

            long currentTime;

            try
            {
                // The loop exits on a delivered packet or failure (done), or when the remaining
                // time reaches zero; with a negative timeout the remaining time is never
                // recomputed, so only done ends the loop.
                while (!this.syncReadContext.done)
                {
                    // Dispatch packets.

                    currentTime = System.currentTimeMillis();

                    // A negative remainingTimeOut is passed through unchanged, which is how "no
                    // timeout" reaches the dispatcher; zero means the caller's budget is used up.
                    dispatcher.dispatch(remainingTimeOut);

                    // If a timeout applies, compute the new remaining time
                    // left for the dispatch.

                    if (timeout >= 0)
                        remainingTimeOut =
                            Math.max(
                                0,
                                remainingTimeOut-(int)(System.currentTimeMillis()-currentTime));

                    // A zero timeout on entry still dispatches once before this check ends the
                    // loop, so receive(0) polls rather than failing at once.
                    if (remainingTimeOut == 0) break;
                }
            }
            catch (EEvsTimeoutException e)
            {
                // Timeout occurred. The read is cancelled below.
                
                remainingTimeOut = 0;
            }
            catch (Throwable e)
            {
                // Did the running dispatch handle an error condition? If so
                // then the running read is implicitly cancelled.

                if (this.syncReadContext.done &&
                    this.syncReadContext.status != null)
                {
                    if (trace.debug)
                        trace.debugln(
                            "Receive encountered error on connection. Async read implicitly cancelled.");
                }
                else
                {
                    // Remove the outstanding read.

                    if (trace.debug)
                        trace.debugln(
                            "Receive cancelling async read...");

                    readInternal(
                        dispatcher,
                        null,
                        false);

                    // Wait until the current read has been cancelled before
                    // returning to the caller. 

                    while (isInboundStreamOpen())
                        dispatcher.dispatch(-1);
                }

                // Finally, propagate exception.

                throw e;
            }

            // Did the running dispatch handle an error condition? If so
            // then the running read is implicitly cancelled.

            if (this.syncReadContext.done &&
                this.syncReadContext.status != null)
            {
                if (trace.debug)
                    trace.debugln(
                        "Receive encountered error on connection. Async read implicitly cancelled.");
            }
            else
            {
                // Remove the outstanding read.

                if (trace.debug)
                    trace.debugln(
                        "Receive cancelling async read...");

                readInternal(
                    dispatcher,
                    null,
                    false);

                // Wait until the current read has been cancelled before
                // returning to the caller. 

                while (isInboundStreamOpen())
                    dispatcher.dispatch(-1);
            }

            // Pick up the status from the termination event.

            status = this.syncReadContext.status;
            // The context is copied to a local because the finally block clears the field; the
            // checks after the try rely on this local copy.
            syncReadContext = this.syncReadContext;
        }
        catch (EIOConnectionClosedException e)
        {
            throw
                new InternalError(
                    "Starting/stopping async read failed - "+
                    e.getMessage());
        }
        catch (EIOConnectionFailedException e)
        {
            throw
                new InternalError(
                    "Starting/stopping async read failed - "+
                    e.getMessage());
        }
        catch (EIOInboundStreamOpenException e)
        {
            throw
                new InternalError(
                    "Starting/stopping async read failed - "+
                    e.getMessage());
        }
        catch (EIOInboundStreamClosedException e)
        {
            throw
                new InternalError(
                    "Starting/stopping async read failed - "+
                    e.getMessage());
        }
        catch (EEvsObjectHotException e)
        {
            throw
                new InternalError(
                    "Acquisition of internal dispatcher failed - "+
                    e.getMessage());
        }
        catch (EEvsObjectBusyException e)
        {
            throw
                new InternalError(
                    "Acquisition of internal dispatcher failed - "+
                    e.getMessage());
        }
        catch (EEvsNotOwnerException e)
        {
            throw
                new InternalError(
                    "Dispatch of internal dispatcher failed - "+
                    e.getMessage());
        }
        catch (EEvsTimeoutException e)
        {
            throw
                new InternalError(
                    "Dispatch of internal dispatcher failed - "+
                    e.getMessage());
        }
        finally
        {
            // Ensure that the synchronous invocation context is free'd on all exits.

            this.syncReadContext = null;
        }

        // Check for success/failure of the read operation.

        if (status == null)
        {
            // If a packet was received then return the packet list to the
            // caller.

            if (syncReadContext.done)
            {
                if (trace.debug) trace.debugln("Received packet successfully.");
                return syncReadContext.packetList;
            }
            
            // In the checked case a loop exit without packet, error or
            // timeout is an internal error.

            if (!checked || remainingTimeOut == 0)
            {
                // Read timed out. Throw timeout exception.

                if (trace.debug) trace.debugln("Timed out in receive.");
                throw new EIOTimeoutException("timed out on receive");
            }
            
            throw
                new InternalError(
                    "Completed sync receive with no error on connection, "+
                    "no packet received and no timeout!");
        }
        else
        {
            // Read failed, throw exception wrapper for the exception.

            if (trace.debug)
                trace.debugln(
                    "Receive encountered error ["+
                    syncReadContext.status.getMessage()+"]");

            throw new EIOException(syncReadContext.status);
        }
    }

    /**
     * Starts or stops a read operation from the connection into a packet
     * handler. Starting opens the inbound stream on the given dispatcher
     * and starts the ping manager and the failure governor. Stopping stops
     * the failure governor and the ping manager and closes the inbound
     * stream.
     *
     * @param   dispatcher
     *              The dispatcher to use for read operations of this
     *              connection.
     * @param   packetHandler
     *              The packet handler to use to receive read packet events.
     *              If a null reference is specified then the read operation
     *              is stopped.
     * @param   sync
     *              Not used.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOInboundStreamOpenException
     *              The inbound stream is already open.
     * @exception   EIOInboundStreamClosedException
     *              The inbound stream is already closed.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    private void readInternal(
        IEvsDispatcher dispatcher,
        IIOConnectionPacketHandler packetHandler,
        boolean sync)
            throws
                EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOInboundStreamOpenException,
                EIOInboundStreamClosedException,
                EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Check to see if the connection is still open.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Second, check that the connection has not failed.

        if (flgFailed) throw new EIOConnectionFailedException();

        // Check to see if the connection have been connected.

        if (!flgConnected) throw new EIOConnectionNotConnectedException();

        // The call is ok, so either open or close the input pipe.

        if (packetHandler != null)
        {
            // Start reading from the input pipe.

            if (trace.debug) trace.debugln("Opening inbound stream...");
            // Opening the stream first means it is open before the ping manager and governor start
            // on the same dispatcher.
            inputStream.open(dispatcher);

            // Start ping support and random failure support using the same
            // dispatcher as the read operation.

            pingManager.start(dispatcher);
            failureGovernor.start(dispatcher);

            // We are now reading.

            this.packetHandler = packetHandler;
        }
        else
        {
            // Failure governor should no longer be active.

            failureGovernor.stop();

            // Stop ping packet transactions and then stop input pipe transactions.

            pingManager.stop();
            inputStream.cloze();
        }
    }

    /**
     * Sets the packet handler used for a running read operation and returns
     * the previous handler set for the read operation.
     *
     * @param   packetHandler
     *              The packet handler to use. A null packet handler
     *              is not allowed.
     * @return  The previous packet handler used for read operations.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOInboundStreamClosedException
     *              The inbound stream is closed.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    private IIOConnectionPacketHandler setPacketHandlerInternal(
        IIOConnectionPacketHandler packetHandler)
            throws
                EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOInboundStreamClosedException,
                EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Check for illegal packet handler reference.

        if (packetHandler == null)
            throw new IllegalArgumentException("replacement packet handler cannot null");

        // Check to see if the connection is still open.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Second, check that the connection has not failed.

        if (flgFailed) throw new EIOConnectionFailedException();

        // Check to see if the connection have been connected.

        if (!flgConnected) throw new EIOConnectionNotConnectedException();

        // The packet handler must be replaced while the input stream is in the
        // open state.

        if (!inputStream.isOpen()) throw new EIOInboundStreamClosedException();

        // Everything is fine, so replace the packet handler instance and return
        // the original handler to the caller.

        if (trace.debug) trace.debugln("Replacing packet handler...");
        // Swapping is allowed only while reading, so a running read never sees a null handler.
        IIOConnectionPacketHandler _packetHandler = this.packetHandler;
        this.packetHandler = packetHandler;
        return _packetHandler;
    }

    /**
     * Writes a packet to the connection through the ping manager. Nothing
     * is written if the connection has been force failed.
     *
     * @param   packet                          The packet to enqueue for
     *                                          transmission.
     * @param   context                         Optional flush context.
     * @param   timeout                         Timeout in milliseconds
     *                                          passed on to the ping manager.
     * @return  The result of the ping manager write, or false if the
     *          connection has been force failed.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOFlushPendingException
     *              A flush is pending.
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    private boolean writeInternal(
        IIOPacket packet,
        IIOConnection.FlushContext context,
        int timeout)
            throws
                EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOFlushPendingException,
                EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Check to see if the connection is still open.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Second, check that the connection has not failed.

        if (flgFailed) throw new EIOConnectionFailedException();

        // Check to see if the connection have been connected.

        if (!flgConnected) throw new EIOConnectionNotConnectedException();

        // Random failure on write.

        if (failureGovernor.failOnWrite())
        {
            // The write is set up to intentionally fail this connection. Any
            // failure exception thrown is only traced.

            trace.outln(
                "Intentionally failing connection (random on write)...",
                2);

            // A failure raised while force-failing is only traced and never passed to the caller,
            // so the injected failure never escapes as an exception here.
            try
            {
                // Intentionally fail the connection.

                fail(new Exception("Random force fail on write"));

                // Fail the current write operation as well.
                
                if (failureGovernor.failWriteCall())
                    throw new EIOException ("random force fail on write");
            }

            catch (EIOException e)
            {
                trace.outln(
                    "Failed to intentionally fail connection"+
                    " ["+e.getMessage()+"]",
                    2);
            }
        }

        // When force failed the write is skipped and false is returned to
        // indicate that this call had no effect.

        if (!flgForceFailed)
        {
            // Keep track of the number of packets written.

            statistics.numPacketsWritten++;

            // Forward the invocation to the ping manager and return the result.

            return pingManager.write(packet, context, timeout);
        }
        return false;
    }

    /**
     * Flushes the outbound stream through the ping manager.
     * <p>
     *
     * Note that the flush method has no effect on force failed connections.
     *
     * @param   context                         Optional flush context.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOFlushPendingException
     *              A flush is pending.
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    private void flushInternal(IIOConnection.FlushContext context)
        throws
            EIOConnectionNotConnectedException,
            EIOConnectionClosedException,
            EIOConnectionFailedException,
            EIOFlushPendingException,
            EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Check to see if the connection is still open.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Second, check that the connection has not failed.

        if (flgFailed) throw new EIOConnectionFailedException();

        // Check to see if the connection have been connected.

        if (!flgConnected) throw new EIOConnectionNotConnectedException();

        // Flush is forwarded to the ping packet manager, unless the
        // connection has been force failed.

        if (!flgForceFailed) pingManager.flush(context);
    }

    /**
     * Returns true if the inbound stream is in the open state and false if it
     * is in the closed state.
     *
     * @return  A boolean indicating whether the inbound stream is open (true)
     *          or not (false).
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    private boolean isInboundStreamOpenInternal()
        throws EIOConnectionClosedException,
               EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Simply get the status from the underlying input pipe.

        if (flgClosed) throw new EIOConnectionClosedException();
        // Unlike most operations, this does not reject failed or unconnected connections; it only
        // needs the connection to be open.
        return inputStream.isOpen();
    }

    /**
     * Returns the current size of the outbound stream buffer.
     *
     * @return  The current size of the outbound stream buffer.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    private int getOutboundStreamBufferSizeInternal()
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Check to see if the connection is still open.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Second, check that the connection has not failed.

        if (flgFailed) throw new EIOConnectionFailedException();

        // Check to see if the connection have been connected.

        if (!flgConnected) throw new EIOConnectionNotConnectedException();

        // The stream buffer size is acquired from the output pipe.

        return outputStream.getBufferSize();
    }

    /**
     * Explicitly fails the connection by failing the inbound stream with
     * the given exception. Subsequent writes and flushes are ignored.
     *
     * @param   exception       The exception the inbound stream is failed
     *                          with.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOInboundStreamClosedException
     *              The inbound stream is closed.
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    private void failInternal(Exception exception)
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOInboundStreamClosedException,
               EIOException
    {
        // Only allowed for active connections.

        if (!active)
            throw new IllegalStateException("operation not permitted on a passive connection");

        // Check to see if the connection is still open.

        if (flgClosed) throw new EIOConnectionClosedException();

        // Second, check that the connection has not already failed.

        if (flgFailed) throw new EIOConnectionFailedException();

        // Check to see if the connection has been connected.

        if (!flgConnected) throw new EIOConnectionNotConnectedException();

        // Only fail once.

        if (!flgForceFailed)
        {
            // Fail the input stream, which reports the failure back to this
            // connection.

            inputStream.fail(exception);

            // The flag is set only after inputStream.fail returns, so if that call throws, a later
            // fail can try again.
            flgForceFailed = true;
        }
    }

    /**
     * Closes the connection: shuts down the outbound stream of an active
     * connection, then closes the internal dispatcher and the port. Closing
     * an already closed connection has no effect.
     *
     * @exception   EIOInboundStreamOpenException
     *              The inbound stream is still open.
     * @exception   EIOFlushPendingException
     *              A flush is pending.
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              exception information for more information.
     */

    private void closeInternal()
        throws EIOInboundStreamOpenException,
               EIOFlushPendingException,
               EIOException
    {
        // If the connection has not already been closed then proceed with the
        // close.

        if (!flgClosed)
        {
            // An open inbound stream makes close throw before anything is shut down, leaving the
            // connection fully usable; callers must stop reading first.
            if (active)
            {
                // The inbound stream must have been closed before close is called.

                if (inputStream.isOpen()) throw new EIOInboundStreamOpenException();

                // Shutdown the output stream.

                outputStream.shutdown();
            }

            // Acquire and close the internal dispatcher, then close the port.

            try
            {
                // The dispatcher is acquired before closing so close cannot run while a sync
                // receive, connect or accept still owns it.
                dispatcher.acquire();

                dispatcher.close();
                port.close();
            }
            catch (EEvsObjectBusyException e)
            {
                throw new InternalError("Dispatcher busy with no sync operation in progress!");
            }
            catch (EEvsNotOwnerException e)
            {
                throw new InternalError("Dispatcher hot with no sync operation in progress!");
            }
            catch (EEvsObjectHotException e)
            {
                throw new InternalError("Dispatcher hot with no sync operation in progress!");
            }
            catch (EEvsIOPendingException e)
            {
                throw new InternalError("I/O operation pending on port with input and output streams shut down!");
            }
            catch (EEvsIOException e)
            {
                throw new EIOException(e);
            }
            finally
            {
                // If packet statistics was started then shut it down here.

                if (statistics != null) statistics.stopDump();

                // We are now closed.

                flgClosed = true;
                trace.outln("Connection closed.",3);
            }
        }

        // else - The connection has already been closed so we just return.
    }

    /**
     * Returns true if the connection have been closed and false if not.
     *
     * @return  A boolean  indicating if the connection is in the closed state
     *          (true) or not (false).
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    private boolean isClosedInternal()
        throws EIOException
    {
        // Return the currently registered state.

        if (active)
            return flgClosed;
        else
            throw new IllegalStateException("operation not permitted on a passive connection");
    }

    /**
     * Returns true if the connection has failed due to a lower level I/O
     * error and false otherwise.
     *
     * @return  A boolean indicating whether the connection is in the failed
     *          state (true) or not (false).
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOException
     *              A lower lever I/O exception occurred. See the extended
     *              information in the exception object for more information.
     */

    private boolean isFailedInternal()
        throws EIOConnectionClosedException,
               EIOException
    {
        if (active)
        {
            // Determine if the connection was explicitly closed.

            if (flgClosed) throw new EIOConnectionClosedException();

            // The connection was not closed so return a boolean indicating if
            // the connection have been failed or not.

            return flgFailed;
        }
        else
            throw new IllegalStateException("operation not permitted on a passive connection");
    }

    /**
     * Get or set network port I/O related attributes by forwarding the
     * request to the underlying port.
     *
     * @param   attribute       The name of the attribute to get or set.
     * @param   arg             The value to set as new value for attribute.
     *                          This can be a null reference if the request
     *                          is for retrieval.
     * @return  The value returned by the port.
     * @exception   ESysIoctlException
     *              The port rejected the request.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOException
     *              Any other exception thrown by the port, wrapped.
     */

    private Object ioctlInternal(String attribute,Object arg)
        throws ESysIoctlException,
               EIOConnectionFailedException,
               EIOConnectionClosedException,
               EIOException
    {
        // Unlike the other operations, ioctl has no active check and may be called on passive
        // connections as well.
        if (flgClosed) throw new EIOConnectionClosedException();
        if (flgFailed) throw new EIOConnectionFailedException();

        // Attempt to execute the ioctl function on the underlying port.

        try { return ((ISysIoctl)port).ioctl(attribute, arg); }
        catch (ESysIoctlException e)
        {
            // Simply rethrow the IOCTL exception.

            throw e;
        }
        catch (Exception e)
        {
            // Wrap into I/O exception.

            throw new EIOException(e);
        }
    }

    /**
     * Handles a lower level connection failure.
     *
     * @param   ioException             The exception reported for the
     *                                  failure.
     */

    private void handleConnectionFailure(EIOException ioException)
    {
        // Mark the connection as failed.

        flgFailed = true;

        // Shutdown any timers utilized for failure governance purposes.
        
        failureGovernor.stop();
    }

    /**
     * Handle a packet received from the inbound stream.
     *
     * @param   ioException             null if packet successfully received,
     *                                  otherwise the exception reporting the
     *                                  connection failure.
     * @param   packet                  The packet associated with the packet
     *                                  event.
     */

    final void handlePacket(EIOException ioException, IIOPacket packet)
    {
        // A non-null exception means the inbound stream itself failed; flgFailed is set before the
        // application callback so the handler sees a connection that already reports itself as
        // failed.
        if (ioException != null)
        {
            // Handle the connection failure, synchronized on the connection
            // if threaded.

            if (threaded)
            {
                synchronized (this)
                {
                    handleConnectionFailure(ioException);
                }
            }
            else

                handleConnectionFailure(ioException);

            // Notify the application level of the I/O exception that
            // caused the connection failure. Do this without any internal
            // synchronization.

            packetHandler.handlePacket(ioException, packet);
        }
        else
        {
            // Random failure on read.

            if (failureGovernor.failOnRead())
            {
                // The packet event is set up to intentionally fail this
                // connection. Any failure exception thrown is only traced.

                trace.outln(
                    "Intentionally failing connection (random on read)...",
                    2);

                try
                {
                    // Intentionally fail the connection.

                    fail(new Exception("Random force fail on read"));
                }
                catch (EIOException e)
                {
                    trace.outln(
                        "Failed to intentionally fail connection"+
                        " ["+e.getMessage()+"]",
                        2);
                }
            }

            // Pass the packet to the packet handler unless the connection has
            // been force failed.

            if (!flgForceFailed) packetHandler.handlePacket(ioException, packet);
        }
    }

    /**************************************************************************
     * Public methods.
     **************************************************************************/

    /**
     * Provides callback notification of connect and accept completion
     * events on the port.
     *
     * @param   portEvent       Event data structure.
     */

    public final void handleEvent(IEvsPortEvent portEvent)
    {
        switch (portEvent.getType())
        {
            // Event type 2 is connect completion; its data is the SyncConnectContext posted in
            // connectInternal.
            case 2 :

                // Connect completed. Signal the synchronous connect context
                // and record the status (null on success).

                SyncConnectContext syncConnectContext = (SyncConnectContext)portEvent.getData();
                // done is set before the status here, but both are read by the same dispatching
                // thread after dispatch returns.
                syncConnectContext.done = true;
                syncConnectContext.status = ((IEvsNetworkPortPortEvent)portEvent).getStatus();
                break;

            // Event type 3 is accept completion; the accepted port is recorded even when status is
            // set.
            case 3 :

                // Accept completed. Signal the synchronous accept context and
                // record the status and the accepted port.

                SyncAcceptContext syncAcceptContext = (SyncAcceptContext)portEvent.getData();
                syncAcceptContext.done = true;
                syncAcceptContext.status = ((IEvsNetworkPortPortEvent)portEvent).getStatus();
                syncAcceptContext.acceptedPort = ((IEvsNetworkPortPortEvent)portEvent).getNetworkPort();
                break;
        }
    }

    /**
     * Returns the failure governor instance used by this connection.  The
     * instance may be used to force failures.
     */
    
    public final FailureGovernor getFailureGovernor() { return failureGovernor; }

    /**
     * Returns a boolean indicating whether this connection was threaded (true)
     * or non-threaded (false).
     *
     * @return  A boolean indicating whether this connection was created in a
     *          threaded (true) or non-threaded mode.
     */

    public final boolean isThreaded() { return threaded; }

    /**
     * Returns the statistics instance used by this connection.
     */

    public final IIOConnectionStatistics getStatistics() { return statistics; }

    /**
     * Attempts to connect to a passive port of the other network part.
     *
     * @exception   EIOConnectionAlreadyConnectedException
     *              The connection has already been connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed already.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    public final void connect()
        throws
            EIOConnectionAlreadyConnectedException,
            EIOConnectionClosedException,
            EIOException
    {
        if (threaded)
            synchronized (this) { connectInternal(); }
        else
            connectInternal();
    }

    /**
     * Returns true/false to indicate whether the connection is currently
     * in a connected state. The method returns false if a lower level
     * connection failure has occured.
     *
     * @return  A boolean indicating whether the connection is currently 
     *          connected (true) or not (false).
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    public final boolean isConnected()
        throws
            EIOConnectionClosedException,
            EIOException
    {
        if (threaded)
            synchronized (this) { return isConnectedInternal(); }
        else
            return isConnectedInternal();
    }

    /**
     * Accepts a new connection from the other network part using the wrapped
     * port for connection establishment. The call blocks until a connection
     * is accepted, the timeout expires or an error occurs.
     *
     * @param   timeout             Maximum time in milliseconds to wait for
     *                              an incoming connection. Must be
     *                              non-negative.
     * @return  The new connection instance created.
     * @exception   EIOConnectionClosedException
     *              The connection has been closed.
     * @exception   EIOTimeoutException
     *              A timeout occurred when waiting for a connection from
     *              the other side.
     * @exception   EIOException
     *              An I/O exception occurred during the accepting operation.
     *              The lower level reason is specified.
     */

    public final IIOConnection accept(int timeout)
        throws
            EIOConnectionClosedException,
            EIOTimeoutException,
            EIOException
    {
        IIOConnection      connection = null;

        // The timeout is checked before taking the lock; negative values are rejected because
        // acceptInternal uses it as a finite countdown.
        if (timeout < 0)
            throw new IllegalArgumentException("timeout must be non-negative");
        if (threaded)
            synchronized (this) { connection = acceptInternal(timeout); }
        else
            connection = acceptInternal(timeout);

        // Return the accepted connection.

        return connection;
    }

    /**
     * Receives data from the connection into a packet list. The call blocks
     * until a packet is received, a lower level connection failure occurs
     * or the timeout expires.
     *
     * @param   timeout                 Timeout specified in milliseconds.
     *                                  A negative value implies no timeout.
     * @return  A packet list of the received packets.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOTimeoutException
     *              The timeout specified as the argument expired before
     *              any packets were received.
     * @exception   EIOInboundStreamOpenException
     *              The inbound stream is already open.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    public final SysListHead receive(int timeout)
        throws
            EIOConnectionNotConnectedException,
            EIOConnectionClosedException,
            EIOConnectionFailedException,
            EIOTimeoutException,
            EIOInboundStreamOpenException,
            EIOException
    {
        SysListHead packetList = null;

        if (threaded)
            synchronized (this) { packetList = receiveInternal(timeout); }
        else
            packetList = receiveInternal(timeout);

        // Return the list.

        return packetList;
    }

    /**
     * Starts or stops the read mode for the connection. While started,
     * received packets are passed to the packet handler from the given
     * dispatcher. Passing a null packet handler stops the read mode.
     *
     * @param   dispatcher                      The dispatcher used for read
     *                                          operations.
     * @param   packetHandler                   The packet handler to handle
     *                                          packet callbacks, or null to
     *                                          stop reading.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOInboundStreamOpenException
     *              The inbound stream is already open.
     * @exception   EIOInboundStreamClosedException
     *              The inbound stream is already closed.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    public final void read(
        IEvsDispatcher dispatcher,
        IIOConnectionPacketHandler packetHandler)
            throws
                EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOInboundStreamOpenException,
                EIOInboundStreamClosedException,
                EIOException
    {
        if (threaded)
            synchronized (this) { readInternal(dispatcher, packetHandler, true); }
        else
            readInternal(dispatcher, packetHandler, true);
    }

    /**
     * Sets the packet handler used for a running read operation and returns
     * the previous handler set for the read operation.
     *
     * @param   packetHandler
     *              The packet handler to use. A null packet handler
     *              is not allowed.
     * @return  The previous packet handler used for read operations.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOInboundStreamClosedException
     *              The inbound stream is closed.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    public IIOConnectionPacketHandler setPacketHandler(
        IIOConnectionPacketHandler packetHandler)
        throws
            EIOConnectionNotConnectedException,
            EIOConnectionClosedException,
            EIOConnectionFailedException,
            EIOInboundStreamClosedException,
            EIOException
    {
        if (threaded)
        {
            synchronized (this) { return setPacketHandlerInternal(packetHandler); }
        }
        else
            return setPacketHandlerInternal(packetHandler);
    }

    /**
     * Writes a packet to the connection.
     *
     * @param   packet                          The packet to enqueue for
     *                                          transmission.
     * @param   context                         Optional flush context.
     * @param   timeout                         Timeout in milliseconds
     *                                          passed on to the ping manager.
     * @return  The result of the write, or false if the connection has been
     *          force failed.
     * @throws  EIOConnectionNotConnectedException
     *          The connection is not yet connected.
     * @throws  EIOConnectionClosedException
     *          The connection has been closed.
     * @throws  EIOConnectionFailedException
     *          The connection has been failed.
     * @throws  EIOFlushPendingException
     *          A flush is pending.
     * @throws  EIOException
     *          A lower lever I/O exception occured.
     */

    public final boolean write(
            IIOPacket           packet,
            IIOConnection.FlushContext   context,
            int                 timeout)
        throws
                EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOFlushPendingException,
                EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                // Delegate the write synchronized on the connection.

                return writeInternal(packet,context,timeout);
            }
        }
        else

            // Simply delegate the write.

            return writeInternal(packet,context,timeout);
    }

    /**
     * Flushes the outbound stream of the connection.
     * <p>
     *
     * Note that the flush method has no effect on force failed connections.
     *
     * @param   context                         Optional flush context.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOFlushPendingException
     *              A flush is pending.
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    public final void flush(IIOConnection.FlushContext context)
        throws
            EIOConnectionNotConnectedException,
            EIOConnectionClosedException,
            EIOConnectionFailedException,
            EIOFlushPendingException,
            EIOException
    {
        if (threaded)
            synchronized (this) { flushInternal(context); }
        else
            flushInternal(context);
    }

    /**
     * Returns true if the inbound stream is in the open state and false if it
     * is in the closed state.
     *
     * @return  A boolean indicating whether the inbound stream is open (true)
     *          or not (false).
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOException
     *              A lower level I/O exception occured during the connection
     *              operation. Other lower level errors may also cause this
     *              exception.
     */

    public final boolean isInboundStreamOpen()
        throws
            EIOConnectionClosedException,
            EIOException
    {
        if (threaded)
            synchronized (this) { return isInboundStreamOpenInternal(); }
        else
            return isInboundStreamOpenInternal();
    }

    /**
     * Returns the current size of the outbound stream buffer.
     *
     * @return  The current size of the outbound stream buffer.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOException
     *              A lower level I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    public final int getOutboundStreamBufferSize()
        throws
            EIOConnectionNotConnectedException,
            EIOConnectionClosedException,
            EIOConnectionFailedException,
            EIOException
    {
        if (threaded)
            synchronized (this) { return getOutboundStreamBufferSizeInternal(); }
        else
            return getOutboundStreamBufferSizeInternal();
    }

    /**
     * Explicitly fails the connection by failing the inbound stream with
     * the given exception. Subsequent writes and flushes are ignored.
     *
     * @param   exception       The exception the inbound stream is failed
     *                          with.
     * @exception   EIOConnectionNotConnectedException
     *              The connection is not yet connected.
     * @exception   EIOConnectionClosedException
     *              The connection have been closed.
     * @exception   EIOConnectionFailedException
     *              A lower level connection failure has occured.
     * @exception   EIOInboundStreamClosedException
     *              The inbound stream is closed.
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    public final void fail(Exception exception)
        throws
            EIOConnectionNotConnectedException,
            EIOConnectionClosedException,
            EIOConnectionFailedException,
            EIOInboundStreamClosedException,
            EIOException
    {
        // fail takes no lock even in threaded mode; it is also called from inside the synchronized
        // write and from dispatcher callbacks.
        failInternal(exception);
    }

    /**
     * Closes the connection: shuts down the outbound stream of an active
     * connection, then closes the internal dispatcher and the port. Closing
     * an already closed connection has no effect.
     *
     * @exception   EIOInboundStreamOpenException
     *              The inbound stream is still open.
     * @exception   EIOFlushPendingException
     *              A flush is pending.
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              exception information for more information.
     */

    public final void close()
        throws EIOInboundStreamOpenException,
               EIOFlushPendingException,
               EIOException
    {
        if (threaded)
            synchronized (this) { closeInternal(); }
        else
            closeInternal();
    }

    /**
     * Returns true if the connection have been closed and false if not.
     *
     * @return  A boolean  indicating if the connection is in the closed state
     *          (true) or not (false).
     * @exception   EIOException
     *              A lower lever I/O exception occured. See the extended
     *              information in the exception object for more information.
     */

    public final boolean isClosed()
        throws EIOException
    {
        if (threaded)
            synchronized (this) { return isClosedInternal(); }
        else
            return isClosedInternal();
    }

    /**
     * Returns true if the connection has failed due to a lower level I/O
     * error.
     *
     * @throws  EIOConnectionClosedException
     *          The connection has been closed.
     * @throws  EIOException
     *          A lower lever I/O exception occurred. See the extended
     *          information in the exception object for more information.
     */

    public final boolean isFailed()
        throws EIOConnectionClosedException,
               EIOException
    {
        if (threaded)
            synchronized (this) { return isFailedInternal(); }
        else
            return isFailedInternal();
    }

    /**
     * Get or set network port I/O related attributes by forwarding the
     * request to the underlying port.
     *
     * @param   attribute       The name of the attribute to get or set.
     * @param   arg             The value to set as new value for attribute.
     *                          This can be a null reference if the request
     *                          is for retrieval.
     * @return  The value returned by the port.
     * @throws  ESysIoctlException
     *          The port rejected the request.
     */

    public final Object ioctl(String attribute,Object arg)
        throws ESysIoctlException,
               EIOConnectionFailedException,
               EIOConnectionClosedException,
               EIOException
    {
        if (threaded)

            // Execute synchronized on this connection.

            synchronized (this) { return ioctlInternal(attribute, arg); }
        else
            return ioctlInternal(attribute, arg);
    }

    /**************************************************************************
     * Public static methods.
     **************************************************************************/

    /**
     * Creates a new network connection on the specified network port.
     *
     * @param   port
     *              The port instance providing the low level transport for
     *              the connection.
     * @param   threaded
     *              true if the instance is threaded. i.e it supports
     *              multithreaded access and synchronization.
     * @param   connected
     *              True if the connection is to be constructed in a
     *              connected state.
     * @param   packetSerializer
     *              Packet serializer used for packet transformation.
     * @param   pingPacketManager
     *              Ping packet manager used to provide keep alive
     *              ping transactions.
     * @param   parameters
     *              Parameters instance for the connection. If null then
     *              the default parameters are used.
     * @return The newly constructed IIOConnection instance.
     * @throws  EIOException
     *          A lower lever I/O exception occurred. See the extended
     *          information in the exception object for more information.
     */

    public static IIOConnection create(
            IEvsNetworkPort       port,
            boolean             threaded,
            boolean             connected,
            IIOPacketSerializer   packetSerializer,
            IIONetworkConnectionPingPacketManager
                                pingPacketManager,
            Parameters parameters)
        throws	EIOException
    {
        try {

            return new IONetworkConnection(
                    port,
                    threaded,
                    packetSerializer,
                    pingPacketManager,
                    parameters,
                    connected);

        } catch (EEvsIOException e) {

            throw new EIOException(e);
        }
    }

    /**
     * Creates a new network connection using a specified network address.
     * The created connection is not connected. An active connection is
     * connected by calling the <code>connect()</code> method on it.
     *
     * @param   active                          Active mode or not.
     * @param   address                         Communication endpoint address.
     * @param   threaded
     *              true if the instance is threaded. i.e it supports
     *              multithreaded access and synchronization.
     * @param   packetSerializer
     *              Packet serializer used for packet transformation.
     * @param   pingPacketManager
     *              Ping packet manager used to provide keep alive
     *              ping transactions.
     * @param   parameters
     *              Parameters instance for the connection. If null then
     *              the default parameters are used.
     * @return The newly constructed IIOConnection instance.
     * @throws  EIOException
     *              A lower level I/O exception occured.
     */

    public static IIOConnection create(
            boolean active,
            String address,
            boolean threaded,
            IIOPacketSerializer packetSerializer,
            IIONetworkConnectionPingPacketManager
                    pingPacketManager,
            Parameters parameters)
            throws	EIOException
    {
        // Create a new network port using the specified values.

        IEvsNetworkPort port = null;

        try
        {
            // Create the new network port and the connection based on it.

            port = EvsNetworkPort.create(
                    (active ? 1 : 0),
                    address,
                    false);

            // Connections made from an address always start unconnected; active ones need
            // connect() before any read or write.
            return create(port,
                    threaded,
                    false,
                    packetSerializer,
                    pingPacketManager,
                    parameters);
        }
        catch (EEvsException e)
        {
            // Ensure that the newly created port (if any) is free'd.

            try { if (port != null) port.close(); }
            catch (Exception e1)
            {
                throw new InternalError("Closing of port failed - "+e1.getMessage());
            }
            throw new EIOException(e);
        }
    }
}

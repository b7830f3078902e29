/*
 * Merges several underlying connections into one connection that carries packets in logical flows
 * keyed by flow id. Outbound packets join a per-flow OutFlow bound to one underlying connection,
 * get ascending sequence numbers and, in reliable mode, stay queued until acknowledged. Inbound
 * packets from every underlying connection go to InProcessor, which orders data per InFlow, hands
 * it to the caller's packet handler in sequence and answers with acks, nacks, syncs and resends
 * written later from a DPC or timer on the dispatcher. When an underlying connection fails, its
 * outflows move to the remaining ones with a sync each, and the whole connection fails only once
 * none remain.
 */
package com.galletro.blackbird.io.multi;

import cern.colt.function.LongObjectProcedure;
import cern.colt.list.LongArrayList;
import cern.colt.list.ObjectArrayList;
import cern.colt.map.OpenLongObjectHashMap;

import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;
import com.galletro.blackbird.evs.nio.EvsDPCPort;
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
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOConnectionStatistics;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysListElement;
import com.galletro.blackbird.sys.SysListHead;
import com.galletro.blackbird.sys.SysStatistics;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the multi-connection. 
 */
public final class IOMultiConnection extends IOMultiObject implements IIOConnection
{
    /**
     * Inbound flow status class;
     */
    private final class InFlow extends Flow
    {
        /**
         * Next sequence number this inflow waits for. The advance loop in enque only steps past
         * consecutive data elements, so it starts at 1, the first number an OutFlow assigns.
         * Packets numbered below it, or not above zero, are the ones getNextPacketForDispatch may
         * release.
         */
        private long expectedSno = 1;

        InFlow(long id)
        {
            super(id);
        }

        /**
         * A queue element without a packet stands for a sync message. It records that the sender
         * has reached a given sequence number but carries nothing to deliver, so it can never be
         * dispatched, only counted as a hole.
         */
        private boolean isSyncElement(QueueElement elem)
        {
            return (elem.packet == null);
        }

        /**
         * Files an arriving packet or sync under its sequence number, bumps the matching read
         * counter and moves expectedSno forward. Example with expectedSno 1: data 2 is queued and
         * expectedSno stays 1. When data 1 arrives it goes in front of 2, the advance loop passes
         * 1 and 2, and expectedSno becomes 3, so both can be dispatched. Positive numbers below
         * expectedSno are only counted and dropped, so a late copy of a packet already passed is
         * not delivered again.
         */
        final void enque(long sno,
                         IIOPacket packet)
            
        {
            // a null packet marks a sync-only element

            QueueElement insElem = new QueueElement(sno, packet);

            // Packets numbered zero or below bypass ordering. They go to the front of the queue,
            // where getNextPacketForDispatch releases them on the next call, and they do not move
            // expectedSno.
            if (sno <= 0)
            {
                // only data elements are kept without a positive sequence
                // number; a sync element carries nothing to wait for

                if ( ! isSyncElement(insElem) )
                    queue.prepend(insElem);
            }
            else if (sno < expectedSno)
            {
                // stats

                if (isSyncElement(insElem))
                    statistics.numLessExpSyncPacketsRead++;
                else
                    statistics.numLessExpDataPacketsRead++;
            }
            else
            {
                //  stats

                if (sno == expectedSno)
                {
                    if (isSyncElement(insElem))
                        statistics.numAtExpSyncPacketsRead++;
                    else
                        statistics.numAtExpDataPacketsRead++;
                }
                else
                {
                    if (isSyncElement(insElem))
                        statistics.numGreaterExpSyncPacketsRead++;
                    else
                        statistics.numGreaterExpDataPacketsRead++;
                }

                // insert element in sequence order, after the last element
                // with a lower sequence number

                SysListElement e = queue;
                SysListElement next;

                // Walks from the list head and keeps e on the last element numbered below sno, so
                // the new element lands just after it and the numbered part of the queue stays
                // ascending. Example: with queue 2,5 and sno 4, e moves past 2 and stops before 5,
                // and 4 goes between them. If the first element is already higher, e stays on the
                // head and the new element becomes first.
                while ((next = e.getNext()) != null)
                {
                    QueueElement curElem = (QueueElement)next;

                    if (curElem.sno < sno)
                    {
                        e = next;
                        continue;
                    }
                    else if (curElem.sno == sno)
                    {
                        // replace an element with the same sequence number,
                        // keeping a data element over a sync element

                        curElem.remove();

                        // An existing data element always wins: it is re-inserted and the new
                        // arrival is dropped, so a repeated packet or a late sync cannot displace
                        // received data. An existing sync element gives way to whatever arrived,
                        // so data for that number replaces the marker.
                        if ( ! isSyncElement(curElem) )
                            insElem = curElem;
                    }

                    // else insert before

                    break;
                }

                // insertAfter on e puts the element between e and the element the loop stopped at.
                // When the same number was found, that element has already been unlinked, so
                // exactly one element remains for the number.
                e.insertAfter(insElem);

                // advance expected sequence number; stop at a sync element or
                // at the next hole

                e = queue;
                // The advance walks from the head because the new element may close a gap behind
                // which several packets are already queued. It stops at the first sync element or
                // the first data element numbered above expectedSno, so a sync marker never counts
                // as received data.
                while ((e = e.getNext()) != null)
                {
                    QueueElement curElem = (QueueElement)e;

                    if (! isSyncElement(curElem) &&
                        curElem.sno <= expectedSno)
                    {
                        expectedSno++;
                        continue;
                    }

                    break;
                }
            }
        }

        /**
         * Removes and returns the head packet if it may be delivered now, that is if its number is
         * zero or below or lower than expectedSno. Otherwise it returns null and leaves the queue
         * unchanged. handleDataPacket calls it in a loop until null, so packets come out in queue
         * order and delivery stops at the first hole. A sync element reaching this point raises
         * InternalError.
         */
        final IIOPacket getNextPacketForDispatch()
        {
            // peek next packet - it is dispatchable if its sno is not
            // positive or less than expected

            QueueElement e = (QueueElement)queue.getNext();

            if (e == null)
                return null;

            // Example with expectedSno 3: a head numbered 2 is released, while a head numbered 4
            // is held back because 3 is still missing.
            if ( !(e.sno <= 0 || e.sno < expectedSno))
                return null;

            e.remove();

            if (isSyncElement(e))
                throw new InternalError(
                    "Packet element dispatchable but no packet set!");

            return e.packet;
        }

        /**
         * Counts every queued element, sync markers included. Zero means nothing waits behind a
         * hole, which is the test the in processor uses to choose between an ack and a nack.
         */
        final int getInputQueueSize()
        {
            return queue.getListSize();
        }

        /**
         * Highest number up to which every data packet has arrived in order. Acks report this
         * value, and it is 0 until packet 1 arrives.
         */
        final long getLastRcvdSno()
        {
            return expectedSno - 1;
        }

        final long[] getHoles()
        {
            LongArrayList holes = new LongArrayList();
            QueueElement e = null;

            // look for expected hole sno at the head of the queue, could be in
            // a sync element

            SysListElement next;
            while ((next = queue.getNext()) != null)
            {
                e = (QueueElement)next;
                if (expectedSno <= e.sno)
                    break;
            }

            // see if we have holes

            long eSno = expectedSno;

            // Counts upward from expectedSno, starting from the element the scan above stopped at.
            // Each number with no queued element, or whose element is only a sync marker, is added
            // as a hole, and the walk ends after the last queued element. Example with expectedSno
            // 3 and queue 5 (data), 6 (sync): 3 and 4 are missing, 5 is present and 6 is only
            // synced, so the holes are 3, 4 and 6.
            while (true)
            {
                if (eSno == e.sno)
                {
                    if ( isSyncElement(e) )
                        holes.add(eSno);

                    if ((next = next.getNext()) == null)
                        break;
                    e = (QueueElement)next;
                }
                else
                    holes.add(eSno);

                eSno++;
            }

            // trimToSize makes the backing array exactly as long as the list, so elements()
            // returns only the holes, without spare capacity slots that would be sent as zeros.
            holes.trimToSize();
            return holes.elements();
        }

        /**
         * Formats the base flow summary plus expectedSno and the hole count, for example
         * [[id=7,qcnt=2],exp=3,holes=2]. The hole count is computed by running getHoles over the
         * queue each time.
         */
        public final String toString()
        {
            String s = super.toString(false) + ",";

            s += "exp=" + expectedSno + ",holes=" + getHoles().length;
            s = "[" + s + "]";

            return s;
        }
    }

    /**
     *  Encapsulates the current statistics information.
     */
    public class Statistics
        extends SysStatistics 
        implements IIOConnectionStatistics
    {
        /**
         * One formatter is shared by every figure in a dump. The constructor limits it to two
         * fraction digits, but the rates are computed with long division, so they print as whole
         * numbers.
         */
        private NumberFormat  format = NumberFormat.getInstance();
        /**
         * startTime begins the total period and deltaStartTime the current interval. Both are set
         * by init(), and dump() moves deltaStartTime on after each report.
         */
        private long          startTime;
        private long          deltaStartTime;
        /**
         * Each ...Last field holds its counter's value at the previous init() or dump(). A dump
         * prints the growth since then in parentheses after the total.
         */
        private long          numPacketsReadLast;
        private long          numLessExpDataPacketsReadLast;
        private long          numAtExpDataPacketsReadLast;
        private long          numGreaterExpDataPacketsReadLast;
        private long          numAckPacketsReadLast;
        private long          numNackPacketsReadLast;
        private long          numSyncPacketsReadLast;
        private long          numLessExpSyncPacketsReadLast;
        private long          numAtExpSyncPacketsReadLast;
        private long          numGreaterExpSyncPacketsReadLast;
        private long          numPacketsWrittenLast;
        private long          numAckPacketsWrittenLast;
        private long          numNackPacketsWrittenLast;
        private long          numSyncPacketsWrittenLast;
        private int           numUnackedPacketsLast;
        private int           numConnectionFailuresLast;

        /**
         * Live counters, updated in place by InFlow, InProcessor, OutFlow, the deferred-write
         * context and the failure handler. They are plain fields with no lock of their own, and
         * dump() reads them as they stand.
         */
        long                   numPacketsRead;
        long                   numLessExpDataPacketsRead;
        long                   numAtExpDataPacketsRead;
        long                   numGreaterExpDataPacketsRead;
        long                   numAckPacketsRead;
        long                   numNackPacketsRead;
        long                   numSyncPacketsRead;
        long                   numLessExpSyncPacketsRead;
        long                   numAtExpSyncPacketsRead;
        long                   numGreaterExpSyncPacketsRead;
        long                   numPacketsWritten;
        long                   numAckPacketsWritten;
        long                   numNackPacketsWritten;
        long                   numSyncPacketsWritten;
        /**
         * numUnackedPackets grows in OutFlow.enque and shrinks in OutFlow.prune, so it follows the
         * number of packets still queued in outflows. numConnectionFailures counts underlying
         * connection failures.
         */
        int                    numUnackedPackets;
        int                    numConnectionFailures;

        private Statistics(boolean threaded)
        {
            format.setMaximumFractionDigits(2);
        }

        /**
         * Starts a measurement period. Both time bases become now and each Last field takes its
         * counter's current value, so the first dump afterwards reports deltas from this point.
         */
        protected final void init()
        {
            startTime = deltaStartTime = System.currentTimeMillis();

            numPacketsReadLast               = numPacketsRead;
            numLessExpDataPacketsReadLast    = numLessExpDataPacketsRead;
            numAtExpDataPacketsReadLast      = numAtExpDataPacketsRead;
            numGreaterExpDataPacketsReadLast = numGreaterExpDataPacketsRead;
            numAckPacketsReadLast            = numAckPacketsRead;
            numNackPacketsReadLast           = numNackPacketsRead;
            numSyncPacketsReadLast           = numSyncPacketsRead;
            numLessExpSyncPacketsReadLast    = numLessExpSyncPacketsRead;
            numAtExpSyncPacketsReadLast      = numAtExpSyncPacketsRead;
            numGreaterExpSyncPacketsReadLast = numGreaterExpSyncPacketsRead;
            numPacketsWrittenLast            = numPacketsWritten;
            numAckPacketsWrittenLast         = numAckPacketsWritten;
            numNackPacketsWrittenLast        = numNackPacketsWritten;
            numSyncPacketsWrittenLast        = numSyncPacketsWritten;
            numUnackedPacketsLast            = numUnackedPackets;
        }

        /**
         * Writes one trace report. Every counter is printed as total(delta), and data, ack, nack
         * and sync traffic also gets rates per second as total(delta). One line per outflow
         * follows. All counters are copied to locals first, so the totals, the deltas and the new
         * Last values come from the same reading even if counters change meanwhile.
         */
        protected final void dump()
        {
            String s;

            long   numPacketsReadLocal               = numPacketsRead;
            long   numLessExpDataPacketsReadLocal    = numLessExpDataPacketsRead;
            long   numAtExpDataPacketsReadLocal      = numAtExpDataPacketsRead;
            long   numGreaterExpDataPacketsReadLocal = numGreaterExpDataPacketsRead;
            long   numAckPacketsReadLocal            = numAckPacketsRead;
            long   numNackPacketsReadLocal           = numNackPacketsRead;
            long   numSyncPacketsReadLocal           = numSyncPacketsRead;
            long   numLessExpSyncPacketsReadLocal    = numLessExpSyncPacketsRead;
            long   numAtExpSyncPacketsReadLocal      = numAtExpSyncPacketsRead;
            long   numGreaterExpSyncPacketsReadLocal = numGreaterExpSyncPacketsRead;
            long   numPacketsWrittenLocal            = numPacketsWritten;
            long   numAckPacketsWrittenLocal         = numAckPacketsWritten;
            long   numNackPacketsWrittenLocal        = numNackPacketsWritten;
            long   numSyncPacketsWrittenLocal        = numSyncPacketsWritten;
            int    numUnackedPacketsLocal            = numUnackedPackets;
            int    numConnectionFailuresLocal        = numConnectionFailures;

            long   time             = System.currentTimeMillis();
            long   totalElapsedTime = time - startTime;
            long   deltaElapsedTime = time - deltaStartTime;
            
            String sReadPacketsTotal                    = format.format(numPacketsReadLocal);
            String sReadPacketsDelta                    = format.format(numPacketsReadLocal-numPacketsReadLast);
            // Rates are per second: the count times 1000 divided by elapsed milliseconds. For
            // example, 500 packets over 2000 ms give 250.
            String sReadPacketsRateTotal                = format.format((numPacketsReadLocal*1000)/(totalElapsedTime));
            String sReadPacketsRateDelta                = format.format(((numPacketsReadLocal-numPacketsReadLast)*1000)/(deltaElapsedTime));
            String sReadLessExpDataPacketsTotal         = format.format(numLessExpDataPacketsReadLocal);
            String sReadLessExpDataPacketsDelta         = format.format(numLessExpDataPacketsReadLocal-numLessExpDataPacketsReadLast);
            String sReadAtExpDataPacketsTotal           = format.format(numAtExpDataPacketsReadLocal);
            String sReadAtExpDataPacketsDelta           = format.format(numAtExpDataPacketsReadLocal-numAtExpDataPacketsReadLast);
            String sReadGreaterExpDataPacketsTotal      = format.format(numGreaterExpDataPacketsReadLocal);
            String sReadGreaterExpDataPacketsDelta      = format.format(numGreaterExpDataPacketsReadLocal-numGreaterExpDataPacketsReadLast);
            String sReadAckPacketsTotal                 = format.format(numAckPacketsReadLocal);
            String sReadAckPacketsDelta                 = format.format(numAckPacketsReadLocal-numAckPacketsReadLast);
            String sReadAckPacketsRateTotal             = format.format((numAckPacketsReadLocal*1000)/(totalElapsedTime));
            String sReadAckPacketsRateDelta             = format.format(((numAckPacketsReadLocal-numAckPacketsReadLast)*1000)/(deltaElapsedTime));
            String sReadNackPacketsTotal                = format.format(numNackPacketsReadLocal);
            String sReadNackPacketsDelta                = format.format(numNackPacketsReadLocal-numNackPacketsReadLast);
            String sReadNackPacketsRateTotal            = format.format((numNackPacketsReadLocal*1000)/(totalElapsedTime));
            String sReadNackPacketsRateDelta            = format.format(((numNackPacketsReadLocal-numNackPacketsReadLast)*1000)/(deltaElapsedTime));
            String sReadSyncPacketsTotal                = format.format(numSyncPacketsReadLocal);
            String sReadSyncPacketsDelta                = format.format(numSyncPacketsReadLocal-numSyncPacketsReadLast);
            String sReadSyncPacketsRateTotal            = format.format((numSyncPacketsReadLocal*1000)/(totalElapsedTime));
            String sReadSyncPacketsRateDelta            = format.format(((numSyncPacketsReadLocal-numSyncPacketsReadLast)*1000)/(deltaElapsedTime));
            String sWritePacketsTotal                   = format.format(numPacketsWrittenLocal);
            String sWritePacketsDelta                   = format.format(numPacketsWrittenLocal-numPacketsWrittenLast);
            String sWritePacketsRateTotal               = format.format((numPacketsWrittenLocal*1000)/(totalElapsedTime));
            String sWritePacketsRateDelta               = format.format(((numPacketsWrittenLocal-numPacketsWrittenLast)*1000)/(deltaElapsedTime));
            String sWriteAckPacketsTotal                = format.format(numAckPacketsWrittenLocal);
            String sWriteAckPacketsDelta                = format.format(numAckPacketsWrittenLocal-numAckPacketsWrittenLast);
            String sWriteAckPacketsRateTotal            = format.format((numAckPacketsWrittenLocal*1000)/(totalElapsedTime));
            String sWriteAckPacketsRateDelta            = format.format(((numAckPacketsWrittenLocal-numAckPacketsWrittenLast)*1000)/(deltaElapsedTime));
            String sWriteNackPacketsTotal               = format.format(numNackPacketsWrittenLocal);
            String sWriteNackPacketsDelta               = format.format(numNackPacketsWrittenLocal-numNackPacketsWrittenLast);
            String sWriteNackPacketsRateTotal           = format.format((numNackPacketsWrittenLocal*1000)/(totalElapsedTime));
            String sWriteNackPacketsRateDelta           = format.format(((numNackPacketsWrittenLocal-numNackPacketsWrittenLast)*1000)/(deltaElapsedTime));
            String sWriteSyncPacketsTotal               = format.format(numSyncPacketsWrittenLocal);
            String sWriteSyncPacketsDelta               = format.format(numSyncPacketsWrittenLocal-numSyncPacketsWrittenLast);
            String sWriteSyncPacketsRateTotal           = format.format((numSyncPacketsWrittenLocal*1000)/(totalElapsedTime));
            String sWriteSyncPacketsRateDelta           = format.format(((numSyncPacketsWrittenLocal-numSyncPacketsWrittenLast)*1000)/(deltaElapsedTime));
            String sReadLessExpSyncPacketsTotal         = format.format(numLessExpSyncPacketsReadLocal);
            String sReadLessExpSyncPacketsDelta         = format.format(numLessExpSyncPacketsReadLocal-numLessExpSyncPacketsReadLast);
            String sReadAtExpSyncPacketsTotal           = format.format(numAtExpSyncPacketsReadLocal);
            String sReadAtExpSyncPacketsDelta           = format.format(numAtExpSyncPacketsReadLocal-numAtExpSyncPacketsReadLast);
            String sReadGreaterExpSyncPacketsTotal      = format.format(numGreaterExpSyncPacketsReadLocal);
            String sReadGreaterExpSyncPacketsDelta      = format.format(numGreaterExpSyncPacketsReadLocal-numGreaterExpSyncPacketsReadLast);

            // The unacked count and the failure count are ints printed without the formatter. The
            // unacked delta goes negative when more packets were acknowledged than sent during the
            // interval.
            int    deltaUnackedPackets = numUnackedPacketsLocal-numUnackedPacketsLast;
            int    deltaFailures = numConnectionFailuresLocal-numConnectionFailuresLast;
           
            // Moving the interval start and the Last values here makes the next dump's deltas
            // cover only the time after this report.
            deltaStartTime                  = time;
            numPacketsReadLast              = numPacketsReadLocal;
            numLessExpDataPacketsReadLast   = numLessExpDataPacketsReadLocal;
            numAtExpDataPacketsReadLast     = numAtExpDataPacketsReadLocal;
            numGreaterExpDataPacketsReadLast= numGreaterExpDataPacketsReadLocal;
            numAckPacketsReadLast           = numAckPacketsReadLocal;
            numNackPacketsReadLast          = numNackPacketsReadLocal;
            numSyncPacketsReadLast          = numSyncPacketsReadLocal;
            numLessExpSyncPacketsReadLast   = numLessExpSyncPacketsReadLocal;
            numAtExpSyncPacketsReadLast     = numAtExpSyncPacketsReadLocal;
            numGreaterExpSyncPacketsReadLast= numGreaterExpSyncPacketsReadLocal;
            numPacketsWrittenLast           = numPacketsWrittenLocal;
            numAckPacketsWrittenLast        = numAckPacketsWrittenLocal;
            numNackPacketsWrittenLast       = numNackPacketsWrittenLocal;
            numSyncPacketsWrittenLast       = numSyncPacketsWrittenLocal;
            numUnackedPacketsLast           = numUnackedPacketsLocal;
            numConnectionFailuresLast       = numConnectionFailuresLocal;

            // The heading carries this connection's toString and DT, the interval length in
            // milliseconds. Each data group then lists totals, rates and the less, at and greater
            // expected-number counts.
            s =            "\n[" + IOMultiConnection.this + " STATS] DT=" + deltaElapsedTime + "\n";
            s +=          " Read{";
            s +=          "Data["  + sReadPacketsTotal               + "(" + sReadPacketsDelta               + ") ";
            s +=                     sReadPacketsRateTotal           + "(" + sReadPacketsRateDelta           + ") ";   
            s +=                     sReadLessExpDataPacketsTotal    + "(" + sReadLessExpDataPacketsDelta    + ") ";
            s +=                     sReadAtExpDataPacketsTotal      + "(" + sReadAtExpDataPacketsDelta      + ") ";
            s +=                     sReadGreaterExpDataPacketsTotal + "(" + sReadGreaterExpDataPacketsDelta + ")";
            s +=                    "]";
            s +=                    " Ack["   + sReadAckPacketsTotal                       + "(" + sReadAckPacketsDelta + ") ";
            s +=                                sReadAckPacketsRateTotal                   + "(" + sReadAckPacketsRateDelta + ")";
            s +=                    "]";
            s +=                   " Nack["   + sReadNackPacketsTotal                      + "(" + sReadNackPacketsDelta + ") ";
            s +=                                sReadNackPacketsRateTotal                  + "(" + sReadNackPacketsRateDelta + ")";
            s +=                    "]";
            s +=                  " Sync["    + sReadSyncPacketsTotal                      + "(" + sReadSyncPacketsDelta + ") ";
            s +=                                sReadSyncPacketsRateTotal                  + "(" + sReadSyncPacketsRateDelta + ") ";
            s +=                                sReadLessExpSyncPacketsTotal               + "(" + sReadLessExpSyncPacketsDelta + ") ";
            s +=                                sReadAtExpSyncPacketsTotal                 + "(" + sReadAtExpSyncPacketsDelta + ") ";
            s +=                                sReadGreaterExpSyncPacketsTotal            + "(" + sReadGreaterExpSyncPacketsDelta + ")";
            s +=                    "]";
            s +=                   "}";
            s +=          " Write{";
            s +=                  "Data["  + sWritePacketsTotal                             + "(" + sWritePacketsDelta + ") ";
            s +=                     sWritePacketsRateTotal                                 + "(" + sWritePacketsRateDelta + ")";
            s +=                    "]";
            s +=                    " Ack["   + sWriteAckPacketsTotal                       + "(" + sWriteAckPacketsDelta + ") ";
            s +=                                sWriteAckPacketsRateTotal                   + "(" + sWriteAckPacketsRateDelta + ")";
            s +=                    "]";
            s +=                   " Nack["   + sWriteNackPacketsTotal                      + "(" + sWriteNackPacketsDelta + ") ";
            s +=                                sWriteNackPacketsRateTotal                  + "(" + sWriteNackPacketsRateDelta + ")";
            s +=                    "]";
            s +=                  " Sync["    + sWriteSyncPacketsTotal                      + "(" + sWriteSyncPacketsDelta + ") ";
            s +=                                sWriteSyncPacketsRateTotal                  + "(" + sWriteSyncPacketsRateDelta + ")";
            s +=                    "]";
            s +=                   "}";
            s +=          " Unack{" + numUnackedPacketsLocal + "(" + deltaUnackedPackets + ")";
            s +=                   "}";
            s +=          " Failures{" + numConnectionFailuresLocal + "(" + deltaFailures + ")";
            s +=                   "}";
            s +=          "\n";

            IOMultiConnection.this.trace.out(s, -1);

            // dump out flow status

            synchronized(outProcessor)
            {
                // The outflow map is walked under the OutProcessor lock, the same monitor taken by
                // writes and by ack and nack handling in threaded mode. Returning true from apply
                // keeps forEachPair going over every entry.
                outProcessor.outflows.forEachPair(
                    new LongObjectProcedure()
                    {
                        public final boolean apply(long key, Object value)
                        {
                            long   id     = key;
                            OutFlow of = (OutFlow)value;

                            IOMultiConnection.this.trace.outln("Outflow [" + id + "] information");
                            IOMultiConnection.this.trace.outln(of.toString(), -1);
                            return true;
                        }
                    }
                );
            }
        }
    }

    /** 
     * Wraps a connection held within the multi-connection and forwards the packets it receives to the in processor.
     */
    private final class Connection implements IIOConnectionPacketHandler
    {
        private final IIOConnection ioconnection;

        /**
         * A wrapper holds only the underlying connection. The connection lists are searched with
         * delete and indexOf passing false, which in Colt compares by identity, so each wrapper
         * object stands for its own connection.
         */
        Connection(IIOConnection ioconnection)
        {
            this.ioconnection = ioconnection;
        }

        //-------------------------------------------------------------------------------------------------------------
        // UNDERLYING SUPPORT
        //-------------------------------------------------------------------------------------------------------------

        final IIOConnection getUnderlyingConnection()
        {
            return ioconnection;
        }

        //-------------------------------------------------------------------------------------------------------------
        // IMPLEMENTATION
        //-------------------------------------------------------------------------------------------------------------

        final void read(IEvsDispatcher dispatcher)
            throws EIOConnectionFailedException,
                   EIOInboundStreamOpenException,
                   EIOInboundStreamClosedException,
                   EIOException
        {
            try
            {
                // With a dispatcher, the inbound stream is opened with this wrapper as handler, so
                // every packet comes back through handlePacket tagged with its source. A null
                // dispatcher passes a null handler, which is how closeAllConnectionsInboundStreams
                // closes the stream.
                ioconnection.read(dispatcher, dispatcher==null ? null : this);
            }
            catch(EIOConnectionNotConnectedException ex)
            {
                // add() admits only connected connections, so a 'not connected' or 'closed' report
                // here is raised as InternalError instead of being passed to the caller. Stream
                // open and closed states are passed through for the callers to sort out.
                throw new InternalError("read on connection underlying multi-connection reported 'not connected'!");
            }
            catch(EIOConnectionClosedException ex)
            {
                throw new InternalError("read on connection underlying multi-connection reported 'closed'!");
            }
        }
    
        final void write(IIOPacket packet,
                         int       flags)
            throws EIOConnectionFailedException,
                   EIOFlushPendingException,
                   EIOException
        {
            try
            {
                // flag 2 suppresses the flush on the underlying connection

                ioconnection.write(packet, null, flags | 2);
            }
            catch(EIOConnectionNotConnectedException ex)
            {
                throw new InternalError("write on connection underlying multi-connection reported 'not connected'!");
            }
            catch(EIOConnectionClosedException ex)
            {
                throw new InternalError("write on connection underlying multi-connection reported 'closed'!");
            }
        }

        /**
         * Only 'not connected' becomes an internal error here. A 'closed' report, failure and
         * flush pending all reach the caller, and the flush loops in the out processor handle or
         * trace them.
         */
        final void flush(FlushContext fc)
            throws EIOConnectionClosedException,
                   EIOConnectionFailedException,
                   EIOFlushPendingException,
                   EIOException
        {
            try
            {
                ioconnection.flush(fc);
            }
            catch(EIOConnectionNotConnectedException ex)
            {
                throw new InternalError("flush on connection underlying multi-connection reported 'not connected'!");
            }
            
        }

        final boolean isInboundStreamOpen()
            throws EIOConnectionClosedException,
                   EIOException
        {
            return ioconnection.isInboundStreamOpen();
        }

        /**
         * Called for each wrapper by OutProcessor.getOutboundStreamBufferSize, which adds the
         * results for the auto-flush test. A failure is thrown to that caller, which counts this
         * connection as zero.
         */
        final int getOutboundStreamBufferSize()
            throws EIOConnectionFailedException,
                   EIOException
        {
            try
            {
                return ioconnection.getOutboundStreamBufferSize();
            }
            catch(EIOConnectionNotConnectedException ex)
            {
                throw new InternalError("read on connection underlying multi-connection reported 'not connected'!");
            }
            catch(EIOConnectionClosedException ex)
            {
                throw new InternalError("read on connection underlying multi-connection reported 'closed'!");
            }
        }

        /**
         * Close failures are traced at level 2 and swallowed, so failure handling and
         * closeAllConnections carry on with the remaining connections. Only an open inbound stream
         * is treated as an internal error.
         */
        final void close()
        {
            try
            {
                ioconnection.close();
            }
            catch(EIOInboundStreamOpenException ex)
            {
                throw new InternalError("close on connection underlying multi-connection reported 'inbound stream open'!");
            }
            catch(EIOException ex)
            {
                IOMultiConnection.this.trace.outln("Failure during closing connection underlying multi-connection [" + ex.getMessage() + "]", 2);
            }
        }

        //-------------------------------------------------------------------------------------------------------------
        // IIOConnectionPacketHandler implementation
        //-------------------------------------------------------------------------------------------------------------

        public final void handlePacket(EIOException ex,
                                       IIOPacket    packet)
        {
            // Packets and failures from the wrapped connection reach the shared in processor with
            // this wrapper as source, which lets failure handling remove exactly this connection
            // and migrate only its flows.
            inProcessor.handlePacket(this, ex, packet);
        }
    }

    /**
     * Deferred add event handler. 
     */
    private final class DeferredAddHandler implements IEvsPortEventHandler
    {
        /**
         * Runs when the DPC posted by addInternal fires on the dispatcher. It takes the same
         * instance lock as add(), and processDeferredAddList calls add() again inside it, which
         * works because Java monitors are reentrant.
         */
        public final void handleEvent(IEvsPortEvent event)
        {
            if (trace.debug)
                trace.debugln("Received deferred add event. Processing deferred add list...");
            
            if (threaded)
            {
                synchronized (IOMultiConnection.this)
                {
                    processDeferredAddList();
                }
            }
            else
                processDeferredAddList();
        }
    }

    /**
     * Stream parameters for the multi-connection: reliability, load balancing and the auto-flush threshold.
     * Instances are immutable.
     */
    public static class Parameters
    {
        /**
         * Bit flags combined with OR. isReliable and isLoadBalanced each test only their own bit,
         * so 0x0003 sets both and 0 sets neither.
         */
        public static final int FLAG_LOAD_BALANCED  = 0x0001;
        public static final int FLAG_RELIABLE       = 0x0002;

        final int flags;
        /**
         * Combined outbound buffer size of all underlying connections at or above which a write
         * asks for a flush. Any negative value disables auto flush.
         */
        final int autoFlushSize;         

        private Parameters(int flags,
                           int autoFlushSize)
        {
            this.flags         = flags;
            // A zero threshold is replaced by the bb.io.conn.autoFlushSize value read from the
            // system properties, with 8 * 1024 = 8192 passed as default. Any other value,
            // negatives included, is kept as given.
            this.autoFlushSize = autoFlushSize == 0 ? (int)SysConfig.getConfigValue(System.getProperties(),
                                                                                    "bb.io.conn.autoFlushSize",
                                                                                     8 * 1024) : 
                                                      autoFlushSize;
        }

        /**
         * Returns true this connection should be treated as reliable. 
         */
        public final boolean isReliable()
        {
            return (flags & FLAG_RELIABLE) == FLAG_RELIABLE;
        }

        /**
         * Returns true if this connection should be treated as Load Balanced. 
         */
        public final boolean isLoadBalanced()
        {
            return (flags & FLAG_LOAD_BALANCED) == FLAG_LOAD_BALANCED;
        }

        /**
         * Returns auto-flush threshold. 
         */
        public final int getAutoFlushSize()
        {
            return autoFlushSize;
        }

        /**
         * Returns a new instance.
         */
        public static Parameters create(int flags,
                                        int autoFlushSize)
        {
            return new Parameters(flags, autoFlushSize);
        }

        /**
         * Returns a new instance using defaults.
         */
        public static Parameters create()
        {
            // Defaults are reliable, not load balanced, and the configured auto-flush threshold,
            // since 0 makes the constructor consult the property.
            return create(FLAG_RELIABLE, 0);
        }

        /**
         * Builds a new instance from the same flags and the already-resolved threshold. The
         * property is therefore consulted again only if that threshold came out as zero.
         */
        public Object clone()
        {
            return create(flags, autoFlushSize);
        }

        public final String toString()
        {
            return "[reliable=" + isReliable() + " loadBalanced=" + isLoadBalanced() + " autoFlushSize=" + getAutoFlushSize() + "]";
        }
    }

    /**
     * Base class for inbound and outbound flows. Holds the flow id and a queue of elements in ascending order of their
     * sequence numbers.
     */
    private class Flow
    {
        /**
         * id keys the flow in the processors' maps. queue is a list head whose getNext() gives the
         * first element, and each element carries a sequence number. Numbers ascend from the
         * front, except that InFlow puts elements numbered zero or below at the front.
         */
        final long          id;
        final SysListHead   queue;

        Flow(long id)
        {
            this.id = id;
            queue = SysListHead.create(null);
        }

        /**
         * With the queue shown the output looks like [id=7,qcnt=2<3,4>], and without it like
         * [id=7,qcnt=2]. InFlow and OutFlow pass false and add their own fields.
         */
        public String toString(boolean flgShowQueue)
        {
            String s;

            s  =  "[";
            s  += "id=" + id;
            s += "," + "qcnt=" + queue.getListSize();
            if (flgShowQueue)
            {
                s += "<";

                SysListElement e = queue;
                while ((e = e.getNext()) != null)
                {
                    s += ((QueueElement)e).sno;
                    if (e.getNext() != null)
                        s += ",";
                }

                s += ">";
            }
            s += "]";

            return s;
        }

        /**
         * Encapsulates the consumable elements to help manage inbound and sent packets. 
         */
        final class QueueElement extends SysListElement
        {
            /**
             * sno is the flow sequence number the element is sorted by. packet is the queued
             * packet, or null for an InFlow sync marker.
             */
            final long sno;
            final IIOPacket packet;

            QueueElement(long sno, IIOPacket packet)
            {
                super(null);
                this.sno = sno;
                this.packet = packet;
            }
        }
    }

    /**
     * Manages the in-processing of packets.
     */
    private class InProcessor implements IEvsPortEventHandler
    {
        /**
         * One InFlow per inbound flow id, created on the first data or sync packet for that id.
         * The shown code never removes entries, so ordering state persists for the lifetime of the
         * connection.
         */
        private final                   OpenLongObjectHashMap inflows = new OpenLongObjectHashMap();
        private final DeferredWriteContext  deferredWriteContext = new DeferredWriteContext();
        /**
         * Wrappers that took deferred writes but have not finished flushing. While this list is
         * non-empty, handleEvent builds no new control packets and only retries the flushes.
         */
        private final ObjectArrayList       connectionsPendingDeferredFlush = new ObjectArrayList();
        private IEvsDispatcher              dispatcher;
        private IIOConnectionPacketHandler  packetHandler;
        /**
         * Starts true, so a packet delivered before open() raises InternalError. It is volatile
         * because handleEvent reads it without taking any lock.
         */
        private volatile boolean            flgClosed = true;

        InProcessor()
        {
        }

        /**
         * Without creation, a missing flow raises InternalError in checked mode and is returned as
         * null otherwise.
         */
        private InFlow idToInflow(long id,
                                  boolean      flCreate)
        {
            // look up the inflow, creating it if requested

            InFlow flow = (InFlow)inflows.get(id);

            if (flow == null && flCreate)
                inflows.put(id, flow = new InFlow(id));

            if (checked && flow == null)
                throw new InternalError("Failed to find inflow for id=" + id);

            return flow;
        }

        private InFlow[] idsToInflows(long[]  ids,
                                      boolean create)
        {
            InFlow[] flows = new InFlow[ids.length];

            for(int i=0; i<flows.length; i++)
                flows[i] = idToInflow(ids[i], create);

            return flows;
        }

        private void handleAckPacketCore(Connection  connection,
                                         IIOPacket   packet)
        {
            // An ack pairs flow ids with the highest number received in order per flow. Surplus
            // entries in the longer array are ignored, and ids with no local outflow are skipped.
            long[]    ids   = packetManager.getAckFlowIds(packet);
            long[]    sno   = packetManager.getAckSnos(packet);

            if (ids == null || sno == null)
                return;

            int count = Math.min(ids.length, sno.length);

            for(int i=0; i<count; i++)
            {
                OutFlow flow = (OutFlow)outProcessor.outflows.get(ids[i]);

                if (flow != null)
                    flow.prune(sno[i]);
            }
        }

        private void handleAckPacket(Connection connection,
                                     IIOPacket  packet)
        {
            // prune the acknowledged packets from the outflows

            if (trace.debug)
                trace.debugln("Received ACK [" + packet + "]");

            // In threaded mode, pruning runs under the OutProcessor lock because write() appends
            // to the same outflow queues under that lock.
            if (threaded)
            {
                synchronized (outProcessor)
                {
                    handleAckPacketCore(connection, packet);
                }
            }
            else
                handleAckPacketCore(connection, packet);
        }

        private void handleNackPacketCore(Connection connection,
                                          IIOPacket packet)
        {
            // get outflows that we need to re-transmit on

            long[]    ids   = packetManager.getNackFlowIds(packet);
            Object[]  holes = packetManager.getNackSnoSets(packet);

            if (ids == null || holes == null)
                return;

            int count = Math.min(ids.length, holes.length);

            for(int i=0; i<count; i++)
            {
                OutFlow flow = (OutFlow)outProcessor.outflows.get(ids[i]);

                // Entries that are not long arrays, or that list no numbers, carry nothing to
                // resend and are skipped.
                if (flow == null || !(holes[i] instanceof long[]))
                    continue;

                long[] hole = (long[])holes[i];

                if (hole.length == 0)
                    continue;

                // Everything before the first hole has arrived, so it is pruned. Example: for
                // holes {3,4,6}, packets 1 and 2 leave the queue and 3, 4 and 6 go into the resend
                // set.
                flow.prune(hole[0]-1);
                deferredWriteContext.scheduleRetransmit(flow, hole);
            }
        }

        private void handleNackPacket(Connection connection,
                                      IIOPacket packet)
        {
            // prune up to the first hole and schedule retransmission of the
            // missing sequence numbers

            if (trace.debug)
                trace.debugln("Received NACK [" + packet + "]");

            if (threaded)
            {
                synchronized (outProcessor)
                {
                    handleNackPacketCore(connection, packet);
                }
            }
            else
                handleNackPacketCore(connection, packet);
        }

        /**
         * A sync states the sender's last sequence number per flow. Queuing it as a marker exposes
         * any holes up to that number even when no later data arrives. All flows are resolved, and
         * created if new, before any marker is queued.
         */
        private void handleSyncPacket(Connection connection,
                                      IIOPacket  packet)
        {
            if (trace.debug)
                trace.debugln("Received SYNC [" + packet + "]");

            long[]   ids   = packetManager.getSyncFlowIds(packet);
            long[]   sno   = packetManager.getSyncSnos(packet);

            if (ids == null || sno == null)
                return;

            int count = Math.min(ids.length, sno.length);

            InFlow[] flows = new InFlow[count];

            for(int i=0; i<count; i++)
                flows[i] = idToInflow(ids[i], true);

            for(int i=0; i<flows.length; i++)
            {
                flows[i].enque(sno[i], null);

                // schedule ack or nack

                if (flows[i].getInputQueueSize() == 0)
                    deferredWriteContext.scheduleAck(flows[i]);
                else
                    deferredWriteContext.scheduleNack(flows[i]);
            }
        }

        private void handleDataPacket(Connection connection,
                                      IIOPacket packet)
        {
            // get inflow status, enqueue packet on inflow and schedule
            // dispatch and ack

            InFlow flow = idToInflow(packetManager.getDataFlowId(packet), true);
            // Delivery happens here on the reading thread, before any control packet is scheduled,
            // so the packet handler receives packets as soon as the gap in front of them closes.
            long   sno  = packetManager.getDataSequenceNumber(packet);
            flow.enque(sno, packet);

            // dispatch all dispatchable packets
            
            IIOPacket nextPacket;
            while ((nextPacket = flow.getNextPacketForDispatch()) != null)
                packetHandler.handlePacket(null, nextPacket);

            // schedule either ack or nack depending on whether we have holes.
            // packets without a positive sequence number are ignored.

            if (sno > 0)
            {
                // An empty queue means every numbered packet so far has been delivered and an ack
                // suffices. Anything still queued waits behind a hole, so a nack asks for it.
                if (flow.getInputQueueSize() == 0)
                    deferredWriteContext.scheduleAck(flow);
                else
                    deferredWriteContext.scheduleNack(flow);
            }
        }

        /**
         * Connections are tried from the end of the list backwards. Each one writes packets from
         * the front, and a packet leaves the list only after its write succeeds, so if one
         * connection throws midway the next picks up where it stopped. A connection joins the
         * pending-flush list on its first successful write. Packets left after every connection
         * has thrown stay in the list, and handleEvent reads that as not done.
         */
        private void writeDeferredPackets(LinkedList              packets,
                                          ObjectArrayList connectionsWithPending,
                                          ObjectArrayList connectionsPendingDeferredFlush)
        {
            if (packets.size() > 0)
            {
                // try the connections from the last one down until one of
                // them accepts all remaining packets

                Object[] connections = connectionsWithPending.elements(); 
                int      cCount      = connectionsWithPending.size();
                
                for (int i=cCount-1; i>=0; i--)
                {
                    Connection connection = (Connection)connections[i];
                    boolean    flPfAdded = false;

                    try
                    {
                        while (packets.size() > 0)
                        {
                            connection.write((IIOPacket)packets.getFirst(), 0);

                            if (! flPfAdded)
                            {
                                connectionsPendingDeferredFlush.add(connection);
                                flPfAdded = true;
                            }

                            packets.removeFirst();
                        }

                        break;
                    }
                    catch(EIOException ex)
                    {
                        // try next...
                    }
                }
            }
        }

        /**
         * Flushes each pending connection once without blocking. Those that complete, or throw,
         * are dropped from the pending list, and the rest stay for the next timer event. A
         * flush-pending report from a non-blocking flush becomes InternalError.
         */
        private void flushDeferredPackets(ObjectArrayList connectionsPendingDeferredFlush)
        {
            ObjectArrayList completedConnections          = new ObjectArrayList();
            SyncNonBlockingFlushContext flushContext = new SyncNonBlockingFlushContext();

            Object[] connections = connectionsPendingDeferredFlush.elements(); 
            int      cCount      = connectionsPendingDeferredFlush.size();

            for (int i=0; i<cCount; i++)
            {
                Connection connection = (Connection)connections[i];

                try
                {
                    flushContext.reset();
                    connection.flush(flushContext);

                  if (flushContext.complete)
                        completedConnections.add(connection);
                }
                catch(EIOFlushPendingException ex)
                {
                    throw new InternalError("Received flush pending exception during deferred flush");
                }
                catch(EIOException ex)
                {
                    // remove on failure as well

                    completedConnections.add(connection);
                }
            }

            // Removal happens after the loop, so the array being walked does not change underneath
            // it.
            connections = completedConnections.elements();
            cCount      = completedConnections.size();

            for (int i=0; i<cCount; i++)
            {
                Connection c = (Connection)connections[i];
                connectionsPendingDeferredFlush.delete(c, false);
            }
        }

        //-------------------------------------------------------------------------------------------------------------
        // IMPLEMENTATION
        //-------------------------------------------------------------------------------------------------------------

        final void handleConnectionFailure(Connection  connection,
                                           EIOException ex)
        {
            // remove the connection from the deferred flush list if scheduled

            connectionsPendingDeferredFlush.delete(connection, false);

            // let the owner remove the connection and migrate its flows

            IOMultiConnection.this.handleConnectionFailure(connection, ex);
        }

        /**
         * Stores the dispatcher later used for DPCs and the timer, and the handler that receives
         * ordered packets, then starts accepting packets.
         */
        final void open(IEvsDispatcher dispatcher, IIOConnectionPacketHandler packetHandler)
        {
            this.dispatcher    = dispatcher;
            this.packetHandler = packetHandler;
            flgClosed   = false;
        }

        /**
         * Returns the previous handler so the caller can restore it later.
         */
        final IIOConnectionPacketHandler setPacketHandler(IIOConnectionPacketHandler packetHandler)
        {
            IIOConnectionPacketHandler oldPacketHandler = this.packetHandler;
            this.packetHandler = packetHandler;
            return oldPacketHandler;
        }

        final IEvsDispatcher getDispatcher()
        {
            return dispatcher;
        }

        final void scheduleSync(OutFlow flow)
        {
            deferredWriteContext.scheduleSync(flow);
        }

        final void handlePacket(Connection  connection,
                                EIOException ex,
                                IIOPacket    packet)
        {
            // route ack, nack, sync and data packets to their handlers; a
            // non-null exception reports a failure of the connection
            
            if (ex == null)
            {
                // Each packet type bumps its own read counter before being handled. Anything the
                // packet manager does not flag as ack, nack or sync counts as data.
                if (flgClosed)
                    throw new InternalError("packet arrived in a closed in processor");

                if (packetManager.isAck(packet))
                {
                    statistics.numAckPacketsRead++;
                    handleAckPacket(connection, packet);
                }
                else if (packetManager.isNack(packet))
                {
                    statistics.numNackPacketsRead++;
                    handleNackPacket(connection, packet);
                }
                else if (packetManager.isSync(packet))
                {
                    statistics.numSyncPacketsRead++;
                    handleSyncPacket(connection, packet);
                }
                else
                {
                    statistics.numPacketsRead++;
                    handleDataPacket(connection, packet);
                }
            }
            else
                handleConnectionFailure(connection, ex);
        }

        /**
         * Failure of the whole multi-connection reaches the user's handler as an exception with a
         * null packet.
         */
        final void handleFailure(EIOException ex)
        {
            packetHandler.handlePacket(ex, null);
        }

        /**
         * Stops the deferred-write timer. Scheduled flows are not cleared, and a second close does
         * nothing.
         */
        final void close()
        {
            if ( ! flgClosed )
            {
                // cancel the deferred write timer

                deferredWriteContext.stopTimer();
                flgClosed = true;
            }
        }

        //-------------------------------------------------------------------------------------------------------------
        // IMPLEMENTATION OF EVENT HANDLER
        //-------------------------------------------------------------------------------------------------------------

        public final void handleEvent(IEvsPortEvent event)
        {
            // Runs for DPCs posted by scheduleDPC and for timer events. Packets are rebuilt from
            // the schedule state only when no earlier flush is pending, written over a snapshot of
            // the connection list, and then pending flushes are retried. Schedule state is cleared
            // only when every packet went out and every flush completed. Otherwise the timer runs
            // again, and the next event rebuilds the same acks, nacks, syncs and resends from the
            // schedule state kept meanwhile.
            if ( flgClosed ) return;
            
            // an event of type 1 resets the DPC scheduled flag

            if (event.getType() == 1)
                deferredWriteContext.scheduleDPC(false);

            // prepare whatever we need and get connections

            LinkedList          packetsToWrite = null;
            ObjectArrayList connectionsWithPending;

            // A non-empty pending list means earlier deferred writes are still flushing.
            // packetsToWrite then stays null, and the final check restarts the timer instead of
            // clearing anything.
            if (connectionsPendingDeferredFlush.size() == 0)
            {
                if (threaded)
                {
                    synchronized (outProcessor)
                    {
                        packetsToWrite = deferredWriteContext.preparePacketsForWrite();
                    }
                }
                else
                    packetsToWrite = deferredWriteContext.preparePacketsForWrite();
            }

            // get an output snapshot of the connections

            if (threaded)
            {
                synchronized (IOMultiConnection.this)
                {
                    // The connection list is copied under the instance lock, so writes and flushes
                    // below work on a fixed snapshot without holding that lock.
                    connectionsWithPending = connections.copy();
                }
            }
            else
                connectionsWithPending = connections.copy();

            // write pending packets if we are not still flushing earlier ones

            if (packetsToWrite != null)
                writeDeferredPackets(packetsToWrite, connectionsWithPending, connectionsPendingDeferredFlush);

            // flush whatever connection has data

            flushDeferredPackets(connectionsPendingDeferredFlush);

            // stop timer and clear schedule state if everything was written
            // and flushed, otherwise try again on the timer

            if (packetsToWrite != null &&
                packetsToWrite.size() == 0 &&
                connectionsPendingDeferredFlush.size() == 0)
            {
                deferredWriteContext.clearScheduleState();
                deferredWriteContext.stopTimer();
            }
            else
                deferredWriteContext.startTimer();
        }

        /**
         * Manages a context for deferred write operations: the flows with scheduled acks, nacks, syncs and
         * retransmissions, and the DPC and timer used to process them.
         */
        private final class DeferredWriteContext
        {
            /**
             * These maps hold only the flows with something scheduled since the last
             * clearScheduleState, keyed by id, so a flow scheduled many times occupies one entry.
             */
            private final OpenLongObjectHashMap inflows  = new OpenLongObjectHashMap();
            private final OpenLongObjectHashMap outflows = new OpenLongObjectHashMap();
            /**
             * True while a posted DPC has not yet run, so any number of schedule calls between
             * events post only one DPC.
             */
            private boolean                             flgDPCScheduled;
            private IEvsTimerPort                       timer;
            private long                                lastTimerDispatch;
                            
            DeferredWriteContext()
            {
            }

            //---------------------------------------------------------------------------------------------------------
            // IMPLEMENTATION
            //---------------------------------------------------------------------------------------------------------

            final void scheduleDPC(boolean flgSchedule)
            {
                // post a DPC unless one is already scheduled

                if (flgSchedule && ! flgDPCScheduled)
                    EvsDPCPort.create(isThreaded()).post(dispatcher, (byte) 31, InProcessor.this, null);

                // Passing false clears the flag, so the next schedule call posts a fresh DPC.
                flgDPCScheduled = flgSchedule;
            }

            /**
             * The first call creates and starts a timer with InProcessor as handler. Later calls
             * reset it to the current time plus the time since the previous call and record now.
             * Example: previous call at 1000 and now 1150, so reset(1300) is called and
             * lastTimerDispatch becomes 1150.
             */
            final void startTimer()
            {
                if (timer == null)
                {
                    try
                    {
                        timer = EvsTimerPort.create(isThreaded());
                        timer.start(dispatcher,
                                    (byte) 31,
                                    100,
                                    InProcessor.this,
                                    null);
                    }
                    catch(EEvsObjectHotException ex)
                    {
                        throw new InternalError("Timer reported as hot when just created!");
                    }
                    lastTimerDispatch = System.currentTimeMillis();
                }
                else
                {
                    long  currentTime = System.currentTimeMillis();
                    long  delta       = currentTime - lastTimerDispatch;

                    timer.reset(currentTime + delta);
                    lastTimerDispatch = currentTime;
                }
            }

            /**
             * Dropping the reference makes the next startTimer create a fresh timer instead of
             * resetting a stopped one.
             */
            final void stopTimer()
            {
                if (timer != null)
                {
                    timer.stop();
                    timer = null;
                }
            }

            /**
             * Scheduling an ack or a nack does the same thing: the flow is only marked.
             * preparePacketsForWrite decides from its queue size at write time which one it gets.
             */
            private void scheduleAck(InFlow flow)
            {
                inflows.put(flow.id, flow);
                scheduleDPC(true);
            }

            private void scheduleNack(InFlow flow)
            {
                inflows.put(flow.id, flow);
                scheduleDPC(true);
            }

            /**
             * Sets the flow's sync flag so the next prepared sync reports its last assigned
             * sequence number.
             */
            private void scheduleSync(OutFlow flow)
            {
                flow.setSyncScheduled(true);
                outflows.put(flow.id, flow);
                scheduleDPC(true);
            }

            /**
             * Numbers accumulate in the flow's resend set until clearScheduleState, so several
             * nacks before a successful write merge into one set.
             */
            private void scheduleRetransmit(OutFlow flow, long sno[])
            {
                flow.addRetransmitSet(sno);
                outflows.put(flow.id, flow);
                scheduleDPC(true);
            }

            /**
             * In the shown code this is reached only after all prepared packets were written and
             * flushed. It resets each scheduled outflow's sync flag and resend set, then forgets
             * both maps.
             */
            final void clearScheduleState()
            {
                outflows.forEachPair(
                    new LongObjectProcedure()
                    {
                        public final boolean apply(long key, Object value)
                        {
                            OutFlow of  = (OutFlow)value;

                            of.setSyncScheduled(false);
                            of.clearRetransmitSet();
                            return true;
                        }
                    }
                );
            
                inflows.clear();
                outflows.clear();
            }

            /**
             * Builds at most one ack and one nack covering all scheduled inflows, then resend
             * packets of the scheduled outflows, then at most one sync, in that order. Example:
             * flow 1 with an empty queue and last number 5, and flow 2 with holes 3 and 4, give
             * ack{1:5} and nack{2:[3,4]}. Schedule state is left as it is, so a later call
             * rebuilds from the same flows.
             */
            final LinkedList preparePacketsForWrite()
            {
                LinkedList packets = new LinkedList();

                // get ack, nack and sync packets

                final LongArrayList   ackFlowIds  = new LongArrayList();
                final LongArrayList   ackSeqNs    = new LongArrayList();
                final LongArrayList   nackFlowIds = new LongArrayList();
                final ObjectArrayList nackSets    = new ObjectArrayList();

                inflows.forEachPair(
                    new LongObjectProcedure()
                    {
                        public final boolean apply(long key, Object value)
                        {
                            long    id  = key;
                            InFlow flow = (InFlow)value;

                            if (flow.getInputQueueSize() == 0)
                            {
                                ackFlowIds.add(id);
                                ackSeqNs.add(flow.getLastRcvdSno());
                            }
                            else
                            {
                                nackFlowIds.add(id);
                                nackSets.add(flow.getHoles());
                            }
                            return true;     // keep iterating
                        }
                    }
                );

                // The write counters count control packets built, one per packet, not the flows
                // listed inside them.
                if (ackFlowIds.size() > 0)
                {
                    statistics.numAckPacketsWritten++;
                    packets.add(packetManager.createAck(ackFlowIds.size(), ackFlowIds.elements(), ackSeqNs.elements()));
                }

                if (nackFlowIds.size() > 0)
                {
                    statistics.numNackPacketsWritten++;
                    packets.add(packetManager.createNack(nackFlowIds.size(), nackFlowIds.elements(), nackSets.elements()));
                }

                // collect sync requests and re-transmit packets of the outflows

                final LongArrayList   syncFlowIds = new LongArrayList();
                final LongArrayList   syncSnos    = new LongArrayList();

                outflows.forEachPair(
                    new LongObjectProcedure()
                    {
                        public final boolean apply(long key, Object value)
                        {
                            long    id  = key;
                            OutFlow flow = (OutFlow)value;

                            if (flow.getSyncScheduled())
                            {
                                syncFlowIds.add(id);
                                syncSnos.add(flow.getLastSno());
                            }
        
                            flow.getRetransmitPackets(packets);
                            return true;     // keep iterating
                        }
                    }
                );

                if (syncFlowIds.size() > 0)
                {
                    statistics.numSyncPacketsWritten++;
                    packets.add(packetManager.createSync(syncFlowIds.size(),
                                                         syncFlowIds.elements(),
                                                         syncSnos.elements()));
                }

                return packets;
            }
        }
    }
    
    /**
     * Out processor implementation.
     */
    private class OutProcessor
    {
        // contains all logical outflow status for possible outbound in-flight messages
        
        private final OpenLongObjectHashMap outflows = new OpenLongObjectHashMap();

        // flush position for the connection list stored in the instance. this field is volatile to allow async setting
        // but synchronous access within the lock

        private volatile Connection stoppedFlushAt;

        /**
         * outflows holds one OutFlow per outbound flow id, created on first write and kept
         * afterwards. stoppedFlushAt, set by non-blocking flushes, tells preFlush where to start
         * the next flush.
         */
        OutProcessor()
        {
        }

        //-------------------------------------------------------------------------------------------------------------
        // IMPLEMENTATION
        //-------------------------------------------------------------------------------------------------------------

        /**
         * Assign outflow to connection. If a flow balancer is set it picks the connection, otherwise the first
         * connection is used.
         */
        private void assignOutflowToConnection(OutFlow f)
        {
            if (trace.debug)
                trace.debugln("Assigning flow [" + f.id + "] to connection...");

            if (checked && connections.size() == 0)
                throw new InternalError("no active connections for outbound packet");

            if (flowBalancer != null)
            {
                Object[]        cl = connections.elements();
                int             cc = connections.size();
                // The balancer sees the underlying connections in list order and answers with an
                // index into that list. Anything outside 0 to size minus one is an internal error.
                IIOConnection[] c  = new IIOConnection[cc];

                for (int i=0; i<c.length; i++)
                    c[i] = ((Connection)cl[i]).getUnderlyingConnection();

                int index = flowBalancer.assignFlow(f.id, c, parameters);

                if (index < 0 || index >= cc)
                    throw new InternalError("Flow balancer returned an invalid connection index!");

                if (trace.debug)
                    trace.debugln("Flow balancer assigned connection index=" + index + " to flow.");

                f.setConnection((Connection)connections.get(index));
            }
            else
            {
                if (trace.debug)
                    trace.debugln("No flow balancer. Assigning to connection index=0.");
                                
                f.setConnection((Connection)connections.get(0));
            }
        }
    
        /**
         * Auto flush triggers when the combined buffer of all connections reaches the threshold.
         * Example: threshold 8192 and buffers of 5000 and 4000 sum to 9000, so a flush is
         * requested.
         */
        private boolean checkAutoFlushSizeExceeded()
            throws EIOException
        {
            return getOutboundStreamBufferSize() >= parameters.getAutoFlushSize();
        }

        /**
         * Checks if auto flush is disabled on this connection.
         */
        private boolean checkAutoFlushDisabled()
            throws EIOException
        {
            // A negative threshold, possible only when passed explicitly or configured, turns auto
            // flush off even for writes carrying the force flag.
            return parameters.getAutoFlushSize() < 0;
        }
    
        /**
         * Visits every connection once, wrapping to index 0 after the last. Example with three
         * connections starting at index 1: the order is 1, 2, 0. Errors are only traced, so one
         * bad connection does not stop the others. A null context means no completion is tracked.
         */
        private void flushSyncBlocking(Object[] connections,
                                       int startIndex,
                                       int count,
                                       SyncBlockingFlushContext context)
        {
            // flush all connections starting at the given index; the result
            // is complete only if every connection completed

            int                 i          = startIndex;
            boolean             flgComplete = true;
    
            if (trace.debug)
                trace.debugln("Flushing (sync blocking)...");

            for (int j=0; j<count; j++)
            {
                Connection c = (Connection)connections[i];

                try
                {
                    if (context != null)
                        context.reset();

                    c.flush(context);
                }
                catch(EIOFlushPendingException ex)
                {
                    if (trace.debug)
                        trace.debugln("Flush failed [" + ex.getMessage() +
                                           "] complete=" + (context!=null ? (context.complete ? "yes" : "no") : "??") + "...");
                }
                catch(EIOException ex)
                {
                    if (trace.debug)
                        trace.debugln("Flush failed [" + ex.getMessage() +
                                         "] complete=" + (context!=null ? (context.complete ? "yes" : "no") : "??") + "...");
                }
                finally
                {
                    // Completion is combined in finally, so a connection that threw still
                    // contributes whatever state its context holds.
                    if (context != null)
                        flgComplete &= context.complete;
    
                    // next in list (possibly from start)

                    i = (i==count-1 ? 0 : i+1);
                }
            }

            if (context != null)
                context.complete = flgComplete;

            if (trace.debug)
                trace.debugln("Flush done [complete=" + (context!=null ? (context.complete ? "yes" : "no") : "??") + "]...");
        }

        /**
         * Uses the same wrapping walk as the blocking flush, resetting and reading the context for
         * each connection. Connection failures are skipped here because they arrive separately
         * through the packet handler, and a pending report is an internal error.
         */
        private Connection flushSyncNonBlocking(Object[] connections,
                                                int startIndex,
                                                int count,
                                                SyncNonBlockingFlushContext context)
        {
            // flush all connections starting at the given index; the result
            // is complete only if every connection completed

            int                 i         = startIndex;
            boolean             flgComplete = true;

            for (int j=0; j<count; j++)
            {
                Connection c = (Connection)connections[i];

                try
                {
                    context.reset();
                    c.flush(context);
                }
                catch(EIOConnectionFailedException ex)
                {
                    // ignore for directly reported connection failure

                }
                catch(EIOFlushPendingException ex)
                {
                    throw new InternalError("flush reported pending from underlying connection!");
                }
                catch(EIOException ex)
                {
                    // skip over non-fatal errors

                }
                finally
                {
                   flgComplete &= context.complete;

                    // next in list (possibly from start)

                    i = (i==count-1 ? 0 : i+1);
                }
            }

            context.complete = flgComplete;

            // no stop position is kept for non-blocking flushes

            return null;
        }

        private Connection flushAsync(Object[] connections,
                                      int startIndex,
                                      int count,
                                      AsyncFlushContext context)
        {
            throw new UnsupportedOperationException("async flushes are not supported as yet in the multi-connection");
        }

        private boolean writeInternal(IIOPacket packet,
                                      FlushContext fc,
                                      int       flags)
            throws EIOFlushPendingException,
                   EIOException
        {
            // manage in flow

            if (isAsyncFlushInProgress())
                throw new EIOFlushPendingException();

            // flag 2 suppresses the flush, flag 4 forces it; both are
            // stripped before the packet is written

            boolean flgNoFlush          = (flags & 2) == 2;
            flags                      &= ~2;
            boolean flgForceAutoFlush   = (flags & 4) == 4;
            flags                      &= ~4;

            // get flow to enque packet on, assign connection if not created
            
            OutFlow          f = idToOutflow(packetManager.getDataFlowId(packet), true);

            // A flow is bound to a connection on its first write and keeps it until
            // migrateOutflowsFromFailedConnection moves it. All packets of a flow therefore travel
            // over one connection at a time, in order.
            if (f.connection == null)
                assignOutflowToConnection(f);

            // on a reliable connection the packet is enqueued on the outflow
            // and stamped with its sequence number; unless flag 1 is set the
            // packet is cloned first
            
            if (parameters.isReliable())
            {
                // Without flag 1, the packet's clone() result is what gets numbered, queued and
                // sent, so the element kept for resends is not the caller's object.
                if ((flags & 1) == 0)
                    packet = (IIOPacket)packet.clone();

                // The flow hands out the next sequence number, 1 for its first packet, and the
                // number is written into the packet before it is sent.
                packetManager.setDataSequenceNumber(packet, f.enque(packet));
            }

            try
            {
                statistics.numPacketsWritten++;

                // Flags 2 and 4 were stripped above, and Connection.write sets 2 again, so the
                // underlying connection is never told to flush here. The return value asks the
                // caller to flush only when not suppressed, auto flush is enabled, and either the
                // flush is forced or the threshold is reached.
                f.connection.write(packet, flags);

                // assess whether to flush or not?

                return (!flgNoFlush &&
                        !checkAutoFlushDisabled() &&
                        (flgForceAutoFlush || checkAutoFlushSizeExceeded()));
            }
            catch(EIOConnectionFailedException ex)
            {
                // ignored; the failure is handled when reported through the
                // connection's packet handler

            }
            catch(EIOFlushPendingException ex)
            {
                throw new InternalError("write() on connection reported flush still pending!");
            }
            catch(EIOException ex)
            {
                // ignore same reasons as above

            }
            // After a swallowed write failure no flush is requested. In reliable mode the packet
            // stays queued in its outflow, so a later nack can still have it resent.
            return false;
        }

        private OutFlow idToOutflow(long id,
                                    boolean create)
        {
            // look up the outflow, creating it if requested

            OutFlow flow = (OutFlow)outflows.get(id);

            // A missing flow is created on demand, so every data flow id seen by write() gets its
            // own outflow, starting at sequence number 1.
            if (flow == null && create)
                outflows.put(id, flow = new OutFlow(id));
           
            if (checked && flow == null)
                throw new InternalError("Failed to find outflow for id=" + id);

            return flow;
        }

        final OutFlow[] idsToOutflows(long[] ids, boolean create)
        {
            OutFlow[] flows = new OutFlow[ids.length];
    
            for(int i=0; i<flows.length; i++)
                flows[i] = idToOutflow(ids[i], create);

            return flows;
        }

        /**
         * Sums the buffered sizes of all connections, counting any connection that throws as zero,
         * so one failure does not block auto-flush decisions.
         */
        final int getOutboundStreamBufferSize()
            throws EIOException
        {
            // failures of single connections are ignored here

            int     b  = 0;
            Object[] l = connections.elements();
            int     c  = connections.size();
    
            for (int i=0; i<c; i++)
            {
                try
                {
                    b += ((Connection)l[i]).getOutboundStreamBufferSize();
                }
                catch(EIOConnectionFailedException ex)
                {
                    // ignore ...
    
                }
                catch(EIOException ex)
                {
                    // ignore ...
    
                }
            }
            return b;
        }

        /**
         * Runs after the failed wrapper has left the list, so reassignment chooses among the
         * survivors. The scheduled sync tells the other side each flow's last number, letting it
         * nack whatever was lost on the failed connection.
         */
        final void migrateOutflowsFromFailedConnection(final Connection connection)
        {
            // reassign the outflows of the failed connection and schedule a
            // sync on each of them

            outflows.forEachPair(
                new LongObjectProcedure()
                {
                    public final boolean apply(long key, Object value)
                    {
                        OutFlow of  = (OutFlow)value;

                        if (of.getConnection() == connection)
                        {
                            assignOutflowToConnection(of);
                            inProcessor.scheduleSync(of);
                        }

                        return true;
                    }
                }
            );
        }

        final void handleFailure(EIOException ex)
        {
        }

        //-------------------------------------------------------------------------------------------------------------
        // IMPLEMENTATION
        //-------------------------------------------------------------------------------------------------------------

        /**
         * Method runs in protected state.
         */
        List getInDoubtPackets()
            throws EIOException
        {
            final LinkedList l = new LinkedList();

            outflows.forEachPair(
                new LongObjectProcedure()
                {
                    public final boolean apply(long key, Object value)
                    {
                        ((OutFlow)value).getInDoubtPackets(l);
                        return true;
                    }
                }
            );

            return l;
        }

        /**
         * Always false, because flushAsync throws instead of starting anything, so the
         * flush-pending checks that call it do not fire.
         */
        final boolean isAsyncFlushInProgress()
        {
            return false;
        }

        /**
         * In threaded mode this locks the OutProcessor, the same monitor that ack and nack pruning
         * and deferred packet preparation take, so queue appends and prunes do not interleave. The
         * outer write already holds the instance lock at this point.
         */
        final boolean write(IIOPacket packet, FlushContext fc, int flags)
            throws EIOFlushPendingException,
                   EIOException
        {
            if (threaded)
            {
                synchronized (this)
                {
                    return writeInternal(packet, fc, flags);
                }
            }
            else
                return writeInternal(packet, fc, flags);
        }

        /**
         * Picks where the next flush starts: the connection recorded in stoppedFlushAt if it is
         * still in the list, otherwise index 0. The record is cleared either way. The position is
         * looked up by identity because a failure may have shifted the list.
         */
        final int preFlush(FlushContext fc)
            throws EIOFlushPendingException
        {
            if ( isAsyncFlushInProgress() )
                throw new EIOFlushPendingException();

            if (fc != null)
                fc.reset();

            Connection startConnection = null;

            if (stoppedFlushAt != null)
                startConnection = stoppedFlushAt;

            // connection could be failed, rebase starting point by checking
            // index, if fail then start at zero
            
            int startIndex = startConnection == null ? 0 : 
                                                       connections.indexOf(startConnection, false);
            if (startIndex == -1)
                startIndex = 0;

            stoppedFlushAt = null;

            return startIndex;
        }
    
        /**
         * Only modes 1 and 2 belong here. A blocking context, mode 0, is rejected, since blocking
         * flushes go through flushBlocking on a copied list.
         */
        final void flushNonBlocking(int startIndex, FlushContext fc)
        {
            Object[] cl = connections.elements();
            int count   = connections.size();
    
            // flush mode 1 is sync non-blocking, 2 is async

            if (fc.flushMode == 1)
                 stoppedFlushAt = flushSyncNonBlocking(cl, startIndex, count, (SyncNonBlockingFlushContext)fc);
            else if (fc.flushMode == 2)
                 stoppedFlushAt = flushAsync(cl, startIndex, count, (AsyncFlushContext)fc);
            else
                throw new IllegalArgumentException("Invalid flush context");
        }
    
        /**
         * Works on the copy handed in by flush(), so it can run without the instance lock. A null
         * context gives a plain blocking flush with no completion result.
         */
        final void flushBlocking(int startIndex, ObjectArrayList c, FlushContext fc)
        {
            if (fc != null && fc.flushMode != 0)
                 throw new IllegalArgumentException("Invalid flush context");
    
            flushSyncBlocking(c.elements(), startIndex, c.size(), (SyncBlockingFlushContext)fc);
        }
    }

    /**
     * Represents a single outflow instance corresponding to an outbound logical flow.  This class maintains the current
     * connection assigned to the flow and the queue of packets associated with it. Each packet in the queue is associated
     * with a sequence number that has an ascending order relative to the queue. The class also maintains information
     * pertaining to the synchronization and retransmission state. Once a packet is acked it is removed from the queue.
     */
    private final class OutFlow extends Flow
    {
        /**
         * connection stays null until the first write assigns one. nextSno is the number the next
         * packet receives. highestAckSno is the largest number pruned so far and is only shown by
         * toString.
         */
        private Connection      connection;
        private long            nextSno = 1;
        private long            highestAckSno;
        private boolean         syncScheduled;

        // sequence numbers scheduled for re-transmission

        private LinkedHashSet   retransmitSet;

        OutFlow(long id)
        {
            super(id);
            // A LinkedHashSet keeps numbers in the order they were added and ignores repeats.
            // getRetransmitPackets depends on that order matching ascending sequence numbers.
            retransmitSet = new LinkedHashSet();
        }

        final void setConnection(Connection connection)
        {
            this.connection = connection;
        }

        final Connection getConnection()
        {
            return connection;
        }

        /**
         * Appends with the current nextSno and returns it, so numbers run 1, 2, 3 without gaps per
         * flow. The unacked counter grows by one for each packet.
         */
        final long enque(IIOPacket packet)
        {
            queue.append(new QueueElement(nextSno, packet));
            statistics.numUnackedPackets++;
            return nextSno++;
        }

        /**
         * Last number handed out, 0 before the first packet. This is the value a sync reports for
         * the flow.
         */
        final long getLastSno()
        {
            return nextSno - 1;
        }

        final void setSyncScheduled(boolean flgScheduled)
        {
            syncScheduled = flgScheduled;
        }

        final boolean getSyncScheduled()
        {
            return syncScheduled;
        }

        final void addRetransmitSet(long[] sno)
        {
            for (int i=0; i<sno.length; i++)
                retransmitSet.add(new Long(sno[i]));
        }

        /**
         * Walks the queue once, in step with the resend set. For each number it advances to the
         * first element at or above it: a match adds that packet, and a larger element is stepped
         * back over so it is tested again against the next number. Example: with queue 3,4,5,7 and
         * set 3,4,6, packets 3 and 4 are added, and 6 meets 7 and adds nothing.
         */
        final void getRetransmitPackets(LinkedList packets)
        {
            if (retransmitSet.size() == 0 ||
                queue.getListSize() == 0)
                return;

            SysListElement e = queue;
            Iterator i = retransmitSet.iterator();

            while (e != null && i.hasNext())
            {
                long sno = ((Long)i.next()).longValue();

                while ((e = e.getNext()) != null)
                {
                    QueueElement qEl = (QueueElement)e;

                    if (qEl.sno >= sno)
                    {
                        if (qEl.sno == sno)
                            packets.add(qEl.packet);
                        else
                            e = e.getPrevious();  // step back so the element is checked again

                        break;
                    }
                }
            }
        }

        final void clearRetransmitSet()
        {
            retransmitSet.clear();
        }

        /**
         * Removes elements from the front while their number is at or below sno, decrementing the
         * unacked counter for each. Since the queue ascends, this drops exactly the acknowledged
         * packets. Example: queue 1 to 5 with prune(3) leaves 4 and 5.
         */
        final void prune(long sno)
        {
            SysListElement e = queue;

            while ((e = queue.getNext()) != null)
            {
                if (((QueueElement)e).sno > sno)
                    break;

                e.remove();
                statistics.numUnackedPackets--;
            }

            highestAckSno = Math.max(highestAckSno, sno);
        }

        /**
         * Appends every still-queued packet reference to the list, in sequence order. These are
         * the packets sent but not yet acknowledged.
         */
        final void getInDoubtPackets(LinkedList list)
        {
            SysListElement e = queue;
            while ((e = e.getNext()) != null)
                list.add(((QueueElement)e).packet);
        }

        public final String toString()
        {
            String s = super.toString(false) + ",";

            s +=     "conn=" + connection.hashCode();
            s += "," + "next=" + nextSno;
            s += "," + "high=" + highestAckSno;
            s += "," + "sync=" + syncScheduled; 
            s += "," + "rexmit={";

            if (retransmitSet.size() > 0)
                s += "count=" + retransmitSet.size() + " " +
                     "first=" + ((Long)retransmitSet.iterator().next()).longValue();
            s += "}";

            s = "[" + s + "]";
            return s;
        }
    }

    /**
     * The active wrappers. List order matters to the flow balancer, to deferred writes, which try
     * the last connection first, and to flush start positions. A flow is only ever assigned a
     * connection from this list.
     */
    private final ObjectArrayList             connections          = new ObjectArrayList();
    /**
     * Wrappers whose inbound stream must be started on the dispatcher thread. They are not active
     * yet, and close() shuts them down without adding them.
     */
    private final ObjectArrayList             deferredAddConnections         = new ObjectArrayList();
    private final InProcessor           inProcessor          = new InProcessor();
    private final OutProcessor          outProcessor         = new OutProcessor();
    /**
     * Optional. It receives event 100 when a connection joins the active list and event 101 when a
     * failed one is removed.
     */
    private final IIOConnectionEventHandler eventHandler;
	private final IIOMultiConnectionPacketManager  packetManager;
	private final IIOMultiConnectionFlowBalancer   flowBalancer;
    private final Statistics            statistics;
    private final Parameters            parameters;
    /**
     * flgInboundStreamOpen is set by read with a handler and cleared by read(null) or when the
     * last connection fails. flgFailed marks the loss of every connection, and flgClosed is set by
     * close. Public operations check these before touching connections.
     */
    private boolean                     flgInboundStreamOpen;
    private boolean                     flgFailed;
    private boolean                     flgClosed;

    //-----------------------------------------------------------------------------------------------------------------
    // IMPLEMENTATION
    //-----------------------------------------------------------------------------------------------------------------

    private void dispatchCloseNotifications(EIOException ex)
    {
        // called once the last connection has failed

        outProcessor.handleFailure(ex);
        // Called only when the last connection has gone. The user's packet handler receives the
        // exception with a null packet through the in processor.
        inProcessor.handleFailure(ex);
    }

    /**
     * Removes and closes the failed wrapper, then promotes deferred connections if none are left.
     * If still nothing is left, it marks the multi-connection failed with its inbound stream
     * closed and returns true. Otherwise it moves the failed connection's outflows and returns
     * false.
     */
    private boolean handleConnectionFailureCore(Connection connection,
                                                EIOException ex)
    {
        trace.outln("Underlying connection failure [" + ex.getMessage() + "]", 2);

        statistics.numConnectionFailures++;

        // Removal must come before migration, or assignOutflowToConnection could hand a flow back
        // to the failed connection.
        connections.delete(connection, false);
        connection.close();

        // if no connection is left pick up the deferred list; the
        // multi-connection fails only if it is still empty afterwards

        if (connections.size() == 0)
            processDeferredAddList();

        if (connections.size() == 0)
        {
            flgFailed = true;
            flgInboundStreamOpen = false;
            return true;
        }

        // for all flows attached to the failed connection migrate the flow
        // packets to the other connections

        outProcessor.migrateOutflowsFromFailedConnection(connection);

        return false;
    }

    private void handleConnectionFailure(Connection  connection,
                                         EIOException ex)
    {
        boolean flgDispatch = false;

        if ( threaded ) 
        {
            synchronized (this)
            {
                flgDispatch = handleConnectionFailureCore(connection, ex);
            }
        }
        else
            flgDispatch = handleConnectionFailureCore(connection, ex);

        // Event 101 carries the failed underlying connection and the exception. It is sent after
        // the lock is released, and the final failure notice follows it only when no connection
        // remains.
        if (eventHandler != null)
            eventHandler.handleEvent(101,
                                     new IOMultiConnectionEvents.ConnectionRemoveEventData(connection.getUnderlyingConnection(),
                                                                                           ex));
        if (flgDispatch)
            dispatchCloseNotifications(ex);
    }

    /**
     * Starts each underlying inbound stream with this dispatcher. A stream that is already open is
     * left as it is, and a 'closed' report during opening is an internal error.
     */
    private void openAllConnectionsInboundStreams(IEvsDispatcher dispatcher)
        throws EIOException
    {
        Object[] c  = connections.elements();
        int      cc = connections.size(); 

        for (int i=0; i<cc; i++)
        {
            try
            {
                ((Connection)c[i]).read(dispatcher);
            }
            catch(EIOInboundStreamOpenException ex)
            {
                // ignore

            }
            catch(EIOInboundStreamClosedException ex)
            {
                throw new InternalError("Stream reported closed when trying to open it!");
            }
        }
    }

    /**
     * Returns true for an empty list. isInboundStreamOpenInternal uses this to decide when the in
     * processor may be closed.
     */
    private boolean areAllConnectionsInboundStreamsClosed()
        throws EIOException
    {
        Object[] c  = connections.elements();
        int      cc = connections.size(); 

        for (int i=0; i<cc; i++)
            if (((Connection)c[i]).isInboundStreamOpen()) {return false;}

        return true;
    }

    /**
     * Closes each underlying inbound stream by reading with a null dispatcher. Streams already
     * closed are ignored.
     */
    private void closeAllConnectionsInboundStreams()
        throws EIOException
    {
        Object[] c  = connections.elements();
        int      cc = connections.size(); 

        for (int i=0; i<cc; i++)
        {
            try
            {
                ((Connection)c[i]).read(null);
            }
            catch(EIOInboundStreamClosedException ex)
            {
                // ignore
                        
            }
            catch(EIOInboundStreamOpenException ex)
            {
                throw new InternalError("Stream reported open when trying to close it!");
            }
        }
    }

    /**
     * Closes every active wrapper. Wrapper close swallows failures after tracing them, so the loop
     * always reaches the last connection.
     */
    private void closeAllConnections()
        throws EIOInboundStreamOpenException,
               EIOFlushPendingException,
               EIOException
    {
        Object[] c  = connections.elements();
        int      cc = connections.size(); 

        for (int i=0; i<cc; i++)
        {
            Connection connection = ((Connection)c[i]);

            connection.close();
        }
    }
    //-----------------------------------------------------------------------------------------------------------------
    // CORE IMPLEMENTATION
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * HAS TO BE CALLED WITH LOCK HELD!
     */
    private List getInDoubtPacketsInternal()
        throws EIOException
    {
        return outProcessor.getInDoubtPackets();
    }

    /**
     * Processes all deferred add connections and adds them to the active/connected list.
     */
    private void processDeferredAddList()
    {
        // Each entry is re-added through add(), with all its checks. One that fails is traced at
        // level 1 and its underlying connection closed, with close failures traced at level 2.
        Object[] connections  = deferredAddConnections.elements();
        int      connCount    = deferredAddConnections.size();

        for (int i=0; i<connCount; i++)
        {
            IIOConnection connection = ((Connection)connections[i]).getUnderlyingConnection();
                    
            try
            {
                add(connection);
            }
            catch(Exception ex)
            {
                trace.outln("Error in deferred add of connection to multi-connection [" + ex.getMessage() + "]. " +
                            "Closing connection...", 1);
                
                try
                {
                    // try close and then forget the connection

                    connection.close();
                }
                catch(Exception exc)
                {
                    trace.outln("Failure in closing connection after error in deferred add of connection to multi-connection [" + 
                                 exc.getMessage() + "]. Ignoring.",
                                2);
                }
            }
        }
        
        // The list is emptied after the pass whatever each add returned, so every entry is handled
        // once.
        deferredAddConnections.clear();
    }


    /**
     * Closes all connections on the deferred add list. 
     */
    private void closeDeferredAddList()
    {
        // Closes the underlying connection of every deferred wrapper, tracing and ignoring
        // failures, then empties the list. close() runs this in its finally block.
        Object[] connections  = deferredAddConnections.elements();
        int      connCount    = deferredAddConnections.size();

        for (int i=0; i<connCount; i++)
        {
            IIOConnection connection = ((Connection)connections[i]).getUnderlyingConnection();
                    
            try
            {
                // simply close the connection

                connection.close();
            }
            catch(Exception ex)
            {
                trace.outln("Failure in closing connection deferred add list [" + ex.getMessage() + "]. Ignoring.", 2);
            }
        }
        
        deferredAddConnections.clear();
    }

    /**
     * This method assumes that the mutex has been acquired.
     */
    private void addInternal(IIOConnection con)
        throws EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOInboundStreamOpenException,
               EIOConnectionNotConnectedException,
               EIOException
    {
        // Checks in order: closed, failed, new connection not connected, new connection's inbound
        // stream already open, and the same underlying connection already active, compared by
        // identity.
        if (trace.debug)
            trace.debugln("Adding new connection..." + con);

        if (flgClosed)
            throw new EIOConnectionClosedException();

        if (flgFailed)
            throw new EIOConnectionFailedException();

        if ( ! con.isConnected() )
            throw new EIOConnectionNotConnectedException();

        if (con.isInboundStreamOpen())
            throw new EIOInboundStreamOpenException();

        // check for duplicate

        Object[] c  = connections.elements();
        int      cc = connections.size(); 

        for (int i=0; i<cc; i++)
            if (((Connection)c[i]).getUnderlyingConnection() == con)
                throw new IllegalArgumentException("duplicate connection");

        Connection connection = new Connection(con);
        boolean    flgAdd     = false;

        // if multi connection inbound stream is open then if we are the
        // dispatcher owner then add else defer until next pass

        if ( flgInboundStreamOpen )
        {
            if ( inProcessor.getDispatcher() == null )
                throw new InternalError("Inbound stream is open but dispatcher is null!");

            // Only the thread owning the dispatcher starts the new inbound stream directly. Other
            // threads queue the wrapper and post a DPC, so the start happens later through
            // DeferredAddHandler. Until then the wrapper is not active and gets no flows.
            if ( inProcessor.getDispatcher().getOwner() == Thread.currentThread() ) 
            {
                // start inbound stream and flag for addition

                if (trace.debug)
                    trace.debugln("Multi-connection inbound stream started and calling thread is dispatcher owner. Starting added connection inbound stream...");

                connection.read(inProcessor.getDispatcher());
                flgAdd = true;
            }
            else
            {
                if (trace.debug)
                    trace.debugln("Multi-connection inbound stream started but calling thread is not dispatcher owner. Dererring connection inbound stream start...");

                // enqueue it and schedule a dpc on the dispatcher

                deferredAddConnections.add(connection);

                EvsDPCPort.create( threaded )
                      .post(inProcessor.getDispatcher(),
                            (byte) 31,
                            new DeferredAddHandler(),
                            null);
            }
        }
        else
        {
            if (trace.debug)
                trace.debugln("Multi-connection inbound stream stopped. Not starting added connection inbound stream...");

            flgAdd = true;
        }

        if ( flgAdd )
        {
            if (trace.debug)
                trace.debugln("Adding connection " + connection.getUnderlyingConnection() + " to connection list");
            
            // Event 100 fires only when the wrapper joins the active list, which for deferred adds
            // happens in processDeferredAddList.
            connections.add(connection);

            if (eventHandler != null)
                eventHandler.handleEvent(100,
                                         new IOMultiConnectionEvents.ConnectionAddEventData(connection.getUnderlyingConnection()));
        }
    }

    /**
     * Registers/de-registers this multi-connection for read on all sub-connections. 
     */
    private void readInternal(IEvsDispatcher dispatcher, IIOConnectionPacketHandler packetHandler)
        throws EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOInboundStreamOpenException,
               EIOInboundStreamClosedException,
               EIOException
    {
        // A non-null handler opens the inbound stream on every connection, and a null handler
        // closes them. Opening requires a dispatcher and a closed stream, and closing requires an
        // open one.
        if (flgClosed)
            throw new EIOConnectionClosedException();

        if (flgFailed)
            throw new EIOConnectionFailedException();

        if (packetHandler != null)
        {
            if (dispatcher == null)
                throw new IllegalArgumentException("dispatcher cannot be null");

            if (isInboundStreamOpenInternal())
                throw new EIOInboundStreamOpenException();

            openAllConnectionsInboundStreams(dispatcher);

            // open inbound processor
           
            inProcessor.open(dispatcher, packetHandler);
            flgInboundStreamOpen = true;    // set after we setup all stuff
        }
        else
        {
            // we should have a close after an open

            if ( ! isInboundStreamOpenInternal())
                throw new EIOInboundStreamClosedException();
            
            closeAllConnectionsInboundStreams();
            flgInboundStreamOpen = false;
        }
    }

    /**
     * HAS TO BE CALLED WITH LOCK HELD!
     */
    private IIOConnectionPacketHandler setPacketHandlerInternal(IIOConnectionPacketHandler packetHandler)
        throws EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOInboundStreamClosedException,
               EIOException
    {
        // Swaps the handler of an open inbound stream and returns the previous one. A null
        // replacement is rejected before any state check.
        if (packetHandler == null)
            throw new IllegalArgumentException("replacement packet handler cannot be null");

        if (flgClosed)
            throw new EIOConnectionClosedException();

        if (flgFailed)
            throw new EIOConnectionFailedException();

        if (isInboundStreamOpenInternal()) 
            return inProcessor.setPacketHandler(packetHandler);
        else
            throw new EIOInboundStreamClosedException();
    }

    /**
     * Rejects a null packet in checked mode and any write once closed or failed, then hands over
     * to the out processor. The result says whether the caller should flush.
     */
    private boolean writeInternal(IIOPacket packet, FlushContext fc, int flags)
        throws EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOFlushPendingException,
               EIOException
    {
        if (checked && packet == null)
            throw new IllegalArgumentException("packet cannot be null");

        if (flgClosed) 
            throw new EIOConnectionClosedException();

        if (flgFailed)
            throw new EIOConnectionFailedException();

        return outProcessor.write(packet, fc, flags);
    }

    private int preFlushInternal(FlushContext fc)
        throws EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOFlushPendingException,
               EIOException
    {
        if (flgClosed)
            throw new EIOConnectionClosedException();
    
        if (flgFailed)
            throw new EIOConnectionFailedException();

        return outProcessor.preFlush(fc);
    }

    private void flushNonBlockingInternal(int startIndex, FlushContext fc)
        throws EIOException
    {
        outProcessor.flushNonBlocking(startIndex, fc);
    }

    private void flushBlockingInternal(int startIndex, ObjectArrayList c, FlushContext fc)
        throws EIOException
    {
        outProcessor.flushBlocking(startIndex, c, fc);
    }

    /**
     * After read(null) the flag is false, but the stream still counts as open until every
     * underlying inbound stream reports closed. Only then is the in processor closed. close() can
     * therefore fail with 'inbound stream open' right after read(null).
     */
    private boolean isInboundStreamOpenInternal()
        throws EIOConnectionClosedException,
               EIOException
    {
        if (flgClosed)
            throw new EIOConnectionClosedException();

        if ( ! flgInboundStreamOpen )
        {
            // close the in processor once all sub-connection inbound streams
            // are closed

            if ( areAllConnectionsInboundStreamsClosed() )
            {
                inProcessor.close();
                return false;
            }
        }
        return true;
    }

    private int getOutboundStreamBufferSizeInternal()
        throws EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOException
    {
        if (flgClosed)
            throw new EIOConnectionClosedException();

        if (flgFailed)
            throw new EIOConnectionFailedException();

        return outProcessor.getOutboundStreamBufferSize();
    }

    /**
     * Closing twice returns quietly. The inbound stream must be fully closed first, and flush
     * pending is checked before any connection is touched.
     */
    private void closeInternal()
        throws EIOInboundStreamOpenException,
               EIOFlushPendingException,
               EIOException
    {
        if (flgClosed)
            // closing twice is a no-op
            return;

        if (isInboundStreamOpenInternal())
            throw new EIOInboundStreamOpenException();

        if (outProcessor.isAsyncFlushInProgress())
            throw new EIOFlushPendingException();

        try
        {
            closeAllConnections();
        }
        catch(EIOInboundStreamOpenException ex)
        {
            throw new InternalError("Inbound stream open reported by underlying connection during close!");
        }
        catch(EIOFlushPendingException ex)
        {
            throw new InternalError("Flush pending reported by underlying connection during close!");
        }
        finally
        {
            // close deferred connections, stop dumping stats and set closed flag

            closeDeferredAddList();
            statistics.stopDump();
            // Set in finally, so even a close that threw leaves the object closed, and later calls
            // report 'closed' instead of retrying.
            flgClosed = true;
        }

    }

    private boolean isClosedInternal()
        throws EIOException
    {
        return flgClosed;
    }

    private boolean isFailedInternal()
        throws EIOConnectionClosedException,
               EIOException
    {
        if (flgClosed)
            throw new EIOConnectionClosedException();

        return flgFailed;
    }

    /**
     *  Constructs the multi-connection based on the input connections.
     */
    private IOMultiConnection(IIOConnection[] cc,
                              IIOConnectionEventHandler eventHandler,
                              IIOMultiConnectionPacketManager packetManager,
                              IIOMultiConnectionFlowBalancer flowBalancer,
                              boolean threaded,
                              Parameters parameters)
    {
        // threaded is set before any add() below, because add decides from it whether to lock.
        // packetManager and flowBalancer are fixed for the connection's life.
        this.eventHandler  = eventHandler;
        this.packetManager = packetManager;
        this.flowBalancer  = flowBalancer; 
        this.threaded      = threaded;
        statistics         = new Statistics(threaded);

        // set stats if wanted

        int interval = (int)SysConfig.getConfigValue(SysConfig.getProperties(), "bb.io.multi.packetStatsInterval", 0.0);

        // The multi-connection setting bb.io.multi.packetStatsInterval is used first. If it is 0,
        // the general bb.io.packetStatsInterval is read, and a positive result starts periodic
        // statistics dumps.
        if (interval == 0)
            interval = (int)SysConfig.getConfigValue(SysConfig.getProperties(), "bb.io.packetStatsInterval", 0.0);

        if (interval > 0)
            statistics.startDump(interval);

        this.parameters = parameters;

        for (int i=0; i<cc.length; i++)
        {
            try
            {
                // An unconnected connection aborts construction with IllegalStateException. Any
                // other EIOException skips just that connection, so the result may hold fewer
                // connections than were passed in.
                add(cc[i]);
            }
            catch(EIOConnectionNotConnectedException ex)
            {
                throw new IllegalStateException("one or more of the provided connections are not connected");
            }
            catch(EIOException ex)
            {
                // other add failures are ignored

            }
        }

        trace.outln("Created multi-connection with parameters " + this.parameters, 4);
    }

    //=================================================================================================================
    // STATIC METHODS
    //=================================================================================================================

    /**
     * Constructs a multi-connection from a set of existing connections.
     *
     * @param cc the initial sub-connections; must not be null or empty.
     * @param eventHandler an optional event handler. If non-null it is invoked on connection add/remove events.
     * @param packetManager the packet manager.
     * @param flowBalancer an optional flow balancer assigning flows to connections.
     * @param threaded if true the connections uses thread protection.
     * @param parameters stream parameters; defaults are used if null.
     */
    public static IIOConnection create(IIOConnection []         cc,
                                     IIOConnectionEventHandler  eventHandler,
		                             IIOMultiConnectionPacketManager  packetManager,
		                             IIOMultiConnectionFlowBalancer   flowBalancer,
                                     boolean                      threaded,
                                     Parameters                   parameters)
    {
        // The connection list must be non-null and non-empty. A null parameters object is replaced
        // by Parameters.create(), meaning reliable, not load balanced and the configured
        // auto-flush threshold.
        if (cc == null)
            throw new IllegalArgumentException("connection list cannot be null");

        if (cc.length == 0)
            throw new IllegalArgumentException("connection list cannot be empty");


        return new IOMultiConnection(cc, eventHandler, packetManager, flowBalancer, threaded, parameters==null ? Parameters.create() : parameters);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // PUBLIC OPERATIONS
    //-----------------------------------------------------------------------------------------------------------------

    public final void add(IIOConnection connection)
        throws EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOConnectionNotConnectedException,
               EIOInboundStreamOpenException,
               EIOException
    {
        // Public operations follow one pattern: in threaded mode they lock this instance around an
        // Internal variant, otherwise they call it directly.
        if (threaded)
        {
            synchronized (this)
            {
                addInternal(connection);
            }
        }
        else
            addInternal(connection);
    }

    public final int getConnectionCount()
    {
        if (threaded)
        {
            synchronized (this)
            {
                return connections.size();
            }
        }
        else
            return connections.size();
    }

    /**
     * Returns every packet still queued in any outflow, flow by flow in sequence order. These are
     * the packets not yet acknowledged by the other side.
     */
    public final List getInDoubtPackets()
        throws EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                return getInDoubtPacketsInternal();
            }
        }
        else
            return getInDoubtPacketsInternal();
    }

    public final boolean isThreaded()
    {
        return threaded;
    }

    public final IIOConnectionStatistics getStatistics()
    {
        return statistics;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // IIOConnection implementation
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Does nothing; connections are added with add().
     */
    public final void connect() 
        throws EIOConnectionAlreadyConnectedException,
               EIOConnectionClosedException,
               EIOException
    {
    }

    /**
     * This method always returns true.
     */
    public final boolean isConnected()
        throws EIOConnectionClosedException,
               EIOException
    {
        // Returns true even after failure or close, since the state is tracked by isFailed and
        // isClosed instead.
        return true;
    }
    
    /**
     * Multi-connections don't support connection establishment.
     */
    public final IIOConnection accept(int timeout) 
        throws EIOConnectionClosedException,
               EIOTimeoutException,
               EIOException
    {
        throw new UnsupportedOperationException("accept() method not supported");
    }

    /** 
     * Not implemented.
     */
    public final SysListHead receive(int timeout)
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOTimeoutException,
               EIOInboundStreamOpenException,
               EIOException
    {
        throw new UnsupportedOperationException("method not implemented");
    }
    
    public final void read(IEvsDispatcher dispatcher, IIOConnectionPacketHandler packetHandler)
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOInboundStreamOpenException,
               EIOInboundStreamClosedException,
               EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                readInternal(dispatcher, packetHandler);
            }
        }
        else
            readInternal(dispatcher, packetHandler);
    }

    public IIOConnectionPacketHandler setPacketHandler(IIOConnectionPacketHandler packetHandler)
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOInboundStreamClosedException,
               EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                return setPacketHandlerInternal(packetHandler);
            }
        }
        else
            return setPacketHandlerInternal(packetHandler);
    }

    public final boolean write(IIOPacket packet, FlushContext fc, int flags)
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOFlushPendingException,
               EIOException
    {
        // The flush runs after the lock is released, with the same context. The return value tells
        // whether a flush was done.
        boolean flgFlush = false;

        if (threaded)
        {
            synchronized (this)
            {
                flgFlush = writeInternal(packet, fc, flags);
            }
        }
        else
            flgFlush = writeInternal(packet, fc, flags);

        if (flgFlush)
            flush(fc);

        return flgFlush;
    }
    
    /**
     * Flushes packets out through each of the sub-connections. The start index is determined with the lock held;
     * non-blocking flushes run under the lock while blocking flushes run on a copy of the connection list without
     * holding the lock.
     */
    public final void flush(FlushContext fc)
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOFlushPendingException,
                EIOException
    {
        // flush mode 0 is blocking, 1 is sync non-blocking, 2 is async

        boolean             flgSimpleFlush = (fc == null || fc.flushMode == 0);
        boolean             flgFlushAll    = (fc != null && fc.flushMode == 1);
        boolean             flgFlushAsync  = (fc != null && fc.flushMode == 2);

        int                 startIndex;
        ObjectArrayList c     = null;

        // The start position and any non-blocking flush are set up under the lock. A blocking
        // flush only copies the list under the lock and then flushes the copy outside it, with a
        // start index taken under the same lock.
        if (threaded)
        {
            synchronized (this)
            {
                startIndex = preFlushInternal(fc);

                if (flgFlushAll || flgFlushAsync)
                    flushNonBlockingInternal(startIndex, fc);
                else
                    c = connections.copy();
            }
        }
        else
        {
            startIndex = preFlushInternal(fc);

            if (flgFlushAll || flgFlushAsync)
                flushNonBlockingInternal(startIndex, fc);
            else
                c = connections.copy();
        }

        // A null context or mode 0 means a blocking flush. c is non-null here because that case
        // copied the list above.
        if (flgSimpleFlush)
            flushBlockingInternal(startIndex, c, fc);
    }

    public final boolean isInboundStreamOpen()
        throws EIOConnectionClosedException,
               EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                return isInboundStreamOpenInternal();
            }
        }
        else
            return isInboundStreamOpenInternal();
    }

    /**
     * Sum of buffered outbound sizes over the active connections, with connections that throw
     * counted as zero.
     */
    public final int getOutboundStreamBufferSize()
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                return getOutboundStreamBufferSizeInternal();
            }
        }
        else
            return getOutboundStreamBufferSizeInternal();
    }

    /**
     * Not implemented.
     */
    public final void fail(Exception ex)
        throws EIOConnectionNotConnectedException,
               EIOConnectionClosedException,
               EIOConnectionFailedException,
               EIOInboundStreamClosedException,
               EIOException
    {
        throw new UnsupportedOperationException("fail() not supported on multi connections");
    }

    /**
     * Needs the inbound stream closed first. See isInboundStreamOpenInternal for when that holds
     * after read(null).
     */
    public final void close()
        throws EIOInboundStreamOpenException,
               EIOFlushPendingException,
               EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                closeInternal();
            }
        }
        else
            closeInternal();
    }

    /**
     * Unlike the other queries, this never throws on a closed connection.
     */
    public final boolean isClosed()
        throws EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                return isClosedInternal();
            }
        }
        else
            return isClosedInternal();
    }

    public final boolean isFailed()
        throws EIOConnectionClosedException,
               EIOException
    {
        if (threaded)
        {
            synchronized (this)
            {
                return isFailedInternal();
            }
        }
        else
            return isFailedInternal();
    }
}

package com.bradetec.sdf.impl;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;
import com.bradetec.sdf.ITracer;
import com.bradetec.sdf.threads.ThreadCPUStats;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagnostics framework as a subsystem uses it: it registers a provider with the process's
 * diagnostics manager and gets its trace files and history trackers from the context it is given.
 */
class DiagnosticsJobsTest
{
    @TempDir
    File dir;

    /**
     * Creates the process's diagnostics manager before registering, so the provider has a manager
     * to register with; each test uses its own provider name.
     */
    static IDiagnosticsContext register(String name)
    {
        DiagnosticsManagerAccess.createManager();
        return new AbstractDiagnosticsProvider(name) { }.register();
    }

    static List<String> lines(File f) throws Exception
    {
        // A tracer that never rolled over leaves no overflow file, so a missing file reads as no
        // lines instead of making Files.readAllLines throw.
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    /**
     * A tracer limited to 200 bytes: the main file fills to half, then the overflow file; past the
     * limit the overflow becomes the main file and the oldest lines are gone. Main then overflow
     * always read as the latest lines in order.
     */
    @Test
    void rolloverTracerKeepsTheLatestLinesWithinItsSize() throws Exception
    {
        File main = new File(dir, "sub.trace");
        ITracer t = register("test.rollover").getTracer(main.getPath(), 200);
        for (int i = 0; i < 40; i++)
            t.trace(String.format("line %03d of trace", i), false);
        t.close();
        File ovrflw = new File(dir, "sub_ovrflw.trace");
        // Together the two files stay within the 200-byte limit given to getTracer.
        assertTrue(main.length() + ovrflw.length() <= 200, main.length() + "+" + ovrflw.length());
        List<String> all = lines(main);
        all.addAll(lines(ovrflw));
        assertEquals("line 039 of trace", all.get(all.size() - 1));
        // Each line is "line NNN of trace", so characters 5 to 8 are the number. At 18 bytes a
        // line with its newline, 40 lines need about 720 bytes, far over 200, so the earliest
        // lines must be gone.
        int first = Integer.parseInt(all.get(0).substring(5, 8));
        assertTrue(first > 0);
        // Nothing is lost or repeated where main meets overflow: every line after the first
        // carries the next number.
        for (int i = 0; i < all.size(); i++)
            assertEquals(String.format("line %03d of trace", first + i), all.get(i));
    }

    /** A history of 3 slots filled 5 times dumps the last 3 entries, oldest first. */
    @Test
    void historyTrackerDumpsTheLatestEntriesOldestFirst()
    {
        StringBuilder[] slots = { new StringBuilder(), new StringBuilder(), new StringBuilder() };
        IDiagnosticsHistoryTracker h = register("test.history").createHistoryTrackerObject("Requests", slots);
        StringBuffer empty = new StringBuffer();
        h.appendHistory(empty, false);
        assertTrue(empty.toString().contains("Requests *** No items ***"), empty.toString());

        for (int i = 0; i < 5; i++)
        {
            // With 3 slots and 5 items, slots are handed out again, so the earlier entry's text is
            // cleared before the new one is written.
            StringBuilder item = (StringBuilder) h.getHistoryItem();
            item.setLength(0);
            item.append("request-").append(i);
        }
        StringBuffer dump = new StringBuffer();
        h.appendHistory(dump, false);
        String s = dump.toString();
        // Entries 0 and 1 were overwritten by 3 and 4.
        assertFalse(s.contains("request-1"), s);
        // Each dumped entry follows a timestamp ending in "UTC"; the positions check oldest first.
        int a = s.indexOf("UTC request-2"), b = s.indexOf("UTC request-3"), c = s.indexOf("UTC request-4");
        assertTrue(a > 0 && a < b && b < c, s);
    }

    /** A heap dump goes to a file named from the context's high-resolution file name base. */
    @Test
    void heapDumpWritesAnHprofFile()
    {
        // Needs a HotSpot JVM; on another VM the test fails rather than being skipped.
        assertTrue(HotSpotHeapDump.heapDumpSupported());
        IDiagnosticsContext ctx = mock(IDiagnosticsContext.class);
        String base = new File(dir, "ct1.heap").getPath();
        // The mock gives a fixed base name, so the test knows the .hprof path, and the second call
        // reuses it to force a name clash.
        when(ctx.generateFileNameBase(true)).thenReturn(base);
        StringBuffer out = new StringBuffer();
        HotSpotHeapDump.dumpHeap(out, ctx);
        assertTrue(out.toString().startsWith("Binary heap dump was written to file " + base + ".hprof"), out.toString());
        assertTrue(new File(base + ".hprof").length() > 0);

        // a second dump to the same name is refused and reported, not thrown
        out.setLength(0);
        HotSpotHeapDump.dumpHeap(out, ctx);
        assertTrue(out.toString().contains("failed to generate a heap dump"), out.toString());
    }

    /** CPU stats of every live thread, taken twice: the busy thread shows its usage in the period. */
    @Test
    void threadCpuStatsReportEveryThreadAndTheBusyOnesUsage() throws Exception
    {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        long[] ids = mx.getAllThreadIds();
        // Both snapshots use the same ids, so every entry in after has a matching entry in before.
        ThreadCPUStats before = new ThreadCPUStats(ids.length);
        for (long id : ids)
            before.addStat(id, mx.getThreadCpuTime(id));
        long me = Thread.currentThread().getId();
        // Spins about 60 ms of wall time so this thread uses measurable CPU between the snapshots;
        // x is checked later so the loop's result is used.
        long end = System.currentTimeMillis() + 60;
        double x = 0;
        while (System.currentTimeMillis() < end)
            x += Math.sqrt(x + 1);
        ThreadCPUStats after = new ThreadCPUStats(ids.length);
        for (long id : ids)
            after.addStat(id, mx.getThreadCpuTime(id));
        for (ThreadCPUStats.StatEntry e : after.getAllStats())
            e.computeUsageInLastPeriod(before.getStat(e.getThreadId()));

        assertEquals(ids.length, after.getAllStats().size());
        ThreadCPUStats.StatEntry mine = after.getStat(me);
        assertTrue(mine.getUsageInLastPeriod() > 0 && x > 0);
        // The upper bound allows a reading a little over 100 percent for one thread.
        assertTrue(mine.getPercentInLastPeriod() > 0 && mine.getPercentInLastPeriod() <= 110, "" + mine.getPercentInLastPeriod());
        ThreadCPUStats.StatEntry[] sorted = after.getAllStats().toArray(new ThreadCPUStats.StatEntry[0]);
        // Sorting is expected to put the busiest entry last, so its share is at least this
        // thread's.
        Arrays.sort(sorted);
        assertTrue(sorted[sorted.length - 1].getPercentInLastPeriod() >= mine.getPercentInLastPeriod());
    }
}

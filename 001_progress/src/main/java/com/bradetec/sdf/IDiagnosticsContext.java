package com.bradetec.sdf;

import java.io.IOException;

/**
 * The files and trackers of one registered diagnostics provider.
 */
public interface IDiagnosticsContext
{
    public ITracer getTracer() throws IOException;

    public ITracer getTracer(String file) throws IOException;

    public ITracer getTracer(long maxLength) throws IOException;

    public ITracer getTracer(String file, long maxLength) throws IOException;

    public IStateWriter getStateWriter() throws IOException;

    public IStateWriter getStateWriter(String file) throws IOException;

    public IDiagnosticsHistoryTracker createHistoryTrackerObject(String label, Object[] templateObjects);

    /** "<container>.<date>.<subsystem>[.<id>]", with characters unfit for file names replaced. */
    public String generateFileNameBase(boolean highResolutionTimestamps);
}

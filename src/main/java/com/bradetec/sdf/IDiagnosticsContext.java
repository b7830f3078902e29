package com.bradetec.sdf;

import java.io.IOException;

/**
 * What the diagnostics framework gives a registered subsystem: trace files, state dump files and
 * history trackers. Default file names start with generateFileNameBase.
 */
public interface IDiagnosticsContext
{
    /**
     * The overloads differ only in whether the caller gives a file name, a maximum length, or
     * both.
     */
    ITracer getTracer() throws IOException;

    ITracer getTracer( long maxLength ) throws IOException;

    ITracer getTracer( String file ) throws IOException;

    ITracer getTracer( String file, long maxLength ) throws IOException;

    IStateWriter getStateWriter() throws IOException;

    IStateWriter getStateWriter( String file ) throws IOException;

    IDiagnosticsHistoryTracker createHistoryTrackerObject( String label, Object[] templateObjects );

    String generateFileNameBase( boolean highResolutionTimestamps );
}

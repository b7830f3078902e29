package com.bradetec.sdf;

/**
 * Constants shared by the diagnostics framework and its providers.
 */
public interface IDiagnosticsConstants
{
    /**
     * Read once, when the interface is initialized: "\n" on Unix, "\r\n" on Windows.
     */
    String NEWLINE = System.getProperty("line.separator");
}

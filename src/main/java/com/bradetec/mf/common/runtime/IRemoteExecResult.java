package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The outcome of running a command on a host. A command that could not be run is not successful
 * and its output is the reason; a command that ran has an exit code and its output.
 */
public interface IRemoteExecResult extends Serializable
{
    public boolean isSuccessful();

    /**
     * Meaningful only when the command ran; a command that could not be run gives its reason
     * through getOutput.
     */
    public int getExitCode();

    /** The standard output and error of the command, or the reason it could not be run. */
    public String getOutput();

    /** The bytes of the command's output. */
    public byte[] getProcessStdOutput();
}

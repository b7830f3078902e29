package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IRemoteExecResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Runs commands on the local host for the host manager and the tools, and formats stack traces.
 */
public final class ExecUtility
{
    private static final String NEWLINE = System.getProperty("line.separator", "\n");

    private ExecUtility()
    {
    }

    /**
     * Runs a command and waits for it.
     * @param cmdarray    the command and its arguments
     * @param envp        the environment as "name=value" entries, or null to inherit it
     * @param workDirPath the working directory, or null for the current one
     * @param inputBytes  the bytes given to the command's standard input, or null
     */
    public static IRemoteExecResult exec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes)
    {
        try
        {
            Process process = Runtime.getRuntime().exec(cmdarray, envp, workDirPath == null ? null : new File(workDirPath));
            OutputStream stdin = process.getOutputStream();
            if (inputBytes != null)
            {
                stdin.write(inputBytes);
            }
            // Closed even with no input, so a command that reads standard input sees end of file
            // instead of waiting for more.
            stdin.close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Standard error is drained on its own thread while standard output is read here.
            // Reading them one after the other could stall once the process fills the unread pipe.
            // Both go into one buffer, interleaved in chunks of up to 4096 bytes.
            Thread stderrReader = startCopy(process.getErrorStream(), output);
            copy(process.getInputStream(), output);
            int exitCode = process.waitFor();
            // Joined after waitFor so that all of standard error is in the buffer before it
            // becomes a string.
            stderrReader.join();
            return new ExecResult(true, exitCode, output.toString());
        }
        catch (Exception e)
        {
            // Failure result: not successful, exit code -1, output holds the message and stack
            // trace. Only the first element of cmdarray is named.
            String command = cmdarray == null || cmdarray.length == 0 ? "" : cmdarray[0];
            return new ExecResult(false, -1, printStackTrace(e, "Failed to run \"" + command + "\":"));
        }
    }

    /** "Exit code: <code>" followed by the command's output. */
    public static String execResultOutputToString(IRemoteExecResult result)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Exit code: ").append(result.getExitCode());
        String output = result.getOutput();
        // With no output, the text is just "Exit code: 0" (or the code returned).
        if (output != null && output.length() > 0)
        {
            sb.append(NEWLINE).append(output);
        }
        return sb.toString();
    }

    /** The message followed by the exception's stack trace. */
    public static String printStackTrace(Throwable exception, String message)
    {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        if (message != null)
        {
            pw.println(message);
        }
        printStackTrace(exception, pw);
        pw.flush();
        return writer.toString();
    }

    public static void printStackTrace(Throwable exception, PrintWriter writer)
    {
        exception.printStackTrace(writer);
    }

    private static Thread startCopy(final InputStream in, final ByteArrayOutputStream out)
    {
        Thread t = new Thread("ExecUtility output reader")
        {
            public void run()
            {
                try
                {
                    copy(in, out);
                }
                catch (Exception e)
                {
                    // the process went away; what was read is kept
                }
            }
        };
        // Daemon, so a reader still blocked on a stream cannot keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws java.io.IOException
    {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            // Both reader threads write to this buffer; the lock keeps each chunk whole.
            synchronized (out)
            {
                out.write(buffer, 0, n);
            }
        }
        in.close();
    }

    private static final class ExecResult implements IRemoteExecResult
    {
        private static final long serialVersionUID = 1924433019470591022L;

        private final boolean m_successful;
        private final int m_exitCode;
        private final String m_output;

        ExecResult(boolean successful, int exitCode, String output)
        {
            m_successful = successful;
            m_exitCode = exitCode;
            m_output = output;
        }

        public boolean isSuccessful()
        {
            return m_successful;
        }

        public int getExitCode()
        {
            return m_exitCode;
        }

        public String getOutput()
        {
            return m_output;
        }

        public byte[] getProcessStdOutput()
        {
            // Encoded with the platform default charset, the same one output.toString() used to
            // decode it.
            return m_output == null ? new byte[0] : m_output.getBytes();
        }
    }
}

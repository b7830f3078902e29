package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The container's command line on its console: one command a line, each an operation of the
 * agent ("help" lists them). It runs on a daemon thread reading the process's standard input.
 */
final class AgentCLI
{
    /**
     * Each row holds the command word, the public no-argument Agent method it runs, and its help
     * text; init fails with NoSuchMethodException when a method is missing.
     */
    private static final String[][] COMMANDS =
    {
        { "shutdown", "shutdown", "shut the container down" },
        { "restart", "restart", "restart the container (when restarts are allowed)" },
        { "state", "getContainerState", "show the container's and its components' states" },
        { "properties", "getJVMProperties", "show the JVM's system properties" },
        { "rollover", "attemptLogFileRollover", "roll the container log file over" },
        { "clearlog", "clearLogFile", "clear the container log file" },
    };

    private static Agent s_agent;
    private static TreeMap s_commands;
    private static Thread s_reader;
    private static volatile boolean s_cancelled;
    private static volatile boolean s_promptShown;
    /**
     * Prints to Agent.m_stdout rather than System.out, with automatic flushing so the prompt shows
     * at once.
     */
    private static final PrintStream OUT = new PrintStream(Agent.m_stdout, true);

    private AgentCLI()
    {
    }

    static synchronized void init(Agent agent) throws NoSuchMethodException
    {
        // The map is filled completely before it is published to s_commands, so execute never sees
        // it half built.
        TreeMap commands = new TreeMap();
        for (int i = 0; i < COMMANDS.length; i++)
            commands.put(COMMANDS[i][0], agent.getClass().getMethod(COMMANDS[i][1]));
        s_agent = agent;
        s_commands = commands;
    }

    /** Starts reading commands (once; a running reader goes on). */
    static synchronized void readParseExecute()
    {
        // Cleared before the alive check, so a reader still blocked after a cancel goes on instead
        // of a second thread reading System.in.
        s_cancelled = false;
        if (s_reader != null && s_reader.isAlive())
            return;
        s_reader = new Thread("AGENT - CLI")
        {
            public void run()
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try
                {
                    while (!s_cancelled)
                    {
                        prompt();
                        String line = in.readLine();
                        // The user's Enter has already ended the prompt's line, so crAfterPrompt
                        // has nothing to end.
                        s_promptShown = false;
                        // A line read after a cancel is dropped, not executed.
                        if (line == null || s_cancelled)
                            return;
                        execute(line.trim());
                    }
                }
                catch (IOException e)
                {
                    // the console is gone
                }
            }
        };
        // A daemon thread, so a read blocked on the console does not keep the JVM alive at
        // shutdown.
        s_reader.setDaemon(true);
        s_reader.start();
    }

    /** Stops reading after the line being read (a blocked console read cannot be broken). */
    static synchronized void cancelReadParseExecute()
    {
        s_cancelled = true;
    }

    static void redoPrompt()
    {
        // The prompt is shown again only while a reader is running and not cancelled.
        if (s_reader != null && s_reader.isAlive() && !s_cancelled)
            prompt();
    }

    /** Ends the prompt's line so that a log message starts on a line of its own. */
    static void crAfterPrompt()
    {
        if (s_promptShown)
        {
            OUT.println();
            s_promptShown = false;
        }
    }

    private static void prompt()
    {
        OUT.print(s_agent.getContainerName() + "> ");
        OUT.flush();
        s_promptShown = true;
    }

    static void execute(String command)
    {
        if (command.length() == 0)
            return;
        if (command.equals("help") || command.equals("?"))
        {
            for (int i = 0; i < COMMANDS.length; i++)
                OUT.println("  " + COMMANDS[i][0] + " - " + COMMANDS[i][2]);
            return;
        }
        // Commands match exactly and are case sensitive; "help" and "?" were handled above.
        Method method = (Method)s_commands.get(command);
        if (method == null)
        {
            OUT.println("Unknown command \"" + command + "\"; \"help\" lists the commands");
            return;
        }
        try
        {
            Object result = method.invoke(s_agent);
            // A container state prints one line per component, its state value indexing
            // STATE_TEXT.
            if (result instanceof IContainerState)
            {
                IComponentState[] states = ((IContainerState)result).getComponentStates();
                for (int i = 0; i < states.length; i++)
                    OUT.println("  " + states[i].getRuntimeIdentity().getComponentName() + ": " + IComponentState.STATE_TEXT[states[i].getState()]);
            }
            else if (result instanceof java.util.Map)
                for (Iterator it = new TreeMap((java.util.Map)result).entrySet().iterator(); it.hasNext(); )
                    OUT.println("  " + it.next());
            else if (result != null)
                OUT.println(result);
        }
        catch (InvocationTargetException e)
        {
            // Prints the exception the agent's method threw, not the reflection wrapper; other
            // exceptions leave execute.
            OUT.println(command + " failed: " + e.getTargetException());
        }
        catch (IllegalAccessException e)
        {
            OUT.println(command + " failed: " + e);
        }
    }
}

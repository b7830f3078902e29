/*
 * Holds the help text shown for the console commands as package-visible static strings, one per
 * command. Each string begins with a Usage line, then a blank line, then a short description. The
 * fields are mutable statics with no accessors in this class, so code in the same package reads
 * them directly by name.
 */
package com.bradetec.mf.framework.agent;

public class AgentStrings
{
// MF help info

    static String m_pingHelp = "Usage: ping <container name> {<timeout secs>}\n"
            + "\n"
            + " Checks the accessibility of a remote container.\n"
            + "\n"
            + " If specified, the timeout value will override the container's request timeout.";
            
    static String m_shutdownHelp = "Usage: shutdown\n"
            + "\n"
            + " Performs an orderly shutdown of the container.";
            
    static String m_restartHelp = "Usage: restart\n"
            + "\n"
            + " Performs an orderly restart of the container.";
            
    /**
     * The brackets offer two forms, the full phrase or the single > character; pause logging below
     * uses < in the same way.
     */
    static String m_resumeLoggingHelp = "Usage: [resume logging | >]\n"
            + "\n"
            + " Resumes display of logged messages to the console.";
            
    static String m_pauseLoggingHelp = "Usage: [pause logging | <]\n"
            + "\n"
            + " Pauses display of logged messages to the console.";
            
    static String m_showHelpHelp = "Usage: show help\n"
            + "\n"
            + " Displays the help for all the available console commands.";
            
    static String m_showStatusHelp = "Usage: show status\n"
            + "\n"
            + " Displays the status of the container and its components.";
            
    static String m_reloadComponentHelp =  "Usage: reload <compID>\n"
            + "\n"
            + " Asynchronously reload the component with ID=<compID>.";

    static String m_startComponentHelp =  "Usage: start <compID>\n"
            + "\n"
            + " Start the component with ID=<compID>.";

    static String m_stopComponentHelp =  "Usage: stop <compID>\n"
            + "\n"
            + " Stop the component with ID=<compID>.";

    static String m_clearErrorHelp =  "Usage: clearError <compID>\n"
            + "\n"
            + " Clear errors for the component with ID=<compID>.";

}

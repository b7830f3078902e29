/*
 * Runs an interactive or scripted administration shell. It reads lines, matches the first word
 * against a table of command names, parses the remaining words into positional arguments, and
 * calls the matching static command method by reflection. The constructor fills the table.
 * getCommand loops: it resets per-line state with cleanInput, splits the line on whitespace while
 * rejoining double-quoted runs, and passes each word to dealWithInput, which picks the command and
 * hands later words to parseArgument. Parsed values land in the static m_arguments array, which
 * each command reads by slot index, with null meaning not given. Most commands first require the
 * connection held in the static m_csu, which connect or direct-connect sets and disconnect clears.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFProxyException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 *  Command Line Tool
 */
public final class ConfigCommandLine
{
    /**
     * Optional trailing word, matched ignoring case by importBean, importBeans and importType,
     * that turns on overwriting of existing entries.
     */
    private final static String OVERRIDE = "override";
    
    /**
     * Fallbacks that connect substitutes for missing slots; directConnect uses only DEFAULT_DOMAIN
     * and has its own url fallback.
     */
    private final static String DEFAULT_URL       = "localhost";
    private final static String DEFAULT_USER      = "Administrator";
    private final static String DEFAULT_PASSWORD  = "Administrator";
    private final static String DEFAULT_DOMAIN    = "Domain1";

    private final static String HELP_STRING   = "help";
    /**
     * Printed without a newline before each line is read.
     */
    private final static String PROMPT_WORD   = "ConfigAdmin> ";

    /**
     * Static so the static command methods can read what the parsing instance wrote; holds one
     * line's arguments by position, with unused slots null.
     */
    private static String[]     m_arguments = null;
    /**
     * When set, each input line is printed right after it is read, so script lines appear beside
     * their output.
     */
    private static boolean      m_echo = false;
    /**
     * When set, showError also prints the stack trace of the whole cause chain before the one-line
     * message.
     */
    private static boolean      m_debug = false;
    /**
     * Connection to the configuration server; null means not connected, which checkConnected and
     * checkNotConnected test.
     */
    private static ConfigServerUtility m_csu = null;

    /**
     * Method chosen for the current line; null until a known command word is read, and invoked
     * only after the whole line is parsed.
     */
    private Method  m_commandMethod;
    /**
     * Words of the current line joined with single spaces, looked up as a command name while no
     * argument has been stored.
     */
    private String  m_inputCommand;
    /**
     * Number of arguments stored so far and so the next free slot in m_arguments; once above zero,
     * every further word is treated as an argument.
     */
    private int     m_argumentCount;
    private boolean m_bye = false;
    /**
     * Once set, ends the word loop of getCommand early; cleanInput does not reset it.
     */
    private boolean m_help = false;

    /**
     * Result of looking up m_inputCommand in m_commands; null when no entry matches.
     */
    private Method  m_newCommandMethod;
    /**
     * Maps lower-case command words, including aliases such as bye and ?, to the no-argument
     * methods that run them.
     */
    private Hashtable m_commands = new Hashtable();
    
    /**
     * Used both to look up the command methods and as the receiver passed to Method.invoke, which
     * is ignored for the static methods registered here.
     */
    private Class   m_clClass = com.bradetec.mx.config.tools.admin.ConfigCommandLine.class;
    /**
     * constructor
     */
    public ConfigCommandLine()
    {
        // All lookups share one try, so the first name that cannot be found stops registration of
        // every entry after it, and the error is only printed.
        try
        {
            m_commands.put("exit", m_clClass.getDeclaredMethod("exit", new Class[0]));
            m_commands.put("bye", m_clClass.getDeclaredMethod("exit", new Class[0]));
            m_commands.put("help", m_clClass.getDeclaredMethod("help", new Class[0]));
            m_commands.put("?", m_clClass.getDeclaredMethod("help", new Class[0]));
            m_commands.put("connect", m_clClass.getDeclaredMethod("connect", new Class[0]));
            m_commands.put("direct-connect", m_clClass.getDeclaredMethod("directConnect", new Class[0]));
            m_commands.put("disconnect", m_clClass.getDeclaredMethod("disconnect", new Class[0]));
            m_commands.put("import-bean", m_clClass.getDeclaredMethod("importBean", new Class[0]));
            m_commands.put("import-beans", m_clClass.getDeclaredMethod("importBeans", new Class[0]));
            m_commands.put("export-bean", m_clClass.getDeclaredMethod("exportBean", new Class[0]));
            m_commands.put("export-beans", m_clClass.getDeclaredMethod("exportBeans", new Class[0]));
            m_commands.put("delete-bean", m_clClass.getDeclaredMethod("deleteBean", new Class[0]));
            m_commands.put("delete-beans", m_clClass.getDeclaredMethod("deleteBeans", new Class[0]));
            m_commands.put("list", m_clClass.getDeclaredMethod("list", new Class[0]));
            m_commands.put("import-type", m_clClass.getDeclaredMethod("importType", new Class[0]));
            m_commands.put("import-type-properties", m_clClass.getDeclaredMethod("importTypeProperties", new Class[0]));
            m_commands.put("import-ivalues", m_clClass.getDeclaredMethod("importInitialValues", new Class[0]));
            m_commands.put("delete-type", m_clClass.getDeclaredMethod("deleteType", new Class[0]));
            m_commands.put("dump-ds", m_clClass.getDeclaredMethod("dumpDS", new Class[0]));
            m_commands.put("seed-ds", m_clClass.getDeclaredMethod("seedDS", new Class[0]));
            m_commands.put("set-workspace", m_clClass.getDeclaredMethod("setWorkspace", new Class[0]));
            m_commands.put("import-file", m_clClass.getDeclaredMethod("importFile", new Class[0]));
            m_commands.put("copy-files", m_clClass.getDeclaredMethod("copyFiles", new Class[0]));
            m_commands.put("import-files", m_clClass.getDeclaredMethod("importFiles", new Class[0]));
            m_commands.put("create-folder", m_clClass.getDeclaredMethod("createFolder", new Class[0]));
            m_commands.put("delete-files", m_clClass.getDeclaredMethod("deleteFiles", new Class[0]));
            m_commands.put("echo", m_clClass.getDeclaredMethod("echo", new Class[0]));
            m_commands.put("debug", m_clClass.getDeclaredMethod("debug", new Class[0]));
            
            m_commands.put("rename-folder", m_clClass.getDeclaredMethod("renameFolder", new Class[0]));
            m_commands.put("rename-file", m_clClass.getDeclaredMethod("renameFile", new Class[0]));

            m_commands.put("copy-ds-files-to-container-caches", m_clClass.getDeclaredMethod("copyDSFilesToContainerCaches", new Class[0]));
            m_commands.put("modify-archive-search-path", m_clClass.getDeclaredMethod("modifyArchivesSearchPath", new Class[0]));
        }
        catch (NoSuchMethodException e)
        {
            System.err.println(e.getMessage());
        }
    }

    /**
     * to use it for arguments
     * assigning arguments for command
     * @param arguments array to assign
     */
    public void setArguments(String[] arguments)
    {
        // cleanInput replaces this array at the start of every line read by getCommand, so values
        // set here are seen only by commands called directly before that.
        m_arguments = arguments;
    }

    /**
     * getting command from command line
     */
    public void getCommand()
    {
        // Reads from standard input until end of input, an exit word, or a read error, each of
        // which ends the process through exit.
        getCommand(new BufferedReader(new InputStreamReader(System.in)));
    }

    /**
     * getting commands from a reader
     */
     public void getCommand(BufferedReader reader)
    {
        m_bye = false;
        while (!m_bye)
        {
            // Each line starts with fresh argument slots and no chosen command, so nothing carries
            // over from the previous line.
            cleanInput();
            prompt();

            try
            {
                String line = reader.readLine();

                // readLine gives null at end of input. exit calls System.exit, so this branch
                // never returns; the exact words exit and bye are caught here, while other casings
                // such as EXIT reach the same method through the lower-cased table lookup.
                if (line == null || line.equals("exit") || line.equals("bye"))
                {
                    m_bye = true;
                    exit();
                }

                if (m_echo)
                {
                    System.out.println(line);
                    System.out.flush();
                }

                String spaceDelims = " \n\t\r";
                // Delimiters are returned as tokens so a quoted run can later be rebuilt with its
                // inner spaces; single whitespace tokens are then skipped by the indexOf test
                // below.
                StringTokenizer inputTokenizer =
                    new StringTokenizer(line, spaceDelims, true);

                boolean unbalancedQuote = false;
                while (inputTokenizer.hasMoreElements() && !m_help && !unbalancedQuote)
                {
                    // Passing spaceDelims on each call resets the delimiters, which the quote
                    // handling below switches to a double quote.
                    String token = inputTokenizer.nextToken(spaceDelims);

                    // A whitespace token is one of the delimiter characters and so is found in
                    // spaceDelims; any other word is not.
                    if (spaceDelims.indexOf(token) == -1)
                    {
                        // check if the quotes are balanced
                        int lastIndex;
                        // Counts the double quotes in the word; an odd count means a quoted run
                        // was opened and continues past a space.
                        if ((lastIndex = token.indexOf("\"")) != -1)
                        {
                            int countDoubleQuotes = 1;
                            while ((lastIndex = token.indexOf("\"", lastIndex+1)) != -1)
                            {
                                countDoubleQuotes++;
                            }
                            
                            // check if the quotes are balanced
                            if (countDoubleQuotes % 2 != 0)
                            {
                                if (inputTokenizer.hasMoreTokens())
                                {
                                    // get one more token to look for the next "
                                    token += inputTokenizer.nextToken("\"");
                                    
                                    // The next token must be the closing quote itself; if the line
                                    // ends first, the whole line is marked unbalanced and no
                                    // command runs.
                                    if (inputTokenizer.hasMoreTokens() && 
                                        inputTokenizer.nextToken().equals("\""))
                                        token += "\"";
                                    else
                                        unbalancedQuote = true;
                                }
                                else
                                    unbalancedQuote = true;
                            }
                        }

                        try
                        {
                            // A true result keeps reading words. False, returned for an unknown
                            // first word, ends the loop so the rest of the line is ignored. When
                            // unbalancedQuote is set, continue lets the loop condition end the
                            // loop.
                            if (unbalancedQuote || dealWithInput(token))
                                continue;
                        }
                        catch (NoSuchMethodException e)
                        {
                            // Raised only by the help lookup in dealWithInput; the word is skipped
                            // and parsing goes on.
                            System.err.println(e.getMessage());
                            continue;
                        }

                        break;
                    }
                }
                
                // An unbalanced line is rejected as a whole, even if a command word was already
                // recognised.
                if (unbalancedQuote)
                    System.err.println("UNBALANCED_QUOTES");
                
                else if (m_commandMethod != null)
                {
                    try
                    {
                        // The empty Class array is passed as an empty argument list, matching the
                        // no-argument command methods.
                        m_commandMethod.invoke(m_clClass, new Class[0]);
                    }
                    catch (InvocationTargetException e)
                    {
                        // Unwraps the reflection wrapper so the message shown is the command's
                        // own, such as "Not connected to a domain."
                        showError(e.getTargetException());
                    }
                    catch (Exception e)
                    {
                        showError(e);
                    }
                }

            }
            catch (IOException e)
            {
                // A read failure ends the process, since the reader can supply no more lines.
                System.err.println("cannot process the command "+e.getMessage());
                exit();
            }
        }
    }

    /**
     * Decides whether one word completes a command name or is an argument. While no argument has
     * been stored, the words so far, joined and lower-cased, are looked up in m_commands. A hit
     * sets the command; a miss after a command was found makes the word an argument; a miss with
     * no command prints an error and returns false. For "connect host", connect selects connect(),
     * then "connect host" misses and host goes to parseArgument.
     */
    private boolean dealWithInput(String token) throws NoSuchMethodException
    {
        
        boolean ret = true;
        
        if (m_inputCommand != null && !m_inputCommand.equals(""))
            m_inputCommand += " " + token;
        else
            m_inputCommand = token;

        if(m_argumentCount == 0)
        {
            // Lower-casing makes command names case-insensitive, so CONNECT selects connect().
            m_newCommandMethod = (Method)m_commands.get(m_inputCommand.toLowerCase());
            if(m_newCommandMethod == null)
            {
                if(m_commandMethod != null)
                {
                    parseArgument(token);
                }
                else
                {
                    // Reached only when no command has been chosen yet, so the unknown name
                    // printed is the text read so far.
                    System.err.println("Unknown command : " + m_inputCommand);
                    System.err.println("  Type 'help' to view the list of available commands");
                    ret = false;
                }
            }
            else
                m_commandMethod = m_newCommandMethod;
        }
        else
            parseArgument(token);

        // When no command has been chosen and the word is help, help() is chosen instead, and
        // m_help stops any further parsing of the line.
        if (m_commandMethod == null && token.compareTo("help") == 0)
        {
            m_commandMethod = m_clClass.getDeclaredMethod("help", new Class[0]);
            if (m_inputCommand.compareTo("help") == 0)
                m_inputCommand ="";
            else
                m_inputCommand = m_inputCommand.substring(0, m_inputCommand.length()-2);
            
            m_help = true;
        }
        
        return ret;
    }
    
    /**
     * Splits one word into arguments at commas outside double quotes and stores each non-empty
     * piece in the next free slot of m_arguments. For the word a,,"b,c" this stores a and b,c: the
     * empty piece between the commas is dropped, and the comma inside the quotes is kept.
     */
    private void parseArgument(String token)
    {
        StringTokenizer firstArgTokenizer =
            new StringTokenizer(token, ",\"\t ", true);

        String arg;
        boolean completeToken;
        boolean inDoubleQuotes;

        while (firstArgTokenizer.hasMoreTokens())
        {
            // keep getting tokens until we reach a comma or the end of the string
            arg = "";
            inDoubleQuotes = false;
            completeToken = false;
            // Collects pieces until an unquoted comma or the end of the word; the comma itself is
            // not kept.
            while (!completeToken)
            {
                String subToken = firstArgTokenizer.nextToken();

                if (subToken.compareTo(",") == 0)
                {
                    if (inDoubleQuotes)
                        arg += subToken;
                    else
                        completeToken = true;
                }

                else if (subToken.compareTo("\"") == 0)
                {
                    // Quotes are kept in the piece while toggling the flag, so the stripping step
                    // below can see them.
                    inDoubleQuotes = !inDoubleQuotes;
                    arg += subToken;
                }

                else
                    arg += subToken;

                if (!firstArgTokenizer.hasMoreTokens())
                    completeToken = true;
            }

            if (arg.length() > 0)
            {
                // strip the enclosing quotes
                if (arg.charAt(0) == '\"' && arg.charAt(arg.length()-1) == '\"')
                {
                    if (arg.length() == 2)
                        arg = "";
                    else
                        arg = arg.substring(1, arg.length() - 1);
                }

                // The slots come from cleanInput, which makes 75 of them for each line.
                m_arguments[m_argumentCount++] = arg;
            }
        }
    }

    /**
     * Resets per-line parse state; the fresh array makes every unused argument slot null, which is
     * how commands detect a missing argument.
     */
    private void cleanInput()
    {
        m_arguments = new String[75];
        m_argumentCount = 0;
        m_commandMethod = null;
        m_newCommandMethod = null;
        m_inputCommand = "";
    }

    /**
     * exiting the runtime system
     */
    public static void exit()
    {
        // Ends the JVM with status 0, so callers never get control back.
        System.err.println("Shutting down...");
        System.exit(0);
    }

    private void showError(Throwable e)
    {
        String msg = null;
        // ProxyRuntimeException wraps the real failure, so its target's message is shown instead
        // of the wrapper's.
        if(!(e instanceof ProxyRuntimeException))
            msg = e.getMessage();
        else
            msg = ((ProxyRuntimeException)e).getTargetException().getMessage();
            
        if (m_debug)
        	printExceptionInfo(e);

        System.err.println("Error: " + msg);
    }
    
    /**
     * Guard used by connect and directConnect so a second connection cannot replace m_csu without
     * a disconnect first.
     */
    private static void checkNotConnected() throws Exception
    {
        if (m_csu != null)
            throw new Exception("Already connected to a domain.");
    }

    /**
     * Guard called first by the commands that use m_csu, turning a missing connection into the
     * error message shown to the user.
     */
    private static void checkConnected() throws Exception
    {
        if (m_csu == null)
            throw new Exception("Not connected to a domain.");
    }

    /**
     * directly connect to a domain
     */
    public static void directConnect() throws Exception
    {
        // Slot order differs from connect: url, domain, user, password, then a timeout in the
        // fifth slot. Missing user and password stay null and are passed on as such.
        checkNotConnected();
        
        String url           = m_arguments[0];
        String domain        = m_arguments[1];
        String user          = m_arguments[2];
        String password      = m_arguments[3];
        String timeoutStr    = m_arguments[4];
        
        if (url == null)
            url = "ds.xml";
            
        if (domain == null)
            domain = DEFAULT_DOMAIN;
        
        System.out.println("Connecting to domain " + domain + " on " + url + " ...");
        try
        {
            m_csu = new ConfigServerUtility();
            // The timeout text must be a decimal integer; otherwise new Integer throws
            // NumberFormatException inside the try, so m_csu is cleared and the error reaches
            // showError.
            if (timeoutStr != null)
                m_csu.setRequestTimeout((new Integer(timeoutStr)).intValue());
            m_csu.connect(domain, url, user, password, true);
        }
        catch (Exception e)
        {
        	// Clearing m_csu on failure keeps checkNotConnected from blocking the next attempt.
        	m_csu = null;
            throw e;
        }
        
        System.out.println("    Connected to Configuration Server for domain " + domain + " on " + url);
    }

    /**
     * connect to a domain
     */
    public static void connect() throws Exception
    {
        // Reads the first four slots as url, user, password and domain, each replaced by its
        // default only when null; an empty string given as "" is not null and is passed on as is.
        checkNotConnected();
        
        String url          = m_arguments[0];
        String user         = m_arguments[1];
        String password     = m_arguments[2];
        String domain       = m_arguments[3];

        if (url == null)
            url = DEFAULT_URL;
        
        if (user == null)
            user = DEFAULT_USER;
        
        if (password == null)
            password = DEFAULT_PASSWORD;

        if (domain == null)
            domain = DEFAULT_DOMAIN;

        System.out.println("Connecting to domain " + domain + " on " + url + " ...");
        try
        {
            m_csu = new ConfigServerUtility();
            m_csu.connect(domain, url, user, password, true);
        }
        catch (Exception e)
        {
            // Reset so a failed connect does not leave the shell looking connected.
            m_csu = null;
            throw e;
        }
        
        System.out.println("    Connected to Configuration Server for domain " + domain + " on " + url);
    }

    /**
     * disconnecting
     * 
     *  @throws Exception
     *
     */
    public static void disconnect() throws Exception
    {
        checkConnected();
        
        System.out.println("Disconnecting from domain ...");
        // m_csu is cleared only after disconnect returns; if that call throws, the field keeps the
        // old utility and the shell still counts as connected.
        m_csu.disconnect();
        m_csu = null;
        System.out.println("    Done");
    }

    /**
     * importing bean
     */
    public static void importBean() throws Exception
    {
        checkConnected();
        
        String      filename  = m_arguments[0];
        boolean     overwrite = false;
        
        if (filename == null || filename.length() == 0)
            throw new Exception("Filename is not specified");
        
        // The optional second argument must be the word override, in any case; any other value
        // leaves overwrite false.
        if (m_arguments[1] != null && m_arguments[1].equalsIgnoreCase(OVERRIDE))
            overwrite = true;
        
        // Name, type and version printed below come from the bean the server returns.
        IConfigBean bean = m_csu.importBean(filename, overwrite);
        System.out.println("Imported Bean ...");
        System.out.println("    name    = " + bean.getName());
        System.out.println("    type    = " + bean.getConfigType().getName());
        System.out.println("    version = " + bean.getConfigType().getVersion());
    }
    
	/**
	 * Import multiple beans
	 */
    public static void importBeans() throws Exception
    {
        checkConnected();
        
        String      fileRoot  = m_arguments[0];
        boolean     overwrite = false;
        
        if (fileRoot == null || fileRoot.length() == 0)
            throw new Exception("File root is not specified");
        
        if (m_arguments[1] != null && m_arguments[1].equalsIgnoreCase(OVERRIDE))
            overwrite = true;
        
        // Dangling references are repaired in a second call, which runs only if the bulk import
        // returned without throwing.
        m_csu.importBeanPath(fileRoot, overwrite);
        System.out.println("Checking and fixing any broken bean references...");
        m_csu.repairDanglingBeanReferences();
        System.out.println("Imported Beans...");
        System.out.println("    file root = " + fileRoot);
    }

    /**
     * exporting bean
     */
    public static void exportBean() throws Exception
    {
        checkConnected();
        
        // Both a bean name and a file name are required; the checks run in slot order, so the
        // first missing one is reported.
        String beanName = m_arguments[0];
        if (beanName == null || beanName.length() == 0)
            throw new Exception("Bean name is not specified");
            
            
        String filename = m_arguments[1];
        if (filename == null || filename.length() == 0)
            throw new Exception("Filename is not specified");

        m_csu.exportBean(beanName, filename);
        System.out.println("Exported Bean ...");
        System.out.println("    bean name = " + beanName);
        System.out.println("    filename  = " + filename);
    }
    
	/**
     * Exports multiple beans
     */
    public static void exportBeans() throws Exception
    {
        checkConnected();
        
        // Like exportBean, but for a bean path and a file-system root, both required.
        String beanPath = m_arguments[0];
        if (beanPath == null || beanPath.length() == 0)
            throw new Exception("Bean path is not specified");
            
            
        String fileRoot = m_arguments[1];
        if (fileRoot == null || fileRoot.length() == 0)
            throw new Exception("File root is not specified");

        m_csu.exportBeanPath(beanPath, fileRoot);
        System.out.println("Exported Beans...");
        System.out.println("    bean path = " + beanPath);
        System.out.println("    file root = " + fileRoot);
    }
	
    /**
     * deleting bean
     * @throws Exception
     */
    public static void deleteBean() throws Exception
    {
        checkConnected();
        
        // The single bean name is required and passed to m_csu unchanged.
        String beanName = m_arguments[0];
        if (beanName == null || beanName.length() == 0)
            throw new Exception("Bean name is not specified");
        
        m_csu.deleteBean(beanName);
        System.out.println("Deleted Bean ...");
        System.out.println("    name = " + beanName);
    }
    
	/**
     * Delete multiple beans
     */
    public static void deleteBeans() throws Exception
    {
        checkConnected();
        
        // The bean root is required; everything under it is handed to deleteBeanPath in one call.
        String beanRoot = m_arguments[0];
        if (beanRoot == null || beanRoot.length() == 0)
            throw new Exception("Bean root is not specified");
        
        m_csu.deleteBeanPath(beanRoot);
        System.out.println("Deleted Beans...");
        System.out.println("    bean root = " + beanRoot);
    }
	
    /**
     * importing type
     */
    public static void importType() throws Exception
    {
        checkConnected();
        
        String documentURL  = m_arguments[0];
        String namespaceURI = m_arguments[1];
        
        // Both the document URL and the namespace are required; the override word here sits in the
        // third slot.
        if (documentURL == null || documentURL.length() == 0)
            throw new Exception("Document URL is not specified");
        if (namespaceURI == null || namespaceURI.length() == 0)
            throw new Exception("Namespace URI is not specified");
        
        boolean overwrite = false;
        if (m_arguments[2] != null && m_arguments[2].equalsIgnoreCase(OVERRIDE))
            overwrite = true;
        
        // One import can yield several types, each printed with its name and version.
        IConfigType[] types = m_csu.importType(documentURL, namespaceURI, overwrite);
    
        System.out.println("Imported Type ...");
        for (int i = 0; i < types.length; ++i)
            System.out.println("    type = " + types[i].getName() + " version = " + types[i].getVersion());
    }

	/**
	 * importing properties for the type
	 */
    public static void importTypeProperties() throws Exception
    {
        checkConnected();
        
        String documentURL  = m_arguments[0];
        String namespaceURI = m_arguments[1];
        String path         = m_arguments[2];
        
        // All three arguments are required; nothing is printed on success.
        if (documentURL == null || documentURL.length() == 0)
            throw new Exception("Document URL is not specified");

        if (namespaceURI == null || namespaceURI.length() == 0)
            throw new Exception("Namespace URI is not specified");
            
        if (path == null || path.length() == 0)
            throw new Exception("Path is not specified");
        
        m_csu.importTypeProperties(documentURL, namespaceURI, path);
    }
    
    /**
     * importing initial values
     */
    public static void importInitialValues() throws Exception
    {
        checkConnected();
        
        String documentURL  = m_arguments[0];
        
        if (documentURL == null || documentURL.length() == 0)
            throw new Exception("Document URL is not specified");
        
        // Only the first slot is read; the returned type's name and version confirm which type
        // received the values.
        IConfigType type = m_csu.importInitialValues(documentURL);
        System.out.println("Imported initial values for '" + type.getName() + "', v" + type.getVersion());
    }

    /**
    * listing elements at the path
    */
    public static void list() throws Exception
    {
        checkConnected();
        
        String path = m_arguments[0];
        
        // With no path, or an empty quoted one, the root "/" is listed.
        if(path == null || path.length() == 0)
            path = "/";

        String[] ret =  m_csu.listConfigElements(path);
        System.out.println("Listing for path " + path + " ...");
        for (int i = 0; i < ret.length; ++i)
            System.out.println("    " + ret[i]);
    }

    /**
     * deletingType
     */
    public static void deleteType() throws Exception
    {
        checkConnected();
        
        String name = m_arguments[0];
        String version = m_arguments[1];
        
        if (name == null || name.length() == 0)
            throw new Exception("Name is not specified");
        if (version == null || version.length() == 0)
            throw new Exception("Version is not specified");
        // The version is passed as text and is not parsed here.
        m_csu.deleteType(name, version);
        System.out.println("Deleted Type ...");
        System.out.println("    type    = " + name);
        System.out.println("    version = " + version);
    }
    
    /**
     * Dump the directory service
     * @throws Exception
     */
    public static void dumpDS() throws Exception
    {
        checkConnected();
        
        String path = m_arguments[0];
        String output = m_arguments[1];
        
        // Both the directory-service path and the output location are required.
        if (path == null || path.length() == 0)
            throw new Exception("Path is not specified");
            
        if (output == null || output.length() == 0)
            throw new Exception("Output location is not specified");
        
        m_csu.dumpDirectoryService(path, output);
        System.out.println("Dump DS complete...");
        System.out.println("    path   = " + path);
        System.out.println("    output = " + output);
    }

    /**
     * Seed the directory service from a file
     * @throws Exception
     */
    public static void seedDS() throws Exception
    {
        checkConnected();
        
        String file = m_arguments[0];
            
        // The single file argument is required and passed to seedDirectoryService unchanged.
        if (file == null || file.length() == 0)
            throw new Exception("File is not specified");
        
        m_csu.seedDirectoryService(file);
        System.out.println("Seed DS complete...");
        System.out.println("    file = " + file);
    }

    /**
     * set the workspace of the DS handler
     * @throws Exception
     */
    public static void setWorkspace() throws Exception
    {
        checkConnected();
        
        String File = m_arguments[0];
            
        // The single slot is the workspace path handed to the directory-service handler.
        if (File == null || File.length() == 0)
            throw new Exception("Path is not specified");
        
        m_csu.setDSHandlerWorkspace(File);
        System.out.println("Workspace location set to: " + File);
    }

    /**
     * Deleting plugin.
     */
    public static void deletePlugin() throws Exception
    {
        checkConnected();
        
        String name = m_arguments[0];
        // Requires a name; prints nothing on success.
        if (name == null || name.length() == 0)
            throw new Exception("Name is not specified");
        
        m_csu.deletePlugin(name);
    }

     
    /**
     * Import file. DEPRECATED
     * Use import-files instead.
     */
    public static void importFile() throws Exception
    {
        checkConnected();
        String path = m_arguments[0];
        if (path == null || path.length() == 0)
                throw new Exception("Path is not specified");
                
        String filename = m_arguments[1];
        
        if (filename == null || filename.length() == 0)
            throw new Exception("Filename is not specified");
        
        // Slot order is DS path first, then file name; true is passed as the third argument.
        m_csu.importFile(path, filename, true);
        System.out.println("Import file complete...");
        System.out.println("    path     = " + path);
        System.out.println("    filename = " + filename);
    }
    
    /**
     * renaming folder
     * @throws Exception
     */
    public static void renameFolder() throws Exception
    {
    	checkConnected();
        String oldPath = m_arguments[0];
        String newPath = m_arguments[1];
        // Unlike most commands here, both slots go to m_csu without a null or emptiness check.
        m_csu.renameFolder(oldPath,newPath);
        System.out.println("Rename-folder complete...");
        System.out.println("    Old path     = " + oldPath);
        System.out.println("    New  path = " + newPath);
    }
    
    /**
     * copy-ds-files-to-container-caches
     * @throws Exception
     */
    public static void copyDSFilesToContainerCaches() throws Exception
    {
        checkConnected();
        
        String  dsPath                      = m_arguments[0];
        String  allContainersOrListFile     = m_arguments[1];
        String  exclude                     = m_arguments[2];

        if(dsPath == null || dsPath.length() == 0)
            throw new Exception ("Directory Service path was not specified");
        
        if(allContainersOrListFile == null 
                || allContainersOrListFile.length() == 0)
            throw new Exception("A container list file or the 'all-containers' phrase were not specified");

        // The second slot is either the phrase all-containers, matched in any case, or the path of
        // a container list file; the optional third slot exclude makes that list an exclusion
        // list, as the help text states.
        boolean allContainers = allContainersOrListFile.equalsIgnoreCase("all-containers");
        boolean excludeContainers = false;
        
        if (exclude != null && exclude.equalsIgnoreCase("exclude"))
            excludeContainers = true;

        // When all containers are chosen, an empty string replaces the list-file argument, so the
        // phrase itself is never passed on as a file name.
        m_csu.copyDSFilesToContainerCaches(
                dsPath, 
                allContainers, 
                excludeContainers, 
                allContainers ? "" : allContainersOrListFile);
        
        System.out.println("Copy ds files to container caches complete...");
        System.out.println("    Directory Service path     = " + dsPath);
        System.out.println("    All the containers     = " + allContainers);
        System.out.println("    Exclude containers     = " + excludeContainers);
        
        // The list file is printed only when one was used.
        if (!allContainers)
            System.out.println("    Containers list file     = " + allContainersOrListFile);
    }

    /**
     * modify-archive-search-path
     * @throws Exception
     */
    public static void modifyArchivesSearchPath() throws Exception
    {
        checkConnected();
        
        String  newSearchPath = m_arguments[0];
        String  allContainersOrListFile = m_arguments[1];
        String  exclude = m_arguments[2];

        if(newSearchPath == null || newSearchPath.length() == 0)
            throw new Exception ("A new search path was not specified");
        
        if(allContainersOrListFile == null 
                || allContainersOrListFile.length() == 0)
            throw new Exception("A container list file or the 'all-containers' phrase were not specified");
        
        // Same second- and third-slot rules as copyDSFilesToContainerCaches, with the new search
        // path in the first slot.
        boolean allContainers = allContainersOrListFile.equalsIgnoreCase("all-containers");
        boolean excludeContainers = false;

        if (exclude != null && exclude.equalsIgnoreCase("exclude"))
            excludeContainers = true;

        m_csu.modifyArchivesSearchPath(
                newSearchPath, 
                allContainers, 
                excludeContainers, 
                allContainers ? "" : allContainersOrListFile);
        
        System.out.println("Archives search path modification complete...");
        System.out.println("    New search path     = " + newSearchPath);
        System.out.println("    All the containers     = " + allContainers);
        System.out.println("    Exclude containers     = " + excludeContainers);

        if (!allContainers)
            System.out.println("    Containers list file     = " + allContainersOrListFile);
    }

    /**
     * renaming file
     * @throws Exception
     */
    public static void renameFile() throws Exception
    {
    	checkConnected();
        String oldPath = m_arguments[0];
        String newPath = m_arguments[1];
        // As in renameFolder, both slots are passed without checks.
        m_csu.renameFile(oldPath,newPath);
        System.out.println("Rename-file complete...");
        System.out.println("    Old path     = " + oldPath);
        System.out.println("    New  path = " + newPath);
    }

    /**
     * Create folders DS Path
     * @throws Exception
     */
    public static void createFolder() throws Exception
    {
        checkConnected();
        String folderPath = m_arguments[0];
        // The folder path is required; createFolder receives it unchanged.
        if (folderPath == null || folderPath.length() == 0)
            throw new Exception("Folder path is not specified");
        
        m_csu.createFolder(folderPath);
        System.out.println("Folder creation complete...");
        System.out.println("    Folder path     = " + folderPath);
    }


    /**
     * Delete files DS Path
     * @throws Exception
     */
    public static void deleteFiles() throws Exception
    {
        checkConnected();
        String path = m_arguments[0];
        // The DS path is required; deleteFiles receives it unchanged.
        if (path == null || path.length() == 0)
            throw new Exception("Path is not specified");
        
        m_csu.deleteFiles(path);
        System.out.println("Files deletion complete...");
        System.out.println("    Path     = " + path);
    }

    /**
     * Copy files from DS to DS
     * @throws Exception
     */
    public static void copyFiles() throws Exception
    {
        checkConnected();
        String fromPath = m_arguments[0];
        // Source and destination are both DS paths, each checked in turn.
        if (fromPath == null || fromPath.length() == 0)
            throw new Exception("Source path is not specified");
            
        String toPath = m_arguments[1];
        
        if (toPath == null || toPath.length() == 0)
            throw new Exception("Destination path is not specified");
        
        m_csu.copyFiles(fromPath, toPath);
        System.out.println("Files copy complete...");
        System.out.println("    Source path     = " + fromPath);
        System.out.println("    Destination path = " + toPath);
    }
    
    /**
     * Import files 
     * @throws Exception
     */
    public static void importFiles() throws Exception
    {
        checkConnected();
        // The first path is on the local file system and the second in the directory service.
        String fromFSPath = m_arguments[0];
        if (fromFSPath == null || fromFSPath.length() == 0)
                throw new Exception("File system source path is not specified");
                
        String toDSPath = m_arguments[1];
        
        if (toDSPath == null || toDSPath.length() == 0)
            throw new Exception("Directory Service destination path is not specified");
        
        m_csu.importFiles(fromFSPath, toDSPath);
        System.out.println("Files import complete...");
        System.out.println("    File System Source path     = " + fromFSPath);
        System.out.println("    Directory Service destination path = " + toDSPath);
    }

    private static void prompt()
    {
        System.out.print(PROMPT_WORD);
        // Flushing is needed because print writes no newline, so the prompt would otherwise stay
        // buffered.
        System.out.flush();
    }
    
    /**
     * help
     */
     public static void help()
     {
        // Prints usage only, needs no connection and reads no arguments.
        System.out.println("ConfigAdmin (" + Version.getVersionText() + ")");
        System.out.println("Available commands:");
        System.out.println("Connect/disconnect commands:");
        System.out.println("  connect <url> [username] [password] [domain] [request-timeout-seconds]");
        System.out.println("  disconnect");
        System.out.println("");
        System.out.println("Configuration commands:");
        System.out.println("  list <path>");
        System.out.println("  import-bean  <filename> [override]");
        System.out.println("  import-beans <fileRoot> [override]");
        System.out.println("  export-bean  <beanName> <filename>");
        System.out.println("  export-beans <beanPath> <fileRoot>");
        System.out.println("  delete-bean  <beanName>");
        System.out.println("  delete-beans <beanPath>");
        System.out.println("  import-type <filename> <namespaceURI> [override]");
        System.out.println("  import-type-properties <schema-filename> <namespaceURI> <path>");
        System.out.println("  import-ivalues <path>");
        System.out.println("  delete-type <typeName> <typeVersion>");
        System.out.println("  dump-ds <path> <filename>");
        System.out.println("  seed-ds <filename>");
        System.out.println("  set-workspace <path>");
        System.out.println("");
        System.out.println("Centralized Install and file manipulation commands:");
        System.out.println("  import-files <fromFSPath> <toDSPath>");
        System.out.println("  copy-files <fromDSPath> <toDSPath>");
        System.out.println("  create-folder <folderPath>");
        System.out.println("  delete-files <dsPath>");
        System.out.println("  rename-folder <oldPath> <newPath>");
        System.out.println("  rename-file <oldPath> <newPath>");
        System.out.println("");
        System.out.println("  copy-ds-files-to-container-caches <ds-path> <container-list-file>"
                + "|all-containers [exclude]");
        System.out.println("  modify-archive-search-path <new-path> <container-list-file>"
                + "|all-containers [exclude]");
        System.out.println("  Note: If the 'exclude' phrase is specified then the "
                + "list of containers is used as an exclusion list");
        System.out.println("  Note: Each line of the container-list-file should contain a " +
        		"single container path");
        System.out.println("");
        System.out.println("Misc commands:");
        System.out.println("  debug <ON | OFF>");
        System.out.println("  echo  <ON | OFF>");
        System.out.println("  help");
        System.out.println("  exit | bye");
        System.out.println("");
        System.out.println("Deprecated commands:");
        System.out.println("  import-file <dsPath> <fsPath>");
        System.out.println();
        
        System.out.println("NOTE:");
        System.out.println("To use the import-type command ensure that the current working");
        System.out.println("directory is the schema root directory (e.g. <sonic install>/schema)");
    }

    /**
     * turning 'echo' on and off
     */
    public static void echo()
    {
        // The flag flips on each call; an ON or OFF word after echo is parsed into m_arguments but
        // not read, so echo ON twice turns echo off again.
        m_echo = !m_echo;
        System.out.println(m_echo ? "echo ON" : "echo OFF");
    }
    
    /**
     * turning 'debug' on and off
     */
    public static void debug()
    {
    	// Toggles like echo; any ON or OFF word is not read.
    	m_debug = !m_debug;
    	System.out.println(m_debug ? "debug ON" : "debug OFF");
    }
    
    /**
     * main
     * @param argv
     */
    public static void main(String[] argv)
    {
        // The constructor builds the command table before any input is read.
        ConfigCommandLine command = new ConfigCommandLine();
        
        // argv is scanned from the last element; each -s option names a script file in the
        // following element.
        for (int i = argv.length; i-- > 0; )
        {
            if (argv[i].startsWith("-s"))
            {
               try
                {
                   // getCommand returns only by ending the process: at the end of the script
                   // readLine gives null and exit is called. So a script run never reaches the
                   // interactive prompt below, and only the last -s option in argv is run.
                   command.getCommand(new BufferedReader(
                       new InputStreamReader(new FileInputStream(argv[i+1]))));
                }
                catch(Exception e)
                {
                    // If the file cannot be opened, or -s is the last element so argv[i+1] is out
                    // of range, the error is printed and the scan continues.
                    e.printStackTrace(System.err);
                }
            }
        }
        
        // Reached only when no script was run; reads commands from standard input.
        command.getCommand();
    }
    
	private static void printExceptionInfo(Throwable e)
	{
	    // Wraps System.err and starts the chain without a "Caused by" prefix.
	    PrintWriter pw = new PrintWriter(System.err);
	    
	    printExceptionInfo(e, pw, false);
	}

	/**
	 * Prints one exception and its stack frames, then recurses into the first link found by the
	 * checks below, so a chain prints top-down with each nested exception prefixed "Caused by: ".
	 * Recursion ends when the exception has no link of the kinds checked.
	 */
	private static void printExceptionInfo(Throwable e, PrintWriter pw, boolean isCause)
	{
	    // Proxy wrappers are replaced by the exception they carry before printing, so the wrapper
	    // itself does not appear in the trace.
	    if (e instanceof MFProxyException && ((MFProxyException)e).getActualException() != null)
	        e = ((MFProxyException)e).getActualException();
	    else if (e instanceof MFProxyRuntimeException && ((MFProxyRuntimeException)e).getActualException() != null)
            e = ((MFProxyRuntimeException)e).getActualException();
	    else if (e instanceof ProxyRuntimeException && ((ProxyRuntimeException)e).getTargetException() != null)
            e = ((ProxyRuntimeException)e).getTargetException();

	    synchronized (pw)
	    {
    	    if (isCause)
    	        pw.print("Caused by: ");
    	    
    		pw.println(e);
    		StackTraceElement[] trace = e.getStackTrace();
    		
    		for (int i=0; i < trace.length; i++)
    			pw.println("\tat " + trace[i]);
    		
    		// Flushing pushes the buffered lines to System.err before any nested cause is printed.
    		pw.flush();
	    }

	    // Only one branch is followed per exception, in this order: the library link accessors
	    // first, then the JMX and reflection wrappers, and getCause only when none of them
	    // matches.
	    if (e instanceof ConfigServiceException && ((ConfigServiceException)e).getLinkedException() != null)
	        printExceptionInfo(((ConfigServiceException)e).getLinkedException(), pw, true);
		else if (e instanceof MFProxyException && ((MFProxyException)e).getActualException() != null)
			printExceptionInfo(((MFProxyException)e).getActualException(), pw, true);
		else if (e instanceof MFException && ((MFException)e).getLinkedException() != null)
			printExceptionInfo(((MFException)e).getLinkedException(), pw, true);
	    else if (e instanceof MFRuntimeException && ((MFRuntimeException)e).getLinkedException() != null)
			printExceptionInfo(((MFRuntimeException)e).getLinkedException(), pw, true);
		else if (e instanceof ReflectionException)
			printExceptionInfo(((ReflectionException)e).getTargetException(), pw, true);
		else if (e instanceof MBeanException)
			printExceptionInfo(((MBeanException)e).getTargetException(), pw, true);
		else if (e instanceof InvocationTargetException)
			printExceptionInfo(((InvocationTargetException)e).getTargetException(), pw, true);
		else if (e instanceof RuntimeOperationsException)
			printExceptionInfo(((RuntimeOperationsException)e).getTargetException(), pw, true);
		else if (e instanceof RuntimeMBeanException)
			printExceptionInfo(((RuntimeMBeanException)e).getTargetException(), pw, true);
		else if (e instanceof RuntimeErrorException)
			printExceptionInfo(((RuntimeErrorException)e).getTargetError(), pw, true);
		else if (e.getCause() != null)
			printExceptionInfo(e.getCause(), pw, true);
	}
}

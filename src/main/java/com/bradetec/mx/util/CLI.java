package com.bradetec.mx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command line interpreter base class that provides the routines for querying the command line and parsing out commands
 * and parameters. All sub-classes should call the setPrompt and readParseExecute static methods in their constructor.
 * The readParseExecute method will parse any command in the command line input stream and call the commands in the
 * CLI. These commands are registered in the sub-classes constructor by calling the CLI.addCommand method for each
 * command and its help command instance. Note that for the help method, each "?" must have its own help command
 * registered as a separate help command!
 *
 * <p>
 * For the command line program framework, commands are parsed into space-delimited tokens. Tokens must not contain any
 * internal spaces. The first token is the command and subsequent tokens represent parameters. Note: however that "words"
 * with internal spaces can be parsed into a single token by enclosing the words in double quotes. The double quotes will
 * be stripped.
 * 
 * <p>
 * Each command implementation must be a method with a String return value and accept only Strings. The following are examples of
 * methods that may be used as command implementations or help commands or have any other use in a subclass.
 * 
 * <pre>
 *  public String foo( String param1, String param2 ) // Does foo with param1 and param2
 *  
 *  public String foo() // Foos 
 *  </pre>
 * 
 * That is, with a String return value and only string arguments.
 * 
 * <p>
 * Before a command is executed, the static readParseExecute method parses the command line for command keywords. Once a
 * keyword is found that is not part of the command then it is passed as a String to the respective command
 * implementation via the method's parameters.
 * 
 * <p>
 * Help is obtained via the "?" quest-mark character. Any help request cancels a command that has been input. Help can
 * appear in several forms:
 * 
 * <pre>
 *  &lt;prompt&gt;: ?       // Displays all available commands and command keywords 
 *  &lt;prompt&gt;: foo ?   // Displays all the commands that contain the keyword "foo" 
 *  &lt;prompt&gt;: foo bar ? // Displays help for the command "foo bar"
 *  &lt;prompt&gt;: foo bar cheese ? // Displays help for command "foo bar cheese" 
 *  &lt;prompt&gt;: ? foo    // Displays help for command "foo" 
 *  &lt;prompt&gt;: ? foo bar // Displays help for command "foo bar" 
 *  &lt;prompt&gt;: ? foo bar cheese // Displays help for command "foo bar cheese"
 * </pre>
 * 
 * In all forms of help, partial commands that match multiple results in a condensed list of help. If a command stands
 * alone, then help for that command is displayed. For example:
 * 
 * <pre>
 *  &lt;prompt&gt;: ? foo     // Displays help for all commands starting with "foo" 
 *  &lt;prompt&gt;: ? foo bar // Displays help for command "foo bar" 
 * </pre>
 * 
 * <p>
 * In addition to the commands the subclass provides, defaults do exist that may be overwritten:
 * 
 * <ul>
 * <li>"show keywords" - Show all the keywords.
 * <li>"show help" - Displays help for every help method
 * <li>"&lt;cmd&gt; ?" - Shows help associated with &lt;cmd&gt;
 * <li>"//" - Comment to end of line. Basically, does nothing
 * </ul>
 * 
 * <p>
 * The following system properties also have effect on the operation of this class:
 * 
 * <ul>
 * <li>{@link #ECHO_CMD_PROP}
 * <li>{@link #SHOW_PROMPT_PROP}
 * <li>{@link #TEXT_WIDTH_PROP}
 * </ul>
 * 
 * <p>
 * Other System Properties:
 * 
 * <ul>
 * <li>inputEncoding: Character encoding for input
 * <li>outputEncoding: Character encoding for output
 * </ul>
 */
public abstract class CLI
{

    /**
     * Keyed by the full command string as passed to addCommand, so registering the same string
     * again replaces its help. showHelp lists these keys sorted.
     */
    private static HashMap m_helpMap = new HashMap();
    private static Vector m_keywords = new Vector();
    /**
     * This root node map represents the top level command set 
     */
    private static HashMap m_rootNode = new HashMap();
    /**
     * Cursor into the command tree while one line is parsed. It is reset to m_rootNode for each
     * line, and displayGenericHelp lists the keys below it.
     */
    private static HashMap m_currentNode = null; 
    private static Method m_commandMethod;
    private static Method m_helpMethod;
    private static ArrayList m_cmdLine;
    private static ArrayList m_params;

    /**
     * Defines the default prompt
     */
    protected static final String DEFAULT_PROMPT = "> ";

    /**
     * The prompt string to be shown at the beginning of a command line. This can be reset by the setPrompt method.
     * 
     * @see #setPrompt
     */
    private static String m_promptString = DEFAULT_PROMPT;
    private static boolean m_prompt;

    private static final String HELP_REQUEST_CHAR = "?";
    private static final String COMMENT_TOKEN = "//";
    /**
     * False only while a command or help method runs, so redoPrompt and crAfterPrompt stay quiet
     * until that output is complete.
     */
    private static boolean m_commandFinished = true;
    
    /**
     * Non-null while a reader thread owns System.in; readParseExecute starts a new reader only
     * when this is null.
     */
    private static Thread m_readerThread;

    private static BufferedReader m_inputReader;

    /**
     * The reader checks this after readLine returns, so a pause takes effect once the next line
     * arrives, and that line is dropped.
     */
    private static boolean m_paused = false;

    /**
     * Static initializers run in textual order, so these fields and the maps above must stay
     * before the static block that registers the built-ins. m_cliClassObject is the receiver for
     * every reflective invoke.
     */
    protected static Class m_thisClassObject = CLI.class;
    protected static Class m_cliClassObject = CLI.class;

    private static final String CMD_TOKEN_DELIMITERS = " \n\t\r";

    /**
     * System property that when set to "true" echoes the entire command line to the output. By default the command is
     * not shown. Property string is: bradetec.mx.cli.echo.
     */
    public static final String ECHO_CMD_PROP = "bradetec.mx.cli.echo";

    /**
     * System property that controls whether the command line prompt is shown. Property string is:
     * bradetec.mx.cli.prompt. Setting to "false" means the prompt is not displayed. By default the prompt is shown.
     */
    public static final String SHOW_PROMPT_PROP = "bradetec.mx.cli.prompt";

    /**
     * System property that defines the text width used to lay out keyword columns. By default the width is 79
     * characters. Property string is: bradetec.mx.cli.wrap.
     */
    public static final String TEXT_WIDTH_PROP = "bradetec.mx.cli.wrap";
    
    /**
     * Whether each command line read is echoed to the output.
     */
    protected static final boolean ECHO_CMD = new Boolean( System.getProperty( ECHO_CMD_PROP, "false" ) ).booleanValue();
    
    protected static boolean SHOW_PROMPT = new Boolean( System.getProperty( SHOW_PROMPT_PROP, "true" ) ).booleanValue();
    /**
     * Parsed once at class load; a non-numeric value makes loading this class fail. putInColumns
     * needs at least 15 here to get one column.
     */
    protected static int TEXT_WIDTH = Integer.parseInt( System.getProperty( TEXT_WIDTH_PROP, "79" ) );

    /**
     * Both sentinels share each node's map with the child keywords, so a node that is a command
     * also carries these two keys in its key set.
     */
    private static final Object METHOD_KEY = null;
    private static final Object HELP_KEY = "";

    /**
     * Later addCommand calls with the same strings replace these built-ins in both the tree and
     * the help map.
     */
    static
    {

        try
        {
            addCommand(
                "show help",
                m_thisClassObject.getDeclaredMethod( "showHelp", IEmptyArray.EMPTY_CLASS_ARRAY ),
                m_thisClassObject.getDeclaredMethod( "showHelpHelp", IEmptyArray.EMPTY_CLASS_ARRAY ) );
            addCommand(
                "show keywords",
                m_thisClassObject.getDeclaredMethod( "showKeywords", IEmptyArray.EMPTY_CLASS_ARRAY ),
                m_thisClassObject.getDeclaredMethod( "showKeywordsHelp", IEmptyArray.EMPTY_CLASS_ARRAY ) );
            // Registered with five String parameters, so "?" takes up to five words. invokeCommand
            // pads fewer with null; more than five show this command's help instead.
            addCommand(
                "?",
                m_thisClassObject.getDeclaredMethod(
                    "help",
                    new Class[] { String.class, String.class, String.class, String.class, String.class } ),
                m_thisClassObject.getDeclaredMethod( "helpHelp", IEmptyArray.EMPTY_CLASS_ARRAY ) );
            addCommand(
                "//",
                m_thisClassObject.getDeclaredMethod( "comment", IEmptyArray.EMPTY_CLASS_ARRAY ),
                m_thisClassObject.getDeclaredMethod( "commentHelp", IEmptyArray.EMPTY_CLASS_ARRAY ) );
        }
        catch ( NoSuchMethodException e )
        {
            // A missing method ends the try block, so the registrations after it are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Adds a command to the command set where the command string can be nested
     * 
     * @param command -
     *            the command string like "foo bar cheese". allows nested help command keywords
     * @param implementation -
     *            the command implementation method
     * @param help -
     *            any help related to the command string.
     */
    protected static void addCommand( String command, Method implementation, Method help )
    {
        // Walks the tree one keyword at a time, creating nodes as needed. Existing children are
        // kept, so "show" holds both "help" and "keywords".
        HashMap parentNode = m_rootNode;

        for ( StringTokenizer st = new StringTokenizer( command, " " ); st.hasMoreTokens(); )
        {
            String token = st.nextToken();
            if ( !m_keywords.contains( token ) )
                m_keywords.add( token );
            HashMap childNode = (HashMap) parentNode.get( token );
            if ( childNode == null )
            {
                childNode = new HashMap();
                parentNode.put( token, childNode );
            }
            // Only the last keyword's node gets the method and help; a bare prefix therefore lists
            // its children. A prefix that is itself a command keeps both its method and its
            // children.
            if ( !st.hasMoreTokens() )
            {
                childNode.put( CLI.METHOD_KEY, implementation );
                childNode.put( HELP_KEY, help );
            }
            else
            {
                parentNode = childNode;
            }

        }
        // Add to the quick help mapping
        m_helpMap.put( command, help );
    }

    public static String showHelp()
    {
        // We sort this because the keySet is inherently unordered!
        final String[] commands = Sorter.sort(  (String[]) m_helpMap.keySet().toArray( IEmptyArray.EMPTY_STRING_ARRAY )) ;  

        StringBuffer buffer = new StringBuffer();
        try
        {
            for ( int i = 0; i < commands.length; i++ )
            {
                if ( i > 0 )
                    buffer.append( "\n\n\n" );

                Method helpMethod = (Method) m_helpMap.get( commands[ i ] );

                if ( helpMethod != null )
                {
                    // Help methods are invoked with no arguments, so every registered help method
                    // must take none.
                    buffer.append( (String) helpMethod.invoke( m_cliClassObject, IEmptyArray.EMPTY_OBJECT_ARRAY ) );
                }
                else
                {
                    buffer.append( "Help not implemented for " + commands[ i ] );
                }
            }
        }
        catch ( InvocationTargetException e )
        {
            // The catch is outside the loop, so one failing help method drops all later entries,
            // while the text built so far is still returned.
            Throwable ex = e.getTargetException();
            ex.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return buffer.toString();
    }

    public static String showHelpHelp()
    {
        return ( "Usage: show help\n\nDisplays help for all commands." );
    }

    public static String showKeywords()
    {
        OStream.println( "\nKeywords are: " + "\n" );
        more( m_keywords, true );
        OStream.println();
        return null;
    }

    public static String showKeywordsHelp()
    {
        return ( "Usage: show keywords\n\nDisplays all the known command keywords." );
    }

    // Help always has 5 string parameters. Null or blank strings indicate a
    // non-existing parameter
    public static String help( String token1, String token2, String token3, String token4, String token5 )
    {
        // Each word descends only if it names a child of the node reached so far. A non-matching
        // word is skipped, and later words are tried against the same node; if token1 does not
        // match, the root list is shown.
        HashMap node = null;
        if ( token1 != null && token1.length() > 0 && m_rootNode.containsKey( token1 ) )
        {
            node = (HashMap) m_rootNode.get( token1 );
        }
        if ( token2 != null && token2.length() > 0 && node != null && node.containsKey( token2 ) )
        {
            node = (HashMap) node.get( token2 );
        }
        if ( token3 != null && token3.length() > 0 && node != null && node.containsKey( token3 ) )
        {
            node = (HashMap) node.get( token3 );
        }
        if ( token4 != null && token4.length() > 0 && node != null && node.containsKey( token4 ) )
        {
            node = (HashMap) node.get( token4 );
        }
        if ( token5 != null && token5.length() > 0 && node != null && node.containsKey( token5 ) )
        {
            node = (HashMap) node.get( token5 );
        }
        if ( node == null )
        {
            m_currentNode = m_rootNode;
            displayGenericHelp();
            return null;
        }

        // So, if not null we know to check for generic
        // If the HELP_KEY is not there, then we know to display
        // the generic help beneath that path
        m_helpMethod = (Method) node.get( HELP_KEY );
        // A node without help is only a prefix, so its child keywords are listed instead.
        if ( m_helpMethod == null )
        {
            m_currentNode = node;
            displayGenericHelp();
        }
        else
        {
            displayCommandHelp();
        }
        return null;
    }

    public static String helpHelp()
    {
        return "Usage: {? <command> | <command> ?}\n\nDisplays help for a command.";
    }

    public static String comment()
    {
        return null;
    }

    public static String commentHelp()
    {
        return ( "Usage: //\n\nTreats the text to the end of the line as a comment." );
    }

    protected static ArrayList getCmdLine()
    {
        // Returns a copy so callers cannot change the list the parser fills.
        return ( m_cmdLine == null ? null : (ArrayList) m_cmdLine.clone() );
    }

    protected static ArrayList getParams()
    {
        return ( m_params == null ? null : (ArrayList) m_params.clone() );
    }

    /**
     * Set the prompt for each command.
     * 
     * @param prompt
     *            the prompt text to be used for each command.
     */
    public static void setPrompt( String prompt )
    {
        m_promptString = prompt;
    }

    public static void cancelReadParseExecute()
    {
        // Only sets the flag. The reader stays blocked in readLine and stops after the next line,
        // which is discarded.
        if ( m_readerThread == null )
            return;
        OStream.println();
        m_paused = true;
    }

    public static void readParseExecute()
    {
        m_paused = false;
        // If the reader is still blocked in readLine, clearing the pause above lets it handle the
        // pending line, so only the prompt is reprinted.
        if ( m_readerThread != null )
        {
            if ( m_prompt )
                prompt();
            return;
        }
        m_readerThread = new Thread( "Command Line Reader" )
        {
            public void run() {
                BufferedReader inputReader = null;
                // If "inputEncoding" is unset or unsupported, input is decoded with the platform
                // default charset.
                String enc = System.getProperty( "inputEncoding" );
                if ( enc == null )
                {
                    inputReader = new BufferedReader( new InputStreamReader( System.in ) );
                }
                else
                {
                    try
                    {
                        inputReader = new BufferedReader( new InputStreamReader( System.in, enc ) );
                    }
                    catch ( UnsupportedEncodingException e )
                    {
                        OStream.println( "Unsupported encoding:" + enc );
                        inputReader = new BufferedReader( new InputStreamReader( System.in ) );
                    }
                }
                boolean bye = false;
                m_prompt = true;
                nextCommand : while ( !bye && !m_paused )
                {
                    if ( m_prompt )
                        prompt();
                    String cmd = null;
                    try
                    {
                        cmd = inputReader.readLine();
                        if ( m_paused )
                        {
                            // Clearing the reference lets the next readParseExecute start a fresh
                            // reader.
                            m_readerThread = null;
                            return;
                        }
                    }
                    catch ( IOException e )
                    {
                        if ( !isInterrupted() )
                            OStream.printStackTrace( e );
                        return; // Already being handled if is interrupted
                    }

                    // At end of input the reader marks itself paused and finishes; a later
                    // readParseExecute starts a new reader on System.in.
                    if ( cmd == null )
                    {
                        // End of the input stream detected
                        m_paused = true;
                        m_readerThread = null;
                        return;
                    }
                    else if ( cmd.length() == 0 )
                    {
                        // Checked before trimming. An empty line is skipped silently, but a line
                        // of only spaces trims to "" and, having no tokens, lists the top-level
                        // commands.
                        continue nextCommand;
                    }
                    else
                    {
                        cmd = cmd.trim();
                    }

                    // Echo happens after trimming and before the comment check, so comment lines
                    // are echoed too.
                    if ( ECHO_CMD )
                    {
                        more( cmd );
                    }

                    // Ignore lines with just a comment token
                    if ( cmd.startsWith( COMMENT_TOKEN ) )
                    {
                        continue nextCommand;
                    }
                    
                    // Per-line state is reset only after the comment check, so a comment line
                    // leaves getCmdLine and getParams returning the previous command's values.
                    m_currentNode = m_rootNode;
                    m_commandMethod = null;
                    m_helpMethod = null;
                    m_cmdLine = new ArrayList();
                    m_params = new ArrayList();

                    // Extra parsing is needed to handle quoted whitespace
                    boolean unbalancedQuotes = false;
                    // Tokens split on single spaces only, and tabs stay inside a token. Quoted
                    // text and backslash-escaped characters join the current token, and quotes do
                    // not end it: a"b c"d yields the single token "ab cd".
                    StringBuffer cmdToken = new StringBuffer();
                    for ( int i = 0; i < cmd.length(); ++i )
                    {
                        char c = cmd.charAt( i );
                        switch ( c )
                        {

                            case ' ' :
                                // The flag stays true until a keyword resolves to a method. Until
                                // then an unknown word aborts the line with help; afterwards it
                                // becomes a parameter.
                                if ( !handleNextToken( cmdToken.toString(), m_commandMethod == null ) )
                                    continue nextCommand;
                                cmdToken = new StringBuffer();
                                break;
                            case '\"' :
                                // Skips the opening quote; the for loop's increment skips the
                                // closing one.
                                ++i;
                                while ( i < cmd.length() && cmd.charAt( i ) != '\"' )
                                {
                                    char blindChar = cmd.charAt( i );
                                    switch ( blindChar )
                                    {
                                        case '\\' : // escape char
                                            ++i;
                                            if ( i < cmd.length() )
                                                cmdToken.append( cmd.charAt( i ) );
                                            break;

                                        default :
                                            cmdToken.append( blindChar );
                                            break;
                                    }
                                    ++i;
                                }
                                // Reaching the end means no closing quote. Tokens seen so far are
                                // still handled and may print help, but the command is not run.
                                if ( i == cmd.length() )
                                    unbalancedQuotes = true;
                                break;
                            case '\\' :
                                // Outside quotes a backslash keeps the next character, e.g. "\ "
                                // puts a space inside a token. A trailing backslash is dropped.
                                ++i;
                                if ( i < cmd.length() )
                                    cmdToken.append( cmd.charAt( i ) );
                                break;

                            default :
                                cmdToken.append( c );
                        }
                    }
                    if ( cmdToken.length() > 0 )
                        if ( !handleNextToken( cmdToken.toString(), m_commandMethod == null ) )
                            continue nextCommand;
                    if ( unbalancedQuotes )
                    {
                        OStream.println( "Unbalanced quotes" );
                        continue nextCommand;
                    }

                    if ( m_commandMethod != null )
                    {
                        invokeCommand();
                    }
                    else
                    {
                        // Every word was a keyword, but the last node has no method; e.g. "show"
                        // lists "help" and "keywords".
                        displayGenericHelp();
                    }
                }
            }
        };
        // As a daemon, the reader does not keep the JVM alive; another thread must.
        m_readerThread.setDaemon( true );
        m_readerThread.start();
    }

    private static boolean handleNextToken( String token, boolean cmdRequired )
    {
        // Keyword lookup comes first even after a command is found, so a parameter equal to a
        // child keyword descends instead of being added to m_params.
        Object entry = m_currentNode.get( token );
        HashMap node = entry instanceof HashMap ? (HashMap) entry : null;

        if ( node == null )
        {
            // A "?" that is not a keyword at this node cancels the line and shows the help of the
            // command reached so far, or else the keywords below the current node. E.g. "show ?"
            // lists "help" and "keywords".
            if ( token.equals( HELP_REQUEST_CHAR ) || cmdRequired )
            {
                if ( m_helpMethod != null )
                {
                    displayCommandHelp();
                }
                else
                {
                    displayGenericHelp();
                }

                // False tells the reader to drop the rest of the line.
                return false;
            }
            else
            {
                m_params.add( token );
            }
        }
        else
        {
            // Reaching a prefix node resets m_commandMethod to null, so unknown words are rejected
            // again until a command node is reached.
            m_commandMethod = (Method) node.get( CLI.METHOD_KEY );
            m_helpMethod = (Method) node.get( CLI.HELP_KEY );
            m_currentNode = node;
        }

        // Keywords and parameters are recorded in input order; a token that aborts the line is not
        // recorded.
        m_cmdLine.add( token );
        return true;
    }

    public static void redoPrompt()
    {
        // For output printed outside a command, e.g. from another thread. The prompt is reshown
        // only while no command is running.
        if ( m_prompt && m_commandFinished )
            prompt();
    }

    /**
     * Outputs a line break if the prompt is shown (property "bradetec.mx.cli.prompt" is not "false"), prompting is
     * active and no command is running. Otherwise does nothing.
     */
    public static void crAfterPrompt()
    {
        if ( SHOW_PROMPT && m_prompt && m_commandFinished )
            OStream.println();
    }

    /**
     * Prints out the String on the stdout. This is also used to echo out the commands when "bradetec.mx.cli.echo" is
     * set to "true". It simply calls OStream.println(). Extend here in case there is a need to track the output of this
     * static class.
     * 
     * @param toPrint
     *            the String to print
     */

    private static void more( String toPrint )
    {
        OStream.println( toPrint );
    }

    private static void displayGenericHelp()
    {
        OStream.println( "\nCommands are: " + "\n" );
        Vector helpStrings = new Vector( m_currentNode.keySet() );

        more( helpStrings, true );
        OStream.println();
    }

    private static void displayCommandHelp()
    {
        String commandOutput = null;
        m_commandFinished = false;

        try
        {
            // If the help method fails, the trace is printed and "null" stands in for its text.
            commandOutput = (String) m_helpMethod.invoke( m_cliClassObject, IEmptyArray.EMPTY_OBJECT_ARRAY );
        }
        catch ( InvocationTargetException e )
        {
            Throwable ex = e.getTargetException();
            OStream.printStackTrace( ex );
        }
        catch ( IllegalAccessException iae )
        {
            OStream.printStackTrace( iae );
        }
        OStream.println();
        OStream.println( commandOutput );
        OStream.println();
        m_commandFinished = true;
    }

    private static void invokeCommand()
    {
        String commandOutput = null;
        m_commandFinished = false;

        try
        {
            // More words than the method has parameters show the command's help instead of running
            // it, or nothing if it has no help.
            if ( m_params.size() > m_commandMethod.getParameterTypes().length )
            {
                if ( m_helpMethod != null )
                {
                    displayCommandHelp();
                }
            }
            else
            {
                // Missing trailing parameters stay null; e.g. "? show" calls help("show", null,
                // null, null, null).
                String[] params = new String[ m_commandMethod.getParameterTypes().length ];
                System.arraycopy( m_params.toArray( IEmptyArray.EMPTY_STRING_ARRAY ), 0, params, 0, m_params.size() );

                commandOutput = (String) m_commandMethod.invoke( m_cliClassObject, (Object[]) params );
            }
            if ( commandOutput != null )
            {
                OStream.println();
                OStream.println( commandOutput );
                OStream.println();
            }
        }
        catch ( InvocationTargetException e )
        {
            Throwable ex = e.getTargetException();
            OStream.printStackTrace( ex );
        }
        catch ( Exception e )
        {
            OStream.printStackTrace( e );
        }
        m_commandFinished = true;
    }

    private static void prompt()
    {
        // The writer flushes only on println, so the flush makes the prompt appear before readLine
        // blocks.
        if ( SHOW_PROMPT )
        {
            OStream.print( m_promptString );
            OStream.flush();
        }
    }

    private static void more( Vector toPrint, boolean columns )
    {
        if ( columns )
        {
            String[] alpha_ordered = Sorter.sort( toPrint );
            String[] columnized = CLI.putInColumns( alpha_ordered, 0 );

            /* printing */
            moreNoAlpha( columnized );
        }
        else
        {
            more( toPrint );
        }
    }

    /**
     * Arranges a set of items into lines of columns. The items needn't be the same length.
     * 
     * @param items
     *            The set of strings that you want to see organized in a fashion easy on your eyes.
     * @param cols
     *            How many columns you would like to see (can be zero to make calculation dynamic)
     */
    protected static String[] putInColumns( String[] items, int cols )
    {
        int columns, columnLength;

        // An explicit count splits a fixed 79 characters, e.g. 4 columns of 19. Zero derives the
        // count from TEXT_WIDTH at 15 characters each, e.g. 79 / 15 = 5 columns.
        if ( cols != 0 )
        {
            columns = cols;
            columnLength = 79 / cols;
        }
        else
        {
            columns = TEXT_WIDTH / 15;
            columnLength = 15;
        }

        // Sized for one item per line. Only ceil(items / columns) slots get filled, and
        // moreNoAlpha skips the null rest.
        String[] itemsInColumns = new String[ items.length ];
        String currentLine = "";
        int lineIndex = 0;
        for ( int itemIndex = 0; itemIndex < items.length; itemIndex++ )
        {
            String currentItem = items[ itemIndex ];

            if ( itemIndex % columns == 0 )
            {
                if ( itemIndex > 0 )
                {
                    itemsInColumns[ lineIndex++ ] = currentLine;
                }
                currentLine = "";
            }
            currentLine += currentItem;

            // pad out the tokens
            int padIndex = currentLine.length();
            // Pads to the next multiple of the column width from the line start. A 17-character
            // item ends at column 30; an item exactly 15 long gets no space before the next item.
            while ( padIndex % columnLength != 0 )
            {
                currentLine += " ";
                padIndex++;
            }
        }

        // fencepost
        itemsInColumns[ lineIndex ] = currentLine;
        return ( itemsInColumns );
    }

    /**
     * This function performs printing for elements listed in a String array as many OSs and displays aren't capable of
     * displaying large amounts of information at once.
     * 
     * @param toPrint
     *            The array of strings to be listed, one at a time.
     */

    protected static void moreNoAlpha( String[] toPrint )
    {
        // Write out the items with columnization
        for ( int counter = 0; counter < toPrint.length; ++counter )
        {
            if ( toPrint[ counter ] == null ) continue;

            /* Terse output */
            OStream.println( toPrint[ counter ] );
        }
    }

    /**
     * This function performs printing for elements listed in a vector as many OSs and displays aren't capable of
     * displaying large amounts of information at once.
     * 
     * @param toPrint
     *            The array of strings to be listed, one at a time.
     */
    private static void more( Vector toPrint )
    {
        /* alpha print */
        String[] alpha_ordered = Sorter.sort( toPrint );
        for ( int index = 0; index < alpha_ordered.length; ++index )
        {
            OStream.println( alpha_ordered[ index ] );
        }
    }

}

/*
 * Runs an interactive console for exercising hierarchical names: main reads commands from standard
 * input, splits each line on spaces and dispatches to a process method that works on one shared
 * static SysHnameTable. add stores each name with a String copy of itself so get and remove can
 * confirm the returned object, match compares two names directly, and bulk fills the table with
 * random names built by genHname from genElement and genChar. Separator and wildcard commands
 * change static settings on SysHname, so later commands, including generated bulk names, see the
 * new values.
 */
package com.galletro.blackbird.tools.interactive;

import com.galletro.blackbird.sys.ESysHnameFormatException;
import com.galletro.blackbird.sys.SysHname;
import com.galletro.blackbird.sys.SysHnameTable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public class Hname
{
    // the table we'll operate with
    private static SysHnameTable table = SysHnameTable.create(null, 0);
    
    // random number generator
    private static Random random = new Random(System.currentTimeMillis());
    
    /**
     * Returns a random lowercase letter: nextInt(26) gives 0 to 25, and adding 97, the code of
     * 'a', maps that onto 'a' through 'z'.
     */
    private static char genChar()
    {
        return((char)(random.nextInt(26) + 97));
    }
    
    /**
     * Builds one element of random letters whose length is minLength plus nextInt(maxLength -
     * minLength), so the upper bound is exclusive: with 3 and 6 the length is 3, 4 or 5. When
     * maxLength is not greater than minLength the length is exactly minLength.
     */
    private static String genElement( int minLength,
                                      int maxLength )
    {
        StringBuffer name   = new StringBuffer();
        int          length = minLength;
        
        // determine the element length
        if( maxLength > minLength )
        {
            length += random.nextInt(maxLength - minLength);
        }
        
        // create element
        for( int n=0; n < length; n++ )
        {
            name.append(genChar());
        }
        
        return(name.toString());
    }
    
    /**
     * Joins a random number of elements with the current element separator, placing it only
     * between elements so there is none at either end. The level count follows the same
     * exclusive-upper-bound rule as genElement, so 2 and 4 give 2 or 3 levels, and zero levels
     * yields an empty string.
     */
    private static String genHname( int minElementLength,
                                    int maxElementLength,
                                    int minLevels,
                                    int maxLevels )
    {
        StringBuffer name      = new StringBuffer();
        int          numLevels = minLevels;

        // get number of levels
        if( maxLevels > minLevels )
        {
            numLevels += random.nextInt(maxLevels - minLevels);
        }
        
        // create hname
        for( int n=0; n < numLevels; n++ )
        {
            name.append(genElement(minElementLength, maxElementLength));
            
            if( n != numLevels - 1 )
            {
                name.append(SysHname.getElementSeparator());
            }
        }
        
        return(name.toString());
    }
    
    private static void processMatch( String hname1,
                                      String hname2 )
    {
        try
        {
            // isMatch throws ESysHnameFormatException when either name is malformed; that is
            // reported instead of a match result.
            if( SysHname.isMatch(hname1, hname2) )
            {
                System.out.println("'" + hname1 +
                                   "' and '" + hname2 +
                                   "' match");
            }
            else
            {
                System.out.println("'" + hname1 +
                                   "' and '" + hname2 +
                                   "' do not match");
            }
        }
        catch( ESysHnameFormatException ex )
        {
            System.out.println("One of the arguments is invalid [" +
                               ex.getMessage() + "]");
        }
    }

    private static void processAdd( String hname )
    {
        try
        {
            // The value stored is a String copy of the name, so get and remove can later check
            // that the lookup returned the object added under that name.
            System.out.println("Adding '" + hname + "' to table...");
            
            // create an object
            String obj = new String(hname);

            // add to table
            table.add(hname, obj);

            System.out.println("Successfully added '" + hname + "' to table");
        }
        catch( ESysHnameFormatException ex )
        {
            System.out.println("Argument is invalid [" +
                               ex.getMessage() + "]");
        }
    }
    
    
    private static void processGet( String hname )
    {
        try
        {
            String obj;
            
            System.out.println("Finding '" + hname + "' in table...");
            
            // look up in table
            obj = (String)table.get(hname);

            // A null result means the table has no entry for this name.
            if( obj == null )
            {
                System.out.println("Failed to find '" + hname + "' in table");
            }
            else
            {
                // Both sides are normalized before comparing, so a lookup spelled differently from
                // the added name still counts as correct when the two normalize to the same form.
                if( SysHname.normalize(obj).compareTo(
                                      SysHname.normalize(hname)) == 0 )
                {
                    System.out.println("Found hname in table and associated " +
                                       "object is correct");
                }
                else
                {
                    System.out.println("Found '" + hname + "' in table but " +
                                       "associated object is not correct! ["
                                       + obj + "]");
                }
            }
        }
        catch( ESysHnameFormatException ex )
        {
            System.out.println("Argument is invalid [" +
                               ex.getMessage() + "]");
        }
    }

    private static void processMatches( String hname )
    {
        try
        {
            System.out.println("Finding set of names matching '" + hname + "' in table...");
            
            HashMap set = table.matches(hname);
            // A null map is treated as a failed lookup, while an empty one means the name was
            // valid but nothing in the table matched.
            if( set == null )
            {
                System.out.println("Failed to find '" + hname + "' in table");
                return;
            }
            
            if( set.size() < 1 )
            {
                System.out.println("No matches.");
            }
            else
            {
                System.out.println("Match list:");
                // HashMap key order is unspecified, so the listing order can differ from the order
                // names were added.
                Set keys = set.keySet();
                Iterator iter = keys.iterator();
                while( iter.hasNext() )
                {
                    System.out.println("  " + (String)iter.next());
                }
                
                System.out.println("Number of matches=" + set.size());
            }
        }
        catch( ESysHnameFormatException ex )
        {
            System.out.println("Argument is invalid [" +
                               ex.getMessage() + "]");
        }
    }
    
    private static void processRemove( String hname )
    {
        try
        {
            String obj;
            
            System.out.println("Removing '" + hname + "' from table...");
            
            // remove from table
            obj = (String)table.remove(hname);

            // remove hands back the object that was stored, or null when the name was absent, and
            // the same normalized comparison as processGet confirms the right entry was removed.
            if( obj == null )
            {
                System.out.println("Failed to find '" + hname + "' in table");
            }
            else
            {
                if( SysHname.normalize(obj).compareTo(
                                      SysHname.normalize(hname)) == 0 )
                {
                    System.out.println("Successfully removed '" + hname + 
                                       "' from table and associated object is " +
                                       "correct");
                }
                else
                {
                    System.out.println("Successfully removed '" + hname + 
                                       "' from table and associated object is " +
                                       "not correct! [" + obj + "]");
                }
            }
        }
        catch( ESysHnameFormatException ex )
        {
            System.out.println("Argument is invalid [" +
                               ex.getMessage() + "]");
        }
    }

    /**
     * Adds numHnames random names, printing the running count with a carriage return so each
     * number overwrites the last on one console line. n advances only after a successful add, and
     * a zero or negative count adds nothing.
     */
    private static void processBulk( int    numHnames,
                                     int    minElementLength,
                                     int    maxElementLength,
                                     int    minLevels,
                                     int    maxLevels )
    {
        int    n     = 0;
        String hname = "";
        
        while( n < numHnames )
        {
            // echo
            System.out.print((n + 1) + "\r");
            
            // create the hname
            hname = genHname(minElementLength,
                             maxElementLength,
                             minLevels,
                             maxLevels);
            
            // add to table
            try
            {
                table.add(hname, new Object());
                ++n;
            }
            catch (ESysHnameFormatException ex)
            {
                // A format error on a generated name is rethrown as InternalError, which no
                // handler in main catches, so it ends the command loop instead of being reported
                // like a bad typed argument.
                throw new InternalError("");
            }
        }
    }
    
    private static void processCount()
    {
        System.out.println("Table size = " + table.size());
    }
    
    public static void main( String[] argv )
        throws Exception
    {
        BufferedReader in;
        String         line;
        StringTokenizer strtok;
        String         command;
        String[]       parms;
        int            n;
        
        // create a reader to get user input from the console
        in = new BufferedReader(new InputStreamReader(System.in));
        
        // Each pass prompts, reads one line and runs at most one command; the loop ends only at
        // end of input or on bye or exit.
        while( true )
        {
            System.out.print("> ");
        
            line = in.readLine();
            // readLine returns null at end of input, so the tool returns at once without printing
            // Goodbye.
            if( line == null )
            {
                // eof (hit ctrl-d)
                return;
            }
            if( line.length() <= 0 )
            {
                // empty line
                continue;
            }

            // parse the command and parameters
            strtok = new StringTokenizer(line, " ");
            // A line made only of spaces passes the length check but has no token, so it is
            // skipped here.
            if( !strtok.hasMoreTokens() )
            {
                continue;
            }
            command = strtok.nextToken();
            // countTokens counts only tokens not yet read, so after the command is taken it gives
            // the parameter count: 'match a b' yields two. Only spaces separate tokens, so a tab
            // stays inside a token.
            if( strtok.countTokens() > 0 )
            {
                parms = new String[strtok.countTokens()];
                n = 0;
                while( strtok.hasMoreElements() )
                {
                    parms[n++] = strtok.nextToken();
                }
            }
            else
            {
                parms = new String[0];
            }

            // process command
            if( (command.compareToIgnoreCase("bye") == 0) ||
                (command.compareToIgnoreCase("exit") == 0) )
            {
                // Commands compare case-insensitively; break leaves the loop so the goodbye
                // message prints.
                break;
            }

            // Parameters beyond those a command uses are ignored, and too few print the syntax and
            // skip straight to the next prompt.
            if( command.compareToIgnoreCase("elementSeparator") == 0 )
            {
                if( parms.length < 1 )
                {
                    System.out.println("Syntax error: elementSeparator <separator string>");
                    continue;
                }
                
                System.out.println("Setting element separator string to '" +
                                   parms[0] + "'.");
                
                // The separator is a static setting on SysHname, so it applies to later commands,
                // including names generated by bulk.
                SysHname.setElementSeparator(parms[0]);
            }
            else if( command.compareToIgnoreCase("elementWildcard") == 0 )
            {
                if( parms.length < 1 )
                {
                    System.out.println("Syntax error: elementWildcard <element wildcard character>");
                    continue;
                }
                
                // Only the first character of the parameter is used as the wildcard; the rest of
                // it is dropped.
                System.out.println("Setting element wildcard character to '" +
                                   parms[0].toCharArray()[0] + "'.");
                
                SysHname.setElementWildcard(parms[0].toCharArray()[0]);
            }
            else if( command.compareToIgnoreCase("levelWildcard") == 0 )
            {
                if( parms.length < 1 )
                {
                    System.out.println("Syntax error: levelWildcard <level wildcard string>");
                    continue;
                }
                
                System.out.println("Setting level wildcard string to '" +
                                   parms[0] + "'.");
                
                SysHname.setLevelWildcard(parms[0]);
            }
            else if( command.compareToIgnoreCase("match") == 0 )
            {
                if( parms.length < 2 )
                {
                    System.out.println("Syntax error: match <hname1> <hname2>");
                    continue;
                }
            
                processMatch(parms[0], parms[1]);
            }
            else if( command.compareToIgnoreCase("add") == 0 )
            {
                if( parms.length < 1 )
                {
                    System.out.println("Syntax error: add <hname>");
                    continue;
                }
            
                processAdd(parms[0]);
            }
            else if( command.compareToIgnoreCase("get") == 0 )
            {
                if( parms.length < 1 )
                {
                    System.out.println("Syntax error: get <hname>");
                    continue;
                }
            
                processGet(parms[0]);
            }
            else if( command.compareToIgnoreCase("matches") == 0 )
            {
                if( parms.length < 1 )
                {
                    System.out.println("Syntax error: matches <hname>");
                    continue;
                }
            
                processMatches(parms[0]);
            }
            else if( command.compareToIgnoreCase("remove") == 0 )
            {
                if( parms.length < 1 )
                {
                    System.out.println("Syntax error: remove <hname>");
                    continue;
                }
            
                processRemove(parms[0]);
            }
            else if( command.compareToIgnoreCase("bulk") == 0 )
            {
                // Any parameters beyond the first five are ignored; a non-numeric one is
                // reported as a syntax error.
                if( parms.length < 5 )
                {
                    System.out.println("Syntax error: bulk <numHnames> " +
                                       "<minElementLen> <maxElementLen> " +
                                       "<minLevels> < maxLevels>");
                    continue;
                }
            
                try
                {
                    processBulk(new Integer(parms[0]).intValue(),
                                new Integer(parms[1]).intValue(),
                                new Integer(parms[2]).intValue(),
                                new Integer(parms[3]).intValue(),
                                new Integer(parms[4]).intValue());
                }
                catch( NumberFormatException ex )
                {
                    System.out.println("Syntax error: bulk arguments must be integers [" +
                                       ex.getMessage() + "]");
                }
            }
            else if( command.compareToIgnoreCase("count") == 0 )
            {
                processCount();
            }
            else if( command.compareToIgnoreCase("clear") == 0 )
            {
                // Empties the shared table that every other command reads and writes.
                table.clear();
            }
            else if( command.compareToIgnoreCase("dump") == 0 )
            {
                table.dump(System.out);
            }
            else if( command.compareToIgnoreCase("gc") == 0 )
            {
                // System.gc only requests a collection; the JVM may ignore it.
                System.gc();
            }
            else
            {
                // Any other word is reported and the loop returns to the prompt.
                System.out.println("Unknown command [" + command + "]");
            }
        }

        System.out.println("Goodbye");
    }
}

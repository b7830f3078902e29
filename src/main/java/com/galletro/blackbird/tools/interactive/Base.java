/*
 * Offers the shared helpers behind an interactive console: building a protocol packet from a type
 * name, changing the trace level of one or all network packages, and dumping the logger history.
 * createPacket turns a type name into a numeric type and lets PDUPacket read the packet's property
 * values from the caller's reader, returning null on any failure. processLevel maps a package
 * keyword onto that package's config class and logger name. processDumpLog sends the logger's
 * retained history to standard output. Every method writes its results and errors to standard
 * output rather than throwing.
 */
package com.galletro.blackbird.tools.interactive;

import com.galletro.blackbird.evs.nio.EvsConfig;
import com.galletro.blackbird.io.evs.IOConfig;
import com.galletro.blackbird.io.multi.IOMultiConfig;
import com.galletro.blackbird.nwlink.NwLinkConfig;
import com.galletro.blackbird.pdu.PDUConfig;
import com.galletro.blackbird.pdu.PDUPacket;
import com.galletro.blackbird.pdu.PDUPacketHeader;
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysTrace;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;

public class Base
{
    /**
     * Create a pdu packet, prompting the user for property values
     */
    final PDUPacket createPacket( String pktType,
                                  BufferedReader input ) throws Exception
    {
        PDUPacket pktOut;
        short     type;

        // convert the string type to a numeric
        type = PDUPacketHeader.stringToType(pktType);
        // stringToType yields 0 for a name it does not recognise, so the method reports it and
        // returns null before any packet is built.
        if( type == 0 )
        {
            System.out.println("Invalid packet type specified [" + pktType + "]");
            return null;
        }
        
        // create the packet
        try
        {
            // create a packet using the provided input
            pktOut = PDUPacket.create(type, System.out, input);
            if( pktOut != null )
            {
                return pktOut;
            }
            System.out.println("Packet of type [" + pktType + "] cannot be " +
                               "created interactively");
            return null;
        }
        catch( EOFException EOFex )
        {
            // ignore
        }
        catch( IOException ioex )
        {
            // EOFException is a subclass of IOException and is caught first, so end of input
            // returns null silently while other I/O errors print their message; both fall through
            // to the null return below.
            System.out.println("Error [" + ioex.getMessage() + "]");
        }
        return null;
    }
    
    
    /**
     * Process the 'level' command
     */
    final void processLevel( String packageNameIn,
                             String levelIn )
    {
        int traceLevel;

        // The level string is converted once and the same value is reused by every package block
        // below.
        traceLevel = SysTrace.getLevelFromString(levelIn);
        // The five checks are separate if statements, not else-if, so 'all' matches each of them
        // and sets every package in turn, while an unrecognised package name changes nothing and
        // prints nothing. Names compare case-insensitively, and each block flushes its config
        // class before setting the logger's trace level.
        if( (packageNameIn.compareToIgnoreCase("link") == 0) ||
            (packageNameIn.compareToIgnoreCase("all") == 0) )
        {
            // update the config class
            NwLinkConfig.flushConfig();
            
            // update the logger
            SysConfig.setTraceLevel("COM.PROGRESS.BLACKBIRD.NWLINK", traceLevel);
            
            // echo
            System.out.println("Set 'link" +
                               "' package trace level to '" + levelIn + "'");
        }
        if( (packageNameIn.compareToIgnoreCase("evs") == 0) ||
            (packageNameIn.compareToIgnoreCase("all") == 0) )
        {
            // update the config class
            EvsConfig.flushConfig();
            
            // update the logger
            SysConfig.setTraceLevel("COM.PROGRESS.BLACKBIRD.EVS.NIO", traceLevel);
            
            // echo
            System.out.println("Set 'evs" +
                               "' package trace level to '" + levelIn + "'");
        }
        if( (packageNameIn.compareToIgnoreCase("io") == 0) ||
            (packageNameIn.compareToIgnoreCase("all") == 0) )
        {
            // update the config class
            IOConfig.flushConfig();
            
            // update the logger
            SysConfig.setTraceLevel("COM.PROGRESS.BLACKBIRD.IO.EVS", traceLevel);
            
            // echo
            System.out.println("Set 'io" +
                               "' package trace level to '" + levelIn + "'");
        }
        if( (packageNameIn.compareToIgnoreCase("multi") == 0) ||
            (packageNameIn.compareToIgnoreCase("all") == 0) )
        {
            // update the config class
            IOMultiConfig.flushConfig();
            
            // update the logger
            SysConfig.setTraceLevel("COM.PROGRESS.BLACKBIRD.IO.MULTI", traceLevel);
            
            // echo
            System.out.println("Set 'multi" +
                               "' package trace level to '" + levelIn + "'");
        }
        if( (packageNameIn.compareToIgnoreCase("pdu") == 0) ||
            (packageNameIn.compareToIgnoreCase("all") == 0) )
        {
            // update the config class
            PDUConfig.flushConfig();
            
            // update the logger
            SysConfig.setTraceLevel("COM.PROGRESS.BLACKBIRD.PDU", traceLevel);
            
            // echo
            System.out.println("Set 'pdu" +
                               "' package trace level to '" + levelIn + "'");
        }
        
    }
    
    /**
     * Process the 'dumplog' command
     */
    final void processDumpLog()
    {
        // dumpHistory writes the logger's retained history to standard output.
        SysConfig.getLogger().dumpHistory(System.out);
    }
    
}

/*
 * Builds tracer, state-writer and history-tracker objects for one subsystem, and derives their
 * default file names. The getters that take no file call generateFileNameBase, add ".trace" or
 * ".state", and open a RolloverLogger on the result. A maxLength of -1 turns off the logger's size
 * checks, so such files grow without rollover.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DiagnosticsContext implements IDiagnosticsContext, IDiagnosticsConstants {
	private static final String PSEUDO_CONTAINER_NAME = "sonic.diagnostics";

	private static final SimpleDateFormat s_shortDateFormat = new SimpleDateFormat("yyyyMMdd" );
	private static final SimpleDateFormat s_longDateFormat  = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS" );

	String m_subsystemName;
	String m_subsystemID;
	/**
	 * Subsystem name, followed by "." and the ID when an ID is given: ("broker", "7") gives
	 * "broker.7", and ("broker", null) gives "broker".
	 */
	String m_name;

    public DiagnosticsContext( String subsystemName, String id ) {
    	m_subsystemName = subsystemName;
    	m_subsystemID = id;
    	m_name = m_subsystemName;
    	if( m_subsystemID != null ) { m_name += "." + m_subsystemID; }
    }

    public ITracer getTracer( String file, long maxLength ) throws IOException {
    	return new RolloverLogger( file, maxLength );
    }

    public ITracer getTracer( long maxLength ) throws IOException {
    	// Uses the day-resolution date, so calls on the same day under the same container get the
    	// same name, and the logger appends to that file.
    	String file = generateFileNameBase( false ) + ".trace";
    	return new RolloverLogger( file, maxLength );
    }

    public ITracer getTracer( String file ) throws IOException {
    	return new RolloverLogger( file, -1 );
    }

    public ITracer getTracer() throws IOException {
    	String file = generateFileNameBase( false ) + ".trace";
    	return new RolloverLogger( file, -1 );
    }

    public IDiagnosticsHistoryTracker createHistoryTrackerObject( String label, Object[] templateObjects ) {
    	return new DiagnosticsHistoryTracker( label, templateObjects );
    }

    public IStateWriter getStateWriter( String file ) throws IOException {
    	return new RolloverLogger( file, -1 );
    }

    public IStateWriter getStateWriter() throws IOException {
    	String file = generateFileNameBase( false ) + ".state";
    	return new RolloverLogger( file, -1 );
    }

    public String generateFileNameBase( boolean highResolutionTimestamps ) {
    	StringBuilder b = new StringBuilder();
    	// Without a container name the fixed pseudo name is used, so the base never starts with
    	// "null".
    	// (a context made by DiagnosticsManagerAccess.createContext has no manager)
    	String containerName = DiagnosticsManagerAccess.getManager() == null ? null : DiagnosticsManagerAccess.getManager().getContainerName();
    	if( containerName == null ) {
    		containerName = DiagnosticsContext.PSEUDO_CONTAINER_NAME;
    	}
    	b.append( containerName ).append( '.' );
    	// true selects the pattern down to milliseconds, so names made on the same day still
    	// differ; false gives only the day.
    	b.append( (highResolutionTimestamps ? s_longDateFormat : s_shortDateFormat).format( new Date() ) ).append( '.' );
    	b.append( m_name );

    	// Replace illegal chars with '_'
	    for (int i = 0; i < b.length(); i++)
	    {
	    	char c = b.charAt( i );
	    	// Keeps letters, digits, '-', '.' and '$'; any other character, including spaces and
	    	// path separators, becomes '_', so "my sub/1" turns into "my_sub_1" and cannot point
	    	// into another directory.
	    	if( Character.isLetterOrDigit( c )
	    		|| c == '-'
	    		|| c == '.'
	    		|| c == '$' )
	    	{
	    		// ok;
	    	} else {
	    		b.setCharAt(i, '_');
	    	}
	    }
    	return b.toString();
    }

}

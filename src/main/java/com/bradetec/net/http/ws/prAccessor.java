/*
 * Looks up translated strings from a bundle loaded lazily on the first getString call. getResource
 * tries ResourceBundle first, then instantiates the named class. When loading fails or a lookup
 * throws, the key itself is returned.
 */
package com.bradetec.net.http.ws;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor 
{
	static ProgressResources ProResBundle = null;
	/**
	 * Once set it is never cleared, so after one failed load every later getString returns its key
	 * without trying again.
	 */
	static boolean loadFailure = false;
	
	public static ProgressResources getResource ( String baseName )
	{
		Object bundle = null;
		try
		{
		    bundle = (Object) ResourceBundle.getBundle( baseName );
		}
		catch ( Throwable e )
		{
		    try
		    {
				bundle = Class.forName ( baseName ).newInstance ();
		    }
		    catch ( Exception f )
		    {
		        loadFailure = true;
		    }
		}
		return (ProgressResources)bundle;
	}


	public final static String getString( String key )
	{
        if (loadFailure)
            return key;

		if ( ProResBundle == null )
		{
			ProResBundle = getResource( "com.bradetec.net.http.ws.prBundle" );
            // The failure flag is checked again because getResource reports a failed load only
            // through it, not through an exception.
            if (loadFailure)
                return key;
		}

		try
		{
			return ProResBundle.getTranString( key );
		}
		catch (Exception ex)
		{
			// suppress any exception; fall back to the key itself
			return key;
		}
	}
}

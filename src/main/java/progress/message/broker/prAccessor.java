package progress.message.broker;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/**
 * Loads the broker's message bundle once and looks up translated strings, falling back to the key
 * itself when loading or lookup fails.
 */
public class prAccessor
{
	static ProgressResources ProResBundle = null;
	static boolean loadFailure = false;
	
	// Find the ResourceBundle by name.
	public static ProgressResources getResource( String baseName )
	{
		Object bundle = null;
		
		// First, try to load the properties file
		try {
			// Any Throwable from the properties lookup, not only MissingResourceException, sends
			// control to the class fallback.
			bundle = ResourceBundle.getBundle( baseName );
		}
		catch( Throwable e ) {
			// Attempt to load a class object
			try {
				bundle = Class.forName( baseName ).newInstance();
			}
			catch ( Exception f )
			{
				// Set the fail flag
				loadFailure = true;
			}
		}
		
		// This is null when both loads failed.
		return (ProgressResources) bundle;
	}
	public static final String getString(String key)
	{
		// If there was a failure loading the class, return key
		if( loadFailure ) {
			// loadFailure is never cleared, so after one failed load every call returns the key
			// without retrying.
			return key;
		}
		
		// Cache the resource bundle once we've loaded it
		if( ProResBundle == null ) {
			ProResBundle = getResource( "progress.message.broker.prBundle" );
			// getResource reports failure only through the flag, so check it before using the
			// cached value.
			if( loadFailure ) {
				return key;
			}
		}
		
		try {
			// Try to fetch the requested resource
			String result = ProResBundle.getTranString( key );
			// If it is found, just return it
			return result;
		}
		catch ( Exception ex )
		{
			// An exception means an error retrieving the requested value
			// just set the result to the key
			return key;
		}
	}
}

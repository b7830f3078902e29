package progress.message.net;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/** @exclude */
public class prAccessor 
{
    static ProgressResources ProResBundle = null;
    static boolean loadFailure = false;

    ////////////////////////////////////////////////////////
    public static ProgressResources getResource(String baseName){
    ////////////////////////////////////////////////////////

	Object bundle = null;

	// Load the resource bundle, falling back to instantiating the class
	try {
	    // Throwable is caught because getBundle can fail with errors as well as exceptions.
	    bundle = ResourceBundle.getBundle(baseName);
	} catch (Throwable e) {
	    try {
		// The fallback instantiates the bundle class by name directly.
		bundle = Class.forName(baseName).newInstance();
	    } catch (Exception f) {
		// Once a load fails, the flag stays set and every later lookup returns the key itself.
		loadFailure = true;
	    }
	}

	return (ProgressResources)bundle;
    }

    ///////////////////////////////////////////////////////////////////
    public static final String getString( String key ){
    ///////////////////////////////////////////////////////////////////

	if ( loadFailure )
	    return key;
	// Lookup the string in the resource bundle
	if ( ProResBundle == null ) {
	    // The bundle is loaded on first lookup without synchronization, so concurrent first calls
	    // may each load it.
	    ProResBundle =
	      getResource("progress.message.net.prBundle");
	    if ( loadFailure ) {
		return key;
	    }
	}

	try {
	    // A missing key or lookup error gives back the key, so error messages never become null.
	    return ProResBundle.getTranString(key);
	} catch (Exception ex) {
	    return key;
	}
    }

}// end of prAccessor

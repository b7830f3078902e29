/*
 * Fetches translated routing messages by key, loading the bundle lazily on the first getString
 * call. When loading or lookup fails, the key text itself is returned.
 */
package progress.message.gr;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {
    static ProgressResources	ProResBundle = null;
    static boolean 		loadFailure = false;

    /**
     * Falls back to instantiating the named class when ResourceBundle lookup throws. If both
     * attempts fail, loadFailure is set for good and every later getString returns its key.
     */
    public static ProgressResources getResource(String baseName)
    {
	Object boo = null;
	try {
	    boo = ResourceBundle.getBundle(baseName);
	} catch (Throwable T1) {
	    try {
		boo = Class.forName(baseName).newInstance();
	    } catch (Exception e) {
		loadFailure = true;
	    }
	}
	return (ProgressResources)boo;
    }

    public final static String getString(String key) {
	if (loadFailure) {
	    return key;
	}
	if (ProResBundle == null) {
	    ProResBundle = getResource("progress.message.gr.prBundle");
	    if (loadFailure) {
		return key;
	    }
	}

	try {
	    return ProResBundle.getTranString(key);
	} catch (Exception ex) {
	    return key;
	}
    }
}

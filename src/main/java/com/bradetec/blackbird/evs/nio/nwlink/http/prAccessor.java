/*
 * Resolves message keys to translated text. It loads this package's prBundle lazily on first use
 * and caches it in a static field; after any load or lookup failure, getString returns the key
 * unchanged.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/***
 * Looks up translated message strings from this package's prBundle.
 * When the bundle cannot be loaded or the lookup fails, the key itself
 * is returned.
 */

public class prAccessor
{

    static  ProgressResources  ProResBundle = null;
    /**
     * Once this is set, getString stops trying to load the bundle and returns every key as it was
     * given.
     */
    static  boolean loadFailure = false;

    /**
     * Tries ResourceBundle lookup first, then direct instantiation of the named class; if both
     * fail it sets loadFailure and returns null.
     */
    public static ProgressResources getResource(final String baseName) {
        Object bundle = null;
        try {
            bundle = ResourceBundle.getBundle(baseName);
        } catch (Throwable e) {
            try {
                bundle = Class.forName(baseName).newInstance();
            } catch (Exception f) {
                loadFailure = true;
            }
        }

        return (ProgressResources) bundle;
    }

    static public final String getString(String key) {
        if (loadFailure) {
            return key;
        }

        if (ProResBundle == null) {
            ProResBundle = getResource("com.bradetec.blackbird.evs.nio.nwlink.http.prBundle");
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

/*
 * Turns message keys into display text through a resource bundle loaded once into static fields,
 * and hands back the key unchanged when the bundle can't be loaded or a lookup throws.
 */
package com.bradetec.blackbird.http.impl;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {
        
    static ProgressResources ProResBundle = null;
    static boolean loadFailure = false;
    
    public static ProgressResources getResource(String className)
    {                        
        Object resObject = null;

        try
        {
            resObject = ResourceBundle.getBundle(className);
        }        
        catch(Throwable ce)
        {
            try
            {
                // Reached after any Throwable from getBundle; if this also fails, loadFailure is
                // set and the method returns null.
                resObject = Class.forName(className).newInstance();
            }
            catch(Exception f)
            {
                loadFailure = true;
            }
        }       
        
        return (ProgressResources)resObject;
    }
    
    public final static String getString( String in_sKey )
    {
        
        // loadFailure is never cleared, so a failed load is not retried and each later call just
        // returns its key.
        if (loadFailure)
            return in_sKey;

        if (ProResBundle == null)
        {
        ProResBundle = getResource("com.bradetec.blackbird.evs.nio.nwlink.http.io.impl.prBundle");            
            if (loadFailure == true) return in_sKey;
        }        
            
        try {
            return ProResBundle.getTranString(in_sKey);
        } catch (Exception ex) {
        return in_sKey;
        }
        
    }
}

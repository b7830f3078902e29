/*
 * Turns message keys into text through a lazily loaded, cached prBundle, and falls back to the key
 * itself whenever the bundle or an entry cannot be obtained.
 */
package com.bradetec.mq.components;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {

    static ProgressResources ProResBundle = null;

    static boolean loadFailure = false;

    public static ProgressResources getResource(String baseName) {
        Object bundle = null;
        try{
            bundle = ResourceBundle.getBundle(baseName); // try the resource bundle first
        }
        catch(Throwable e)
        {
            try{
                bundle = Class.forName(baseName).newInstance();
            }catch (Exception f){
                // Set only when both loading routes fail, after which getString returns every key
                // unchanged for the life of the class.
                loadFailure = true;
            }
        }
        return (ProgressResources) bundle;
    }

    public final static String getString(String key)
    {
        String trans = null;

        if (loadFailure) return key;

        if (ProResBundle == null)
        {
            ProResBundle = getResource("com.bradetec.mq.components.prBundle");
            if (loadFailure) return key;
        }

        try {
            trans = ProResBundle.getTranString(key);
        } catch(Exception ex){
            // A lookup that throws yields the key itself.
            trans = key;
        }
        return trans;
    }



}

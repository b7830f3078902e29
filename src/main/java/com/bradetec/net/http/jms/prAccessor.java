package com.bradetec.net.http.jms;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/**
 * Loads the localized message bundle for this package lazily and falls back to returning the key
 * when loading fails.
 */
public class prAccessor 
{

   static ProgressResources  ProResBundle=null;

 static boolean loadFailure = false;

 public static ProgressResources getResource(String baseName)
 {
   Object o=null;
       try 
	{
           // try the resource bundle first, then fall back to instantiating the class
	   o = ResourceBundle.getBundle(  baseName );
	}
	catch (Throwable e)
	  //Catch throwable as ResourceBundle.getBundle may throw NoClassDefFoundError if class found but parent not found 
	  {
	     try {
	    	 o=Class.forName(baseName).newInstance();
	     	 } 
	     	catch(Exception f)
	    	 {
	             // Once set, this flag is never cleared, so every later call returns the key as
	             // is.
	             loadFailure=true; //Something is Seriously wrong
	     	 }
	  }
	return (ProgressResources)o;
 }


   static public final String getString( String key )
     {

       if (prAccessor.loadFailure)
           return key; // if could not get resources module, just return the key

       // The check and the load are not synchronized, so two threads may both load the bundle; the
       // last one to assign wins.
       if (prAccessor.ProResBundle == null)
	 {
              ProResBundle = prAccessor.getResource( "com.bradetec.net.http.jms.prBundle" ); 
           }
           if (prAccessor.loadFailure) //Check again after attempt to load
               return key;

           try
           {
               return ( ProResBundle.getTranString( key )  );
           }
           catch(Exception e)
           {
               return key;
           }
   }
}

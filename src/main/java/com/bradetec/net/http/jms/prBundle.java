/*
 * Resource bundle of translatable messages for this package, returned through getContents; each
 * entry pairs a lookup key with a TranslatableString whose text holds the placeholders {0} to {2}.
 */
package com.bradetec.net.http.jms;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle  extends ProgressResources
{
double versionNumber = 1.0;
Locale  theLocale;

    public Object[][] getContents()
    {

       return contents;
    }
    
 static final Object[][] contents = {
  { "HTTP4JMS_DUPLICATE_MESSAGE_ID",   new TranslatableString("[{2}] Warning: duplicate message "+
                                                                      "discarded by HTTP-for-JMS protocol handler ({0}=\"{1}\").", 
                                          "", 400.,"", true ) },
};

} // ends prBundle

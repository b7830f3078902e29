package com.zenvenix;

public class PersistentTypeSummary
{
    
    private String[] classes;

    private String[] summaries;

    public PersistentTypeSummary(String[] cls, String[] sums)
    {
        // The arrays are stored as given, without copying.
        classes = cls;
        summaries = sums;
    }

    /**
     * Return the String names of the persistent classes in the PersistentTypeSummary.
     */
    public String[] 
    getPersistentClasses()
    {
        return classes;
    }


    /**
     * Return String names of all the PTS's included in this PTS IncludedLibrarySummary.
     */
    public String[] 
    getIncludedLibrarySummaries()
    {
        // May be null, as in ObjectStorePersistentTypeSummary.
        return summaries;
    }
    
}

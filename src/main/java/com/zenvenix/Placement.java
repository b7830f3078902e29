package com.zenvenix;

/**
 * This is the parent class of placements such as com.zenvenix.Segment.
 *
 * @see com.zenvenix.Segment
 */
public abstract class Placement
{
    /**
     * Segment overrides getDatabase again as abstract.
     */
    public abstract Database getDatabase();
    public abstract Segment getSegment();
    public abstract Cluster getCluster();
    public abstract Session getSession();

}

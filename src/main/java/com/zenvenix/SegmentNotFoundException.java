package com.zenvenix;

/**
 * com.zenvenix.SegmentException subclass that is thrown when a specified
 * segment can not be found in a specified database.
 */
public final class SegmentNotFoundException
    extends SegmentException
{
    public
    SegmentNotFoundException(
	Database	 database,
	int			 segmentId)
    {
	// The message names both the id and the path, so database must not be null.
	super("Segment " + segmentId + " was not found in the database "
	      + "\"" + database.getPath() + "\".");
    }

    public
    SegmentNotFoundException(String message)
    {
	super(message);
    }
}

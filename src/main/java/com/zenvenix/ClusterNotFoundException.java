package com.zenvenix;

/**
*	This exception is thrown when an operation is 
*	performed on a cluster Id which is not 
*	present on a particular segment in a database
*/

public class ClusterNotFoundException extends ClusterException {

/**
*	Construct a new ClusterNotFoundException object
*
*	reason	Reason for this exception
*/
	public ClusterNotFoundException(String reason) {
		super(reason);
	}    

	public ClusterNotFoundException(Database database,
	                                int segmentNumber,
	                                int clusterNumber) {
		// For example: Cluster 4 of Segment 2 was not found in the database "x". database must be
		// non-null because getPath is called on it.
		super("Cluster "+clusterNumber+" of Segment "+segmentNumber+" was not found in"+
									 " the database \""+database.getPath()+"\".");
	}    

}

package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * An <code>ExternalReference</code> is an identifier for an object in an ObjectStore database.
 * It includes the database, the ID of the segment and cluster
 * in which the object is stored, and the location of the object.
 * <p>
 * An <code>ExternalReference</code> object can be encoded as a <code>String</code> by using <code>toString</code>. An external
 * reference <code>String</code> can be decoded by using <code>fromString</code>.
 *
 * @see ExternalReference#toString
 * @see ExternalReference#fromString
 */
public class ExternalReference implements Cloneable {
    /**
     * These sentinels mark a null reference. A reference counts as null only when all three match
     * and the database is null.
     */
    private static final int NULL_SEGMENTID = -1;
    private static final int NULL_CLUSTERID = -1;
    private static final long NULL_LOCATION = -1;

    private Database database;
    private int clusterId = NULL_CLUSTERID;
    private int segmentId = NULL_SEGMENTID;
    private long location = NULL_LOCATION;

    /**
     * Compares two External references for equality.
     * Two external references are equal if
     * their database paths, segment IDs and cluster IDs are equal,
     * and their locations are equal.
     * @param obj An external reference to compare this external reference to
     * @return true if the input object is an external reference and is equal
     * to this external reference.
     */

    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof ExternalReference)) {
            ExternalReference eref = (ExternalReference) obj;
            // Tries the same Database object first. Otherwise the path names decide, so two
            // Database objects for one path compare equal.
            return ((eref.segmentId == segmentId) &&
                    (eref.clusterId == clusterId) &&
                    (eref.location == location) &&
                    // Same Database object first, otherwise compare the path names
                    (eref.database == database || eref.database.getPath().equals(database.getPath()))
                    );
        }
        return false;
    }

    /**
     * Get the hash code
     * @return the hash code for this external reference.
     */

    public int hashCode() {
        // Only the database ID, segment ID and location are mixed in. The long result keeps its
        // low 32 bits, so a location of 0x100000005 with zero IDs hashes to 5.
        return (int) ((database == null ? 0 : ((com.zenvenix.imp.Database) database).getDatabaseId()) ^ segmentId ^ location);
    }

    /**
     * Returns the database of this external reference.
     * @return The database, or null for a null external reference.
     */
    public Database getDatabase() {
        return database;
    }

    /**
     * Returns the segment ID of this external reference.
     * @return The segment ID, an <code>int</code>.
     * */
    public int getSegmentId() {
        return segmentId;
    }

    /**
     * Returns the cluster ID of this external reference.
     * @return The cluster ID, an <code>int</code>.
     * */
    public int getClusterId() {
        return clusterId;
    }

    /**
     * Returns the location, a <code>long</code>, of this external reference.
     * @return The location, a <code>long</code>.
     * */
    public long getLocation() {
        return location;
    }

    /**
     * Sets the database of this external reference.
     * @param database The new database of this external reference.
     */
    public void setDatabase(Database database) {
        this.database = database;
    }

    /**
     * Sets the segment ID  of this external reference.
     * @param segmentId The new segment ID of this external reference, an <code>int</code>.
     * */
    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }

    /**
     * Sets the cluster ID  of this external reference.
     * @param clusterId The new cluster ID of this external reference, an <code>int</code>.
     * */
    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * Sets the location  of this external reference.
     * @param location The new location of this external reference, a <code>long</code>.
     * */
    public void setLocation(long location) {
        this.location = location;
    }

    /**
     * Default constructor. Sets all values to null.
     */
    public ExternalReference() {
        // Going through setObject(null) resets every field to its null sentinel.
        setObject(null);
    }

    /**
     * Constructs an <code>ExternalReference</code> to the given
     * object.
     * @param obj an object reference
     */
    public ExternalReference(Object obj) {
        setObject(obj);
    }

    /**
     * Constructs an <code>ExternalReference</code> with the given
     * database reference, segment ID, cluster ID and location (long).
     * @param database a reference to a database.
     * @param segmentId A new segment ID for this External Reference, an <code>int</code>.
     * @param clusterId A new cluster ID for this External Reference, an <code>int</code>.
     * @param location A new location for this External Reference, a <code>long</code>.
     */
    public ExternalReference(Database database, int segmentId, int clusterId, long location) {
        this.database = database;
        this.segmentId = segmentId;
        this.clusterId = clusterId;
        this.location = location;
    }

    /**
     * Returns the object represented by this external reference, retrieving it
     * from the database if it is not in the cache.
     * @return an object reference
     */
    public Object getObject() {
        return ObjectManager.getExtRef(this);
    }

    /**
     * Sets the object referred to by this external reference.
     * If the given argument is null, a null external reference is set.
     *
     * @param obj The object.
     */

    public void setObject(Object obj) {
        // A null object first resets the fields to the null sentinels. The object manager is then
        // called in both cases.
        if (obj == null) {
            setNull();
        }
        ObjectManager.setExtRef(obj, this);
    }

    /**
     * Create a string containing the contents of this object
     * It will be possible to recreate the object calling fromString()
     * on the same string
     * @return A String containing the contents of this external reference.
     */
    public String toString() {

        // fromString turns this exact marker back into a null reference.
        if (database == null) {
            return "NULL";
        }

        String path = database.getPath();

        // fromString splits at the first '|', so a path containing one could not be decoded again.
        if (path.indexOf('|') != -1) {
            throw new ObjectStoreException("Cannot encode a pathname with a | in it: " + path);
        }

        // Both IDs zero gives "path|location", for example "/db|42". A nonzero segment gives all
        // three numbers, for example "/db|3 7 42".
        if (segmentId == 0) {
            if (clusterId == 0) {
                //database and location only
                return path + "|" + location;
            } else {
                //database, segment, cluster and location
                return path + "|" + segmentId + " " + clusterId + " " + location;
            }
        } else {
            //database, segment, cluster.
            return path + "|" + segmentId + " " + clusterId + " " + location;
        }
    }

    /**
     * Decode a String that was encoded by toString.
     * @param inString an encoded string to recreate a valid example of an ExternalReference.
     * @return An instance of a decoded external reference.
     * @see com.zenvenix.ExternalReference#toString
     */
    public static ExternalReference fromString(String inString) {
        // If extref == "NULL" then we return a null extref
        if (inString.equals("NULL")) {
            // Matching is exact and case-sensitive. A null argument throws NullPointerException
            // here.
            return new ExternalReference();
        }

        //Format is "pathname|location" or "pathname|segid location" or "pathname|segid clusterId location"
        //Parse out:  pathname, segid, clusterId, location

        //First off, get the path name
        int separatorPos = inString.indexOf('|');
        if (separatorPos == -1) {
            throw new IllegalArgumentException("Invalid encoded ExternalReference (there is no |): " + inString);
        }
        String path = inString.substring(0, separatorPos);

        long location;
        int segmentId = 0;
        int clusterId = 0;
        int lastNumberPosition = separatorPos + 1;
        // The search for a space starts after the '|', so spaces inside the path are never taken
        // as separators.
        int operandPosition = inString.indexOf(' ', separatorPos + 1);

        // Only one number was given, so it is the location, and the segment and cluster IDs stay
        // 0.
        if (operandPosition < 0) {
            try {
                location = Long.parseLong(inString.substring(lastNumberPosition));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid encoded ExternalReference (the location is not a number): " + inString);
            }

            // Every successful decode opens the database named by the path.
            return new ExternalReference(Database.open(path, 8), segmentId, clusterId, location);
        }

        try {
            segmentId = Integer.parseInt(inString.substring(separatorPos + 1, operandPosition));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid encoded ExternalReference (the segment id is not a number): " + inString);
        }
        // A segment ID must not be negative, so the -1 null sentinel cannot be decoded.
        if (segmentId < 0) {
            throw new IllegalArgumentException(segmentId + " is not a valid segment ID");
        }

        lastNumberPosition = operandPosition + 1;
        operandPosition = inString.indexOf(' ', lastNumberPosition);
        // Two numbers were given: the segment ID and the location. The cluster ID stays 0.
        if (operandPosition < 0) {
            // There is no cluster ID, so what we just parsed was
            // the location.
            try {
                location = Long.parseLong(inString.substring(lastNumberPosition));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid encoded ExternalReference (the location is not a number): " + inString);
            }

            return new ExternalReference(Database.open(path, 8), segmentId, clusterId, location);
        }

        // There is a cluster ID.
        try {
            clusterId = Integer.parseInt(inString.substring(lastNumberPosition, operandPosition));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid encoded ExternalReference (the cluster id is not a number): " + inString);
        }
        //check validity; -4 is the only accepted negative cluster ID
        if (clusterId < 0 && clusterId != -4) {
            throw new IllegalArgumentException(clusterId + " is not a valid cluster ID");
        }

        // Everything after the second space must parse as one long. "/db|1 2 3 4" therefore fails
        // on "3 4".
        lastNumberPosition = operandPosition + 1;
        try {
            location = Long.parseLong(inString.substring(lastNumberPosition));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid encoded ExternalReference (the location is not a number): " + inString);
        }

        return new ExternalReference(Database.open(path, 8), segmentId, clusterId, location);
    }

    /**
     * Is the given external reference a <code>null</code> reference?
     * Null is defined as database == null, segmentId == NULL_SEGMENTID, clusterId == NULL_CLUSTERID,
     * location == NULL_LOCATION
     * @return true if the external reference has all null settings.
     */
    public boolean isNull() {
        // All four conditions must hold. A reference with a null database but set IDs is not null.
        return (database == null &&
                segmentId == NULL_SEGMENTID &&
                clusterId == NULL_CLUSTERID &&
                location == NULL_LOCATION);
    }

    /**
     * Sets this external reference to be a null external reference.
     */
    public void setNull() {
        database = null;
        segmentId = NULL_SEGMENTID;
        clusterId = NULL_CLUSTERID;
        location = NULL_LOCATION;
    }

}

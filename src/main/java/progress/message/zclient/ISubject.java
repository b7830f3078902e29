package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

public interface ISubject extends Cloneable {

    byte TRACKING_NONE  = 0;
    byte TRACKING_INT   = 1;
    byte TRACKING_SHORT = 2;
    byte TRACKING_LONG  = 3;

    int memoryLength();

    String getSubjectString();

    void appendSubjectString(StringBuilder buf, int skip_levels);

    String extractSubjectLevel(int level) throws IndexOutOfBoundsException;

    String[] getLeveledSubject();

    byte[] getSubjectUTF();

    int getSubjectUTFLength();

    int[] getMatchVector();

    byte[] toByteArray();

    int writeToStream(OutputStream os) throws IOException;

    int getSerializedLength();

    void saveMemory();

    boolean isSubjectSet();

    boolean isQueue();

    boolean isMultiSubject();

    Iterator getSingleSubjects();

    Iterator getMultiSubjects();

    int getMultiSubjectCount();

    boolean isTemporary();

    boolean hasTemporary();

    boolean isSystem();

    boolean isAnySystem();

    boolean isReply();

    boolean isHttpReply();

    boolean isSonicMQSubject();

    boolean hasGroup();

    String getGroupName();

    String getLookupName();

    String getJMSName();

    public ISubject unDirect();

    /**
     * Copies come back as new subjects, as assignTrackingNumbers documents for itself.
     */
    public ISubject direct(String explicitTarget);

    /**
     * sets a tracking number in a subject tracking field.
     *
     * @param tracker the tracking number value
     * @param trackerType either TRACKING_INT, TRACKING_SHORT,
     * TRACKING_NONE, or TRACKING_LONG
     * @return a new subject
     */
    public ISubject assignTrackingNumbers(long tracker, byte trackerType);

    public ISubject clearSubjectTracking();

    public long getSubjectTracking();

    public boolean hasSubjectTracking();

    public Object clone();

    /**
     * the returning Subject cannot be sent but can be used for equality,
     * prefix, complement, intersect and filter operations
     */
    public ISubject protectedClone();

    /**
     * The contract includes equals that ignores the tracking number, so hashCode must ignore it
     * too, or equal subjects would land in different hash buckets.
     */
    public int hashCode();

    /**
     * equality ignoring the subject tracking number.
     */
    public boolean equals(Object other);

    /**
     * equality where the subject tracking number is also
     * compared.
     *
     * @param other the subject to compare with
     * @see equals(Object)
     */
    public boolean strictlyEquals(ISubject other);

    public ISubject filterBySubject(Collection subjects);

    public ISubject filterBySubjectTracking(Collection subjectsWithTracking);

    public Collection filteredTrackingNums(Collection subjectsWithTracking);


    public boolean hasIntersect(ISubject other);

    public ISubject complement(ISubject other, boolean isTarget);

    public ISubject intersect(ISubject other, boolean isTarget);

}

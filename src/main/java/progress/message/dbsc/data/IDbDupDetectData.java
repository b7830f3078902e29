package progress.message.dbsc.data;

/**
 * A duplicate-detection record: a commit id, its channel, state and lifetime.
 */
public interface IDbDupDetectData extends IDbData
{
    public long getEndOfLife();

    public long getCreationTime();

    /**
     * The embedded store's dd record set is keyed on getCommitID().
     */
    public String getCommitID();

    public String getChannelID();

    public int getStatus();
}

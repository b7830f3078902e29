package progress.message.ft;

import progress.message.broker.Config;
import progress.message.zclient.SubjectUtil;

/**
 * Names of the replication side of a fault-tolerant pair. Each broker of the pair connects to its
 * peer under the application id of its role (PRIMARY or BACKUP); the connection that is converted
 * into a replication channel is made as "FailoverBroker connect". The subject codes of these ids
 * tell replication connections from others. Replication control messages (CONVERT, state
 * exchange...) go to subjects under $ISYS.FT.
 *
 * RM_APPID depends on the broker's role, so this class must be first used after the configuration
 * is loaded.
 */
public final class FailoverConfig
{
    public static boolean DEBUG = false;

    /**
     * Ends with a dot, so addPrefix("STATE_EXCHANGE") yields "$ISYS.FT.STATE_EXCHANGE".
     */
    private static final String PREFIX = "$ISYS.FT.";

    public static final String RM_PRIMARY_APPID = "PRIMARY";
    public static final String RM_BACKUP_APPID = "BACKUP";
    public static final String RM_CONNECT_APPID = "FailoverBroker connect";

    /** This broker's replication application id. */
    public static final String RM_APPID = Config.PRIMARY ? RM_PRIMARY_APPID : RM_BACKUP_APPID;

    public static final int RM_PRIMARY_APPID_SCODE = scode(RM_PRIMARY_APPID);
    public static final int RM_BACKUP_APPID_SCODE = scode(RM_BACKUP_APPID);
    public static final int RM_CONNECT_APPID_SCODE = scode(RM_CONNECT_APPID);
    /**
     * Always equal to one of the two role codes above, since RM_APPID is one of those ids.
     */
    public static final int RM_APPID_SCODE = scode(RM_APPID);

    private FailoverConfig()
    {
    }

    /** The subject of a replication control message. */
    public static String addPrefix(String name)
    {
        return PREFIX + name;
    }

    private static int scode(String appid)
    {
        // The code is computed over the whole id, from offset 0 to its length.
        return SubjectUtil.computeSCode(appid, 0, appid.length());
    }
}

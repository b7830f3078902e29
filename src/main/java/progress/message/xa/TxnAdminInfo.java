package progress.message.xa;

import java.io.Serializable;
import java.util.Vector;

/**
 * An orphaned prepared XA transaction as the broker reports it to an administrator: the user ids
 * and application ids of its owners.
 */
public class TxnAdminInfo implements Serializable
{
    /**
     * Serialized forms written with this id must keep it. Changing it makes them fail to
     * deserialize.
     */
    static final long serialVersionUID = 7411923408716352203L;

    private final Vector m_uids;
    private final Vector m_appids;

    public TxnAdminInfo(Vector uids, Vector appids)
    {
        m_uids = uids;
        m_appids = appids;
    }

    public String toString()
    {
        return "TxnAdminInfo(uids=" + m_uids + ", appids=" + m_appids + ")";
    }
}

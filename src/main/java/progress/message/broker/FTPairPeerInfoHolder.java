package progress.message.broker;

import java.util.ArrayList;

/**
 * The purpose of this class is to hold a primary-backup pair of PeerInfoHolders. Doing this enables
 * the FT pair to be handled as a single unit during evaluations, etc.
 */
public class FTPairPeerInfoHolder {
    private PeerInfoHolder m_primaryHolder;
    private PeerInfoHolder m_backupHolder;
    /**
     * The URL lists are stored as given rather than copied, so later changes by the caller show
     * through the getters.
     */
    private ArrayList      m_primaryIBConnectUrls;
    private ArrayList      m_backupIBConnectUrls;
    private String         m_connectString;
    /**
     * Simple constructor
     */
    public FTPairPeerInfoHolder(PeerInfoHolder primaryHolder,
                                PeerInfoHolder backupHolder,
                                ArrayList primaryIBConnectUrls,
                                ArrayList backupIBConnectUrls) {
        m_primaryHolder = primaryHolder;
        m_backupHolder = backupHolder;
        m_primaryIBConnectUrls = primaryIBConnectUrls;
        m_backupIBConnectUrls = backupIBConnectUrls;
    }
    /**
     * The getters return the stored references directly, so anyone holding a list can modify what
     * this pair reports.
     */
    public PeerInfoHolder getPrimaryPeerInfoHolder() {return m_primaryHolder;}
    public PeerInfoHolder getBackupPeerInfoHolder() {return m_backupHolder;}
    public ArrayList getPrimaryIBConnectUrls() {return m_primaryIBConnectUrls;}
    public ArrayList getBackupIBConnectUrls() {return m_backupIBConnectUrls;}
}

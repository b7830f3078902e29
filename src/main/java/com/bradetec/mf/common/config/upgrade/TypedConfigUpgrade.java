package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Upgrades one configuration of a known type to the current release: a broker first gets the
 * store and recovery log paths the migration chose for its container, then every configuration
 * gets the current release and product versions (on the element and on its folder's view).
 * Each method takes the element as read for update.
 */
public class TypedConfigUpgrade implements IMigrationProcess
{
    private final UpgradeEnv m_upgradeEnv;

    public TypedConfigUpgrade(UpgradeEnv env)
    {
        m_upgradeEnv = env;
    }

    public String upgradeMQ_BROKER(IDirElement configElement) throws Exception
    {
        // The path changes are collected by doneUpdate below as a delta.
        m_upgradeEnv.m_utils.upgradeBrokerAndDBPaths(configElement);
        IDeltaElement delta = (IDeltaElement) configElement.doneUpdate();
        // An unchanged broker writes nothing; a delta is sent only when it holds changes.
        if (delta != null && !delta.emptyDelta())
            m_upgradeEnv.dsFileSystem.updateFSElement((IDeltaDirElement) delta);
        // Runs after the delta is written, because the version fix works from the element's name
        // rather than from this in-memory element.
        return basicConfigUpgrade(configElement);
    }

    /**
     * Every other known type needs only the version fix.
     */
    public String upgradeMF_CONTAINER(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    public String upgradeMF_ACTIVATION_DAEMON(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    public String upgradeMF_DIRECTORY_SERVICE(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    public String upgradeMF_BACKUP_DIRECTORY_SERVICE(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    public String upgradeMF_AGENT_MANAGER(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    public String upgradeMF_COLLECTION_MONITOR(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    public String upgradeMQ_CLUSTER(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    public String upgradeXQ_CONTAINER(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    public String upgradeMF_LOGGER(IDirElement configElement) throws Exception
    {
        return basicConfigUpgrade(configElement);
    }

    /** Sets the current release and product versions of the configuration; no message. */
    public String basicConfigUpgrade(IDirElement configElement) throws Exception
    {
        // Only the name reaches the version fix, so configElement itself is not changed here.
        m_upgradeEnv.m_utils.fixProductAndReleaseVersion(configElement.getIdentity().getName());
        // Null means no message for the upgrade report.
        return null;
    }
}

package com.bradetec.mf.common.config.upgrade;

/**
 * Upgrades the domain manager's directory service by running, in release order, the versioned
 * domain manager upgrades newer than the release the directory service has (ds.release.version;
 * all of them when it is not known).
 */
public class DomainManager implements IMigrationProcess
{
    /**
     * Kept in release order; the upgrade messages are joined in this order.
     */
    private final IVersionedDomainManagerUpgrade[] m_upgrades = { new DomainManager80() };

    public void preConnectUpgrade(UpgradeEnv env) throws Exception
    {
        for (int i = 0; i < m_upgrades.length; i++)
        {
            if (applies(m_upgrades[i], env))
                m_upgrades[i].preConnectUpgrade(env);
        }
    }

    /** @return the messages of the upgrades, or null */
    public String upgrade(UpgradeEnv env) throws Exception
    {
        String message = null;
        for (int i = 0; i < m_upgrades.length; i++)
        {
            if (applies(m_upgrades[i], env))
                message = Utils.addToUpgradeMessage(message, m_upgrades[i].upgrade(env));
        }
        return message;
    }

    private static boolean applies(IVersionedDomainManagerUpgrade upgrade, UpgradeEnv env)
    {
        Object from = env.getProp(DSVERSIONPROP);
        // Release strings compare lexically; an upgrade runs when the recorded release sorts
        // before its own, or when no release is recorded.
        return from == null || from.toString().compareTo(upgrade.getUpgradedReleaseVersion()) < 0;
    }
}

package progress.message.zclient;

import com.bradetec.security.pass.broker.ConnectionException;

/**
 * The part of the broker's security cache an external authentication SPI may use: the users of
 * external domains the broker knows of, and their refresh.
 */
public interface ISecurityCache
{
    /** Refreshes the given external users from their domain; true when the cache changed. */
    public boolean updateExternalUsers(String[] uids) throws ConnectionException;

    /** The external users known to the cache. */
    public String[] getExternalUsers() throws ConnectionException;
}

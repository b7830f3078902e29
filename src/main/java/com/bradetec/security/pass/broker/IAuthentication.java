package com.bradetec.security.pass.broker;

import com.bradetec.security.pass.client.IPasswordUser;

import java.security.cert.X509Certificate;
import java.util.HashMap;

import progress.message.zclient.ISecurityCache;

/**
 * The broker's authentication SPI: a class named in an external authentication domain that checks
 * users against an outside source. The broker loads it by name, hands it the domain's settings and
 * calls init; the connect handshake then passes each user's credential to authenticate.
 */
public interface IAuthentication
{
    /** The attribute settings of the authentication domain, before init. */
    public void setConfigInfo(HashMap configInfo);

    /**
     * Called after setConfigInfo and before setSecurityCache; an unreachable source is reported as
     * ConnectionException.
     */
    public void init() throws ConnectionException;

    /**
     * The broker's cache of users and groups, which the SPI may consult (given after init). An SPI
     * that has no use for it need not take it.
     */
    public default void setSecurityCache(ISecurityCache cache)
    {
    }

    /**
     * @return whether the broker asks the client for its credential (a password); when false the
     *         SPI authenticates the user without one (authenticate gets a null credential)
     */
    public boolean aquireClientCredentials();

    /**
     * Authenticates a user.
     *
     * @param user the user name (the broker's '$' already replaced by '.'); null when only certificates are given
     * @param credential the password's bytes, a serialized Credentials (UsernameToken), or null
     * @param certs the client's certificate chain when it presented one, else null
     * @return the user with its groups (its password as the broker keeps it)
     * @throws UnauthenticatedException when the credential does not prove the user
     */
    public IPasswordUser authenticate(String user, byte[] credential, X509Certificate[] certs)
        throws ConnectionException, UnauthenticatedException;

    /** The current name, password and groups of the given users (unknown ones as null entries). */
    public IPasswordUser[] updateUserInfo(String[] users) throws ConnectionException;
}

package com.bradetec.security.pass.broker;

import com.bradetec.security.pass.client.IPasswordUser;

import java.util.HashMap;

import progress.message.security.cert.X509Certificate;

/**
 * An external authentication source the broker authenticates users against (an authentication
 * SPI, loaded by class name from the configuration): it is given its settings, initialized, asked
 * to authenticate a user by password (or by certificate chain), and asked again for users whose
 * groups may have changed.
 */
public interface IAuthentication
{
    /** The settings of the SPI from the configuration; set before init. */
    public void setConfigInfo(HashMap settings);

    /**
     * Connects to the authentication source.
     *
     * @throws ConnectionException the source cannot be reached
     */
    public void init() throws ConnectionException;

    /**
     * Authenticates a user by its password (or its certificate chain).
     *
     * @return the user with its groups
     * @throws UnauthenticatedException the user is not authenticated
     * @throws ConnectionException the source cannot be reached
     */
    public IPasswordUser authenticate(String uid, byte[] credential, X509Certificate[] certChain)
        throws ConnectionException, UnauthenticatedException;

    /**
     * Reads the users again (their groups may have changed).
     *
     * @return the users found; null entries for users the source no longer knows
     * @throws ConnectionException the source cannot be reached
     */
    public IPasswordUser[] updateUserInfo(String[] uids) throws ConnectionException;
}

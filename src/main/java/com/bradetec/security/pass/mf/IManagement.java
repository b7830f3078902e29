package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

import java.util.HashMap;

/**
 * The management side of an external authentication source (an SPI class named in an
 * authentication domain): the directory service reads its users and groups and follows their
 * changes.
 */
public interface IManagement
{
    /**
     * Bad parameters give InvalidConfigurationException; an unreachable source gives
     * ConnectionException.
     */
    public void connect(HashMap connectionParameters) throws ConnectionException, InvalidConfigurationException;

    public void disconnect();

    public IPasswordUser[] getUsers() throws ConnectionException;

    public IGroup[] getGroups() throws ConnectionException;

    /** @return false when the source sends no change events */
    public boolean setNotificationListener(INotificationListener listener);
}

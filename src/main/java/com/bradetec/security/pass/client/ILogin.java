package com.bradetec.security.pass.client;

/**
 * A pluggable login: an application class (named by the connection factory's
 * "login_spi_classname") that supplies the login object a connection presents to the broker with
 * its user name and password.
 */
public interface ILogin
{
    /** The login object handed to the broker (through progress.message.client.Credentials). */
    public Object getLoginSPI();
}

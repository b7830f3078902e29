package com.bradetec.security.pass.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A WS-Security username token handed to the authentication SPI as its credential: the user, the
 * password (clear or as a digest of nonce, creation time and password) and, for a digest, the nonce
 * and creation time. Credentials.fromByteArray reads back what toByteArray writes.
 */
public class UsernameToken extends Credentials implements Serializable
{
    /**
     * Fixed, so changing the class does not by itself make earlier bytes unreadable; renaming or
     * retyping fields still can.
     */
    private static final long serialVersionUID = 1L;

    private final String m_user;
    private final String m_password;
    private final boolean m_passwordDigest;
    private final String m_nonce;
    private final String m_created;

    public UsernameToken(String user, String password, boolean passwordDigest, String nonce, String created)
    {
        m_user = user;
        m_password = password;
        // The nonce and creation time matter only when the password is a digest.
        m_passwordDigest = passwordDigest;
        m_nonce = nonce;
        m_created = created;
    }

    public int getType()
    {
        return USERNAME_TOKEN_TYPE;
    }

    public String getUser()
    {
        return m_user;
    }

    public String getPassword()
    {
        return m_password;
    }

    public boolean isPasswordDigest()
    {
        return m_passwordDigest;
    }

    public String getNonce()
    {
        return m_nonce;
    }

    public String getCreated()
    {
        return m_created;
    }

    /** The serialized form. */
    public byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bos);
        // The fields are Strings and a boolean only, so the stream holds nothing but java.lang
        // classes and this Credentials subclass, all of which Credentials.checkClass allows.
        os.writeObject(this);
        os.close();
        return bos.toByteArray();
    }
}

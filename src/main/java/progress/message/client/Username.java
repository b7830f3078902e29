package progress.message.client;

import java.security.Principal;

import progress.message.zclient.SubjectUtil;

/**
 * This class is a custom java.security.Principal implementation.
 * It is a Principal that holds a String user name.
 */
public class Username implements Principal
{
    private String m_login;

    public Username(String login)
    {
        m_login = login;
    }

    /**
     * Tests if the specified object is a Username with the same name.
     *
     * @param anObject the object to compare with this object.
     * @return true if the objects are the same, false otherwise.
     */
    public boolean equals(Object anObject)
    {
        // Only another Username can be equal.
        if (anObject instanceof Username)
        {
            // Check if case-sensitive String match.
            Username u = (Username)anObject;
            // The match is case-sensitive. It calls getName on the argument, so an argument whose
            // name is null throws NullPointerException.
            if (u.getName().equals(m_login)) { return true; }
        }

        return false; // comparison failed
    }

    /**
     * Implement the inherited toString method of Object.
     *
     * @return this Username instance's name.
     */
    public String toString()
    {
        return m_login;
    }

    /**
     * Computes a hashcode for this Username. This overrides the
     * hashCode method in java.lang.Object.
     *
     * @return The hashcode value for this instance's string.
     */
    public final int hashCode()
    {
        // Reads m_login.length(), so a null login throws here. The hash follows the current name,
        // which setName can change.
        return SubjectUtil.computeSCode(m_login,0,m_login.length());
    }

    public final String getName() {
        return m_login;
    }

    /**
     * Renaming changes both equals and hashCode, so an instance held in a hash-based collection is
     * no longer found after this call.
     */
    protected final void setName(String userName) {
        m_login  = userName;
    }
}

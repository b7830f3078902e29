package progress.message.broker;

import java.security.Principal;

import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.SearchResults;

/**
 * The access rights of one principal (user or group) on one subject. A right is one of the bits 1
 * (publish/send), 2 (subscribe/receive), 4 (guaranteed) and 8 (browse); it can be granted (a
 * positive permission) or denied (a negative one, given to addPermission as the complement of the
 * bit, e.g. -2 for publish). An entry that already holds the permissions the principal gets from
 * its groups says so with includesGroupPerms. Two entries are equal when they are for the same
 * principal. In the broker's subject space an entry applies to every subject its pattern matches:
 * a search adds it to the search results.
 */
public class SubjectAclEntry implements ISubjectMatchObject
{
    private static final byte ALL_PERMISSIONS = 1 | 2 | 4 | 8;

    private final Principal m_principal;
    private byte m_posPermissions;
    private byte m_negPermissions;
    private boolean m_includesGroupPerms;

    public SubjectAclEntry(Principal principal)
    {
        m_principal = principal;
    }

    public Principal getPrincipal()
    {
        return m_principal;
    }

    /**
     * Grants the permission bit perm, or, for a negative perm, denies the bit ~perm.
     *
     * @throws EUnknownPermission perm names no known permission
     * @throws EPermissionConflict the same permission is already set the other way
     */
    public synchronized void addPermission(byte perm) throws EPermissionConflict, EUnknownPermission
    {
        if (perm >= 0)
        {
            checkBit(perm);
            if ((m_negPermissions & perm) != 0)
                throw new EPermissionConflict("permission " + perm + " is denied to " + m_principal.getName());
            m_posPermissions |= perm;
        }
        else
        {
            byte bit = (byte)~perm;
            checkBit(bit);
            if ((m_posPermissions & bit) != 0)
                throw new EPermissionConflict("permission " + bit + " is granted to " + m_principal.getName());
            m_negPermissions |= bit;
        }
    }

    /** Adds granted permissions (bits) taken from another entry, as when merging group rights. */
    public synchronized void addPosPermissions(byte perms) throws EUnknownPermission
    {
        if ((perms & ~ALL_PERMISSIONS) != 0)
            throw new EUnknownPermission(String.valueOf(perms));
        m_posPermissions |= perms;
    }

    /**
     * True when the operation's permission is granted and not denied.
     *
     * @throws EUnknownPermission operation names no known permission
     */
    public synchronized boolean checkPermission(byte operation) throws EUnknownPermission
    {
        checkBit(operation);
        return (m_posPermissions & operation) != 0 && (m_negPermissions & operation) == 0;
    }

    private static void checkBit(byte bit) throws EUnknownPermission
    {
        if (bit != 1 && bit != 2 && bit != 4 && bit != 8)
            throw new EUnknownPermission(String.valueOf(bit));
    }

    public synchronized byte getPosPermissions()
    {
        return m_posPermissions;
    }

    public synchronized byte getNegPermissions()
    {
        return m_negPermissions;
    }

    public synchronized boolean includesGroupPerms()
    {
        return m_includesGroupPerms;
    }

    public synchronized void setIncludesGroupPerms(boolean includes)
    {
        m_includesGroupPerms = includes;
    }

    /** The same rights (granted and denied) for another principal. */
    public synchronized SubjectAclEntry copyForPrincipal(Principal principal)
    {
        SubjectAclEntry copy = new SubjectAclEntry(principal);
        copy.m_posPermissions = m_posPermissions;
        copy.m_negPermissions = m_negPermissions;
        copy.m_includesGroupPerms = m_includesGroupPerms;
        return copy;
    }

    /** Only the granted rights, for another principal (a group's grants passed to a member). */
    public synchronized SubjectAclEntry copyPosPermissions(Principal principal)
    {
        SubjectAclEntry copy = new SubjectAclEntry(principal);
        copy.m_posPermissions = m_posPermissions;
        return copy;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof SubjectAclEntry && ((SubjectAclEntry)obj).m_principal.equals(m_principal);
    }

    public int hashCode()
    {
        return m_principal.hashCode();
    }

    public void prefixMatch(ISubject subject, SearchResults result)
    {
        if (result instanceof BrokerSearchResults)
            ((BrokerSearchResults)result).addAclEntry(this);
    }

    /** An ACL entry applies to the subjects below its pattern too. */
    public boolean localEffect()
    {
        return false;
    }

    public boolean isBatchable()
    {
        return false;
    }

    public boolean isBatchAtomic(boolean batchAtomicIfNonDurable)
    {
        return false;
    }
}

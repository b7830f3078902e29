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
 * bits, e.g. -2 for publish). An entry that already holds the permissions the principal gets from
 * its groups says so with includesGroupPerms. Two entries are equal when they are for the same
 * principal. In the broker's subject space an entry applies to every subject its pattern matches:
 * a search adds it to the search results.
 */
public class SubjectAclEntry implements ISubjectMatchObject
{
    /**
     * ALL_PERMISSIONS is 15; any bit outside it makes a permission unknown.
     */
    private static final byte ALL_PERMISSIONS = 1 | 2 | 4 | 8;

    private final Principal m_principal;
    private byte m_posPermissions;
    private byte m_deniedPermissions;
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
     * Grants the permission bits perm, or, for a negative perm, denies the bits ~perm.
     *
     * @throws EUnknownPermission perm names no known permission
     * @throws EPermissionConflict a permission is already set the other way
     */
    public synchronized void addPermission(byte perm) throws EPermissionConflict, EUnknownPermission
    {
        addPermission(perm, false);
    }

    /**
     * Grants the permission bits perm, or, for a negative perm, denies the bits ~perm. With
     * override, a permission set the other way is turned around instead of refused (an update of
     * the entry).
     *
     * @throws EUnknownPermission perm names no known permission
     * @throws EPermissionConflict a permission is already set the other way, without override
     */
    public synchronized void addPermission(byte perm, boolean override)
        throws EPermissionConflict, EUnknownPermission
    {
        // A perm of 0 is a grant of no bits: it passes the checks and changes nothing.
        boolean grant = perm >= 0;
        // For example, -2 gives ~(-2) = 1, which denies publish, and -3 gives 2, which denies
        // subscribe.
        byte bits = grant ? perm : (byte)~perm;
        if ((bits & ~ALL_PERMISSIONS) != 0)
            throw new EUnknownPermission(String.valueOf(perm));
        byte other = grant ? m_deniedPermissions : m_posPermissions;
        // With override, the bits are cleared from the opposite set first, so they end up only on
        // the requested side.
        if ((other & bits) != 0)
        {
            // Without override the entry is left unchanged when the conflict is thrown.
            if (!override)
                throw new EPermissionConflict("permission " + bits + " of " + m_principal.getName()
                                              + " is already " + (grant ? "denied" : "granted"));
            if (grant)
                m_deniedPermissions &= ~bits;
            else
                m_posPermissions &= ~bits;
        }
        if (grant)
            m_posPermissions |= bits;
        else
            m_deniedPermissions |= bits;
    }

    /** Adds granted permissions (bits) taken from another entry, as when merging group rights. */
    public synchronized void addPosPermissions(byte perms) throws EUnknownPermission
    {
        if ((perms & ~ALL_PERMISSIONS) != 0)
            throw new EUnknownPermission(String.valueOf(perms));
        // Denials are not checked here, so a bit can end up both granted and denied;
        // checkPermission then refuses it.
        m_posPermissions |= perms;
    }

    /**
     * True when the operation's permission is granted and not denied.
     *
     * @throws EUnknownPermission operation names no known permission
     */
    public synchronized boolean checkPermission(byte operation) throws EUnknownPermission
    {
        // The operation must be exactly one bit: a combination such as 3 throws rather than
        // checking both rights.
        checkBit(operation);
        return (m_posPermissions & operation) != 0 && (m_deniedPermissions & operation) == 0;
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

    /** The denied permissions, in the form addPermission takes them: the complement of the bits. */
    public synchronized byte getNegPermissions()
    {
        // For example, with publish denied (1) this returns ~1 = -2; with nothing denied it
        // returns -1.
        return (byte)~m_deniedPermissions;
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
        copy.m_deniedPermissions = m_deniedPermissions;
        copy.m_includesGroupPerms = m_includesGroupPerms;
        return copy;
    }

    /** Only the granted rights, for another principal (a group's grants passed to a member). */
    public synchronized SubjectAclEntry copyPosPermissions(Principal principal)
    {
        SubjectAclEntry copy = new SubjectAclEntry(principal);
        // Denials and includesGroupPerms are not passed on to the copy.
        copy.m_posPermissions = m_posPermissions;
        return copy;
    }

    public boolean equals(Object obj)
    {
        // Equality and hash use only the principal, so a set holds one entry per principal
        // whatever its rights. The principal must not be null.
        return obj instanceof SubjectAclEntry && ((SubjectAclEntry)obj).m_principal.equals(m_principal);
    }

    public int hashCode()
    {
        return m_principal.hashCode();
    }

    public void prefixMatch(ISubject subject, SearchResults result)
    {
        // Other kinds of search results ignore ACL entries.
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

/*
 * Decides whether a principal may perform a numbered operation on a subject, using the static
 * SubjectSpace set by setSubjectSpace. Unset subjects, members of an admin group, and operations 1
 * and 2 on temporary subjects pass at once. Otherwise each single subject is looked up and must
 * grant the operation. A user entry already carrying group permissions decides alone. Otherwise
 * the user's entry is merged with the positive permissions of every group containing the user, and
 * the merged entry is stored back in that lookup's user list.
 */
package progress.message.broker;

import java.security.Principal;
import java.util.Iterator;

import progress.message.security.EUnknownPermission;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Group;
import progress.message.zclient.ISubject;
import progress.message.zclient.SubjectSpace;
import progress.message.zclient.SubjectUtil;

public final class Authorize
{
    private static SubjectSpace m_table;

    static final void setSubjectSpace(SubjectSpace table)
    {
        m_table = table;
    }

    public static final boolean checkPermission(Principal user,
        ISubject subject, int operation)
    {
        // A null or unset subject imposes no restriction.
        if (subject == null || !subject.isSubjectSet())
            return true;

        // If admin member, return true
        if (SubjectUtil.getSubjectGroup(user.getName()) != null)
            return true;

        // Always allow operations 1 and 2 on the temporary destination 
        if(subject.isTemporary() && (operation == 1 ||
            operation == 2)) {
        	return true;
        }
        
        BrokerSearchResults results = new BrokerSearchResults();

        Iterator i = subject.getSingleSubjects();
        while (i.hasNext())
        {
            ISubject s = (ISubject)i.next();
            m_table.get(s, results);

            SubjectAclEntry merge = null;
            int userIndex = -1;

            int count;
            synchronized (results.m_userAcls)
            {
                count = results.m_userAcls.m_count;
            }

            boolean groupPermsFound = false;
            // User entries are scanned from the highest index down.
            for (int j = count - 1; j >= 0; j--)
            {
                SubjectAclEntry entry = null;
                synchronized (results.m_userAcls)
                {
                    entry = (SubjectAclEntry)results.m_userAcls.m_data[j];
                }

                if (user.equals(entry.getPrincipal()))
                {
                    // An entry that already includes group permissions decides for this subject: a
                    // denial returns false, and a grant stops the scan and skips the group merge.
                    if (entry.includesGroupPerms())
                    {
                        groupPermsFound = true;
                        boolean ok;
                        try
                        {
                            ok = entry.checkPermission((byte)operation);
                        }
                        catch (EUnknownPermission e)
                        {
                            throw new EAssertFailure("Unknown permission: " +
                                operation, e);
                        }
                        if (!ok)
                            return false;
                        break;
                    }
                    else
                    {
                        // A plain user entry is kept as the merge base; if several match, the
                        // lowest index reached last wins.
                        userIndex = j;
                        merge = entry.copyForPrincipal(user);
                    }
                }
            }

            if (!groupPermsFound)
            {
                synchronized (results.m_groupAcls)
                {
                    count = results.m_groupAcls.m_count;
                }

                for (int j = count - 1; j >= 0; j--)
                {
                    SubjectAclEntry entry = null;
                    synchronized (results.m_groupAcls)
                    {
                        entry = (SubjectAclEntry)results.m_groupAcls.m_data[j];
                    }

                    if (((Group)entry.getPrincipal()).isMember(user))
                    {
                        if (merge == null)
                        {
                            // With no user entry, the first matching group found seeds the merged
                            // permissions.
                            merge = entry.copyPosPermissions(user);
                        }
                        else
                        {
                            try
                            {
                                merge.addPosPermissions(
                                    entry.getPosPermissions());
                            }
                            catch (EUnknownPermission e)
                            {
                                throw new EAssertFailure("Invalid positive" +
                                    " permissions: " +
                                    entry.getPosPermissions(), e);
                            }
                        }
                    }
                }

                // A subject with neither a user nor a matching group entry is denied.
                if (merge == null)
                    return false;

                // The merged entry is flagged so that a later scan of this result treats it as
                // complete, replacing the plain user entry or being appended.
                merge.setIncludesGroupPerms(true);
                synchronized (results.m_userAcls)
                {
                    if (userIndex >= 0)
                        results.m_userAcls.m_data[userIndex] = merge;
                    else
                        results.m_userAcls.addElement(merge);
                }

                boolean ok;
                try
                {
                    ok = merge.checkPermission((byte)operation);
                }
                catch (EUnknownPermission e)
                {
                    throw new EAssertFailure("Unknown permission: " + operation,
                        e);
                }
                if (!ok)
                    return false;
            }
        }

        // Reached only when every single subject granted the operation.
        return true;
    }
}

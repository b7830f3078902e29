package com.bradetec.mf.framework.directory.impl;

import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;

/**
 * Takes the changes of an external authentication source into the domain's users and groups.
 */
interface IAuthListener
{
    public void updateUsers(IPasswordUser[] users);

    public void updateGroups(IGroup[] groups);

    /**
     * isUsers tells whether the principal names are users or groups.
     */
    public void deletePrincipals(String[] principals, boolean isUsers);

    public void connectionRecovered();
}

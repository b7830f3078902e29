package com.bradetec.mf.framework.security;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.agent.TaskScheduler;

import java.util.HashMap;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * The container's fine-grained management security. Checking is on when the domain element
 * (/domain/domain) references an authentication domain. The permissions are those the directory
 * service keeps in /permissions/manage and /permissions/configure: per path (slashes and spaces
 * escaped), per principal, a VALUE "scope:permissions". A permission bit allows the action and
 * the bit above it denies it; the nearest path (the path itself, then its parents) with an entry
 * for the caller decides, and with none the action is allowed. Requests the container makes for
 * itself (user "Administrator") and requests of no user are not checked.
 */
public final class PermissionsManager implements IPermissionsManager
{
    private static final String DOMAIN_ID = "/domain/domain";
    private static final String MANAGE_ID = "/permissions/manage";
    private static final String CONFIGURE_ID = "/permissions/configure";
    private static final String INTERNAL_USER = "Administrator";

    private final IFrameworkComponentContext m_context;
    private volatile boolean m_enabled;
    private volatile String m_authDomain;
    private final HashMap m_permissions = new HashMap();
    private int m_traceMask;

    public PermissionsManager(IFrameworkComponentContext context)
    {
        m_context = context;
        refresh();
    }

    private synchronized void refresh()
    {
        IElement domain;
        try
        {
            domain = m_context.getConfiguration(DOMAIN_ID, true);
        }
        catch (RuntimeException e)
        {
            // no domain settings to be had (yet): checking stays off until the domain element changes
            m_context.logMessage("Failed to read the domain's security settings, permissions checking is off: " + e.getMessage(), 2);
            domain = null;
        }
        // A missing AUTHENTICATION_DOMAIN attribute leaves checking off.
        Reference ref = domain == null ? null : (Reference)domain.getAttributes().getAttribute("AUTHENTICATION_DOMAIN");
        m_authDomain = ref == null ? null : ref.getElementName();
        // An empty element name counts as no authentication domain.
        m_enabled = m_authDomain != null && m_authDomain.length() > 0;
        // The permission elements are cached only while checking is on, and they are re-read on
        // every refresh.
        m_permissions.clear();
        if (m_enabled)
        {
            m_permissions.put(MANAGE_ID, m_context.getConfiguration(MANAGE_ID, true));
            m_permissions.put(CONFIGURE_ID, m_context.getConfiguration(CONFIGURE_ID, true));
        }
        // Trace bit 0x10 logs the resulting state at level 7.
        if ((m_traceMask & 0x10) > 0)
            m_context.logMessage("Permissions checking " + (m_enabled ? "enabled (" + m_authDomain + ")" : "disabled"), 7);
    }

    public boolean isPermissionsCheckingEnabled()
    {
        return m_enabled;
    }

    public void handleElementChange(IElementChange change)
    {
        String name = change.getElement().getIdentity().getName();
        // A change to either permissions element reloads the cache, so isAllowed sees current
        // entries.
        if (name.equals(DOMAIN_ID) || name.equals(MANAGE_ID) || name.equals(CONFIGURE_ID))
            refresh();
    }

    public void setTraceMask(int traceMask)
    {
        m_traceMask = traceMask;
    }

    /** 1 for a user of the authentication domain, 2 for one of its groups, else 0. */
    public short getPrincipalType(String principal)
    {
        if (!m_enabled)
            return 0;
        try
        {
            // The users and groups directories sit beside the authentication domain element, under
            // its parent.
            String dir = new EntityName(m_authDomain).getParent();
            // Users are searched first, so a name found in both directories counts as a user.
            if (find(dir + "/_MFUsers", "USER_NAME", principal))
                return 1;
            if (find(dir + "/_MFGroups", "GROUP_NAME", principal))
                return 2;
        }
        catch (Exception e)
        {
            m_context.logMessage("Failed to look up the principal " + principal, e, 2);
        }
        return 0;
    }

    private boolean find(String dir, String attribute, String value)
    {
        IElement[] elements = m_context.getConfigurations(dir, false);
        // A directory that yields null finds nothing.
        for (int i = 0; elements != null && i < elements.length; i++)
            if (value.equals(elements[i].getAttributes().getAttribute(attribute)))
                return true;
        return false;
    }

    public void configurePermissionCheck(IFrameworkComponentContext context, String path, boolean isLogical, int permission)
    {
        if (!isAllowed(CONFIGURE_ID, path, permission))
            throw new ConfigurePermissionDeniedException("User " + TaskScheduler.getCurrentUserID() + " has no configure permission "
                + permission + " on " + path, path, permission);
    }

    public void managePermissionCheck(ObjectName target, String operationName, MBeanInfo info)
    {
        if (target == null)
            return;
        // The manage permissions are kept per component (domain.container:ID=component as a path).
        String path = '/' + target.getDomain().replace('.', '/') + (target.getKeyProperty("ID") == null ? "" : '/' + target.getKeyProperty("ID"));
        // Getters (get*, is*) need permission 1 and any other operation needs 4. Their deny bits
        // are 2 and 8.
        int permission = operationName.startsWith("get") || operationName.startsWith("is") ? 1 : 4;
        if (!isAllowed(MANAGE_ID, path, permission))
            throw new ManagementPermissionDeniedException("User " + TaskScheduler.getCurrentUserID() + " may not run " + operationName
                + " on " + target);
    }

    private synchronized boolean isAllowed(String permissionsID, String path, int permission)
    {
        String user = TaskScheduler.getCurrentUserID();
        // With checking off, no user, or the container's own user, the action is allowed without a
        // lookup.
        if (!m_enabled || user == null || user.equals(INTERNAL_USER))
            return true;
        IElement element = (IElement)m_permissions.get(permissionsID);
        // With no permissions element loaded there are no restrictions.
        if (element == null)
            return true;
        IAttributeSet all = element.getAttributes();
        // Walks from the path up to /. The first path whose entry for the user sets the deny or
        // the allow bit decides, and entries setting neither are passed over.
        for (String p = path; p != null; p = parent(p))
        {
            IAttributeSet pathPermissions = (IAttributeSet)all.getAttribute(p.replaceAll("/", "_0x2F_").replaceAll(" ", "_0x20_"));
            IAttributeSet entry = pathPermissions == null ? null : (IAttributeSet)pathPermissions.getAttribute(user);
            if (entry == null)
                continue;
            String value = (String)entry.getAttribute("VALUE");
            // Only the text after the first colon counts. e.g. VALUE "s:6" denies permission 1
            // (bit 2 set) and allows permission 4 (bit 8 clear, bit 4 set).
            int bits = Integer.parseInt(value.substring(value.indexOf(':') + 1));
            // Deny is tested before allow, so an entry setting both bits denies.
            if ((bits & (permission << 1)) != 0)
                return false;
            if ((bits & permission) != 0)
                return true;
        }
        // When no path up to / decides, the action is allowed.
        return true;
    }

    private static String parent(String path)
    {
        // / and the empty path end the walk.
        if (path.equals("/") || path.length() == 0)
            return null;
        int slash = path.lastIndexOf('/');
        // e.g. /a/b gives /a, then /, then null.
        return slash <= 0 ? "/" : path.substring(0, slash);
    }
}

package com.bradetec.mf.common.security;

/**
 * The caller lacks the configure permission on a path.
 */
public class ConfigurePermissionDeniedException extends ManagementPermissionDeniedException
{
    private static final long serialVersionUID = 1L;

    private final String m_path;
    private final int m_permission;

    /**
     * @param path the path the permission was checked on (may be null)
     * @param permission the permission bit that was refused
     */
    public ConfigurePermissionDeniedException(String message, String path, int permission)
    {
        super(message);
        m_path = path;
        m_permission = permission;
    }

    public String getPath()
    {
        return m_path;
    }

    public int getPermission()
    {
        return m_permission;
    }
}

package com.bradetec.mf.common.security;

/**
 * The caller lacks the configure permission on a path.
 */
public class ConfigurePermissionDeniedException extends ManagementPermissionDeniedException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param path the path the permission was checked on (may be null)
     * @param permission the permission bit that was refused
     */
    public ConfigurePermissionDeniedException(String message, String path, int permission)
    {
        // Path and permission are added only when a path is given, for example "Denied (/a/b,
        // permission 4)".
        super(path == null ? message : message + " (" + path + ", permission " + permission + ")");
    }
}

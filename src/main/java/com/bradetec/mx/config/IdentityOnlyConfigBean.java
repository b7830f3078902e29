package com.bradetec.mx.config;

/**
 * A referenced bean that the caller may not read: only its name and type are known, and every
 * other operation is refused. Such beans stand in for references when the system property
 * com.bradetec.mx.config.IdentityOnlyConfigBean.disabled is not "true".
 */
public abstract class IdentityOnlyConfigBean implements IConfigBean
{
    public static final String DISABLED_PROPERTY = "com.bradetec.mx.config.IdentityOnlyConfigBean.disabled";

    /** The bean shown for a reference whose identity itself may not be read, once one was met. */
    public static IConfigBean unIndentifiable = null;

    public static boolean isEnabled()
    {
        // Boolean.getBoolean is true only for the value "true", in any case. An unset property, or
        // a value such as "yes", leaves these beans enabled.
        return !Boolean.getBoolean(DISABLED_PROPERTY);
    }

    /**
     * Redeclared abstract so that every subclass supplies its own copy.
     */
    public abstract Object clone();
}

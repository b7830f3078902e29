package com.bradetec.ma.mgmtapi.config;

/**
 * A management object over one whole configuration (a config bean of the directory).
 */
public interface IMgmtBeanBase extends IMgmtBase
{
    public void loadBean(String name) throws MgmtException;

    public void loadBean(String name, String beanClassName) throws MgmtException;

    public void createBean(String name, String clazz, String version, String productVersion) throws MgmtException;

    public String getConfigBeanNameTail();

    public String getConfigBeanNamePrefix();

    public boolean isNewBean();

    /**
     * Only the new name is given here, so everything else of the clone is left to the
     * implementation.
     */
    public IMgmtBeanBase clone(String newName) throws MgmtException;

    public void setAnnotation(String annotation);

    public String getAnnotation();
}

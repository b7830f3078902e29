package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerCollectionBean;

/**
 * A ContainerCollectionBean configuration and the structures inside it.
 */
public interface IContainerCollectionBean extends IAbstractContainerCollectionBean
{
    /**
     * Adds no members. All accessors come from the generated IAbstractContainersSet.
     */
    public interface IContainersSet extends IAbstractContainerCollectionBean.IAbstractContainersSet
    {
    }

    /**
     * The same holds for containers: members come from IAbstractContainer.
     */
    public interface IContainer extends IAbstractContainerCollectionBean.IAbstractContainer
    {
    }

}

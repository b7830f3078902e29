package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerCollectionBean;

/**
 * The ContainerCollectionBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractContainerCollectionBean create.
 */
public class ContainerCollectionBean extends AbstractContainerCollectionBean implements IContainerCollectionBean
{
    /**
     * Only forwards the factory. All accessors are inherited from AbstractContainerCollectionBean.
     */
    public ContainerCollectionBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * ContainersSet and Container resolve their base class and interface through this bean's
     * generated base or interface, not through imports.
     */
    public static class ContainersSet extends AbstractContainersSet implements IContainersSet
    {
        public ContainersSet(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

    /**
     * Static, so it needs no enclosing bean instance. A MgmtException from the base constructor
     * propagates unchanged.
     */
    public static class Container extends AbstractContainer implements IContainer
    {
        public Container(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

}

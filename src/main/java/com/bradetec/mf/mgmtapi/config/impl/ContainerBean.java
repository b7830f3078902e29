package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerBean;

/**
 * The ContainerBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractContainerBean create.
 */
public class ContainerBean extends AbstractContainerBean implements IContainerBean
{
    /**
     * Only forwards the factory. Every accessor for the structures below is inherited from
     * AbstractContainerBean.
     */
    public ContainerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * All nested classes here follow one rule. Each is static and passes its three arguments
     * unchanged to the base constructor. A MgmtException from that constructor reaches the caller.
     */
    public static class MonitoringType extends AbstractMonitoringType implements IMonitoringType
    {
        public MonitoringType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class CacheType extends AbstractCacheType implements ICacheType
    {
        public CacheType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ComponentsType extends AbstractComponentsType implements IComponentsType
    {
        public ComponentsType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * Distinct from the MetricsCollectionType classes in other beans. The unimported base and
     * interface names resolve through this bean's own generated base or interface.
     */
    public static class MetricsCollectionType extends AbstractMetricsCollectionType implements IMetricsCollectionType
    {
        public MetricsCollectionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class SystemPropertiesType extends AbstractSystemPropertiesType implements ISystemPropertiesType
    {
        public SystemPropertiesType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class EnabledMetricsType extends AbstractEnabledMetricsType implements IEnabledMetricsType
    {
        public EnabledMetricsType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * ExtensionsType and ExtensionType differ only by the plural but are separate classes with
     * separate inherited bases.
     */
    public static class ExtensionsType extends AbstractExtensionsType implements IExtensionsType
    {
        public ExtensionsType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class CentralConnectionType extends AbstractCentralConnectionType implements ICentralConnectionType
    {
        public CentralConnectionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class FaultToleranceType extends AbstractFaultToleranceType implements IFaultToleranceType
    {
        public FaultToleranceType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ConnectionType extends AbstractConnectionType implements IConnectionType
    {
        public ConnectionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class StartupParams extends AbstractStartupParams implements IStartupParams
    {
        public StartupParams(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * EnabledAlertsType and EnabledAlertParams are separate classes, like EnabledMetricsType. Each
     * binds to its own base class and interface.
     */
    public static class EnabledAlertsType extends AbstractEnabledAlertsType implements IEnabledAlertsType
    {
        public EnabledAlertsType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class EnabledAlertParams extends AbstractEnabledAlertParams implements IEnabledAlertParams
    {
        public EnabledAlertParams(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ExtensionType extends AbstractExtensionType implements IExtensionType
    {
        public ExtensionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * LibrariesType, LibraryParams, DeploymentParametersSet and DeploymentParameterType are four
     * separate types. Swapping one for another changes which inherited base class is extended.
     */
    public static class LibrariesType extends AbstractLibrariesType implements ILibrariesType
    {
        public LibrariesType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class DeploymentParametersSet extends AbstractDeploymentParametersSet implements IDeploymentParametersSet
    {
        public DeploymentParametersSet(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class LibraryParams extends AbstractLibraryParams implements ILibraryParams
    {
        public LibraryParams(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class DeploymentParameterType extends AbstractDeploymentParameterType implements IDeploymentParameterType
    {
        public DeploymentParameterType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

}

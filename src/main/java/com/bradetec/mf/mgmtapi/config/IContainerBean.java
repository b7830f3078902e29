package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;

/**
 * A ContainerBean configuration and the structures inside it.
 */
public interface IContainerBean extends IAbstractContainerBean
{
    /**
     * Each nested interface only re-exports its generated counterpart under the name outside the
     * gen package, adding no members of its own. The structure and accessors all come from the
     * generated interfaces.
     */
    public interface IMonitoringType extends IAbstractContainerBean.IAbstractMonitoringType
    {
    }

    public interface ICacheType extends IAbstractContainerBean.IAbstractCacheType
    {
    }

    public interface IComponentsType extends IAbstractContainerBean.IAbstractComponentsType
    {
    }

    public interface IMetricsCollectionType extends IAbstractContainerBean.IAbstractMetricsCollectionType
    {
    }

    public interface ISystemPropertiesType extends IAbstractContainerBean.IAbstractSystemPropertiesType
    {
    }

    public interface IEnabledMetricsType extends IAbstractContainerBean.IAbstractEnabledMetricsType
    {
    }

    public interface IExtensionsType extends IAbstractContainerBean.IAbstractExtensionsType
    {
    }

    public interface ICentralConnectionType extends IAbstractContainerBean.IAbstractCentralConnectionType
    {
    }

    public interface IFaultToleranceType extends IAbstractContainerBean.IAbstractFaultToleranceType
    {
    }

    /**
     * Besides its generated base, this also extends ICentralConnectionType. A connection setting
     * can therefore be passed wherever a central connection setting is expected.
     */
    public interface IConnectionType extends IAbstractContainerBean.IAbstractConnectionType, ICentralConnectionType
    {
    }

    public interface IStartupParams extends IAbstractContainerBean.IAbstractStartupParams
    {
    }

    public interface IEnabledAlertsType extends IAbstractContainerBean.IAbstractEnabledAlertsType
    {
    }

    public interface IEnabledAlertParams extends IAbstractContainerBean.IAbstractEnabledAlertParams
    {
    }

    public interface IExtensionType extends IAbstractContainerBean.IAbstractExtensionType
    {
    }

    public interface ILibrariesType extends IAbstractContainerBean.IAbstractLibrariesType
    {
    }

    public interface IDeploymentParametersSet extends IAbstractContainerBean.IAbstractDeploymentParametersSet
    {
    }

    public interface ILibraryParams extends IAbstractContainerBean.IAbstractLibraryParams
    {
    }

    public interface IDeploymentParameterType extends IAbstractContainerBean.IAbstractDeploymentParameterType
    {
    }

}

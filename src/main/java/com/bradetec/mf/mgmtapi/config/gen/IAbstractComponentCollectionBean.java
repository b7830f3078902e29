package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;

/**
 * Accessors of the ComponentCollectionBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractComponentCollectionBean.
 */
public interface IAbstractComponentCollectionBean extends IMgmtBeanBase
{
    /**
     * Forward notifications, notification monitors and monitor metrics each have a setter and a
     * create method. The create method returns an instance of the nested type that the setter
     * accepts, so a whole new list or map can be built and assigned.
     */
    IComponentCollectionBean.INotifListType getForwardNotifications( ) throws MgmtException;

    void setForwardNotifications( IComponentCollectionBean.INotifListType value ) throws MgmtException;

    IComponentCollectionBean.INotifListType createForwardNotifications( ) throws MgmtException;

    IMgmtAttributeMetaData getForwardNotificationsMetaData( ) throws MgmtException;

    /**
     * Components has no setter or create method, so its entries can be changed only through the
     * methods of IAbstractComponentsSet.
     */
    IComponentCollectionBean.IComponentsSet getComponents( ) throws MgmtException;

    IMgmtAttributeMetaData getComponentsMetaData( ) throws MgmtException;

    /**
     * The refresh interval is a plain int with no defValue overload, unlike the threshold getters
     * of IAbstractMonitorType.
     */
    int getMetricsRefreshIntervalSeconds( ) throws MgmtException;

    void setMetricsRefreshIntervalSeconds( int value ) throws MgmtException;

    IMgmtAttributeMetaData getMetricsRefreshIntervalSecondsMetaData( ) throws MgmtException;

    IComponentCollectionBean.IMonitorsSet getNotificationMonitors( ) throws MgmtException;

    void setNotificationMonitors( IComponentCollectionBean.IMonitorsSet value ) throws MgmtException;

    IComponentCollectionBean.IMonitorsSet createNotificationMonitors( ) throws MgmtException;

    IMgmtAttributeMetaData getNotificationMonitorsMetaData( ) throws MgmtException;

    IComponentCollectionBean.IMetricListType getMonitorMetrics( ) throws MgmtException;

    void setMonitorMetrics( IComponentCollectionBean.IMetricListType value ) throws MgmtException;

    IComponentCollectionBean.IMetricListType createMonitorMetrics( ) throws MgmtException;

    IMgmtAttributeMetaData getMonitorMetricsMetaData( ) throws MgmtException;

    /**
     * This type has the same methods as IAbstractMetricListType and IAbstractNotifList. Items are
     * addressed by int index, and insertListItem takes the position before the value.
     */
    public interface IAbstractNotifListType extends IMgmtListBase
    {
        String getListItem( int index ) throws MgmtException;

        void addListItem( String value ) throws MgmtException;

        void insertListItem( int index, String value ) throws MgmtException;

        void deleteListItem( int index ) throws MgmtException;

        IMgmtAttributeMetaData getListItemMetaData() throws MgmtException;

    }

    public interface IAbstractComponentsSet extends IMgmtMapBase
    {
        IComponentCollectionBean.IComponent getEntry( String name ) throws MgmtException;

        IComponentCollectionBean.IComponent createEntry() throws MgmtException;

        void addEntry( String name, IComponentCollectionBean.IComponent entry ) throws MgmtException;

        void deleteEntry( String name ) throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

    public interface IAbstractMonitorsSet extends IMgmtMapBase
    {
        /**
         * This map uses getMonitor, createMonitor, addMonitor and deleteMonitor instead of the
         * Entry names the other maps use, so code written against one cannot call the other by the
         * same names.
         */
        IComponentCollectionBean.IMonitorType getMonitor( String name ) throws MgmtException;

        IComponentCollectionBean.IMonitorType createMonitor() throws MgmtException;

        void addMonitor( String name, IComponentCollectionBean.IMonitorType entry ) throws MgmtException;

        void deleteMonitor( String name ) throws MgmtException;

        IMgmtAttributeMetaData getMonitorMetaData() throws MgmtException;

    }

    public interface IAbstractMetricListType extends IMgmtListBase
    {
        String getListItem( int index ) throws MgmtException;

        void addListItem( String value ) throws MgmtException;

        void insertListItem( int index, String value ) throws MgmtException;

        void deleteListItem( int index ) throws MgmtException;

        IMgmtAttributeMetaData getListItemMetaData() throws MgmtException;

    }

    public interface IAbstractComponent extends IMgmtSubBeanBase
    {
        String getComponentRuntimeId( ) throws MgmtException;

        void setComponentRuntimeId( String value ) throws MgmtException;

        IMgmtAttributeMetaData getComponentRuntimeIdMetaData() throws MgmtException;

        /**
         * The reference is typed only as IMgmtBeanBase, so the signature accepts any bean, not one
         * particular configuration type.
         */
        IMgmtBeanBase getConfigRef() throws MgmtException;

        void setConfigRef( IMgmtBeanBase ref ) throws MgmtException;

        IMgmtAttributeMetaData getConfigRefMetaData() throws MgmtException;

    }

    public interface IAbstractMonitorType extends IMgmtSubBeanBase
    {
        int getIntervalSeconds( ) throws MgmtException;

        void setIntervalSeconds( int value ) throws MgmtException;

        IMgmtAttributeMetaData getIntervalSecondsMetaData() throws MgmtException;

        /**
         * Monitor notifications have no setter or create method, unlike forward notifications on
         * the enclosing bean, so the list is changed only through its own item methods.
         */
        IComponentCollectionBean.INotifList getMonitorNotifications( ) throws MgmtException;

        IMgmtAttributeMetaData getMonitorNotificationsMetaData() throws MgmtException;

        int getLowThreshold( ) throws MgmtException;

        /**
         * Only the two thresholds in this type have defValue overloads; interval seconds has just
         * the plain getter.
         */
        int getLowThreshold(int defValue) throws MgmtException;

        void setLowThreshold( int value ) throws MgmtException;

        IMgmtAttributeMetaData getLowThresholdMetaData() throws MgmtException;

        int getHighThreshold( ) throws MgmtException;

        int getHighThreshold(int defValue) throws MgmtException;

        void setHighThreshold( int value ) throws MgmtException;

        IMgmtAttributeMetaData getHighThresholdMetaData() throws MgmtException;

    }

    public interface IAbstractNotifList extends IMgmtListBase
    {
        String getListItem( int index ) throws MgmtException;

        void addListItem( String value ) throws MgmtException;

        void insertListItem( int index, String value ) throws MgmtException;

        void deleteListItem( int index ) throws MgmtException;

        IMgmtAttributeMetaData getListItemMetaData() throws MgmtException;

    }

}

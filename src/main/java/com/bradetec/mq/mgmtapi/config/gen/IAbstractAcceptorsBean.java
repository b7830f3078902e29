package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;

/**
 * Accessors of the AcceptorsBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorsBean.
 */
public interface IAbstractAcceptorsBean extends IMgmtBeanBase
{
    /**
     * The acceptors map, the default-acceptor choice and the HTTP parameters are reached only
     * through getters. This interface declares no setter or create method for them, so changes go
     * through the objects the getters return.
     */
    IAcceptorsBean.IAcceptorMapType getAcceptors () throws MgmtException;

    IMgmtAttributeMetaData getAcceptorsMetaData () throws MgmtException;

    IAcceptorsBean.IDefaultAcceptorsType getDefaultAcceptors () throws MgmtException;

    IMgmtAttributeMetaData getDefaultAcceptorsMetaData () throws MgmtException;

    IAcceptorsBean.IHttpParametersType getHttpParameters () throws MgmtException;

    IMgmtAttributeMetaData getHttpParametersMetaData () throws MgmtException;

    /**
     * A map of acceptors keyed by String. Its items are typed only as IMgmtBeanBase. Unlike a map
     * that declares createItem, this one offers no way to build an item, so callers must pass in a
     * bean they already have.
     */
    public interface IAbstractAcceptorMapType extends IMgmtMapBase
    {
        IMgmtBeanBase getItem(String key) throws MgmtException;

        /**
         * Entries are added and removed one key at a time. This interface sets no rule for a
         * repeated key on add or an absent key on delete.
         */
        void addItem(String key, IMgmtBeanBase bean) throws MgmtException;

        void deleteItem(String key) throws MgmtException;

        /**
         * One metadata object covers every entry, since no per-key variant is declared.
         */
        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    public interface IAbstractDefaultAcceptorsType extends IMgmtSubBeanBase
    {
        /**
         * The primary reference has only a plain getter. The interbroker reference also has a
         * getter overload taking an IMgmtBeanBase, which the primary one lacks.
         */
        IMgmtBeanBase getPrimaryAcceptorRef() throws MgmtException;

        void setPrimaryAcceptorRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryAcceptorRefMetaData() throws MgmtException;

        IMgmtBeanBase getInterbrokerAcceptorRef() throws MgmtException;

        IMgmtBeanBase getInterbrokerAcceptorRef(IMgmtBeanBase def) throws MgmtException;

        void setInterbrokerAcceptorRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getInterbrokerAcceptorRefMetaData() throws MgmtException;

    }

    public interface IAbstractHttpParametersType extends IMgmtSubBeanBase
    {
        /**
         * Thread counts are int and the three timeouts are long. Minimum and maximum thread counts
         * are separate attributes with separate setters, and nothing declared here ties one to the
         * other.
         */
        int getHttpMaxThreads() throws MgmtException;

        void setHttpMaxThreads(int value) throws MgmtException;

        IMgmtAttributeMetaData getHttpMaxThreadsMetaData() throws MgmtException;

        long getHttpClientReadTimeout() throws MgmtException;

        void setHttpClientReadTimeout(long value) throws MgmtException;

        IMgmtAttributeMetaData getHttpClientReadTimeoutMetaData() throws MgmtException;

        long getHttpClientIdleTimeout() throws MgmtException;

        void setHttpClientIdleTimeout(long value) throws MgmtException;

        IMgmtAttributeMetaData getHttpClientIdleTimeoutMetaData() throws MgmtException;

        long getHttpBrokerReadTimeout() throws MgmtException;

        void setHttpBrokerReadTimeout(long value) throws MgmtException;

        IMgmtAttributeMetaData getHttpBrokerReadTimeoutMetaData() throws MgmtException;

        int getHttpMinThreads() throws MgmtException;

        void setHttpMinThreads(int value) throws MgmtException;

        IMgmtAttributeMetaData getHttpMinThreadsMetaData() throws MgmtException;

    }

}

/*
 * Exposes an acceptors configuration bean as typed accessors over named attributes kept by
 * MgmtBeanBase. The three attributes are a map of acceptor beans, a group of default acceptor
 * references and a group of HTTP tuning values. Each top-level getter wraps one attribute key in a
 * new nested view bound to this bean as parent, and that view then reads and writes its own keyed
 * attributes through its base class. The abstract static nested classes supply the accessor
 * bodies, while the getters build AcceptorsBean's nested types. Each accessor pairs with a
 * MetaData method on the same literal key, so renaming a key means changing both.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorsBean;

/**
 * Implementing IAcceptorsConstants puts those constants in scope for subclasses, but the accessors
 * below still pass literal key strings.
 */
public abstract class AbstractAcceptorsBean extends com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase
implements IAcceptorsConstants, IAcceptorsBean
{
    /**
     * Constructor.
     * @param factory A factory creator.
     */
    public AbstractAcceptorsBean ( MgmtBeanFactory factory )
    {
        // The class has no fields, so the factory handed to MgmtBeanBase is the only state set up
        // here.
        super ( factory );
    }

    public IAcceptorMapType getAcceptors ()
        throws MgmtException
    {
        // A new wrapper is built on every call, with this bean as parent and false for isNew, so
        // two calls never return the same object; compare entries, not wrappers.
        return new AcceptorsBean.AcceptorMapType ( this, "ACCEPTORS", false );
    }

    public IMgmtAttributeMetaData getAcceptorsMetaData ()
        throws MgmtException
    {
        // Must use the same "ACCEPTORS" key as getAcceptors, or the metadata would describe a
        // different attribute.
        return getAttributeMetaData ( "ACCEPTORS" );
    }

    public IDefaultAcceptorsType getDefaultAcceptors ()
        throws MgmtException
    {
        // Like getAcceptors, this builds a fresh view on each call, here over the
        // "DEFAULT_ACCEPTORS" key.
        return new AcceptorsBean.DefaultAcceptorsType ( this, "DEFAULT_ACCEPTORS", false );
    }

    public IMgmtAttributeMetaData getDefaultAcceptorsMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "DEFAULT_ACCEPTORS" );
    }

    public IHttpParametersType getHttpParameters ()
        throws MgmtException
    {
        // Another fresh view per call, over "HTTP_PARAMETERS", whose typed values are read through
        // AbstractHttpParametersType.
        return new AcceptorsBean.HttpParametersType ( this, "HTTP_PARAMETERS", false );
    }

    public IMgmtAttributeMetaData getHttpParametersMetaData ()
        throws MgmtException
    {
        return getAttributeMetaData ( "HTTP_PARAMETERS" );
    }

    /**
     * Map-shaped view whose entries are beans stored under string keys; get, add and delete
     * forward straight to MgmtMapBase, so how duplicate keys, missing keys and null beans behave
     * is decided there.
     */
    static public class AbstractAcceptorMapType extends MgmtMapBase
    implements IAbstractAcceptorsBean.IAbstractAcceptorMapType
    {
        public AbstractAcceptorMapType(IMgmtBase parent, String key, boolean isNew)
            throws MgmtException
        {
            super(parent, key, isNew);
        }

        public IMgmtBeanBase getItem(String key)
        throws MgmtException
        {
            // The cast assumes every stored value is a bean; a value of another type raises
            // ClassCastException here rather than in the caller.
            return (IMgmtBeanBase)super.getAttribute(key);
        }

        public void addItem(String key, IMgmtBeanBase bean)
        throws MgmtException
        {
            super.add(key, bean);
        }

        public void deleteItem(String key)
        throws MgmtException
        {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getItemMetaData()
        throws MgmtException
        {
            // One metadata entry under the fixed key "item" describes every map entry, whatever
            // key is passed to getItem.
            return getAttributeMetaData("item");
        }
    }

    /**
     * Holds two references to other beans; only the interbroker reference has a getter that falls
     * back to a default.
     */
    static public class AbstractDefaultAcceptorsType extends MgmtSubBeanBase
    implements IAbstractAcceptorsBean.IAbstractDefaultAcceptorsType 
    {
        public AbstractDefaultAcceptorsType(IMgmtBase parent, String key, boolean isNew)
            throws MgmtException
        {
            super(parent, key, isNew);
        }

        public IMgmtBeanBase getPrimaryAcceptorRef() 
        throws MgmtException
        {
            // Has no fallback, so if the reference is absent the exception from
            // getReferenceAttribute reaches the caller.
            return getReferenceAttribute("PRIMARY_ACCEPTOR_REF");
        }

        public void setPrimaryAcceptorRef(IMgmtBeanBase value) 
        throws MgmtException
        {
            setReferenceAttribute("PRIMARY_ACCEPTOR_REF", value );
        }

        public IMgmtAttributeMetaData getPrimaryAcceptorRefMetaData() 
        throws MgmtException
        {
            return getAttributeMetaData("PRIMARY_ACCEPTOR_REF");
        }

        public IMgmtBeanBase getInterbrokerAcceptorRef() 
        throws MgmtException
        {
            return getReferenceAttribute("INTERBROKER_ACCEPTOR_REF");
        }

        public IMgmtBeanBase getInterbrokerAcceptorRef(IMgmtBeanBase def) 
        throws MgmtException
        {
            // Only AttributeNotFoundException is caught, so a missing reference yields def, which
            // may be null, while any other exception still propagates. Example: with
            // INTERBROKER_ACCEPTOR_REF unset, getInterbrokerAcceptorRef(x) returns x.
            try
            {
                return getReferenceAttribute("INTERBROKER_ACCEPTOR_REF");
            }
            catch(AttributeNotFoundException e)
            {
                return def;
            }
        }
        public void setInterbrokerAcceptorRef(IMgmtBeanBase value) 
        throws MgmtException
        {
            setReferenceAttribute("INTERBROKER_ACCEPTOR_REF", value );
        }

        public IMgmtAttributeMetaData getInterbrokerAcceptorRefMetaData() 
        throws MgmtException
        {
            return getAttributeMetaData("INTERBROKER_ACCEPTOR_REF");
        }
      
    }

    /**
     * Thread counts are int and timeouts are long; there are no range checks here, so negative
     * values pass unchanged to the base setters.
     */
    static public class AbstractHttpParametersType extends MgmtSubBeanBase
    implements IAbstractAcceptorsBean.IAbstractHttpParametersType 
    {
        public AbstractHttpParametersType(IMgmtBase parent, String key, boolean isNew)
            throws MgmtException
        {
            super(parent, key, isNew);
        }

        public int getHttpMaxThreads() 
        throws MgmtException
        {
            return getIntegerAttribute("HTTP_MAX_THREADS");
        }

        public void setHttpMaxThreads(int value) 
        throws MgmtException
        {
            setIntegerAttribute("HTTP_MAX_THREADS", value );
        }

        public IMgmtAttributeMetaData getHttpMaxThreadsMetaData() 
        throws MgmtException
        {
            return getAttributeMetaData("HTTP_MAX_THREADS");
        }

        public long getHttpClientReadTimeout() 
        throws MgmtException
        {
            // The three timeouts use the long helpers, while the thread counts use the int
            // helpers.
            return getLongAttribute("HTTP_CLIENT_READ_TIMEOUT");
        }

        public void setHttpClientReadTimeout(long value) 
        throws MgmtException
        {
            setLongAttribute("HTTP_CLIENT_READ_TIMEOUT", value );
        }

        public IMgmtAttributeMetaData getHttpClientReadTimeoutMetaData() 
        throws MgmtException
        {
            return getAttributeMetaData("HTTP_CLIENT_READ_TIMEOUT");
        }

        public long getHttpClientIdleTimeout() 
        throws MgmtException
        {
            return getLongAttribute("HTTP_CLIENT_IDLE_TIMEOUT");
        }

        public void setHttpClientIdleTimeout(long value) 
        throws MgmtException
        {
            setLongAttribute("HTTP_CLIENT_IDLE_TIMEOUT", value );
        }

        public IMgmtAttributeMetaData getHttpClientIdleTimeoutMetaData() 
        throws MgmtException
        {
            return getAttributeMetaData("HTTP_CLIENT_IDLE_TIMEOUT");
        }

        public long getHttpBrokerReadTimeout() 
        throws MgmtException
        {
            return getLongAttribute("HTTP_BROKER_READ_TIMEOUT");
        }

        public void setHttpBrokerReadTimeout(long value) 
        throws MgmtException
        {
            setLongAttribute("HTTP_BROKER_READ_TIMEOUT", value );
        }

        public IMgmtAttributeMetaData getHttpBrokerReadTimeoutMetaData() 
        throws MgmtException
        {
            return getAttributeMetaData("HTTP_BROKER_READ_TIMEOUT");
        }

        public int getHttpMinThreads() 
        throws MgmtException
        {
            // Stored separately from HTTP_MAX_THREADS; this class does not check how the two
            // relate.
            return getIntegerAttribute("HTTP_MIN_THREADS");
        }

        public void setHttpMinThreads(int value) 
        throws MgmtException
        {
            setIntegerAttribute("HTTP_MIN_THREADS", value );
        }

        public IMgmtAttributeMetaData getHttpMinThreadsMetaData() 
        throws MgmtException
        {
            return getAttributeMetaData("HTTP_MIN_THREADS");
        }
      
    }

}

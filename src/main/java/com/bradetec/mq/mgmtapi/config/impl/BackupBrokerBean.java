/*
 * Configuration bean for a backup broker, built on a generated base class whose nested sub-bean
 * types mostly just forward parent, name and new-bean flag to their generated bases. createBean
 * and loadBean both append "/_Default" to the view name before delegating, so both address the
 * same stored element. createBean also creates an acceptors bean under the bean's name prefix and
 * records it in the references sub-bean, which getAcceptorsBean later reads back. Deletion is
 * routed through the MQ bean factory, and cloning is always rejected.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.IBackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractBackupBrokerBean;

public class BackupBrokerBean extends AbstractBackupBrokerBean implements IBackupBrokerBean 
{
    /**
     * Static, so a single value is shared by every instance; it starts as "Embedded", and
     * DatabaseParametersType.setMqstoreDbConnect checks it on each call.
     */
    protected static String m_storeType = "Embedded";

    // Sub Bean Types
    public static class SslParametersType extends AbstractSslParametersType 
    implements ISslParametersType 
	{

    	public SslParametersType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

	public static class ReplicationParametersType extends AbstractReplicationParametersType 
	implements IReplicationParametersType
	{
	
		public ReplicationParametersType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
		{
			super(parent, name, isNew);
		};

	}

    public static class ClusteringType extends AbstractClusteringType 
    implements IClusteringType
    {

    	public ClusteringType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

    public static class BrokerReferencesType extends AbstractBrokerReferencesType 
    implements IBrokerReferencesType
    {

    	public BrokerReferencesType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

    public static class TunnelingParametersType extends AbstractTunnelingParametersType 
	implements ITunnelingParametersType
	{

    	public TunnelingParametersType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

    public static class RecoveryLogType extends AbstractRecoveryLogType 
	implements IRecoveryLogType
	{

    	public RecoveryLogType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

    public static class DebugParametersType extends AbstractDebugParametersType 
	implements IDebugParametersType
	{

    	public DebugParametersType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    }

    public static class DatabaseParametersType extends AbstractDatabaseParametersType 
	implements IDatabaseParametersType
	{

    	public DatabaseParametersType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
    	{
    		super(parent, name, isNew);
    	};

    	/**
    	 * The base setter runs for any store type other than "External"; with "External" the call
    	 * throws instead. With the initial "Embedded" value, the name is passed through.
    	 */
    	@Override
    	public void setMqstoreDbConnect(String name) throws MgmtException{
    		if(!m_storeType.equals("External"))
    			super.setMqstoreDbConnect(name);
    		else
    			throw new MgmtException("Default store is " +
    					"JDBC store type. Attribute can't be set.");
    	}

    }
	

	public BackupBrokerBean(MgmtBeanFactory mbFactory) {
		super(mbFactory);
	}
	
    public void createBean(String viewName, String mibName, String mibVersion,
            String protocolVersion) throws MgmtException 
    {
    	// The stored element name gets a "/_Default" suffix, e.g. view "/Brokers/B1" becomes
    	// "/Brokers/B1/_Default"; loadBean applies the same suffix.
    	super.createBean(viewName + "/" + "_Default", 
    			mibName, mibVersion, protocolVersion);
    	
        // create any default folders
        createFolderElement();
        
        // create any default sub beans
        IBackupBrokerBean.IBrokerReferencesType referenceBean = getConfigElementReferences();
    	// Read after super.createBean has run; the acceptors bean is named prefix +
    	// "/Acceptors/_Default".
    	String prefix = getConfigBeanNamePrefix();
	    String name = prefix + "/Acceptors/" + "_Default";		    
	    AcceptorsBean bean = new AcceptorsBean(getMgmtBeanFactory());
	    // The acceptors bean is created with fixed MIB name and version strings, then stored as
	    // the acceptor reference, which is where getAcceptorsBean finds it.
	    bean.createBean(name, "MQ_ACCEPTORS", "105", "8.5");
	    referenceBean.setAcceptorConfigElementRef(bean);        
    }
    
	/**
	 * Only delegates; unlike ClusterBean.saveBean, no extra validation runs before saving.
	 */
	protected void saveBean() throws java.lang.Exception {
		super.saveBean();
	}
	
	/**
	 * Deletion is handed to the MQ factory instead of the base deleteBean, so the factory must be
	 * an MQMgmtBeanFactory or the cast throws.
	 */
	protected void deleteBean() throws java.lang.Exception {
		((MQMgmtBeanFactory)getMgmtBeanFactory()).deleteBackupBrokerBean(this);
	}
	
    public void loadBean(String viewName, String mibName) throws MgmtException {        
    	super.loadBean(viewName + "/" + "_Default", 
    			mibName);
    }

    /**
     * Reads the acceptor reference recorded by createBean; a reference of another type fails the
     * cast with ClassCastException.
     */
    public IAcceptorsBean getAcceptorsBean() throws MgmtException
    {
        BackupBrokerBean.IBrokerReferencesType aBean = 
                getConfigElementReferences();
        return (IAcceptorsBean)aBean.getAcceptorConfigElementRef();
    }
    
	/**
	 * Returns the primary broker reference cast to IBrokerBean; nothing in this class sets it.
	 */
	public IBrokerBean getPrimaryBrokerBean() throws MgmtException
    {
	    BackupBrokerBean.IBrokerReferencesType aBean = 
	            getConfigElementReferences();
	    return (IBrokerBean)aBean.getPrimaryConfigElementRef();
    }
    
    /**
     * Always throws, whatever the view name.
     */
    public IMgmtBeanBase clone (String viewName) throws MgmtException
    {
        throw new MgmtException ("Illegal operation");
    }

}

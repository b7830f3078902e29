package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationAclBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.IAuthorizationQopBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAuthorizationPolicyBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * AuthorizationPolicyBean - Configuration bean for a Policy.
 */
public class AuthorizationPolicyBean extends AbstractAuthorizationPolicyBean implements IAuthorizationPolicyBean {

    /**
     * Folder names beside the policy descriptor that hold the ACL and QoP beans.
     */
    private static final String ACL_DIR = "_MQACLs";
    private static final String QOP_DIR = "_MQQoPs";

    /**
     * Columns: ACL type, principal, principal type, resource type, resource name, permission. Each
     * row is saved while the policy is still new, so every resource name must pass
     * AuthorizationAclBean.isSystem ("$...", "SonicMQ.mf...", or exactly "#"), or the save throws.
     */
    private static final String[][] mandatoryACLs = {
        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "#", "GRANT"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "#", "GRANT"},
        {"SEND_ACL", "PUBLIC", "group", "queue", "#", "GRANT"},
        {"RECEIVE_ACL", "PUBLIC", "group", "queue", "#", "GRANT"},
        // guaranteed ACL to allow all topics
        {AuthorizationAclBean.GUARANTEED_ACL, "PUBLIC", "group", "topic", "#", "GRANT"},

        // topic DENY system ACLs for PUBLIC
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS.reply", "DENY"},

        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.admin", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.admin", "DENY"},
        {AuthorizationAclBean.GUARANTEED_ACL, "PUBLIC", "group", "topic", "$ISYS.admin", "DENY"},

        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY"},
        {AuthorizationAclBean.GUARANTEED_ACL, "PUBLIC", "group", "topic", "$ISYS.USERS", "DENY"},

        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.IB", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.IB", "DENY"},
        {AuthorizationAclBean.GUARANTEED_ACL, "PUBLIC", "group", "topic", "$ISYS.IB", "DENY"},

        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY"},
        {AuthorizationAclBean.GUARANTEED_ACL, "PUBLIC", "group", "topic", "$ISYS.secdb", "DENY"},

        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf", "DENY"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf", "DENY"},

        // grant PUBLIC access to the SonicMQ.mf reader and JNDI client topics
        {"PUBLISH_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf.READER.#", "GRANT"},
        {"SUBSCRIBE_ACL", "PUBLIC", "group", "topic", "SonicMQ.mf.JNDICLIENT.#", "GRANT"},

        // topic system ACLs for local Administrators
        {"PUBLISH_ACL", "Administrators", "group", "topic", "SonicMQ.mf", "GRANT"},
        {"SUBSCRIBE_ACL", "Administrators", "group", "topic", "SonicMQ.mf", "GRANT"},

        {"PUBLISH_ACL", "Administrators", "group", "topic", "$ISYS.admin", "GRANT"},
        {"SUBSCRIBE_ACL", "Administrators", "group", "topic", "$ISYS.admin", "GRANT"},

        // topic system ACLs for brokers ($ISYS-BROKERS group)
        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$SYS", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$SYS", "GRANT"},

        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS", "GRANT"},

        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$QSYS", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$QSYS", "GRANT"},

        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.admin", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.admin", "GRANT"},

        {"PUBLISH_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.USERS", "GRANT"},
        {"SUBSCRIBE_ACL", "$ISYS-BROKERS", "group", "topic", "$ISYS.USERS", "GRANT"},
    };


	/**
	 * Columns: resource name, resource type, QoP. Names must start with "$", "SonicMQ.mf" or "#"
	 * to be saved while the policy is still new.
	 */
	private static final String[][]	mandatoryQoPs = {
										{"SonicMQ.mf", "topic", "privacy"},
										{"#", "topic", "none"},
										{"$ISYS.admin", "topic", "privacy"},
										{"$ISYS.USERS", "topic", "privacy"},
										{"$ISYS.IB", "topic", "privacy"},
										{"$ISYS.secdb", "topic", "privacy"},
										{"#", "queue", "none"},
									};


    public AuthorizationPolicyBean(MgmtBeanFactory factory) {
        super(factory);
    }
    
    /**
     * The policy itself is stored as a descriptor bean inside a folder named after the policy,
     * e.g. "/p/pol1" becomes "/p/pol1/_MQPolicyDescriptor" with policy name "pol1".
     */
    @Override
    public void createBean(String name, String type, String cfgVersion, String prdVersion) throws MgmtException {
        //Create the descriptor bean
        super.createBean(name + "/" + "_MQPolicyDescriptor", type, cfgVersion, prdVersion, false);
        int index = name.lastIndexOf('/');
        // When the name has no slash, lastIndexOf gives -1, so the increment makes the whole name
        // the policy name.
        index++;
        
        //Set the name
        setPolicyName(name.substring(index));
    }
    
    @Override
    public void loadBean(String name, String type) throws MgmtException {
        //Load the descriptor bean
        super.loadBean(name + "/" + "_MQPolicyDescriptor", type);
    }
    
    @Override
    protected void saveBean() throws Exception {
        //Save the descriptor bean
        super.saveBean();

        // Saving the descriptor does not clear the new flag here; the child saves depend on that
        // so their save takes the new-parent path.
        if (isNewBean()) {
            setFolderElementAttributes();

            //Create the mandatory ACLs
            IAuthenticationDomainBean authenDomain = (IAuthenticationDomainBean)getDefaultDomain();   
            for ( int i=0; i < mandatoryACLs.length; i++)
            {
                    //create acl bean and fill in attributes
                    IAuthorizationAclBean acl = createAclBean();
                    ((AuthorizationAclBean)acl).setAclType(mandatoryACLs[i][0], true);
                    acl.setPrincipalName(mandatoryACLs[i][1]);
                    acl.setPrincipalType(mandatoryACLs[i][2]);
                    acl.setResourceType(mandatoryACLs[i][3]);
                    acl.setResourceName(mandatoryACLs[i][4]);
                    acl.setPermission(mandatoryACLs[i][5]);
                    acl.setAuthenticationDomain(authenDomain);

                    getMgmtBeanFactory().saveBean(acl);
            }

            //Create the mandatory QoPs
            for ( int i=0; i < mandatoryQoPs.length; i++)
            {
                    //create qop bean and fill in attributes
                    IAuthorizationQopBean qop = createQopBean();
                    qop.setResourceName(mandatoryQoPs[i][0]);
                    qop.setResourceType(mandatoryQoPs[i][1]);
                    qop.setQop(mandatoryQoPs[i][2]);

                    getMgmtBeanFactory().saveBean(qop);
            }
        }
    }
    
    @Override
    protected void deleteBean() throws Exception {
        // The descriptor is removed first and then its enclosing folder, which holds the ACL and
        // QoP folders.
        getMgmtBeanFactory().getConfigServer().removeConfigElement(getConfigBean().getName());

        String path = getConfigBean().getName();
        path = path.substring(0, path.lastIndexOf("/"));
        getMgmtBeanFactory().getConfigServer().deleteFolder(path);
    }

	public IMgmtBeanBase clone(String name) throws MgmtException
	{
		throw new MgmtException("Illegal operation.");
	}

	/**
	 * Gets a list of {@link IAuthorizationAclBean} beans that reflect the ACLs defined for this policy. A modification to
	 * one of the contained bean objects does not directly affect the underlying scripted policy - save the modified
	 * bean for that.
	 * @return A list of {@link IAuthorizationAclBean} objects.
	 */
	public List getAclBeans() throws MgmtException
	{

        String beanName = getConfigBean().getName();
        int index = beanName.lastIndexOf('/');
        // ACLs sit in a sibling folder of the descriptor, e.g. "/p/pol1/_MQACLs".
        String aclName = beanName.substring(0,index+1) + ACL_DIR;
        
        List list = getMgmtBeanFactory().loadBeansInDirectory(aclName);
        ArrayList ret = new ArrayList(list.size());
        Iterator iter = list.iterator();
        while(iter.hasNext()){
            AuthorizationAclBean acl = (AuthorizationAclBean)iter.next();
            // Guaranteed ACLs are hidden from this list; getAllAclBeans includes them.
            if (!acl.getAclType().equals(AuthorizationAclBean.GUARANTEED_ACL)) {
                // Loaded beans have no parent, and saveBean needs one, so it is set here.
                acl.setParent(this);
                acl.setImmutability();
                ret.add(acl);
            }
        }
        return ret;
    }

    /**
     * Unlike getAclBeans, the parent is not set here, so these beans cannot be saved as returned.
     */
    protected List getAllAclBeans() throws MgmtException
    {
        //same as getAclBeans except the guaranteed ACLs are included
        String beanName = getConfigBean().getName();
        int index = beanName.lastIndexOf('/');
        String aclName = beanName.substring(0,index+1) + ACL_DIR;
        List list = getMgmtBeanFactory().loadBeansInDirectory(aclName);
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            AuthorizationAclBean acl = (AuthorizationAclBean)iterator.next();
            acl.setImmutability();
        }
        return list;
    }

	/**
	 * Gets an ACL rule with the specified resource name. A modification to the returned bean object does not directly
	 * affect the underlying scripted policy - save the modified bean for that.
	 * @param name The name of the resource.
	 * @return The AuthorizationAcl bean with the matching resource name.
	 * @throws MgmtException If no such ACL exists.
	 */
	public IAuthorizationAclBean getAclBean(String name) throws MgmtException
	{
		AuthorizationAclBean		acl		= null;
		Iterator	i = null;
		List		acls = getAclBeans();

		for (i = acls.iterator(); i.hasNext();)
		{
			acl = (AuthorizationAclBean)i.next();

			// Returns the first match in folder order; several ACLs can share a resource name with
			// different types or principals.
			if (acl.getResourceName().equals(name))
			{
				acl.setParent(this);
				acl.setImmutability();
				return acl;
			}
		}

		throw new MgmtException("ACL " + name + " doesn't exist.");
	}

	/**
	 * Gets a list of {@link IAuthorizationQopBean} beans that reflect the QoPs defined for this policy. A modification to
	 * one of the contained bean objects does not directly affect the underlying scripted policy - save the modified
	 * bean for that.
	 * @return A list of {@link IAuthorizationQopBean} objects.
	 */
	public List getQopBeans() throws MgmtException
	{

        String beanName = getConfigBean().getName();
        int index = beanName.lastIndexOf('/');
        String userName = beanName.substring(0,index+1) + QOP_DIR;

        return getMgmtBeanFactory().loadBeansInDirectory(userName);
    }

	/**
	 * Gets an QoP rule with the specified resource name. A modification to the returned bean object does not directly
	 * affect the underlying scripted policy - save the modified bean for that.
	 * @param name The name of the resource.
	 * @return The {@link IAuthorizationQopBean} bean with the matching resource name.
	 * @throws MgmtException If no such Qop exists.
	 */
	public IAuthorizationQopBean getQopBean(String name) throws MgmtException
	{
		IAuthorizationQopBean		qop		= null;
		Iterator	i = null;
		List		qops = getQopBeans();

		for ( i = qops.iterator(); i.hasNext(); )
		{
			qop = (IAuthorizationQopBean)i.next();

			if ( qop.getResourceName().equals(name))
			{
				return qop;
			}
		}

		throw new MgmtException("Qop " + name + " doesn't exist.");
	}


    /**
	 * Creates and initializes a new ACL bean. The bean must be explicitly saved to have an effect on the
	 * underlying scripted policy.
	 * @return The newly created ACL bean.
	 */
	public IAuthorizationAclBean createAclBean() throws MgmtException
	{
		AuthorizationAclBean	bean = null;
		
		bean = new AuthorizationAclBean(getMgmtBeanFactory());
		bean.setParent(this);
        String beanName = getConfigBean().getName();
        int index = beanName.lastIndexOf('/');
        String pattern = beanName.substring(0,index+1) + ACL_DIR;
        // Each ACL gets a unique bean name under the ACL folder, created without saving.
        bean.createBean(createUniqueName(pattern, false), "MQ_AUTHORIZATION_ACL", "105", "8.5", false);

        return bean;
	}

	/**
	 * Deletes an ACL bean from this policy immediately - even the unsaved modifications to the bean.
	 * @param bean The bean to delete.
	 */
	public void deleteAclBean(IAuthorizationAclBean bean) throws MgmtException
	{
		getMgmtBeanFactory().deleteBean(bean);
	}

    /**
	 * Creates and initializes a new QoP bean. The bean must be explicitly saved to have an affect on the underlying
	 * scripted policy.
	 * @return The newly created {@link IAuthorizationQopBean} bean.
	 */
	public IAuthorizationQopBean createQopBean() throws MgmtException
	{
		AuthorizationQopBean	bean = null;

		bean = new AuthorizationQopBean(getMgmtBeanFactory());
		bean.setParent(this);

		String beanName = getConfigBean().getName();
        int index = beanName.lastIndexOf('/');
        String pattern = beanName.substring(0,index+1) + QOP_DIR;
        // Same naming scheme as createAclBean, under the QoP folder.
        bean.createBean(createUniqueName(pattern, false), "MQ_AUTHORIZATION_QOP", "105", "8.5", false);

        return bean;
	}

	/**
	 * Deletes an QoP bean from this policy immediately - even the unsaved modifications to the bean.
	 * @param bean The {@link IAuthorizationQopBean} bean to delete.
	 * @throws MgmtException
	 */
	public void deleteQopBean(IAuthorizationQopBean bean) throws MgmtException
	{
		getMgmtBeanFactory().deleteBean(bean);
	}

    protected void setFolderElementAttributes() throws MgmtException
    {          
        try 
        {   
            String configBeanName = getConfigBean().getName();
            // The folder is the descriptor's parent; it is tagged with the descriptor's type and
            // versions.
            String path = configBeanName.substring(0, configBeanName.lastIndexOf("/"));            
            HashMap metaAttrs = new HashMap();
            metaAttrs.put( "TYPE", getProperty( "_TYPE") );
            metaAttrs.put( "CONFIG_VERSION", getProperty( "_C_VERSION") );
            metaAttrs.put( "PRODUCT_VERSION", getProperty( "_P_VERSION") );
            getMgmtBeanFactory().setFolderMetaAttributes(path, metaAttrs);    
        }
        catch (Throwable t)
        {                
            // Any failure, including an unchecked one, is rethrown as MgmtException with the cause
            // kept.
            throw new MgmtException("Failed to set folder element attributes- " + t.getMessage(), t);            
        }
    }

}

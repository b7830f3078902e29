/*
 * Mirrors authentication domains kept under the /authentication/domains directory and, for domains
 * marked external, copies their users and groups from a pluggable management SPI into per-domain
 * directories. At construction it reads each domain descriptor and loads the SPI class named by
 * it, then opens an AuthSource per external domain. Domains that need it get a full load, and then
 * background updates start. Each source either pushes changes through a registered EventListener
 * or is polled by a per-domain ServiceMaintainer. All directory writes go through DSUpdater, which
 * marks the calling thread as authorized so that the okTo* checks let it change directories and
 * refresh elements that other callers cannot.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.mx.util.ServiceMaintenance;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.mf.IManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

final class AuthenticationConfigManager implements ILogger, IDebuggingMasks
{
    
    /**
     * Base name of the per-domain element whose RECENT_REFRESH_TIME attribute records the last
     * successful sync; a value of 0 marks a domain that has never been fully loaded.
     */
    public static final String MF_REFRESH_ELEMENT = "_MFRefreshTime";
    
    //user name's restricted chars
    public static final char[] USER_RESTRICTED_CHARS = new char[]
    		{'*', '#', '$', '/', '\\' };
	//group's name restricted chars
    public static final char[] GROUP_RESTRICTED_CHARS = new char[]
        	{'*', '#', '$', '/', '\\', '.', '=',','};
    
    /**
     * Timeouts and periods. The refresh periods are compared against differences of
     * System.currentTimeMillis(), so they are milliseconds: 2400000 is 40 minutes, or 5 s in test
     * mode. The update frequency chosen here is the period given to each polling
     * ServiceMaintainer.
     */
    private static final long 
        INITIALIZE_DOMAIN_TIMEOUT = 30000L,
        ASYNC_UPDATE_TIMEOUT      = 60000L,
        UPDATE_FREQUENCY          = 600000L,
        TEST_UPDATE_FREQUENCY     = 5000L,
        REFRESH_FREQUENCY         = 2400000L,
        TEST_REFRESH_FREQUENCY    = 5000L;
    
    /**
     * Layout of one domain: <DOMAINS_DIRECTORY>/<id> holds _MFDomainDescriptor, _MFRefreshTime and
     * external/_MFUsers, external/_MFGroups.
     */
    static final String 
     DOMAINS_DIRECTORY        = "/authentication/domains",
    
     DOMAIN_DESCRIPTOR        = "_MFDomainDescriptor",
     DOMAIN_DESC_TYPE         = "MF_AUTHENTICATION_DOMAIN";
    
    private static final String
     EXTERNAL_USER_TYPE        = "MF_AUTHENTICATION_USER",
     EXTERNAL_GROUP_TYPE       = "MF_AUTHENTICATION_GROUP",
    
     REFRESH_TYPE              = "MF_REFRESH_TIME",
    
     SPI_DESC_TYPE             = "MF_MANAGEMENT_SPI",
     USER_GROUP_MEMBER_TYPE    = "user",
     MEMBER_TYPE               = "MEMBER_TYPE",
     MEMBER_NAME               = "MEMBER_NAME",
    
     DOMAIN_NAME_ATT           = "DOMAIN_NAME";
    
    static final String
     DOMAIN_MGMT_SPI_ATT       = "MGMT_SPI",
     DOMAIN_EXTERNAL_ATT       = "EXTERNAL";
    
    private static final String
     DOMAIN_CONNECTION_PARAM_ATT = "MGMT_SPI_CONNECTION_PARAMETERS",
    
     EXTERNAL_USER_NAME_ATT     = "USER_NAME",
     EXTERNAL_USER_PASSWORD_ATT = "PASSWORD",
     EXTERNAL_GROUP_NAME_ATT    = "GROUP_NAME",
     EXTERNAL_GROUP_MEMBERS_ATT = "GROUP_MEMBERS",
    
     SPI_SOURCE_TYPE_ATT       = "MGMT_SPI_NAME",
     SPI_CLASS_NAME_ATT        = "CLASS_NAME",
     SPI_CLASSPATH_ATT         = "CLASSPATH",
    
     REFRESH_TIME_ATT          = "RECENT_REFRESH_TIME";
    
    static final String 
     EXTERNAL_DIR              = "external",
     EXTERNAL_USERS_DIR        = EXTERNAL_DIR + "/_MFUsers",
     EXTERNAL_GROUPS_DIR       = EXTERNAL_DIR + "/_MFGroups";
    
    /**
     * Maps of domain ID (the full domain directory path) to DomainConfiguration, and of SPI
     * descriptor element name to MgmtSPIConfiguration; only domains that loaded successfully stay
     * in m_domains.
     */
    private DirectoryService m_ds;
    private DSUpdater m_dsUpdater;
    private HashMap m_domains;
    private HashMap m_spis;
    private ILogger m_logger;
    private IDirIdentity[] m_domainIDs;
    /**
     * Keys are the users and groups directory paths of external domains; okToModify and
     * okToDeleteDir refuse changes under them from threads that are not authorized.
     */
    private HashMap m_forbiddenDirs;
    private ServiceMaintainer m_DSManagedUpdateThread;
    /**
     * m_isStopped starts true and becomes false only in createAsyncUpdates, so
     * connection-parameter changes are ignored until async updates have started; m_isClosing, once
     * set by close(), makes them ignored for good.
     */
    private boolean m_isStopped = true, m_isClosing = false;
    private long m_updateFrequency, m_refreshFrequency;
    
    
    /**
     * The order matters: domains must be in m_domains before getNeedUpdateDomains can pick those
     * lacking a completed load, and initDomains drops failed domains before createAsyncUpdates
     * starts threads only for the survivors.
     */
    AuthenticationConfigManager(DirectoryService ds, ILogger logger, boolean testUpdate)
    throws DirectoryServiceException
    {
        m_ds = ds;
        m_dsUpdater = new DSUpdater();
        m_logger = logger;
        m_updateFrequency 
            = testUpdate 
            ? AuthenticationConfigManager.TEST_UPDATE_FREQUENCY
            : AuthenticationConfigManager.UPDATE_FREQUENCY;
        m_refreshFrequency 
            = testUpdate 
            ? AuthenticationConfigManager.TEST_REFRESH_FREQUENCY
            : AuthenticationConfigManager.REFRESH_FREQUENCY;
        
        getDomainsFromDS();
        ArrayList needInitDomains = getNeedUpdateDomains();
        initDomains(AuthenticationConfigManager.INITIALIZE_DOMAIN_TIMEOUT,needInitDomains);
        createAsyncUpdates(m_updateFrequency);
    }
    
    
    /** 
     * @see ILogger
     */
    public void logInformativeMessage(String message)
    {
        m_ds.logMessage(message);
    }
    
    /** 
     * @see ILogger
     */
    public void logDebugMessage(int mask, String message)
    {
        m_ds.logDebugMessage(mask, message);
    }
    
    
    /**
     * Reconnects an external domain with the parameters in a changed descriptor element. The
     * domain is looked up by the descriptor's parent directory, and updates stop and the old
     * source disconnects before the new AuthSource is built. If the connection fails, the domain
     * is dropped from m_domains. An event-driven domain is fully reloaded before its queued events
     * are released.
     */
    public synchronized void modifyDomainConnectionParameters(IElement domainDescriptorElement)
	{
        if (m_isClosing)
            return;
        
        EntityName elementName = null;
        
        try
        {
            elementName = new EntityName(domainDescriptorElement.getIdentity().getName());
        }
        catch(ConfigException e)
        {
            e.printStackTrace();
            return;
        }
        
        
        // The parent of the descriptor name is the domain directory, the same form as the IDs from
        // listDirectories that key m_domains.
        String domainID =     //  /authentication/domains/<id>/_MFDomainDescriptor
            			    //  0/1/2/3                   /4

        elementName.getParent();      
        DomainConfiguration domainConf = (DomainConfiguration)m_domains.get(domainID);
        
        if (domainConf == null)
             return;
        
        if (!domainConf.m_external)
            return;
        
        // Read-only state: async updates have been stopped (or never started), so nothing is
        // written to the directory.
        if (m_isStopped)
        {
            m_ds.logMessage("Ignores new connection parameters of domain \"" + domainConf.m_name +
                			"\", with configuration id \"" + domainConf.m_domainID +
                	        "\" since the Directory Service is in a read-only state.");
            return;
        }
        
        IAttributeSet descAttributes = domainDescriptorElement.getAttributes();
        
        IAttributeSet connectionAttributes = (IAttributeSet)descAttributes.
        									  getAttribute(DOMAIN_CONNECTION_PARAM_ATT);
        
        HashMap newConnectionParameters 
                              =  (connectionAttributes == null)
                      			?  null
                      			:  connectionAttributes.getAttributes();
        
        // Null parameters pass; any non-String value rejects the whole set and keeps the current
        // connection unchanged.
        if(validConnectionParameters(newConnectionParameters) == false)
        {
            m_ds.logMessage("The new connection parameters of domain \"" + domainConf.m_name +
                			"\", with configuration id \"" + domainConf.m_domainID +
                			"\" are not valid - the new parameters are ignored.");
            return;
        }
        
        // Stopping first ends a polling thread or puts the old listener into delay mode, so no
        // update runs against the source being replaced.
        stopAsyncUpdate(domainConf);
        close(domainConf);
        domainConf.m_connectionParameters = newConnectionParameters;
        // Builds a new AuthSource and a new EventListener with the existing management instance;
        // the new listener starts in delay mode, so pushed events queue until
        // startExternalAsyncUpdate below calls stopDelay.
        createAuthSource(domainConf, m_logger);
        
        if (domainConf.m_externalSource == null)
        {
            m_ds.logMessage("Failed to connect with new connection parameters of domain \"" + 
                			domainConf.m_name + "\", with configuration id \"" + domainConf.m_domainID + "\".");
            m_ds.logMessage("Domain \"" + domainConf.m_name +
                "\" is not being updated from the external source.");
            m_domains.remove(domainID);
        }
        else
        {
            if (domainConf.m_eventListener != null)
            {
                try
                {
                    // A timeout is tolerated and the domain is kept, while any other failure
                    // disconnects it and removes it from m_domains.
                    updateAll(domainConf,
                              AuthenticationConfigManager.ASYNC_UPDATE_TIMEOUT,
                              true);
                }
                
                catch(Exception e)
                {
                    if (!(e instanceof TimeoutException))
                    {

                        
                        m_ds.logMessage("Failed to update domain \"" + domainConf.m_name + "\": " + e.getMessage());
	                    m_ds.logMessage("Domain \"" + domainConf.m_name +
	                        		         "\" is not being updated from the external source.");
	                    close(domainConf);
	                    m_domains.remove(domainID);
                	}
            	}
            }
            
            // For an event-driven domain this releases the queued events; otherwise it creates a
            // fresh polling thread at the normal update frequency.
            startExternalAsyncUpdate(domainConf, m_updateFrequency);
        }
    }
    
    
    /**
     * Returns true as soon as any listed character occurs in src; a null name counts as containing
     * none.
     */
    private static boolean containsChar(String src, char [] chars)
    {
        if (src == null)
            return false;
        
        for (int i=0; i < chars.length; i++)
            if (src.indexOf(chars[i]) != -1)
                return true;
        
        return false;
        
    }
    
    
    /**
     * Two null maps are equal and one null map is not. Otherwise the sizes must match and every
     * key of newParams must map to an equal String in oldParams. For example {host=a} against
     * {host=a, port=1} fails on size, and {host=a} against {host=b} fails on the value. Values are
     * cast to String, so both maps are expected to hold only Strings.
     */
    private boolean equalConnectionParam(HashMap newParams, HashMap oldParams)
    {
        if ((newParams == null)&&(oldParams == null))
            return true;
        
        if (newParams == null)
            return false;
        
        if (oldParams == null)
            return false;
        
        if (newParams.size() != oldParams.size())
            return false;
        
        String newVal;
        String oldVal;
        Iterator iterator = newParams.keySet().iterator();
        
        while(iterator.hasNext())
        {
            String key = (String) iterator.next();
            newVal = (String)newParams.get(key);
            oldVal = (String)oldParams.get(key);
            
            // A key missing from oldParams makes the maps differ even when the sizes agree.
            if (oldVal == null)
                return false;
            
            if (newVal.equals(oldVal) == false)
                return false;
        }
        return true;
    }
    
    /**
     * Accepts a null table (no parameters) and otherwise requires every value to be a String, as
     * produced by the descriptor's connection attribute set.
     */
    private boolean validConnectionParameters(HashMap paramTable)
    {
        if (paramTable == null)
            return true;
        
        Iterator params = paramTable.values().iterator();
        
        while (params.hasNext())
            if ((params.next() instanceof String) == false)
                return false;
        
        return true;
    }
    
    
    /**
     * Full sync: users, then groups, each fetched within the timeout. Only when asked does it
     * stamp the refresh element with the current time, which records a completed load.
     */
    private void updateAll(DomainConfiguration domainConfig,long timeout, boolean updateRefreshElement)
    throws DirectoryServiceException, TimeoutException
    {
        updateExternalUsers(domainConfig,timeout);
        updateExternalGroups(domainConfig,timeout);
        
        if (updateRefreshElement)
            updateRefreshElement(domainConfig.m_domainID + "/" + MF_REFRESH_ELEMENT);
    }
    
    
    /**
     * Fetches the whole user list from the source; a null result is treated as no users.
     */
    private void updateExternalUsers(DomainConfiguration domainConfig,long timeout)
    throws TimeoutException
    {

        IPasswordUser [] users  = domainConfig.m_externalSource.getUsers(timeout);
        
        if (users == null)
            users = new IPasswordUser[0];
        
        String domainUsersDir = domainConfig.m_domainID + "/" + EXTERNAL_USERS_DIR;
        IDirElement [] userElements = externalUsersToElements(users,domainUsersDir,domainConfig.m_name);
        
        try
        {
            // Passing the users directory in the delete list is what distinguishes this full
            // import from appendExternalUsers, which passes null. Import failures are logged, not
            // thrown, but a conversion Error from externalUsersToElements is raised before this
            // try and propagates.
            m_dsUpdater.importFromList(userElements, new String [] {domainUsersDir});
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            m_ds.logMessage(t.toString());
        }
        
    }
    
    
    /**
     * Incremental form used for pushed user events: same conversion as the full update, but
     * nothing is named for deletion.
     */
    private void appendExternalUsers(IPasswordUser[] users ,DomainConfiguration domainConfig)
    {
        
        if (users == null)
            users = new IPasswordUser[0];
        
        String domainUsersDir = domainConfig.m_domainID + "/" + EXTERNAL_USERS_DIR;
        
        IDirElement [] userElements = externalUsersToElements(users,domainUsersDir, domainConfig.m_name);
        try
        {
            m_dsUpdater.importFromList(userElements, null);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            m_ds.logMessage(t.toString());
        }
        
    }
    
    
    /**
     * Group counterpart of updateExternalUsers: a null list means no groups, and the groups
     * directory goes in the delete list of the import.
     */
    private void updateExternalGroups(DomainConfiguration domainConfig, long timeout)
    throws TimeoutException
    {
        IGroup [] groups  = domainConfig.m_externalSource.getGroups(timeout);
        
        if (groups == null)
            groups = new IGroup[0];
        
        String domainGroupsDir = domainConfig.m_domainID + "/" + EXTERNAL_GROUPS_DIR;
        IDirElement[] groupElements = externalGroupsToElements(groups,domainGroupsDir,domainConfig.m_name);
        
        try
        {
            m_dsUpdater.importFromList(groupElements, new String [] {domainGroupsDir});
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            m_ds.logMessage(t.toString());
        }
        
    }
    
    /**
     * Incremental group import for pushed events; it passes a null delete list, as
     * appendExternalUsers does.
     */
    private void appendExternalGroups(IGroup[] groups, DomainConfiguration domainConfig)
    {
        
        if (groups == null)
            groups = new IGroup[0];
        
        String domainGroupsDir = domainConfig.m_domainID + "/" + EXTERNAL_GROUPS_DIR;
        IDirElement[] groupElements = externalGroupsToElements(groups,domainGroupsDir,domainConfig.m_name);
        
        try
        {
            m_dsUpdater.importFromList(groupElements,  null);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            m_ds.logMessage(t.toString());
        }
        
    }
    
    
    /**
     * Turns principal names into element paths under domainID/dirName and deletes them as an
     * authorized thread; failures are logged only.
     */
    private void deleteExternalPrincipals(String[] princNames,DomainConfiguration domainConfig, String dirName)
    {
        
        try
        {
            m_dsUpdater.deleteElements(externalPrincipalToElementNames(princNames,domainConfig.m_domainID + "/" + dirName));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            m_ds.logMessage(t.toString());
        }
    }
    
    /**
     * For example ["u1","u2"] under "<domain>/external/_MFUsers" gives
     * "<domain>/external/_MFUsers/u1" and ".../u2"; the result has the same length and order as
     * the input.
     */
    private String[] externalPrincipalToElementNames(String[] principalNames, String domainUsersDir)
    {
        
        String [] result = new String[principalNames.length];
        
        for (int i = 0; i< principalNames.length; i++)
        {
            result[i] = domainUsersDir + "/" + principalNames[i];
        }
        return result;
    }
    
    /**
     * Builds one group element per distinct, allowed group name, with a GROUP_MEMBERS set holding
     * one sub-set per member user, named by the user name, with MEMBER_NAME and MEMBER_TYPE
     * "user". Skipped groups are logged; an attribute failure aborts the whole conversion through
     * throwError.
     */
    private IDirElement[] externalGroupsToElements(IGroup[] groups,String domainGroupsDir,String domainName)
    {
        
        ArrayList groupsList = new ArrayList();
        HashMap duplicationDetection = new HashMap();
        
        for(int i=0;i<groups.length;i++)
        {
            IPasswordUser[] groupUsers = groups[i].getGroupUsers();
            
            if (groupUsers == null)
                groupUsers = new IPasswordUser[0];
            
            String groupName = groups[i].getName();
            // HashMap.put returns the previous value, so a non-null result means this name was
            // already seen. Only the first group with a given name is kept, and the duplicate test
            // runs before the restricted-character test.
            if (duplicationDetection.put(groupName,Boolean.TRUE) != null)
            {
                m_ds.logMessage("A duplicate group \"" + groupName + 
                                "\"  was received from external source " +
                                "of domain \"" + domainName + "\" - ignoring the second one.");
                continue;
            }
            
            if (AuthenticationConfigManager.containsChar(groupName,AuthenticationConfigManager.GROUP_RESTRICTED_CHARS))
            {
               m_ds.logMessage("Group name \"" + groupName + "\" " +
                			   " contains one of the following restricted characters \"" + 
                			   new String (AuthenticationConfigManager.GROUP_RESTRICTED_CHARS) + 
                			   "\" - ignoring this group");
                continue;
            }
            
            String elementName = domainGroupsDir + '/' + groupName;
            IDirElement groupElement 
						 = ElementFactory.createElement(elementName,
                                   						AuthenticationConfigManager.EXTERNAL_GROUP_TYPE, 
                                   						"105" );
            IAttributeSet groupAttributes = groupElement.getAttributes();
            
            try
            {
                groupAttributes.setStringAttribute(EXTERNAL_GROUP_NAME_ATT, groupName);
                // Null member lists were replaced with an empty array above, so a group with no
                // users still gets an empty members set.
                IAttributeSet membersSet = groupAttributes.createAttributeSet(EXTERNAL_GROUP_MEMBERS_ATT);
                
                for (int j=0;j< groupUsers.length;j++)
                {
                    String userName = groupUsers[j].getName();
                    IAttributeSet member = membersSet.createAttributeSet(userName);
                    member.setStringAttribute(MEMBER_NAME, userName);
                    member.setStringAttribute(MEMBER_TYPE, USER_GROUP_MEMBER_TYPE);
                }
                groupsList.add(groupElement.doneUpdate());
            }
            catch (Throwable t)
            {
                // throwError always throws an Error, which escapes this method and its callers'
                // Throwable handlers, since those wrap only the import.
                throwError(t);
                
            }
            
        }
        IDirElement [] result = new IDirElement[groupsList.size()];
	    groupsList.toArray(result);
        return result;
    }
    
    /**
     * Same scheme as for groups: a repeated name keeps only its first user and a restricted name
     * is skipped. Each kept user becomes an element holding USER_NAME and the password bytes from
     * the source.
     */
    private IDirElement[] externalUsersToElements(IPasswordUser [] users,String domainUsersDir, String domainName)
    {
        
        ArrayList usersList = new ArrayList();
        HashMap duplicationDetection = new HashMap();
        
        for (int i=0; i< users.length ;i++)
        {
            String userName = users[i].getName();
            
            if (duplicationDetection.put(userName,Boolean.TRUE) != null)
            {
                m_ds.logMessage("A duplicate User \"" + userName + 
                                "\"  was received from external source " +
                                "of domain \"" + domainName + "\" - ignoring the second one.");
                continue;
            }
            
            if (AuthenticationConfigManager.containsChar(userName,AuthenticationConfigManager.USER_RESTRICTED_CHARS))
            {
               m_ds.logMessage("User name \"" + userName + "\" " +
                			   " contains one of the following restricted characters \"" + 
                			   new String (AuthenticationConfigManager.USER_RESTRICTED_CHARS) + 
                			   "\" - ignoring this user");
                continue;
            }
            
            byte [] password = users[i].getPassword();
            String elementName = domainUsersDir + '/' + userName;
            IDirElement userElement = ElementFactory.createElement(elementName,
                                     								AuthenticationConfigManager.EXTERNAL_USER_TYPE, 
                                     								"105" );
            IAttributeSet userAttributes = userElement.getAttributes();
            
            try
            {
                userAttributes.setStringAttribute(EXTERNAL_USER_NAME_ATT, userName);
                // The password is stored as returned by getPassword, with no transformation here.
                userAttributes.setBytesAttribute(EXTERNAL_USER_PASSWORD_ATT, password);
                usersList.add(userElement.doneUpdate());
                
            }
            catch (Throwable t )
            {
                throwError(t);
                
            }
            
        }
        
        IDirElement [] result = new IDirElement[usersList.size()];
	    usersList.toArray(result);
        return result;
    }
    
    /**
     * A fresh refresh element has time 0, which getNeedUpdateDomains reads as a domain still
     * needing its initial full load.
     */
    private IBasicElement  createRefreshElement(String elementName)
    {
        IDirElement element = ElementFactory.createElement(elementName, AuthenticationConfigManager.REFRESH_TYPE,
                                                        "105" );
        IAttributeSet attributes = element.getAttributes();
        
        try
        {
            attributes.setLongAttribute(REFRESH_TIME_ATT, new Long(0L));
            return element.doneUpdate();
            
        }
        catch (Throwable t )
        {
            throwError(t);
        }
        
        return null;
    }
    
    /**
     * Assumes the attribute is present and is a Long, as createRefreshElement and
     * updateRefreshElement write it; a missing attribute would fail on unboxing.
     */
    private long getRefreshTime(IElement element)
    {
        IAttributeSet attributes = element.getAttributes();
        
        return ((Long)attributes.getAttribute(REFRESH_TIME_ATT)).longValue();
    }
    
    /**
     * Stamps the refresh element with the current time through DSUpdater, because okToModify
     * refuses _MFRefreshTime writes from unauthorized threads.
     */
    private void updateRefreshElement(String elementName)
    {

        
        try
        {
            IDirElement element = m_ds.getElement(elementName,true);
            IAttributeSet attributes = element.getAttributes();
            attributes.setLongAttribute(REFRESH_TIME_ATT, new Long(System.currentTimeMillis()));
            m_dsUpdater.setElement(element.doneUpdate());
        }
        catch(Throwable t)
        {
            // A version conflict on the element is ignored, leaving the stored stamp as it is; any
            // other failure becomes an Error.
            if (t instanceof VersionOutofSyncException)
                return;
            
            throwError(t);
        }
        
    }
    
    
    /**
     * Logs the cause, then throws an unchecked Error carrying its text, so a conversion or
     * stamping failure stops the current update rather than being swallowed.
     */
    private void throwError(Throwable t)
    {
        Error e = new Error(t.toString());
        t.printStackTrace();
        m_ds.logMessage(e.toString());
        throw e;
        
    }
    
    /**
     * Rebuilds m_domains and m_spis from scratch. Without a domains directory, both stay empty and
     * m_domainIDs stays an empty array, so the later loops do nothing.
     */
    private void getDomainsFromDS() throws DirectoryServiceException
    {
        
        m_domains = new HashMap();
        m_spis    = new HashMap();
        m_domainIDs = new IDirIdentity[0];
        
        try
        {
            m_domainIDs = m_ds.listDirectories(AuthenticationConfigManager.DOMAINS_DIRECTORY);
        }
        catch(DirectoryServiceException e)
        {
            m_ds.logDebugMessage(64, "AuthenticationConfigManager: No \"" +
                    							AuthenticationConfigManager.DOMAINS_DIRECTORY + "\" directory.");
            return;
        }
        
        for (int i=0; i< m_domainIDs.length ; i++)
        {
            String domainID = m_domainIDs[i].getName();
            getDomainsFromDS(domainID);
            
        }
        
    }
    
    
    /**
     * Loads one domain. The descriptor is parsed first; an external domain then needs its SPI
     * class loaded and cached, an instance created and an AuthSource connected. Any failed step
     * logs and returns without registering the domain, and an existing entry for the same ID is
     * replaced.
     */
    private void getDomainsFromDS(String domainID) throws DirectoryServiceException
    {
        
        String descriptorName = domainID + '/' + DOMAIN_DESCRIPTOR;
        IElement domainDescriptor = m_ds.getElement(descriptorName,false);
            
        if (domainDescriptor == null)
        {
            m_ds.logMessage("Could not find the domain decriptor for the \"" + domainID + "\" domain.");
            return;    
        }
        
        DomainConfiguration domainConf = getDomainConfFromElement(domainDescriptor, domainID);
        
        if (domainConf == null)
            return;
        
        // SPI configurations are cached by descriptor reference, so domains sharing an SPI load
        // its class only once.
        MgmtSPIConfiguration spiConfig = (MgmtSPIConfiguration)m_spis.get(domainConf.m_mgmtSpiRef);
        
        if ((domainConf.m_external)&&(spiConfig == null))
        {
	        IElement spiDescriptor = m_ds.getElement(domainConf.m_mgmtSpiRef,false);
	        
	        if (spiDescriptor == null)
            {
                m_ds.logMessage("Could not find the \"" + domainConf.m_mgmtSpiRef + "\" configuration.");
                logDomainFailure(domainConf.m_name);
                return;
            }
            spiConfig = getSPIConfFromElement(spiDescriptor);
            
            if (spiConfig == null)
            {
                logDomainFailure(domainConf.m_name);
                return;
            }
            // Only a fully loaded SPI is cached; a failure here leaves nothing in m_spis, so a
            // later domain with the same reference tries again.
            spiConfig.m_spiClass = getSPIClass(spiConfig.m_className, spiConfig.m_classpath);
            
            if (spiConfig.m_spiClass == null)
            {
                logDomainFailure(domainConf.m_name);
                return;
            }
            m_spis.put(domainConf.m_mgmtSpiRef,spiConfig);
        }
        
        if (domainConf.m_external)
        {
	        // Each domain gets its own SPI instance even when the class is shared.
	        domainConf.m_managementInstance = getSPIInstance(spiConfig.m_spiClass);
	        
	        if (domainConf.m_managementInstance == null)
	        {
	            logDomainFailure(domainConf.m_name);
	            return;
	        }
	        
	        createAuthSource(domainConf, m_logger);
	        
	        if (domainConf.m_externalSource == null)
	        {
	            logDomainFailure(domainConf.m_name);
	            return;
	        }
	        
        }
        
        // Non-external domains reach this point with no SPI or source and are kept only for
        // bookkeeping and toString.
        m_domains.put(domainID, domainConf);
        
    }//getDomainsFromDS(String domainID)
    
    
    /**
     * Rebuilds m_forbiddenDirs and returns the IDs of external domains needing a full load now;
     * creating the external directories as a side effect registers them as forbidden.
     */
    ArrayList getNeedUpdateDomains() throws DirectoryServiceException
    {
        m_forbiddenDirs = new HashMap();
        ArrayList needUpdateDomains = new ArrayList();
        
        for (int i=0;i<m_domainIDs.length;i++)
        {
            String domainID = m_domainIDs[i].getName();
			String domainIDToUpdate = getNeedUpdateDomains(domainID,false);
            if (domainIDToUpdate  != null)
                needUpdateDomains.add(domainIDToUpdate);
        }
        
        return needUpdateDomains;
    }
    
    
    /**
     * Registers the users and groups directories as protected and creates any missing part of
     * external/_MFUsers and external/_MFGroups; the parent "external" is created first so the
     * children can be created under it.
     */
    void createExternalDirectories(String domainID) throws DirectoryServiceException
    {
        String externalDir = domainID + "/" + EXTERNAL_DIR;
        String domainUsers = domainID + "/" + EXTERNAL_USERS_DIR;
        String domainGroups = domainID + "/" + EXTERNAL_GROUPS_DIR;
        
        m_forbiddenDirs.put(domainUsers,Boolean.TRUE);
        m_forbiddenDirs.put(domainGroups,Boolean.TRUE);
        
        if (m_ds.directoryExists(externalDir) == false)
            m_ds.createDirectory(externalDir);
        
        if (m_ds.directoryExists(domainUsers) == false)
            m_ds.createDirectory(domainUsers);
        
        if (m_ds.directoryExists(domainGroups) == false)
            m_ds.createDirectory(domainGroups);
    }
    
    
    /**
     * An external domain needs a full load when it has no refresh element (one is created with
     * time 0), when its stored time is 0, or whenever it has an event listener. A polling domain
     * that has loaded before returns null and is left to its update thread.
     */
    private String getNeedUpdateDomains(String domainID, boolean reloadExternalAuthenticationDomain) throws DirectoryServiceException
    {
        DomainConfiguration domainConf = (DomainConfiguration)m_domains.get(domainID);
        
        if ((domainConf != null)&&(domainConf.m_external))
        {
            if (domainConf.m_external)
                createExternalDirectories(domainID);
            
            String refreshElementName = domainID + "/" + MF_REFRESH_ELEMENT;
            IElement refreshElement = m_ds.getElement(refreshElementName, false);
            
			// On reload the element is written as an authorized thread through DSUpdater; during
			// construction it goes straight to m_ds.setElement.
			if (refreshElement == null)
            {
                if(reloadExternalAuthenticationDomain)
                    m_dsUpdater.setElement(createRefreshElement(refreshElementName));
                else
					m_ds.setElement(createRefreshElement(refreshElementName),null);

                return domainID;
            }
            
            if (getRefreshTime(refreshElement) == 0L)
                return domainID;
            
            // Event-driven domains get no periodic full poll, so they are always reloaded in full
            // at start-up.
            if (domainConf.m_eventListener != null)
                return domainID;
            
            return null;
            
        }
        return null;
    }
    
    
    /**
     * Fully syncs each listed external domain within the timeout, updating its refresh stamp.
     * Domains whose sync throws an Exception are logged, then removed from m_domains and
     * disconnected once the loop is done.
     */
    void initDomains(long timeout, ArrayList newDomains)
    {
        ArrayList failedDomains = new ArrayList();
        
        for (int i=0;i<newDomains.size();i++)
        {
            String domainID = (String)newDomains.get(i);
            DomainConfiguration domainConf = (DomainConfiguration)m_domains.get(domainID);
            
            
            if ((domainConf != null)&&(domainConf.m_external))
            {
                try
                {
                    updateAll(domainConf,timeout,true);
                }
                catch(Exception e)
                {
                    String errorMessage;
                    if (e instanceof TimeoutException)
                        errorMessage = "Failed to initialize domain \"" + domainConf.m_name + "\" because of timeout.";
                    else
                        errorMessage = "Failed to initialize domain \"" + domainConf.m_name + "\": " + e.getMessage();
                    m_ds.logMessage(errorMessage);
                    failedDomains.add(domainID);
                }
            }
        }
        
        
        // Removal happens only after every domain has been tried, so one failure does not stop the
        // others from loading.
        for (int i=0; i< failedDomains.size(); i++)
        {
            DomainConfiguration domainConfig = (DomainConfiguration)m_domains.remove(failedDomains.get(i));
            close(domainConfig);
        }
        
    }
    
    
    /**
     * Creates and connects the domain's AuthSource, logging through this manager. If the source
     * accepts the listener, the domain is event-driven; otherwise m_eventListener stays null and
     * the domain is polled. Any failure leaves both fields null, which callers test to detect the
     * failure.
     */
    private void createAuthSource(DomainConfiguration domainConf, ILogger logger)
    {
        
        try
        {
            domainConf.m_externalSource = new AuthSource(domainConf.m_managementInstance,
                                                        	 domainConf.m_name,
                                                        	 domainConf.m_connectionParameters,
                                                        	 this); 
            EventListener listener = new EventListener(domainConf);
            
            // The listener is registered before connect(), so events raised while connecting
            // already reach it and queue, because a new listener starts in delay mode.
            if (domainConf.m_externalSource.registerListener(listener))
                domainConf.m_eventListener = listener;
            else
                domainConf.m_eventListener = null;
            
            domainConf.m_externalSource.connect();
        }
        
        catch (Throwable t)
        {
            // Only a debug message under mask 64 is logged here; callers log the visible domain
            // failure.
            m_ds.logDebugMessage(64, ("SPI Error " + t.toString()));
            domainConf.m_externalSource = null;
            domainConf.m_eventListener = null;
        }
        
        
    }
    
    private void logDomainFailure(String domainName)
    {
        m_ds.logMessage("Could not load the \"" + domainName + "\" domain.");
    }
    
    
    
    /**
     * Loads the SPI class with a classpath built from the descriptor's CLASSPATH list; any failure
     * is logged and returns null.
     */
    private Class getSPIClass(String className, IAttributeList classpathList)
    {
        try
        {
            return m_ds.loadClass(className,DirectoryService.listToClasspath(classpathList)); 
        }
        catch (Throwable t)
        {
            m_ds.logMessage("Could not load SPI authentication management class \"" + 
                			 className + "\". " + t.getMessage());
            return null;
        }
    }
    
    
    /**
     * Instantiates the class through its no-argument constructor and accepts it only if it
     * implements IManagement; every failure returns null after logging.
     */
    private IManagement getSPIInstance(Class spiClass)
    {
        try
        {
            Object SPIInstance = spiClass.newInstance();
            
            if (!(SPIInstance instanceof IManagement))
            {
                m_ds.logMessage( spiClass.getName() + " does not implement the " +
    				 "authentication management SPI interface.");
                return null;
            }
            
            return (IManagement)SPIInstance;
        }
        catch (Throwable t)
        {
            m_ds.logMessage("Could not create an instance of an authentication management class \"" + 
                			 spiClass.getName() + "\".");
            return null;
        }
        
    }
    
    
    
    /**
     * Background task that restamps the refresh elements of event-driven domains every refresh
     * period; the domains' data still arrives through their listeners.
     */
    private ServiceMaintainer  startRefreshElementThread()
    {
        ServiceMaintenance dsMaintenance = new ServiceMaintenance()
        {
            public Exception doMaintenance()
            {
                updateRefreshElements();
                
                return null;
            }
            
            
            // Notify the Maintainer that the Server accessibility has changed.
            public void onAccessibilityChange(boolean isAccessible)
            {
                
            }
            
        };
        return new ServiceMaintainer("Element Refresher", dsMaintenance, m_refreshFrequency, false);
        
    }
    
    /**
     * Only domains with a listener and a connected source are stamped, so a disconnected source
     * stops advancing its refresh time; polling domains stamp themselves in updateExternalDomain.
     */
    private void updateRefreshElements()
    {
        Iterator domains = m_domains.values().iterator();
        DomainConfiguration domainConf;
        
        while(domains.hasNext())
        {
            domainConf = (DomainConfiguration)domains.next();
            
            if ((domainConf.m_eventListener != null) && domainConf.m_externalSource.isConnected())
                updateRefreshElement(domainConf.m_domainID + "/" + MF_REFRESH_ELEMENT);
        }
    }
    
    /**
     * Returns descriptor element names for the external domains currently loaded, in HashMap
     * iteration order.
     */
    String [] getExternalDomainsDescriptors()
    {
        ArrayList externalDescNames = new ArrayList();
        Iterator domains = m_domains.values().iterator();
        DomainConfiguration domainConf;
        
        while(domains.hasNext())
        {
            domainConf = (DomainConfiguration)domains.next();
            
            if (domainConf.m_external)
                externalDescNames.add(domainConf.m_domainID + "/" + AuthenticationConfigManager.DOMAIN_DESCRIPTOR);
        }
        String [] result = new String[externalDescNames.size()];
	    externalDescNames.toArray(result);
        return result;
    }
    
    
    
    /**
     * The thread is registered before the lookup, so it is authorized even when the domain is
     * unknown and the method returns early; every call must be paired with endClosingDomain to
     * clear it.
     */
    void startClosingDomain(String domainID)
    {
        
        m_dsUpdater.registerThread();
        DomainConfiguration domainConf = (DomainConfiguration)m_domains.get(domainID);
        
        if ((domainConf == null)||(domainConf.m_external == false))
        {
            return;
        }
        
        // Stops updates and disconnects the source before the entry is removed, so no update
        // thread can run for a domain that is leaving.
        stopAsyncUpdate(domainConf);
        close(domainConf);
        m_domains.remove(domainID);
    }
    
    void endClosingDomain()
    {
        m_dsUpdater.unregisterThread();
    }
    
    /**
     * An event-driven domain just leaves delay mode, which applies its queued events. A polling
     * domain gets a ServiceMaintainer keyed by its domain ID, whose doMaintenance(String) looks
     * the configuration up on each run.
     */
    private void startExternalAsyncUpdate(DomainConfiguration domainConf, long frequency)
    {
        if (domainConf.m_eventListener != null)
        {
            (domainConf.m_eventListener).stopDelay();
        }
        else
        {
            // Create Service Maintenance for updating users and group info.
            ServiceMaintenance dsMaintenance = new ServiceMaintenance()
            {
                public Exception doMaintenance(String domainID)
                {
                    return updateExternalDomain((DomainConfiguration)m_domains.get(domainID));
                    
                }
                
                
                public Exception doMaintenance()
                {
                    
                    m_ds.logMessage("ERROR: startExternalAsyncUpdate.doMaintenance() shold never be called.");
                    return null;
                }
                
                // Notify the Maintainer that the Server accessibility has changed.
                public void onAccessibilityChange(boolean isAccessible)
                {
                    if (isAccessible)
                    {
                        m_ds.logDebugMessage(64, "External authentication information update is started.");
                    }
                    else
                    m_ds.logDebugMessage(64, "External authentication information update failed - keep trying...");
                }
                
            };
            // The thread is stored on the domain so stopAsyncUpdate can close and join it.
            domainConf.m_externalUpdateThread = new ServiceMaintainer(dsMaintenance, frequency, false,domainConf.m_domainID);
        }
    }
    
    /**
     * One polling run: a full sync, stamping the refresh element only once a refresh period has
     * passed since the last stamp. With the normal periods, a run every 10 minutes stamps about
     * every fourth run. The first run always stamps, since m_lastUpdateThreadRefresh starts at 0.
     * Failures are returned for the ServiceMaintainer instead of being thrown.
     */
    private Exception updateExternalDomain(DomainConfiguration domainConfig)
    {
        try
        {
            long timeNow = System.currentTimeMillis();
            long timeSinceLastUpdate = timeNow - domainConfig.m_lastUpdateThreadRefresh;
            boolean needRefresh = (timeSinceLastUpdate >= m_refreshFrequency);
            updateAll(domainConfig,AuthenticationConfigManager.ASYNC_UPDATE_TIMEOUT,needRefresh);
            if (needRefresh)
                domainConfig.m_lastUpdateThreadRefresh = timeNow;
            return null;
        }
        catch (Exception e)
        {
            return e;
        }
        
    }
    
    
    /**
     * Marks the manager read-only, stops the refresh thread and then every domain's updates; an
     * interrupted join is ignored, and the thread reference is still cleared.
     */
    synchronized void stopAsyncUpdates()
    {
        
        m_isStopped = true;
        
        if (m_DSManagedUpdateThread != null)
        {
        	m_DSManagedUpdateThread.close();
            try
            {
            m_DSManagedUpdateThread.join();
            }
            catch(InterruptedException e)
            {}
            m_DSManagedUpdateThread = null;
        }
        
        
        Iterator domains = m_domains.values().iterator();
        
        while(domains.hasNext())
            stopAsyncUpdate((DomainConfiguration)domains.next());
        
        
    }
    
    /**
     * A polling domain's thread is closed, joined and dropped, while an event-driven domain only
     * goes back into delay mode, so its events queue until startExternalAsyncUpdate releases them.
     */
    synchronized void stopAsyncUpdate(DomainConfiguration domainConfig)
    {
        if (domainConfig.m_externalUpdateThread != null)
        {
            domainConfig.m_externalUpdateThread.close();
            try
            {
            domainConfig.m_externalUpdateThread.join();
            }
            catch(InterruptedException e)
            {}
            domainConfig.m_externalUpdateThread = null;
        }
        else if (domainConfig.m_eventListener != null)
        {
            domainConfig.m_eventListener.startDelay();
        }
    }
    
    /**
     * Restarts async updates at the configured frequency after stopAsyncUpdates.
     */
    void createAsyncUpdates()
    {
        createAsyncUpdates(m_updateFrequency);
    }
    
    
    /**
     * Clears the read-only state and starts updates for each external domain; the single refresh
     * thread is created only if at least one domain is event-driven.
     */
    private synchronized void createAsyncUpdates(long frequency)
    {
        m_isStopped = false;
        
        Iterator domains = m_domains.values().iterator();
        DomainConfiguration domainConf;
        boolean needRefreshThred = false;

        
        while(domains.hasNext())
        {
            domainConf = (DomainConfiguration)domains.next();
            
            if (domainConf.m_external)
            {
	            startExternalAsyncUpdate(domainConf, frequency);
                
                if (domainConf.m_eventListener != null)
                    needRefreshThred = true;
            }
        }
        
        if (needRefreshThred)
            m_DSManagedUpdateThread = startRefreshElementThread();
        
        
    }
    
    
    /**
     * Setting m_isClosing first makes later connection-parameter changes return at once; updates
     * stop before the sources are disconnected.
     */
    synchronized void close()
    {
        m_isClosing = true;
        stopAsyncUpdates();
        Iterator domains = m_domains.values().iterator();
        
        while(domains.hasNext())
            close((DomainConfiguration)domains.next());
        
        
    }
    
    /**
     * Only external domains hold a source; the reference is cleared whether or not it was set.
     */
    private void close(DomainConfiguration domainConfig)
    {
        if (!domainConfig.m_external)
            return;
        
        if (domainConfig.m_externalSource != null)
        {
            domainConfig.m_externalSource.disconnect();
        }
            domainConfig.m_externalSource = null;
        
        
    }
    
    /**
     * Lists the SPIs, the domains and the protected directories, adding each header only when its
     * section is non-empty.
     */
    public String toString() 
    {
    	
        String result = "";
        if (m_spis.size() > 0)
            result += "Management SPIs:" + IContainer.NEWLINE;
        
        Iterator spis = m_spis.values().iterator();
        MgmtSPIConfiguration spiConfig;
        
        while (spis.hasNext())
        {
            spiConfig = (MgmtSPIConfiguration)spis.next();
            result += spiConfig.m_sourceType + " " + spiConfig.m_className + IContainer.NEWLINE;
                
        }
        
        
        if (m_domains.size() > 0)
            result += IContainer.NEWLINE + "Domains:" + IContainer.NEWLINE;
        
        
        Iterator domains = m_domains.values().iterator();
        DomainConfiguration domainConfig;
        
        while(domains.hasNext())
        {
            domainConfig = (DomainConfiguration)domains.next();
            
            result += domainConfig.m_name + 
                	  (domainConfig.m_external ? " 'external' " : " 'DS managed' ")  + 
	                  ((domainConfig.m_mgmtSpiRef != null) ? domainConfig.m_mgmtSpiRef : "")  +
	                  " " + IContainer.NEWLINE;
        }
        
        if (m_forbiddenDirs.size() > 0)
            result += IContainer.NEWLINE + "Restricted Directories:" + IContainer.NEWLINE;
        
        
        Iterator fDirs = m_forbiddenDirs.keySet().iterator();
        
        while(fDirs.hasNext())
        {
            result += (String)fDirs.next() + IContainer.NEWLINE;
        }
        
        
        return result;
    }
    
    /**
     * Parses a domain descriptor, returning null after logging when its type is wrong or a rule
     * fails. A missing name becomes "?" and a missing EXTERNAL flag means not external. An
     * external domain must reference an SPI descriptor, and its connection parameters must be null
     * or all Strings.
     */
    private DomainConfiguration getDomainConfFromElement(IElement descElement, String domainID)
    {
        IElementIdentity descID = descElement.getIdentity();
        
        if (!descID.getType().equals( DOMAIN_DESC_TYPE))
        {
            m_ds.logMessage("\"" + descID.getName()+ "\" has the wrong type. " + 
                			"Should be \"" + DOMAIN_DESC_TYPE + "\".");
            return null;
        }
        
        IAttributeSet descAttributes = descElement.getAttributes();
        DomainConfiguration domainConfig = new DomainConfiguration();
        domainConfig.m_domainID = domainID;
        String name = (String)descAttributes.getAttribute(DOMAIN_NAME_ATT);
        domainConfig.m_name = (name == null) ? "?" : name;
        Reference spiRef = (Reference)descAttributes.getAttribute(DOMAIN_MGMT_SPI_ATT);
        domainConfig.m_mgmtSpiRef = (spiRef == null) ? 
        							null : 
        							spiRef.getElementName();
        Boolean external = (Boolean)descAttributes.getAttribute(DOMAIN_EXTERNAL_ATT);
        domainConfig.m_external = (external == null) ? 
        						   false :
        						   external.booleanValue();
        
        IAttributeSet connectionAttributes = (IAttributeSet)descAttributes.
        									  getAttribute(DOMAIN_CONNECTION_PARAM_ATT);
        
        domainConfig.m_connectionParameters 
                              = (connectionAttributes == null)
                      			?  null
                      			:  connectionAttributes.getAttributes();
        
        if(validConnectionParameters(domainConfig.m_connectionParameters) == false)
        {
            m_ds.logMessage("The connection parameters of domain \"" + domainConfig.m_name +
            				"\", with configuration id \"" + descID.getName() +
            				"\" are not valid - must be of type String.");
            return null;
        }
        
        if ((domainConfig.m_external)&&(domainConfig.m_mgmtSpiRef == null))
        {
            m_ds.logMessage( "Domain \"" + domainConfig.m_name + 
                			 "\", with configuration id \"" + descID.getName() + 
	                  		 "\" is external. It does not contain reference to " +
	                  		 "Management SPI class.");
            return null;
        }
        
        return domainConfig;
        
    }
    
    
    
    /**
     * Parses an SPI descriptor after checking its type; a missing MGMT_SPI_NAME becomes "?", while
     * the class name and classpath are taken as found, possibly null.
     */
    private MgmtSPIConfiguration getSPIConfFromElement(IElement descElement)
    {
        IElementIdentity descID = descElement.getIdentity();
        
        if (!descID.getType().equals( SPI_DESC_TYPE))
        {
            m_ds.logMessage("\"" + descID.getName()+ "\" has the wrong type. " + 
                			"Should be \"" + SPI_DESC_TYPE + "\".");
            return null;
        }
        
        IAttributeSet descAttributes = descElement.getAttributes();
        MgmtSPIConfiguration spiConfig = new MgmtSPIConfiguration();
        String type = (String)descAttributes.getAttribute(SPI_SOURCE_TYPE_ATT);
        spiConfig.m_sourceType = (type == null) ? "?" : type;
        spiConfig.m_className = (String)descAttributes.getAttribute(SPI_CLASS_NAME_ATT);
        spiConfig.m_classpath = (IAttributeList)descAttributes.getAttribute(SPI_CLASSPATH_ATT);
        return spiConfig;
        
    }
    
    
    
    /**
     * Threads that are ServiceMaintainers or registered with DSUpdater may modify anything. Other
     * threads may not touch elements directly under a protected users or groups directory, nor any
     * element named _MFRefreshTime.
     */
    void okToModify(EntityName name) throws DirectoryServiceException
    {
        String parentDir =  name.getParentEntity().getName();
                             
        Thread thisThread = Thread.currentThread();
        
        if ((!(thisThread instanceof ServiceMaintainer)) && (!m_dsUpdater.isAuthorized(thisThread)))
        {
            if (m_forbiddenDirs.get(parentDir) != null)
                throw new DirectoryServiceException("Elements under the \"" + parentDir + "\" directory cannot be modified.");
            else
	        if (name.getBaseName().equals(MF_REFRESH_ELEMENT))
	            throw new DirectoryServiceException("\"" + MF_REFRESH_ELEMENT + "\" cannot be modified.");
            
        }
    }
    
    
    /**
     * "/" and "/_MFSystem" can never be deleted. A protected directory can be deleted only by a
     * registered thread; unlike okToModify, ServiceMaintainer threads get no exemption here.
     */
    void okToDeleteDir(EntityName nameE) throws DirectoryServiceException
    {
        String name =  nameE.getName();                    
        
        if (name.equals("/") || name.equals("/_MFSystem"))
            throw new DirectoryServiceException("\"" + name + "\" cannot be deleted.");
        
        if (m_forbiddenDirs.get(name) != null)
        {
            if (m_dsUpdater.isAuthorized(Thread.currentThread()) == false)
                throw new DirectoryServiceException("The \"" + name + "\" directory cannot be modified.");
        }
    }
    
    /**
     * String form of okToModify; an unparsable name is reported as a DirectoryServiceException.
     */
    void okToModify(String name) throws DirectoryServiceException
    {
        
        try
        {    
            
            okToModify(new EntityName(name));
        }
        catch(ConfigException e)
        {
            throw new DirectoryServiceException( e.getMessage());
        }
    }
    
    
    
    
    /**
     * Reloads one domain from its descriptor, writes its refresh element as an authorized thread
     * if it is missing and runs the initial load if needed. It always returns TRUE when no
     * exception escapes.
     */
    Boolean reloadExternalAuthenticationDomain(String domainID) throws DirectoryServiceException
    {
        
        getDomainsFromDS(domainID);
        ArrayList needUpdateDomains = new ArrayList();
        String domainIDToUpdate = getNeedUpdateDomains(domainID,true);
        
        if (domainIDToUpdate  != null)
            needUpdateDomains.add(domainIDToUpdate);
        
        initDomains(AuthenticationConfigManager.INITIALIZE_DOMAIN_TIMEOUT,needUpdateDomains);
        return Boolean.TRUE;
    }
    
    
    
    /**
     * Per-domain state; m_domainID is the domain directory path and m_mgmtSpiRef the SPI
     * descriptor name used as the m_spis key. A domain uses either m_eventListener or
     * m_externalUpdateThread for updates.
     */
    private final class DomainConfiguration
    {
        
        String m_name, m_domainID, m_mgmtSpiRef;
        boolean m_external;
        IManagement m_managementInstance = null;
        HashMap m_connectionParameters = null;
        AuthSource m_externalSource = null;
        ServiceMaintainer  m_externalUpdateThread = null;
        EventListener m_eventListener = null;
        /**
         * Time of the last refresh stamp made by the polling thread; 0 makes its first run stamp.
         */
        long m_lastUpdateThreadRefresh = 0L;
    }
    
    /**
     * SPI descriptor data plus the loaded class, shared by every domain that references the same
     * descriptor.
     */
    private final class MgmtSPIConfiguration
    {
        
        String m_sourceType, m_className;
        IAttributeList m_classpath;
        Class m_spiClass;
        
    }
    
    /**
     * Routes directory writes through m_ds while the current thread is listed as authorized, which
     * is what okToModify and okToDeleteDir test.
     */
    private final class DSUpdater 
    {
        
        /**
         * Hashtable is synchronized, so threads may register and check concurrently.
         */
        Hashtable m_authrizedThreads = new Hashtable();
        
        boolean isAuthorized(Thread thread)
        {
            return m_authrizedThreads.containsKey(thread);
        }
        
        void registerThread()
        {
            m_authrizedThreads.put(Thread.currentThread(), Boolean.TRUE);
        }
        void unregisterThread()
        {
            m_authrizedThreads.remove(Thread.currentThread());
        }
        
        
        void importFromList(IDirElement[] elements,String[] deleteList) throws DirectoryServiceException
        {
            try
            {
			
                // The thread is registered for the length of the call and removed in finally, even
                // when the write fails.
                registerThread();
                m_ds.importFromList(elements,deleteList);
            }
            finally
            {
			
                unregisterThread();
            }
        }
        
        void deleteElements(String[] names) throws DirectoryServiceException
        {
            try
            {
                registerThread();
                m_ds.deleteElements(names);
            }
            finally
            {
                unregisterThread();
            }
        }
        
        void setElement(IBasicElement element) throws DirectoryServiceException
        {
            try
            {
                registerThread();
                m_ds.setElement(element,null);
            }
            finally
            {
                unregisterThread();
            }
        }
    }
    
    
    /**
     * Receives pushed changes from an AuthSource. In delay mode it queues them as Events;
     * otherwise it applies each change at once and restamps the refresh element. Its methods are
     * synchronized, so queuing and replay do not interleave.
     */
    private final class EventListener implements IAuthListener
    {
        
        /**
         * Event type codes dispatched by applyDelayedEvents.
         */
        final short UPDATE_USERS = 1;
        final short UPDATE_GROUPS = 2;
        final short DELETE_USERS = 3;
        final short DELETE_GROUPS = 4;
        final short CONNECTION_RECOVERED = 5;
        private DomainConfiguration m_domainConfig;
        private boolean m_delayMode;
        private ArrayList m_events;
        private String m_refreshElementName;
        
        EventListener(DomainConfiguration domainConfig)
        {
            m_domainConfig = domainConfig;
            // Starting in delay mode holds events until startExternalAsyncUpdate calls stopDelay,
            // once the domain is fully set up.
            m_delayMode = true;
            m_events = new ArrayList();
            m_refreshElementName = m_domainConfig.m_domainID + "/" + MF_REFRESH_ELEMENT;
            
        }
        
        /**
         * Leaves delay mode before replaying, so the replay applies events directly instead of
         * queuing them again.
         */
        synchronized void stopDelay()
        {
            m_delayMode = false;
            applyDelayedEvents();
        }
        
        synchronized void startDelay()
        {
            m_delayMode = true;
        }
        
        /**
         * After the source reconnects, the domain is fully resynced. The listener delays itself
         * during the resync, so events arriving meanwhile queue, then replays them with stopDelay.
         * A failure other than a timeout is logged only.
         */
        public synchronized void connectionRecovered()
        {
            if (m_delayMode)
            {
                m_events.add(new Event(CONNECTION_RECOVERED));
                return;
            }
            
            startDelay();
            
            try
            {
                updateAll(m_domainConfig,
                          AuthenticationConfigManager.ASYNC_UPDATE_TIMEOUT,
                          true);
            }
            catch(Exception e)
            {
                if (!(e instanceof TimeoutException))
                {
                    
                    
                    m_ds.logMessage("Failed to update domain \"" + m_domainConfig.m_name +
                                    "\": " + e.getMessage());

                    m_ds.logMessage("Domain \"" + m_domainConfig.m_name +
	                        		     "\" is not being updated from the external source.");

                }
            }
            
            // A CONNECTION_RECOVERED replayed by applyDelayedEvents re-enters here, and this
            // nested stopDelay applies only events queued since the outer replay took its list.
            stopDelay();
        
    	}
        
        /**
         * Users pushed by the source are added without deleting others; a null array is treated as
         * empty.
         */
        public synchronized void updateUsers(IPasswordUser[] users)
        {
            if (m_delayMode)
            {
    	        m_events.add(new Event(users,UPDATE_USERS));
            }
    	    else
            {
    	        appendExternalUsers(users,m_domainConfig);
    	        updateRefreshElement(m_refreshElementName);
            }
        }
    	
        public synchronized void updateGroups(IGroup[] groups)
        {
            if (m_delayMode)
            {
    	        m_events.add(new Event(groups,UPDATE_GROUPS));
            }
    	    else
            {
    	        appendExternalGroups(groups,m_domainConfig);
    	        updateRefreshElement(m_refreshElementName);
            }
        }
    	
        /**
         * Deletes pushed principal names from the users or groups directory according to isUsers.
         */
        public synchronized void deletePrincipals(String [] principals, boolean isUsers)
        {
            if (m_delayMode)
            {
    	        m_events.add(new Event(principals,(isUsers) ? DELETE_USERS : DELETE_GROUPS));
            }
    	    else
            {
    	        deleteExternalPrincipals(principals,m_domainConfig,(isUsers) ? EXTERNAL_USERS_DIR : EXTERNAL_GROUPS_DIR);
    	        updateRefreshElement(m_refreshElementName);
            }
        }
    	
        
        /**
         * Replays events in arrival order, then restamps the refresh element once if anything was
         * replayed, rather than once per event.
         */
        private void applyDelayedEvents()
        {
            
            Event event;
            // take the pending events first so that a re-entrant call does not replay them
            ArrayList events = m_events;
            m_events = new ArrayList();
            
            for (int i=0; i< events.size(); i++)
            {
                event = (Event)events.get(i);
                
                switch (event.m_type)
                {
                    case UPDATE_USERS:
                    	appendExternalUsers((IPasswordUser[])event.m_data, m_domainConfig);
                    	break;
                    case UPDATE_GROUPS:
                    	appendExternalGroups((IGroup[])event.m_data, m_domainConfig);
                    	break;
                    case DELETE_USERS:
                    	deleteExternalPrincipals((String [])event.m_data, m_domainConfig,EXTERNAL_USERS_DIR);
                    	break;
                    case DELETE_GROUPS:
                    	deleteExternalPrincipals((String [])event.m_data, m_domainConfig,EXTERNAL_GROUPS_DIR);
                    	break;
                    case CONNECTION_RECOVERED:
                    	connectionRecovered();
                    	break;
                }
            }
            
            // An empty queue leaves the refresh time unchanged.
            if (events.size() > 0)
            {
                updateRefreshElement(m_refreshElementName);
            }
            
        }
        
        /**
         * Queued change: m_data holds the user, group or name array, or null for
         * CONNECTION_RECOVERED.
         */
        private final class Event
        {
            
            Object m_data;
            short m_type;
            
            Event(Object data, short type)
            {
                m_data = data;
                m_type = type;
            }
            Event(short type)
            {
                m_data = null;
                m_type = type;
            }
        }
        
    }
    
}

/*
 * Upgrades a domain's directory content to release "105". It deletes the old validator library
 * elements and trigger jar files, then makes sure each hierarchical type element exists. upgrade
 * stores the environment in a field that both helpers read, and returns null; preConnectUpgrade
 * does nothing.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

public class DomainManager80 implements IMigrationProcess, IVersionedDomainManagerUpgrade
{
    UpgradeEnv m_upgradeEnv = null;

    public String getUpgradedReleaseVersion()
    {
        return "105";
    }


    public void preConnectUpgrade(UpgradeEnv env) throws Exception
    {

    }

    public String upgrade(UpgradeEnv env) throws Exception
    {
        // Must be set before the helpers run, because both read dsAdmin and dsFileSystem from this
        // field.
        m_upgradeEnv = env;
        fixMFLibrary();
        initHierarchicalTypes();



        return null;
    }

    /**
     * The two library elements are deleted unconditionally. Each jar is removed only when
     * getFSElement finds it: its blob is detached through the doneUpdate delta, then the element
     * is deleted.
     */
    private void fixMFLibrary() throws DirectoryServiceException, ReadOnlyException
    {
        // delete the 8.0 MQ and 3.1 MF triggers library elements
        m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/validators/MQ_100_8.0", null);
        m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/validators/MF_100_3.1", null);

        // remove the 8.0 MQtriggers.jar file
        IDirElement jarFile = m_upgradeEnv.dsFileSystem.getFSElement("/System/DS/Validators/MQ/8.0/MQtriggers.jar", true);
        if(jarFile != null)
        {
            m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)jarFile.doneUpdate());
            m_upgradeEnv.dsFileSystem.deleteFSElement("/System/DS/Validators/MQ/8.0/MQtriggers.jar");
        }

        // delete the 8.0 MFtriggers.jar file
        jarFile = m_upgradeEnv.dsFileSystem.getFSElement("/System/DS/Validators/MF/8.0/MFtriggers.jar", true);
        if(jarFile != null)
        {
            m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)jarFile.doneUpdate());
            m_upgradeEnv.dsFileSystem.deleteFSElement("/System/DS/Validators/MF/8.0/MFtriggers.jar");
        }


    }


    /**
     * Both constants are plain static fields, so HIERARCHICAL_TYPES_81 is built from this prefix
     * when the class is initialised.
     */
    private static String HIERARCHICAL_DIRECTORY_81 = "/mx/hierarchicalTypes/105/";

    /**
     * Eight element paths under /mx/hierarchicalTypes/105/, one for each configuration type to
     * register.
     */
    private static String[] HIERARCHICAL_TYPES_81 = {HIERARCHICAL_DIRECTORY_81 + "MQ_BROKER", HIERARCHICAL_DIRECTORY_81 + "MQ_BACKUPBROKER",
                                            HIERARCHICAL_DIRECTORY_81 + "MF_DIRECTORY_SERVICE", HIERARCHICAL_DIRECTORY_81 + "MF_BACKUP_DIRECTORY_SERVICE",
                                            HIERARCHICAL_DIRECTORY_81 + "MF_AUTHENTICATION_DOMAIN",  HIERARCHICAL_DIRECTORY_81 + "MQ_AUTHORIZATION_POLICY",
                                            HIERARCHICAL_DIRECTORY_81 + "MQ_CLUSTER", HIERARCHICAL_DIRECTORY_81 + "MQ_WS_PROTOCOL"};


    /**
     * A failure to create the directory is ignored so the loop can still run. Each type is created
     * only when getElement finds nothing, so repeated runs leave existing elements untouched.
     */
    private void initHierarchicalTypes() throws DirectoryServiceException
    {
        try
        {
            m_upgradeEnv.dsAdmin.createDirectory(HIERARCHICAL_DIRECTORY_81);
        }
        catch(DirectoryServiceException dirE)
        {
            // probably exists already
        }

        for(int i = 0; i < HIERARCHICAL_TYPES_81.length; i++)
        {
            if(m_upgradeEnv.dsAdmin.getElement(HIERARCHICAL_TYPES_81[i], false) == null)
            {
                IDirElement type = ElementFactory.createElement(HIERARCHICAL_TYPES_81[i],"HIERARCHICAL_TYPE", "105");
                m_upgradeEnv.dsAdmin.setElement(type, null);
            }
        }
    }






}

package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.ILogger;
import com.bradetec.mf.framework.directory.impl.DirectoryService;

import java.util.Hashtable;

/**
 * Opens a directory service on its storage. The environment gives STORAGE_TYPE_ATTRIBUTE
 * (FS_STORAGE or PSE_STORAGE), HOST_DIRECTORY_ATTRIBUTE (the directory the domain's storage
 * lives in), optionally PASSWORD, TRACE_MASK and the other startup properties of DirectoryService.
 */
public class DirectoryServiceFactory
{
    private final Hashtable m_environment;

    public DirectoryServiceFactory(Hashtable environment)
    {
        // Kept by reference and shared by every service this factory creates.
        m_environment = environment;
    }

    /** A directory service used without a container (tools, upgrade, tests); close() ends it. */
    public IDirectoryService createDirectoryService(String domainName) throws DirectoryServiceException
    {
        // No logger is passed in this form; the container form supplies logger, loader and
        // context.
        return new DirectoryService(m_environment, domainName, null);
    }

    /**
     * The directory service hosted by the container's DS component.
     * @param logger the component's logger
     * @param loader loads the classes of DS handlers and validators
     * @param context the component's context (permissions, audit)
     */
    public IDirectoryService createDirectoryServiceInContainer(String domainName, ILogger logger, IClassLoaderUtility loader,
                                                               IFrameworkComponentContext context) throws DirectoryServiceException
    {
        return new DirectoryService(m_environment, domainName, logger, false, loader, context);
    }
}

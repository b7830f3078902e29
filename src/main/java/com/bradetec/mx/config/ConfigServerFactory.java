package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.TxnConfigServer;

/**
 * Makes config servers over a connection to the directory service.
 */
public final class ConfigServerFactory
{
    private ConfigServerFactory()
    {
    }

    /**
     * @param writeable whether beans may be changed through the server
     * @param listen    whether the server follows changes made elsewhere
     */
    public static IConfigServer connectConfigServer(IDirectoryFileSystemService ds, boolean writeable, boolean listen)
        throws ConfigServiceException
    {
        // Each call makes a new server over ds.
        return new ConfigServer(ds, writeable, listen);
    }

    /** A server whose changes apply at commit(). */
    public static IConfigServer connectTransactedConfigServer(IDirectoryFileSystemService ds)
        throws ConfigServiceException
    {
        // Always writeable. Changes are kept until commit().
        return new TxnConfigServer(ds);
    }
}

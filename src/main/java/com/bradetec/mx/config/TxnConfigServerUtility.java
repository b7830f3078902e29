package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryFileSystemService;

/**
 * A ConfigServerUtility whose config server is transacted: changes made through it apply when
 * the server's commit() is called.
 */
public class TxnConfigServerUtility extends ConfigServerUtility
{
    public TxnConfigServerUtility()
    {
        super();
    }

    protected IConfigServer createConfigServer(IDirectoryFileSystemService ds, boolean writeable)
        throws ConfigServiceException
    {
        // The writeable flag is not used here. Every server made is transacted, so changes wait
        // for its commit().
        return ConfigServerFactory.connectTransactedConfigServer(ds);
    }
}

package com.bradetec.mf.mgmtapi.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Job: the management API creates a container that starts a host manager, reads it back, updates
 * it and commits, all in one directory transaction. The directory service is a mock here.
 */
class MFMgmtBeanFactoryTest
{
    /**
     * One mock stands for both the file-system and the admin interface of the directory service.
     */
    final IDirectoryFileSystemService ds = mock(IDirectoryFileSystemService.class, withSettings().extraInterfaces(IDirectoryAdminService.class));
    final IDSTransaction txn = mock(IDSTransaction.class);

    MFMgmtBeanFactory connect() throws Exception
    {
        // Every transaction is this one mock, so the verifies below count calls across both
        // commits.
        when(ds.createTransaction()).thenReturn(txn);
        MFMgmtBeanFactory factory = new MFMgmtBeanFactory();
        factory.connect(ds);
        // The bean types come from the test schema and must be parsed before any bean is created.
        factory.getConfigServer().parseConfigTypes("urn:test",
            new File(getClass().getResource("/com/bradetec/mx/config/TestTypes.xsd").toURI()).getPath());
        return factory;
    }

    @Test
    void createReadUpdateCommit() throws Exception
    {
        MFMgmtBeanFactory factory = connect();
        IHostManagerBean hm = factory.createHostManagerBean("/Containers/c1/HM");
        IContainerBean container = factory.createContainerBean("/Containers/c1/c1");
        container.setStringAttribute("CONTAINER_NAME", "c1");
        container.setMaxThreads(50);
        IContainerBean.IStartupParams entry = container.getComponents().createEntry();
        entry.setAutoStart(true);
        entry.setConfigRef(hm);
        container.getComponents().addEntry("HM", entry);

        IContainerBean.IStartupParams read = container.getComponents().getEntry("HM");
        assertTrue(read.getAutoStart());
        assertEquals("/Containers/c1/HM", read.getConfigRef().getConfigBeanName());
        // The rejected value leaves the previous 50 in place.
        assertThrows(MgmtException.class, () -> container.setMaxThreads(0));
        assertEquals(50, container.getMaxThreads());

        factory.saveContainerBean(container);
        // Saving only queues the work. Nothing reaches the directory before commit.
        verify(ds, never()).executeTransaction(any());
        factory.commit();
        // Two creates: the container and the host manager it refers to.
        verify(txn, times(2)).addCreateElement(any());
        verify(ds).executeTransaction(txn);
        assertFalse(container.isNewBean());

        factory.deleteHostManagerBean(hm);
        // A delete also waits for the next commit.
        verify(txn, never()).addDeleteElement(any());
        factory.commit();
        verify(txn).addDeleteElement("/Containers/c1/HM");
    }

    @Test
    void rollbackDropsTheTransaction() throws Exception
    {
        MFMgmtBeanFactory factory = connect();
        IHostManagerBean hm = factory.createHostManagerBean("/Containers/c2/HM");
        factory.saveHostManagerBean(hm);
        // Rollback discards the saved host manager. The commit after it executes nothing, and
        // nothing is left in the local config.
        factory.rollback();
        factory.commit();
        verify(ds, never()).executeTransaction(any());
        assertNull(factory.getConfigServer().loadLocalConfigElement("/Containers/c2/HM"));
    }
}

package com.bradetec.mq.mgmtapi.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The queues of a broker through MQMgmtBeanFactory: default queues, updates, the system queue rule. */
class QueuesBeanTest
{
    @Test
    void queuesAreSeededUpdatedAndSystemQueuesKept() throws Exception
    {
        IDirectoryFileSystemService ds = mock(IDirectoryFileSystemService.class, withSettings().extraInterfaces(IDirectoryAdminService.class));
        when(ds.createTransaction()).thenReturn(mock(IDSTransaction.class));
        MQMgmtBeanFactory factory = new MQMgmtBeanFactory();
        factory.connect(ds);
        factory.getConfigServer().parseConfigTypes("urn:test",
            new File(getClass().getResource("/com/bradetec/mx/config/TestTypes.xsd").toURI()).getPath());

        IQueuesBean queues = factory.createQueuesBean("/Brokers/b1/Queues");
        IQueuesBean.IQueuesSetType set = queues.getQueues();
        assertTrue(set.getKeyNames().contains("SonicMQ.deadMessage"));
        assertEquals("System", set.getQueue("SonicMQ.deadMessage").getQueueType());

        IQueuesBean.IQueueAttributes q = set.createQueue();
        q.setQueueName("orders");
        q.setQueueMaxSize(500);
        set.addQueue("orders", q);
        set.getQueue("orders").setQueueMaxSize(600);
        assertEquals(600, set.getQueue("orders").getQueueMaxSize());

        assertThrows(MgmtException.class, () -> set.deleteQueue("SonicMQ.deadMessage"));
        set.deleteQueue("SampleQ1");
        assertFalse(set.getKeyNames().contains("SampleQ1"));
        factory.saveQueuesBean(queues);
        factory.commit();
        verify(ds).executeTransaction(any());
    }
}

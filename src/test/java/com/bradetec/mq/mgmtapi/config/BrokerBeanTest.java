package com.bradetec.mq.mgmtapi.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.IDirElement;

import org.junit.jupiter.api.Test;

/**
 * Job: a broker with its queues through MQMgmtBeanFactory, typed by the shipped schemas, stored
 * at commit in one transaction (the directory service is a mock here).
 */
class BrokerBeanTest
{
    @Test
    void brokerWithQueues() throws Exception
    {
        IDirectoryFileSystemService ds = mock(IDirectoryFileSystemService.class, withSettings().extraInterfaces(IDirectoryAdminService.class));
        IDSTransaction txn = mock(IDSTransaction.class);
        when(ds.createTransaction()).thenReturn(txn);
        // No meta attributes and no query results, so the factory sees an empty directory.
        when(ds.getMetaAttributes(anyString())).thenReturn(null);
        when(ds.getFSElements(any(Query.class), anyBoolean(), anyBoolean())).thenReturn(new IDirElement[0]);
        MQMgmtBeanFactory factory = new MQMgmtBeanFactory();
        factory.connect(ds);
        // The broker and queue types come from the shipped mq schema.
        factory.getConfigServer().parseConfigTypes("urn:mq:config", getClass().getResource("/schema/mq/mq.xsd").toString());

        IBrokerBean broker = factory.createBrokerBean("/Brokers/b1");
        broker.setBrokerName("b1");
        IQueuesBean.IQueuesSetType queues = broker.getQueuesBean().getQueues();
        // A new broker already holds the schema's default queues, among them SonicMQ.deadMessage
        // and SampleQ1.
        assertEquals("System", queues.getQueue("SonicMQ.deadMessage").getQueueType());
        IQueuesBean.IQueueAttributes q = queues.createQueue();
        q.setQueueName("orders");
        q.setQueueMaxSize(500);
        queues.addQueue("orders", q);
        assertEquals(500, queues.getQueue("orders").getQueueMaxSize());
        // The system dead message queue cannot be deleted. The sample queue below can.
        assertThrows(MgmtException.class, () -> queues.deleteQueue("SonicMQ.deadMessage"));
        queues.deleteQueue("SampleQ1");
        assertFalse(queues.getKeyNames().contains("SampleQ1"));

        factory.saveBrokerBean(broker);
        // Saving adds nothing to the transaction until commit.
        verify(txn, never()).addCreateElement(any());
        factory.commit();
        verify(txn, atLeast(5)).addCreateElement(any()); // the broker and the beans it refers to
        assertEquals("b1", factory.getBrokerBean("/Brokers/b1").getBrokerName());
    }

    @Test
    void clusterWithPolicyButNoDomainIsNotSaved() throws Exception
    {
        IDirectoryFileSystemService ds = mock(IDirectoryFileSystemService.class, withSettings().extraInterfaces(IDirectoryAdminService.class));
        when(ds.createTransaction()).thenReturn(mock(IDSTransaction.class));
        when(ds.getMetaAttributes(anyString())).thenReturn(null);
        when(ds.getFSElements(any(Query.class), anyBoolean(), anyBoolean())).thenReturn(new IDirElement[0]);
        MQMgmtBeanFactory factory = new MQMgmtBeanFactory();
        factory.connect(ds);
        factory.getConfigServer().parseConfigTypes("urn:mq:config", getClass().getResource("/schema/mq/mq.xsd").toString());

        IClusterBean cluster = factory.createClusterBean("/Clusters/c1");
        // A policy is set but no domain. Saving must fail with exactly this message.
        cluster.getConfigElementReferences().setAuthorizationPolicyConfigElementRef(factory.createAuthorizationPolicyBean("/Policies/p1"));
        assertEquals("Failed to save bean - Both domain and policy must be set on the cluster to enable security",
                     assertThrows(MgmtException.class, () -> factory.saveClusterBean(cluster)).getMessage());
    }
}

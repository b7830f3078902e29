package com.bradetec.mq.mgmtapi.config;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mx.config.DsXml;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: the management API on a directory service opened offline from its ds.xml: a container and
 * a broker with a queue are created and committed, read back after reconnecting, updated and
 * deleted; a bad value is refused.
 */
class OfflineMgmtTest
{
    /**
     * Parses both the mf and the mq schema, because this factory also reads container beans.
     */
    MQMgmtBeanFactory connect(String dsXml) throws Exception
    {
        MQMgmtBeanFactory f = new MQMgmtBeanFactory();
        f.connect("Dom1", dsXml, null, null);
        f.getConfigServer().parseConfigTypes("urn:mf:config", getClass().getResource("/schema/mf/mf.xsd").toString());
        f.getConfigServer().parseConfigTypes("urn:mq:config", getClass().getResource("/schema/mq/mq.xsd").toString());
        return f;
    }

    @Test
    void crudThroughDsXml(@TempDir File dir) throws Exception
    {
        // Every connection below opens the same store through this ds.xml, so what one commits the
        // next one reads.
        String dsXml = DsXml.make(dir);
        MFMgmtBeanFactory mf = new MFMgmtBeanFactory();
        mf.connect("Dom1", dsXml, null, null);
        mf.getConfigServer().parseConfigTypes("urn:mf:config", getClass().getResource("/schema/mf/mf.xsd").toString());
        // The folder is created before the container stored under it.
        mf.createFolder("/Containers");
        IContainerBean c = mf.createContainerBean("/Containers/c1");
        c.setMaxThreads(50);
        mf.saveContainerBean(c);
        mf.commit();
        // Disconnecting here makes the next factory read only what the commit stored.
        mf.disconnect();

        MQMgmtBeanFactory mq = connect(dsXml);
        mq.createFolder("/Brokers");
        IBrokerBean b = mq.createBrokerBean("/Brokers/b1");
        b.setBrokerName("b1");
        IQueuesBean.IQueueAttributes q = b.getQueuesBean().getQueues().createQueue();
        q.setQueueName("orders");
        q.setQueueMaxSize(500);
        b.getQueuesBean().getQueues().addQueue("orders", q);
        mq.saveBrokerBean(b);
        mq.commit();
        mq.disconnect();

        mq = connect(dsXml);
        assertEquals(50, mq.getContainerBean("/Containers/c1").getMaxThreads());
        IBrokerBean read = mq.getBrokerBean("/Brokers/b1");
        IQueuesBean.IQueuesSetType queues = read.getQueuesBean().getQueues();
        assertEquals(500, queues.getQueue("orders").getQueueMaxSize());
        assertThrows(MgmtException.class, () -> queues.deleteQueue("SonicMQ.deadMessage"));
        read.setBrokerName("b2");
        mq.saveBrokerBean(read);
        // The rename and the delete go into one commit.
        mq.deleteContainerBean(mq.getContainerBean("/Containers/c1"));
        mq.commit();
        mq.disconnect();

        MQMgmtBeanFactory mq2 = connect(dsXml);
        assertEquals("b2", mq2.getBrokerBean("/Brokers/b1").getBrokerName());
        // Reading a deleted bean throws rather than returning null.
        assertThrows(MgmtException.class, () -> mq2.getContainerBean("/Containers/c1"));
        mq2.disconnect();
    }
}

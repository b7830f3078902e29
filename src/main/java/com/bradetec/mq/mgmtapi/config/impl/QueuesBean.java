/*
 * Configuration bean for a queue set that fills the set with a fixed list of default queues when
 * created, unless it has been flagged as clustered. The cluster flag lives on this bean. The
 * nested set type reads it whenever a queue is added, so every added queue gets a CLUSTERED
 * attribute matching the parent. Deleting through the set refuses names that begin with "$" or the
 * system prefix.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractQueuesBean;

public class QueuesBean extends AbstractQueuesBean implements IQueuesBean
{
    /**
     * Starts false. setInCluster must run before createBean for the defaults to be skipped, and
     * before queues are added for them to be marked as clustered.
     */
    private boolean m_isInCluster = false;

    /**
     * Each row holds a queue name, optionally followed by an Integer max size and a type string.
     * The four sample rows carry only a name, so their other attributes keep whatever createQueue
     * gives them. The two system rows get 16*1024 = 16384 and 1*1024 = 1024.
     */
    private static final Object[][] defaultQueues =
    {
        {"SampleQ1"},
        {"SampleQ2"},
        {"SampleQ3"},
        {"SampleQ4"},
        {"SonicMQ.deadMessage", new Integer(16*1024), "System"},
        {"SonicMQ.routingQueue", new Integer(1*1024), "System"}
    };

    public QueuesBean(MgmtBeanFactory beanFactory)
    {
        super(beanFactory);
    }
    
    void setInCluster(boolean isInCluster)
    {
        m_isInCluster = isInCluster;
    }
    
    boolean isInCluster()
    {
        return m_isInCluster;
    }

    public void createBean(String viewName, String type, String cVersion, String pVersion) throws MgmtException
    {
        // The base bean is created first so getQueues has a parent to attach to; a clustered bean
        // returns right after with an empty queue set.
        super.createBean(viewName, type, cVersion, pVersion);
        
        //Check if this configuration is going to be used in a cluster.
        if (isInCluster())
        {
            //Default queues are not created when clustered.
            return;
        }
        
		//Create all default queues.
		IQueuesBean.IQueuesSetType queuesBean = this.getQueues();
		for (int i = 0; i < defaultQueues.length; i++)
		{
			IQueuesBean.IQueueAttributes queueBean = queuesBean.createQueue();
			queueBean.setQueueName((String)defaultQueues[i][0]);
			
			if (defaultQueues[i].length > 1)
			{
				queueBean.setQueueMaxSize(((Integer)defaultQueues[i][1]).intValue());
			}
			
			if (defaultQueues[i].length > 2)
			{
				queueBean.setQueueType((String)defaultQueues[i][2]);
			}
			
			// Stored under the queue name and routed through add, which stamps CLUSTERED from this
			// bean's flag; that flag is false here, since clustered beans returned earlier.
			queuesBean.addQueue((String)defaultQueues[i][0], queueBean);
		}
    }
    
    public IQueuesSetType getQueues() throws MgmtException
    {
        // Builds a fresh wrapper under the "QUEUES" tag on every call, bound to this bean as its
        // parent.
        return new QueuesSetType(this, "QUEUES", false);
    }
    
    static public class QueuesSetType extends AbstractQueuesSetType implements IQueuesSetType
    {
        public QueuesSetType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }

        public IQueueAttributes getQueue(String key) throws MgmtException {
            return super.getQueue(key);
        }

        public IQueueAttributes createQueue() throws MgmtException
        {
            return super.createQueue();
        }
        
        public void addQueue(String key, IQueueAttributes element)
                throws MgmtException {
            add(key, element);
        }

        public void add(String key, Object value)  throws MgmtException
        {
        	//Mark queues as clustered according to the parent bean
            if (value != null && value instanceof IQueueAttributes)
            {
            	// The parent must be a QueuesBean, because its flag is read through a cast; values
            	// that are not queue attributes are passed on untouched.
            	boolean isInCluster = ((QueuesBean)this.getParent()).isInCluster();
                ((IQueueAttributes)value).setBooleanAttribute("CLUSTERED", isInCluster);
            }
            super.add(key, value);
        }

        public void deleteQueue(String name) throws MgmtException
        {
            if (isSystemQueue(name))
            {
            	throw new MgmtException("Can't delete system queue.");
            }
            
            super.delete(name);
        }
        
    	private boolean isSystemQueue(String name)
    	{
    		// For example "$temp" and any name with the system prefix are refused, while
    		// "SampleQ1" passes; a null name throws from startsWith.
    		return name.startsWith("$") || name.startsWith("SonicMQ.");
    	}
    }
    
    static public class QueueAttributes extends AbstractQueueAttributes implements IQueueAttributes
    {
        public QueueAttributes(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }
    }
}

package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.gs.GSManager;

/*	Collects the node names added to a topic's GS rule configuration and
 *	passes them to the GS Manager as the new rule for that topic.
 */
public class UpdateGSRuleChangeHandler implements IAttributeChangeHandler
{
    private String m_topicName;
    /**
     * init keeps only the first broker passed; later calls are ignored.
     */
    private static Broker s_broker = null;

    public static void init(Broker broker)
    {
        if (s_broker == null) {
            s_broker = broker;
        }
    }


    /**
     * One handler is bound per topic; every change is applied to that topic's rule.
     */
    public UpdateGSRuleChangeHandler(String topicName) {
        m_topicName = topicName;
    }

    /**
     * Descriptor element was deleted
     */
    public void itemDeleted() {
    }

    /**
     * Invoked when the descriptor element changes (for non-singleton)
     *
     * @param newValue	new value (IDeltaAttributeSet of node names)
     */
    public void itemModified(Object newValue) {
        // A null change leaves the topic's rule untouched.
        if (newValue == null) {
            return;
        }

    	/*	Get the GS Manager
    	 */
        GSManager gm = AgentRegistrar.getAgentRegistrar().getGSManager();

        // The list passed to setRule holds only the values of newly added attributes, in array
        // order. Deleted or modified entries are not part of it.
        Vector nodes = new Vector();
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String[] newNodes = delta.getNewAttributesNames();
        for(int i = 0; i < newNodes.length; i++) {
            String nodeName = null;
            try {
                // A node whose value cannot be read is left out rather than failing the whole
                // update.
                nodeName = (String)delta.getNewValue(newNodes[i]);
            } catch (NotModifiedAttException e) {
            }

            if (nodeName != null) {
                nodes.addElement(nodeName);
            }
        }

        // update the rule
        gm.setRule(m_topicName, nodes);
    }
}

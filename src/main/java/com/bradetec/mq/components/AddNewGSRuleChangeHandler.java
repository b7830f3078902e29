package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.gs.GSManager;

/**
 * Handles GS Rule changes.
 * This class is intended to be a support class for the ConfigurationChangeBindHelper.
 *
 * It is used to handle newly added GS Rules to the container.
 *
 */
public class AddNewGSRuleChangeHandler implements IAttributeChangeHandler
{
    /**
     * The bind helper is static and only the first non-null value passed to the constructor is
     * kept. Later instances reuse it, unlike the other handlers, which overwrite it.
     */
    private static ConfigurationChangeBindHelper s_bindHelper        = null;

    /**
     * Construct a new AddNewGSRuleChangeHandler object
     */
    public AddNewGSRuleChangeHandler ( ConfigurationChangeBindHelper bindHelper)
    {
        if( s_bindHelper == null )
        {
            s_bindHelper = bindHelper;
        }
    } /* END Constructor */

    /**
     * Required implementation for the IAttributeChangeHandler interface
     * Return no meaningful implementation
     */
    public void itemDeleted()
    {
    }

    /**
     * Received a notification about a change in the handler attributes
     */
    public void itemModified( Object newValue )
    {
        // A null value or an empty delta returns before the GS manager is fetched.
        if( newValue == null ) return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        // get the new IAttributeSets for GS Rules
        String[] newAttributes = delta.getNewAttributesNames();
        int len = newAttributes.length;
        if( len == 0 ) return;

        // get a reference to the GS Manager
        GSManager gsManager = AgentRegistrar.getAgentRegistrar().getGSManager();

        IAttributeSet ruleAttributes = null;

        for( int i = 0; i < len; ++i )
        {
            try
            {
                ruleAttributes =
                    (IAttributeSet)delta.getNewValue(newAttributes[i]);
                // TOPIC is used as the rule key for setRule and both bindings, and it is not
                // null-checked here.
                String topicName  = (String)ruleAttributes.getAttribute("TOPIC");

                IAttributeSet nodesSet = (IAttributeSet)ruleAttributes.getAttribute("NODES");
                // With no NODES set the rule is stored with an empty node vector.
                Vector nodes = new Vector();

                if (nodesSet != null)
                {
                    // Nodes are taken from the values of the NODES set in map iteration order; the
                    // attribute names are discarded.
                    Iterator iterator = nodesSet.getAttributes().values().iterator();
                    while (iterator.hasNext())
                    {
                        nodes.addElement(iterator.next());
                    }
                }

                // The rule is applied before the update and remove handlers are bound, so the
                // handlers always refer to a rule that exists.
                gsManager.setRule(topicName, nodes);
                s_bindHelper.bindUpdateGSRuleChangeHandler( topicName, ruleAttributes);
                s_bindHelper.bindRemoveGSRuleChangeHandler( topicName, ruleAttributes);

            }
            catch (NotModifiedAttException nmae)
            {
            }
        }

    } /* END itemModified */


} /* END public class AddNewGSRuleChangeHandler */

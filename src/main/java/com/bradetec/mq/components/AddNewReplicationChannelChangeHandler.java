package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.ft.ReplicationChannel;

/**
 * Handles replication connections newly added to the broker's replication connection list: each
 * becomes a replication channel, bound to its attribute set as the broker does at startup.
 */
public class AddNewReplicationChannelChangeHandler implements IAttributeChangeHandler
{
    /**
     * Used for every new channel without a null check, so it must be given.
     */
    private ConfigurationChangeBindHelper m_bindHelper = null;

    public AddNewReplicationChannelChangeHandler(ConfigurationChangeBindHelper bindHelper)
    {
        m_bindHelper = bindHelper;
    }

    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        if (newValue == null) return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String[] newAttributes = delta.getNewAttributesNames();
        for (int i = 0; i < newAttributes.length; i++)
        {
            // Only NotModifiedAttException is caught per entry. Any other exception ends the loop,
            // and the later channels are not added.
            try
            {
                IAttributeSet conn = (IAttributeSet)delta.getNewValue(newAttributes[i]);
                String name = (String)conn.getAttribute("NAME");
                // The definition is read from the connection's name and attribute set the way it
                // is at startup.
                ReplicationConnDef def = ConfigPropertiesPopulator.getReplicationConnDef(name, conn);
                // The channel is added before its change handler is bound, so the handler is bound
                // to the channel just created.
                ReplicationChannel ch = ReplicationChannel.addChannel(def.getName(),
                        def.getProtocol(),
                        def.getPrimaryAddr(),
                        def.getPrimaryPort(),
                        def.getBackupAddr(),
                        def.getBackupPort(),
                        def.getWeight(),
                        def.getProperties());
                // null once the channels are shut down
                if (ch != null)
                    m_bindHelper.bindReplicationChannelChangeHandler(ch, def.getAttributeSet());
            }
            catch (NotModifiedAttException nmae)
            {
            }
        }
    }
}

package progress.message.jimpl;

import progress.message.jclient.Channel;

/**
 * Creates channel administrators. The implementation class is loaded by name, so that the client
 * does without the channel classes unless channels are used.
 */
public final class ChannelAdminFactory
{
    private static final String CHANNEL_ADMIN_CLASS = "progress.message.jimpl.channel.ChannelAdmin";

    private static final ChannelAdminFactory s_factory = new ChannelAdminFactory();

    private ChannelAdminFactory()
    {
    }

    public static ChannelAdminFactory getChannelAdminFactory()
    {
        return s_factory;
    }

    public ChannelAdmin createChannelAdmin()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // Each call makes a new instance. The class must be a ChannelAdmin subclass with an
        // accessible no-argument constructor, or this fails with a declared exception or a
        // ClassCastException.
        return (ChannelAdmin) Class.forName(CHANNEL_ADMIN_CLASS).newInstance();
    }

    /** An administrator of the given channel (the one a message about to be sent refers to). */
    public ChannelAdmin createChannelAdmin(Channel channel)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        ChannelAdmin admin = createChannelAdmin();
        admin.setChannel(channel);
        return admin;
    }
}

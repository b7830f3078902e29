package progress.message.jimpl.channel;

import java.io.IOException;

/** What is kept locally about a channel so that it can be resumed. */
public interface ChannelInformation
{
    /** Forgets the channel: its saved state is deleted and it is no longer unfinished. */
    public void deleteSaveChannelID() throws IOException;
}

package progress.message.broker;

import java.util.Properties;

/**
 * An acceptor of the broker as the rest of the broker sees it: its name, URL and settings.
 */
public interface IAcceptor
{
    public String getAcceptorName();
    /**
     * HTTPSAcceptor takes its SSL settings from these properties.
     */
    public Properties getProperties();
    public String getURL();
}

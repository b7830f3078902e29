package progress.message.broker;

import java.util.Properties;

/**
 * DOC
 */
public interface IAcceptor
{
    public String getAcceptorName();
    public Properties getProperties();
    public String getURL();
}

package progress.message.broker;

import java.util.Properties;

/**
 * The settings of a broker tool read from an ini file (key=value lines), optionally encrypted
 * with a password.
 */
public interface IBrokerConfig
{
    /** Names the ini file. */
    public void set(String file);

    /** Names the ini file and the password it is encrypted with. */
    public void set(String file, String pwd);

    /** Reads the ini file and returns its settings. */
    public Properties getPropertyObject() throws Exception;
}

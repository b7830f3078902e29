package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkInterceptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

import progress.message.net.ProgressInetAddress;

/**
 *
 * Utility interceptor providing InetAddress diagnostics
 * 
 */
public class ProgressEvsLinkInterceptor implements INetworkLinkInterceptor 
{
    /**
     * Eagerly created, stateless singleton, so one instance is shared by every link.
     */
    private static final ProgressEvsLinkInterceptor s_instance = new ProgressEvsLinkInterceptor();

    /**
     * @return the singleton that conforms to INetworkLinkInterceptor
     */
    public static INetworkLinkInterceptor getInstance()
    {
        return s_instance;
    }
    
    /**
     * Log link diagnostic details upon establishment, if diagnostics enabled
     */
    public void onLinkEstablished(IEvsNetworkLink link, String contextInfo)
    {
        // if diagnostics enabled, show local/remote IP info
        if (ProgressInetAddress.debugIPAddress())
        {
            // The message is built only when diagnostics are enabled, to avoid the string work
            // otherwise.
            ProgressInetAddress.showIPAddressDiagnostic("Link established (" + contextInfo + ") - local: " 
                            + link.getLocalInetAddress() + ":" + link.getLocalPort() 
                            + ", remote: " + link.getRemoteInetAddress() + ":" + link.getRemotePort());
        }   
    }
    
    /**
     * Map host string to InetAddress via ProgressInetAddress
     */
    public InetAddress getInetAddressByName(String host) throws EEvsIOException
    {
        try
        {
            // Resolution goes through ProgressInetAddress so its lookup rules apply to EVS links,
            // and the plain InetAddress it wraps is returned.
            return ProgressInetAddress.getByName(host).getDelegateInetAddress();
        }
        catch (UnknownHostException ex)
        {
            // UnknownHostException is rethrown as the EVS I/O exception type the interface
            // declares, keeping the cause.
            throw new EEvsIOException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Delegate to ProgressInetAddress for the local host name
     */
    public String getLocalHostName()
    {
        return ProgressInetAddress.getLocalHostName();
    }
}

package progress.message.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import progress.message.util.DebugState;

/**
 * An IP address as the connection layers use it, wrapping java.net.InetAddress. IPv6 addresses
 * can be given in the bracketed form URLs need.
 */
public class ProgressInetAddress
{
    private static final String DEBUG_NAME = "ProgressInetAddress";

    private final InetAddress m_delegate;

    public ProgressInetAddress(InetAddress address)
    {
        m_delegate = address;
    }

    public InetAddress getDelegateInetAddress()
    {
        return m_delegate;
    }

    public static ProgressInetAddress getByName(String host) throws UnknownHostException
    {
        return new ProgressInetAddress(InetAddress.getByName(host));
    }

    public static ProgressInetAddress getLocalHost() throws UnknownHostException
    {
        return new ProgressInetAddress(InetAddress.getLocalHost());
    }

    /** The loopback address. */
    public static ProgressInetAddress getLocalLoopbackAddress() throws UnknownHostException
    {
        return new ProgressInetAddress(InetAddress.getLoopbackAddress());
    }

    /** The wildcard address (all local addresses), for listening on every interface. */
    public static ProgressInetAddress getLocalAnyLocalAddress() throws UnknownHostException
    {
        // Port 0 with no host gives the wildcard address; only the address is kept. Nothing here
        // throws UnknownHostException.
        return new ProgressInetAddress(new InetSocketAddress(0).getAddress());
    }

    /**
     * The names and addresses of every address of every network interface that is up; loopback
     * ones only when includeLoopback is true.
     */
    public static Set<String> getAllHostnamesAndIps(Boolean includeLoopback)
    {
        // A TreeSet sorts the entries and drops duplicates. An address whose canonical name is
        // just its literal text appears once.
        Set<String> out = new TreeSet<String>();
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!ni.isUp())
                    continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                {
                    // A null includeLoopback counts as false.
                    if (a.isLoopbackAddress() && !Boolean.TRUE.equals(includeLoopback))
                        continue;
                    out.add(a.getHostAddress());
                    // This can do a reverse name lookup for each address, which may be slow.
                    out.add(a.getCanonicalHostName());
                }
            }
        }
        catch (SocketException e)
        {
            // On failure the addresses gathered so far are returned, and the set may be empty. The
            // error shows only when diagnostics are on.
            showIPAddressDiagnostic("network interfaces not readable", e);
        }
        return out;
    }

    /** The local host's name, or "localhost" when it cannot be found. */
    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            showIPAddressDiagnostic("local host name not found", e);
            return "localhost";
        }
    }

    /**
     * The textual address; with bracketIPv6 an IPv6 address is given as "[addr]", the form a
     * URL's host part takes.
     */
    public String getHostAddress(boolean bracketIPv6)
    {
        String a = m_delegate.getHostAddress();
        // IPv4 addresses are never bracketed.
        if (bracketIPv6 && m_delegate instanceof Inet6Address)
            return "[" + a + "]";
        return a;
    }

    public String getHostAddress()
    {
        return getHostAddress(false);
    }

    public String getHostName()
    {
        return m_delegate.getHostName();
    }

    public String getCanonicalHostName()
    {
        return m_delegate.getCanonicalHostName();
    }

    public boolean isLoopbackAddress()
    {
        return m_delegate.isLoopbackAddress();
    }

    /** True when address diagnostics are on (debug name "ProgressInetAddress"). */
    public static boolean debugIPAddress()
    {
        return DebugState.get(DEBUG_NAME);
    }

    public static void showIPAddressDiagnostic(String text)
    {
        showIPAddressDiagnostic(text, null);
    }

    /** Writes text (and the error, if any) to standard error when address diagnostics are on. */
    public static void showIPAddressDiagnostic(String text, Throwable error)
    {
        if (debugIPAddress())
            System.err.println(DEBUG_NAME + ": " + text + (error != null ? " (" + error + ")" : ""));
    }

    public boolean equals(Object o)
    {
        // Equality and the hash code follow the wrapped address only.
        return (o instanceof ProgressInetAddress) && m_delegate.equals(((ProgressInetAddress)o).m_delegate);
    }

    public int hashCode()
    {
        return m_delegate.hashCode();
    }

    public String toString()
    {
        return m_delegate.toString();
    }
}

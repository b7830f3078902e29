package progress.message.zclient;

import java.net.MalformedURLException;

/**
 * A broker's address: [protocol://]host[:port], with protocol tcp (the default), ssl, http or
 * https. Without a port, tcp and ssl use 2506, http 80 and https 443. An IPv6 host is written in
 * brackets.
 */
public class BrokerURL {
  public static final int DEFAULT_PORT = 2506;

  private final String m_protocol;
  private final String m_host;
  private final int m_port;

  public BrokerURL(String url) throws MalformedURLException {
    if (url == null || url.trim().length() == 0) {
      throw new MalformedURLException("empty broker URL");
    }
    String s = url.trim();
    String protocol = "tcp";
    // Without "://" the whole string is host[:port] and tcp is assumed. The protocol is matched
    // case-insensitively.
    int i = s.indexOf("://");
    if (i >= 0) {
      protocol = s.substring(0, i).toLowerCase();
      s = s.substring(i + 3);
    }
    if (!protocol.equals("tcp") && !protocol.equals("ssl") && !protocol.equals("http") && !protocol.equals("https")) {
      throw new MalformedURLException("unknown protocol in broker URL: " + url);
    }
    // Everything from the first '/' on, such as a path, is dropped.
    int slash = s.indexOf('/');
    if (slash >= 0) {
      s = s.substring(0, slash);
    }
    String host;
    String port = null;
    // Brackets keep an IPv6 host's colons apart from the port: "[::1]:2507" gives host ::1 and
    // port 2507.
    if (s.startsWith("[")) {
      int close = s.indexOf(']');
      if (close < 0) {
        throw new MalformedURLException("bad host in broker URL: " + url);
      }
      host = s.substring(1, close);
      if (s.length() > close + 1) {
        if (s.charAt(close + 1) != ':') {
          throw new MalformedURLException("bad host in broker URL: " + url);
        }
        // An empty port after "]:" fails parseInt and is rejected.
        port = s.substring(close + 2);
      }
    } else {
      // Without brackets the last colon starts the port: "host:2507" gives host "host" and port
      // 2507.
      int colon = s.lastIndexOf(':');
      host = (colon < 0) ? s : s.substring(0, colon);
      port = (colon < 0) ? null : s.substring(colon + 1);
    }
    if (host.length() == 0) {
      throw new MalformedURLException("no host in broker URL: " + url);
    }
    int p;
    if (port == null) {
      p = protocol.equals("http") ? 80 : protocol.equals("https") ? 443 : DEFAULT_PORT;
    } else {
      try {
        p = Integer.parseInt(port);
      } catch (NumberFormatException e) {
        throw new MalformedURLException("bad port in broker URL: " + url);
      }
      if (p <= 0 || p > 65535) {
        throw new MalformedURLException("bad port in broker URL: " + url);
      }
    }
    m_protocol = protocol;
    m_host = host;
    m_port = p;
  }

  /** The broker at host and port, reached over protocol (tcp when null). */
  public BrokerURL(String host, int port, String protocol) throws MalformedURLException {
    this(join(host, port, protocol));
  }

  private static String join(String host, int port, String protocol) throws MalformedURLException {
    if (host == null || host.trim().length() == 0) {
      throw new MalformedURLException("no host in broker URL");
    }
    String h = host.trim();
    // A host with a colon is put in brackets so that the parsing constructor can tell it from the
    // appended port. The port is range-checked there.
    return (protocol == null ? "tcp" : protocol.trim()) + "://" + (h.indexOf(':') >= 0 && !h.startsWith("[") ? "[" + h + "]" : h) + ":" + port;
  }

  /** The URL as protocol://host:port. */
  public String getBrokerURL() {
    return toString();
  }

  /** tcp, ssl, http or https: the socket type of the connection. */
  public String getBrokerProtocol() {
    return m_protocol;
  }

  public String getBrokerHostName() {
    return m_host;
  }

  public int getBrokerPort() {
    return m_port;
  }

  public String toString() {
    // Brackets a host with colons again, so that this text parses back to the same URL.
    return m_protocol + "://" + (m_host.indexOf(':') >= 0 ? "[" + m_host + "]" : m_host) + ":" + m_port;
  }
}

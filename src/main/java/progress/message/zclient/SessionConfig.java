package progress.message.zclient;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Process-wide settings of the client runtime (shared by the broker, which runs the same layer):
 * buffer sizes, timeouts, the supported session versions, the log, and the naming rules of
 * application ids and system subjects.
 */
public final class SessionConfig {
  private SessionConfig() {
  }

  // ---------------------------------------------------------------- log

  public static final int SEVERE = 1;
  public static final int WARNING = 2;
  public static final int INFO = 3;
  public static final int TRACE = 4;

  private static PrintStream s_log = System.out;
  private static final SimpleDateFormat s_dateFormat = new SimpleDateFormat("[yy/MM/dd HH:mm:ss]");

  public static int getLevelSevere() {
    return SEVERE;
  }

  public static int getLevelWarning() {
    return WARNING;
  }

  public static int getLevelInfo() {
    return INFO;
  }

  public static PrintStream getLog() {
    return s_log;
  }

  public static void setLog(PrintStream log) {
    s_log = (log == null) ? System.out : log;
  }

  public static void logln(String s) {
    PrintStream log = s_log;
    synchronized (log) {
      log.println(s);
      log.flush();
    }
  }

  public static void logMessage(String s) {
    logMessage(s, null, INFO);
  }

  public static void logMessage(String s, int level) {
    logMessage(s, null, level);
  }

  public static void logMessage(Throwable t, int level) {
    logMessage(t == null ? null : t.toString(), t, level);
  }

  public static void logMessage(String s, Throwable t, int level) {
    String stamp;
    synchronized (s_dateFormat) {
      stamp = s_dateFormat.format(new Date());
    }
    String kind = (level == SEVERE) ? " SEVERE: " : (level == WARNING) ? " WARNING: " : " ";
    PrintStream log = s_log;
    synchronized (log) {
      log.println(stamp + kind + s);
      if (t != null && (level <= WARNING || DEBUG)) {
        t.printStackTrace(log);
      }
      log.flush();
    }
  }

  // ---------------------------------------------------------------- flags

  public static boolean CONFIGURED = false;
  public static boolean DEBUG = Boolean.getBoolean("progress.message.debug");
  public static boolean FLOW_DEBUG = false;
  public static String DEBUG_FILTERS = "";
  public static boolean IN_BROKER = false;
  public static boolean BROKER_EXITING = false;
  public static boolean DIAG_MGRAM_HISTORY = false;
  public static boolean DBCLEANER_ASSERTION_RECOVERY = false;
  public static boolean FT_SYNC_PING = true;
  public static boolean TCP_NODELAY = true;
  public static boolean DISABLE_NIO = false;
  public static boolean USE_EVS_HTTP = false;
  public static boolean USE_EVS_BLOCKING = false;
  public static boolean USE_EVS_BLOCKING_HTTP_CLIENT = false;
  public static String COMPRESSION_FACTORY = null;
  public static String LOGIN_SPI_CLASS_NAME = null;

  /** "uid" or "uid/appid" entries, separated by commas; "*" matches anything. */
  public static String CAPTURE_BUFFER_FILTER = "";
  public static int LISTENER_CAPTURE_BUFFER_SIZE = 0;

  /**
   * Reads the settings given as system properties (progress.message.NAME). Called once, before
   * the first connection.
   */
  public static synchronized void sessionLoadConfig() {
    if (CONFIGURED) {
      return;
    }
    DEBUG = getBoolean("DEBUG", DEBUG);
    FLOW_DEBUG = getBoolean("FLOW_DEBUG", FLOW_DEBUG);
    TCP_NODELAY = getBoolean("TCP_NODELAY", TCP_NODELAY);
    DISABLE_NIO = getBoolean("DISABLE_NIO", DISABLE_NIO);
    MAX_MSG_SIZE = getInt("MAX_MSG_SIZE", MAX_MSG_SIZE);
    CAPTURE_BUFFER_FILTER = System.getProperty("progress.message.CAPTURE_BUFFER_FILTER", CAPTURE_BUFFER_FILTER);
    LISTENER_CAPTURE_BUFFER_SIZE = getInt("LISTENER_CAPTURE_BUFFER_SIZE", LISTENER_CAPTURE_BUFFER_SIZE);
    COMPRESSION_FACTORY = System.getProperty("progress.message.COMPRESSION_FACTORY", COMPRESSION_FACTORY);
    LOGIN_SPI_CLASS_NAME = System.getProperty("progress.message.LOGIN_SPI_CLASS_NAME", LOGIN_SPI_CLASS_NAME);
    CONFIGURED = true;
  }

  /**
   * The login SPI object of the named class (a com.bradetec.security.pass.client.ILogin), or null
   * when no name is given or the class cannot be made (then a warning is logged).
   */
  public static com.bradetec.security.pass.client.ILogin createILoginInstance(String className) {
    if (className == null || className.trim().length() == 0) {
      return null;
    }
    try {
      return (com.bradetec.security.pass.client.ILogin) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    } catch (Exception | LinkageError e) {
      logMessage("Cannot create the login SPI " + className, e, WARNING);
      return null;
    }
  }

  /**
   * HTTPS connections go through the HTTP proxy (http.proxyHost, http.proxyPort) unless an HTTPS
   * proxy is set of its own.
   */
  public static synchronized void initHTTPSProxySetting() {
    String host = System.getProperty("http.proxyHost");
    if (host != null && System.getProperty("https.proxyHost") == null) {
      System.setProperty("https.proxyHost", host);
      String port = System.getProperty("http.proxyPort");
      if (port != null && System.getProperty("https.proxyPort") == null) {
        System.setProperty("https.proxyPort", port);
      }
    }
  }

  private static boolean getBoolean(String name, boolean dflt) {
    String v = System.getProperty("progress.message." + name);
    return (v == null) ? dflt : v.trim().equalsIgnoreCase("true");
  }

  private static int getInt(String name, int dflt) {
    String v = System.getProperty("progress.message." + name);
    if (v == null) {
      return dflt;
    }
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  /**
   * Whether capture is enabled for the client uid/appid by CAPTURE_BUFFER_FILTER.
   */
  public static boolean matchCaptureFilterToUidAppid(String uid, String appid) {
    if (CAPTURE_BUFFER_FILTER == null || CAPTURE_BUFFER_FILTER.length() == 0) {
      return false;
    }
    StringTokenizer st = new StringTokenizer(CAPTURE_BUFFER_FILTER, ",");
    while (st.hasMoreTokens()) {
      String entry = st.nextToken().trim();
      int slash = entry.indexOf('/');
      String u = (slash < 0) ? entry : entry.substring(0, slash);
      String a = (slash < 0) ? "*" : entry.substring(slash + 1);
      if ((u.equals("*") || u.equals(uid)) && (a.equals("*") || a.equals(appid))) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- sizes and timeouts

  /** Largest message accepted, in bytes; 0 or less means no limit. */
  public static int MAX_MSG_SIZE = 0;
  public static final int MAX_MSG_SIZE_BROKER_DEFAULT = 10 * 1024 * 1024;

  public static void setMaxMsgSize(int size) {
    MAX_MSG_SIZE = size;
  }

  public static int IO_SECURITY_BUFFER_SIZE = 8192;

  public static int INITIAL_RCV_IO_BUFFER_SIZE = 8192;
  public static int MIN_RCV_IO_BUFFER_SIZE = 1024;
  public static int MAX_RCV_IO_BUFFER_SIZE = 65536;
  public static int INITIAL_SEND_IO_BUFFER_SIZE = 8192;
  public static int MIN_SEND_IO_BUFFER_SIZE = 1024;
  public static int MAX_SEND_IO_BUFFER_SIZE = 65536;

  public static int SOCKET_INITIAL_RCV_BUFFER_SIZE = 65536;
  public static int SOCKET_MIN_RCV_BUFFER_SIZE = 8192;
  public static int SOCKET_MAX_RCV_BUFFER_SIZE = 262144;
  public static int SOCKET_INITIAL_SEND_BUFFER_SIZE = 65536;
  public static int SOCKET_MIN_SEND_BUFFER_SIZE = 8192;
  public static int SOCKET_MAX_SEND_BUFFER_SIZE = 262144;

  public static int HTTP_INITIAL_RCV_IO_BUFFER_SIZE = 8192;
  public static int HTTP_MIN_RCV_IO_BUFFER_SIZE = 1024;
  public static int HTTP_MAX_RCV_IO_BUFFER_SIZE = 65536;
  public static int HTTP_INITIAL_SEND_IO_BUFFER_SIZE = 8192;
  public static int HTTP_MIN_SEND_IO_BUFFER_SIZE = 1024;
  public static int HTTP_MAX_SEND_IO_BUFFER_SIZE = 65536;

  public static int HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE = 65536;
  public static int HTTP_SOCKET_MIN_RCV_BUFFER_SIZE = 8192;
  public static int HTTP_SOCKET_MAX_RCV_BUFFER_SIZE = 262144;
  public static int HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE = 65536;
  public static int HTTP_SOCKET_MIN_SEND_BUFFER_SIZE = 8192;
  public static int HTTP_SOCKET_MAX_SEND_BUFFER_SIZE = 262144;

  /** seconds */
  public static int HTTP_PING_TIMEOUT = 60;
  /** milliseconds */
  public static int HTTP_CONNECT_TIMEOUT = 30000;
  /** milliseconds */
  public static int HTTP_CLOSE_TIMEOUT = 5000;

  /** milliseconds */
  public static final int JMS_SEND_TIMEOUT_DEFAULT = 30000;
  public static final String JMS_SESSION_NAME_DEFAULT = "";

  // channels (recoverable file and stream transfers)
  public static final long DEFAULT_CHANNEL_TIMEOUT = 30000;
  public static final int DEFAULT_FRAGMENT_SIZE = 32768;
  public static final int DEFAULT_RETRY_COUNT = 5;
  public static final long DEFAULT_RETRY_INTERVAL = 5000;
  public static final int DEFAULT_WINDOW_SIZE = 8;

  /**
   * Session key size, in bits, the broker names in its connect success reply: the strength of the
   * default cipher suite's DES key (crypto.MessageProtection takes 56, 40 or 0).
   */
  public static int getKeyBits() {
    return 56;
  }

  // ---------------------------------------------------------------- versions

  public static final String RELEASE_NAME = Version.MAJOR_VERSION + "." + Version.MINOR_VERSION + "." + Version.POINT_VERSION;
  public static final String RELEASE = RELEASE_NAME;
  public static final String RELEASE_BANNER = "Release " + RELEASE_NAME + " Build Number " + Version.BUILD_NUMBER;

  /** Session versions a client accepts from, and the broker accepts from, each kind of peer. */
  public static final byte[] SUPPORTED_CLIENT_SESSION_VERS = {22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
  public static final byte[] SUPPORTED_JMSCLIENT_SESSION_VERS = SUPPORTED_CLIENT_SESSION_VERS;
  public static final byte[] SUPPORTED_IB_SESSION_VERS = {30, 31, 32};
  public static final byte[] SUPPORTED_CAA_SESSION_VERS = {30, 31, 32};

  /** Database versions of an older broker that can be upgraded in place. */
  public static final int[] UPGRADABLE_BROKER_DB_VERSIONS = {};

  // ---------------------------------------------------------------- messages

  public static String ADMIN_CLIENT_DEAD = prAccessor.getString("ADMIN_CLIENT_DEAD");
  public static String BAD_HOST_FORMAT = prAccessor.getString("BAD_HOST_FORMAT");
  public static String CONNECT_EXCEPTION = prAccessor.getString("CONNECT_EXCEPTION");
  public static String CONNECT_LOW_LEVEL_ERR = prAccessor.getString("CONNECT_LOW_LEVEL_ERR");
  public static String CONNECT_MAX_EXCEEDED = prAccessor.getString("CONNECT_MAX_EXCEEDED");
  public static String CONNECT_REJECTED = prAccessor.getString("CONNECT_REJECTED");
  public static String ERRMSG_TXN_ACC_VIOL = prAccessor.getString("ERRMSG_TXN_ACC_VIOL");
  public static String IB_CONNECT_REFUSED = prAccessor.getString("IB_CONNECT_REFUSED");
  public static String INVALID_BEG_TXN_REPLY = prAccessor.getString("INVALID_BEG_TXN_REPLY");
  public static String IP_ADDRESS_MAX_EXCEEDED = prAccessor.getString("IP_ADDRESS_MAX_EXCEEDED");
  public static String PARAM_IS_NULL = prAccessor.getString("PARAM_IS_NULL");
  public static String REQ_TIMEOUT = prAccessor.getString("REQ_TIMEOUT");
  public static String SUB_REQ_ERROR = prAccessor.getString("SUB_REQ_ERROR");
  public static String UNKNOWN_REQ_CODE = prAccessor.getString("UNKNOWN_REQ_CODE");

  // ---------------------------------------------------------------- names

  /** The routing node name of HTTP direct destinations. */
  public static final String SONIC_HTTP = "HTTP";

  public static final String JMS_CONNECTION_APPID_SUFFIX = "$CONNECTION$";
  public static final String TMP_APPID_PREFIX = "$TMP$";
  public static final String REQUEST_TMP_APPID = "$REQUEST$";

  private static final String DURABLE_PREFIX = "$DURABLE$";
  private static final String SESSION_TAG = "$SESSION$";
  private static final String QR_TAG = "$QR$";
  private static final String CC_TAG = "$CC$";
  private static final String NONDURABLE_TAG = "$NONDURABLE$";
  private static final String GROUP_SUBSCRIPTION_TAG = "$GROUPSUBSCRIPTION$";

  private static final String ADMIN_PREFIX = "$ISYS.admin.";
  private static final String DIRECTED_PREFIX = "$ISYS.USERS.";
  private static final String CLIENT_PREFIX = "$SYS.client.";

  /** Subjects of the system's own traffic start with $SYS, $ISYS or $QSYS. */
  public static boolean isSystemSubject(String subject) {
    return subject != null
        && (subject.startsWith("$SYS") || subject.startsWith("$ISYS") || subject.startsWith("$QSYS"));
  }

  public static boolean isSystemSubject(ISubject subject) {
    return subject != null && isSystemSubject(subject.getSubjectString());
  }

  /** Prefix of the subjects that a client's administrative requests go to. */
  public static String getAdminPrefix(String uid, String appid) {
    return ADMIN_PREFIX + uid + "." + appid;
  }

  /** The uid of an admin subject made by getAdminPrefix, or null. */
  public static String getUidFromAdminSubject(String subject) {
    String[] parts = splitAdminSubject(subject);
    return (parts == null) ? null : parts[0];
  }

  /** The appid of an admin subject made by getAdminPrefix, or null. */
  public static String getAppidFromAdminSubject(String subject) {
    String[] parts = splitAdminSubject(subject);
    return (parts == null) ? null : parts[1];
  }

  public static String getUidFromAdminSubject(ISubject subject) {
    return subject == null ? null : getUidFromAdminSubject(subject.getSubjectString());
  }

  public static String getAppidFromAdminSubject(ISubject subject) {
    return subject == null ? null : getAppidFromAdminSubject(subject.getSubjectString());
  }

  private static String[] splitAdminSubject(String subject) {
    if (subject == null || !subject.startsWith(ADMIN_PREFIX)) {
      return null;
    }
    StringTokenizer st = new StringTokenizer(subject.substring(ADMIN_PREFIX.length()), ".");
    if (st.countTokens() < 2) {
      return null;
    }
    return new String[] {st.nextToken(), st.nextToken()};
  }

  /** Prefix of the notices the client runtime gives its own application. */
  public static String getClientPrefix() {
    return CLIENT_PREFIX;
  }

  /** Prefix of the directed subjects of one kind (reply, TemporaryTopics...). */
  public static String getDirectedSubjectPrefix(String kind) {
    return DIRECTED_PREFIX + kind + ".";
  }

  /**
   * The subject that directs messages to one client: kind, uid, appid, routing node and broker.
   */
  public static String getDirectedSubject(String uid, String appid, String node, String broker, String kind) {
    return getDirectedSubjectPrefix(kind) + uid + "." + appid + "." + node + "." + broker;
  }

  /**
   * The client id of uid/appid: the subject codes of the two levels, the uid's in the low 4 bytes
   * and the appid's in the high 4, as the broker reads them back from the uid and appid levels of
   * the client's admin and directed subjects.
   */
  public static long stringToClientId(String uid, String appid) {
    long low = SubjectUtil.computeSCode(uid, 0, uid.length()) & 0xFFFFFFFFL;
    long high = ((long) SubjectUtil.computeSCode(appid, 0, appid.length())) << 32;
    return low | high;
  }

  /**
   * The appid of a durable subscription. The second form (alternate true), a connection consumer's,
   * separates the client id and the name by a doubled '$'. Client ids hold no '$'.
   */
  public static String createDurableAppid(String clientId, String name, boolean alternate) {
    return DURABLE_PREFIX + clientId + (alternate ? "$$" : "$") + name;
  }

  public static String getDurableJMSClientIDFromAppid(String appid) {
    if (appid == null || !appid.startsWith(DURABLE_PREFIX)) {
      return null;
    }
    String rest = appid.substring(DURABLE_PREFIX.length());
    int i = rest.indexOf('$');
    return (i < 0) ? rest : rest.substring(0, i);
  }

  public static String getDurableSubNameFromAppid(String appid) {
    if (appid == null || !appid.startsWith(DURABLE_PREFIX)) {
      return null;
    }
    String rest = appid.substring(DURABLE_PREFIX.length());
    int i = rest.indexOf('$');
    if (i < 0) {
      return null;
    }
    while (i < rest.length() && rest.charAt(i) == '$') {
      i++;
    }
    return rest.substring(i);
  }

  public static boolean isNonDurableSubscriber(String appid) {
    return appid != null && appid.indexOf(NONDURABLE_TAG) >= 0;
  }

  public static boolean isJMSSession(String appid) {
    return appid != null && appid.indexOf(SESSION_TAG) >= 0;
  }

  public static boolean isGroupSubscriptionAppid(String appid) {
    return appid != null && appid.indexOf(GROUP_SUBSCRIPTION_TAG) >= 0;
  }

  /** Messages may be flowed to disk for the JMS sessions, subscribers and receivers of a connection. */
  public static boolean isFlowToDiskSupported(String appid) {
    return appid != null
        && (appid.indexOf(SESSION_TAG) >= 0 || appid.indexOf(NONDURABLE_TAG) >= 0 || appid.indexOf(QR_TAG) >= 0);
  }

  /** The connect id part of a session appid (connect id + "$SESSION$" + ...). */
  public static String getConnectIDFromSessionAppID(String appid) {
    return prefixBefore(appid, SESSION_TAG);
  }

  /** The connect id part of a queue receiver appid (connect id + ["$CC$"] "$QR$" + counter). */
  public static String getConnectIDFromQueueReceiverAppid(String appid) {
    String s = prefixBefore(appid, QR_TAG);
    return (s == null) ? null : stripSuffix(s, CC_TAG);
  }

  /** The connect id part of a subscriber appid (connect id + "$NONDURABLE$" or "$CC$" ...). */
  public static String getConnectIDFromSubscriberAppid(String appid) {
    String s = prefixBefore(appid, NONDURABLE_TAG);
    if (s == null) {
      s = prefixBefore(appid, CC_TAG);
    }
    return s;
  }

  private static String prefixBefore(String appid, String tag) {
    if (appid == null) {
      return null;
    }
    int i = appid.indexOf(tag);
    return (i < 0) ? null : appid.substring(0, i);
  }

  private static String stripSuffix(String s, String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  /**
   * Makes the point-to-point flow control handler for a connection. Both client connections and
   * broker client contexts get the current (P28) handler, working on the context's own queue.
   */
  public static IPTPFlowControlHandler createPTPFlowControlHandler(
      progress.message.zclient.xonce.IOutboundContext context) {
    return new PTPFlowControlHandlerP28(context.getFlowControllableOutputQueue(), context);
  }

  /**
   * The product version this side reports in a connect handshake (the version a client's connect
   * parameters carry).
   */
  public static progress.message.util.VersionData getCurrentVersionData() {
    return new ClientConnectParms(0, 0, 0, 0).getProductVersion();
  }
}

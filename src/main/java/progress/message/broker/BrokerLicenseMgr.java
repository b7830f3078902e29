/*
 * Decodes a broker license key into connection, address and feature limits. It keeps the first
 * instance built as a shared one and enforces those limits while the broker runs. The constructor
 * passes the key to the parent, then reads the limits and the expiration month and year through a
 * BrokerProductDecoder. init fills the base identity fields and rejects any product code outside
 * its fixed list. createLicenseMgr must run before the static connection check, because that check
 * reads the shared instance. Connection checks combine the license maximum with the locally
 * configured one, the address check keeps a growing list of distinct sources, and two checks throw
 * when an evaluation period or a key expiration has passed.
 */
package progress.message.broker;

import com.bradetec.mf.common.license.LicenseMgr;
import com.bradetec.mq.components.BrokerComponent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

import progress.message.net.ProgressInetAddress;
import progress.message.resources.prMessageFormat;

public final class BrokerLicenseMgr extends LicenseMgr {
    
    // the host at which the broker is running
    String m_ipAddress = null;
    
    // the number of concurrent connection allowed
    int m_maxConnections;
    
    /**
     * The constructor sets this and m_enableQoP to true for every key, so only the local
     * configuration can show them as disabled in the banner.
     */
    private boolean m_enableSecurity = false;
    
    boolean m_enableQoP = false;
    
    // is the broker allowed to start in an interbroker multiplex group
    boolean m_enableInterbroker = true;
    
    // is the broker allowed to start in a routing fabric
    boolean m_enableRouting = true;
    
    // is the broker allowed to run fault tolerant
    boolean m_enableFaultTolerance = true;
    
    // is the broker allowed to listen for HTTP connections
    boolean m_enableHTTPDirect = true;

    /**
     * -1 means no limit on distinct client addresses; the check and registration methods return at
     * once on that value, and the banner mentions the limit only when it is above zero.
     */
    int m_maxIPAddresses = -1;

    String m_ipLocalhost = null;
    
    /**
     * Distinct addresses already admitted, stored as strings; it grows through checkIPAddressLimit
     * and registerIPAddressInUse, and its size is compared against m_maxIPAddresses.
     */
    Vector m_ipAddresses = new Vector();

    // Evaluation license expiration
    private boolean m_hasExpiration            = false;
    /**
     * Both stay -1 unless the key carries an expiration; the month is stored 1-based and converted
     * in checkExpiration.
     */
    private int     m_expirationMonth          = -1;
    private int     m_expirationYear           = -1;
    
    /**
     * Shared instance set by the first createLicenseMgr call; it is null until then and is read by
     * getLicenseMgr and the static connection checks.
     */
    private static BrokerLicenseMgr s_lm = null;

    
    private BrokerLicenseMgr(String controlCode) throws Exception {
    	super(controlCode);

        // The decoder is built from the key together with the broker's major.minor version string;
        // init builds its own decoder from the same inputs.
        BrokerProductDecoder pd =  
            new BrokerProductDecoder(        
                Config.MAJOR_VERSION + "." + Config.MINOR_VERSION,
                controlCode);
        m_maxConnections = pd.getMaxConnections();
        m_maxIPAddresses = pd.getMaxIPAddresses();
        m_enableInterbroker = pd.isInterbrokerAllowed();
        m_enableRouting = pd.isRoutingAllowed();
        m_enableHTTPDirect = pd.isHttpDirectAllowed();
        m_enableSecurity = true;
        m_enableQoP = true; // if security is enabled, so is QoP
        m_enableFaultTolerance = pd.isFaultToleranceAllowed();
 
        m_hasExpiration = pd.hasExpiration();
        if (m_hasExpiration)
        {
            m_expirationMonth = pd.getExpirationMonth();
            m_expirationYear = pd.getExpirationYear();
        }

        if (DEBUG) {
            System.out.println(
                "Product= " + m_product + ", serial= " + m_serial);
            System.out.println(
                "MaxConnections= " + m_maxConnections +
                ", m_enableSecurity= " + m_enableSecurity +
                ", m_enableQoP= " + m_enableQoP +
                ", m_enableInterbroker= " + m_enableInterbroker +
                ", m_enableRouting= " + m_enableRouting +
                ", m_enableHTTPDirect= " + m_enableHTTPDirect);
        }
        
    }

    /**
     * Builds a new manager on each call and returns it, but only the first one becomes the shared
     * instance. Later keys never replace it, so the static checks keep using the first key's
     * limits. The method is synchronized so two concurrent first calls cannot both set the shared
     * field.
     */
    public static synchronized LicenseMgr createLicenseMgr(
        String controlCode) throws Exception {
        
        BrokerLicenseMgr lm = new BrokerLicenseMgr(controlCode);
        if (s_lm == null)
            s_lm = lm;
        
        return lm;
    }
    
    public static LicenseMgr getLicenseMgr() {
        return s_lm;
    }

    /**
     * Fills the parent's identity fields from the key, reading the evaluation period only for
     * evaluation keys. Any product code outside the switch list ends in an exception carrying the
     * STR293 message.
     */
    protected synchronized void init(String controlCode) throws Exception {
        // Add additional fields that can be retrieved from the license key
        BrokerProductDecoder pd =  
            new BrokerProductDecoder(        
                Config.MAJOR_VERSION + "." + Config.MINOR_VERSION,
                controlCode);
        
        m_controlNumber = controlCode;
        m_product = pd.getProductCode();
        m_productName = pd.getProductName();
        m_count = pd.getCount();
        m_serial = pd.getSerialNumber();
        m_eval = pd.isEvaluationMode();
        if (m_eval) m_evalPeriod = pd.getEvaluationPeriod();
        
        switch (m_product) {
        case 35:
        case 43:
        case 2022:
        case 2023:
        case 2029:
        case 2486:
        case 2487:
        case 3117:
        case 3204:
        case 6521:
        case 7703:
        case 7704:
        case 7708:
        case 7710:
            break;
        default:
            //unknown family code
            throw new Exception(prAccessor.getString("STR293"));
        }        
    }
    
    /** The serial number of the control number. */
    public int getSerial() {
        return m_serial;
    }

    /**
     * Builds tab-indented lines from localized patterns, each ending in Broker.NEWLINE. Evaluation
     * and expiration lines appear only when the key has them, and the address limit line appears
     * only when a positive limit exists.
     */
    public String getLicenseBanner() {
        StringBuffer licenseBanner = new StringBuffer();
        

        Object[] obj = null;
        obj = new Object[]{
                Config.BROKER_NAME,
                Config.ROUTING_NODE_NAME
            };
        licenseBanner.append('\t');
        licenseBanner.append(
            prMessageFormat.format(
                prAccessor.getString("BROKER_NAMES"),
                obj));
        licenseBanner.append(Broker.NEWLINE);
        
        if (m_eval) {
            obj = new Object[]{new Integer(m_count).toString()};
            licenseBanner.append('\t');
            licenseBanner.append(
                prMessageFormat.format(
                    prAccessor.getString("EVAL_NOTIFICATION1"),
                    obj));            
            licenseBanner.append(Broker.NEWLINE);
            licenseBanner.append('\t');
            licenseBanner.append(prAccessor.getString("EVAL_NOTIFICATION2"));
            licenseBanner.append(Broker.NEWLINE);
            licenseBanner.append('\t');
            licenseBanner.append(prAccessor.getString("EVAL_NOTIFICATION3"));
            licenseBanner.append(Broker.NEWLINE);
        }

        if (m_hasExpiration)
        {
            Integer month = new Integer(m_expirationMonth);
            Integer year = new Integer(m_expirationYear);
            obj = new Object[] {month.toString(), year.toString()};
            
            licenseBanner.append('\t');
            licenseBanner.append(
                prMessageFormat.format(
                            prAccessor.getString("LICENSE_KEY_EXPIRATION_DATE"),
                    obj));
            licenseBanner.append(Broker.NEWLINE);
        }
        
        
        licenseBanner.append('\t');
        // Each -1 is treated as unlimited, and the smaller of the license and local limits is
        // shown. For example, a license of -1 with a local maximum of 50 compares
        // Integer.MAX_VALUE with 50 and prints the STR292b line with 50; a license of 100 with a
        // local -1 prints STR292a with 100.
        if (m_maxConnections == -1 && Config.MAX_CONNECTIONS == -1) {
        	licenseBanner.append(prAccessor.getString("STR201"));
        } else if (
            (m_maxConnections == -1 ? Integer.MAX_VALUE : m_maxConnections) <=
            (Config.MAX_CONNECTIONS == -1 ? Integer.MAX_VALUE : Config.MAX_CONNECTIONS)) {
            obj = new Object[] {new Integer(m_maxConnections).toString()};
            licenseBanner.append(
                prMessageFormat.format(
                    prAccessor.getString("STR292a"),
                    obj));
        } else {
            obj = new Object[] {new Integer(Config.MAX_CONNECTIONS).toString()};
            licenseBanner.append(
                prMessageFormat.format(
                    prAccessor.getString("STR292b"),
                    obj));            
        }
        licenseBanner.append(Broker.NEWLINE);
        

        boolean securityDisabled = !m_enableSecurity || !Config.ENABLE_SECURITY;
        // The QoP note is shown only while security is on, so a disabled security state is not
        // followed by a second QoP message.
        boolean qopDisabled      = !securityDisabled && (!m_enableQoP || !Config.ENABLE_QOPSECURITY);
        boolean interbrokerDisabled = !m_enableInterbroker || !Config.ENABLE_INTERBROKER;
        
        obj = new Object[] {
            (securityDisabled ? 
                prAccessor.getString("DISABLED") : prAccessor.getString("ENABLED")),
            (qopDisabled ? 
                prAccessor.getString("STR207") : ""),            
            (interbrokerDisabled ? 
                prAccessor.getString("DISABLED") : prAccessor.getString("ENABLED"))                
            };
        licenseBanner.append('\t');
        licenseBanner.append(
            prMessageFormat.format(
                prAccessor.getString("STR206"),
                obj));
        licenseBanner.append(Broker.NEWLINE);
        
        // Routing and HTTP states come from the local configuration alone, not from the license
        // flags.
        obj = new Object[] {
            (Config.ENABLE_ROUTING ? 
                prAccessor.getString("ENABLED") : prAccessor.getString("DISABLED")),
            (Config.ENABLE_HTTP_DIRECT ? 
                prAccessor.getString("ENABLED") : prAccessor.getString("DISABLED"))                
            };
        licenseBanner.append('\t');
        licenseBanner.append(
            prMessageFormat.format(
                prAccessor.getString("STR206a"),
                obj));
        licenseBanner.append(Broker.NEWLINE);

        if (m_maxIPAddresses > 0) {
            licenseBanner.append('\t');
            if (m_maxIPAddresses == 1) {
                licenseBanner.append(prAccessor.getString("IP_ADDRESS_LIMITONE"));
            } else {
                obj = new Object[] {new Integer(m_maxIPAddresses).toString()};
                licenseBanner.append(
                    prMessageFormat.format(
                        prAccessor.getString("IP_ADDRESS_LIMIT"),
                        obj));
            }
            licenseBanner.append(Broker.NEWLINE);
        }
        
        return licenseBanner.toString();
    }


    /**
     * We allow 1 connection over the Maximum License limit.
     */
    private static boolean checkLicenseLimit(int connectionCount) {
        // Reads the shared instance, so createLicenseMgr must have run first; a license maximum of
        // -1 means unlimited.
        if (s_lm.m_maxConnections == -1) { 
            return true;
        }

        // With a maximum of 10, counts up to 11 pass and 12 fails.
        if ( connectionCount <= s_lm.m_maxConnections + 1 ) { 
            return true;
        }
        
        return false;
    }
    
    /**
     * checkAdminLimit checks connectionCount against the locally configured
     * maximum, allowing 1 connection over it.
     */
    private static boolean checkAdminLimit(int connectionCount) {
        if( Config.MAX_CONNECTIONS == -1 )
            return true;

        if (connectionCount <= Config.MAX_CONNECTIONS + 1) {
            return true;
        }
        
        return false;
    }
    
    /**
     * checkConnectionLimit performs a dual check on number of connections.
     * The local admin limit is calculated as the total number of connections 
     * minus the number of connections that are managed by the MessageFabric
     * (numMFConnections).
     */
    static boolean checkConnectionLimit(int num_connections, int numMFConnections) {
       // The license limit is checked against all connections, and the local limit only against
       // those not managed by the fabric. For example, with a license of 10, a local maximum of 5,
       // and 11 connections of which 3 are fabric ones: 11 passes the license check (11 <= 11),
       // then 8 local connections fail the admin check (8 > 6).
       if (checkLicenseLimit(num_connections)) {
           int localConnections = num_connections - numMFConnections;
           return checkAdminLimit(localConnections);
       } else {
           return false;
       } 
    }
    
    /**
     * isSecurityEnabled
     */
     public boolean isSecurityEnabled() {
        return m_enableSecurity;
    }
    
    /**
     * isQoPEnabled
     */
    public boolean isQoPEnabled() {
        return m_enableQoP;
    }

    /**
     * isRoutingAllowed
     */
    public boolean isRoutingAllowed() {
        return m_enableRouting;
    }
    
    public boolean isFaultToleranceAllowed() {
        return m_enableFaultTolerance;
    }

    /**
     * Admits a source that is already known, or a new one while the known count is below the
     * limit, recording the new address when it is admitted. A refusal is logged and returns false
     * without recording anything.
     */
    public boolean checkIPAddressLimit(String lookupIpAddress) {

        if (m_maxIPAddresses == -1) return true;
        
        String ipAddress = lookupIpAddress;    
        
        // replace a loopback address with the address of the local host
        try {
            // Loopback addresses are mapped to the local host address, so a client using loopback
            // and one using the host's own address count as one source. Other names are turned
            // into their numeric form. If the lookup fails, the raw string is used as given.
            ProgressInetAddress address = ProgressInetAddress.getByName(ipAddress);
            if (address.isLoopbackAddress()) {
                ipAddress = ProgressInetAddress.getLocalHost().getHostAddress(false);
            }
            else {
                ipAddress = address.getHostAddress(false);
            }
        }
        catch (UnknownHostException e) {
            // keep the address as given
        }
            
        if (m_ipAddresses.contains(ipAddress)) {
            return true;
        }
        else {
            int numIPSources = m_ipAddresses.size();
            // With a limit of 2 and two known addresses, a third new address is refused, while
            // either known one still passes the contains check above.
            if (numIPSources >= m_maxIPAddresses) {
                String msgFmt = prAccessor.getString("IP_ADDRESS_DISALLOW");
                String mObj[] = {ipAddress};
                String msg = prMessageFormat.format(msgFmt, mObj);
                BrokerComponent.getComponentContext().logMessage(msg, 2);
                return false;
            }
            
            // At this point, we are going to successfully allow the connection
            // to go through; log it at detail level.
            String msgFmt = prAccessor.getString("IP_ADDRESS_ALLOW");
            String mObj[] = {ipAddress};
            String msg = prMessageFormat.format(msgFmt, mObj);
            BrokerComponent.getComponentContext().logMessage(msg, 3);
            m_ipAddresses.addElement(ipAddress);
            return true;
        }

    }
    
    /**
     * Returns at once for non-evaluation keys. Otherwise it opens the log file, whose timestamp
     * marks the start of the evaluation period, and throws if that start plus the period in days
     * is already past.
     */
    protected void evalExpiredCheck() throws Exception {
        // Do nothing, not an eval license
        if (!m_eval) { 
            return;
        }
        
        // The evaluation period starts at the log file's timestamp
        boolean evalExpired = false;
        LogFile lf = null;

        try {
            lf = new LogFile();
            lf.open();
        }
        catch (FileNotFoundException fnfe) {
            // A missing log file stops startup, because the start of the evaluation period cannot
            // be read.
            throw new EStartupFailure (prAccessor.getString("STR215"));
        }        
        catch (IOException ioe) {
            throw new EStartupFailure (prAccessor.getString("STR216") + ioe);
        }
            

        long timestamp = lf.getTimestamp();
        long trialPeriodInDays = m_evalPeriod;
        // The day count is a long, so the product is computed in long arithmetic; 30 days gives
        // 2,592,000,000 ms, which would not fit in an int.
        long evalPeriodInMilliSecs =
        trialPeriodInDays * 24 * 60 * 60 * 1000;
        long expTime = timestamp + evalPeriodInMilliSecs;
        
        if (expTime < System.currentTimeMillis()) {
            evalExpired = true;
        }
        
        // The file is closed before the expiry exception is thrown, and a close failure is
        // reported as a log file error instead of the expiry.
        try {
            lf.close();
        } catch (IOException ioe) {
            throw new ELogFileException (
                prAccessor.getString("LOG_FILE_CLOSE_ERROR") + ioe);
        }
        if (evalExpired) {
            Object[] obj = new Object[] {new Integer(m_count).toString()};
            throw new EExpiredEvaluationLicenseKey(
                MessageFormat.
                    format(
                        prAccessor.getString("EVAL_PERIOD_EXPIRED"),
                        obj));            
        }        
    }
    
    /**
    *   Checks license key expiration dates
    */
    protected void checkExpiration() throws EExpiredEvaluationLicenseKey
    {
        if (!m_hasExpiration) return;
        
        // do a simple date comparison report an error if the license expired
        int year = m_expirationYear;
        // The stored month is 1-based. With month 3, the date becomes the first day of calendar
        // month 2, so the key stops working at the start of its stated month.
        int month = m_expirationMonth - 1;      // Calendar Month is 0-11
        int day = 1;
        
        GregorianCalendar expirationDate = new GregorianCalendar(year, month, day);
        GregorianCalendar today = new GregorianCalendar();                  // today

        // Only a date strictly before the expiration passes, so the check also throws on the
        // expiration day itself.
        if (!today.before(expirationDate))
        {
            Object[] obj = new Object[]
                { expirationDate.getTime().toString() };
            
            throw new EExpiredEvaluationLicenseKey(
                               MessageFormat.format(
                                   prAccessor.getString("LICENSE_KEY_EXPIRED"),
                                        obj));            
        }
    }

    /**
     * Adds an address to the known list without resolving it or comparing the list size with the
     * limit; duplicates are ignored and nothing is logged.
     */
    public void registerIPAddressInUse(String ipAddress) {
        
        // check to see if limits on number of IP addresses exist.
        if (m_maxIPAddresses == -1) return;
              
        if (m_ipAddresses.contains(ipAddress)) {
            return;
        }
        m_ipAddresses.addElement(ipAddress);
    }

}

package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.ExecUtility;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.framework.agent.ci.ILauncherContainerDriver;
import com.bradetec.mf.framework.agent.ci.LauncherDriver;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.JMRuntimeException;

/**
 *         
 * The main class of the Mainframe upgrade tool.
 *
 */

public class Migrate implements IMigrationProcess {
    
    private DirectoryService m_ds;
    private Properties m_migrateProps = new Properties();
    private Properties m_origProps = new Properties();
    private HashMap<String, HashMap<String, String>> m_containerProps = new HashMap<String, HashMap<String, String>>();
    private IDirectoryFileSystemService m_fileSystemService;
    private String m_brokerCN;
    private Vector m_rootList = new Vector();
    private Vector m_upgradeList = new Vector();
    private Vector m_templateList = new Vector();
    private boolean m_isESBInstalled = false;
    private boolean m_isRDBMSInstalled = false;
    private boolean m_isBPELInstalled = false;
    private String m_sonicHome = System.getProperty("sonic.home");
    /**
     * The canonical path can throw IOException during construction, which the constructor's throws
     * clause covers.
     */
    private String m_archives = new File(m_sonicHome,"Archives").getCanonicalPath();
    private File m_esbOnDisk = new File(m_archives,"ESB/8.5/ESBcontainer.car");
    private File m_rdbmsOnDisk = new File(m_sonicHome,"DBService8.5/lib");
    private File m_bpelOnDisk = new File(m_sonicHome,"BPELServer8.5/lib");
    private File m_wbOnDisk = new File(m_sonicHome, "Workbench8.5");
    private boolean m_isLoggerInstalled = false;
    private boolean m_debug = false;
    private IDirElement m_DMElement = null;
    private ConfigUpgrade m_configUpgrade = null;
    private File m_seedPropFile = new File("seedimports.properties");
    private File m_containersDir = null;
    private boolean m_restartDM = false;
    /**
     * Each value is SERVICE, COMMANDLINE, or starts with ERROR. ERROR entries are never restarted.
     */
    private HashMap<String, String> m_restartContainers = new HashMap<String, String>(); // key: containerID, value: SERVICE, COMMANDLINE or ERROR
    private boolean m_isWBUpgrade = System.getProperty("wb.upgrade","false").toLowerCase().equals("true");
    private int m_requestTimeout = 60;

    
    private static String UPGRADE_ERROR = "upgrade error";
    private static String UPGRADE_MESSAGE = "upgrade message";
    private static String m_wbLocation = null; // argument to upgrade which is sometimes a directory containing eclipse for the workbench to discover
    private static Properties m_bradetecProperties = new Properties();
    private static String m_OS = System.getProperty("os.name").toLowerCase();
    
    
    /**
     * 
     * prints usage
     *
     */
    
    private static void printUsage(String errorMessage) {
        if(errorMessage != null) {
            System.out.println();
            System.out.println("  error: " + errorMessage);
            System.out.println();
        }
        System.out.println();
        System.out.println("*****************************  upgrade usage ****************************");
        System.out.println();
        System.out.println("Arguments to upgrade:");
        System.out.println();
        System.out.println("upgrade <properties file> [<old workbench location>]");
        System.out.println("or");
        System.out.println("upgrade -h|-help");
        System.out.println();
        System.out.println("where:");
        System.out.println();
        System.out.println("<properties file> is the file generated by calling the upgradeProps script. This argument is required.");
        System.out.println("<old workbench location> In a workbench upgrade, this is the location of the existing workbench. Optional, needed only if the workspace is to be migrated from the old installation to the new one, and both the old and new workbench contain Eclipse that Sonic installed.");
        System.out.println();
        System.out.println("upgrade -h|help will print this text.");
        System.out.println();
        System.out.println("**************************************************************************");
        // Exits with status 0 whether usage was asked for or an argument error triggered it.
        System.exit(0);
    }

    
    /**
     * 
     * @param args
     */
    public static void main(String args[]) {
    
        // printUsage exits, so argument checks below run only on valid input.
        if(args.length < 1)
            printUsage("You must provide a properties file to upgrade.");
        
        if(args.length > 2)
            printUsage(null);
       
        String propFileName = args[0];
        if(propFileName.length() == 0)
            printUsage("You must provide a properties file to upgrade.");
        
        // Any first argument starting with "-h", "-H" included, shows help instead of being read
        // as a file name.
        if(propFileName.toLowerCase().startsWith("-h"))
            printUsage(null);
        
        if(args.length == 2 && args[1].length() > 0)
            m_wbLocation = args[1];
        
        
        
        File propFile = new File(propFileName);
        if(!propFile.exists()) {
            Utils.printError(UPGRADE_ERROR,null,"File " + propFile + " does not exist");
            System.exit(-1);
        }
        if(!propFile.isFile()) {
            Utils.printError(UPGRADE_ERROR, null, "File " + propFile + " is not a file");
            System.exit(-1);
        }
        if(m_wbLocation != null) {
            File wbFile = new File(m_wbLocation);
            if(!wbFile.exists()) {
                Utils.printError(UPGRADE_ERROR, null, "Directory " + m_wbLocation + " does not exist");
                System.exit(-1);
            }
            if(!wbFile.isDirectory()) {
                Utils.printError(UPGRADE_ERROR, null, m_wbLocation + " should be a directory, but it's a file");
                System.exit(-1);
            } 
            File srcEclipse = new File(wbFile, "eclipse");
            
            if(!srcEclipse.exists()) {
                Utils.printError(UPGRADE_ERROR, null, m_wbLocation + " does not contain an eclipse installation. Modify or remove the workbench location argument and try again.");
                System.exit(-1);
            }
            
                
        }
        
        
        
        Migrate migrate = null;
        String upgradeMessage = null;
        
        try {
            migrate = new Migrate(propFile);
           
            migrate.debug("Value of sonic.home = " + migrate.m_sonicHome);
            
            // if we're in a restart container mode, we need to bypass reading the
            // migrate props, checking root, and doing the actual upgrade
            if(migrate.m_restartContainers.size() > 0) {
                migrate.debug("Before restartRootContainers");
                migrate.restartRootContainers();
                migrate.debug("After restartRootContainers");
            } else {
                System.out.println("upgrade connecting to the domain...");
                // Passing null makes connect use ds.url.
                migrate.connect(null); // connect using ds.url
                System.out.println("upgrade connecting to the domain...done");
                migrate.debug("About to readProps");
                migrate.readProps();
                migrate.debug("About to checkErrors");
                migrate.checkErrors();
                
                migrate.debug("About to doMigration");
                upgradeMessage = migrate.doMigration();
                migrate.debug("done");
            }
            
            migrate.debug("After if then else");
            
         
        } catch (MigrationException migE) {
            
            if(migrate != null)
                migrate.debug("In MigrationException");
            
            Utils.printError(UPGRADE_ERROR, null, migE.getMessage() + System.getProperty("line.separator") + "Upgrade will not start");
             
        } catch (ProxyRuntimeException proxyE) {
            Throwable cause = proxyE.getCause();
            if(cause != null && cause instanceof InvokeTimeoutException)
                Utils.printError(UPGRADE_ERROR, null, "The upgrade had a problem communicating with the domain manager. Revert to the state prior to this upgrade and try again. You might want to increase the request timeout through the property request.timeout in the properties file.");
            else
                Utils.printError(UPGRADE_ERROR, proxyE, null);
        } catch (JMRuntimeException jmsE) {
            Throwable cause = jmsE.getCause();
            if(cause != null && cause instanceof ConnectTimeoutException)
                Utils.printError(UPGRADE_ERROR, null, "The upgrade had a problem connecting to the domain manager. Check that your connection information is correct, and that the domain manager container is running");
            else if(cause != null && cause instanceof MFSecurityException)
                Utils.printError(UPGRADE_ERROR, null, "The connection attempt threw a security exception. Check that the specified username and password are correct.");
            else
                Utils.printError(UPGRADE_ERROR, jmsE, null);
        } catch (Exception e) {
            Utils.printError(UPGRADE_ERROR, e, null);
        }
        finally {
            // The upgrade message is printed even if an exception followed it.
            if(upgradeMessage != null && upgradeMessage.length() > 0)
                Utils.printError(UPGRADE_MESSAGE, null, upgradeMessage);
            if(migrate != null) {
                try {
                    migrate.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The process always exits with status 0, even after an error has been printed.
        System.exit(0);
    }
    
    /**
     * 
     * @param printThis
     */
    private void debug(String printThis) {
        
        if(m_debug)
            System.out.println(printThis);
    }
    
    
    
    /**
     * 
     * @param propFile
     * @throws Exception
     */
    Migrate(File propFile) throws Exception {
        
       
        
        FileInputStream propStream = null;
       
            propStream = new FileInputStream(propFile);
       
            m_origProps.load(propStream);

            // only save properties and values that have values
            Enumeration keys = m_origProps.keys();
            // Keys with empty values are dropped, so getProperty returns null for them everywhere
            // below rather than "".
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = (String)m_origProps.get(key);
                if(value.length() != 0)
                    m_migrateProps.put(key, value);
            }
            
            
            propStream.close();
            
            String url = m_migrateProps.getProperty("ds.url");
            String domainName = m_migrateProps.getProperty("ds.domain");
            // An offline run against an XML file with no domain given falls back to "Domain1",
            // which every later path and object name uses.
            if(domainName == null && url != null && url.toLowerCase().endsWith("xml")) {
                m_migrateProps.put("ds.domain", "Domain1");
            }
            
            
            String debugBOOL = m_migrateProps.getProperty("migrate.debug");
            if(debugBOOL != null)
                m_debug = new Boolean(m_migrateProps.getProperty("migrate.debug")).booleanValue();
            
            if(m_debug) {
                System.setProperty("DebugAll.debug", "true");
            }
            
            String rt = m_migrateProps.getProperty("request.timeout");
            if(rt != null) {
                try {
                    // The value is passed on as-is when the domain connection is made.
                    m_requestTimeout = new Integer(rt).intValue();
                } catch (NumberFormatException noNum) {
                    throw new MigrationException("Request timeout specified is not a number: " + rt);
                }
            }
            
            
            // When restart.containers is present, main skips the upgrade and only restarts
            // containers.
            if(m_migrateProps.getProperty("restart.containers") != null)
                parseRestartContainers();
            
    }
    
    
   
    /**
     * 
     * @throws IOException
     */
    private void saveProps() throws IOException {
        
        FileOutputStream outStream = new FileOutputStream(m_seedPropFile);
        Properties seedingProps = new Properties();
        seedingProps.put("ds.domain", m_migrateProps.getProperty("ds.domain"));
        
        if(m_DMElement != null) {
            // container props were already found by readContainerProps
            HashMap<String, String> dmProps = getContainerProps(getContainerName(m_DMElement.getIdentity().getName()));
                
            String origRelVersion = dmProps.get("RELEASE_VERSION");
            
            // A domain manager below "104" moved to a new working directory, so the seed points at
            // working.directory rather than the old DS location.
            boolean dsMoved = origRelVersion != null && willMigrate(origRelVersion);
            
            String dsHostPropValue;
            if(dsMoved)
                dsHostPropValue = m_migrateProps.getProperty("working.directory");
            else
                dsHostPropValue = m_migrateProps.getProperty("ds.working.dir");
            seedingProps.put("ds.working.dir",dsHostPropValue);
            
           
            
            String username = m_migrateProps.getProperty("ds.username");
            if(username != null)
               seedingProps.put("ds.username", m_migrateProps.getProperty("ds.username"));
            
    
            seedingProps.put("ds.url",dsHostPropValue + "/ds.xml");
            
            
            String wd = dmProps.get("previous.working.directory");
            // A previous working directory is seeded only for versions "104" and up, or when the
            // version is unknown.
            if((origRelVersion == null || origRelVersion.compareTo("104") >= 0) &&  wd != null) // don't do this for 6.x, < 100
                seedingProps.put("previous.working.directory",wd);
            
            IAttributeSet connectionArgs = (IAttributeSet)m_DMElement.getAttributes().getAttribute("CONNECTION");
            
            String conUrl = (String)connectionArgs.getAttribute("ConnectionURLs");
            // Falls back to the default local broker URL when the domain manager has no connection
            // URLs.
            if(conUrl == null)
                conUrl = "tcp://localhost:2506";
            String conUser = (String)connectionArgs.getAttribute("DefaultUser");
            String conPwd = (String)connectionArgs.getAttribute("DefaultPassword");
            
            seedingProps.put("container.connectionURLs",conUrl);
            if(conUser != null && conUser.length() > 0)
               seedingProps.put("container.defaultUser", conUser);
            if(conPwd != null && conPwd.length() > 0)
               seedingProps.put("container.defaultPassword", conPwd);
            
            if(m_migrateProps.getProperty("sonic.esb.controlNumber") != null)
               seedingProps.put("esb.controlNumber", m_migrateProps.getProperty("sonic.esb.controlNumber"));
         
            if(m_isWBUpgrade && m_migrateProps.getProperty("broker.path") != null) {
                String brokerPath = m_migrateProps.getProperty("broker.path");
                // Keeps the parent path: "/Brokers/Broker1" becomes "/Brokers". A path without '/'
                // makes substring throw.
                brokerPath = brokerPath.substring(0,brokerPath.lastIndexOf('/'));
                seedingProps.put("broker.path", brokerPath);
            }
            
            if(m_wbLocation != null)
                seedingProps.put("saved.wb.location", m_wbLocation);
           
            
        }
        
        // Runs even when no domain manager was found, so the seed file always carries the restart
        // list, empty or not.
        addRestartContainersList(seedingProps); // no harm in adding an empty list if no DM was found
        
        if(m_migrateProps.getProperty("migrate.debug") != null)
            seedingProps.put("migrate.debug", m_migrateProps.getProperty("migrate.debug"));
        
        seedingProps.store(outStream, "Properties which will drive the seeing of " +
        		"product jars, cars and sample configurations, and the restart of MF containers");
        outStream.close();
        
    }
    
    
    
    /**
     * 
     * @throws Exception
     */
    private void readProps() throws Exception {
        
        // get the broker control number
              
        m_brokerCN = m_migrateProps.getProperty("sonic.mq.controlNumber");
              
        m_containersDir = ContainerSetup.findSonicContainersDir(new File(m_sonicHome));    
        
        String rootlist = m_migrateProps.getProperty("root.list");
        debug("readProps rootlist == " + rootlist);
        if(rootlist != null) {
            StringTokenizer rootTokens = new StringTokenizer(rootlist, ",", false);
            while(rootTokens.hasMoreTokens()) {
       
                String containerID = rootTokens.nextToken();
                debug("readProps adding " + containerID + " to m_rootList");
                m_rootList.add(containerID);
               
            }
        }
        
        
        String upgradelist = m_migrateProps.getProperty("upgrade.list");
        if(upgradelist != null) {
            debug("readProps reading upgradeList ");
            StringTokenizer upgradeTokens = new StringTokenizer(upgradelist, ",", false);
            while(upgradeTokens.hasMoreTokens()) {
                String containerID = upgradeTokens.nextToken();
                debug("readProps read from upgradeList " + containerID);
                m_upgradeList.add(containerID);
            }
        }
        
        String templateList = m_migrateProps.getProperty("template.list");
        if(templateList != null) {
            debug("readProps reading templateList ");
            StringTokenizer templateTokens = new StringTokenizer(templateList, ",", false);
            while(templateTokens.hasMoreTokens()) {
                String elID = templateTokens.nextToken();
                debug("readProps read from tempalteList " + elID);
                m_templateList.add(elID);
            }
        }
        
        
        debug("finding out what's installed");
        // find out what's installed
        debug("testing esb");
        // Each product counts as installed if it is either in the domain file system or on local
        // disk.
        if(m_fileSystemService.getFSElement("/Archives/ESB/8.5/ESBcontainer.car",false) != null)
            m_isESBInstalled = true;
        else if(m_esbOnDisk.exists())
            m_isESBInstalled = true;
       
        debug("testing dbservice");
        if(m_fileSystemService.getFSElement("/System/DBService/8.5/lib/esb_rdbms.jar", false) != null)
            m_isRDBMSInstalled = true;
        else if(m_rdbmsOnDisk.exists())
            m_isRDBMSInstalled = true;
        
        debug("testing bpel");
        if(m_fileSystemService.getFSElement("/System/SonicBPEL/8.5/lib/esb_bpel_engine.jar", false) != null)
            m_isBPELInstalled = true;
        else if(m_bpelOnDisk.exists())
            m_isBPELInstalled = true;
        
        // An old workbench location makes sense only if this installation has a Workbench
        // directory.
        if(m_wbLocation != null && !m_wbOnDisk.exists())
            throw new MigrationException("This installation does not contain a Workbench yet an old workbench directory was specified. Try again without the -wb argument");
        
        readContainerProps();
        
    }

    
    
    /**
     * 
     * @param url 
     * ends with .xml if offline mode, otherwise need to retrieve connection properties for online mode
     * @throws Exception
     */
    private void connect(String url) throws Exception {
        
        if(url == null) // no url given, use the ds.url property
            url = m_migrateProps.getProperty("ds.url");
        
        String username = m_migrateProps.getProperty("ds.username");
        String password = m_migrateProps.getProperty("ds.password");
        String node =  m_migrateProps.getProperty("connection_node");
        String domain =  m_migrateProps.getProperty("ds.domain");
        String conProps = m_migrateProps.getProperty("connection.system.properties");
        debug("connection.system.properties == " + conProps);
        
        if(conProps != null)
            setConnectionProps(conProps);
        
        // A URL ending in ".xml" opens the directory file offline. Anything else connects to a
        // running domain using the credentials.
        if (url.toLowerCase().endsWith(".xml")) {
            m_ds = new DirectoryService(url, true);
        } else {
            // this may be MF 6.5 or Mainframe
            m_ds = new DirectoryService(url, username, password, domain, node, m_requestTimeout);
       
        }
        m_fileSystemService = m_ds.getFileSystemService();
    }

    /**
     * 
     * @throws Exception
     */
    private void disconnect() throws Exception {
        if (m_ds != null) {
            m_ds.closeDS();
            // Clearing both fields makes isOnlineConnection and pingContainer treat the tool as
            // offline until the next connect.
            m_ds = null;
            m_fileSystemService = null;
        }
    }
    
    /**
     * Connection properties are given to the tool as a comma-delimited list of "prop=value" pairs
     * This method parses them so we can turn them into System.properties before connecting to a DS
     * @param propsValue
     * @throws Exception
     */
    private void setConnectionProps(String propsValue) throws Exception {
        
        if(propsValue == null)
            debug("setConnectionProps, propsValue == null");
        else if(propsValue.length() == 0)
            debug("setConnectionProps, propsValue length == 0");
        
        // Both ',' and '=' are delimiters, so "a=b,c=d" gives four tokens that pair up as prop and
        // value. A value that itself contains ',' or '=' breaks the pairing.
        StringTokenizer tokenizer = new StringTokenizer(propsValue, ",=", false);
        if(tokenizer.hasMoreElements()) {
            int tokens = tokenizer.countTokens();
            // An odd token count is rejected before any system property is set, so nothing is
            // applied from a malformed string.
            if(tokens % 2 != 0) {
                throw new MigrationException("Incorrect connection system property values detected; odd number of tokens in string "  + propsValue);
            }
        }
        while(tokenizer.hasMoreTokens()) {
            String prop = tokenizer.nextToken();
            String value = tokenizer.nextToken();
            debug("setConnectionProps prop " +  prop + " value " +value);
            System.setProperty(prop, value);
        }
        
    }

    
    
    /**
     * 
     * 
     * Checks the input root list, upgrade list and container properties for errors 
     * 
     *
     */
    private void checkErrors() throws Exception {
        
        checkRootList();
        // DM target will have been found in the elements present in checkRootList
      
        checkUpgradeList();
         
        checkContainerProperties();
        
        
        
        
    }
    
 
    
   
    
    /**
     * 
     * All the information in this method pertains to something in the root list.
     * If it's not supposed to be migrated, we just need the container name for restarting.
     * If it is migrated, the previous working directory is needed to run the upgrade properly.
     * 
     * As we check elements, we put information in m_containerProps, indexed by container name
     * 
     * If m_DMElement is still null afterwards, we check that no container outside the root list
     * holds a directory service that still needs upgrading.
     * 
     * Any error throws a MigrationException with an appropriate message
     * 
     * @throws MigrationException 
     * 
     *
     */
    private void checkRootList() throws Exception {
        
        // If there are things in the root list, the launcher has to be present. Its version is needed
        // to run some of the utilities we need. If no 8.5 launcher is found, we stop here
        
        if(m_rootList.size() > 0) {    
            // Root containers need the 8.5 launcher for setup and restart, so a missing launcher
            // stops the run before any change.
            String version = findLauncherVersion();
            if(version == null)
                throw new MigrationException("The upgrade could not find the container setup directories of" +
                        " the launcher. Check that your installation has a Launcher/8.5.x.x directory in it");
            
           
        }
        
        
        
        Iterator rootIT = m_rootList.iterator();
        while(rootIT.hasNext()) {
            String containerID = (String)rootIT.next();
            
            IDirElement container = m_fileSystemService.getFSElement(containerID,false);
             
            debug("found " + containerID + " in root.list");
            
            if(container == null) {
                 throw new MigrationException(containerID + " is not found in the DS");
            }
            
            // we need our own map to retrieve container properties
            
            HashMap containerProps = getContainerProps(getContainerName(containerID));
           
            String relVersion = container.getIdentity().getReleaseVersion();
            // "105" marks a container that is already at the current release. Only other versions
            // are stored, so an absent RELEASE_VERSION later reads as "migrate".
            if(!relVersion.equals("105")) // this is a migrated container
                 containerProps.put("RELEASE_VERSION", relVersion);
            
            // A "105" container still goes through the new working directory check, the same as a
            // container that will migrate.
            boolean migrate = willMigrate(relVersion) || relVersion.equals("105");
            if(migrate) {
                // make sure that the new working directory doesn't exist yet
                
                String containerName = getContainerName(containerID);
                
                
                File containerWD = ContainerSetup.findContainerDir(m_containersDir, m_migrateProps.getProperty("ds.domain"), containerName);
                // setupContainer creates this directory. If it already existed, its contents would
                // be overwritten, so the upgrade stops before anything changes.
                if(containerWD.exists())
                    throw new Exception("The directory " + containerWD + " already exists and would be " +
                            "overwritten if we continue. Delete the directory and try again");
                
                
            } 
           
            // THIS METHOD ALSO DOES A CHECK FOR COMPONENT VALIDITY
            if(checkComponents(container, false, true)) {
                // if we've already found a domain manager root, throw an exception because we can only handle one
                if(m_DMElement != null) {
                    // Only one directory service container may be among the roots. A second one
                    // stops the run before anything is changed.
                    throw new MigrationException("The upgrade tool can only upgrade one domain manager at a " +
                            "time. There are at least two containers with a directory service in the root.list. " +
                            "Put one back in the upgrade.list before running the upgrade, then run upgradeProps " +
                            "and upgrade for the second one");
                }
                // who's connected and who's not?
                if(isOnlineConnection() && ((DirectoryServiceProxy)m_fileSystemService).getDirectoryServiceReleaseVersion().startsWith("8.5")) {
                    // we are online with an upgraded container. We can't upgrade more than one DM
                    throw new MigrationException("You're connected to a running, upgraded domain manager " +
                            "and wish to upgrade another domain manager. You must connect to the domain " +
                            "specified by " + containerID + " in order to upgrade it");
                }
               
                m_DMElement = container;
                checkInstallProperties();
                // broker.path is taken from the domain manager's container properties. A workbench
                // upgrade reads it back in saveProps.
                if(containerProps.get("broker.path") != null)
                    m_migrateProps.put("broker.path",containerProps.get("broker.path"));
            }
            
            // this method checks the container's directory settings
            checkRootContainerPaths(container);
        }
        
        // With a domain manager found among the roots, the scan of the whole domain below is not
        // needed.
        if(m_DMElement != null)
            return; 
        
        // if we've come this far and haven't found a root DS, find out if there's a DS in the
        // upgrade list because DS container has to be a root container and it must be in the root list
        if(m_DMElement == null) {
            Query typeQuery = new Query();
            From typeFrom =  new FromElementType("MF_CONTAINER");
            typeQuery.setFrom(typeFrom);
            
            IDirElement[] configs = null;
            configs = m_fileSystemService.getFSElements(typeQuery, false);
            
            for(int i=0; i<configs.length; i++) {
                IDirElement container = configs[i];
                // Scans every MF_CONTAINER element. A container holding a DS that is not yet at
                // "105" means the domain manager was left out of root.list.
                if(checkComponents(container, true, false)) {
                    // we have at least one upgrade candidate who contains a DS and is not in the root list
                    // Check that it has not yet been upgraded
                    
                    if(!container.getIdentity().getReleaseVersion().equals("105"))
                        throw new MigrationException("Domain Manager container must be upgraded first " +
                                "and it must be in the root.list.");
                }
            }
               
            
        }
        
    }
    
    /**
     * 
     * Makes sure the cache and log directories given for a root container exist or can be created
     * on this host
     * 
     * @param container
     */
    private void checkRootContainerPaths(IDirElement container) throws Exception {
        String containerName = (String)container.getAttributes().getAttribute("CONTAINER_NAME");
        
        File containerWD = ContainerSetup.findContainerDir(m_containersDir, m_migrateProps.getProperty("ds.domain"), containerName);
       
        // this HashMap was populated when we ran readProps()
        HashMap containerProps = m_containerProps.get(containerName);
        // Only containers with properties in the file are checked. A relative path is resolved
        // against the new container directory.
        if(containerProps != null) {
            String prop = (String)containerProps.get("cache.dir");
            File propFile = null;
            if(prop != null) {
                propFile = new File(prop);
                if(!propFile.isAbsolute())
                    propFile = new File(containerWD,prop);
                if(!testValidFile(propFile))
                    throw new MigrationException(prop + " is not a valid cache directory for " + containerName + " on this host.");
            }
            prop = (String)containerProps.get("log.dir");
            if(prop != null) {
                propFile = new File(prop);
                if(!propFile.isAbsolute())
                    propFile = new File(containerWD,prop);
                if(!testValidFile(propFile))
                    throw new MigrationException(prop + " is not a valid container log file for " + containerName + " on this host.");
            }
        }
        
        
        
       
        
        
    }
    
    
    /**
     * Returns true if the container contains a DS
     * 
     * ASSUMES readProps has been called
     * 
     * @param container
     * @return 
     * @throws Exception
     */
    private boolean checkComponents(IDirElement container, boolean findDSOnly, boolean rootContainer) throws Exception {
        
       debug("checkComponents for " + container.getIdentity().getName());
        
        boolean containsDS = false;
        
        IAttributeSet compSet = (IAttributeSet)container.getAttributes().getAttribute("COMPONENTS");
       
        if(compSet != null) {
            
            
            HashMap componentsMap = compSet.getAttributes(); // each element should be an IAttributeSet
            Collection componentSets = componentsMap.values();
            Iterator componentSetsIt = componentSets.iterator();
            while(componentSetsIt.hasNext()) {
                
                IAttributeSet componentSet =  (IAttributeSet)componentSetsIt.next();
                Reference componentRef = (Reference)(componentSet.getAttribute("CONFIG_REF"));
                String componentID = componentRef.getElementName();
                
                debug("checkComponents component " + componentID);
                
                // we don't have types here, so we must do get
              
                IElementIdentity compID = null;
                
                // the reference may have a directory name embedded because we currently allow the setting of _default
                // discover this by doing a get
                try {
                    // A reference may carry an embedded "_Default" folder. If the plain name
                    // cannot be resolved, the lookup is retried with "/_Default" appended, and a
                    // second failure propagates.
                    compID = m_fileSystemService.getFSIdentity(componentID);
                } catch(Exception e) {
                    // haven't found the definition, so let's assume it has a _default embedded dir name
                    compID = m_fileSystemService.getFSIdentity(componentID +"/_Default");
                }
                if(compID.getType().equals("MF_DIRECTORY_SERVICE"))
                    containsDS = true;
                if(!findDSOnly)
                    checkComponent(compID, container, rootContainer);
                // With findDSOnly, the scan stops at the first directory service found. Otherwise
                // every component is checked.
                if(containsDS && findDSOnly)
                    return containsDS;
            
            }
        }
        
        return containsDS;
    }
    
 
    /**
     * 
     * @param compID
     * @param container
     * @throws Exception
     */
    private void checkComponent(IElementIdentity compID, IDirElement container, boolean rootContainer) throws Exception {
        
        String containerVersion = container.getIdentity().getReleaseVersion();
        String type = compID.getType();
        
        IElementIdentity containerID = container.getIdentity();
        
        HashMap<String, String> containerProps = getContainerProps(getContainerName(containerID.getName()));
        String relVersion = containerProps.get("RELEASE_VERSION");
        
        // No RELEASE_VERSION recorded means the container was "105" when the lists were checked,
        // yet it is treated here as one to migrate.
        boolean migrate = (relVersion != null)? willMigrate(relVersion):true;
        
        if(type.equals("XQ_CONTAINER") && !containerVersion.equals("105"))  {
            checkXQContainer(compID);
        } else if(type.equals("MQ_BROKER") || type.equals("MQ_BACKUPBROKER")) {
            // containerID is the official XML identity name
            if(migrate)
                checkBrokerComponent(compID, containerID);
            else  // add the broker name to the container properties so we can restart it if it's in the root.list
                containerProps.put("broker.path",compID.getName());
        } else if(type.equals("MF_DIRECTORY_SERVICE")) {
            checkDSComponent(compID, container, rootContainer);
        } else if(type.equals("MF_BACKUP_DIRECTORY_SERVICE")) {
            checkBackupDSComponent(compID, containerID);
        }
        
        
    }
       
      
    
    
    /**
     * 
     * Checks the container's working directory, making sure it's not null
     * 
     * must be absolute and exist
     * 
     * @param containerProps
     * @param containerName
     * @return
     * @throws MigrationException
     */
    private String checkWD(HashMap containerProps, String containerName) throws Exception {
        if(containerProps == null)
            throw new MigrationException("previous.working.directory is required to migrate container " + containerName + " and was not specified.");
        String prevWD = (String)containerProps.get("previous.working.directory");
        if(prevWD == null)
            throw new MigrationException("previous.working.directory is required to migrate container " + containerName + " and was not specified.");
        if(!(new File(prevWD)).isAbsolute())
            throw new MigrationException("An absolute value for previous.working.directory is required to migrate container " + containerName + " and was specified as a relative path: " + prevWD);
        if(!(new File(prevWD)).exists())
            throw new MigrationException("The directory named by the previous.working.directory property for container " + containerName + " does not exist: " + prevWD);
    
        return prevWD;
    }
    
    
    
private String checkLaunchContainer(HashMap containerProps, String containerName) throws Exception {
        
        if(containerProps == null)
            throw new MigrationException("previous.working.directory is required to find the launchcontainer script for container " + containerName + " and was not specified.");
        String prevWD = (String)containerProps.get("previous.working.directory");
        if(prevWD == null)
            throw new MigrationException("previous.working.directory is required to find the launchcontainer script for container " + containerName + " and was not specified.");
        if(!(new File(prevWD)).isAbsolute())
            throw new MigrationException("An absolute value for previous.working.directory is required for container " + containerName + " and was specified as a relative path: " + prevWD);
        if(!(new File(prevWD)).exists())
            throw new MigrationException("The directory named by the previous.working.directory property for container " + containerName + " does not exist: " + prevWD);
    
        // Either the batch or the shell script is accepted, whatever the current OS.
        if(new File(prevWD,"launchcontainer.bat").exists() || new File(prevWD,"launchcontainer.sh").exists())
            return prevWD;
        
        throw new MigrationException("The container startup scripts are not found in the specified " +
        		"previous.working.directory property for container " + containerName + ": " + prevWD + ". The " +
        		"upgrade will not be able to restart the container");
        
    }
    
   
    
    
    
    
    /**
     * This method verifies that the services that are in the config doc have a matching
     * installation on disk.
     * 
     * @param services
     * @throws Exception
     */
    private void checkServices(String esbContainer, IAttributeSet services, IDirectoryAdminService dsAdmin) throws Exception {
        
        HashMap servicesMap = services.getAttributes(); // each value should be an IAttributeSet
        Collection servicesMaps = servicesMap.values();
        Iterator servicesMapsIt = servicesMaps.iterator();
        while(servicesMapsIt.hasNext()) {
            IAttributeSet serviceSet =  (IAttributeSet)servicesMapsIt.next();
            String serviceName = (String)serviceSet.getAttribute("service_ref");
            // let's look up the service and find that it's type. If it's database then we need DBService
            // and if it's bpel then we need it. If the BPEL or DBService folks switch these types, this
            // code will break.
            
            // if there's a difference between the storage reference and the displayed value of a service,
            // we're in trouble
            
           
            IDirElement serviceEl = dsAdmin.getElement(("/xqServices/" + serviceName), false);
            if(serviceEl != null) {
                String serviceType = (String)serviceEl.getAttributes().getAttribute("type_ref");
                // A DB or BPEL service needs that product installed here. XML and orchestration
                // services stop the run unless this is a workbench upgrade.
                if(serviceType.equals("DatabaseServiceType") && !m_isRDBMSInstalled)
                    throw new MigrationException("DBService has not been installed, so cannot proceed " +
                    "with the upgrade of " + esbContainer);
                if(serviceType.equals("BPELServiceType") && !m_isBPELInstalled)
                    throw new MigrationException("BPEL has not been installed, so cannot proceed " +
                    "with the upgrade of " + esbContainer);
                // Workbench upgrades are exempt from this check.
                if((serviceType.equals("XMLServiceType") || serviceType.equals("OrchestrationServiceType")) && !m_isWBUpgrade) // we can upgrade XML services during WB 
                        throw new MigrationException("Services of type XMLServiceType or OrchestrationServiceType " +
                                "cannot be upgraded to 8.5, so " + esbContainer + " cannot be upgraded");
            }
        }
          
    }
    
    
    /**
     * 
     * This method reads all the properties that are associated with containers and gives a developer a
     * map structure to manipulate with them.
     * 
     * @throws Exception
     */
    private void readContainerProps() throws Exception {
        
        // get all the container properties that exist and create an HashMap of maps
        Enumeration propKeys = m_migrateProps.keys();
        while(propKeys.hasMoreElements()) {
            String key = (String)propKeys.nextElement();
            if(key.indexOf(".") > -1) {
                // The key is split at its first dot: "C1.cache.dir" gives container "C1" and
                // property "cache.dir". Keys such as "ds.url" split as well but are dropped by the
                // name test below.
                String containerName = key.substring(0,key.indexOf("."));
                String containerPropName = key.substring(key.indexOf(".")+1);
                debug("readContainerProps containerName == " + containerName + " containerPropName == " + containerPropName);
               
                if(containerPropName.startsWith("central.connection") ||
                        containerPropName.equals("boot.file.password") ||
                        containerPropName.equals("cache.dir") ||
                        containerPropName.equals("log.dir") ||
                        containerPropName.equals("db.action") ||
                        containerPropName.equals("mqstore.db.connect") ||
                        containerPropName.equals("recovery.log.file") || 
                        containerPropName.equals("ssl.certificates.dir") || 
                        containerPropName.equals("ssl.certificate.chain") ||
                        containerPropName.equals("windows.service.name") ||
                        containerPropName.equals("previous.working.directory") ||
                        containerPropName.equals("host.directory")) {
                    // put this stuff aside
                    HashMap containerProps = getContainerProps(containerName);
                    String propValue = (String)m_migrateProps.get(key);
                    // A value still holding the <containersDir> placeholder means the properties
                    // file was not filled in, so the upgrade stops here.
                    if(propValue.indexOf("<containersDir>") > -1)
                        throw new MigrationException(new StringBuilder().append("The property ").append(key).append(" still contains the place holder ").append("<containersDir>").append(".").toString());

                    containerProps.put(containerPropName, m_migrateProps.get(key));
                }
       
            }
        }
       
    }
        
       
 
    
    
    
    /**
     * 
     * Checks that the any default container stuff is accessible.This allows the 
     * script to run without messing up the user's configuration install.
     * 
     * 
     */

    private void checkContainerProperties() throws Exception {
        
        debug("checkContainerProperties");
        
        // if each of the containers in the containerProps map is valid for the upgrade we're good
        Iterator containerIT = m_containerProps.keySet().iterator();
        while(containerIT.hasNext()) {
            
            String containerName = (String)containerIT.next();
            
            
            
            File containerWD = ContainerSetup.findContainerDir(m_containersDir, m_migrateProps.getProperty("ds.domain"), containerName);
            
            HashMap containerProps = m_containerProps.get(containerName);
            if(containerProps == null)
                continue;
            
            String dbAction = (String)containerProps.get("db.action");
            if(dbAction == null)
                continue;
            
            if(dbAction.toLowerCase().equals("copy") || dbAction.toLowerCase().equals("move")) {
                String dbConnect = (String)containerProps.get("mqstore.db.connect");
                String logFile = (String)containerProps.get("recovery.log.file");
                if(dbConnect == null)
                    throw new MigrationException("db.action of " + dbAction + " was specified for container " + containerName + " but mqstore.db.connect value was not specified.");
                
                if(logFile == null)
                    throw new MigrationException("db.action of " + dbAction + " was specified for container " + containerName + " but recvery.log.file was not specified.");
                
                // Any failure while checking a path, including a thrown exception, is reported as
                // an invalid value for that property.
                try {
                    File dbConnectFile = new File(dbConnect);
                    if(!dbConnectFile.isAbsolute())
                        dbConnectFile = new File(containerWD,dbConnect);
                    if(!testValidFile(dbConnectFile))
                        throw new MigrationException("mqstore.db.connect value " + dbConnect + " of " + containerName + " is invalid for upgrade.");
                } catch (Exception e) {
                    throw new MigrationException("mqstore.db.connect value " + dbConnect + " of " + containerName + " is invalid for upgrade.");
               
                }
                
                // check that log file is OK
                try {
                    File logFileDir =  new File(logFile);
                    if(!logFileDir.isAbsolute())
                        logFileDir = new File(containerWD,logFile);
                    if(!testValidFile(logFileDir))
                        throw new MigrationException("recovery.log.file value " + logFile + " of " + containerName + " is invalid for upgrade.");
                } catch (Exception e) {
                    throw new MigrationException("recovery.log.file value " + logFile + " of " + containerName + " is invalid for upgrade.");
                }

            }
           
        }
        
    }
    
    
    
    /**
     * 
     * Returns true if the file exists or could be created as a directory
     * @param test
     * @return
     */
    private boolean testValidFile(File test) {
       
        // A missing path is created as a directory as a side effect of the check.
        if(test.exists() || test.mkdirs())
            return true;
        
        return false;
    }
    
    
    
    /**
     *
     * Upgrade List elements can be envelopes, XQ containers and adapter manager containers.
     * They all have container definitions embedded in them
     * 
     * ASSUMES readProps has been called
     * 
     * @throws Exception
     */

    private void checkUpgradeList() throws Exception {
        
        debug("checkUpgradeList");
        
        Iterator upgradeIT = m_upgradeList.iterator();
        while(upgradeIT.hasNext()) {
            
            String containerID = (String)upgradeIT.next();
            
            
            IDirElement container = m_fileSystemService.getFSElement(containerID,false);
            
            if(container == null) {
                throw new MigrationException(containerID + " is not found in the DS");
            }
           
            
            HashMap<String, String> containerProps = getContainerProps(getContainerName(containerID));
            
            String relVersion = container.getIdentity().getReleaseVersion();
            if(!relVersion.equals("105")) // this is a migrated container
                containerProps.put("RELEASE_VERSION", relVersion);
            
            checkComponents(container, false, false);
        }
        
       
    }
    
    /**
     * This method first upgrades the domain manager, then upgrades the configuration of the
     * containers and templates from the submitted lists, and finally sets up or recycles the
     * root containers
     * 
     * @throws Exception
     */
    private String doMigration() throws Exception {
        
        m_configUpgrade = new ConfigUpgrade(m_migrateProps,m_containerProps);
        
        
        
        if(m_DMElement != null) { // could be null if we didn't find a DM root container
            debug("doMigration about to call migrateDomainManager");
            
            String releaseVersion = m_DMElement.getIdentity().getReleaseVersion();
            
            migrateDomainManager();
            
            debug("doMigration call to migrateDomainManager done");
            // now create a new directory service to work with, which can migrate or not
            
            m_ds = new DirectoryService((IDirElement)m_migrateProps.get("dm.ds.element"), null, m_migrateProps.getProperty("ds.working.dir"), willMigrate(releaseVersion));
            m_fileSystemService = m_ds.getFileSystemService();
            
        } else {
            connect(null);
        }
        
        
        m_configUpgrade.setConnection(m_fileSystemService);
        
       // get all the roots suspended from change notifications
        
        for(int containerIndex = 0; containerIndex < m_rootList.size(); containerIndex++) {
            
            // Notifications are suspended for every root and upgrade-list container before their
            // configurations are rewritten.
            m_fileSystemService.suspendChangeNotifications((String)m_rootList.get(containerIndex), null);
        }
        // get the configuration suspended from change notifications
        for(int containerIndex = 0; containerIndex < m_upgradeList.size(); containerIndex++) {
            
            m_fileSystemService.suspendChangeNotifications((String)m_upgradeList.get(containerIndex), null);
        }
        
        debug("doMigration about to call upgradeRootContainers");
        String message = upgradeRootContainers();
        
        // Messages from the container and template upgrades are appended to those from the root
        // containers, and the combined text is printed at the end of main.
        message = Utils.addToUpgradeMessage(message,upgradeContainers());
        message = Utils.addToUpgradeMessage(message,upgradeTemplates());
        
        debug("doMigration about to call migrateRootContainers");        
        migrateRootContainers();
        
        
        debug("doMigration about to call disconnect");
        disconnect();
        
        // Containers are restarted here only when there is no Archives directory under sonic.home.
        // Otherwise the restart list is written to the seed properties file and handled by a later
        // run.
        if(m_restartContainers.size() > 0 && !(new File(m_archives).exists())) { // one or more roots needs restarting
            restartRootContainers();
        } else if(new File(m_archives).exists()) { // this is the end of the wb process
            debug("doMigration calling saveProps");
            saveProps();
        }
       
        return message;
        
    }
    
    /**
     * 
     * @throws Exception
     */
    private void migrateDomainManager() throws Exception {
        debug("Migrating domain manager");
        // this step should shutdown who it can, make the configuration upgrades
        // and do host directory and then build the working area
        // so that new services will run
        if(isOnlineConnection())
        	shutdownDM(); // does both root and non-root roots
        String releaseVersion = m_DMElement.getIdentity().getReleaseVersion();  // we check to see if we're going to move DS storage
        
        if(willMigrate(releaseVersion)) {
        
            copyDSStorage();
            
            debug("About to migrate broker DB");
            migrateDMBrokerDB();
        }
        
        m_migrateProps.put("ds.release.version", releaseVersion);
        
        upgradeDomainManager();
        
        // After shutdownDM the old connection is gone, so a new service is opened on the domain
        // manager's storage under ds.working.dir.
        m_ds = new DirectoryService((IDirElement)m_migrateProps.get("dm.ds.element"), null, m_migrateProps.getProperty("ds.working.dir"),willMigrate(releaseVersion));
        m_fileSystemService = m_ds.getFileSystemService();
       
        if(willMigrate(releaseVersion)) {
            
            File wd = setupDomainManager();
           
            m_migrateProps.setProperty("working.directory", wd.getCanonicalPath()); // this new directory service will connect to the new directory
            // a shortcut must be created if we're on windows
          
            String OS = System.getProperty("os.name").toLowerCase();
            
            // Shortcuts are created only on Windows and only when bradetec.properties names a
            // program group.
            if(OS.indexOf("windows") > -1) {
                createDMShortcuts(wd);
            }
            
        }
        
        undoReadOnlyBackup();
        
        disconnect();
    }
    
    /**
     * Shuts down the other root and upgrade list containers, puts a running backup DM in
     * read only mode and then shuts down the DM itself
     * 
     * @throws Exception
     */
    private void shutdownDM() throws Exception {
        
        String dmID = m_DMElement.getIdentity().getName();
        Iterator rootListIT = m_rootList.iterator();
        
        while(rootListIT.hasNext()) {
            String containerID = (String)rootListIT.next();
            // The domain manager is skipped here and shut down last, because the other shutdowns
            // go through its connection.
            if(!containerID.equals(dmID)) {
               shutdownContainer(containerID,true);
            }
            
        }
        
        Iterator upgradeIT = m_upgradeList.iterator();
        
        while(upgradeIT.hasNext()) {
            String containerID = (String)upgradeIT.next();
            shutdownContainer(containerID,false);
        }
        
        // A running backup must be made read-only before the primary stops, so it does not take
        // over and accept changes during the upgrade.
        setBackupReadOnly();
        
        m_restartDM = true;
        
        // now we need to get the agent object name of the domain manager we're going to shutdown
       
        String containerObjectName = getAgentObjectName((String)m_DMElement.getAttributes().getAttribute("CONTAINER_NAME"));
       
        debug("domain manager object name == " + containerObjectName);
        System.out.println("upgrade shutting down domain manager container " + dmID + "...");
        // Waits up to 180000 ms for the domain manager to stop. m_ds is cleared afterwards because
        // its connection ended with the container.
        m_ds.shutdownContainer(containerObjectName, 3*60*1000L);
        System.out.println("upgrade shutting down domain manager container " + dmID + "...done");
        m_ds = null;
        
    }
    
    
    /**
     * 
     * @throws Exception
     */
    
    private void copyDSStorage() throws Exception {
        
        String domainName = m_migrateProps.getProperty("ds.domain");
        String hostDirectory = (String) m_migrateProps.get("host.directory.src");
        File storageDir = new File(hostDirectory);
        
        String destinationDir = m_migrateProps.getProperty("ds.working.dir");
        
        File DSStorageDir = new File(storageDir,domainName);
        
        // Source and destination are the same, so there is nothing to copy. This also covers a
        // store that was already moved on an earlier run.
        if(storageDir.equals(new File(destinationDir))) // probably migrate already performed on this store
            return;
        
        // Copying while the lock file exists would copy a store that is still open. The loop has
        // no time limit and ends only when the file is gone or the thread is interrupted.
        waitForDMToClose(DSStorageDir); // get the proxy disconnected before making copies of this area
       
        System.out.println("upgrade copying DS storage from " + DSStorageDir.getCanonicalPath() + " to " + destinationDir + "/" + domainName + "...");   
        
        Utils.copyAll(DSStorageDir, new File(destinationDir,domainName));
        
        System.out.println("upgrade copying DS storage from " + DSStorageDir.getCanonicalPath() + " to " + destinationDir + "/" + domainName + "...done");   
    }
    
    
    
    /**
     * Tests for a lock on the DS object root
     * 
     * @param DSStorage
     * @throws Exception
     */
    private void waitForDMToClose(File DSStorage) throws Exception {
        
        
        File lockFile =  new File(DSStorage,"data.odb/lock");
       
        while(lockFile.exists()) {
            debug("Waiting for DS lock file " + lockFile.getCanonicalPath() + " to be deleted");
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException intE) {
                throw new Exception("Unable to wait for DS to close; aborting upgrade");
            }
          
        }
    }
    
    
    /**
     * 
     * @throws Exception
     */
    
    private void migrateDMBrokerDB() throws Exception {
        
        migrateBrokerDB(m_DMElement.getIdentity().getName(), true, true);
    }
    
    private void upgradeDomainManager() throws Exception {
        
        
            m_migrateProps.setProperty("domain.manager.name", m_DMElement.getIdentity().getName());
            System.out.println("upgrade upgrading the domain manager configuration and its components...");
            
            m_configUpgrade.upgradeDM(m_DMElement);
            
            System.out.println("upgrade upgrading the domain manager configuration and its components...done");
        
    }
    
    
    /**
     * 
     * @throws Exception
     */
    
    private File setupDomainManager() throws Exception {
        
        String containerName = (String)m_DMElement.getAttributes().getAttribute("CONTAINER_NAME");
      
        Properties non_config_Props = extractSetupProperties(containerName);
        
        HashMap containerProps = m_containerProps.get(containerName);
        
        
        // setup the launch script etc
        
        String version = findLauncherVersion();
        
        System.out.println("upgrade creating launch scripts and container working area for " + m_DMElement.getIdentity().getName() + "...");
        
       

        File wd = ContainerSetup.setupContainer(m_ds.m_dsAdmin, m_DMElement.getIdentity().getName(), 
                (String)containerProps.get("ds.element.name"),
                version,m_sonicHome, non_config_Props, (String)containerProps.get("boot.file.password"));
        
        //  finished creating the DM container launch scripts
        
        System.out.println("upgrade creating launch scripts and container working area for " + m_DMElement.getIdentity().getName() + "...done");
        
        return wd;
       
    }
       
       
    /**
     * 
     * @param wd
     * @throws Exception
     */
    
    private void createDMShortcuts(File wd) throws Exception {
        
        ShortcutCreator creator = new ShortcutCreator(m_debug);
        
        File sonicHome = new File(m_sonicHome);
        
        File sonicmqHome = new File(sonicHome,"MQ8.5");
        
        String programGroup = m_bradetecProperties.getProperty("sonic.install.programGroup");
        
        if(programGroup != null) {
        
            File launchScriptFile = 
                new File(wd,"launchcontainer.bat");
            File shutdownScriptFile = 
                new File(wd,"shutdowncontainer.bat");
            
            
            if(launchScriptFile.exists() && shutdownScriptFile.exists()) {
                File iconFile = new File(sonicmqHome,"bin/mq_container.ico");
                String iconFileName;
                if(!iconFile.exists())
                    iconFileName = null;
                else 
                    iconFileName = iconFile.getCanonicalPath();
                
                creator.createShortcut(launchScriptFile.getCanonicalPath(), programGroup, "Start Domain Manager", iconFileName, true);
                creator.createShortcut(shutdownScriptFile.getCanonicalPath(), programGroup, "Stop Domain Manager", iconFileName, true);
            } else {
                // Setup returned without both scripts, so the shortcuts cannot point anywhere.
                throw new MigrationException("Upgrade could not find the scripts for the domain manager; the container setup step did not finish successfully.");
            }
            
        }
    }
    
    
    private void undoReadOnlyBackup() throws Exception {
    
    	String containerName = (String)m_DMElement.getAttributes().getAttribute("CONTAINER_NAME");
        
        HashMap props = getContainerProps(containerName);
        
        String dsID = (String)props.get("ds.element.name");
        
        IDirElement dsElement = m_fileSystemService.getFSElement(dsID,true);
        
        IAttributeSet dsTopSet = dsElement.getAttributes();
        
        IAttributeSet replParams = (IAttributeSet)dsTopSet.getAttribute("REPLICATION_PARAMETERS");
        
        // let's check (with 8.5-->8.5) if we don't have this setting at all
        
        if(replParams == null)
            return;
       
        // Reverses the read-only setting made by setBackupReadOnly once the domain manager upgrade
        // is done. It does nothing when the element has no replication parameters.
        replParams.setBooleanAttribute("BACKUP_FAILOVER_READ_ONLY", Boolean.FALSE);
    	
        m_fileSystemService.updateFSElement((IDeltaDirElement)dsElement.doneUpdate());
    }
    

    /**
     * 
     * @param containerName
     * @return
     */
    private Properties extractSetupProperties(String containerName) {
        
        Properties returnThis = new Properties();
        
        HashMap containerProps =  m_containerProps.get(containerName);
        
        if(containerProps == null)
            return returnThis; // return in the assumption that there are no props of interest
        
        
        // if there's a windows.service.name then pass it along as WINDOWS_SERVICE_NAME
        
        String WSName = (String)containerProps.get("windows.service.name");
    
        if(WSName != null)
            returnThis.setProperty("WINDOWS_SERVICE_NAME", WSName);
        
        
        return returnThis;
        
        
    }
    
    /**
     * 
     * @param containerName
     * @return
     */
    private HashMap getContainerProps(String containerName) {
        
        HashMap props = m_containerProps.get(containerName);
    
        if(props == null) { // we haven't used this container before
            props = new HashMap();
            m_containerProps.put(containerName, props);
        }
        
        return props;
        
    }
    
        
    
    /**
     * Sets up the root containers that are migrated and recycles the others
     * 
     * @throws Exception
     */
    
    private void migrateRootContainers() throws Exception {
       
        Iterator rootContainers = m_rootList.iterator();
    
        
        while(rootContainers.hasNext()) {
            String containerID = (String)rootContainers.next();
            
            HashMap<String, String> containerProps = getContainerProps(getContainerName(containerID));
            
            String relVersion = containerProps.get("RELEASE_VERSION");
            
            debug("migrateRootContainers container " + containerID + " relVersion == " + relVersion);
            
            boolean migrate = (relVersion != null)? willMigrate(relVersion):true;
            
            // The domain manager was already set up in migrateDomainManager, so it is skipped
            // here.
            if(m_DMElement != null && containerID.equals(m_DMElement.getIdentity().getName())) // we don't need to call it again
                continue;
           
            
            if(migrate) {
                debug("migrateRootContainers migrating " + containerID);
                migrateContainer(containerID);
            } else  // we should at least bring down the container and restart it because broker components will have changed
                recycleContainer(containerID);
            
        }
        
        
    }
    
    
    
    /**
     * 
     * @return
     * @throws Exception
     */
    
    private String upgradeRootContainers() throws Exception {
        
        String message = null;
        Iterator rootContainers = m_rootList.iterator();
        while(rootContainers.hasNext()) {
            String containerID = (String)rootContainers.next();
            debug("upgradeRootContainers iterating over " + containerID);  
            
            if(m_DMElement != null && containerID.equals(m_DMElement.getIdentity().getName())) // we don't need to call it again
                continue;
            message = Utils.addToUpgradeMessage(message, upgradeContainer(containerID));
        }
        return message;
    }
    
    
    /**
     * 
     * @param containerID
     * @throws Exception
     */
    
    private void migrateContainer(String containerID) throws Exception {
        
        setupContainer(containerID);
        
        debug("migrateContainer about to call migrateBrokerDB for " + containerID);
        migrateBrokerDB(containerID, false, true);
        
    }
    
    
    
    /**
     * 
     * @param containerID
     * @throws Exception
     */
    
    private void setupContainer(String containerID) throws Exception {
       
        // this method shuts down the container and then sets up the directory
        // and creates the launch scripts
            
        String containerName = getContainerName(containerID);
            
        
        Properties non_config_Props = extractSetupProperties(containerName);
        
        HashMap containerProps = m_containerProps.get(containerName);
        
        debug("setupContainer " + containerID);
        
        boolean shutDownService = true;
        
        if(non_config_Props.get("WINDOWS_SERVICE_NAME") != null) {
            shutDownService = shutdownWService((String)non_config_Props.get("WINDOWS_SERVICE_NAME"), containerID);
            // With no confirmed stop, the service name is removed so that setupContainer installs
            // no service for this container.
            if(!shutDownService)
                non_config_Props.remove("WINDOWS_SERVICE_NAME"); // setupContainer will not create a service if this key is not present
        } else {
            shutdownContainer(containerID,true); // but don't delete because we might want to restart it
        }
        
        String dsElementPropValue = null;
        String bootFilePWD = null;
        if(containerProps != null) {
            // The container may have no properties entry, in which case null values are passed to
            // setupContainer.
            dsElementPropValue = (String)containerProps.get("ds.element.name");
            bootFilePWD = (String)containerProps.get("boot.file.password");
        }
        
        System.out.println("upgrade creating launch scripts and container working area for " + containerID + "...");
        String version = findLauncherVersion();
        
        ContainerSetup.setupContainer(m_ds.m_dsAdmin, containerID,dsElementPropValue,version,m_sonicHome,non_config_Props,bootFilePWD);
        
        System.out.println("upgrade creating launch scripts and container working area for " + containerID + "...done");
        
        
   
    }
    
     
    
    /**
     * Copies or moves the container's broker database and recovery log, as requested by its db.action property
     * @param containerID
     * @param dm true if the container is the domain manager
     * @param root true if the container is in the root list
     * @exception Exception
     */
    private void migrateBrokerDB(String containerID, boolean dm, boolean root) throws Exception {    
        
        debug("Entering migrateBrokerDB for " + containerID);
        
        String containerName = getContainerName(containerID);
         HashMap containerProps =  m_containerProps.get(containerName);
        
        if(containerProps == null) // no properties were given for this container
            return; 
        
        String dbAction = null;
        
        dbAction = (String)containerProps.get("db.action");
        
        debug("migrateBrokerDB, action == " + dbAction);
        
        if(dbAction != null)
            dbAction = ((String)containerProps.get("db.action")).toLowerCase();
        
        if(dbAction != null && (dbAction.equals("copy") || dbAction.equals("move"))) {
             
             if(m_fileSystemService != null && m_fileSystemService instanceof DirectoryServiceProxy) {
                 
                String containerObjectName = getAgentObjectName(containerName);
                
                 // Root and domain manager containers were shut down before this point. Only
                 // upgrade-list containers are shut down here, and only if they are running.
                 if(!dm && !root && pingContainer(containerObjectName)) { // we only need to bring the container down if other containers present
                     System.out.println("upgrade shutting down " + containerID + " to copy/move its broker database...");
                     boolean shutdown = shutdownContainer(containerID, root);
                     if(!shutdown) {
                         System.out.println("upgrade shutting down " + containerID + " to copy/move its broker database failed. Database and logs will not be copied");
                         return;
                     }
                     System.out.println("upgrade shutting down " + containerID + " to copy/move its broker database...done");
                 }
                 
                 String containerInfo = m_restartContainers.get(containerID);
                 
                 String restartStatus = m_restartContainers.get(containerID);
                 if(restartStatus != null && restartStatus.startsWith("ERROR")) {
                     System.out.println("upgrade shutting down " + containerID + " had failed earlier. Database and logs will not be copied");
                     return;
                 }
                 
                 
                 
             }
             
             File containerDir = ContainerSetup.findContainerDir(m_containersDir, m_migrateProps.getProperty("ds.domain"), containerName);
             String mqStore = (String)containerProps.get("mqstore.db.connect.src");
             String recoveryLog = (String)containerProps.get("recovery.log.file.src");
             // The .src paths are absolute, because checkBrokerComponent resolved them against the
             // previous working directory.
             File brokerDBDir = new File(mqStore);
             
             // if the value is relative, we'll take it back to what's absolute on this host
             
             String mqStoreNew = (String)containerProps.get("mqstore.db.connect");
             File mqStoreNewFile =  new File(mqStoreNew);
             // Relative destinations are resolved against the new container directory, not the old
             // one.
             if(!mqStoreNewFile.isAbsolute()) {
                 mqStoreNewFile = new File(containerDir,mqStoreNew);
             }
                 
             System.out.println("upgrade copying broker DB from " + brokerDBDir.getCanonicalPath() + " to " + mqStoreNewFile.getCanonicalPath() + "...");            
             Utils.copyAll(brokerDBDir, mqStoreNewFile);
             System.out.println("upgrade copying broker DB from " + brokerDBDir.getCanonicalPath() + " to " + mqStoreNewFile.getCanonicalPath() + "...done");
            
             File recoveryLogDir = new File(recoveryLog);
             String logNew = (String)containerProps.get("recovery.log.file");
             
             File logNewFile = new File(logNew);
             if(!logNewFile.isAbsolute())
                 logNewFile = new File(containerDir,logNew);
                 
             System.out.println("upgrade copying broker log from " + recoveryLogDir.getCanonicalPath() + " to " + logNewFile.getCanonicalPath() + "...");
             Utils.copyAll(recoveryLogDir,logNewFile );
             System.out.println("upgrade copying broker log from " + recoveryLogDir.getCanonicalPath() + " to " + logNewFile.getCanonicalPath() + "...done");
            
             // The source directories are deleted only after both copies have returned, and only
             // for "move".
             if(dbAction.equals("move")) {
                 System.out.println("upgrade removing broker log from " + recoveryLogDir.getCanonicalPath() + "...");
                 Utils.recursiveDeleteDirectory(recoveryLogDir);
                 System.out.println("upgrade removing broker log from " + recoveryLogDir.getCanonicalPath() + "...done");
                 System.out.println("upgrade removing broker database from " + brokerDBDir.getCanonicalPath() + "...");
                 Utils.recursiveDeleteDirectory(brokerDBDir);
                 System.out.println("upgrade removing broker database from " + brokerDBDir.getCanonicalPath() + "...done");
             }
             
        }
       
    }
   
    
    /**
     * Iterates over the upgrade list and upgrades them. It requests a migrateBrokerDB call if the container is migrated.
     * 
     * If there was a message on error while upgrading, it returns this message.
     * 
     * 
     * @return
     * @throws Exception
     */
    
    private String upgradeContainers() throws Exception {
        
        String message = null;
        Iterator containers = m_upgradeList.iterator();
        
        while(containers.hasNext()) {
            String containerID = (String)containers.next();
            debug("upgradeContainers iterating over " + containerID);
            message = Utils.addToUpgradeMessage(message, upgradeContainer(containerID));
            
            HashMap<String, String> containerProps = getContainerProps(getContainerName(containerID));
            
            String relVersion = containerProps.get("RELEASE_VERSION");
            
            boolean migrate = (relVersion != null)? willMigrate(relVersion):true;
            
            debug("upgradeContainers containerId " + containerID + " RELEASE_VERSION " + relVersion);
            
            if(migrate) {
                migrateBrokerDB(containerID, false, false);
            }
            
        }
        return message;
    }
    
    private String upgradeTemplates() throws Exception {
        
        String message = null;
        
        Iterator templates = m_templateList.iterator();
        
        while(templates.hasNext()) {
            String elID = (String)templates.next();
            debug("upgradeTemplates iterating over " + elID);
            message = Utils.addToUpgradeMessage(message, m_configUpgrade.upgradeConfig(elID));
        }
        return message;
    }
    
    private String upgradeContainer(String containerID) throws Exception {
        
        String message = null;
        
        System.out.println("upgrade upgrading container configuration " + containerID + "...");
        message = m_configUpgrade.upgradeContainer(containerID);
        System.out.println("upgrade upgrading container configuration " + containerID + "...done");
        
        return message;
        
    }
    
    /**
     * Restarts the root containers that were shut down during the upgrade
     * @throws Exception
     */
    private void restartRootContainers() throws Exception {
        
        // the root containers are shutdown and require a restart
        // if mgmt.connection.urls was provided (i.e., we have a running backup DM), then we
        // connect to it and shut it down before restarting the upgraded primary DM
        
        String mgmtUrls = m_migrateProps.getProperty("mgmt.connection.urls");
        if(mgmtUrls != null) {
            boolean connected = false;
            try {
                connect(mgmtUrls);
                connected = true;
            } catch (Exception e) {
                // probably an incorrectly encoded connect string
            }
            
            if(connected) {
                String backupDSContainerName = m_migrateProps.getProperty("backup.ds.container");
                String containerObjectName = getAgentObjectName(backupDSContainerName);
                System.out.println("upgrade shutting down your backup DM before restarting the upgraded primary DM...");
                m_ds.shutdownContainer(containerObjectName, 3*60*1000L);
                System.out.println("upgrade shutting down your backup DM before restarting the upgraded primary DM...done");

                m_ds = null;
            } 

           
            
        }
        
        
        
        String ctWD = m_migrateProps.getProperty("previous.working.directory");
        
        // When previous.working.directory is set, its grandparent is taken as the install root for
        // launching.
        File sonicHome = (ctWD == null)?new File(m_sonicHome):new File(ctWD).getParentFile().getParentFile();
        
        LauncherDriver driver = new LauncherDriver(sonicHome.getCanonicalPath());
        
        
        File containersDir = ContainerSetup.findSonicContainersDir(sonicHome);
        
        String domainName = m_migrateProps.getProperty("ds.domain");
        
        for(String containerID : m_restartContainers.keySet()) {
            
            String containerName = getContainerName(containerID);
            String method = m_restartContainers.get(containerID);
            
            // Containers whose shutdown failed, or that had directory problems, are not restarted.
            if(method.startsWith("ERROR")) // the shutdown was not successful or there were directory problems during the upgrade - don't restart
                continue;
            
            File containerDir = ContainerSetup.findContainerDir(containersDir, domainName, containerName);
           
            ILauncherContainerDriver containerDriver = driver.getContainer(containerDir.getCanonicalPath());
            
            String OS = System.getProperty("os.name").toLowerCase();
            
            // On Windows, the recorded method chooses between the service and the batch script.
            // Elsewhere the shell script is always used.
            if(OS.indexOf("windows") > -1) {
                if(method.startsWith("SERVICE"))
                {    
                    System.out.println("upgrade launching " + containerID + " as a windows service...");
                    containerDriver.launchContainerAsWindowsService();
                    System.out.println("upgrade launching " + containerID + " as a windows service...done");
                } else {
                    System.out.println("upgrade launching " + containerID + " using its launchcontainer script...");
                    containerDriver.launchContainerWithBAT();
                    System.out.println("upgrade launching " + containerID + " using its launchcontainer script...done");
                }
            } else {
                System.out.println("upgrade launching " + containerID + " using its launchcontainer script...");
                containerDriver.launchContainerWithSH();
                System.out.println("upgrade launching " + containerID + " using its launchcontainer script...done");
            }
        }
       
        debug("restartRootContainers exiting");
    }
    

    
    /**
     * split the property up into container names and their starting types associated
     * 
     * 
     */
    
    private void parseRestartContainers() {
        
        String origValue = m_migrateProps.getProperty("restart.containers");
        
        StringTokenizer tokenizer = new StringTokenizer(origValue,";",false);
        while(tokenizer.hasMoreTokens()) {
            String containerInfo = tokenizer.nextToken();
            // Each entry must be "containerID,startupType", with entries separated by ';'. An
            // entry without a comma makes substring throw, because indexOf returns -1.
            String containerID = containerInfo.substring(0,containerInfo.indexOf(","));
            String startupType = containerInfo.substring(containerInfo.indexOf(",")+1);
            
            m_restartContainers.put(containerID, startupType);
        }
        
    }
    
    /**
     * 
     * @param containerID
     * @param root 
     * @return true if the container was already shut down earlier or the shutdown was successful
     * @throws Exception
     */

    private boolean shutdownContainer(String containerID, boolean root) throws Exception {
       
        // A container already recorded here was dealt with in an earlier step. ERROR entries
        // report false so that callers skip their work on it.
        if(m_restartContainers.get(containerID) != null) {  
            
            if(m_restartContainers.get(containerID).startsWith("ERROR")) {
                System.out.println("shutdownContainer found ERROR already, so returning false");
                return false;
            }
            return true; // we've done enough shutting down in the previous step 
        }
        
        if(m_fileSystemService != null &&  m_fileSystemService instanceof DirectoryServiceProxy) {  
            // we will only do this if the upgrade is running in the online mode.
            String dmID = m_DMElement==null?null:m_DMElement.getIdentity().getName();
           
            String containerName = getContainerName(containerID);
            String containerObjectName = getAgentObjectName(containerName);
            
            if(!containerID.equals(dmID)) {

                HashMap containerProps = getContainerProps(containerName);
                
                String dbCopyAction = (String)containerProps.get("db.action");
                
                // Non-DM containers are shut down only when they are roots, or when their broker
                // database is to be copied or moved. The db.action test here ignores case.
                if(root || (dbCopyAction != null && (dbCopyAction.equalsIgnoreCase("COPY") || dbCopyAction.equalsIgnoreCase("MOVE")))) {
                   // A container that does not answer a ping is left alone and reported as not
                   // shut down.
                   if(pingContainer(containerObjectName)) {
                        // sometimes the container is our of service - don't mess with it if this is the case.
                       System.out.println("upgrade shutting down " + containerID + ((root)?" (will get restarted later)":"") + "...");
                       boolean shutdown = m_ds.shutdownContainer(containerObjectName, 3*60*1000L);
                       
                       if(shutdown) {
                           
                            System.out.println("upgrade shutting down " + containerID + "...done");
                            
                            // Only root containers get a restart method recorded. An upgrade-list
                            // container that was shut down stays down.
                            if(root) {
                                String windowsService = (String)containerProps.get("windows.service.name");
                                    if(windowsService != null)
                                        m_restartContainers.put(containerID, "SERVICE");
                                    else
                                        m_restartContainers.put(containerID, "COMMANDLINE");
                                
                            }
                            return true;
                        } 
                        System.out.println("upgrade shutting down " + containerID + " failed. Container will not be restarted after the upgrade");
                       // ERROR keeps the container out of the restart loop and out of the seed
                       // restart list, and makes migrateBrokerDB skip its database copy.
                       m_restartContainers.put(containerID, "ERROR");
                        return false;
                    }
                }
            }
            System.out.println("shutdowncontainer fell down to the end and returning false");
            return false;
            
        } else  
            System.out.println("shutdownContainer doesn't have an instance of DirectorySErviceProxy");
        
        return false;
    }
    
    
    /**
     * 
     * @param containerObjectName
     * @return
     * @throws Exception
     */
    
    private boolean pingContainer(String containerObjectName) throws Exception {
        
        debug("pinging " + containerObjectName + "");
        
        // Offline, every container counts as not running.
        if(m_ds != null && m_fileSystemService instanceof DirectoryServiceProxy) {
           return m_ds.pingContainer(containerObjectName);
        }
        else {
            debug("Container " +  containerObjectName + " is not alive");
            return false;
        }
    }
    
    /**
     * 
     * @param serviceName
     * @param containerID 
     * @return false if service control failed for a reason other than service not running already 
     * @throws Exception
     */
   
   private boolean shutdownWService(String serviceName, String containerID) throws IOException, DirectoryServiceException {
        
        // Stopping the service through "sc" is done in place of a management shutdown whenever a
        // windows.service.name was given.
        String[] exeCmd = new String[]{"sc","stop",serviceName};
        
        System.out.println("Calling sc stop service " + serviceName + "...");
        
        IRemoteExecResult result = ExecUtility.exec(exeCmd,null,(new File(".")).getCanonicalPath(), null);
        
        if(!result.isSuccessful()) {
            System.out.println("Tried to stop service " + serviceName + " but finished with an error " + result.getOutput() + "; windows service will not be installed");
            return false;
        }
       
        String wsResultText = ExecUtility.execResultOutputToString(result);
        
        // Any "FAILED" text in the first reply sends the flow to the else branch, which accepts
        // only the codes named there.
        int errorIndex = wsResultText.indexOf("FAILED"); // e.g. that service with this name does not exist
       
        if(errorIndex == -1) { // the service exists
            
           System.out.println("Waiting until service is really shutdown...");
           
           long originalTime = System.currentTimeMillis();
           long counter = 0;
           boolean stopped = false;
           // The service is polled every 5 seconds for up to 180000 ms (3 minutes). The counter is
           // updated only after a sleep that completes without interruption.
           while(!stopped && counter < 3*60*1000L) {  // we need to wait for the service to shutdown before we can remove it
               try {
                   Thread.sleep(5000);
                   counter = System.currentTimeMillis() - originalTime;
                   System.out.println("Waiting until service is really shutdown...");
               } catch (InterruptedException ex) {
                   
               }
               IRemoteExecResult secondTry = ExecUtility.exec(exeCmd,null,(new File(".")).getCanonicalPath(), null);
               String secondText = ExecUtility.execResultOutputToString(secondTry);
               // Each poll issues "sc stop" again and reads its output to tell whether the service
               // has stopped, is still stopping, or has failed.
               if(secondText.indexOf("FAILED 1062") > -1) {// it's stopped, service did exist
                   System.out.println("Calling sc stop service " + serviceName + "...done");
                   m_restartContainers.put(containerID, "SERVICE");
                   return true;
               } else if (secondText.indexOf("FAILED 1061") > -1) { // it's stop pending
                   // go for another round
               } else if (secondText.indexOf("FAILED") > -1) {
                   
                   System.out.println("Tried to stop service " + serviceName + " but finished with an error: " + IContainer.NEWLINE + secondText + IContainer.NEWLINE + "Windows service will not be installed");
                   return false;
               }
           }
           
           System.out.println("Tried to stop service " + serviceName + " for 3 minutes, but stop never finished, Windows service will not be installed");
           return false;
           
        }  else { // should find code 1060 or 1062
            if(!(wsResultText.indexOf("1060") > -1 || wsResultText.indexOf("1062") > -1)) { // not one of these
                System.out.println("Tried to stop service " + serviceName + " but finished with an error: " + IContainer.NEWLINE + wsResultText + IContainer.NEWLINE + "Windows service will not be installed");
                return false;
            }
            
            System.out.println("Service was either not installed or already stopped, assuming container was not running, so new service " + serviceName + " will not be started");
            return true;
        }
        
        
    } 
    
  
   
 
       
   /**
    * Puts a running backup DM in failover read only mode and restarts it
    */
   private void setBackupReadOnly() throws Exception {
       
       
       String containerName = getContainerName(m_DMElement.getIdentity().getName());
       
        
       HashMap props = getContainerProps(containerName);
        
       String dsID =(String)props.get("ds.element.name");
       
       IDirElement dsElement = m_fileSystemService.getFSElement(dsID,true);
      
       IAttributeSet dsTopSet = dsElement.getAttributes();
       
       IAttributeSet refs =  (IAttributeSet)dsTopSet.getAttribute("CONFIG_ELEMENT_REFERENCES");
       
       if(refs != null) {
           Reference backup = (Reference)refs.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
           
           if(backup != null) {
               boolean backupIsRunning =  false;
              
               String backupObjectName = null;
               // For each of the containers we find above, can we get and object name?
               // if the answer to any of the above is no, we assume the service is not running
               ArrayList containerIds = Utils.findContainersForComponent(backup.getElementName(), m_fileSystemService);
               Iterator idsIterator = containerIds.iterator();
               while(idsIterator.hasNext()) {
                   String backupCID = (String)idsIterator.next();
                   String backupCName = getContainerName(backupCID);
                   
                   backupObjectName = getAgentObjectName(backupCName);
                
                   // Only the ping result of the last container in the list is kept in
                   // backupIsRunning, and backupObjectName names that same container.
                   backupIsRunning = pingContainer(backupObjectName);
               }
               
               if(backupIsRunning) {
                   // we need to set it to read-only and restart it
                   
                   IAttributeSet replParams = (IAttributeSet)dsTopSet.getAttribute("REPLICATION_PARAMETERS");

                       if(replParams == null) {
                           replParams = dsTopSet.createAttributeSet("REPLICATION_PARAMETERS");
                            
                       }
                       replParams.setBooleanAttribute("BACKUP_FAILOVER_READ_ONLY", Boolean.TRUE);
                   
                       m_fileSystemService.updateFSElement((IDeltaDirElement)dsElement.doneUpdate());
                   
                       System.out.println("upgrade restarting the backup DM after setting failover read only mode...");
                       // The changed read-only flag applies to the backup only after this restart.
                       m_ds.restartContainer(backupObjectName, getAMObjectName(containerName));
                       System.out.println("upgrade restarting the backup DM after setting failover read only mode...done");

               }
           }
           
           
       }
   }
   
   
   /**
    * 
    * @param containerID
    * @return
    */
   private String getContainerName(String containerID) {
       
       
       // Takes the text after the last '/', so "/Containers/C1" gives "C1". An ID with no '/' is
       // returned whole.
       return containerID.substring(containerID.lastIndexOf('/')+1);
       
   }
   
   private String getAgentObjectName(String containerName) {
       
       // For domain "Domain1" and container "C1", this gives "Domain1.C1:ID=AGENT".
       return new StringBuilder().append(m_migrateProps.getProperty("ds.domain")).append(".").append(containerName).append(":ID=").append("AGENT").toString();
       
   }
   
   private String getAMObjectName(String containerName) {
       
       // containerName is not used. Every container in a domain maps to the same agent manager
       // name, e.g. "Domain1.AGENT MANAGER:ID=AGENT MANAGER".
       return new StringBuilder().append(m_migrateProps.getProperty("ds.domain")).append(".").append("AGENT MANAGER").append(":ID=").append("AGENT MANAGER").toString();
       
   }
   
   private void printWarning(String warning) {
       
       System.err.println();
       System.err.println("*****************************  Upgrade Message ************************");
       System.err.println();
       System.err.println(warning);
       System.err.println();
       System.err.println("***********************************************************************");
       
   }
   
   
   private boolean isOnlineConnection() throws Exception {
       
       // Online means the file system service came from a live domain connection rather than a
       // local directory file.
       if(m_fileSystemService != null && m_fileSystemService instanceof DirectoryServiceProxy) {
           return true;
       }
       
       return false;
   }

   
   /**
   * 
   * Attempts to find the Launcher directory in the given sonic.home
   * 
   * @return version of launcher if found, else null
   */
   
   private String findLauncherVersion() {
       // we require 8.5
       File sonicHome = new File(m_sonicHome);
       File launcherDir = new File(sonicHome,"Launcher"); 
       
       File[] subs = launcherDir.listFiles();
       // A missing Launcher directory makes listFiles return null, which is reported as no
       // launcher found.
       if(subs == null)
           return null;
       for(int i=0; i<subs.length;i++) {
           File fileOrDir = subs[i];
           // The first subdirectory whose name starts with "8.5" is used. listFiles gives no
           // order, so with several such directories any one may be chosen.
           if(fileOrDir.isDirectory() && fileOrDir.getName().startsWith("8.5")) {
               // we're good - this is the directory we'll use
               return fileOrDir.getName();
           }           
       } 
       
       return null; 
       
   }
   
   private void checkXQContainer(IElementIdentity compID) throws Exception {
       if(!m_isESBInstalled) {
           throw new MigrationException("ESB has not been installed so we cannot upgrade " + compID.getName());
       }
       
       
       IDirectoryAdminService dsAdmin = m_ds.getAdminService();
       
       // the admin service needs the storage name of the element
       String storageXQName = m_fileSystemService.logicalToStorage(compID.getName());
      
       IDirElement xqContainer = dsAdmin.getElement(storageXQName, false);
       
       // we expect an attributeset with key value "services"
       IAttributeSet servicesSet = (IAttributeSet)xqContainer.getAttributes().getAttribute("services");
       if(servicesSet != null) {
           checkServices(compID.getName(), servicesSet, dsAdmin);
       }
       
   }
   
   
   private void checkBrokerComponent(IElementIdentity compID, IElementIdentity containerID) throws Exception {
       
       String relVersion = compID.getReleaseVersion();
       String type = compID.getType();
       // If we don't know the m_brokerCN, throw an exception here
       if(type.equals("MQ_BROKER") && 
               (m_brokerCN == null && !relVersion.equals("105"))) {
           throw new MigrationException("Broker control code is not known, so cannot " +
           		"proceed with the upgrade of " + compID.getName());
           
       }
       
       // get info about the broker that's going to be touched by the upgrade
       IDirElement brokerEl = m_fileSystemService.getFSElement(compID.getName(), false);
      
       IAttributeSet DBParams = (IAttributeSet)  brokerEl.getAttributes().getAttribute("BROKER_DATABASE_PARAMETERS");
       IAttributeSet logParam = (IAttributeSet)  brokerEl.getAttributes().getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
       
       // get the container name
       
       String containerName = containerID.getNameComponents()[containerID.getNameComponents().length-1];
       
       HashMap containerProps = getContainerProps(containerName);
       
       String dbAction = (String)containerProps.get("db.action");
       
       // With no db.action, no paths are checked or recorded, and broker.path is not set for this
       // container.
       if(dbAction == null)
           return;
       
       String mqStore = (String)DBParams.getAttribute("MQSTORE_DB_CONNECT");
       debug("Migrate.checkComponent broker's MQSTORE_DB_CONNECT == " + mqStore);
       
       String recoveryLog = (String)logParam.getAttribute("RECOVERY_LOG_PATH");
       debug("Migrate.checkComponent broker's RECOVERY_LOG_PATH == " + recoveryLog);
       
       // Managed DM shows these as empty
       
       if(mqStore == null || mqStore.length() == 0)
           mqStore = "./SonicMQStore";
       if(recoveryLog == null || recoveryLog.length() == 0)
           recoveryLog = "./log";
       
       File mqStoreFile = new File(mqStore);
       File recoveryLogFile = new File(recoveryLog);
       
       // Relative store and log paths can only be resolved against previous.working.directory, so
       // checkWD requires it to be present, absolute and existing.
       if(!mqStoreFile.isAbsolute() || !recoveryLogFile.isAbsolute()) {
           // relative paths are resolved against the container's previous working directory,
           // which is taken from the container properties
           
           String prevWD = checkWD(containerProps, containerName);
           if(!mqStoreFile.isAbsolute()) {
               mqStoreFile = new File(prevWD,mqStore);
               if(!mqStoreFile.exists())
                   throw new MigrationException("The source broker database directory of broker component " 
                           + brokerEl.getIdentity().getName() + " has been computed to be " + mqStoreFile.getCanonicalPath() + 
                           ". This path cannot be found. Double check the setting of previous.working.directory for container " + containerName);
               
           }
           
           if(!recoveryLogFile.isAbsolute()) {
               recoveryLogFile = new File(prevWD,recoveryLog);
               if(!recoveryLogFile.exists())
                   throw new MigrationException("The source recovery log file location of broker component " 
                           + brokerEl.getIdentity().getName() + " has a value of " + recoveryLogFile.getCanonicalPath() + 
                           ". This path cannot be found. Double check the setting of previous.working.directory for container " + containerName);
               
           }
           
       }

       containerProps.put("mqstore.db.connect.src", mqStoreFile.getCanonicalPath());
       containerProps.put("recovery.log.file.src", recoveryLogFile.getCanonicalPath());
       
       
       // keep a track of the broker path to a container so that we can put it in the seed properties
          
       containerProps.put("broker.path", brokerEl.getIdentity().getName());
       
       // With LEAVE, the destination equals the source, so migrateBrokerDB, which acts only on
       // copy or move, leaves the files in place.
       if(dbAction.equals("LEAVE")) {
           // the broker stays where it is, so just record the absolute paths
           
           containerProps.put("mqstore.db.connect", mqStoreFile.getCanonicalPath());
           containerProps.put("recovery.log.file", recoveryLogFile.getCanonicalPath());
       }
       
       
       
   }
   
   private void checkDSComponent(IElementIdentity compID, IDirElement container, boolean rootContainer) throws Exception {
       
       // get the host directory
       IElementIdentity containerID = container.getIdentity();
       String containerName = containerID.getNameComponents()[containerID.getNameComponents().length-1];
       
       HashMap containerProps = getContainerProps(containerName);
       
       IDirElement dsEl = m_fileSystemService.getFSElement(compID.getName(), false);
       
       String hostDir = (String)dsEl.getAttributes().getAttribute("HOST_DIRECTORY");
       
       String domainName = m_migrateProps.getProperty("ds.domain");
       
       // Only a root container's directory service sets dm.ds.element and the storage source. A
       // non-root one only affects the DS count.
       if(rootContainer) {
           containerProps.put("ds.element.name", compID.getName());
           m_migrateProps.put("dm.ds.element", dsEl);
           
           // An empty HOST_DIRECTORY means the previous working directory itself.
           if(hostDir == null || hostDir.length() == 0)
               hostDir = ".";
           
           File hostDirFile = new File(hostDir);
           
           if(!hostDirFile.isAbsolute()) {
               String prevWD = checkWD(containerProps, containerName);
               
               hostDirFile = new File(prevWD,hostDir);
           }
           
           // this check applies also to 104 where we won't be calling create container
           // but we will still be launching using it 
           
           if(!willMigrate(compID.getReleaseVersion()))
               checkLaunchContainer(containerProps, containerName);
           
           
           debug("checkDSComponent setting DSHOSTSRCPROP to " + hostDirFile.getCanonicalPath());
           // check that the old storage directory exists
           if(!(new File(hostDirFile,domainName).exists()))
               throw new MigrationException("The directory service storage cannot be found in " + hostDirFile.getCanonicalPath());
           
           m_migrateProps.put("host.directory.src", hostDirFile.getCanonicalPath());
           File newDSStorageFile = null;
           
           if(willMigrate(compID.getReleaseVersion()))
                newDSStorageFile = checkNewDSHostProp(containerProps, containerName); // null if optional prop is not present
           // else don't check it
           
           if(newDSStorageFile == null) {
               debug("checkDSComponent setting DSHOSTPROP to " + hostDirFile.getCanonicalPath());
               m_migrateProps.put("ds.working.dir", hostDirFile.getCanonicalPath());
               newDSStorageFile = hostDirFile;
           }
           
           // if the old and the new storage point to different locations,
           // the new domain directory must be empty
           
           File newDomainDir = new File(newDSStorageFile,m_migrateProps.getProperty("ds.domain"));
           if(!hostDirFile.equals(newDSStorageFile)) {
               if(newDomainDir.exists()) {
                   // A separate destination must not hold files for this domain already; an empty
                   // directory is accepted.
                   if(newDomainDir.list().length > 0) {
                       throw new MigrationException("There are files in the new storage area " + newDomainDir.getCanonicalPath() + 
                       " for the directory service. Remove these files and restart the upgrade.");
                   }
               }      
           }
           
       }
       
       
   }
   
   
   private void checkBackupDSComponent(IElementIdentity compID, IElementIdentity containerID) throws Exception {
       
       String containerName = containerID.getNameComponents()[containerID.getNameComponents().length-1];
       
       HashMap containerProps = getContainerProps(containerName);
       
       containerProps.put("ds.element.name",compID.getName());
       
       if(m_DMElement != null) {
           // Records the domain manager's URLs so that the backup can be reached later to shut it
           // down. This is set only if the domain manager was found before the backup component.
           String urls = (String)((IAttributeSet)m_DMElement.getAttributes().getAttribute("CONNECTION")).getAttribute("ConnectionURLs");
           m_migrateProps.put("mgmt.connection.urls",urls);
           
           
           m_migrateProps.put("backup.ds.container",containerName);
       }
       
   }
   
   /**
    * 
    * @param seedingProps
    */
   private void addRestartContainersList(Properties seedingProps) {
      
       // let's find out what should be restarted in light of calling shutdownContainers earlier
       
       int restartSize = m_restartContainers.size();
       
       String restartString = "";
       
       if(m_restartDM || restartSize > 0) {
           
          
           if(m_restartDM) {
               // The domain manager comes first, e.g.
               // "/Containers/DM,SERVICE;/Containers/C1,COMMANDLINE".
               restartString += m_DMElement.getIdentity().getName() + ",";
               HashMap dmProps = getContainerProps((String)m_DMElement.getAttributes().getAttribute("CONTAINER_NAME"));
               String windowsService = (String)dmProps.get("windows.service.name");
                   if(windowsService != null)
                       restartString += "SERVICE";
                   else
                       restartString += "COMMANDLINE";
           
           } 
           // except for the DM, don't assume the root list containers are all restarting
           
           if(restartSize > 0) {
               Iterator idIterator = m_restartContainers.keySet().iterator();
               while(idIterator.hasNext()) {
                   // A separator is added before each further entry, including ones then skipped
                   // as ERROR.
                   if(restartString.length() > 0)
                       restartString += ";";
                   
                   String id = (String)idIterator.next();
                  
                   String method = m_restartContainers.get(id);
                   if(method.startsWith("ERROR"))
                       continue;
                   
                   restartString += (id + "," + method);
               }
           }
           
           seedingProps.put("restart.containers", restartString);
           
           String mgmtUrls = null;
           if(m_restartDM) {
               // Backup connection details are saved so that the restart run can shut the backup
               // down before starting the upgraded primary.
               if((mgmtUrls = m_migrateProps.getProperty("mgmt.connection.urls")) != null) {
                   // we need enough information here to be able to connect to the backup DM at restart time
                   IAttributeSet connectionProps = (IAttributeSet)m_DMElement.getAttributes().getAttribute("CONNECTION");
                   String username = null;
                   String password = null;
                   String node = null;
                   String domain = null;
                   String conProps = null;
                   if(connectionProps != null) { // shouldn't be null if we got here, but this is also for managed DM
                       username = (String)connectionProps.getAttribute("DefaultUser");
                       // An empty default user falls back to "Administrator".
                       if(username == null || username.length() == 0)
                           username = "Administrator";
                       password = (String)connectionProps.getAttribute("DefaultPassword");
                       node = (String)connectionProps.getAttribute("MANAGEMENT_NODE");
                       domain = m_migrateProps.getProperty("ds.domain");
                       conProps = m_migrateProps.getProperty("connection.system.properties");
                   }
                   
                   seedingProps.put("mgmt.connection.urls", mgmtUrls);
                   if(username != null)
                       seedingProps.put("ds.username", username);
                   if(password != null)
                       seedingProps.put("ds.password", password);
                   if(node != null)
                       seedingProps.put("connection_node", node);
                   seedingProps.put("ds.domain", domain);
                   if(conProps != null)
                       seedingProps.put("connection.system.properties", conProps);
                   String backupDSContainer = m_migrateProps.getProperty("backup.ds.container");
                   if(backupDSContainer != null)
                       seedingProps.put("backup.ds.container", backupDSContainer);
               }
           }
           
       }
       
   }
   
  
   
   
   /**
    * If the installation contains the workbench, we want to add the information from bradetec.properties
    * to the running instance of upgrade. This file will have already been copied into $sonic.home by this point
    * 
    * @throws MigrationException
    * @throws FileNotFoundException
    * @throws IOException
    */
   private void checkInstallProperties() throws MigrationException, FileNotFoundException, IOException {
       
       File sonicHome = new File(m_sonicHome);
       
       File bradetecPropertiesFile = new File(sonicHome,"bradetec.properties");
       
       if(!bradetecPropertiesFile.exists()) {
           throw new MigrationException("Could not find the bradetec.properties files required to create shortcuts. Something went wrong during the installation.");
       }
       
       m_bradetecProperties = new Properties();
       FileInputStream propsStream = new FileInputStream(bradetecPropertiesFile);
       m_bradetecProperties.load(propsStream);
       
       propsStream.close();
       
       // m_wbLocation is set only from the second command-line argument.
       if(m_wbLocation != null) { // which occurs only at upgrade time
           String wbInstalled = m_bradetecProperties.getProperty("sonic.wb.installed");
           if(wbInstalled == null || !wbInstalled.equals("true")) {
               throw new MigrationException("The workbench location argument cannot be used if a workbench has not been installed. Remove the argument and try again.");
           }
           // check that eclipse is being installed in this iw
           
           String eclipseInstalled = m_bradetecProperties.getProperty("sonic.iw.8.5.eclipse.choice");
           
           // The old workbench can only be carried over if this installation put in a new Eclipse.
           if(eclipseInstalled == null || !eclipseInstalled.equals("NEW")) {
               throw new MigrationException("The workbench location argument cannot be used if eclipse is not installed with the workbench. Remove the argument and try again.");
           }
       }
           
       
   }
   
   
   
   
   private File checkNewDSHostProp(HashMap containerProps, String containerName) throws MigrationException, IOException {
       
       String domainName = m_migrateProps.getProperty("ds.domain");
       File containers = ContainerSetup.findSonicContainersDir(new File(m_sonicHome));
      
       File containerDir = ContainerSetup.findContainerDir(containers, domainName, containerName);
       
       // if there's a destination directory entered, check it and return it
       
       
       File destinationDir = null;
       String enteredDSHost = (String )containerProps.get("host.directory");
       File enteredDir = null;
       if(enteredDSHost != null) {
           enteredDir = new File(enteredDSHost);
           if(enteredDir.isAbsolute()) {
               destinationDir = enteredDir;
           
           } else {
               // this entered directory is relative to the container directory
               
               destinationDir = new File(containerDir,enteredDSHost);
              
            
           }
           
           // The property name used in error messages is built from the container name, for
           // example "C1.ds.working.dir".
           checkDirectory(destinationDir,containerName + "." + "ds.working.dir");
           
           debug("checkNewDSHostProp setting DSHOSTPROP to " + destinationDir.getCanonicalPath());
           m_migrateProps.put("ds.working.dir", destinationDir.getCanonicalPath());
           return destinationDir;
        }   
           
       
      return null;
       
   }
   
   /**
    * Checks that the directory does not exist or that it exists and is writeable. 
    * @param destinationDir
    * @throws MigrationException
    * @throws IOException
    */
   private void checkDirectory(File destinationDir, String propertyName) throws MigrationException, IOException {
       
       if(destinationDir == null)
           return;
       
       if(destinationDir.exists()) {
               if(destinationDir.isFile()) {
                   throw new MigrationException(destinationDir.getCanonicalPath() + " is an existing file and " +
                            "cannot be used as a directory for " + propertyName);
               }
               if(!destinationDir.canWrite()) {
                   throw new MigrationException("The upgrade is not able to write to the directory " + 
                           destinationDir.getCanonicalPath() + " specified in " + propertyName + ".");
               } 
       } else {
           if(destinationDir.getParentFile() == null)
               throw new MigrationException("Drive accessed by " + destinationDir + " does not exist");
           
           // A missing directory is acceptable if the nearest existing ancestor is a writable
           // directory. Reaching a path with no parent means the root or drive does not exist.
           checkDirectory(destinationDir.getParentFile(), propertyName);
       }
           
           
   }
   
   private boolean willMigrate(String releaseVersion) {
       
       // Versions are compared as strings, not numbers, so "103" is below "104" and migrates,
       // while "104" and "105" do not. The comparison is lexicographic, so "1035" also counts as
       // below "104".
       return releaseVersion.compareTo("104") < 0;
   }

   private void recycleContainer(String containerID) throws Exception {
       
       // restart the container if it's running
       String cName = getContainerName(containerID);
       String cObjectName = getAgentObjectName(cName);
       if(pingContainer(cObjectName)) {
        
            System.out.println("upgrade restarting " + cObjectName + "...");
            m_ds.restartContainer(cObjectName, getAMObjectName(cName));
            System.out.println("upgrade restarting " + cObjectName + "...done");
       }
       
    }
    
}

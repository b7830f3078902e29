/*
 * Collects the constants shared by the migration and upgrade code: the release and product version
 * strings, a default request timeout, the property keys for connection, control-number, list,
 * container and fault-tolerance settings, and fixed file, script, folder and default names. No
 * methods are declared, so a class gets all of them by implementing the interface, as Utils does
 * when it reads CONTAINERNAMEPROP, DBACTIONPROP, MQSTOREPROP and LOGFILEPROP unqualified through
 * UpgradeEnv. Keys are plain strings, so a lookup matches only the exact text, dots and case
 * included.
 */
package com.bradetec.mf.common.config.upgrade;

import java.io.File;

/**
 * Declares constants only; implementing it is how a class such as Utils refers to them without the
 * interface prefix.
 */
public interface IMigrationProcess
{
    // default release version for the migration tool
    public static final String CURRENT_RELEASE_VERSION = "105";
    
    // default prod version for the migration tool
    public static final String CURRENT_PRODUCT_VERSION = "8.5";
    
    // default request timeout for migration connects
    public static final int REQUEST_TIMEOUT_DEFAULT = 1 * 60;
    
    // newline, byte version
    //
    public static final byte[] NEWLINEBYTES = System.getProperty( "line.separator" ).getBytes();

    // ConnectionProps, DS
    //
    public static final String URLPROP = "ds.url";
    /**
     * Only USERNAMEPROP, PASSWORDPROP and DOMAINPROP share the ds. prefix of URLPROP; NODEPROP,
     * RTPROP and CONNPROPSPROP use other forms, so a lookup must use each constant rather than
     * build the key from a prefix.
     */
    public static final String USERNAMEPROP = "ds.username";
    public static final String PASSWORDPROP = "ds.password";
    public static final String NODEPROP = "connection_node";
    public static final String RTPROP = "request.timeout";
    public static final String DOMAINPROP = "ds.domain";
    public static final String CONNPROPSPROP = "connection.system.properties";

    // ControlNumbers
    //
    public static final String BROKERCNPROP = "sonic.mq.controlNumber";
    /**
     * ESBCNPROP and ESBCNFORSEEDERPROP are two distinct keys, not aliases: a value stored under
     * one is not found by a lookup with the other.
     */
    public static final String LOGGERCNPROP = "event.monitor.controlNumber";
    public static final String ESBCNPROP = "sonic.esb.controlNumber";
    public static final String ESBCNFORSEEDERPROP = "esb.controlNumber";
    public static final String WBCNPROP = "workbench.controlNumber";

    // Migration/Upgrade lists
    //
    public static final String ROOTLISTPROP = "root.list";
    public static final String UPGRADELISTPROP = "upgrade.list";
    public static final String TEMPLATELISTPROP = "template.list";

    // Boot file encrypter pwd
    //
    public static final String BOOTFILEPWDPROP = "boot.file.password";
    
    // Central DS Connection Properties
    //
    public static final String CENTRALURLPROP = "central.connection.url";
    /**
     * Every central connection key starts with central.connection., and the request timeout here
     * is a separate key from RTPROP, so the two timeouts are set independently.
     */
    public static final String CENTRALUSERPROP = "central.connection.username";
    public static final String CENTRALPWPROP = "central.connection.password";
    public static final String CENTRALRTPROP = "central.connection.request.timeout";
    public static final String CENTRALCTPROP = "central.connection.connect.timeout";
    public static final String CENTRALSCPROP = "central.connection.socket.connect";
    public static final String CENTRALLBPROP = "central.connection.load.balancing";
    public static final String CENTRALCONNPROPSPROP = "central.connection.system.properties";

    // CONT properties
    //
    public static final String CONTLOGPROP = "log.dir";
    public static final String CACHEPROP = "cache.dir";
    /**
     * Utils.upgradeBrokerAndDBPaths checks this key per container only for presence: with no value
     * it leaves the broker's store and log paths untouched.
     */
    public static final String DBACTIONPROP = "db.action";
    /**
     * Read per container by Utils.upgradeBrokerAndDBPaths and written into
     * BROKER_DATABASE_PARAMETERS.MQSTORE_DB_CONNECT; LOGFILEPROP below goes to
     * BROKER_RECOVERY_LOG_PARAMETERS.RECOVERY_LOG_PATH.
     */
    public static final String MQSTOREPROP = "mqstore.db.connect";
    public static final String LOGFILEPROP = "recovery.log.file";
    public static final String WSERVICEPROP = "windows.service.name";
    public static final String SSLCERTDIRPROP = "ssl.certificates.dir";
    public static final String SSLCERTCHAINPROP = "ssl.certificate.chain";
    public static final String WDPROP = "previous.working.directory";
    public static final String HOSTDIRPROP = "host.directory";
    public static final String COMPONENTSPROP = "components";
    public static final String DEBUGPROP = "migrate.debug";
    /**
     * A literal token, angle brackets included, rather than a property key; code that substitutes
     * it must match the whole text.
     */
    public static final String CONTAINERSDIRPLACEHOLDER = "<containersDir>";
    public static final String MIGRATIONTEMPDIR = "MigrationTemp";
    public static final String CONTAINERSDEFAULT = ".";
    public static final String DEFAULTDOMAIN = "Domain1";
    public static final String DEFAULTUSER = "Administrator";
    public static final String CONTAINERURLPROP = "container.connectionURLs";
    public static final String CONTAINERUSERPROP = "container.defaultUser";
    public static final String CONTAINERPWDPROP = "container.defaultPassword";
    /**
     * Taken from java.io.File at class load, so it is the running platform's separator, the same
     * value Utils reads from the file.separator system property.
     */
    public static final String FILESEPARATOR = java.io.File.separator;
    
    // mgmt connection urls
    //
    public static final String MGMTCONNURLSPROP = "mgmt.connection.urls";

    // container launch and shutdown script names
    public static final String LAUNCH_SCRIPT = "launchcontainer.bat";
    public static final String SHUTDOWN_SCRIPT = "shutdowncontainer.bat";

    // install program group property
    public static final String INSTALL_PROGRAM_GROUP = "sonic.install.programGroup";

    // container install properties file
    public static final String BRADETEC_PROPERTIES = "bradetec.properties";

    // verbage associated with start and shutdown Container shortcut
    public static final String LAUNCH_VERBIAGE = "Start Domain Manager";
    public static final String SHUTDOWN_VERBIAGE = "Stop Domain Manager";
    
    public static final String SONICMQDIR = "MQ8.5";
    public static final String MQCONTAINER_ICON_LOCATION = "bin/mq_container.ico";
        

    public static final String WB_INSTALLED_PROP  = "sonic.wb.installed";
    /**
     * The key text embeds 8.5 literally, so it does not follow CURRENT_PRODUCT_VERSION if that
     * constant changes.
     */
    public static final String ECLIPSE_CHOICE_PROP  = "sonic.iw.8.5.eclipse.choice";

    // stuff seeded from CONT.XML to be passed to Broker.xml
    //
    public static final String MQSTORESRCPROP = "mqstore.db.connect.src";
    /**
     * Each .src key pairs with the key of the same stem above (MQSTOREPROP, LOGFILEPROP,
     * HOSTDIRPROP) and is a different string from it.
     */
    public static final String LOGFILESRCPROP = "recovery.log.file.src";
    public static final String DSHOSTSRCPROP = "host.directory.src";

    // stuff put onto the DS CONT.XML
    //
    public static final String DSHOSTPROP = "ds.working.dir";
    public static final String NEWWDPROP = "working.directory";
    
    public static final String DSVERSIONPROP = "ds.release.version";
    /**
     * Utils.upgradeBrokerAndDBPaths reads this through UpgradeEnv.getProp and does nothing when it
     * is unset.
     */
    public static final String CONTAINERNAMEPROP = "container.name";
    public static final String DMELEMENTPROP = "domain.manager.name";
    public static final String DSELEMENTPROP = "ds.element.name";
    public static final String DMDSELEMENTPROP = "dm.ds.element";
    public static final String RESTARTCONTAINERSPROP = "restart.containers";
    public static final String BACKUPDSCONTAINERPROP = "backup.ds.container";
    
    public static final String WSNAMEPROP = "WINDOWS_SERVICE_NAME";
    public static final String BROKERPATHPROP = "broker.path";
    
    public static final String SECONDARYURLSPROP = "SECONDARY_ConnectionURLs";
    public static final String SHAREDHOSTDIRPROP = "SHARED_HOST_DIRECTORY";
    public static final String FTSTATEPROP = "FaultTolerantState";

    public static final String ALLOWFAILOVER70PROP = "ALLOW_UPDATES_ON_FAILOVER";

    public static final String SEEDDEVBPELPROP = "seed.dev.bpel";
    public static final String SAVEDWBLOCATIONPROP = "saved.wb.location";
}

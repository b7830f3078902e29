/*
 * Keeps process-wide static configuration: a replaceable logger, a Properties source, and
 * per-package settings for checking, threading, trace level and test mode. Each setting is stored
 * in its own Hashtable keyed by package name, and a null name reads or writes the shared default
 * PackageConfig instead. PackageConfig.create copies the four getter results for one package at
 * that moment, so later set calls do not change a config already created. The getConfigValue
 * overloads read a trimmed property and fall back to a default when it is absent or cannot be
 * parsed.
 */
package com.galletro.blackbird.sys;

import java.util.Hashtable;
import java.util.Properties;

public class SysConfig {

    /**
     * Holds the configuration for a specific package.
     */
    public static class PackageConfig {
        public boolean checked;
        public boolean threaded;
        public int traceLevel;
        public int testMode;

        private PackageConfig(boolean checked, 
				      boolean threaded, 
				      int traceLevel,
				      int testMode) {
            this.checked = checked;
            this.threaded = threaded;
            this.traceLevel = traceLevel;
            this.testMode = testMode;
        }

        private PackageConfig(String pkgName) {
            this(getChecked(pkgName), 
			getThreaded(pkgName),
			getTraceLevel(pkgName),
			getTestMode(pkgName));
        }

        public static PackageConfig create(String pkgName) {
            return new PackageConfig(pkgName);
        }
    }

    /**
     * Starts as checked, not threaded, trace level 0 and test mode 0; setters given a null package
     * name change this object in place.
     */
    private static PackageConfig defPackageConfig = 
    	new PackageConfig(true, false, 0, 0);

    
    /**
     * Raw Hashtables keyed by package name; values are Boolean or Integer wrappers, and the
     * getters cast them back.
     */
    private static Hashtable checkedTable = new Hashtable();
    private static Hashtable threadedTable = new Hashtable();
    private static Hashtable traceLevelTable = new Hashtable();
    private static Hashtable testModeTable = new Hashtable();

    private static SysLogger logger = SysLoggerDefault.create();
    /**
     * Initially the JVM system properties object itself, so setProperties swaps the reference
     * rather than copying entries.
     */
    private static Properties properties = System.getProperties();

    /**
     * Sets the logger. Returns the previous logger.
     */
    public static SysLogger setLogger(SysLogger logger) {
        SysLogger ret = SysConfig.logger;
        SysConfig.logger = logger;
        return ret;
    }

    public static SysLogger getLogger() {
        return logger;
    }

    /**
     * Sets/gets the properties.
     */
    public static void setProperties(Properties properties) {
	SysConfig.properties = properties;
    }

    public static Properties getProperties() {
	return properties;
    }

    /**
     * Sets whether sp[ecified as <pkcName> package 
     * (or default if <code>pkgName</code> == <code>null</code>) should
     * check for object/packet validness (packet contents, parameters etc.).
     */
    public static void setChecked(String pkgName, boolean checked) {
	// The null branch is needed because a Hashtable rejects null keys with a NullPointerException.
	if (pkgName == null)
		defPackageConfig.checked = checked;
	else
		checkedTable.put(pkgName, new Boolean(checked));
    }
    public static boolean getChecked(String pkgName) {
	if (pkgName == null)
		return defPackageConfig.checked;
	else {
		Boolean b = (Boolean)checkedTable.get(pkgName);
		// An unset package inherits the current default, so setChecked(null, false) also turns
		// checking off for every package without its own entry.
		return (b == null ? defPackageConfig.checked
							  : b.booleanValue());
	}
    }
    /**
     * Sets whether sp[ecified as <pkcName> package 
     * (or default if <code>pkgName</code> == <code>null</code>) should
     * use multithreading.
     */
    public static void setThreaded(String pkgName, boolean threaded) {
	if (pkgName == null)
		defPackageConfig.threaded = threaded;
	else
		threadedTable.put(pkgName, new Boolean(threaded));
    }
    public static boolean getThreaded(String pkgName) {
	if (pkgName == null)
		return defPackageConfig.threaded;
	else {
		Boolean b = (Boolean)threadedTable.get(pkgName);
		return (b == null ? false
							  : b.booleanValue());
	}
    }
    /**
     * Sets the default tracing level for a package
     * (or default if <code>pkgName</code> == <code>null</code>).
     */
    public static final int TRACE_LEVEL_ALWAYS	= -1;
    public static final int TRACE_LEVEL_NONE	= 0;
    public static final int TRACE_LEVEL_ERROR	= 1;
    public static final int TRACE_LEVEL_WARN	= 2;
    public static final int TRACE_LEVEL_INFO	= 3;
    public static final int TRACE_LEVEL_VERBOSE	= 4;
    public static final int TRACE_LEVEL_DEBUG	= 9;
    public static final int TRACE_LEVEL_DEFAULT	= TRACE_LEVEL_NONE;
    public static void setTraceLevel(String pkgName, int traceLevel) {
	if (pkgName == null)
		defPackageConfig.traceLevel = traceLevel;
	else
		traceLevelTable.put(pkgName, new Integer(traceLevel));
    }
    public static int getTraceLevel(String pkgName) {
	if (pkgName == null)
		return defPackageConfig.traceLevel;
	else {
		Integer i = (Integer)traceLevelTable.get(pkgName);
		// An unset package gets TRACE_LEVEL_DEFAULT, which is TRACE_LEVEL_NONE.
		return (i == null ? TRACE_LEVEL_DEFAULT
							  : i.intValue());
	}
    }
    public static void setDebug(String pkgName, boolean debug) {
    	// Maps the flag onto trace levels: true stores 9 and false stores 0, replacing any level
    	// set before.
    	setTraceLevel(pkgName, (debug ? TRACE_LEVEL_DEBUG
    								  : TRACE_LEVEL_NONE));
    }
    public static boolean getDebug(String pkgName) {
    	// True for any level at or above 9, so a level of 4 (verbose) reads as not debug.
    	return getTraceLevel(pkgName) >= TRACE_LEVEL_DEBUG;
    }
    /**
     * Sets a test mode for a package
     * (or default if <code>pkgName</code> == <code>null</code>).
     */
    public static final int TESTMODE_NONE	    = 0;
    public static final int TESTMODE_REGULAR	= 1;
    public static final int TESTMODE_LOAD		= 2;
    public static final int TESTMODE_PERFORMANCE = 3;
    public static final int TESTMODE_RECOVERY	= 4;
    public static void setTestMode(String pkgName, int testMode) {
	if (pkgName == null)
		defPackageConfig.testMode = testMode;
	else
		testModeTable.put(pkgName, new Integer(testMode));
    }
    public static int getTestMode(String pkgName) {
	if (pkgName == null)
		return defPackageConfig.testMode;
	else {
		Integer i = (Integer)testModeTable.get(pkgName);
		return (i == null ? TESTMODE_NONE
							  : i.intValue());
	}
    }

    /**
     * Configuration value access (through a Name = Value combination
     * in an input properties object - e.g. from a file) 
     */
    public static String getConfigValue(Properties p, String symName) {
	String val = null;
	try {
	    // A missing property makes getProperty return null and trim throw, which the catch turns
	    // into a null result; a null p ends the same way.
	    val = p.getProperty(symName).trim();
	} catch (Exception e) {
	    // Property doesn't exist.
	}
	return val;
    }
    public static String getConfigValue(
				Properties p, String symName, String defaultVal) {
	String defval = defaultVal;
	String val = null;
	try {
	    val = getConfigValue(p, symName);
	    // Only a present property replaces the default; a value that is empty after trimming still
	    // replaces it.
	    if (val != null) defval = val;
	} catch (Exception e) {
	    // Property doesn't exist or invalid.
	}
	return defval;
    }
    public static double getConfigValue(
				Properties p, String symName, double defaultVal) {
	double defval = defaultVal;
	String val = null;
	try {
	    val = getConfigValue(p, symName);
	    // Text that does not parse as a double throws NumberFormatException, caught below, so the
	    // default stays; e.g. "abc" with default 1.5 yields 1.5.
	    if (val != null) defval = new Double(val).doubleValue();
	} catch (Exception e) {
	    // Property doesn't exist or invalid.
	}
	return defval;
    }
    public static boolean getConfigValue(
				Properties p, String symName, boolean defaultVal) {
	boolean defval = defaultVal;
	String val = null;
	try {
	    val = getConfigValue(p, symName);
	    // Boolean parsing never throws: "true" in any letter case gives true and any other text
	    // gives false, so an unparseable value turns a default of true into false.
	    if (val != null) defval = new Boolean(val).booleanValue();
	} catch (Exception e) {
	    // Property doesn't exist or invalid.
	}
	return defval;
    }
}

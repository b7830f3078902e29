/*
 * Builds a container's working directory from a launcher's template directory. Property values
 * arrive either as a Properties object or from a properties file. They are completed with values
 * derived from the launcher path and with defaults, then checked against the mandatory list.
 * Template BAT and SH scripts are copied with @NAME@ markers replaced, container.ini is written
 * clear or encrypted, and on Unix the SH files are made executable. Every setupContainer overload
 * and main ends in the private six-argument setupContainer, which fixes the order of steps; the
 * instance it creates carries the path-property table between steps, so createPathPropsTable must
 * run before tailorFiles.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.ExecUtility;
import com.bradetec.mf.common.util.Container;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public final class ContainerSetup
{
    // constants
    private static final String NEWLINE 					= System.getProperty("line.separator");
    private static final String SH_LAUNCHER_SCRIPT 			= "launchcontainer.sh";
    private static final String CENTRAL_CONNECTION_SETUP_PROP 	= "CENTRAL_CONNECTION";
    private static final String SONIC_CONTAINERS_DIR_FILE   = "sonic_containers_directory.txt";

    static final String WIN_SERVICE_INSTALL_FAILED_TEXT			= "com.bradetec.mf.framework.agent.HostManager.setupContainer failed to install Windows Service: ";
    static final String SH_CHMOD_FAILURE_TEXT					= "Failed to set the 'executable' bit of SH files: ";
    static final String UNIX_BATCH_LAUNCHER_SCRIPT				= "launchcontainer_batch.sh";
    static final String INI_PROPS_FILE							= "container_ini.prop";
    static final String WINDOWS_SERVICE_SCRIPT					= "winservice.bat";
    static final String WINDOWS_SERVICE_NAME_PROP				= "WINDOWS_SERVICE_NAME";

    //exposed constants
    public  static final String CONTAINER_TEMPLATES_DIR 		= "container_templates";
    /**
     * A backslash file separator means Windows; this flag selects BAT tailoring, the .exe suffix
     * of JAVA_EXEC and Windows Service registration.
     */
    public  static final boolean ON_WINDOWS 					= (File.separatorChar == '\\') ? true: false;
    /**
     * The java binary of the running JVM; setupContainer uses it as SONIC_LAUNCHER_JRE only when
     * the caller supplied none.
     */
    public  static final String JAVA_EXEC						= System.getProperty("java.home") + "/bin/java" + (ON_WINDOWS ? ".exe" : "" );
    public  static final String CONTAINER_INI_FILE				= "container.ini";
    public  static final String SONIC_HOME_SCRIPT_VAR 			= "SONIC_HOME";
    
    private static final String SONIC_LAUNCHER_JRE_PROP			= "SONIC_LAUNCHER_JRE";
    private static final String SET_ENC_PWD_SCRIPT_NAME			= "set_encryption_pwd";
    private static final String BAT_POSTFIX						= ".BAT";
    private static final String SH_POSTFIX						= ".SH";
    private static final String BAT_COMMENT						= "REM";
    private static final String SH_COMMENT						= "#";
    private static final String TAILOR_MARKER					= "@";
    private static final String SONIC_LAUNCHER_VERSION_PROP		= "SONIC_LAUNCHER_VERSION";

    // private constants
    private static final String DEFAULT_PROPS_FILE				= "defaults.prop";
    private static final String MANDATORY_PROPS_FILE			= "mandatory.prop";
    private static final String PATH_PROPS_FILE 				= "paths.prop";
    private static final String DFLT_USER_PROP  				= "DefaultUser";
    private static final String DFLT_PASSWORD_PROP  			= "DefaultPassword";
    
    private static final char	BAT_PATH_DELIM					= '\\';
    private static final char	SH_PATH_DELIM					= '/';
    /**
     * Optional values from the system properties bradetec.mf.DefaultUser and
     * bradetec.mf.DefaultPassword; when set, setupContainer puts them over any caller value for
     * DefaultUser and DefaultPassword.
     */
    private static final String DFLT_USER						= System.getProperty("bradetec.mf." + DFLT_USER_PROP);
    private static final String DFLT_PASSWORD					= System.getProperty("bradetec.mf." + DFLT_PASSWORD_PROP);
    /**
     * Read once at class load and used only by main; when the system property is absent, main
     * passes null and a clear INI is written.
     */
    private static final String INI_ENC_PASSWORD 				= System.getProperty("bradetec.mf.password");
    
    // self : attributes
    private String m_propValuesFileName;
    /**
     * Keys whose values are file paths, loaded from paths.prop by createPathPropsTable; tailorLine
     * converts separators only for these keys.
     */
    private Properties m_pathProps;
    
   
    /**
     * Round-trip exercise: encrypts two text lines with a fixed password into OOO_ENC in the
     * current directory, passes the password through PBEString.encrypt and PBE.decrypt, then
     * decrypts the file with the recovered password into OOO_CLEAR, printing each stage.
     */
    public static void mainTest(String [] args ) throws Exception
    {
    	String encryptedFileName = "OOO_ENC";
    	String clearedFileName = "OOO_CLEAR";
    	String password = "my_password";
    	
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	PrintWriter p = new PrintWriter( out );
    	p.println("alex");
    	p.println("sam");
    	p.close();
    	byte[]  clearData = out.toByteArray();
    	System.out.println("Encrypting with password " + password );
    	byte[] encryptedData = PBE.encrypt( clearData, password );
    		
    		
    	// Mode "rw" creates OOO_ENC if absent.
    	RandomAccessFile encFile = new RandomAccessFile(encryptedFileName, "rw");
    	encFile.write(encryptedData);
    	encFile.close(); 	

    	
    	// use the encrypted file 
    	PBEString pbeString = new PBEString();
    	String encryptedPwd;
    	String clearPwd;
		try
		{
			// The password goes through PBEString.encrypt and back through PBE.decrypt, and only
			// the recovered text is used on the file below.
			encryptedPwd = pbeString.encrypt(password);
			clearPwd = new String( PBE.decrypt(encryptedPwd.getBytes() ));
		}
		catch (Exception e)
		{
			throw e;	
		}
    	System.out.println("Encrypting  password " + encryptedPwd );
    	System.out.println("Decrypted  password " + clearPwd );
    	
		// after the decryption we know the password
		// read the encrypted file
    	File inpFile = new File(encryptedFileName);
    	long dataLength = inpFile.length();
    	RandomAccessFile src = new RandomAccessFile(encryptedFileName, "r");
    	// The buffer is sized to the file length, so a single read covers the whole encrypted
    	// file.
    	byte[] encData = new byte[(int)dataLength];
    	src.read(encData);
    	src.close();
    	
    	// The result is written to OOO_CLEAR so it can be compared with the two input lines.
    	byte[] clearedBytes = PBE.decrypt(encData, clearPwd);    		    	
    	encFile = new RandomAccessFile(clearedFileName, "rw");
    	encFile.write(clearedBytes);
    	encFile.close(); 	
      	System.out.println("Decrypted  with cleared password " + clearPwd );
    }
    
    
	public static void mainTestDMSetup(String [] args ) throws Exception
	{
	}

	/**
	 * Command-line entry; it is the only caller that sets printMsg, and because propValues is null
	 * the properties are read from the file named by args[0].
	 */
	public static void main(String [] args ) throws Exception
    {
    	String propValuesFileName 	= args[0];
    	String launcherFilesRootDirPath	= args[1];

    	// args[0] is the properties file and args[1] the launcher root; the INI password comes
    	// from the bradetec.mf.password system property, so without it a clear INI is written.
    	setupContainer(args[1], args[0], null, null, INI_ENC_PASSWORD, true );

    }

	public static File 
	setupContainer(String launcherFilesRootDirPath, Properties propValues  ) throws Exception
	{
		// Uses propValues directly, with no DS boot content and no INI password, so container.ini
		// is written in clear and no ds.xml is produced.
		return setupContainer(launcherFilesRootDirPath, null, propValues, null, null, false );
	}
	
	// entry point to setup container from DirectoryManager
	public static File 
	setupContainer(
		IDirectoryAdminService	adminDS,
		String					containerConfigPath, 
		String					dsConfigPath, 	// if null not used 
		String					launcherVersion, 
		String 					sonicHomePath, 
		Properties				unconfiguredProps,
		String 					INIEncPassword
	) throws Exception
	{
	   	// adminDS must also implement IDirectoryFileSystemService, otherwise this cast throws
	   	// ClassCastException; both logical paths are converted to storage paths before lookup.
	   	IDirectoryFileSystemService fsDS = (IDirectoryFileSystemService) adminDS;
	   	// The DS boot file is exported only when dsConfigPath is given; null here means no ds.xml
	   	// is written later.
	   	String dsBootFileContent =  dsConfigPath != null ? adminDS.exportDSBootFileString(fsDS.logicalToStorage(dsConfigPath)) : null;			
		IElement containerConfig = adminDS.getElement(fsDS.logicalToStorage(containerConfigPath),false);

	   	File sonicHome = new File(sonicHomePath);
    	// The launcher home is sonicHome/Launcher/<launcherVersion>; the private setupContainer
    	// walks two parents up from it to recover sonicHome and takes its last name as the
    	// version, so this layout must be kept.
    	File launcherHome = new File(sonicHome, "Launcher/" + launcherVersion);
  	
    	return setupContainer(containerConfigPath, containerConfig, 
    		launcherHome.getAbsolutePath(), 
			unconfiguredProps,
			dsBootFileContent,
			INIEncPassword
		);
	}

	/**
	 * Same as the public two-argument overload but with an INI password: when it is non-null,
	 * container.ini is encrypted and the set_encryption_pwd scripts are written.
	 */
	static File 
	setupContainer(String launcherFilesRootDirPath, Properties propValues, String INIEncPassword  ) throws Exception
	{
		return setupContainer(launcherFilesRootDirPath, null, propValues, null, INIEncPassword, false );
	}

	static File 
	setupContainer(	String	containerDSPath, 		// full path here
					IElement containerConfig,
					String	launcherFilesRootDirPath, 
					Properties unconfiguredProps,
					String DSBootFileContent,
					String INIEncPassword ) throws Exception
	{
		
		// set the boot configuration 
		Container.bootConfigurationToSetupProp(containerConfig, unconfiguredProps);
		//	set the Container Path
		unconfiguredProps.setProperty("CONTAINER_PATH", containerDSPath);
				
		// No copy is made: the caller's unconfiguredProps receives whatever
		// bootConfigurationToSetupProp sets, CONTAINER_PATH, and every later addition such as
		// SONIC_HOME and defaults, so it must be non-null.
		Properties allProps = unconfiguredProps;
		return setupContainer(		launcherFilesRootDirPath, 
									null, 
									allProps, 
									DSBootFileContent,
									INIEncPassword,
									false );
	}	
	
	
	
	/**
	 * Core sequence. propValues, when given, is used as is and propValuesFileName then only
	 * appears in error text. Derived values go in first, defaults fill gaps, mandatory keys are
	 * checked, then files are written, permissions set, ds.xml stored and the service registered.
	 */
	private static File
	   setupContainer(	String	launcherFilesRootDirPath, 
						String	propValuesFileName, 
						Properties	propValues,  // note all pr. at once or from file not mixed
						String DSBootFileContent,
						String INIEncPassword,
						boolean printMsg ) throws Exception
    {
    	// properties
    	Properties props = propValues;
    	if( props == null )
    	{   // from file    	
    		// The file is read only when no Properties object was passed; values are never merged
    		// from both sources.
    		props = ContainerUtil.readProperties(new FileInputStream(propValuesFileName));
    	}	    	
    	
    	String domainName		= (String)props.get("DOMAIN_NAME");
    	// settings
    	File launcherFilesRootDirFile 	= new File(launcherFilesRootDirPath);
    	// Example: launcher root /opt/sonic/Launcher/V gives sonicHome /opt/sonic, and the version
    	// read later is V; a path with fewer than two parent levels makes getParentFile return
    	// null and this line throws NullPointerException.
    	File sonicHome 			= launcherFilesRootDirFile.getParentFile().getParentFile();
    	File containersDir 		= findSonicContainersDir(sonicHome);
    	

		File templatesDir 		= new File(launcherFilesRootDirFile, CONTAINER_TEMPLATES_DIR);
		String templatesDirPath = templatesDir.getAbsolutePath();
    	
    	// a few checks
    	String containerPath = (String)props.get("CONTAINER_PATH");
    	if(containerPath == null)
    	{
    		throw new IOException("The \"CONTAINER_PATH\" attribute  is missing");
    	}
    	// The container name is the base name of CONTAINER_PATH; with DOMAIN_NAME D and container
    	// C the directory becomes containersDir/D.C.
    	EntityName pathE = new EntityName(containerPath);
    	String containerName = pathE.getBaseName();
    	File destDir = findContainerDir(containersDir, domainName, containerName);
    	// SONIC_HOME and WORKING_DIRECTORY always replace caller values, whereas
    	// SONIC_LAUNCHER_JRE is filled only when missing.
    	props.put(SONIC_HOME_SCRIPT_VAR, sonicHome.getAbsolutePath());
    	props.put("WORKING_DIRECTORY", destDir.getAbsolutePath());
    	if(!props.containsKey(SONIC_LAUNCHER_JRE_PROP))
    	{
    		props.put(SONIC_LAUNCHER_JRE_PROP, JAVA_EXEC);
    	}

		// A default service name is still stored so templates can refer to it, but the flag
		// records whether the caller asked for one; only then is the service registered on
		// Windows.
		boolean windowsServiceWasSpecified = true;
		if(!props.containsKey(WINDOWS_SERVICE_NAME_PROP))
		{
			windowsServiceWasSpecified = false;
			props.put(WINDOWS_SERVICE_NAME_PROP, "Sonic " + containerName + " Service");
		}
		
		// All directory checks run before anything is written; destDir is created with its parents
		// when absent.
		if (!templatesDir.exists())
		{
			throw new IOException("The " + templatesDirPath + " directory does not exist.");
		}
		
		
		if (! templatesDir.isDirectory())
		{
			throw new IOException( templatesDirPath + " is not a directory.");
		}
    	
    	if(destDir.exists() && !destDir.isDirectory())
    	{
    		throw new IOException(destDir.getAbsolutePath() + " is not a directory.");
    	}
    	
    	if(!destDir.exists() && !destDir.mkdirs())
    	{
    		throw new IOException("Failed to create " + destDir.getAbsolutePath());
    	}
    	
    	// get the launcher version from the path
    	String version  = launcherFilesRootDirFile.getName();
    	props.put(SONIC_LAUNCHER_VERSION_PROP, version);
    	// These are put before setDefaults runs, so defaults.prop cannot override them.
    	if(DFLT_USER != null)
    	{
    		props.put(DFLT_USER_PROP, DFLT_USER);
    	}
    	if(DFLT_PASSWORD != null)
    	{
    		props.put(DFLT_PASSWORD_PROP, DFLT_PASSWORD);
    	}
    	
    	
    	
    	// core work
    	ContainerSetup setup = new  ContainerSetup(propValuesFileName);
    	// setDefaults precedes checkManadatory so a default can satisfy a mandatory key;
    	// createPathPropsTable precedes tailorFiles because tailorLine reads m_pathProps.
    	setup.setDefaults(templatesDir, props);
    	setup.checkManadatory(templatesDir, props);
    	setup.createPathPropsTable(templatesDir);
    	setup.tailorFiles(templatesDir, destDir, props);
    	// The batch launcher is written before chmod so its .sh file is included in the recursive
    	// scan of destDir.
    	if(!ON_WINDOWS)
		{
			setup.createUnixBatchLauncher(destDir);
			unixChmodSHFilesToExecutables(destDir);
		}
    	// A null password writes container.ini in clear text and deletes any set_encryption_pwd
    	// scripts present in destDir.
    	if( INIEncPassword == null )
    	{
    		setup.generateINIClearFile(templatesDir, destDir, props);
    		// no password scripts are needed for a clear INI file
    		new File( destDir, SET_ENC_PWD_SCRIPT_NAME + ".bat").delete();
    		new File( destDir, SET_ENC_PWD_SCRIPT_NAME + ".sh" ).delete();
    		
    	}
    	else
    	{
    		// With a password, container.ini holds only the encrypted bytes, and the scripts carry
    		// the password in PBEString-encoded form.
    		setup.generateINIEncryptedFile(templatesDir, destDir, props, INIEncPassword);
    		setup.createEncryptionPwdScripts(destDir, INIEncPassword);
    	}

		String winServiceName = (String)props.get(WINDOWS_SERVICE_NAME_PROP);
		// ds.xml is stored through ContainerUtil.encryptAndStore with the same INI password, which
		// may be null on this path.
		if( DSBootFileContent != null )
		{
			ContainerUtil.encryptAndStore( DSBootFileContent, 
										new File(destDir, "ds.xml" ).getAbsolutePath(), 
										INIEncPassword );		
		}
		
    	if(ON_WINDOWS && windowsServiceWasSpecified)
    	{ // register the Windows Service here
    		registerWS(destDir, winServiceName, props);
    	}
    	
		// Only main sets printMsg, so the library entry points stay silent.
		if(printMsg)
    	{
  			String msg = "Container \"" + containerName + "\" was set up in \"" + destDir.getAbsolutePath() + "\"" ;
			System.out.println(ContainerUtil.createLogMessage(null, null, msg, 3) );
        }
        return destDir;
    }

	
   	/**
   	 * Runs winservice.bat /remove in workingDir and ignores its outcome, so a service that does
   	 * not exist yet does not block setup; then runs /install and throws if the run fails or exits
   	 * non-zero. CONTAINER_PATH is checked only for presence.
   	 */
   	private static void 
   	registerWS(File workingDir, String winServiceName, Properties properties   ) throws Exception
   	{
		String containerPath = (String)properties.get("CONTAINER_PATH");
		if(containerPath == null)
		{
			throw new Exception("The \"CONTAINER_PATH\" property is mandatory");
		}
		
		// deregister the Windows Service
		//winservice.bat /remove
		String scriptName = new File(workingDir, WINDOWS_SERVICE_SCRIPT).getAbsolutePath();
		String[] exeCmd = { scriptName, "/remove" };
		ExecUtility.exec(exeCmd, null, workingDir.getAbsolutePath() ,  null);

		//winservice.bat /install
		exeCmd = new String[] { scriptName, "/install" };
		IRemoteExecResult result1 = ExecUtility.exec(exeCmd, null, workingDir.getAbsolutePath() ,  null);
   		// isSuccessful covers the run itself; the exit-code check below covers the script
   		// reporting failure, and both errors carry the script output.
   		if(!result1.isSuccessful())
   		{
   			throw new Exception(WIN_SERVICE_INSTALL_FAILED_TEXT + result1.getOutput() );
   		}
   		
		String wsResultText =  ExecUtility.execResultOutputToString(result1);
   		if(result1.getExitCode() != 0)
   		{
   			throw new Exception(WIN_SERVICE_INSTALL_FAILED_TEXT + wsResultText);
   		}
   		if(wsResultText != null  && wsResultText.length() > 0 )
   		{
   	   		System.out.println("Windows Service registration message: " + wsResultText);
   		}

   	}
	
    /**
     * Leaves both fields null; since every instance method is private, only the static members are
     * usable from outside.
     */
    public ContainerSetup()
    {
    }
    
    /**
     * propValuesFileName is null when properties were passed in; it is used only in
     * checkManadatory's error text.
     */
    private ContainerSetup(String propValuesFileName)
    {
    	m_propValuesFileName = propValuesFileName;
    }

    /**
     * Each key of mandatory.prop must exist in tailorProps after stripping a "connection." prefix,
     * so connection.Url requires Url. The entry's value is the description in the error, and the
     * first missing key stops the check.
     */
    private void checkManadatory(File templatesDir, Properties tailorProps) throws IOException
    {
    	Properties mandatoryProps 	= 
    	ContainerUtil.readProperties(new FileInputStream(new File(templatesDir, MANDATORY_PROPS_FILE)));
    	Enumeration mandatoryList 	= mandatoryProps.keys();
    	while(mandatoryList.hasMoreElements())
    	{
    		String prop 			= (String)mandatoryList.nextElement();
    		String description 		= (String)mandatoryProps.get(prop);
    		if(prop.startsWith("connection."))
    		{
    			prop = prop.substring("connection.".length());
    		}
    		if(!tailorProps.containsKey(prop))
    		{
    			throw new IOException("Mandatory property \"" + prop + "\" - " + description + " - is missing from " +
    				(m_propValuesFileName != null ? m_propValuesFileName : "properties"));
    		}
    	}
    }
    
    private void createPathPropsTable(File templatesDir) throws IOException
    {
    	m_pathProps = ContainerUtil.readProperties(new FileInputStream(new File(templatesDir, PATH_PROPS_FILE)));
    }
    
    /**
     * A key from defaults.prop is copied only when tailorProps lacks it, so caller values win even
     * when they are empty strings.
     */
    private void setDefaults(File templatesDir, Properties tailorProps) throws IOException
    {
    	Properties dfltProps 	= ContainerUtil.readProperties(new FileInputStream(new File(templatesDir, DEFAULT_PROPS_FILE)));
    	Enumeration dfltList 	= dfltProps.keys();
    	while(dfltList.hasMoreElements())
    	{
    		String prop = (String)dfltList.nextElement();
    		if(tailorProps.containsKey(prop))
    		{
    			continue;
    		}
    		String val = (String)dfltProps.get(prop);
    		tailorProps.put(prop, val);
    	}
    }
	
    /**
     * Only top-level names in templatesDir are considered: SH templates are tailored on every
     * platform, BAT templates only on Windows, and other files such as the .prop tables are not
     * copied. On Linux, launchcontainer.sh is written and winservice.bat skipped.
     */
    private void tailorFiles(File templatesDir, File destDir, Properties tailorProps) throws IOException
    {
    	String[] templateFiles = templatesDir.list();
		
		for(int i = 0; i < templateFiles.length; ++i)
		{
    		boolean batFile = isBATFile(templateFiles[i]);
			boolean shFile  = isSHFile(templateFiles[i]);
			if((batFile || shFile) && (!batFile || ON_WINDOWS))
			{
    			tailorFile(
    				new File(templatesDir, templateFiles[i]), 
    				new File(destDir, templateFiles[i]), 
					tailorProps, 
					m_pathProps, 
    				isBATFile(templateFiles[i]));
    		}
		}
    }
    
    /**
     * FileWriter with append false overwrites an existing container.ini; generateINI closes the
     * writer, which flushes it.
     */
    private void generateINIClearFile(File templatesDir, File destDir, Properties tailorProps) throws IOException
    {
		File generatedINIFile = new File(destDir, CONTAINER_INI_FILE);
		
    	PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(generatedINIFile , false)), true);
    	generateINI( templatesDir, writer, tailorProps );
    }
    
    /**
     * The INI text is built in memory first; generateINI closes the PrintWriter, flushing it into
     * out before toByteArray is read.
     */
    private void generateINIEncryptedFile(File templatesDir, File destDir, Properties tailorProps, String INIEncPassword) 
				throws Exception
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	generateINI( templatesDir, new PrintWriter(out), tailorProps );
    	byte[] encryptedData = PBE.encrypt( out.toByteArray(), INIEncPassword );
    	RandomAccessFile encFile = new RandomAccessFile( new File(destDir, CONTAINER_INI_FILE), "rw" );
    	// Mode "rw" keeps an existing file's length, so without truncation a shorter new INI would
    	// keep trailing bytes of the previous one.
    	encFile.setLength(0);
    	encFile.write(encryptedData);
    	encFile.close(); 
		
	}
    
    /**
     * Writes two groups of key=value lines, each in Properties hash order: first each
     * container_ini.prop key whose value exists in tailorProps, then each tailorProps key starting
     * with "SystemProperty." in any case. Keys with no value in tailorProps are skipped, and
     * values inside container_ini.prop are never used.
     */
    private void generateINI(File templatesDir, PrintWriter writer, Properties tailorProps) throws IOException
    {
		String temp = tailorProps.getProperty(CENTRAL_CONNECTION_SETUP_PROP);
		// Boolean parsing accepts "true" in any case; any other text, or absence, means false.
		boolean centralConnection =  temp == null ? false : new Boolean(temp).booleanValue();

    	Properties props = ContainerUtil.readProperties(new FileInputStream(new File(templatesDir, INI_PROPS_FILE)));
    	Enumeration iniList = props.keys();
    	while(iniList.hasMoreElements())  
    	{
    		String prop = (String)iniList.nextElement();
    		String tailoredProp = prop;
    		// Example: connection.Url in container_ini.prop with Url=X in tailorProps writes
    		// connection.Url=X, or CentralConnection.Url=X when CENTRAL_CONNECTION is true.
    		if(prop.startsWith("connection."))
    		{
    			tailoredProp = prop.substring("connection.".length());
				if(centralConnection)
				{
					prop = "CentralConnection." + tailoredProp;
				}
    		}

    		String val = (String)tailorProps.get(tailoredProp);
    		if( val != null  )
    		{  
				writer.println(prop + "=" + val);
    		}
    	}
    		
    	Enumeration tailorPropList = tailorProps.keys();
    	while(tailorPropList.hasMoreElements())
    	{
    		String prop = (String)tailorPropList.nextElement();
    		if(prop.regionMatches(/*ignoreCase =*/ true, 0, "SystemProperty.", 0, "SystemProperty.".length()))
    		{
				writer.println(prop + "=" + (String)tailorProps.get(prop));
    		}
    	}
    	// Closing here flushes both the file writer of the clear path and the in-memory writer of
    	// the encrypted path.
    	writer.close();
    }

    /**
     * The scripts define PASSWORDPROPERTY as a -Dbradetec.mf.password=<encoded> option, the same
     * property name main reads. On Windows a BAT file also sets WS_PASSWORDPROPERTY; the SH file
     * is written on every platform.
     */
    private void createEncryptionPwdScripts(File destDir, String INIEncPassword) throws IOException
    {
    	
    	String tmp = new PBEString().encrypt(INIEncPassword);
		// strip up to two trailing line-break characters from the encoded password

		if( lastCharRemovable(tmp) )
			tmp = tmp.substring(0, tmp.length() - 1);
		// The second pass handles a CR LF pair: "abc\r\n" loses "\n", then "\r", giving "abc"; at
		// most two characters are removed.
		if( lastCharRemovable(tmp) )
			tmp = tmp.substring(0, tmp.length() - 1);
		
		String encryptedPwd = tmp;
		
		
    	if(ON_WINDOWS)
    	{
    		StringBuffer sb = new StringBuffer();
			sb.append("set ").append("PASSWORDPROPERTY=").append("-D").append("bradetec.mf.password").append("=").append(encryptedPwd);
			sb.append(NEWLINE);
			sb.append("set ").append("WS_PASSWORDPROPERTY=").append(encryptedPwd);
			
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(destDir, SET_ENC_PWD_SCRIPT_NAME + ".bat"), false)), true);
			writer.println(sb.toString());
			writer.close();
    	}
		
		//sh files
		StringBuffer sb = new StringBuffer();
		sb.append("#!/bin/sh").append(NEWLINE);
		sb.append("PASSWORDPROPERTY=").append("\"").append("-D").append("bradetec.mf.password").append("=").append(encryptedPwd).append("\"");
		
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(destDir, SET_ENC_PWD_SCRIPT_NAME + ".sh"), false)), true);
		writer.println(sb.toString());
		writer.close();
	}

	/**
	 * launchcontainer_batch.sh starts launchcontainer.sh by its absolute path in the background
	 * and sends stdout and stderr to the file named by its first argument, as in
	 * launchcontainer_batch.sh out.log.
	 */
	private void createUnixBatchLauncher(File workingDir) throws IOException
    {
    	String shLauncher 	= new File(workingDir, SH_LAUNCHER_SCRIPT).getAbsolutePath();
    	File batchLauncher 	= new File(workingDir, UNIX_BATCH_LAUNCHER_SCRIPT);
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append("#!/bin/sh").append(NEWLINE);
    	sb.append("\"").append(shLauncher).append("\" > \"$1\" 2>&1 &");
    	
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(batchLauncher, false)), true);
        writer.println(sb.toString());
        writer.close();
    }

    /**
     * True only for a trailing \n or \r on a string longer than one character, so stripping never
     * empties the password.
     */
    private boolean lastCharRemovable(String encPwd)
    {
		if( encPwd.length() <= 1 )
			return false;
		char lastChar = encPwd.charAt(encPwd.length() - 1 );
		return (lastChar == '\n' || lastChar == '\r' )  ? true : false;
	}
 
    /**
     * Overwrites trgtFile line by line. Lines whose upper-cased form starts with the comment
     * prefix (REM for BAT, # for SH, including a #! line) are copied unchanged; every other line
     * goes through tailorLine, and println ends each line with the platform separator.
     */
    public static void tailorFile(File srcFile, File trgtFile, Properties tailorProps, Properties pathProps, boolean batFile) 
	throws IOException
    {
    	BufferedReader reader 	= new 
    	BufferedReader(new InputStreamReader(new FileInputStream(srcFile)));
    	PrintWriter writer   	= new 
    	PrintWriter(new BufferedWriter(new FileWriter(trgtFile, false)), true);
    	
    	while(true)
    	{
    		String srcLine = reader.readLine();
    		if(srcLine == null)
    		{
    			break;
    		}
    		
    		String commentPrefix = batFile ? BAT_COMMENT : SH_COMMENT;
    		if(srcLine.toUpperCase().startsWith(commentPrefix))
    		{
				writer.println(srcLine);
				continue;
            }
            
            writer.println(tailorLine(srcLine, tailorProps, pathProps, batFile));
    	}
    	
    	reader.close();
    	writer.close();
    }
    
    private static String tailorLine(String srcLine, Properties tailorProps, Properties pathProps, boolean batFile)
    {
    	Enumeration tailorList = tailorProps.keys();
    	String resultLine = srcLine;
        while(tailorList.hasMoreElements())
        {
        	String prop = (String)tailorList.nextElement();
        	if(resultLine.indexOf(TAILOR_MARKER + prop + TAILOR_MARKER) == -1)
        	{
        		continue;
        	}
			String val = (String)tailorProps.get(prop);
			if(pathProps.containsKey(prop))
			{
				// Both directions apply: BAT targets turn / into \, SH targets turn \ into /.
				char newDelim = batFile ? BAT_PATH_DELIM : SH_PATH_DELIM;
				char oldDelim = batFile ? SH_PATH_DELIM : BAT_PATH_DELIM;
				val = val.replace(oldDelim, newDelim);
			}
			
			if(!batFile)
			{
				// SH property values are quoted
				val = "\"" + val + "\"";
			}

        	String oldString = TAILOR_MARKER + prop + TAILOR_MARKER;
        	int start = resultLine.indexOf(oldString);
        	String tail = resultLine.substring(start + oldString.length());
        	resultLine = resultLine.substring(0, start);
        	resultLine += prop + "=" + val + tail;
        }
        return resultLine;
    }
    
    /**
     * Recursively collects .sh files under rootDir and runs chmod only when at least one is found.
     * The suffix match is case-sensitive, so a tailored X.SH is not included.
     */
    public static void unixChmodSHFilesToExecutables(File rootDir) throws IOException
    {
  		ArrayList shList = findSHFiles(rootDir);
  		
  		if(shList.size() == 0)
  		{
  			return;
  		}
  		unixChmodSHFilesToExecutables(shList);
    }


	/**
	 * A single chmod oug+x call receives each file as an absolute path, so the "." working
	 * directory does not change which files are affected; a failed run or non-zero exit raises
	 * IOException.
	 */
	public static void unixChmodSHFilesToExecutables(ArrayList shList) throws IOException
	{
		String[] exeCmd = new String[shList.size() + 2];
		exeCmd[0] = "chmod";
		exeCmd[1] = "oug+x";
		for(int i = 0; i < shList.size(); ++i)
		{
			exeCmd[i + 2] = ((File)shList.get(i)).getAbsolutePath();
		}

		IRemoteExecResult result = ExecUtility.exec(exeCmd, null, ".", null);
		if(!result.isSuccessful())
		{
			throw new IOException("Failed to set the 'executable' bit of SH files: " + result.getOutput());
		}

		if(result.getExitCode() != 0)
		{
			throw new IOException("Failed to set the 'executable' bit of SH files: " + ExecUtility.execResultOutputToString(result));
		}
	}
    
    // public utility functions
    // =========================
    public static File findSonicContainersDir(File sonicHome) throws IOException
    {
    	// Without sonic_containers_directory.txt the default is sonicHome/Containers. Otherwise
    	// only its trimmed first line counts: an absolute path is used as is, a relative one is
    	// resolved under sonicHome, so "data/c" gives sonicHome/data/c. An empty file raises
    	// IOException.
    	File dirConfigurationFile = new File(sonicHome, SONIC_CONTAINERS_DIR_FILE);
		if(!dirConfigurationFile.exists())
		{
			return new File(sonicHome, "Containers");
		}
		
		BufferedReader reader 
		    = new BufferedReader(new InputStreamReader(new FileInputStream(dirConfigurationFile)));
		String line = reader.readLine();
		reader.close();
		if(line == null)
		{
			throw new IOException("The \"" + dirConfigurationFile.getAbsolutePath() + "\" file is empty");
		}
		
		String containersDirString = line.trim();
		File containersDir = new File(containersDirString);
		if(containersDir.isAbsolute())
		{
			return containersDir;
		}
		
		return new File(sonicHome, containersDir.getPath());
    }
    
    /**
     * Joins domain and container names with a dot; setupContainer passes DOMAIN_NAME exactly as
     * read from the properties.
     */
    public static File findContainerDir(File containersDir, String domainName, String containerName)
    {
    	return new File(containersDir, domainName + "." + containerName);
    }
    
	private static ArrayList findSHFiles(File fileOrDir)
	{
		ArrayList list = new ArrayList();
		findFilesByType(list, fileOrDir, ".sh");
		return list;
	}

	/**
	 * Depth-first walk adding non-directory files whose path ends with type; a directory whose
	 * name ends in .cache is skipped with its whole subtree, including the starting directory
	 * itself.
	 */
	private static void findFilesByType(ArrayList list, File fileOrDir, String type)
	{
		if(fileOrDir.isDirectory())
		{
			if(fileOrDir.getName().endsWith(".cache"))
			{
				return;
			}
			String[] files = fileOrDir.list();
			for(int i = 0; i < files.length; ++i)
			{
				findFilesByType(list, new File(fileOrDir, files[i]), type);
			}
		}
		else
		{
			if(fileOrDir.getPath().endsWith(type))
			{
				list.add(fileOrDir);
			}
		}
	}
	
	private static boolean isBATFile(String name)
	{
		return isTypeFile(name, BAT_POSTFIX);
	}

	private static boolean isSHFile(String name)
	{
		return isTypeFile(name, SH_POSTFIX);
	}
	
	/**
	 * The name is upper-cased before the suffix check, so the constants passed in must be upper
	 * case; "run.sh" and "RUN.SH" both match ".SH".
	 */
	private static boolean isTypeFile(String name, String prefix)
	{
		String fileName = name.toUpperCase();
		return fileName.endsWith(prefix);
	}
}

/*
 * Builds an upgrade properties file for one named container from command-line arguments. `main`
 * parses the flags into static fields and connects through `ConfigurationDependencies`. That
 * connection yields `m_dependsMap`, which maps each element identity to a `Vector` of component
 * identities and string markers. `writeProperties` then writes its sections into the shared static
 * `m_outStream` in a fixed order. `writeUpgradeList` sorts containers into root, upgrade, on-host
 * and template lists, and `writeContainerProperties` reads those lists. `findDependencies` must
 * run before `writeProperties`, because it fills `m_dependsMap` and `m_ds`; `closeConnection` then
 * runs in `main`'s finally block.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.management.JMRuntimeException;

public class FindDependencies implements IMigrationProcess
{
	/**
	 * Default output path `./upgrade.properties`, built with the platform file separator; `-f`
	 * replaces it.
	 */
	private static String m_outFile = "."
			+ System.getProperty("file.separator") + "upgrade.properties";
	private static String UPGRADEPROPS_ERROR = "upgradeProps error";
	/**
	 * Opened only by `writeProperties` and closed at its end, so every `write*` method that uses
	 * it must be called between those two points.
	 */
	private static FileOutputStream m_outStream = null;

	private static String m_url = null;
	private static String m_username = null;
	private static String m_password = null;
	private static String m_node = null;
	/**
	 * Preset to Domain1, so the domain stays set unless `-d` supplies another name.
	 */
	private static String m_domain = "Domain1";
	private static String m_sonicHome = System.getProperty("sonic.home");
	/**
	 * Set from the properties file in the home directory; it chooses between searching every
	 * container and searching only the named container's dependencies.
	 */
	private static boolean m_WBInstalled = false;
	/**
	 * Passed to `ConfigurationDependencies` and written as `request.timeout`; the timeout message
	 * in `main` describes the default of 60 as seconds.
	 */
	private static int m_requestTimeout = 60;

	/**
	 * These four lists are rebuilt by each `writeProperties` call and filled by
	 * `writeUpgradeList`; `writeContainerProperties` reads the root, upgrade and on-host lists.
	 */
	private Vector m_rootIDs = null;
	private Vector m_upgradeIDs = null;
	private Vector m_onThisHost = null;
	private Vector m_templateList = null;

	private ConfigurationDependencies m_depends = null;
	private IDirectoryFileSystemService m_ds;

	/**
	 * Keys are element identities; each value is cast to a `Vector` that can hold component
	 * identities and markers such as "LOCAL", "NOTROOT" and "TEMPLATE".
	 */
	private HashMap m_dependsMap = new HashMap();

	/**
	 * Always ends in `System.exit(0)`, so a call never returns. That is why `main` can stop on a
	 * missing argument without an explicit return, even though the exit status is 0 on error too.
	 */
	private static void printUsage(String errorMessage)
	{
		if (errorMessage != null)
		{
			System.out.println();
			System.out.println("  error: " + errorMessage);
			System.out.println();
		}

		System.out.println();
		System.out
				.println("*****************************  upgradeProps usage ************************");
		System.out.println();
		System.out.println("Arguments to upgradeProps:");
		System.out.println();
		System.out
				.println("upgradeProps -url <connection url> -u <mgmt user> [-p <mgmt password>] -d <domain name> [-rt <request timeout>] <container name>");
		System.out.println();
		System.out.println("where:");
		System.out.println();
		System.out
				.println("<connection URL> is the url for a management connection, for instance, pcwork:2506");
		System.out
				.println("<mgmt user> is the user with Administrator privileges for the mgmt connection, for instance, Administrator");
		System.out.println("<mgmt password> is the password, if required, for the mgmt connection");
		System.out
				.println("<domain name> is the name of the Sonic domain, for instance, Domain1");
		System.out.println("<request timeout> is the maximum amount of time that upgradeProps will wait when invoking methods of the directory service. It defaults to 60");
		System.out
				.println("<container name> is the name of the container configuration to be upgraded, for instance, /Containers/DomainManager");
		System.out.println();
		System.out
				.println("<connection URL>, <mgmt user>, <domain name> and <container name> are required arguments; <mgmt password> is required only if the mgmt broker has security enabled");

		System.out.println();
		System.out
				.println("**************************************************************************");

		System.exit(0);
	}

	public static void main(String[] args) 
	{
		String configName = null;
		String rt = null;
		
		// Flags match without regard to case, and each flag takes the next argument by advancing
		// `argIndex`. Any other word becomes the container name, and the last such word wins. For
		// example, "-URL host:2506 -u admin /Containers/A" sets `m_url` to "host:2506" and
		// `configName` to "/Containers/A".
		for (int argIndex = 0; argIndex < args.length; argIndex++)
		{
			String arg = args[argIndex];
			if (arg.toLowerCase().equals("-url"))
			{
				m_url = args[++argIndex];
			}
			else if (arg.toLowerCase().equals("-u"))
			{
				m_username = args[++argIndex];
			}
			else if (arg.toLowerCase().equals("-p"))
			{
				m_password = args[++argIndex];
			}
			else if (arg.toLowerCase().equals("-d"))
			{
				m_domain = args[++argIndex];
			}
			else if (arg.toLowerCase().equals("-n"))
			{
				m_node = args[++argIndex];
			}
			else if (arg.toLowerCase().equals("-f"))
			{
				m_outFile = args[++argIndex];
			}
			else if (arg.toLowerCase().equals("-rt"))
			{
				rt = args[++argIndex];
			}
			else if (arg.toLowerCase().startsWith("-h"))
			{
				printUsage(null);
			}
			else
			{
				configName = arg;
			}
		}
		if (m_url == null)
		{
			printUsage("upgradeProps requires a connection url.");
		}
		if (m_username == null)
		{
			printUsage("upgradeProps requires a user name for the mgmt connection.");
		}
		if (m_domain == null)
		{
			printUsage("upgradeProps requires a domain name.");
		}
		if (configName == null)
		{
			printUsage("You must provide a container configuration name to upgradeProps.");
		}
		// A value such as "abc" throws `NumberFormatException`, which leads to usage and exit;
		// without `-rt` the default stays.
		if(rt != null)
		{
			try 
			{
				m_requestTimeout = (new Integer(rt)).intValue();
			}
			catch (NumberFormatException noNum)
			{
				printUsage("Request timeout specified is not a number: " + rt);
			}
		}
		
		// Created before the try so that the finally block can always close the connection it
		// opens.
		FindDependencies fd = new FindDependencies();
		try
		{

			File propFile = new File(m_sonicHome, "bradetec.properties");
			// Without bradetec.properties, or with any value other than "true", the search covers
			// only the named container's dependencies.
			if (propFile.exists())
			{
				FileInputStream propsIn = new FileInputStream(propFile);
				Properties installProps = new Properties();
				installProps.load(propsIn);
				propsIn.close();
				String wbInstalled = installProps
						.getProperty("sonic.wb.installed");
				m_WBInstalled = (wbInstalled != null && wbInstalled
						.equals("true"));
			}

			// `findDependencies` must come first, because it fills `m_dependsMap` and `m_ds`,
			// which all the property writers read.
			Vector configIDs = fd.findDependencies(m_url, m_domain,
					m_username, m_password, m_node, configName);
			fd.writeProperties(configIDs, configName);
		} 
		catch (MigrationException migE)
		{
			Utils.printError(UPGRADEPROPS_ERROR, null, migE.getMessage());
		}
		catch (ProxyRuntimeException proxyE)
		{
			// An invocation timeout gets advice to raise `-rt`; any other proxy failure prints the
			// exception itself.
			Throwable cause = proxyE.getCause();
			if (cause != null && cause instanceof InvokeTimeoutException)
			{
				Utils.printError(UPGRADEPROPS_ERROR, null, "upgradeProps had a problem communicating with the domain manager. You might want to increase the request timeout parameter -rt <requestTimeout>. The default is 60 seconds.");
			} 
			else
			{
				Utils.printError(UPGRADEPROPS_ERROR, proxyE, null);
			}
		}
		catch (JMRuntimeException jmsE)
		{
			// A connect timeout and a security failure each get a specific hint; any other cause
			// prints the exception itself.
			Throwable cause = jmsE.getCause();
			if (cause != null && cause instanceof ConnectTimeoutException)
			{
				Utils.printError(UPGRADEPROPS_ERROR, null, "upgradeProps had a problem connecting to the domain manager. Check that your connection information is correct, and make sure that your domain manager is running.");
			}
			else if (cause != null && cause instanceof MFSecurityException)
			{
				Utils.printError(UPGRADEPROPS_ERROR, null, "The connection attempt threw a security exception. Check that the specified username and password are correct.");
			}
			else
			{
				Utils.printError(UPGRADEPROPS_ERROR, jmsE, null);
			}
		}
		catch (Exception e)
		{
		    Utils.printError(UPGRADEPROPS_ERROR, e, null);
		}
		finally
		{
			// Runs on success and after every caught error. A failure to close only prints a
			// message, and the process then always exits with status 0.
			if(fd != null)
			{
				try
				{
					fd.closeConnection();
				}
				catch (Exception e)
				{
				    Utils.printError(UPGRADEPROPS_ERROR, e,
						"Could not close the connection to the domain");
				}
			}
			System.exit(0);
		}
	}

	private static void testPropFile() throws IOException
	{
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(m_outFile);
		props.load(in);
		in.close();
		FileOutputStream testout = new FileOutputStream("testprops.out");
		PrintStream testStream = new PrintStream(testout);
		props.list(testStream);
		testout.close();
	}
	
	/**
	 * Opens the directory connection, takes the file system service from it, and returns the
	 * dependency map's keys. The keys come from a `HashMap`, so their order, and the order of
	 * names in the written lists, is not fixed.
	 */
	public Vector findDependencies(String url, String domainName,
			String username, String password, String mgmtNode,
			String containerID) throws Exception
	{
		System.out.println("upgradeProps connecting to the Directory Service...");
		m_depends = new ConfigurationDependencies(url, domainName, username,
				password, mgmtNode, m_requestTimeout);
		System.out.println("upgradeProps connecting to the Directory Service...done");
		m_ds = m_depends.getDS();
		// A URL ending in "xml" in any case, such as "c:/ds/ds.xml", names a file-based directory
		// source; the domain is taken from its DOMAIN_NAME attribute only when no domain is set.
		if (url.toLowerCase().endsWith("xml"))
		{
			IAttributeSet xmlSet = DirectoryService.getDSAttributes(url);
			if (m_domain == null)
			{
				m_domain = (String) xmlSet
						.getAttribute("DOMAIN_NAME");
			}
		}
		System.out.println("upgradeProps finding upgrade dependencies...");
		m_dependsMap = internalFindDependencies(containerID);
		System.out.println("upgradeProps finding upgrade dependencies...done");
		Set keySet = m_dependsMap.keySet();
		return new Vector(keySet);
	}

	/**
	 * Either branch returns the same kind of map, identity to component `Vector`, so the writers
	 * work unchanged in both modes.
	 */
	private HashMap internalFindDependencies(String containerID)
			throws Exception
	{
		// When sonic.wb.installed is "true" in bradetec.properties, every container is searched
		// instead of only the named container's dependencies.
		if (m_WBInstalled)
		{
			return m_depends.findAllContainers(containerID);
		}
		return m_depends.findConfigDependencies(containerID);
	}

	/**
	 * Relies on `m_url` being non-null, which holds because `main` exits through `printUsage` when
	 * `-url` is missing. For xml URLs it also removes the MigrationTemp folder under the home
	 * directory.
	 */
	private void closeConnection() throws Exception
	{
		if (m_depends != null)
		{
			m_depends.closeDS();
		}
		if (m_url.toLowerCase().endsWith("xml"))
		{
			File tempStorage = new File(m_sonicHome, "MigrationTemp");
			Utils.recursiveDeleteDirectory(tempStorage);
		}
	}

	/**
	 * If the file cannot be opened, the stack trace is printed and the process exits. The section
	 * order matters: `writeUpgradeList` must run before `writeContainerProperties`, because it
	 * fills the lists that the latter walks.
	 */
	private void writeProperties(Vector configIDs, String configID)
			throws IOException, DirectoryServiceException
	{
		try
		{
			m_outStream = new FileOutputStream(m_outFile);
		}
		catch (FileNotFoundException notFound)
		{
			notFound.printStackTrace();
			System.exit(0);
		}
		System.out.println("upgradeProps writing out properties file " + new File(m_outFile).getCanonicalPath() + "...");
		// Fresh lists keep a repeated call from adding containers twice.
		m_rootIDs = new Vector();
		m_upgradeIDs = new Vector();
		m_onThisHost = new Vector();
		m_templateList = new Vector();
		writeDebugFlag();
		writeConnectionProperties();
		writeControlCodes();
		writeUpgradeList(configIDs, configID);
		writeContainerProperties();
		m_outStream.close();
		System.out.println("upgradeProps writing out properties file " + new File(m_outFile).getCanonicalPath() + "...done");
	}

	private static void writeIntro() throws IOException
	{
		m_outStream
				.write("!*****************************************************************"
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!NOTE: Use Unix slashes '/' or double backslashes \"\\\\\" in"
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!in path values on Windows. For instance, c:/Sonic/MQ7.5/ds.xml"
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!and not c:\\Sonic\\MQ7.5\\ds.xml"
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!*****************************************************************"
						.getBytes());
	}

	/**
	 * Writes `migrate.debug=false`, so debugging output is off until the user edits the file.
	 */
	private static void writeDebugFlag() throws IOException
	{
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!***************  debug flag - set to true to enable debugging output "
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write("migrate.debug=false".getBytes());
		m_outStream.write(NEWLINEBYTES);

	}

	/**
	 * Backslashes are replaced only for xml URLs, which are file paths. Missing values fall back
	 * as follows: a null user becomes "Administrator", a null password or node becomes an empty
	 * value, and a null domain becomes "Domain1".
	 */
	private static void writeConnectionProperties() throws IOException
	{
		String urlConverted = m_url;
		boolean xmlURL = urlConverted.toLowerCase().endsWith("xml");
		if (xmlURL)
		{

			urlConverted = Utils.replaceBackSlashes(urlConverted);
		}
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!***************  Tool connection properties"
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write(("ds.url=" + urlConverted).getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(("ds.username="
						+ (m_username == null ? "Administrator" : m_username))
				.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(("ds.password="
						+ (m_password == null ? "" : m_password)).getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(("ds.domain="
						+ (m_domain == null ? "Domain1" : m_domain)).getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(("connection_node="
						+ (m_node == null ? "" : m_node)).getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(("request.timeout=" + m_requestTimeout).getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(("connection.system.properties=").getBytes());
		m_outStream.write(NEWLINEBYTES);
	}

	/**
	 * Reads the control number from `product.properties` in the versioned MQ and ESB folders under
	 * the home directory. A missing folder, file or key leaves the value empty, as in
	 * "sonic.mq.controlNumber=".
	 */
	private static void writeControlCodes() throws IOException
	{
		File mqHome = new File(m_sonicHome + FILESEPARATOR + "MQ" 
				+ "8.5");
		String mqControlCode = null;
		if (mqHome.exists())
		{
			File mqPropsFile = new File(mqHome, "product.properties");
			if (mqPropsFile.exists())
			{
				FileInputStream mqPropsStream = new FileInputStream(
						mqPropsFile);
				Properties mqProps = new Properties();
				mqProps.load(mqPropsStream);
				mqPropsStream.close();
				mqControlCode = mqProps
						.getProperty("sonic.mq.controlNumber");
			}
		}

		File esbHome = new File(m_sonicHome + FILESEPARATOR + "ESB"
				+ "8.5");
		String esbControlCode = null;
		if (esbHome.exists())
		{
			File esbPropsFile = new File(esbHome, "product.properties");
			if (esbPropsFile.exists())
			{
				FileInputStream esbPropsStream = new FileInputStream(
						esbPropsFile);
				Properties esbProps = new Properties();
				esbProps.load(esbPropsStream);
				esbPropsStream.close();
				esbControlCode = esbProps
						.getProperty("sonic.esb.controlNumber");
			}
		}

		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!***************    Control Numbers ".getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(("sonic.mq.controlNumber="
						+ (mqControlCode == null ? "" : mqControlCode))
				.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(("sonic.esb.controlNumber="
						+ (esbControlCode == null ? "" : esbControlCode))
				.getBytes());
		m_outStream.write(NEWLINEBYTES);
	}

	/**
	 * The first pass fills the root, upgrade, on-host and template lists; the second part writes
	 * them as comma-separated lines.
	 */
	private void writeUpgradeList(Vector configIDs, String configID)
			throws IOException
	{

		//The first pass separates the containers into roots and upgrades
		//while making a list of which are on this host  
		if (configIDs.size() > 0)
		{
			Iterator idsIterator = configIDs.iterator();
			while (idsIterator.hasNext())
			{
				IElementIdentity id = (IElementIdentity) idsIterator.next();
				// Only containers are sorted into root and upgrade; any other element type is
				// checked only for the template marker.
				if (id.getType().equals("MF_CONTAINER"))
				{
					// The named container is always a root. Any other container is a root only if
					// its components hold "LOCAL" and not "NOTROOT". For example, ["LOCAL"] gives
					// a root on this host, ["LOCAL","NOTROOT"] gives an upgrade entry on this
					// host, and [] gives an upgrade entry off this host.
					boolean isRoot = true;
					boolean onThisHost = false;
					Vector components = (Vector) m_dependsMap.get(id);
					// A container with no map entry goes into no list, so it gets no properties
					// section either.
					if (components != null)
					{
					    // The container named on the command line is always a root
					    if (!id.getName().equals(configID) && 
					        (components.contains("NOTROOT") || !components.contains("LOCAL")))
						{
							isRoot = false;
						}
						if (components.contains("LOCAL"))
						{
							onThisHost = true;
						}
						if (isRoot)
						{
							m_rootIDs.add(id);
						}
						else
						{
							m_upgradeIDs.add(id);
						}
						if (onThisHost)
						{
							m_onThisHost.add(id);
						}
					}
				}
				else
				{
					if (isATemplate(id))
						m_templateList.add(id);
				}
			}
		}

		//The root containers:
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!***************  Root container configurations"
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		// Names are joined with commas and no trailing comma; an empty list writes just
		// "root.list=".
		m_outStream.write("root.list=".getBytes());
		Iterator idsIterator = m_rootIDs.iterator();
		while (idsIterator.hasNext())
		{
			IElementIdentity containerId = (IElementIdentity) idsIterator
					.next();
			m_outStream.write(containerId.getName().getBytes());
			if (idsIterator.hasNext())
			{
				m_outStream.write(",".getBytes());
			}
		}
		//The containers to be upgraded:
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!***************  Configurations to be upgraded "
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write("upgrade.list=".getBytes());
		idsIterator = m_upgradeIDs.iterator();
		while (idsIterator.hasNext())
		{
			IElementIdentity containerId = (IElementIdentity) idsIterator
					.next();
			m_outStream.write(containerId.getName().getBytes());
			if (idsIterator.hasNext())
			{
				m_outStream.write(",".getBytes());
			}
		}
		m_outStream.write(NEWLINEBYTES);

		//The templates list
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write("!***************  Template list "
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write(NEWLINEBYTES);
		m_outStream.write("template.list=".getBytes());
		idsIterator = m_templateList.iterator();
		while (idsIterator.hasNext())
		{
			IElementIdentity elId = (IElementIdentity) idsIterator
					.next();
			m_outStream.write(elId.getName().getBytes());
			if (idsIterator.hasNext())
			{
				m_outStream.write(",".getBytes());
			}
		}
		m_outStream.write(NEWLINEBYTES);
	}

	/**
	 * Walks roots then upgrades. Every container in those lists has a non-null component `Vector`,
	 * which `hasBroker`, `hasDS` and `hasPrimaryDS` rely on.
	 */
	private void writeContainerProperties() throws IOException,
	DirectoryServiceException
	{
		Vector allConfigs = new Vector();
		allConfigs.addAll(m_rootIDs);
		allConfigs.addAll(m_upgradeIDs);
		Iterator idsIterator = allConfigs.iterator();
		while (idsIterator.hasNext())
		{
			IElementIdentity containerId = (IElementIdentity) idsIterator
					.next();
			// Uses the last name component, so "/Containers/My Box" becomes "My Box" and is
			// escaped as "My\ Box" so that the space stays part of the property key.
			String containerName = containerId
					.getNameComponents()[containerId.getNameComponents().length - 1];
			String containerNameEscaped = containerName.replaceAll(" ",
					"\\\\ ");
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write(("!***************  Properties for container " + containerId
							.getName()).getBytes());
			m_outStream.write(NEWLINEBYTES);
			writeSlashWarning();
			// Release versions are compared as strings. "103" goes on. "105" goes on. "104" with
			// no primary directory service skips everything after the header.
			boolean hasPrimaryDS = (hasPrimaryDS(containerId) != null);
			if (containerId.getReleaseVersion().compareTo("104") >= 0 &&
					!containerId.getReleaseVersion().equals("105") &&
					!hasPrimaryDS)
			{
				continue;
			}
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "previous.working.directory" + "=").getBytes());
			// The working-directory value is filled only for a primary directory service at
			// release "104" or above. For example, home "C:\Apps\Home", domain Domain1 and
			// container DM give "C:/Apps/Home/Containers/Domain1.DM". In every other case the key
			// is written with an empty value.
			if (hasPrimaryDS
					&& containerId.getReleaseVersion().compareTo("104") >= 0)
			{
				String m_sonicHomeEscaped = m_sonicHome.replaceAll("\\\\",
				"/");
				m_sonicHomeEscaped = m_sonicHomeEscaped.replaceAll(" ",
				"\\\\ ");
				m_outStream.write((m_sonicHomeEscaped + "/"
						+ "Containers" + "/" + m_domain + "."
						+ containerName).getBytes());
			}
			m_outStream.write(NEWLINEBYTES);
			// Past this point only releases below "104", or exactly "105", get the remaining
			// properties.
			if (containerId.getReleaseVersion().compareTo("104") >= 0 &&
					!containerId.getReleaseVersion().equals("105"))
			{
				continue;
			}

			// For example, Domain1 and DM give "Domain1.DM.log", which is written below as
			// `log.dir=./Domain1.DM.log`.
			String containerLogDir = m_domain + "." + containerName 
					+ ".log";
			// The boot password and the central connection keys are written with empty values for
			// the user to fill in.
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "boot.file.password" + "=")
							.getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "central.connection.url" + "=")
							.getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "central.connection.username" 
							+ "=").getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "central.connection.password" 
							+ "=").getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "central.connection.request.timeout"
							+ "=").getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "central.connection.connect.timeout"
							+ "=").getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "central.connection.socket.connect"
							+ "=").getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "central.connection.load.balancing"
							+ "=").getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream
			.write((containerNameEscaped + "." + "central.connection.system.properties" + "=")
					.getBytes());
			m_outStream.write(NEWLINEBYTES);
			
			// The container directory is looked up for every container, but it is used only when
			// the container is on this host; `host.directory` is written as "." regardless.
			File containersDir = ContainerSetup.findSonicContainersDir(new File(m_sonicHome));
			File thisContainerDir = ContainerSetup.findContainerDir(containersDir, m_domain, containerName);
			// Containers not on this host keep "." as their directory
			String containerDirAbsolute = ".";
			if (m_onThisHost.contains(containerId))
			{
				containerDirAbsolute = thisContainerDir.getCanonicalPath();
				containerDirAbsolute = Utils.replaceBackSlashes(containerDirAbsolute);				
			}
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "cache.dir" + "=./"
							+ "container.cache").getBytes());
			m_outStream.write(NEWLINEBYTES);
			m_outStream.write(NEWLINEBYTES);
			m_outStream
					.write((containerNameEscaped + "." + "log.dir" + "=./"
							+ containerLogDir).getBytes());
			m_outStream.write(NEWLINEBYTES);
			// Matches either a primary or a backup directory service.
			if ((hasDS(containerId)) != null)
			{
				m_outStream.write(NEWLINEBYTES);
				m_outStream
						.write((containerNameEscaped + "." + "host.directory" + "=.")
								.getBytes());
				m_outStream.write(NEWLINEBYTES);
			}

			// For a container not on this host, each broker line starts with "!", which makes it a
			// comment in the properties file, so only local containers get active store settings.
			IDirElement brokerEl = null;
			if ((brokerEl = hasBroker(containerId)) != null)
			{
				m_outStream.write(NEWLINEBYTES);
				m_outStream
						.write("!If you use db.action=LEAVE, the mqstore.db.connect and recovery.log.file properties will be ignored"
								.getBytes());
				m_outStream.write(NEWLINEBYTES);
				boolean local = (m_onThisHost.contains(containerId));
				if (!local)
				{
					m_outStream.write("!".getBytes());
				}
				m_outStream
						.write((containerNameEscaped + "." + "db.action" + "=COPY")
								.getBytes());
				m_outStream.write(NEWLINEBYTES);

				// The database, recovery log and SSL attribute sets are read without null checks,
				// so the broker element is expected to carry all three.
				IAttributeSet brokerSet = brokerEl.getAttributes();
				IAttributeSet dbParams = (IAttributeSet) brokerSet
						.getAttribute("BROKER_DATABASE_PARAMETERS");
				IAttributeSet logParams = (IAttributeSet) brokerSet
						.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
				IAttributeSet sslParams = (IAttributeSet) brokerSet
						.getAttribute("BROKER_SSL_PARAMETERS");

				String mqStoreValue = (String) dbParams
						.getAttribute("MQSTORE_DB_CONNECT");
				if (mqStoreValue == null)
				{
					mqStoreValue = "./SonicMQStore";
				}

				// Keeps the part after whichever separator comes last. For example,
				// "C:\data\Store" gives a slash position of -1 and a backslash position of 7, so
				// the value becomes "Store" and then "./Store". With no separator, both positions
				// are -1 and the whole string is kept.
				int slashPos = mqStoreValue.lastIndexOf("/");
				int backslashPos = mqStoreValue.lastIndexOf("\\");
				String DBName;
				if (slashPos > backslashPos)
				{
					DBName = mqStoreValue.substring(slashPos + 1);
				} else
				{
					DBName = mqStoreValue.substring(backslashPos + 1);
				}
				String newDBConnect = "./" + DBName;

				m_outStream.write(NEWLINEBYTES);
				if (!local)
				{
					m_outStream.write("!".getBytes());
				}
				m_outStream.write((containerNameEscaped + "." + "mqstore.db.connect" + "=" + newDBConnect)
						.getBytes());

				m_outStream.write(NEWLINEBYTES);
				// Same rule for the recovery log path; the default "./log" reduces to "log" and
				// becomes "./log" again.
				String logLocation = (String) logParams
						.getAttribute("RECOVERY_LOG_PATH");
				if (logLocation == null)
				{
					logLocation = "./log";
				}
				slashPos = logLocation.lastIndexOf("/");
				backslashPos = logLocation.lastIndexOf("\\");
				String logDir;
				if (slashPos > backslashPos)
				{
					logDir = logLocation.substring(slashPos + 1);
				} else
				{
					logDir = logLocation.substring(backslashPos + 1);
				}
				String newLogLocation = "./" + logDir;
				m_outStream.write(NEWLINEBYTES);
				if (!local)
				{
					m_outStream.write("!".getBytes());
				}
				m_outStream.write((containerNameEscaped + "." + "recovery.log.file"
						+ "=" + newLogLocation).getBytes());
				m_outStream.write(NEWLINEBYTES);

				String sslCertDir = (String) sslParams
						.getAttribute("SSL_CA_CERTIFICATES_DIR");
				// SSL lines are written only when the attribute is non-empty, with backslashes
				// replaced in the path.
				if (sslCertDir != null && sslCertDir.length() != 0)
				{
					if (!local)
					{
						m_outStream.write("!".getBytes());
					}
					m_outStream.write((containerNameEscaped 
							+ "." + "ssl.certificates.dir" + "=")
							.getBytes());
					m_outStream.write(Utils.replaceBackSlashes(sslCertDir).getBytes());
					m_outStream.write(NEWLINEBYTES);
				}
				String sslCertChain = (String) sslParams
						.getAttribute("SSL_CERTIFICATE_CHAIN");
				if (sslCertChain != null && sslCertChain.length() != 0)
				{
					if (!local)
					{
						m_outStream.write("!".getBytes());
					}
					m_outStream.write((containerNameEscaped + "." + "ssl.certificate.chain"
							+ "=").getBytes());
					m_outStream.write(Utils.replaceBackSlashes(sslCertChain).getBytes());
					m_outStream.write(NEWLINEBYTES);
				}
			}

			// Written with an empty value for every container that passes both release checks.
			m_outStream.write((containerNameEscaped + "." + "windows.service.name"
					+ "=").getBytes());
			m_outStream.write(NEWLINEBYTES);
		}
	}

	/**
	 * Returns the directory element of the first MQ_BROKER or MQ_BACKUPBROKER component, fetched
	 * by name from `m_ds`, or null when there is none; string markers in the `Vector` are skipped.
	 */
	private IDirElement hasBroker(IElementIdentity containerID)
	throws DirectoryServiceException
	{
		Vector components = (Vector) m_dependsMap.get(containerID);
		Iterator compIterator = components.iterator();
		while (compIterator.hasNext())
		{
			Object entry = compIterator.next();
			if (entry instanceof IElementIdentity)
			{
				IElementIdentity compID = (IElementIdentity) entry;
				if (compID.getType().equals(
						"MQ_BROKER")
						|| compID.getType().equals(
								"MQ_BACKUPBROKER"))
				{
					return m_ds.getFSElement(compID.getName(),
					false);
				}
			}
		}
		return null;
	}

	/**
	 * Like `hasBroker`, but for the first primary or backup directory service component.
	 */
	private IDirElement hasDS(IElementIdentity containerID)
	throws DirectoryServiceException
	{
		Vector components = (Vector) m_dependsMap.get(containerID);
		Iterator compIterator = components.iterator();
		while (compIterator.hasNext())
		{
			Object entry = compIterator.next();
			if (entry instanceof IElementIdentity)
			{
				IElementIdentity compID = (IElementIdentity) entry;
				if (compID.getType().equals(
						"MF_DIRECTORY_SERVICE")
						|| compID.getType().equals(
								"MF_BACKUP_DIRECTORY_SERVICE"))
				{
					return m_ds.getFSElement(compID.getName(),
					false);
				}
			}
		}
		return null;
	}

	/**
	 * Matches only MF_DIRECTORY_SERVICE, so a container holding only a backup directory service
	 * returns null here.
	 */
	private IDirElement hasPrimaryDS(IElementIdentity containerID)
	throws DirectoryServiceException
	{
		Vector components = (Vector) m_dependsMap.get(containerID);
		Iterator compIterator = components.iterator();
		while (compIterator.hasNext())
		{
			Object entry = compIterator.next();
			if (entry instanceof IElementIdentity)
			{
				IElementIdentity compID = (IElementIdentity) entry;
				if (compID.getType().equals(
						"MF_DIRECTORY_SERVICE"))
				{
					return m_ds.getFSElement(compID.getName(),
					false);
				}
			}
		}
		return null;
	}

	private void writeSlashWarning() throws IOException
	{
		// Written once at the start of each container section.
		m_outStream.write(NEWLINEBYTES);
		m_outStream
				.write("!NOTE: Use Unix slashes '/' in all path values"
						.getBytes());
		m_outStream.write(NEWLINEBYTES);
	}

	/**
	 * True only when the identity's components hold the "TEMPLATE" marker; an identity with no map
	 * entry returns false.
	 */
	private boolean isATemplate(IElementIdentity id)
	{
		Vector components = (Vector) m_dependsMap.get(id);
		if (components != null)
		{
			return components.contains("TEMPLATE");
		}
		return false;
	}
}

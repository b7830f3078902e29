/*
 * Reads one container's configuration from a directory service and writes a short key=value report
 * about its broker for an upgrade step. main parses arguments into static fields,
 * createDirectoryService opens the service either from a local XML configuration file or through a
 * connection URL, and then the container's COMPONENTS set is scanned for a broker element. The
 * report gives HAS_BROKER, BROKER_IN_CLUSTER, EXTERNAL_DB and, when checkDSStorage derived them,
 * the source and destination storage directories. If an exception reaches main's catch block, an
 * ERROR line with the message and exception class is written to the same file.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Iterator;

public class BrokerInquiry {
	private static String m_containerName;
	private static String m_connectURL;
	private static String m_connectUsername;
	private static String m_connectPassword;
	private static String m_dsXml;
	private static String m_domain;
	private static String m_mnode = null;
	private static String m_sourceInstall = null;
	private static String m_destDir = null;
	private static DirectoryService m_dsService;
	private static IDirectoryFileSystemService m_dsFileSystem;
	/**
	 * Default report path, relative to the working directory, replaced by -file.
	 */
	private static String m_outFile = "." + System.getProperty("file.separator") + "BrokerInquiry.txt";
	private static FileOutputStream m_outStream = null;
	private static String m_sourceDSStorage = null;
	private static String m_destDSStorage = null;
	
	private static boolean DEBUG = System.getProperty("DebugAll.debug","false").equals("true");

	public static void main(String[] args) {
		// The first argument must be the container name. Option names are matched without regard
		// to case, each option takes the next argument as its value, and unknown options are
		// skipped; an option given last without a value throws here, before any report file
		// exists.
		m_containerName = args[0];

		for (int argsIndex = 1; argsIndex < args.length; argsIndex++) {
			String arg = args[argsIndex];
			if( arg.toLowerCase().equals("-url")) {
				m_connectURL = args[++argsIndex];
			} else if( arg.toLowerCase().equals("-username")) {
				m_connectUsername = args[++argsIndex];
			} else if( arg.toLowerCase().equals("-password")) {
				m_connectPassword = args[++argsIndex];
			} else if( arg.toLowerCase().equals("-dsxml")) {
				m_dsXml = args[++argsIndex];
			} else if( arg.toLowerCase().equals("-domain")) {
				m_domain = args[++argsIndex];
			} else if( arg.toLowerCase().equals("-file")) {
				m_outFile = args[++argsIndex];
			} else if( arg.toLowerCase().equals("-mnode")) {
				m_mnode = args[++argsIndex];
			} else if( arg.toLowerCase().equals("-sourceinstall")) {
				m_sourceInstall = args[++argsIndex];
			} else if( arg.toLowerCase().equals("-destdir")) {
				m_destDir = args[++argsIndex];
			}
		}

		try {
			createDirectoryService();

			IDirElement container = m_dsFileSystem.getFSElement( m_containerName, false );
			IAttributeSet topSet = container.getAttributes();
			IAttributeSet components = (IAttributeSet)topSet.getAttribute("COMPONENTS");

			Iterator keyIterator = components.getAttributes().keySet().iterator();
			boolean hasBroker = false;
			IDirElement broker = null;
			boolean brokerInCluster = false;
			boolean externalDB = false;
			// When several components are brokers, the one iterated last wins, and the order comes
			// from the attribute map's key set.
			while( keyIterator.hasNext() ) {
				String key = (String)keyIterator.next();
				IAttributeSet componentAttrs = (IAttributeSet)components.getAttribute(key);
				Reference compRef = (Reference)componentAttrs.getAttribute("CONFIG_REF");
				String compName = compRef.getElementName();

				IDirElement component = m_dsFileSystem.getFSElement(compName, false);

				String elType = component.getIdentity().getType();
				if( elType.equals("MQ_BROKER") || elType.equals("MQ_BACKUPBROKER")) {
					broker = component;
					hasBroker = true;
				} else {
					continue;
				}
			}

			if( hasBroker ) {
				IAttributeSet brokerReferences;
				IAttributeSet databaseParameters;
				// A backup broker keeps no cluster or database settings of its own, so these are
				// read from the primary broker it references.
				if( broker.getIdentity().getType().equals("MQ_BACKUPBROKER") ) {
					// We'll have to use the primary to determine firstly the Cluster ref
					// and the database params
					IAttributeSet backupBrokerReferences = (IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
					Reference primaryReference = (Reference)backupBrokerReferences.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
					if( primaryReference == null ) {
						throw new Exception("Backup broker " + broker.getIdentity().getName() + " does not have a reference to a primary broker!");
					}
					IDirElement primaryBroker = m_dsFileSystem.getFSElement(primaryReference.getElementName(), false);
					brokerReferences = (IAttributeSet)primaryBroker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
					databaseParameters = (IAttributeSet)primaryBroker.getAttributes().getAttribute("BROKER_DATABASE_PARAMETERS");
				} else {
					brokerReferences = (IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
					databaseParameters = (IAttributeSet)broker.getAttributes().getAttribute("BROKER_DATABASE_PARAMETERS");
				}
				Reference clusterReference = (Reference)brokerReferences.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
				String dbType = (String)databaseParameters.getAttribute("DATABASE_STORE_TYPE");
				// A DATABASE_STORE_TYPE of "External" gives true; any other value, or none at all,
				// gives false.
				externalDB = dbType != null ? dbType.equals("External") : false;
				brokerInCluster = clusterReference != null ? true : false;
			}

			// If the report file cannot be created, the program exits with status 0 and writes
			// nothing.
			try {
				m_outStream = new FileOutputStream(m_outFile);
			} catch( FileNotFoundException notFound ) {
				System.exit(0);
			}
			m_outStream.write(new String("HAS_BROKER=").getBytes());
			if( hasBroker ) {
				// Here we are explicitly setting the broker name to be the actual
				// broker component we found, w/o the _Default.
				String brokerName = broker.getIdentity().getName();
				// Drops the trailing element segment, so "Broker1/_Default" is reported as
				// "Broker1".
				if( brokerName.endsWith("/_Default") ) {
					brokerName = brokerName.substring(0, brokerName.indexOf("/_Default"));
				}
				m_outStream.write(brokerName.getBytes());
			} else {
				// With no broker found, this line reads HAS_BROKER=false instead of a name.
				m_outStream.write(new Boolean(hasBroker).toString().getBytes());
			}
			m_outStream.write(System.getProperty("line.separator").getBytes());
			m_outStream.write(new String("BROKER_IN_CLUSTER=").getBytes());
			m_outStream.write(new Boolean(brokerInCluster).toString().getBytes());
			m_outStream.write(System.getProperty("line.separator").getBytes());
			m_outStream.write(new String("EXTERNAL_DB=").getBytes());
			m_outStream.write(new Boolean(externalDB).toString().getBytes());
			m_outStream.write(System.getProperty("line.separator").getBytes());
			// Both storage fields are set together by checkDSStorage, so testing only the source
			// field is enough.
			if( m_sourceDSStorage != null ) {
				m_outStream.write(new String("SOURCE_DS_DIRECTORY=" + m_sourceDSStorage).getBytes());
				m_outStream.write(System.getProperty("line.separator").getBytes());
				m_outStream.write(new String("DESTINATION_DS_DIRECTORY=" + m_destDSStorage).getBytes());
				m_outStream.write(System.getProperty("line.separator").getBytes());
			}

			m_outStream.close();

			m_dsService.closeDS();
		} catch( Exception e ) {
			// If the stream was already open, the ERROR text is appended after whatever lines were
			// written before the failure; otherwise a new file holds only the error.
			try {
				e.printStackTrace();
				if( m_outStream == null ) {
					m_outStream = new FileOutputStream(m_outFile);
				}
				m_outStream.write(new String("ERROR ").getBytes());
				if( e.getMessage() != null ) {
					m_outStream.write(e.getMessage().getBytes());
				}
				m_outStream.write(new String(" " + e.getClass().toString()).getBytes());
				m_outStream.close();
				if( m_dsService != null ) {
					m_dsService.closeDS();
				}
			} catch(Exception e1) {
				// ignore
			}
		}
	}

	/**
	 * When -dsxml is given, it takes precedence and the URL, user name, password, domain and node
	 * options are not used.
	 */
	static void createDirectoryService() throws Exception {
		if( m_dsXml != null ) {
			m_dsService = new DirectoryService(m_dsXml);
			m_dsFileSystem = m_dsService.getFileSystemService();

			if( m_sourceInstall != null )
				checkDSStorage();
		} else {
			m_dsService = new DirectoryService(m_connectURL, m_connectUsername, m_connectPassword, m_domain, m_mnode);
			m_dsFileSystem = m_dsService.getFileSystemService();
		}
	}

	/**
	 * Works out where the directory service keeps its data in the source install and where that
	 * data goes under the destination directory; it needs -destdir whenever -sourceinstall is
	 * given.
	 */
	static void checkDSStorage() throws Exception {

		IDirElement dsConfig = ElementFactory.importFromXML(getXMLStringFromFile(m_dsXml), null);
		IAttributeSet dsAttributes = dsConfig.getAttributes();

		String domainName = (String) dsAttributes.getAttribute("DOMAIN_NAME");

		// Where does the DS store its data?
		String dirFromDsXml = (String) dsAttributes.getAttribute("HOST_DIRECTORY");
		// Canonical paths resolve ".." and links, so the prefix test and the substring below
		// compare like with like.
		String sourceCanonicalPath = new File(m_sourceInstall).getCanonicalPath();
		String destCanonicalPath = new File(m_destDir).getCanonicalPath();
		if( dirFromDsXml != null ) {
			File fileFromDsXml = new File(dirFromDsXml);
			if( !fileFromDsXml.isAbsolute() ) {
				fileFromDsXml = new File(sourceCanonicalPath, dirFromDsXml);
			}
			// A relative directory, taken from the source install, or an absolute one under the
			// source install, is mapped to the matching place under the destination directory.
			if( fileFromDsXml.getCanonicalPath().startsWith(sourceCanonicalPath)) {
				m_sourceDSStorage = fileFromDsXml.getCanonicalPath();
				m_destDSStorage = destCanonicalPath +
					m_sourceDSStorage.substring(sourceCanonicalPath.length());
			}
		} else {
			// dirFromDsXml is null, so use the install directories themselves
			m_sourceDSStorage = sourceCanonicalPath;
			m_destDSStorage = destCanonicalPath;
		}
	}

	private static String getXMLStringFromFile(String xmlFile) throws Exception {
		FileInputStream fis = new FileInputStream(xmlFile);
		// The whole file is read into one buffer and decoded with the platform default charset.
		byte[] bytes = new byte[fis.available()];
		fis.read(bytes);
		fis.close();

		return new String( bytes );
	}
}

package com.melvovel.sre.SonicMQ.SonicStatsMonitor;

import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;
import com.bradetec.mq.mgmtapi.runtime.MQProxyFactory;

import java.util.Hashtable;

import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Common {

	private static Logger logger = LogManager.getLogger(Common.class);

	public static BrokerConnectionDetails getBrokerConnection() {
		// Find the primary broker
		BrokerConnectionDetails connectDetails = null;

		connectDetails = new BrokerConnectionDetails();
		// Set before trying so the label is right if the first connect succeeds; the fallback path
		// overwrites it with "02".
		connectDetails.setWorkingBroker("01");

		try {
			logger.debug("Making connection...");
			try {
				connectDetails.setJcc(Common.getConnector(
						MonitoringProperties.getString("CollectBrokerStats.serverURLs"),
						MonitoringProperties.getString("CollectBrokerStats.monitorUserID"),
						MonitoringProperties.getString("CollectBrokerStats.password"),
						MonitoringProperties.getString("CollectBrokerStats.serverIdentity01")));
				// Read only after the connect succeeds, so the bean name always matches the broker
				// actually connected.
				connectDetails.setJmxBeanName(MonitoringProperties.getString("CollectBrokerStats.jmxBeanName01"));
			} catch (Exception e2) {
				// Any exception from the first attempt, including a bad identity or timeout, falls
				// through to the second identity on the same URLs and credentials.
				logger.error("Unable to connect to 1st broker. Will try 2nd!");
				connectDetails.setJcc(Common.getConnector(
						MonitoringProperties.getString("CollectBrokerStats.serverURLs"),
						MonitoringProperties.getString("CollectBrokerStats.monitorUserID"),
						MonitoringProperties.getString("CollectBrokerStats.password"),
						MonitoringProperties.getString("CollectBrokerStats.serverIdentity02")));
				// Label and bean name change only after the second connect returns; if it throws,
				// the outer catch ends the process.
				connectDetails.setWorkingBroker("02");
				connectDetails.setJmxBeanName(MonitoringProperties.getString("CollectBrokerStats.jmxBeanName02"));

			}
		} catch (Exception e3) {
			logger.fatal("Cannot Connect to either broker. Exiting...");
			// The process exits with status 1, so callers never receive a details object without a
			// connected client.
			System.exit(1);
		}

		logger.info("Connected to Broker" + connectDetails.getWorkingBroker());

		return connectDetails;
	}

	public static JMSConnectorClient getConnector(String urls, String user, String pwd, String serverIdentity)
			throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("ConnectionURLs", urls);
		env.put("DefaultUser", user);
		env.put("DefaultPassword", pwd);

		JMSConnectorAddress address = new JMSConnectorAddress(env);
		address.setServerIdentity(serverIdentity);

		JMSConnectorClient connector = new JMSConnectorClient();
		// Waits up to 10000 ms (10 seconds) for the connect; a failure propagates to the caller as
		// an exception.
		connector.connect(address, 10000L);
		return connector;

	}

	// ============= CERT mgmt-proxies objects========= //
	/**
	 * Gets the default Agent proxy
	 * 
	 * @param connector
	 *            The JMSConnectorClient to use
	 * @param domainName
	 *            The domain name the agent is part of.
	 * @param agentName
	 *            The Agent Name to get the information from
	 */
	public static IAgentProxy getAgentProxy(JMSConnectorClient connector, String domainName, String agentName)
			throws Exception {
		// For domain "D" and agent "A" this builds the name "D.A:ID=AGENT"; a malformed result
		// throws MalformedObjectNameException.
		ObjectName objectName = new ObjectName(domainName + "." + agentName + ":ID=AGENT");
		return MFProxyFactory.createAgentProxy(connector, objectName);
	}

	/**
	 * Gets the default Directory Proxy
	 * 
	 * @param connector
	 *            The JMSConnectorClient to use to make the connection
	 * @param domainName
	 *            The domain name the agent is part of.
	 */
	public static IDirectoryServiceProxy getDirectoryServiceProxy(JMSConnectorClient connector, String domainName)
			throws Exception {
		// The directory service name is fixed apart from the domain, e.g. "D.DIRECTORY
		// SERVICE:ID=DIRECTORY SERVICE".
		ObjectName objectName = new ObjectName(domainName + ".DIRECTORY SERVICE" + ":ID=DIRECTORY SERVICE");
		return MFProxyFactory.createDirectoryServiceProxy(connector, objectName);
	}

	/**
	 * Gets the default Broker Proxy
	 * 
	 * @param connector
	 *            The JMS ConnectorClient to use
	 * @param domainName
	 *            The domain name the agent is part of.
	 * @param agentName
	 *            The Agent Name to get the Broker
	 * @param brokerName
	 *            The Broker Instance Name
	 */
	public static IBrokerProxy getBrokerProxy(JMSConnectorClient connector, String domainName, String agentName,
			String brokerName) throws Exception {
		// The broker lives under its agent's name, e.g. "D.A:ID=B" for broker "B".
		ObjectName objectName = new ObjectName(domainName + "." + agentName + ":ID=" + brokerName);
		return MQProxyFactory.createBrokerProxy(connector, objectName);
	}
	// ============= END CERT mgmt-proxies objects========= //

}

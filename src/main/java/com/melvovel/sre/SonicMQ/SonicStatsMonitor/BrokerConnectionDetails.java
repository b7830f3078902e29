package com.melvovel.sre.SonicMQ.SonicStatsMonitor;

import com.bradetec.mf.jmx.client.JMSConnectorClient;

/**
 * Holds the connection chosen by Common.getBrokerConnection: the client, which broker ("01" or
 * "02") answered, and its JMX bean name. Until set, the strings read "Unknown" and the client is
 * null.
 */
public class BrokerConnectionDetails {

	private JMSConnectorClient jcc = null;
	private String workingBroker = "Unknown";
	private String jmxBeanName = "Unknown";

	/**
	 * @return the jcc
	 */
	public JMSConnectorClient getJcc() {
		return jcc;
	}

	/**
	 * @param jcc
	 *            the jcc to set
	 */
	public void setJcc(JMSConnectorClient jcc) {
		this.jcc = jcc;
	}

	/**
	 * @return the workingBroker
	 */
	public String getWorkingBroker() {
		return workingBroker;
	}

	/**
	 * @param workingBroker
	 *            the workingBroker to set
	 */
	public void setWorkingBroker(String workingBroker) {
		this.workingBroker = workingBroker;
	}

	/**
	 * @return the jmxBeanName
	 */
	public String getJmxBeanName() {
		return jmxBeanName;
	}

	/**
	 * @param jmxBeanName
	 *            the jmxBeanName to set
	 */
	public void setJmxBeanName(String jmxBeanName) {
		this.jmxBeanName = jmxBeanName;
	}

}

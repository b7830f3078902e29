package com.melvovel.sre.SonicMQ.SonicStatsMonitor;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;
import com.bradetec.mq.mgmtapi.runtime.MQProxyFactory;

import java.util.ArrayList;

import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the statistics of the broker named in Monitoring.properties: connects through
 * Common.getBrokerConnection() (the first broker, else the second; when neither answers the
 * process ends there), then logs the broker's state, its active metrics and the message count and
 * size of each of its queues.
 */
public final class CollectBrokerStats {

	private static Logger logger = LogManager.getLogger(CollectBrokerStats.class);

	public static void main(String[] args) throws Exception {
		// Ends the process itself when neither broker answers, so no null check follows.
		BrokerConnectionDetails details = Common.getBrokerConnection();
		JMSConnectorClient jcc = details.getJcc();
		try {
			// A malformed bean name makes ObjectName throw; the finally block still disconnects.
			IBrokerProxy broker = MQProxyFactory.createBrokerProxy(jcc, new ObjectName(details.getJmxBeanName()));
			// getWorkingBroker() follows "Broker" with no space between them.
			logger.info("Broker" + details.getWorkingBroker() + " " + broker.getBrokerName() + ": state "
					+ broker.getStateString() + ", uptime " + broker.getUptime() + " ms");

			// Null asks for every active metric, without resetting them.
			IMetricsData data = broker.getMetricsData(null, Boolean.FALSE);
			IMetric[] metrics = data.getMetrics();
			for (int i = 0; i < metrics.length; i++) {
				logger.info(metrics[i].getMetricIdentity().getAbsoluteName() + " = " + metrics[i].getValue());
			}

			ArrayList queues = broker.getQueues(null);
			for (int i = 0; i < queues.size(); i++) {
				// The list is raw, so each element is cast to IQueueData.
				IQueueData queue = (IQueueData) queues.get(i);
				logger.info("queue " + queue.getQueueName() + ": " + queue.getMessageCount() + " messages, "
						+ queue.getTotalMessageSize() + " bytes");
			}
		} finally {
			// Runs even when a management call throws, so the JMX connection is always released.
			jcc.disconnect();
		}
	}
}

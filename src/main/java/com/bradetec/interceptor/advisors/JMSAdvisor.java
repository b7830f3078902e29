/*
 * Keeps one process-wide JMSAdvisor that collects JMSPointCut interceptors and forwards topic and
 * queue send and receive events to them. The message context passed in, such as a
 * JMSMessageContext or AgentMessageContext wrapping the message, reaches every interceptor in
 * registration order. removeInterceptor clears the list only for this advisor's type code 101,
 * which getAdvisorType reports.
 */
package com.bradetec.interceptor.advisors;

import com.bradetec.interceptor.IAdvisor;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.pointcuts.JMSPointCut;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * IAdvisor for JMS pointcuts. onTopicMessageReceived, onQueueMessageReceived,
 * onTopicMessageSent, onQueueMessageSent deliver the events to the registered
 * interceptors by calling their similar behaviour methods, passing the
 * message context object.
 */
public class JMSAdvisor extends JMSPointCut implements IAdvisor {
	private static JMSAdvisor s_instance = null;
	private ArrayList m_interceptors = new ArrayList();
	
	public synchronized static JMSAdvisor getInstance() {
		if (s_instance == null) {
			s_instance = new JMSAdvisor();
		}
		return s_instance;
	}
	
	private JMSAdvisor() {
	}
	
	
	/**
	 * Accepts only JMSPointCut instances, which lets the dispatch loops cast each entry without
	 * checking; a rejected interceptor yields false.
	 */
	public boolean addInterceptor(IInterceptor interceptor) {
		if (interceptor instanceof JMSPointCut) {
			m_interceptors.add(interceptor);
			return true;
		}
		
		return false;
	}
	
	/**
	 * With type 101 every JMSPointCut entry is removed through the iterator, so the list is not
	 * changed behind the loop; type 1, 2 or 3 leaves the list as it is.
	 */
	public void removeInterceptor(int type) throws UnsupportedOperationException {
		synchronized (m_interceptors) {
			if (!m_interceptors.isEmpty()) {
				Iterator iter = m_interceptors.iterator();
				while (iter.hasNext()) {
					IInterceptor interceptor = (IInterceptor) iter.next();
					if ((type == 101) &&
						(interceptor instanceof JMSPointCut)) {
						iter.remove();
					}
				}
			}
			
		}
	}
	
	public int getAdvisorType() {
		return 101;
	}

	/**
	 * Interceptors are called in the order addInterceptor stored them, and each receives the same
	 * context object.
	 */
	public void onTopicMessageReceived(IJMSMessageContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			JMSPointCut interceptor = (JMSPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onTopicMessageReceived(param);
			}
		}
	}

	public void onQueueMessageReceived(IJMSMessageContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			JMSPointCut interceptor = (JMSPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onQueueMessageReceived(param);
			}
		}
	}

	public void onTopicMessageSent(IJMSMessageContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			JMSPointCut interceptor = (JMSPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onTopicMessageSent(param);
			}
		}

	}

	public void onQueueMessageSent(IJMSMessageContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			JMSPointCut interceptor = (JMSPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onQueueMessageSent(param);
			}
		}
	}
}

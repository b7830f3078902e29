/*
 * Keeps one process-wide SOAPAdvisor that collects SOAPPointCut interceptors and forwards eight
 * SOAP handler events to them: before and after the inbound and outbound security and RM handlers.
 * getInstance builds the single instance on first use, addInterceptor admits only SOAPPointCut
 * objects, and removeInterceptor clears them for type code 3. Every event method passes the same
 * SimpleContext to each interceptor in registration order.
 */
package com.bradetec.interceptor.advisors;

import com.bradetec.interceptor.IAdvisor;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.SimpleContext;
import com.bradetec.interceptor.pointcuts.SOAPPointCut;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * IAdvisor for SOAP pointcuts. beforeInboundSecurityHandler,
 * afterInboundSecurityHandler, beforeInboundRMHandler, afterInboundRMHandler,
 * beforeoutboundSecurityHandler, afterOutboundSecurityHandler, beforeOutboundRMHandler,
 * afterOutboundRMHandler deliver the events to the registered interceptors by calling
 * their similar behaviour methods, passing the simple context.
 */
public class SOAPAdvisor extends SOAPPointCut implements IAdvisor {
	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static SOAPAdvisor s_instance = null;
	private ArrayList m_interceptors = new ArrayList();
	
	public synchronized static SOAPAdvisor getInstance() {
		if (s_instance == null) {
			s_instance = new SOAPAdvisor();
		}
		return s_instance;
	}
	
	private SOAPAdvisor() {
	}
	
	
	/**
	 * Returns true only when the interceptor was stored; a non-SOAPPointCut is refused so later
	 * casts to SOAPPointCut succeed.
	 */
	public boolean addInterceptor(IInterceptor interceptor) {
		if (interceptor instanceof SOAPPointCut) {
			m_interceptors.add(interceptor);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Type 3 removes every stored interceptor; any other code, for example 101, leaves them
	 * registered.
	 */
	public void removeInterceptor(int type) throws UnsupportedOperationException {
		synchronized (m_interceptors) {
			if (!m_interceptors.isEmpty()) {
				Iterator iter = m_interceptors.iterator();
				while (iter.hasNext()) {
					IInterceptor interceptor = (IInterceptor) iter.next();
					if ((type == 3) &&
						(interceptor instanceof SOAPPointCut)) {
						iter.remove();
					}
				}
			}
			
		}
	}
	
	/**
	 * Code 3 is the value removeInterceptor compares against.
	 */
	public int getAdvisorType() {
		return 3;
	}

	/**
	 * Inbound handler events run the interceptors in registration order, and an exception from one
	 * stops the rest from being called.
	 */
	public void beforeInboundSecurityHandler(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.beforeInboundSecurityHandler(param);
			}
		}
	}

	public void afterInboundSecurityHandler(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.afterInboundSecurityHandler(param);
			}
		}
	}

	public void beforeInboundRMHandler(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.beforeInboundRMHandler(param);
			}
		}

	}

	public void afterInboundRMHandler(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.afterInboundRMHandler(param);
			}
		}
	}

	/**
	 * Outbound events follow the same dispatch; this name keeps its lowercase o, matching the
	 * SOAPPointCut method it calls on each interceptor.
	 */
	public void beforeoutboundSecurityHandler(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.beforeoutboundSecurityHandler(param);
			}
		}
	}

	public void afterOutboundSecurityHandler(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.afterOutboundSecurityHandler(param);
			}
		}
	}

	public void beforeOutboundRMHandler(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.beforeOutboundRMHandler(param);
			}
		}

	}

	/**
	 * The last of the eight events; like the others, it returns without effect when no interceptor
	 * is registered.
	 */
	public void afterOutboundRMHandler(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			SOAPPointCut interceptor = (SOAPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.afterOutboundRMHandler(param);
			}
		}

	}
}

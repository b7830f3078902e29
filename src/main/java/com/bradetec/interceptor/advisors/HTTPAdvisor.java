/*
 * Keeps one process-wide HTTPAdvisor that collects HTTPPointCut interceptors and forwards each
 * server and client request or response event to them. getInstance builds the single instance on
 * first use under the class lock, addInterceptor filters by type, and removeInterceptor with code
 * 2 drops every registered interceptor. Each event method hands the same SimpleContext to all
 * interceptors in registration order, so changes one interceptor makes to the context are visible
 * to the next.
 */
package com.bradetec.interceptor.advisors;

import com.bradetec.interceptor.IAdvisor;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.SimpleContext;
import com.bradetec.interceptor.pointcuts.HTTPPointCut;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * IAdvisor for HTTP pointcuts. onServerRequest, onServerResponse,
 * onClientRequest, and onClientResponse, deliver the events to the registered
 * interceptors by calling their similar behaviour methods.
 */
public class HTTPAdvisor extends HTTPPointCut implements IAdvisor {
	private static HTTPAdvisor s_instance = null;
	private ArrayList m_interceptors = new ArrayList();
	
	/**
	 * Synchronized so two first callers cannot each build an instance; with the constructor
	 * private, this is the only way to obtain one.
	 */
	public synchronized static HTTPAdvisor getInstance() {
		if (s_instance == null) {
			s_instance = new HTTPAdvisor();
		}
		return s_instance;
	}
	
	private HTTPAdvisor() {
	}
	

	public boolean addInterceptor(IInterceptor interceptor) {
		if (interceptor instanceof HTTPPointCut) {
			m_interceptors.add(interceptor);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Matches type against this advisor's code 2; any other value, such as 1 or 3, removes
	 * nothing.
	 */
	public void removeInterceptor(int type) throws UnsupportedOperationException {
		synchronized (m_interceptors) {
			if (!m_interceptors.isEmpty()) {
				Iterator iter = m_interceptors.iterator();
				while (iter.hasNext()) {
					IInterceptor interceptor = (IInterceptor)iter.next();
					if ((type == 2) &&
						(interceptor instanceof HTTPPointCut)) {
							iter.remove();
					}
				}
			}
		}
	}
	
	public int getAdvisorType() {
		return 2;
	}

	/**
	 * An exception thrown by an interceptor propagates out of the loop and skips the interceptors
	 * after it.
	 */
	public void onServerRequest(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			HTTPPointCut interceptor = (HTTPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onServerRequest(param);
			}
		}

	}

	public void onServerResponse(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			HTTPPointCut interceptor = (HTTPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onServerResponse(param);
			}
		}
	}

	public void onClientRequest(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			HTTPPointCut interceptor = (HTTPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onClientRequest(param);
			}
		}
	}

	public void onClientResponse(SimpleContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			HTTPPointCut interceptor = (HTTPPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onClientResponse(param);
			}
		}
	}
}

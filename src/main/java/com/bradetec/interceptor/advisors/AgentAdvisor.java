/*
 * Keeps one process-wide AgentAdvisor that collects AgentPointCut interceptors and passes each
 * agent event on to them. getInstance creates the instance on its first call. addInterceptor
 * accepts only AgentPointCut objects, and removeInterceptor drops all of them when given this
 * advisor's type code, 1. onNewConnection, onNewSession and onNewTempQueue each pass the same
 * context to every registered interceptor in registration order.
 */
package com.bradetec.interceptor.advisors;

import com.bradetec.interceptor.IAdvisor;
import com.bradetec.interceptor.IContext;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.pointcuts.AgentPointCut;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * IAdvisor for Agent pointcuts. onNewConnection, onNewSession and onNewTempQueue
 * deliver the events to the registered interceptors by calling their similar
 * behaviour methods.
 */
public class AgentAdvisor extends AgentPointCut implements IAdvisor {
	private static AgentAdvisor s_instance = null;
	/**
	 * Holds interceptors in the order they were added; the dispatch methods read it by index.
	 */
	private ArrayList m_interceptors = new ArrayList();
	
	public synchronized static AgentAdvisor getInstance() {
		if (s_instance == null) {
			s_instance = new AgentAdvisor();
		}
		return s_instance;
	}
	
	private AgentAdvisor() {
	}
	
	/**
	 * Returns false and stores nothing when the interceptor is not an AgentPointCut, so the casts
	 * in the dispatch methods hold.
	 */
	public boolean addInterceptor(IInterceptor interceptor) {
		if (interceptor instanceof AgentPointCut) {
			m_interceptors.add(interceptor);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes the interceptors only when type equals getAdvisorType(); for example
	 * removeInterceptor(1) empties the list while removeInterceptor(2) leaves it unchanged.
	 */
	public void removeInterceptor(int type) throws UnsupportedOperationException {
		synchronized (m_interceptors) {
			if (!m_interceptors.isEmpty()) {
				Iterator iter = m_interceptors.iterator();
				while (iter.hasNext()) {
					IInterceptor interceptor = (IInterceptor) iter.next();
					if ((type == 1) &&
						(interceptor instanceof AgentPointCut)) {
						iter.remove();
					}
				}
			}
		}
	}
	
	public int getAdvisorType() {
		return 1;
	}

	public void onNewConnection(IContext param) {
			for (int i = 0; i < m_interceptors.size(); i++) {
				AgentPointCut interceptor = (AgentPointCut)m_interceptors.get(i);
				if (interceptor != null) {
					interceptor.onNewConnection(param);
				}
			}
	}
	
	public void onNewSession(IContext param) {
		for (int i = 0; i < m_interceptors.size(); i++) {
			AgentPointCut interceptor = (AgentPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onNewSession(param);
			}
		}
	}

	public void onNewTempQueue(IContext param){
		for (int i = 0; i < m_interceptors.size(); i++) {
			AgentPointCut interceptor = (AgentPointCut)m_interceptors.get(i);
			if (interceptor != null) {
				interceptor.onNewTempQueue(param);
			}
		}
	}


}

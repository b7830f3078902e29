/*
 * Checked exception for management API failures; the two-argument constructor also records the
 * cause as a separately settable linked exception.
 */
package com.bradetec.ma.mgmtapi.config;

public class MgmtException extends Exception {

	private Throwable m_linkedException; 

	public MgmtException(String msg){
		super(msg);
	}

	public MgmtException(String msg,Throwable cause){
		super(msg,cause);	
		setLinkedException(cause); 
	}

	public Throwable getLinkedException(){
		return m_linkedException; 
	}

	public void setLinkedException(Throwable t){
		m_linkedException = t;
	}
}

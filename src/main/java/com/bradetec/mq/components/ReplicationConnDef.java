/*
 * Holds the settings of one replication connection, set once by the constructor and read back
 * through getters: a name, protocol, primary and backup address and port, a weight, extra
 * properties and the attribute set they came from.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.Properties;

public class ReplicationConnDef
{
    
	// data from the DRA connDef
	private String m_name;
	private String m_protocol;
	private String m_primaryAddr;
	private int m_primaryPort;
	private String m_backupAddr;
	private int m_backupPort;
	private int m_weight;
	private Properties m_properties;
	private IAttributeSet m_attributeSet;
    
	/**
	 * Package-private, so only classes in this package can build one; no argument is checked, so
	 * nulls and any port or weight values are stored as given.
	 */
	ReplicationConnDef(String name, String protocol,
			   String primaryAddr, int primaryPort,
			   String backupAddr, int backupPort,
		           int weight, Properties properties,
			   IAttributeSet set) {
		
		m_name = name;
		m_protocol = protocol;
		m_primaryAddr = primaryAddr;
		m_primaryPort = primaryPort;
		m_backupAddr = backupAddr;
		m_backupPort = backupPort;
		m_weight = weight;
		m_properties = properties;
		m_attributeSet = set;
	}

	public String getName ()
	{
		return m_name;
	}
    
	public String getProtocol ()
	{
		return m_protocol;
	}
    
	public String getPrimaryAddr ()
	{
		return m_primaryAddr;
	}
    
	public int getPrimaryPort ()
	{
		return m_primaryPort;
	}
    
	public String getBackupAddr ()
	{
		return m_backupAddr;
	}
    
	public int getBackupPort ()
	{
		return m_backupPort;
	}

	public int getWeight ()
	{
		return m_weight;
	}

	/**
	 * Returns the stored Properties object itself, so changes a caller makes to it are seen by
	 * every later caller.
	 */
	public Properties getProperties()
	{
		return m_properties;
	}

	public IAttributeSet getAttributeSet()
	{
		return m_attributeSet;
	}

	
}

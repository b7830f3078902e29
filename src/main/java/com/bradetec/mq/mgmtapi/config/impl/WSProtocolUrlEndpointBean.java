/*
 * Manages one URL endpoint of a WS protocol. URLs must be non-empty and are stored with a leading
 * '/'. When a parent is linked, a URL must also differ from every URL already in the parent
 * protocol's URL map. getURL returns the URL without that slash. SOAP roles build up in one
 * ';'-separated string: each setSoapRoles call appends a role and rejects an exact repeat.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.IWSProtocolUrlEndpointBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractWSProtocolUrlEndpointBean;

import java.util.Iterator;
import java.util.StringTokenizer;

// ----------------------
/**
 * Implementation of IWSProtocolUrlEndpointBean.
 */
// ----------------------
public class WSProtocolUrlEndpointBean extends AbstractWSProtocolUrlEndpointBean implements IWSProtocolUrlEndpointBean
{
	/**
	 * Protocol whose URL map is searched for clashes; while it is null, setUrl stores without
	 * checking.
	 */
	private WSProtocolBean m_parentBean = null;
	private static final String ROLE_SEPARATOR = ";";
	
	public WSProtocolUrlEndpointBean(MgmtBeanFactory factory) {
		super(factory);
	}
	/**
	 * Package-private; WSProtocolBean calls it when creating an endpoint, and its URL map calls it
	 * on each lookup.
	 */
	void setParent(WSProtocolBean parentBean){
		m_parentBean = parentBean;
	}
	public void setUrl(String value) throws MgmtException 
	{
		// must be unique within IWSProtocolBean
		if( value == null || value.length() == 0){
			throw new MgmtException("Can't be an empty string");
		}
		// Normalizing first makes "orders" and "/orders" compare as equal in the loop below.
		if( !value.startsWith("/") ){
			value = "/" + value;
		}
		// do the check
		if( m_parentBean == null ){
			super.setUrl(value);
		}
		else
		{
			IWSProtocolBean.IWsProtocolURLMapType urls = m_parentBean.getDirectUrlMap();
			// Compares with getUrl, which returns the stored form with its slash, so both sides
			// match in form.
			for (Iterator it = urls.getKeyNames().iterator(); it.hasNext();) 
			{
				IWSProtocolUrlEndpointBean url = (IWSProtocolUrlEndpointBean)urls.getItem((String)it.next());
				String name = url.getUrl();
				if(name.equals(value)){
					throw new MgmtException("A url extension (" + value + ") already exists for this protocol" );
				}
			}
			super.setUrl(value);
		}
	}
	public String getURL() throws MgmtException 
	{
		String value = super.getUrl();
		// Strips one leading slash, e.g. stored /orders is returned as orders; super.getUrl keeps
		// the slash.
		if(value.startsWith("/"))
		{
			value = value.substring(1);
		}
		return value;
	}
	public void setSoapRoles(String role) throws MgmtException
	{
		String roles = null;
		// A failed read counts as no roles, and the new role is then stored alone.
		try{ roles = getSoapRoles(); }
		catch(Exception ee){}
		if( roles == null || roles.length() == 0)
		{
			super.setSoapRoles(role);
			return;
		}
		// check for duplicate roles
		if( isDuplicateRole(roles, role) ){
			throw new MgmtException("Duplicate role definition");
		}
		// append the new role after a ROLE_SEPARATOR
		roles = roles + ROLE_SEPARATOR + role;
		super.setSoapRoles(roles);
	}
	
	private boolean isDuplicateRole(String roles, String role)
	{
		// StringTokenizer skips empty tokens, and matching is exact and case-sensitive.
		StringTokenizer st = new StringTokenizer(roles, ROLE_SEPARATOR);
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			if(token.equals(role)){
				return true;
			}
		}
		return false;
	}
    // ---------------------------------------------------------
	/**
	 * Implementation of IWsKeystoreType.
	 */
	// ----------------------
	public static class WsKeystoreType extends AbstractWSProtocolUrlEndpointBean.AbstractWsKeystoreType implements IWSProtocolUrlEndpointBean.IWsKeystoreType
	{
		public WsKeystoreType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
			super(parent, name, isNew);
		}
	}	
    // -------------------------------------------------------------------------
	/**
	 * Implementation of IWsProtocolAuthenticationType.
	 */
	// ----------------------
	public static class WsProtocolAuthenticationType extends AbstractWSProtocolUrlEndpointBean.AbstractWsProtocolAuthenticationType implements IWSProtocolUrlEndpointBean.IWsProtocolAuthenticationType
	{
		public WsProtocolAuthenticationType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
			super(parent, name, isNew);
		}
	}
    // -------------------------------------------------------------------------
	/**
	 * Implementation of ICredentialsType.
	 */
	// ----------------------
	public static class CredentialsType extends AbstractWSProtocolUrlEndpointBean.AbstractCredentialsType implements IWSProtocolUrlEndpointBean.ICredentialsType
	{
		public CredentialsType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
			super(parent, name, isNew);
		}
	}			
}

/*
 * Management bean that owns a map of acceptor beans, the default-acceptor references and HTTP
 * settings. Creating it adds one TCPS acceptor that acts as both the primary and the interbroker
 * default. The createAcceptor methods give each child a back-reference, so both a child's save and
 * this bean's save run validateAcceptorBean. That check rejects two differently named acceptors
 * whose URLs match once the scheme is removed. The nested map refuses duplicate names and will not
 * delete an acceptor that a default reference points at.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorTunnelingBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorsBean;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AcceptorsBean extends AbstractAcceptorsBean implements IAcceptorsBean
{
    public AcceptorsBean (MgmtBeanFactory fact) { super (fact); }

    public void createBean (String name, String alias, String beanVersion, String productVersion) throws MgmtException
    {
    	super.createBean(name, alias, beanVersion, productVersion);
    	createFolderElement();
    	
    	/*
    	 * Add the default TCPS acceptor
    	 */
    	String acceptorsBeanName = getConfigBeanNamePrefix() + "/";
    	// The new acceptor gets a generated unique name and this bean as its parent, but it is not
    	// in the map until addItem below.
    	IAcceptorTcpsBean defaultAcceptor = createAcceptorTcpsBean();
    	
    	defaultAcceptor.setAcceptorName("TCP_ACCEPTOR");
    	defaultAcceptor.setAcceptorUrl("tcp://localhost:2506");
    	
    	// One acceptor fills both default slots, so AcceptorMapType.deleteItem refuses to delete
    	// it while these references stand.
    	IDefaultAcceptorsType defaultAcceptors = getDefaultAcceptors();
    	defaultAcceptors.setPrimaryAcceptorRef(defaultAcceptor);
    	defaultAcceptors.setInterbrokerAcceptorRef(defaultAcceptor);
    	
    	IAcceptorMapType acceptors = getAcceptors();
    	// The entry is keyed by the tail of the acceptor's config bean name; addItem throws if a
    	// bean already exists at that sibling path.
    	acceptors.addItem(defaultAcceptor.getConfigBeanNameTail(), defaultAcceptor);
    	
		// Every new acceptors bean starts with HTTP thread bounds of 2 to 512 and the fixed
		// timeout values below.
		IHttpParametersType httpParameters = getHttpParameters();
		httpParameters.setHttpMinThreads(2);
		httpParameters.setHttpMaxThreads(512);
		httpParameters.setHttpClientIdleTimeout(10000);
		httpParameters.setHttpClientReadTimeout(50500);
		httpParameters.setHttpBrokerReadTimeout(20000);
    }

	public IAcceptorTcpsBean createAcceptorTcpsBean() throws MgmtException
	{
		AcceptorTcpsBean acceptorized = new AcceptorTcpsBean(getMgmtBeanFactory());
		// The parent link lets AcceptorTcpsBean.saveBean check its URL against the other
		// acceptors; the returned bean is not added to the map.
		acceptorized.setParent(this);
		acceptorized.createBean(
				createUniqueName(false),
				"MQ_ACCEPTOR_TCPS",
				"105", 
				"8.5"
		);
		
		return acceptorized;
	}
	
	public IAcceptorTunnelingBean createAcceptorTunnelingBean() throws MgmtException
	{
		AcceptorTunnelingBean acceptorized = new AcceptorTunnelingBean(getMgmtBeanFactory());
		acceptorized.setParent(this);
		// Same pattern as the TCPS factory: the parent link is set first, then the bean is created
		// with a generated unique name and the tunneling type alias.
		acceptorized.createBean(
				createUniqueName(false),
				"MQ_ACCEPTOR_TUNNELING",
				"105", 
				"8.5"
		);
		
		return acceptorized;
	}
	
	public IAcceptorDirectBean createAcceptorDirectBean() throws MgmtException
	{
		AcceptorDirectBean acceptorized = new AcceptorDirectBean(getMgmtBeanFactory());
		// AcceptorDirectBean is created the same way, with the direct type alias and the same
		// version strings.
		acceptorized.setParent(this);
		acceptorized.createBean(
				createUniqueName(false),
				"MQ_ACCEPTOR_DIRECT",
				"105", 
				"8.5"
		);
		
		return acceptorized;
	}
	
	/**
	 * The getters are found by reflection, so any bean with public no-argument getAcceptorUrl and
	 * getAcceptorName can be checked. A bean lacking them raises NoSuchMethodException, which is
	 * wrapped as "Invalid acceptor definition".
	 */
	protected void validateAcceptorBean(IMgmtBeanBase beanBase) throws MgmtException
	{
        try
        {
    		Class acceptorzedBeanClass = beanBase.getClass();
    		Method getDirectUrlMethod = acceptorzedBeanClass.getMethod("getAcceptorUrl");
    		Method getNameMethod = acceptorzedBeanClass.getMethod("getAcceptorName");
			String thisDirectUrl = (String)getDirectUrlMethod.invoke(beanBase);
			if(thisDirectUrl != null)
			{
				int thisUrlStart = thisDirectUrl.lastIndexOf("//");
				if(thisUrlStart > -1)
					thisDirectUrl = thisDirectUrl.substring(thisUrlStart + 2);
			}
			String thisName = (String)getNameMethod.invoke(beanBase);
			
	    	IAcceptorMapType map = getAcceptors();
	        List keys = map.getKeyNames();
	        Iterator iter = keys.iterator();
	
	        /*
	         * Compare the host/port part of the URL with every other acceptor
	         */
	        while (iter.hasNext())
	        {
	            String keyName = (String) iter.next();
	    		IMgmtBeanBase tmp = map.getItem(keyName);
	    		Class tmpBeanClass = tmp.getClass();
	    		Method tmpGetDirectUrlMethod = tmpBeanClass.getMethod("getAcceptorUrl");
	    		Method tmpGetNameMethod = tmpBeanClass.getMethod("getAcceptorName");
				String tmpDirectUrl = (String)tmpGetDirectUrlMethod.invoke(tmp);
				if(tmpDirectUrl != null)
				{
					int tmpUrlStart = tmpDirectUrl.lastIndexOf("//");
					if(tmpUrlStart > -1)
						tmpDirectUrl = tmpDirectUrl.substring(tmpUrlStart + 2);
				}
				String tmpName = (String)tmpGetNameMethod.invoke(tmp);
				
				// Names are compared first, so an entry with the same name, including the bean
				// itself, never clashes. A null name or URL on an entry raises
				// NullPointerException, which becomes the wrapped generic error.
				if(!tmpName.equals(thisName) && tmpDirectUrl.equals(thisDirectUrl))
					throw new MgmtException("This URL is already in use: " + tmpDirectUrl);
	        }
        }
        catch(MgmtException e)
        {
        	// The exception is rethrown unchanged so the clash message is not wrapped by the
        	// generic handler below.
        	throw e;
        }
        catch(Exception e)
        {
        	throw new MgmtException("Invalid acceptor definition", e);
        }
	}
	
	public void saveBean() throws Exception
	{
		// Every stored acceptor is validated before the superclass save, so a single URL clash
		// blocks saving the whole bean.
		validateAcceptors();
		super.saveBean();
	}
	
	/**
	 * Each acceptor is compared against every map entry, so the work grows with the square of the
	 * map size; the first clash throws.
	 */
	protected void validateAcceptors() throws MgmtException
	{
		IAcceptorMapType acceptorMap = getAcceptors();
        List keys = acceptorMap.getKeyNames();
        Iterator iter = keys.iterator();

        /*
         * Iterate through each acceptor and validate
         */
        while (iter.hasNext())
        {
            String keyName = (String) iter.next();
    		IMgmtBeanBase acceptor = acceptorMap.getItem(keyName);
    		validateAcceptorBean(acceptor);
        }
	}
	
    public static class AcceptorMapType extends AbstractAcceptorMapType implements IAcceptorMapType
    {
        public AcceptorMapType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException 
        {
            super ( parent, name, isNew );
        }
        
        // Check if the name is unique
        public void addItem( String name, IMgmtBeanBase value ) throws MgmtException
        {
            // isNameUnique returns true when a bean already exists at the sibling path for this
            // name, and that case is refused.
            if( isNameUnique(name, value) )
    			throw new MgmtException( "Acceptor's name is already exists: " + name );
            
            super.addItem(name, value);
        }
        
        public void deleteItem(String key) throws MgmtException
        {
    		// Check if the acceptor is used as default
    		IMgmtBeanBase b = getItem(key);
    		IMgmtBase parent = getParent();
    		// The check covers this map's parent config bean and every prototype instance of it.
    		if( isUsedAsDefault( parent.getConfigBean(), new IConfigBean[]{ b.getConfigBean() } ) )
    			throw new MgmtException( "Selected acceptor(s) are being used as defaults!" );
    		
            super.deleteItem(key);
    		// Once the map entry is gone, the acceptor bean itself is deleted through the factory.
    		getMgmtBeanFactory().deleteBean(b);
        }
        
        // Check if the acceptor is used as DEFAULT_ACCEPTORS
        private boolean isUsedAsDefault( IConfigBean acceptors, IConfigBean[] acceptor )
        {
    		// Returns true for the first candidate found in a default slot of any related
    		// acceptors bean.
    		IConfigBean[] ap = getRelatedAcceptors( acceptors );
    		
    		for( int i = 0; i < acceptor.length; i++ )
    		{
    			if( isUsedAsDefault( ap, acceptor[i] ) )
    				return true;
    		}
    		return false;
        }
        
        // Check if the acceptor is used as DEFAULT_ACCEPTORS
        private boolean isUsedAsDefault( IConfigBean[] acceptors, IConfigBean acceptor )
        {
			final IConfigPath ACCEPTOR_DEFAULT = ConfigFactory.createConfigPath( "DEFAULT_ACCEPTORS" );
			final IConfigPath DEFAULT_PRIMARY = ConfigFactory.createConfigPath( ACCEPTOR_DEFAULT ).append( "PRIMARY_ACCEPTOR_REF" );
			final IConfigPath DEFAULT_INTERBROKER = ConfigFactory.createConfigPath( ACCEPTOR_DEFAULT ).append( "INTERBROKER_ACCEPTOR_REF" );
			
    		for( int i = 0; i < acceptors.length; i++ )
    		{
    			IConfigBean ib = (IConfigBean)acceptors[i].getAttribute( DEFAULT_INTERBROKER );
    			IConfigBean pri = (IConfigBean)acceptors[i].getAttribute( DEFAULT_PRIMARY );
    			
    			// Matching is by config bean name only; both reference attributes must be
    			// non-null, because getName is called on each.
    			if( acceptor.getName().equals( ib.getName() ) || acceptor.getName().equals( pri.getName() ) )
    				return true;
    			
                // For a prototype acceptor, a reference to any of its instances also counts as
                // use.
                if ( acceptor instanceof IConfigPrototype ) // it is a prototype
                {
                    // Synchronize on the config server while reading the prototype instances
                    synchronized ( acceptor.getConfigServer() ) 
                    {
                        // A ConfigServiceException while reading instances is swallowed, and the
                        // instance check is skipped.
                        try
                        {
                            Iterator iInst = ( ( IConfigPrototype ) acceptor ).getPrototypeInstances().iterator();
                            while ( iInst.hasNext() ) 
                            {
                                IConfigBean iEntry = ( IConfigBean ) iInst.next();
                                if( iEntry.getName().equals( ib.getName() ) || iEntry.getName().equals( pri.getName() ) )
                    				return true;
                            }
                        }
                        catch (ConfigServiceException e) 
                        {
                        }
                    }
                }
    		}
    		
    		return false;
        }
        
        // Get the given acceptors bean together with all its prototype instances
        private IConfigBean[] getRelatedAcceptors( IConfigBean acceptors )
        {
            // Instances are added first and the given bean last; if reading instances fails, the
            // result holds only the given bean.
            List res = new ArrayList();
            if ( acceptors instanceof IConfigPrototype ) 
            {
                synchronized ( acceptors.getConfigServer() ) 
                {
                    try 
                    {
                        Iterator i = ((IConfigPrototype) acceptors).getPrototypeInstances().iterator();
                        while ( i.hasNext() ) 
                        {
                            res.add( i.next() );
                        }
                    }
                    catch (ConfigServiceException e) 
                    {
                    }
                }
            }

            res.add( acceptors );

            return (IConfigBean[])res.toArray( new IConfigBean[res.size()] );
        }
        
        protected boolean isNameUnique(String preName, IMgmtBeanBase value)
        {
        	// The last path segment is swapped for preName: for "a/b/c" and "TCP" the path checked
        	// is "a/b/TCP". The name must contain '/', or substring(0, -1) throws.
        	String beanPath = value.getConfigBeanName();
        	int index = beanPath.lastIndexOf('/');
        	beanPath = beanPath.substring(0, index) + "/" + preName;
        	return getMgmtBeanFactory().pathExists( beanPath );
        }
    }
    
    public static class DefaultAcceptorsType extends AbstractDefaultAcceptorsType implements IDefaultAcceptorsType
    {
        public DefaultAcceptorsType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException 
        {
            super ( parent, name, isNew );
        }
    }
    
	/**
	 * Like DefaultAcceptorsType, this class only forwards its constructor arguments to the
	 * generated base class.
	 */
	public static class HttpParametersType extends AbstractHttpParametersType implements IHttpParametersType
    {
        public HttpParametersType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException 
        {
            super ( parent, name, isNew );
        }
    }
}

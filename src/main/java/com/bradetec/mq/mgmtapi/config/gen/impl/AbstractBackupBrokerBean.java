package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IBackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.constants.IBackupBrokerConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractBackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.impl.BackupBrokerBean;

/**
 *  Abstract base class for the Backup broker configuration bean.
 **/
public abstract class AbstractBackupBrokerBean extends MgmtBeanBase implements IBackupBrokerConstants, IBackupBrokerBean
{

    /**
     *  Construct an empty AbstractBackupBrokerBean.
     *  The new bean represents the configuration of a new Backup broker. It 
     *  should be added to a parent configuration by assigning it as a child
     *  of a suitable element (e.g. reference).
     *
     *  @param factory  The factory or registry used to manage this bean
     */
    public AbstractBackupBrokerBean( MgmtBeanFactory factory )
    {
        // The factory is handed to the base class, which keeps it; this class stores no state of
        // its own, and every accessor below reads and writes through the base class by attribute
        // name.
        super( factory );
    }


    
    /**
     *  Configuration parameters used for connecting to clients of the Backup broker
     *
     *  @return         the value of the broker ssl parameters attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IBackupBrokerBean.ISslParametersType getBrokerSslParameters() throws MgmtException
    {
        // Each call builds a fresh wrapper around the existing BROKER_SSL_PARAMETERS attribute, so
        // two calls never return the same instance. The false flag marks it as existing rather
        // than newly created.
        return new BackupBrokerBean.SslParametersType( this, "BROKER_SSL_PARAMETERS", false );
    }

    
    /**
     *  Configuration parameters used for connecting to clients of the Backup broker
     *
     *  @return         the metadata object describing the Broker ssl parameters attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getBrokerSslParametersMetaData() throws MgmtException
    {
        // The metadata key must stay identical to the one used by the value accessors. A mismatch
        // would describe a different attribute than the one being read.
        return getAttributeMetaData( "BROKER_SSL_PARAMETERS" );
    }

    
    /**
     *  Java class that configures the Backup broker
     *
     *  @return         the value of the classname attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public String getClassname() throws MgmtException
    {
        // There is no defaulted overload or setter for CLASSNAME in this class, so this attribute
        // is read-only here.
        return getStringAttribute( "CLASSNAME" );
    }

    
    /**
     *  Java class that configures the Backup broker
     *
     *  @return         the metadata object describing the Classname attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
    {
        return getAttributeMetaData( "CLASSNAME" );
    }

    
    /**
     *  The filename(s) of the jarfile(s) that contains the Backup broker
     *
     *  @return         the value of the archive name attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public String getArchiveName() throws MgmtException
    {
        // The string key is the only link between this getter, the defaulted getter, the setter
        // and the metadata getter. All four must use the same spelling.
        return getStringAttribute( "ARCHIVE_NAME" );
    }

    
    /**
     *  The filename(s) of the jarfile(s) that contains the Backup broker
     *
     *  @param  defaultValue the value to return if no value was found.
     *  @return         the value of the archive name attribute
     *    or the default specified if no attribute is found.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public String getArchiveName( String defaultValue ) throws MgmtException
    {
        // Only AttributeNotFoundException is turned into the default. Any other MgmtException
        // still propagates to the caller.
        try
        {
           return this.getStringAttribute ( "ARCHIVE_NAME" );
        }
        catch ( AttributeNotFoundException e )
        {
           // The caller's default is returned as given, null included, so a null default yields
           // null when the attribute is absent.
           return defaultValue;
        }
    }


    /**
     *  The filename(s) of the jarfile(s) that contains the Backup broker
     *
     *  @param newValue The new value to set
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public void setArchiveName( String newValue ) throws MgmtException
    {
        // This writes through the base bean under the same key that both getters read.
        setStringAttribute( "ARCHIVE_NAME", newValue );
    }

    
    /**
     *  The filename(s) of the jarfile(s) that contains the Backup broker
     *
     *  @return         the metadata object describing the ArchiveName attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException
    {
        return getAttributeMetaData( "ARCHIVE_NAME" );
    }

    
    /**
     *  CLASSPATH for running the classname
     *
     *  @return         the value of the classpath attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public String getClasspath() throws MgmtException
    {
        // This is the strict form: unlike the overload below, it does not substitute a default
        // when CLASSPATH is absent.
        return getStringAttribute( "CLASSPATH" );
    }

    
    /**
     *  CLASSPATH for running the classname
     *
     *  @param  defaultValue the value to return if no value was found.
     *  @return         the value of the classpath attribute
     *    or the default specified if no attribute is found.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public String getClasspath( String defaultValue ) throws MgmtException
    {
        // This mirrors the archive-name fallback: only a missing attribute yields the default, and
        // other failures still throw.
        try
        {
           return this.getStringAttribute ( "CLASSPATH" );
        }
        catch ( AttributeNotFoundException e )
        {
           return defaultValue;
        }
    }


    /**
     *  CLASSPATH for running the classname
     *
     *  @param newValue The new value to set
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public void setClasspath( String newValue ) throws MgmtException
    {
        // This writes under the same key the two classpath getters read, so the key must not
        // change in one place only.
        setStringAttribute( "CLASSPATH", newValue );
    }

    
    /**
     *  CLASSPATH for running the classname
     *
     *  @return         the metadata object describing the Classpath attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException
    {
        return getAttributeMetaData( "CLASSPATH" );
    }

    
    /**
     *  Configuration parameters used for configuring MQ brokers to create broker domains
     *
     *  @return         the value of the broker replication parameters attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IBackupBrokerBean.IReplicationParametersType getBrokerReplicationParameters() throws MgmtException
    {
        // This method passes false, and createBrokerReplicationParameters passes true; that flag
        // is the only difference between reading the existing element and building a new one.
        return new BackupBrokerBean.ReplicationParametersType( this, "BROKER_REPLICATION_PARAMETERS", false );
    }

    
    /**
     * In this class, only the replication and debug elements have set and create methods; the
     * other nested elements are exposed through getters only.
     */
    public void setBrokerReplicationParameters(  IBackupBrokerBean.IReplicationParametersType newValue  ) throws MgmtException
    {
        // The wrapper object itself is stored under the attribute key. The key must match the one
        // given to the wrapper constructors in the getter and the create method.
        super.setAttribute( "BROKER_REPLICATION_PARAMETERS", newValue );
    }
     
         
    /**
     * This returns a new wrapper flagged as new. Storing it under BROKER_REPLICATION_PARAMETERS is
     * a separate step, done by passing it to setBrokerReplicationParameters.
     */
    public IBackupBrokerBean.IReplicationParametersType createBrokerReplicationParameters() throws MgmtException
    {
       return new BackupBrokerBean.ReplicationParametersType( this, "BROKER_REPLICATION_PARAMETERS", true );
    }
    

    /**
     *  Configuration parameters used for configuring MQ brokers to create broker domains
     *
     *  @return         the metadata object describing the Broker replication parameters attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getBrokerReplicationParametersMetaData() throws MgmtException
    {
        // The key is identical to the one used by the get, set and create methods above.
        return getAttributeMetaData( "BROKER_REPLICATION_PARAMETERS" );
    }





    /**
     *  Configuration parameters used for configuring a broker instance to be a part of clusters
     *
     *  @return         the value of the broker cluster parameters attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IBackupBrokerBean.IClusteringType getBrokerClusterParameters() throws MgmtException
    {
        // This is a fresh wrapper over the existing element on every call; no create or set method
        // exists for it in this class.
        return new BackupBrokerBean.ClusteringType( this, "BROKER_CLUSTER_PARAMETERS", false );
    }

    
    /**
     *  Configuration parameters used for configuring a broker instance to be a part of clusters
     *
     *  @return         the metadata object describing the Broker cluster parameters attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getBrokerClusterParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData( "BROKER_CLUSTER_PARAMETERS" );
    }





    /**
     *  Reference basic configuration elements of the broker
     *
     *  @return         the value of the config element references attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IBackupBrokerBean.IBrokerReferencesType getConfigElementReferences() throws MgmtException
    {
        // The returned wrapper reads and writes the acceptor and primary references through the
        // broker-references element of this bean.
        return new BackupBrokerBean.BrokerReferencesType( this, "CONFIG_ELEMENT_REFERENCES", false );
    }

    
    /**
     *  Reference basic configuration elements of the broker
     *
     *  @return         the metadata object describing the Config element references attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException
    {
        return getAttributeMetaData( "CONFIG_ELEMENT_REFERENCES" );
    }





    /**
     *  Parameters for connecting through a proxy
     *
     *  @return         the value of the broker tunneling parameters attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IBackupBrokerBean.ITunnelingParametersType getBrokerTunnelingParameters() throws MgmtException
    {
        // A new wrapper is created each call with isNew false, so it addresses the existing
        // tunneling element.
        return new BackupBrokerBean.TunnelingParametersType( this, "BROKER_TUNNELING_PARAMETERS", false );
    }

    
    /**
     *  Parameters for connecting through a proxy
     *
     *  @return         the metadata object describing the Broker tunneling parameters attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getBrokerTunnelingParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData( "BROKER_TUNNELING_PARAMETERS" );
    }





    /**
     *  @return         the value of the broker recovery log parameters attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IBackupBrokerBean.IRecoveryLogType getBrokerRecoveryLogParameters() throws MgmtException
    {
        // This follows the same pattern: a new wrapper over the existing recovery-log element,
        // with no set or create method in this class.
        return new BackupBrokerBean.RecoveryLogType( this, "BROKER_RECOVERY_LOG_PARAMETERS", false );
    }

    
    /**
     *  @return         the metadata object describing the Broker recovery log parameters attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getBrokerRecoveryLogParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData( "BROKER_RECOVERY_LOG_PARAMETERS" );
    }





    /**
     *  @return         the value of the broker database parameters attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IBackupBrokerBean.IDatabaseParametersType getBrokerDatabaseParameters() throws MgmtException
    {
        // This is a new wrapper over the existing database-parameters element, with isNew false.
        return new BackupBrokerBean.DatabaseParametersType( this, "BROKER_DATABASE_PARAMETERS", false );
    }

    
    /**
     *  @return         the metadata object describing the Broker database parameters attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getBrokerDatabaseParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData( "BROKER_DATABASE_PARAMETERS" );
    }





    /**
     *  @return         the value of the broker debug parameters attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IBackupBrokerBean.IDebugParametersType getBrokerDebugParameters() throws MgmtException
    {
        // The false flag selects the existing debug element. createBrokerDebugParameters below
        // passes true for a new one.
        return new BackupBrokerBean.DebugParametersType( this, "BROKER_DEBUG_PARAMETERS", false );
    }

    
    /**
     * Together with createBrokerDebugParameters, this is the second set/create pair in this class,
     * built the same way as the replication pair.
     */
    public void setBrokerDebugParameters(  IBackupBrokerBean.IDebugParametersType newValue  ) throws MgmtException
    {
        // The wrapper is stored under the same key its constructor received in the getter and the
        // create method.
        super.setAttribute( "BROKER_DEBUG_PARAMETERS", newValue );
    }
     
         
    public IBackupBrokerBean.IDebugParametersType createBrokerDebugParameters() throws MgmtException
    {
       // The true flag marks the element as new. Pass the result to setBrokerDebugParameters to
       // store it on this bean.
       return new BackupBrokerBean.DebugParametersType( this, "BROKER_DEBUG_PARAMETERS", true );
    }
    

    /**
     *  @return         the metadata object describing the Broker debug parameters attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getBrokerDebugParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData( "BROKER_DEBUG_PARAMETERS" );
    }





    /*
     * Element Definition: ssl-parameters-type
     */
    public static class AbstractSslParametersType extends MgmtSubBeanBase implements IAbstractBackupBrokerBean.IAbstractSslParametersType
    {
        /**
         * Every nested type takes the same three arguments: the owning bean, the attribute name it
         * lives under, and whether it is new. All three are passed through unchanged.
         */
        public AbstractSslParametersType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }

        
        /**
         *  Value for Java security property javax.net.ssl.trustStoreType.
         *
         *  @return         the value of the ssl certificate chain form attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslCertificateChainForm() throws MgmtException
        {
            // This string-valued attribute has a defaulted overload, a setter and a metadata
            // getter, all keyed by SSL_CERTIFICATE_CHAIN_FORM.
            return getStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM" );
        }

        
        /**
         *  Value for Java security property javax.net.ssl.trustStoreType.
         *
         *  @param  defaultValue the value to return if no value was found.
         *  @return         the value of the ssl certificate chain form attribute
         *    or the default specified if no attribute is found.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslCertificateChainForm( String defaultValue ) throws MgmtException
        {
            // Only a missing attribute falls back to the default. Other MgmtExceptions from the
            // read still reach the caller.
            try
            {
               return this.getStringAttribute ( "SSL_CERTIFICATE_CHAIN_FORM" );
            }
            catch ( AttributeNotFoundException e )
            {
               return defaultValue;
            }
        }


        /**
         *  Value for Java security property javax.net.ssl.trustStoreType.
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setSslCertificateChainForm( String newValue ) throws MgmtException
        {
            // This writes into the nested ssl element under the same key the two getters read.
            setStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM", newValue );
        }

        
        /**
         *  Value for Java security property javax.net.ssl.trustStoreType.
         *
         *  @return         the metadata object describing the SslCertificateChainForm attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_CERTIFICATE_CHAIN_FORM" );
        }

        
        /**
         *  SSL Private Key. Corresponds to Property javax.net.ssl.keyStore.
         *
         *  @return         the value of the ssl private key attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslPrivateKey() throws MgmtException
        {
            // The strict read: unlike the overload below, it does not substitute a default when
            // the attribute is absent.
            return getStringAttribute( "SSL_PRIVATE_KEY" );
        }

        
        /**
         *  SSL Private Key. Corresponds to Property javax.net.ssl.keyStore.
         *
         *  @param  defaultValue the value to return if no value was found.
         *  @return         the value of the ssl private key attribute
         *    or the default specified if no attribute is found.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslPrivateKey( String defaultValue ) throws MgmtException
        {
            try
            {
               return this.getStringAttribute ( "SSL_PRIVATE_KEY" );
            }
            catch ( AttributeNotFoundException e )
            {
               // The caller's default is returned unchanged when SSL_PRIVATE_KEY is absent.
               return defaultValue;
            }
        }


        /**
         *  SSL Private Key. Corresponds to Property javax.net.ssl.keyStore.
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setSslPrivateKey( String newValue ) throws MgmtException
        {
            // The same key is shared with both getters and the metadata getter of this attribute.
            setStringAttribute( "SSL_PRIVATE_KEY", newValue );
        }

        
        /**
         *  SSL Private Key. Corresponds to Property javax.net.ssl.keyStore.
         *
         *  @return         the metadata object describing the SslPrivateKey attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_PRIVATE_KEY" );
        }

        
        /**
         *  Directory of CA Certificates (used by JSSE). Corresponds to Property javax.net.ssl.trustStorePath.
         *
         *  @return         the value of the ssl ca certificates dir attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslCaCertificatesDir() throws MgmtException
        {
            // The getter, defaulted getter, setter and metadata getter for this attribute all use
            // the key SSL_CA_CERTIFICATES_DIR.
            return getStringAttribute( "SSL_CA_CERTIFICATES_DIR" );
        }

        
        /**
         *  Directory of CA Certificates (used by JSSE). Corresponds to Property javax.net.ssl.trustStorePath.
         *
         *  @param  defaultValue the value to return if no value was found.
         *  @return         the value of the ssl ca certificates dir attribute
         *    or the default specified if no attribute is found.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslCaCertificatesDir( String defaultValue ) throws MgmtException
        {
            try
            {
               return this.getStringAttribute ( "SSL_CA_CERTIFICATES_DIR" );
            }
            catch ( AttributeNotFoundException e )
            {
               return defaultValue;
            }
        }


        /**
         *  Directory of CA Certificates (used by JSSE). Corresponds to Property javax.net.ssl.trustStorePath.
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setSslCaCertificatesDir( String newValue ) throws MgmtException
        {
            setStringAttribute( "SSL_CA_CERTIFICATES_DIR", newValue );
        }

        
        /**
         *  Directory of CA Certificates (used by JSSE). Corresponds to Property javax.net.ssl.trustStorePath.
         *
         *  @return         the metadata object describing the SslCaCertificatesDir attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_CA_CERTIFICATES_DIR" );
        }

        
        /**
         *  Chain Of Certificates (used by JSSE). Corresponds to Property javax.net.ssl.keyStorePath.
         *
         *  @return         the value of the ssl certificate chain attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslCertificateChain() throws MgmtException
        {
            // This is kept separate from SSL_CERTIFICATE_CHAIN_FORM; the two keys address two
            // different attributes of the ssl element.
            return getStringAttribute( "SSL_CERTIFICATE_CHAIN" );
        }

        
        /**
         *  Chain Of Certificates (used by JSSE). Corresponds to Property javax.net.ssl.keyStorePath.
         *
         *  @param  defaultValue the value to return if no value was found.
         *  @return         the value of the ssl certificate chain attribute
         *    or the default specified if no attribute is found.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslCertificateChain( String defaultValue ) throws MgmtException
        {
            try
            {
               return this.getStringAttribute ( "SSL_CERTIFICATE_CHAIN" );
            }
            catch ( AttributeNotFoundException e )
            {
               return defaultValue;
            }
        }


        /**
         *  Chain Of Certificates (used by JSSE). Corresponds to Property javax.net.ssl.keyStorePath.
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setSslCertificateChain( String newValue ) throws MgmtException
        {
            setStringAttribute( "SSL_CERTIFICATE_CHAIN", newValue );
        }

        
        /**
         *  Chain Of Certificates (used by JSSE). Corresponds to Property javax.net.ssl.keyStorePath.
         *
         *  @return         the metadata object describing the SslCertificateChain attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_CERTIFICATE_CHAIN" );
        }

        
        /**
         *  Private Key Password. Corresponds to Property javax.net.ssl.keyStorePassword.
         *
         *  @return         the value of the ssl private key password attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslPrivateKeyPassword() throws MgmtException
        {
            // This follows the same four-method pattern as the other ssl strings, keyed by
            // SSL_PRIVATE_KEY_PASSWORD.
            return getStringAttribute( "SSL_PRIVATE_KEY_PASSWORD" );
        }

        
        /**
         *  Private Key Password. Corresponds to Property javax.net.ssl.keyStorePassword.
         *
         *  @param  defaultValue the value to return if no value was found.
         *  @return         the value of the ssl private key password attribute
         *    or the default specified if no attribute is found.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getSslPrivateKeyPassword( String defaultValue ) throws MgmtException
        {
            try
            {
               // Only AttributeNotFoundException yields the default; any other read error still
               // throws.
               return this.getStringAttribute ( "SSL_PRIVATE_KEY_PASSWORD" );
            }
            catch ( AttributeNotFoundException e )
            {
               return defaultValue;
            }
        }


        /**
         *  Private Key Password. Corresponds to Property javax.net.ssl.keyStorePassword.
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setSslPrivateKeyPassword( String newValue ) throws MgmtException
        {
            // The value is stored through the base class under the same key that the getters read.
            setStringAttribute( "SSL_PRIVATE_KEY_PASSWORD", newValue );
        }

        
        /**
         *  Private Key Password. Corresponds to Property javax.net.ssl.keyStorePassword.
         *
         *  @return         the metadata object describing the SslPrivateKeyPassword attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SSL_PRIVATE_KEY_PASSWORD" );
        }

        
    }


    /*
     * Element Definition: replication-parameters-type
     */
    public static class AbstractReplicationParametersType extends MgmtSubBeanBase implements IAbstractBackupBrokerBean.IAbstractReplicationParametersType
    {
        /**
         * This type adds no accessors of its own, so it only carries the parent, attribute name
         * and new flag down to the base class.
         */
        public AbstractReplicationParametersType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }

        
    }


    /*
     * Element Definition: clustering-type
     */
    public static class AbstractClusteringType extends MgmtSubBeanBase implements IAbstractBackupBrokerBean.IAbstractClusteringType
    {
        /**
         * The clustering element holds one integer attribute, the load-balancing weight.
         */
        public AbstractClusteringType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }

        
        /**
         *  Specifies the load balancing weight for Message Brokers in a cluster
         *
         *  @return         the value of the load balancing weight attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public int getLoadBalancingWeight() throws MgmtException
        {
            // This returns a primitive int and has no defaulted overload in this class, so an
            // absent value cannot be mapped to a fallback here.
            return getIntegerAttribute( "LOAD_BALANCING_WEIGHT" );
        }

        
        /**
         *  Specifies the load balancing weight for Message Brokers in a cluster
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setLoadBalancingWeight( int newValue ) throws MgmtException
        {
            // The int is written under the same key the getter reads.
            setIntegerAttribute( "LOAD_BALANCING_WEIGHT", newValue );
        }

        
        /**
         *  Specifies the load balancing weight for Message Brokers in a cluster
         *
         *  @return         the metadata object describing the LoadBalancingWeight attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getLoadBalancingWeightMetaData() throws MgmtException
        {
            return getAttributeMetaData( "LOAD_BALANCING_WEIGHT" );
        }

        
    }


    /*
     * Element Definition: broker-references-type
     */
    public static class AbstractBrokerReferencesType extends MgmtSubBeanBase implements IAbstractBackupBrokerBean.IAbstractBrokerReferencesType
    {
        /**
         * Both attributes of this type are references to other beans rather than plain strings.
         */
        public AbstractBrokerReferencesType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }

        
        /**
         *  Name of the ConfigAcceptorBean describing the Backup broker's acceptor(s)
         *
         *  @return         the value of the acceptor config element ref attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtBeanBase getAcceptorConfigElementRef() throws MgmtException
        {
            // This returns the referenced bean as IMgmtBeanBase. Callers needing a specific bean
            // type must cast it themselves.
            return getReferenceAttribute( "ACCEPTOR_CONFIG_ELEMENT_REF" );
        }

        
        /**
         *  Name of the ConfigAcceptorBean describing the Backup broker's acceptor(s)
         *
         *  @param  defaultValue the value to return if no value was found.
         *  @return         the value of the acceptor config element ref attribute
         *    or the default specified if no attribute is found.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtBeanBase getAcceptorConfigElementRef( IMgmtBeanBase defaultValue ) throws MgmtException
        {
            try
            {
               // This uses the same fallback pattern as the string getters, but for a reference
               // attribute.
               return this.getReferenceAttribute ( "ACCEPTOR_CONFIG_ELEMENT_REF" );
            }
            catch ( AttributeNotFoundException e )
            {
               // The default reference is returned as given, null included, when the attribute is
               // absent.
               return defaultValue;
            }
        }


        /**
         *  Name of the ConfigAcceptorBean describing the Backup broker's acceptor(s)
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setAcceptorConfigElementRef( IMgmtBeanBase newValue ) throws MgmtException
        {
            // This stores a reference to another bean under ACCEPTOR_CONFIG_ELEMENT_REF, not a
            // name string.
            setReferenceAttribute( "ACCEPTOR_CONFIG_ELEMENT_REF", newValue );
        }

        
        /**
         *  Name of the ConfigAcceptorBean describing the Backup broker's acceptor(s)
         *
         *  @return         the metadata object describing the AcceptorConfigElementRef attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getAcceptorConfigElementRefMetaData() throws MgmtException
        {
            return getAttributeMetaData( "ACCEPTOR_CONFIG_ELEMENT_REF" );
        }

        
        /**
         *  Name of the ConfigReliableConnectionBean based on the Backup broker's primary(ies)
         *
         *  @return         the value of the primary config element ref attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtBeanBase getPrimaryConfigElementRef() throws MgmtException
        {
            // This is the second reference attribute, under its own key, with its own defaulted
            // getter, setter and metadata getter.
            return getReferenceAttribute( "PRIMARY_CONFIG_ELEMENT_REF" );
        }

        
        /**
         *  Name of the ConfigReliableConnectionBean based on the Backup broker's primary(ies)
         *
         *  @param  defaultValue the value to return if no value was found.
         *  @return         the value of the primary config element ref attribute
         *    or the default specified if no attribute is found.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtBeanBase getPrimaryConfigElementRef( IMgmtBeanBase defaultValue ) throws MgmtException
        {
            try
            {
               return this.getReferenceAttribute ( "PRIMARY_CONFIG_ELEMENT_REF" );
            }
            catch ( AttributeNotFoundException e )
            {
               return defaultValue;
            }
        }


        /**
         *  Name of the ConfigReliableConnectionBean based on the Backup broker's primary(ies)
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setPrimaryConfigElementRef( IMgmtBeanBase newValue ) throws MgmtException
        {
            // This writes the primary reference under the same key the two getters above read.
            setReferenceAttribute( "PRIMARY_CONFIG_ELEMENT_REF", newValue );
        }

        
        /**
         *  Name of the ConfigReliableConnectionBean based on the Backup broker's primary(ies)
         *
         *  @return         the metadata object describing the PrimaryConfigElementRef attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getPrimaryConfigElementRefMetaData() throws MgmtException
        {
            return getAttributeMetaData( "PRIMARY_CONFIG_ELEMENT_REF" );
        }

        
    }


    /*
     * Element Definition: tunneling-parameters-type
     */
    public static class AbstractTunnelingParametersType extends MgmtSubBeanBase implements IAbstractBackupBrokerBean.IAbstractTunnelingParametersType
    {
        /**
         * This type has one string attribute, with a defaulted getter, setter and metadata getter.
         */
        public AbstractTunnelingParametersType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }

        
        /**
         *  HTTP_PROXY connect location for the Backup broker
         *
         *  @return         the value of the tunneling proxy url attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getTunnelingProxyUrl() throws MgmtException
        {
            // This is the strict read of TUNNELING_PROXY_URL; the overload below supplies a
            // default instead.
            return getStringAttribute( "TUNNELING_PROXY_URL" );
        }

        
        /**
         *  HTTP_PROXY connect location for the Backup broker
         *
         *  @param  defaultValue the value to return if no value was found.
         *  @return         the value of the tunneling proxy url attribute
         *    or the default specified if no attribute is found.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getTunnelingProxyUrl( String defaultValue ) throws MgmtException
        {
            try
            {
               return this.getStringAttribute ( "TUNNELING_PROXY_URL" );
            }
            catch ( AttributeNotFoundException e )
            {
               return defaultValue;
            }
        }


        /**
         *  HTTP_PROXY connect location for the Backup broker
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setTunnelingProxyUrl( String newValue ) throws MgmtException
        {
            setStringAttribute( "TUNNELING_PROXY_URL", newValue );
        }

        
        /**
         *  HTTP_PROXY connect location for the Backup broker
         *
         *  @return         the metadata object describing the TunnelingProxyUrl attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getTunnelingProxyUrlMetaData() throws MgmtException
        {
            return getAttributeMetaData( "TUNNELING_PROXY_URL" );
        }

        
    }


    /*
     * Element Definition: recovery-log-type
     */
    public static class AbstractRecoveryLogType extends MgmtSubBeanBase implements IAbstractBackupBrokerBean.IAbstractRecoveryLogType
    {
        /**
         * This type has one string attribute, with no defaulted getter in this class.
         */
        public AbstractRecoveryLogType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }

        
        /**
         *  The location in which the broker will write the recovery log.
         *
         *  @return         the value of the recovery log path attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getRecoveryLogPath() throws MgmtException
        {
            // Without a defaulted overload, callers must handle the MgmtException path themselves.
            return getStringAttribute( "RECOVERY_LOG_PATH" );
        }

        
        /**
         *  The location in which the broker will write the recovery log.
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setRecoveryLogPath( String newValue ) throws MgmtException
        {
            setStringAttribute( "RECOVERY_LOG_PATH", newValue );
        }

        
        /**
         *  The location in which the broker will write the recovery log.
         *
         *  @return         the metadata object describing the RecoveryLogPath attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getRecoveryLogPathMetaData() throws MgmtException
        {
            return getAttributeMetaData( "RECOVERY_LOG_PATH" );
        }

        
    }


    /*
     * Element Definition: database-parameters-type
     */
    public static class AbstractDatabaseParametersType extends MgmtSubBeanBase implements IAbstractBackupBrokerBean.IAbstractDatabaseParametersType
    {
        /**
         * This type has one string attribute, with no defaulted getter in this class.
         */
        public AbstractDatabaseParametersType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }

        
        /**
         *  JDBC URL for the database connection used by the message store.
         *
         *  @return         the value of the mqstore db connect attribute.
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getMqstoreDbConnect() throws MgmtException
        {
            // This is a strict read; there is no fallback overload for MQSTORE_DB_CONNECT here.
            return getStringAttribute( "MQSTORE_DB_CONNECT" );
        }

        
        /**
         *  JDBC URL for the database connection used by the message store.
         *
         *  @param newValue The new value to set
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void setMqstoreDbConnect( String newValue ) throws MgmtException
        {
            setStringAttribute( "MQSTORE_DB_CONNECT", newValue );
        }

        
        /**
         *  JDBC URL for the database connection used by the message store.
         *
         *  @return         the metadata object describing the MqstoreDbConnect attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getMqstoreDbConnectMetaData() throws MgmtException
        {
            return getAttributeMetaData( "MQSTORE_DB_CONNECT" );
        }

        
    }


    /*
     * Element Definition: debug-parameters-type
     */
    public static class AbstractDebugParametersType extends MgmtSubBeanBase implements IAbstractBackupBrokerBean.IAbstractDebugParametersType
    {
        /**
         * This type adds no accessors, so it only passes its three arguments to the base class.
         */
        public AbstractDebugParametersType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }

        
    }


}

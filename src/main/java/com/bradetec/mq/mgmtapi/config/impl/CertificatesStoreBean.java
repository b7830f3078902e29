package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractCertificatesStoreBean;
import com.bradetec.mx.config.IConfigBeanFile;

import java.util.List;

public class CertificatesStoreBean extends AbstractCertificatesStoreBean implements
        ICertificatesStoreBean
{

    public static class CertificatesType extends AbstractCertificatesType implements ICertificatesType
    {

        public CertificatesType (IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
        
        public void addItem (String certificateLocation, String certificateLocation2) throws MgmtException
        {
            if (!certificateLocation.startsWith(SONICFS_PREFIX))
            {
                certificateLocation = SONICFS_PREFIX + certificateLocation;    
            }

            if (!certificateLocation2.startsWith(SONICFS_PREFIX))
            {
                certificateLocation2 = SONICFS_PREFIX + certificateLocation2;    
            }
            
            if (super.getKeyNames().contains(certificateLocation))
            {
                throw new MgmtException ("Can't add certificate file: " + certificateLocation +
                        ". Duplicate file path is specified.");
            }
            super.add(certificateLocation, certificateLocation2);             
        }
        
    }
    
    /**
     * Eleven characters long; validateCertificate relies on that length to cut off the scheme.
     */
    private static final String SONICFS_PREFIX = "sonicfs:///";

    public CertificatesStoreBean (MgmtBeanFactory mbFactory)
    {
        super(mbFactory);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean#addCertificates(java.lang.String[])
     */
    public void addCertificates (String[] certificateLocations) throws MgmtException
    {
        // Processes elements in order; if one throws, those already added remain and later ones
        // are not tried. A null array throws NullPointerException.
        for (int i = 0 ; i < certificateLocations.length; i++ )
        {
            addCertificate(certificateLocations[i]);
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean#addCertificate(java.lang.String)
     */
    public void addCertificate (String certificateLocation) throws MgmtException
    {
        // Unlike CertificatesType.addItem, which prepends a missing prefix, a missing prefix is an
        // error here.
        if (!certificateLocation.startsWith(SONICFS_PREFIX))
        {
            throw new MgmtException("Invalid sonicfs URL. URL should start with 'sonicfs:///'");
        }
        // make sure that certificate file is valid
        validateCertificate(certificateLocation);
        
        // The same string serves as key and value, so getCertificatesLocations returns exactly the
        // locations passed in.
        getCertificates().addItem(certificateLocation, certificateLocation);                
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean#removeCertificate(java.lang.String)
     */
    public void removeCertificate (String certificateLocation) throws MgmtException
    {
        getCertificates().deleteItem(certificateLocation);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean#getCertificatesLocations()
     */
    public List getCertificatesLocations () throws MgmtException
    {
        return getCertificates().getKeyNames();
    }
    
    /**
     * Validates certificate
     * @param certificateLocation
     * @throws MgmtException
     */
    void validateCertificate(String certificateLocation) throws MgmtException {
        MgmtBeanFactory factory = getMgmtBeanFactory();
        com.bradetec.mx.config.IConfigServer configServer = factory.getConfigServer();
        
        try {
            if (certificateLocation.startsWith(SONICFS_PREFIX)) {
                // strip the scheme, keeping the leading '/' of the path
                certificateLocation = certificateLocation.substring(
                                SONICFS_PREFIX.length() -1);
            }
            
            // A ConfigTypeException is reported as an unreadable file, with the stripped path in
            // the message. Any other exception, including a failed cast or a parse error, is
            // reported as "Invalid certificate".
            IConfigBeanFile certBean = (IConfigBeanFile)configServer
                .loadConfigElement(certificateLocation);
            // The parsed certificate is discarded; the call only serves to prove that the contents
            // parse.
            com.bradetec.security.ssl.CertUtil.loadX509Certificate(certBean.getContents());
        } catch (com.bradetec.mx.config.ConfigTypeException ce) {
            throw new MgmtException("Can't load certificate file: " + certificateLocation, ce);
        } catch (Exception e) {
            throw new MgmtException("Invalid certificate", e);
        }
    }
    
    
}

package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.constants.ICertificatesStoreConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractCertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.impl.CertificatesStoreBean;

/**
 *  Abstract base class for the certificates store configuration bean.
 **/
public abstract class AbstractCertificatesStoreBean extends MgmtBeanBase implements ICertificatesStoreConstants, ICertificatesStoreBean
{

    /**
     *  Construct an empty AbstractCertificatesStoreBean.
     *  The new bean represents the configuration of a new store of certificates. It 
     *  should be added to a parent configuration by assigning it as a child
     *  of a suitable element (e.g. reference).
     *
     *  @param factory  The factory or registry used to manage this bean
     */
    public AbstractCertificatesStoreBean( MgmtBeanFactory factory )
    {
        // The factory is passed to the base class; this class keeps no state of its own.
        super( factory );
    }


    
    /**
     *  A collection of certificate artifacts used for Single Sign On or SSL.
     *
     *  @return         the value of the certificates attribute.
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public ICertificatesStoreBean.ICertificatesType getCertificates() throws MgmtException
    {
        // Each call wraps the existing CERTIFICATES map in a new object, flagged as not new.
        return new CertificatesStoreBean.CertificatesType( this, "CERTIFICATES", false );
    }

    
    /**
     *  A collection of certificate artifacts used for Single Sign On or SSL.
     *
     *  @return         the metadata object describing the Certificates attribute
     *
     *  @exception MgmtException
     *                  Thrown as a result of errors encountered working
     *                  with the MgmtBean API.
     */
    public IMgmtAttributeMetaData getCertificatesMetaData() throws MgmtException
    {
        return getAttributeMetaData( "CERTIFICATES" );
    }





    /*
     * Element Definition: certificates-type
     */
    public static class AbstractCertificatesType extends MgmtMapBase implements IAbstractCertificatesStoreBean.IAbstractCertificatesType
    {
        /**
         * This is a map-backed element: items are addressed by caller-supplied names instead of
         * fixed attribute keys.
         */
        public AbstractCertificatesType( IMgmtBase parent, String attributeName, boolean isNew ) throws MgmtException
        {
            super( parent, attributeName, isNew );
        }    
    	/**
         *  Return the contents of the attribute  as a String.
         *
         *  @param itemName The name of the attribute to get.
         *  @return         The value of the attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public String getItem( String itemName ) throws MgmtException
        {
            // The cast assumes a String is stored under itemName. Any other stored type raises
            // ClassCastException at this line.
            return (String) super.getAttribute( itemName );
        }


        /**
         *  Add an item to a map attribute
         *
         *  @param itemName The name of the item to add.
         *  @param newValue The value to add to the map attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void addItem( String itemName, String newValue ) throws MgmtException
        {
            // Values added through this class are always Strings, which keeps the cast in getItem
            // valid for them.
            super.add( itemName, newValue );
        }


        /**
         *  Delete an item from a map attribute
         *
         *  @param itemName The name of the item to delete
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public void deleteItem( String itemName ) throws MgmtException
        {
            // This removes the named entry through the map base class.
            super.delete( itemName );
        }
    
        /**
         *  @return         the metadata object describing the Item attribute
         *
         *  @exception MgmtException
         *                  Thrown as a result of errors encountered working
         *                  with the MgmtBean API.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
        {
            // Metadata is requested for the literal name "item", shared by all entries, not for
            // any individual item name.
            return getAttributeMetaData( "item" );
        }
    
    }


}

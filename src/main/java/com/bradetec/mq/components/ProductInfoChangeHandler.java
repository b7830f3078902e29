/*
 * Keeps Config.PROVISION_SPI_CLASSNAME and Config.PROVISION_SPI_INTERVAL in step with
 * configuration deltas. itemModified routes new names to attributeCreated, modified names to
 * attributeModified and deleted names to attributeDeleted, in that order. Only the creation or
 * deletion of the class name is reported to the ProvisionMonitor. A change to it, and any change
 * to the interval, only updates Config. Names are matched exactly, and other names are ignored.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.Properties;

import progress.message.broker.Config;
import progress.message.broker.ProvisionMonitor;

public class ProductInfoChangeHandler implements IAttributeChangeHandler
{
    /**
     * The monitor is taken from the constructor's Properties under "PROVISION_MONITOR". It is
     * called when the class name is created or deleted, so those Properties need to carry it.
     */
    private ProvisionMonitor    m_provisionMonitor;

    public ProductInfoChangeHandler( Properties p )
    {
        m_provisionMonitor =  (ProvisionMonitor)p.get( "PROVISION_MONITOR" );
    }

    public static void init()
    {
    }

    /**
     * Deleting the whole set leaves Config unchanged; only per-attribute deletions inside a delta
     * restore the defaults.
     */
    public void itemDeleted () { }

    public void itemModified(Object newValue)
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        //just iterate over all the changes, created, updated, deleted
        String[] newAttributes      = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes  = delta.getDeletedAttributesNames();

        // A NotModifiedAttException from getNewValue skips just that attribute; the other loops
        // still run.
        for(int i=0;i < newAttributes.length;i++)
        {
            try
            {
                attributeCreated( newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch(NotModifiedAttException notModEx)
            {
                // no new value available, skip this attribute
            }
        }
        for(int i=0;i < modifiedAttributes.length;i++)
        {
            try
            {
                attributeModified( modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch(NotModifiedAttException notModEx)
            {
                // no new value available, skip this attribute
            }
        }
        for(int i=0; i  < deletedAttributes.length;i++)
        {
            attributeDeleted( deletedAttributes[i]);
        }
    }

    private void attributeCreated( String attributeName, Object value )
    {
      if( attributeName.equals( "PROVISION_SPI_CLASSNAME" ) )
      {
        // Surrounding whitespace is trimmed, so " MyProvider " is stored as "MyProvider". The
        // monitor is told afterwards, so it sees the new name already in Config.
        Config.PROVISION_SPI_CLASSNAME = ((String)value).trim();

        if (ProvisionMonitor.DEBUG ) System.out.println("@@@@ attributeCreated PROVISION_SPI_CLASSNAME = " + Config.PROVISION_SPI_CLASSNAME );

        // tell the monitor that the class name attribute now exists
        m_provisionMonitor.classNameAttributeCreated() ;
      }
      else if( attributeName.equals( "PROVISION_SPI_INTERVAL" ) )
      {
        // The value has to be an Integer; any other type throws ClassCastException to the caller
        // of itemModified.
        Config.PROVISION_SPI_INTERVAL = ((Integer)value).intValue();
        if (ProvisionMonitor.DEBUG ) System.out.println("@@@@ attributeCreated PROVISION_SPI_INTERVAL = " + Config.PROVISION_SPI_INTERVAL );
      }

    }

    private void attributeModified( String attributeName, Object value )
    {
      // Changing the class name only updates Config; unlike creation or deletion, it does not
      // notify the monitor.
      if( attributeName.equals( "PROVISION_SPI_CLASSNAME" ) )
      {
        Config.PROVISION_SPI_CLASSNAME = ((String)value).trim();
        if (ProvisionMonitor.DEBUG ) System.out.println("@@@@ attributeModified PROVISION_SPI_CLASSNAME = " + Config.PROVISION_SPI_CLASSNAME );
      }
      else if( attributeName.equals( "PROVISION_SPI_INTERVAL" ) )
      {
        Config.PROVISION_SPI_INTERVAL = ((Integer)value).intValue();
        if (ProvisionMonitor.DEBUG ) System.out.println("@@@@ attributeModified PROVISION_SPI_INTERVAL = " + Config.PROVISION_SPI_INTERVAL );
      }
    }

    private void attributeDeleted(String attributeName)
    {
      if( attributeName.equals( "PROVISION_SPI_CLASSNAME" ) )
      {
        // The default class name is restored before the monitor is told the attribute is gone.
        Config.PROVISION_SPI_CLASSNAME = Config.PROVISION_SPI_CLASSNAME_DEFAULT;
        if (ProvisionMonitor.DEBUG ) System.out.println("@@@@ attributeDeleted PROVISION_SPI_CLASSNAME = " + Config.PROVISION_SPI_CLASSNAME );
        m_provisionMonitor.classNameAttributeDeleted();
      }
      else if( attributeName.equals( "PROVISION_SPI_INTERVAL" ) )
      {
        Config.PROVISION_SPI_INTERVAL = Config.PROVISION_SPI_INTERVAL_DEFAULT;
        if (ProvisionMonitor.DEBUG ) System.out.println("@@@@ attributeDeleted PROVISION_SPI_INTERVAL = " + Config.PROVISION_SPI_INTERVAL );
      }
    }

}

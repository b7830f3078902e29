package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Gives validation plugins read access to the directory service. TriggerValidator.validate creates
 * one instance per validator group.
 */
final class ValidationDSContext implements IValidationDSContext
{    
   private DirectoryService m_ds;
   private boolean          m_isImportTransaction;
   
   // constructor
   
   /**
    * Creates a new instance of ValidationDSContext.
    * 
    * @param ds  DirectoryService to which this context will provide access to other classes
    */
   ValidationDSContext( DirectoryService ds, boolean isImportTransaction )
   {
   	m_ds = ds;
   	m_isImportTransaction = isImportTransaction;
   }

   // IValidationDSContext implementation
   
   public boolean isImportTransaction()
   {
   	// Returns the flag given to TriggerValidator.validate, so a validator can treat changes from
   	// an import differently.
   	return m_isImportTransaction;
   }

   /**
    * implements IValidationDSContext interface
    */
   public IElement getElement( String elementName )
		   throws DirectoryServiceException
	{
   	return m_ds.getElement(elementName, false);
	}

   /**
    * implements IValidationDSContext interface
    */
	public IElement[] getElements( Query query )
	      throws DirectoryServiceException
	{
		return m_ds.getElements(query, false, true);
	}

   /**
    * implements IValidationDSContext interface
    */
	public String getLogicalName( String storageName )
      	throws DirectoryServiceException
	{
		return m_ds.storageToLogical(storageName);
	}

   /**
    * implements IValidationDSContext interface
    */
	public IBlob getFSBlob( String blobName )
      	throws DirectoryServiceException
	{
		return m_ds.getFSBlob(blobName, false);
	}

};

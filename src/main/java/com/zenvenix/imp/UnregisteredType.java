package com.zenvenix.imp;

import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.Persistent;

//=============================================================================
// UnregisteredType
//=============================================================================
final class UnregisteredType extends com.zenvenix.UnregisteredType
{
	/**
	 * The instance carries only its reference and stays hollow. The content hooks below are empty,
	 * so no fields are ever loaded or flushed.
	 */
	UnregisteredType(ObjectReference ref)
	{
		ODIsetRef(ref);
		Persistent.makeHollow(this);
	}
	
	//-------------------------------------------------------------------------
	public void initializeContents(com.zenvenix.GenericObject obj)
	{
	}
	
	//-------------------------------------------------------------------------
	public void clearContents()
	{
	}
	
	//-------------------------------------------------------------------------
	public void flushContents(com.zenvenix.GenericObject obj)
	{
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Always throws, since the ClassInfo for the type is not registered.
	 */
	public int hashCode()
	{
		// Hash-based collections call hashCode, so instances of this type cannot be used as keys
		// in them.
		throw new ClassNotRegisteredException(
									"Attempt to use hashCode() on an instance of "
									+ "com.zenvenix.UnregisteredType."
									+ "  hashCode() is unusable because the ClassInfo "
									+ "for " + getBasicTypeName() + " is not registered."
								   );
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Repackage the name without bracket characters for array dimensions.
	 */
	public String getBasicTypeName()
	{
		return buildTypeName(true);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Repackage the name with bracket characters for array dimensions.
	 */
	public String getTypeName()
	{
		return buildTypeName(false);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Build the type name with or without bracket characters for array dimensions.
	 */
	private String buildTypeName(boolean isBasic)
	{
		// For arrays, the full code packs the element type and the dimension count, and both are
		// unpacked below.
		int fulltypecode = ref.getAFTypeCode();
		int typecode = fulltypecode;
		int dims = 0;
		
		// If an array make sure we have the element type code
		// and initialize the dimensions count if we ain't
		// doin' a basic type name.
		if (Utilities.isArrayTypeCode(fulltypecode))
		{
			typecode = Utilities.arrayElementTypeCode(fulltypecode);
			// dims stays 0 for the basic name, so no brackets are appended.
			if (!isBasic)
				dims = Utilities.arrayDimensions(fulltypecode);
		}
		// Needs a current ObjectManager, because the name comes from its schema manager.
		String tname = ObjectManager.assureCurrent().schemaManager.getTypeName(typecode);
		// Append bracket characters, if necessary.
		if (dims > 0)
		{
			// For example, element name "Foo" with 2 dimensions gives "Foo[][]".
			StringBuffer sb = new StringBuffer(tname);
			for (int i = 0; i < dims; ++i)
				sb.append("[]");
			tname = sb.toString();
		}
		return tname;
	}
	
	//-------------------------------------------------------------------------
	public String toString()
	{
		// Uses ref.hashCode() because this object's own hashCode() always throws.
		return "UnregisteredType(" + getTypeName() + ")@" + ref.hashCode();
	}
}

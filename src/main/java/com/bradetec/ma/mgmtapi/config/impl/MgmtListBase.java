package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.IAttributeList;

/**
 * List of high level management components
 */


public class MgmtListBase extends MgmtSubBeanBase	implements IMgmtListBase
{

	public MgmtListBase(IMgmtBase parent, String id, boolean createIfNecessary) throws MgmtException
	{
		super(parent, id, createIfNecessary);
	}


	/*--------------- List manipulation methods -------------*/

	/**
	 * Get count
	 */

	public int getCount() throws MgmtException
	{
		try
		{
			IAttributeList tmplist = m_list;
			// Uses the cached list when present and otherwise reads it from the bean at this
			// object's path; a missing list throws and is reported as a MgmtException.
			if(m_list == null)
				tmplist = (IAttributeList)m_bean.getAttribute(getConfigPath());

			return tmplist.size();
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to getCount - " + e.getMessage(), e);
		}
	}


	/** 
	 * Add a component to list.
	 * If the element is a management object, add its config bean or attribute map rather than the object
	 */

	public void add(Object obj) throws MgmtException
	{
		try
		{
			IAttributeList tmplist = getRealAttributeList();

			// IMgmtBeanBase is tested first, so a bean is stored as a reference to its config bean
			// rather than as an attribute map.
			if(obj instanceof IMgmtBeanBase)
			{
				tmplist.add(((IMgmtBeanBase)obj).getConfigBean());
			}
			else if (obj instanceof IMgmtBase)
			{
				tmplist.add(((IMgmtBase)obj).getAttributeMap());
			}	
			else 
			{
			    tmplist.add(obj);
            }
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to add - " + e.getMessage(), e);
		}
	}

	/** 
	 * Insert a component in list
	 * If the element is a management object, add its config bean or attribute map rather than the object
	 */

	public void insert(int pos, Object obj) throws MgmtException
	{
		try
		{
			// Uses the same unwrapping rules as add. An out-of-range pos from the list is reported
			// as a MgmtException.
			IAttributeList tmplist = getRealAttributeList();

			if(obj instanceof IMgmtBeanBase)
			{
				tmplist.add(pos, ((IMgmtBeanBase)obj).getConfigBean());
			}
			else if (obj instanceof IMgmtBase)
			{
				tmplist.add(pos, ((IMgmtBase)obj).getAttributeMap());
			}	
			else 
			{
			    tmplist.add(pos, obj);
            }
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to insert at " + pos + " - " + e.getMessage(), e);
		}
	}


	/** 
	 * Delete a component from list.
     *
	 */

	public void delete(int pos) throws MgmtException
	{
		try
		{
			IAttributeList tmplist = getRealAttributeList();
			tmplist.removeAttribute(pos);
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to delete at " + pos + " - " + e.getMessage(), e);
		}
	}




}

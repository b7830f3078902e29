package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import progress.message.zclient.ProgressPasswordUser;

/**
 * Pushes password hash changes into the ProgressPasswordUser it was built with.
 */
public class UserPasswordChangeHandler implements IAttributeChangeHandler
{
	private ProgressPasswordUser m_user = null;
	private AttributesHolder s_attributesHolder = null;
    /**
     * Standard Constructor.
     *
     * @param user
     * @param attributesHolder
     */
    public UserPasswordChangeHandler(ProgressPasswordUser user, AttributesHolder attributesHolder)
    {
    	m_user = user;
    	s_attributesHolder = attributesHolder;
    } // constructor

    /**
     * Descriptor element was deleted
     */
    public void itemDeleted()
    {
	    // do nothing
	}

    /**
     * Invoked when the descriptor element changes (for non-singleton)
     *
     * @param newValue	new value
     */
    public void itemModified(Object newValue)
    {
    	// do nothing if there is no new value
    	if(newValue == null)
    		return;

		// The new value must be a byte[]. A null value keeps the current hash.
		byte[] pwdHash = (byte[])newValue;

		m_user.setPasswordHash(pwdHash);
	}

} // class UserPasswordChangeHandler

package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeMetaData;

/**
 * Implementation of IAttributeMetaData.
 */

final public class AttributeMetaData implements IAttributeMetaData {
	
	/**
	 * Fixed at construction; this object is a snapshot of the item's state when it was created.
	 */
	boolean m_isFromTemplate;
	
	
	AttributeMetaData(boolean isFromTemplate) {
		m_isFromTemplate = isFromTemplate;
	}
    
	/**
	 * Returns true if the configuration value comes from a template.
	 */
	public boolean isFromTemplate() {
		return m_isFromTemplate;
	}
	
}

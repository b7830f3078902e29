package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.ft.ReplicationChannel;

/**
 * This class is used to keep the state of the Replication Manager properly
 * synchronized with attributes in the Fault Tolerence AgentProfile
 */

public class ReplicationChannelChangeHandler implements IAttributeChangeHandler {
	
	private ReplicationChannel m_rch = null;

	public ReplicationChannelChangeHandler(ReplicationChannel rch) {
		m_rch = rch;
	}

	/**
	 * After deletion m_rch is null, so any later itemModified call with a non-null delta would
	 * throw NullPointerException.
	 */
	public void itemDeleted() {
		ReplicationChannel.removeChannel(m_rch.getName());
		m_rch = null;
	}
	
	public void itemModified(Object newValue) {
		// A null change is ignored. A non-null value must be an IDeltaAttributeSet, or the cast
		// throws ClassCastException.
		if (newValue == null) return;
		IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
		
		//
		//  process new attributes
		//
		String[] newAttributes = delta.getNewAttributesNames();
		int len = newAttributes.length;
		String attributeName = null;
		
		// New and modified attributes go through the same setAttribute path, so order between the
		// two lists only matters if a name appears in both; the modified value then wins.
		for (int i = 0; i < len; i++) {
			attributeName = newAttributes[i];
			setAttribute(attributeName, delta);	
		}
		
		//
		//  process changed attributes
		//
		String[] modifiedAttributes = delta.getModifiedAttributesNames();
		len = modifiedAttributes.length;
		attributeName = null;
		
		for (int i = 0; i < len; i++) {
			attributeName = modifiedAttributes[i];
			setAttribute(attributeName, delta);	
		}
		
		//
		//  process deleted attributes
		//
		String[] deletedAttributes = delta.getDeletedAttributesNames();
		len = deletedAttributes.length;
		attributeName = null;
		
		for (int i = 0; i < len; i++) {
			attributeName = deletedAttributes[i];
			if (attributeName.equals("WEIGHT")) {
				// A deleted WEIGHT attribute resets the channel weight to 1 rather than leaving
				// the last configured value in place.
				ReplicationChannel.setWeight(m_rch.getName(), 1);
			}
			
		}
		
	}

	private void setAttribute(String attributeName, IDeltaAttributeSet delta) {
		// Only WEIGHT is acted on; other attribute names are silently ignored.
		if (attributeName.equals("WEIGHT")) {
			try {
			Integer weight = (Integer)delta.getNewValue(attributeName);
			// A null weight leaves the current channel weight unchanged.
			if (weight != null) {
				ReplicationChannel.setWeight(m_rch.getName(),
						 weight.intValue());
			}
			} catch (NotModifiedAttException nmae) {
				// the attribute was not changed (should not get called here, but just in case)
			}
		}
	}

}

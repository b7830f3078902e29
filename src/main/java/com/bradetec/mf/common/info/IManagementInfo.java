package com.bradetec.mf.common.info;

/**
 * Marks the management metadata a component advertises: its attribute, operation and
 * notification infos are MBeanAttributeInfo, MBeanOperationInfo and MBeanNotificationInfo
 * subclasses that implement this interface.
 */
public interface IManagementInfo
{
}

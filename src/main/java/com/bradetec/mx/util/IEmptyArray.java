package com.bradetec.mx.util;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Shared zero-length arrays, so callers need not allocate a new one each time.
 */
public interface IEmptyArray
{
    /**
     * A zero-length array has no elements to change, so one instance can be shared by every caller
     * and thread. Handed to a collection's toArray, it makes toArray allocate an array of the
     * right size.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final MBeanAttributeInfo[] EMPTY_ATTRIBUTE_INFO_ARRAY = new MBeanAttributeInfo[0];
    public static final MBeanOperationInfo[] EMPTY_OPERATION_INFO_ARRAY = new MBeanOperationInfo[0];
    public static final MBeanNotificationInfo[] EMPTY_NOTIFICATION_INFO_ARRAY = new MBeanNotificationInfo[0];
    public static final MBeanParameterInfo[] EMPTY_PARAMETER_INFO_ARRAY = new MBeanParameterInfo[0];
}

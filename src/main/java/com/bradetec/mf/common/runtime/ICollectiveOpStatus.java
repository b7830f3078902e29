package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The outcome of one operation invoked on several components: one entry per target, in the
 * order the results were added, with the return value or the failure.
 */
public interface ICollectiveOpStatus extends Serializable
{
    public int getCount();

    /**
     * Valid indexes are 0 to getCount() - 1.
     */
    public String getComponentName(int index);

    public boolean operationIsSuccessful(int index);

    public Object getReturnValue(int index);

    public Throwable getThrowable(int index);
}

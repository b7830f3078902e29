package com.bradetec.interceptor;

/**
 * The advisor of one pointcut: it keeps the interceptors registered for that pointcut and passes
 * each event on to all of them. The advisor types are 1 agent, 2 HTTP, 3 SOAP and 101 JMS.
 */
public interface IAdvisor
{
    /**
     * Registers an interceptor; false when the interceptor is not one of this advisor's pointcut.
     */
    public boolean addInterceptor(IInterceptor interceptor);

    /**
     * Removes the interceptors of the given advisor type.
     */
    public void removeInterceptor(int type) throws UnsupportedOperationException;

    /**
     * One of the types listed above: 1, 2, 3 or 101.
     */
    public int getAdvisorType();
}

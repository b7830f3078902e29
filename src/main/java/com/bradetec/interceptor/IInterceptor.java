package com.bradetec.interceptor;

/**
 * An interceptor: an object that is told of the events of one or more pointcuts. Each pointcut
 * (com.bradetec.interceptor.pointcuts) is a class with one method per event; an interceptor
 * extends the pointcut it listens to and is registered with that pointcut's advisor.
 */
public interface IInterceptor
{
}

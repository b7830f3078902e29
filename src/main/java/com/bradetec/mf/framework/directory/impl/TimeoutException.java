/*
 * Checked exception carrying no message or cause, visible only within this package.
 */
package com.bradetec.mf.framework.directory.impl;

/**
 * Local Exception  
 */
final class TimeoutException extends Exception
{
    TimeoutException() {
        super();
    }
}

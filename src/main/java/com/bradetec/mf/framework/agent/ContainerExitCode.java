/*
 * Holds one mutable exit code, starting at zero, through a getter and setter.
 */
package com.bradetec.mf.framework.agent;

public class ContainerExitCode
{
    private int m_exitCode = 0;

    public int getExitCode()
    {
        return m_exitCode;
    }

    public void setExitCode( Integer exitCode )
    {
        m_exitCode = exitCode;
    }
}

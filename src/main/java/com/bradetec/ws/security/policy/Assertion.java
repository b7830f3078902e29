package com.bradetec.ws.security.policy;

/**
 * A WS-SecurityPolicy 2002 assertion; getAction() gives the action that satisfies it.
 */
public abstract class Assertion
{
    /**
     * The type code getType() returns for a SecurityToken assertion.
     */
    public static final int SECURITY_TOKEN_ASSERTION = 4;

    public abstract int getType();

    public abstract Object getAction();
}

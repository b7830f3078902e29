package com.bradetec.mf.common.runtime;

/**
 * Told about the changes of a managed state.
 */
public interface IStateListener
{
    public void stateChanging(short currentState, short intendedState);

    public void stateChanged(short previousState, short currentState);

    /**
     * The state stays currentState; intendedState was not reached.
     */
    public void stateChangeFailed(short currentState, short intendedState);
}

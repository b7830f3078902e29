package com.bradetec.mf.common.runtime;

/**
 * Manages a set of short-valued states, each under a key (null for the default one): state
 * changes are requested from an expected current state and carried out by the controller
 * registered for that transition; listeners are told of each change.
 */
public interface IStateManager
{
    /**
     * A null key reads the default state.
     */
    public short getState(String key);

    /**
     * The controller runs only for requests from fromState to toState under this key.
     */
    public void registerStateController(IStateController controller, short fromState, short toState, String key);

    public void registerStateListener(IStateListener listener, String key);

    /**
     * Changes the state from currentState to newState.
     * @return false when the state was not currentState or the controller declined the change
     */
    public boolean requestStateChange(short currentState, short newState, String key)
        throws RecoverableStateChangeException, NonRecoverableStateChangeException;
}

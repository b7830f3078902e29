package com.bradetec.mf.common.runtime;

/**
 * Carries out one registered transition of a managed state.
 */
public interface IStateController
{
    /**
     * Performs the transition.
     * @return true when the state may change, false to stay in the current state
     * @throws RecoverableStateChangeException the transition failed and the state is unchanged
     * @throws NonRecoverableStateChangeException the transition failed for good
     */
    public boolean changeState() throws NonRecoverableStateChangeException, RecoverableStateChangeException;
}

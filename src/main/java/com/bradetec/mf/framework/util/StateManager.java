package com.bradetec.mf.framework.util;

import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * States of a framework object (the fault tolerance role of a container or directory service),
 * per key (null is the object itself). A change from one state to another runs the controller
 * registered for that transition and is announced to the listeners; threads waiting on the
 * manager are woken when a state changes.
 */
public class StateManager implements IStateManager
{
    private final short[] m_stateValues;
    private final short m_initialState;
    private final HashMap m_states = new HashMap();
    private final HashMap m_controllers = new HashMap();
    private final HashMap m_listeners = new HashMap();

    /**
     * @param stateValues the states a key may take
     * @param initialState the state of every key at first
     */
    public StateManager(short[] stateValues, short initialState)
    {
        m_stateValues = stateValues;
        m_initialState = initialState;
        checkState(initialState);
    }

    private void checkState(short state)
    {
        for (int i = 0; i < m_stateValues.length; i++)
            if (m_stateValues[i] == state)
                return;
        throw new IllegalArgumentException("Unknown state " + state);
    }

    public synchronized short getState(String key)
    {
        Short state = (Short)m_states.get(key);
        return state == null ? m_initialState : state.shortValue();
    }

    public synchronized void registerStateController(IStateController controller, short fromState, short toState, String key)
    {
        checkState(fromState);
        checkState(toState);
        m_controllers.put(key + ":" + fromState + ":" + toState, controller);
    }

    public synchronized void registerStateListener(IStateListener listener, String key)
    {
        ArrayList listeners = (ArrayList)m_listeners.get(key);
        if (listeners == null)
            m_listeners.put(key, listeners = new ArrayList());
        listeners.add(listener);
    }

    /**
     * Changes the state when it is still currentState and the transition's controller (if any)
     * agrees.
     * @return false when the state was not currentState or the controller refused
     */
    public synchronized boolean requestStateChange(short currentState, short newState, String key)
        throws RecoverableStateChangeException, NonRecoverableStateChangeException
    {
        checkState(newState);
        if (getState(key) != currentState)
            return false;
        ArrayList list = (ArrayList)m_listeners.get(key);
        IStateListener[] listeners = list == null ? new IStateListener[0] : (IStateListener[])list.toArray(new IStateListener[list.size()]);
        for (int i = 0; i < listeners.length; i++)
            listeners[i].stateChanging(currentState, newState);
        IStateController controller = (IStateController)m_controllers.get(key + ":" + currentState + ":" + newState);
        boolean changed = false;
        try
        {
            changed = controller == null || controller.changeState();
        }
        finally
        {
            if (!changed)
                for (int i = 0; i < listeners.length; i++)
                    listeners[i].stateChangeFailed(currentState, newState);
        }
        if (!changed)
            return false;
        m_states.put(key, new Short(newState));
        notifyAll();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].stateChanged(currentState, newState);
        return true;
    }
}

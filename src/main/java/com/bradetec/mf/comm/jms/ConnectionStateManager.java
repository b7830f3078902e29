package com.bradetec.mf.comm.jms;

import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the connection state of a durable connector under a key (the connector uses
 * "ConnectorClient"). A state starts at 0. A change happens only from the expected current state;
 * the controller registered for the transition, if any, carries it out, and the listeners of the
 * key are told before and after.
 */
public class ConnectionStateManager implements IStateManager
{
    /**
     * Values are Short states by key; a key never set reads as 0.
     */
    private final HashMap m_states = new HashMap();
    private final HashMap m_controllers = new HashMap();
    private final HashMap m_listeners = new HashMap();

    public synchronized short getState(String key)
    {
        Short state = (Short) m_states.get(key);
        return state == null ? 0 : state.shortValue();
    }

    public synchronized void registerStateController(IStateController controller, short fromState, short toState, String key)
    {
        // Keyed by key and transition, e.g. "ConnectorClient:0->1"; registering the same
        // transition again replaces the earlier controller.
        m_controllers.put(transition(key, fromState, toState), controller);
    }

    public synchronized void registerStateListener(IStateListener listener, String key)
    {
        ArrayList listeners = (ArrayList) m_listeners.get(key);
        if (listeners == null)
        {
            listeners = new ArrayList();
            m_listeners.put(key, listeners);
        }
        listeners.add(listener);
    }

    public synchronized boolean requestStateChange(short currentState, short newState, String key)
        throws RecoverableStateChangeException, NonRecoverableStateChangeException
    {
        // Acts as compare-and-set: a caller with a stale current state gets false, and no listener
        // is told.
        if (getState(key) != currentState)
        {
            return false;
        }
        // Listeners are copied so every callback of this change sees the same list.
        IStateListener[] listeners = getListeners(key);
        for (int i = 0; i < listeners.length; i++)
        {
            listeners[i].stateChanging(currentState, newState);
        }
        IStateController controller = (IStateController) m_controllers.get(transition(key, currentState, newState));
        boolean changed = false;
        try
        {
            // Without a controller the change always succeeds; if the controller throws, listeners
            // hear stateChangeFailed and the exception propagates.
            changed = controller == null || controller.changeState();
        }
        finally
        {
            if (!changed)
            {
                for (int i = 0; i < listeners.length; i++)
                {
                    listeners[i].stateChangeFailed(currentState, newState);
                }
            }
        }
        if (changed)
        {
            m_states.put(key, Short.valueOf(newState));
            for (int i = 0; i < listeners.length; i++)
            {
                listeners[i].stateChanged(currentState, newState);
            }
            // Wakes threads waiting on this manager for a state to be reached.
            notifyAll();
        }
        return changed;
    }

    private IStateListener[] getListeners(String key)
    {
        ArrayList listeners = (ArrayList) m_listeners.get(key);
        return listeners == null ? new IStateListener[0]
                                 : (IStateListener[]) listeners.toArray(new IStateListener[listeners.size()]);
    }

    private static String transition(String key, short fromState, short toState)
    {
        return key + ':' + fromState + "->" + toState;
    }
}

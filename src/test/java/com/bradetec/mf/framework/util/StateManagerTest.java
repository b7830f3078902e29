package com.bradetec.mf.framework.util;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.runtime.IStateListener;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class StateManagerTest
{
    @Test
    void transitionsFollowControllersAndCurrentState()
        throws Exception
    {
        // Only states 0, 1 and 2 are allowed. The starting state is 0.
        StateManager states = new StateManager(new short[] { 0, 1, 2 }, (short)0);
        ArrayList<String> events = new ArrayList<>();
        states.registerStateListener(new IStateListener() {
            public void stateChanging(short from, short to) { events.add("changing " + from + to); }
            public void stateChanged(short from, short to) { events.add("changed " + from + to); }
            public void stateChangeFailed(short from, short to) { events.add("failed " + from + to); }
        }, null);
        // This controller refuses every change from 0 to 2.
        states.registerStateController(() -> false, (short)0, (short)2, null);

        assertFalse(states.requestStateChange((short)1, (short)2, null));   // not the current state
        assertFalse(states.requestStateChange((short)0, (short)2, null));   // refused by its controller
        assertTrue(states.requestStateChange((short)0, (short)1, null));
        assertEquals(1, states.getState(null));
        // Another id keeps the starting state 0. Only the change asked for under null moved.
        assertEquals(0, states.getState("other"));
        // A request from a state that is not current fires nothing. A refused one fires "changing"
        // then "failed".
        assertEquals(java.util.List.of("changing 02", "failed 02", "changing 01", "changed 01"), events);
        // 5 is not among the allowed states.
        assertThrows(IllegalArgumentException.class, () -> states.requestStateChange((short)1, (short)5, null));
    }
}

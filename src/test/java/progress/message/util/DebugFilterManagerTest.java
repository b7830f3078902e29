package progress.message.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * Remote debug filters: a debug object (as the broker's agent threads are) that has debugging on
 * writes its statements only when its user, connection id and admin flag pass the filters set for
 * its class.
 */
class DebugFilterManagerTest
{
    static final String CLASS = "FilterTestAgent";

    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A debug object of one connection, as AgentListener fills its filter data. */
    static class Agent extends DebugObject
    {
        Agent(String user, String connId, boolean admin)
        {
            super(CLASS + ":" + connId);
            getFilterData().add(FilterTypeEnumeration.USERID, user);
            getFilterData().add(FilterTypeEnumeration.CONNID, connId);
            getFilterData().add(FilterTypeEnumeration.ADMINCLIENT, admin);
        }

        void log(String s)
        {
            logDebug(0x80, s);
        }
    }

    @AfterEach
    void reset()
    {
        SessionConfig.setLog(null);
        DebugState.parse(null);
    }

    boolean logged(Agent a, String text)
    {
        a.log(text);
        return out.toString().contains(text);
    }

    @Test
    void onlyTheConfiguredUsersAndConnectionsAreTraced()
    {
        DebugState.parse(CLASS + "=0x80");
        SessionConfig.setLog(new PrintStream(out, true));
        DebugFilterManager fm = DebugFilterManager.getInstance();
        fm.parseFilterValue(CLASS, "[userid=alice|bob,connid=app,color=red,nonsense]");

        assertTrue(logged(new Agent("alice", "app-1", false), "alice on app-1"));
        assertTrue(logged(new Agent("bob", "app-2", false), "bob on app-2"));
        assertFalse(logged(new Agent("carol", "app-3", false), "carol on app-3"));
        assertFalse(logged(new Agent("alice", "tool-1", false), "alice on tool-1"));
        // the default filter adminclient=false keeps administrative connections out
        assertFalse(logged(new Agent("alice", "app-4", true), "admin alice"));

        // new filters replace the old ones; a true adminclient filter lets every connection through
        fm.parseFilterValue(CLASS, "[adminclient=true]");
        assertTrue(logged(new Agent("carol", "app-5", true), "admin carol"));
        assertTrue(logged(new Agent("carol", "app-6", false), "carol again"));
        assertTrue(out.toString().contains("Invalid filter name: color"), out.toString());
        assertTrue(out.toString().contains("Improperly formatted filter nonsense: missing ="), out.toString());
    }

    @Test
    void anObjectSeenBeforeTheFiltersChangedIsCheckedAgainstTheNewFilters()
    {
        DebugState.parse(CLASS + "=0x80");
        SessionConfig.setLog(new PrintStream(out, true));
        DebugFilterManager fm = DebugFilterManager.getInstance();
        fm.parseFilterValue(CLASS, "[userid=alice]");
        Agent alice = new Agent("alice", "app-1", false);
        assertTrue(logged(alice, "alice first"));

        fm.parseFilterValue(CLASS, "[userid=bob]");
        assertTrue(logged(new Agent("bob", "app-2", false), "bob"));
        assertFalse(logged(alice, "alice after the change"));
    }
}

package progress.message.ft;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;

/**
 * The rules by which the two brokers of a fault-tolerant pair decide, when the replication
 * connection is made, which one is active: from whether each is active now, the state each saved
 * last (its recovered state) and the configured roles. Checked without changing any state
 * (resolveBrokerRole(true)).
 */
class FailoverRoleResolutionTest
{
    private ReplicationManager rm;
    private FailoverStateSolicitator solicitator;
    private boolean primary;
    private int preferredActive;

    @BeforeEach
    void setUp() throws Exception
    {
        // Config fields are static and shared by every test in the JVM, so they are saved here and
        // put back after each test to keep one test's roles from reaching the next.
        primary = Config.PRIMARY;
        preferredActive = Config.FT_PREFERRED_ACTIVE;
        rm = mock(ReplicationManager.class);
        solicitator = new FailoverStateSolicitator(rm);
    }

    @AfterEach
    void restore()
    {
        Config.PRIMARY = primary;
        Config.FT_PREFERRED_ACTIVE = preferredActive;
    }

    /** Whether the local broker takes the active role, given both brokers' current and last states. */
    private boolean localActive(boolean localActiveNow, int localLast, boolean peerActiveNow, int peerLast,
        boolean clientsOnPeer)
    {
        // The local broker's last saved state comes from the replication manager, so stubbing it
        // is enough. Each call overwrites both sides, so one solicitator serves several checks in
        // a test.
        when(rm.getRecoveredState()).thenReturn(localLast);
        solicitator.setLocalBrokerRole(localActiveNow);
        solicitator.setRemoteBrokerState(peerActiveNow, peerLast, clientsOnPeer);
        return solicitator.resolveBrokerRole(true);
    }

    @Test
    void aNewPairMakesThePreferredBrokerActive()
    {
        Config.FT_PREFERRED_ACTIVE = Config.FT_PRIMARY;
        Config.PRIMARY = true;
        assertTrue(localActive(false, BrokerStatus.UNKNOWN, false, BrokerStatus.UNKNOWN, false));
        Config.PRIMARY = false;
        assertFalse(localActive(false, BrokerStatus.UNKNOWN, false, BrokerStatus.UNKNOWN, false));

        Config.FT_PREFERRED_ACTIVE = Config.FT_BACKUP;
        // PRIMARY is still false, so with the backup preferred this local broker is the one made
        // active.
        assertTrue(localActive(false, BrokerStatus.UNKNOWN, false, BrokerStatus.UNKNOWN, false));
    }

    @Test
    void theBrokerThatWasActiveLastStaysActive()
    {
        Config.PRIMARY = false; // the roles no longer matter
        Config.FT_PREFERRED_ACTIVE = Config.FT_PRIMARY;
        // a backup that failed over and ran alone is active against a primary that comes back
        assertTrue(localActive(false, BrokerStatus.STANDALONE, false, BrokerStatus.STANDBY, false));
        // and the primary that comes back, last a standby or never started, becomes the standby
        assertFalse(localActive(false, BrokerStatus.STANDBY, false, BrokerStatus.STANDALONE, false));
        assertTrue(localActive(false, BrokerStatus.ACTIVE, false, BrokerStatus.STANDBY, false));
        assertFalse(localActive(false, BrokerStatus.STANDBY, false, BrokerStatus.ACTIVE, false));
        // ACTIVE_SYNC counts as having been active last, even against a peer whose state is
        // unknown.
        assertTrue(localActive(false, BrokerStatus.ACTIVE_SYNC, false, BrokerStatus.UNKNOWN, false));
    }

    @Test
    void aPeerThatIsActiveNowKeepsItsRoleAndTwoActivesAreRefused()
    {
        // the peer runs: the local broker becomes its standby
        assertFalse(localActive(false, BrokerStatus.UNKNOWN, true, BrokerStatus.ACTIVE, false));
        // both ran alone since they parted: neither may take over
        assertFalse(localActive(false, BrokerStatus.STANDALONE, false, BrokerStatus.STANDALONE, false));
        // both active now and clients already failed over to the peer: the local one gives way
        assertFalse(localActive(true, BrokerStatus.ACTIVE, true, BrokerStatus.ACTIVE, true));
        // the local broker is active and the peer is not: it stays active
        assertTrue(localActive(true, BrokerStatus.ACTIVE, false, BrokerStatus.UNKNOWN, false));
    }
}

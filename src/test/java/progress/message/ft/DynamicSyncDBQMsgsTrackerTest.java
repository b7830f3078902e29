package progress.message.ft;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import progress.message.broker.AgentRegistrar;

/**
 * The catch-up of the queue messages from the active broker to the standby (dynamic sync): the
 * tracking ranges of both sides are sorted and then reconciled.
 */
class DynamicSyncDBQMsgsTrackerTest
{
    /** An active without queue messages has nothing to send; reconcile ends at once. */
    @Test
    void reconcileEndsWhenTheActiveHoldsNoMessages()
    {
        DynamicSyncDBQMsgsTracker tracker;
        // The constructor reaches AgentRegistrar's statics. They are mocked only while the tracker
        // is being built.
        try (MockedStatic<AgentRegistrar> reg = mockStatic(AgentRegistrar.class, RETURNS_MOCKS)) {
            tracker = new DynamicSyncDBQMsgsTracker(null);
        }
        // Active trackings of -1, -1 stand for an active broker without queue messages.
        tracker.setActiveTrackings(-1, -1);
        tracker.setStandbyTrackings(20, 10);
        tracker.sort();
        // Preemptive, so a reconcile that never returns fails after 10 seconds instead of hanging
        // the build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertTrue(tracker.reconcile()));
    }
}

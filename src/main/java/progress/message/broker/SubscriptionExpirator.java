package progress.message.broker;

import progress.message.client.EUserAlreadyConnected;
import progress.message.zclient.DebugThread;
import progress.message.zclient.SessionConfig;

/**
 * Removes persistent subscriptions whose expiration time (TTE) has passed, taking them from the
 * registrar's expiration queue soonest first: once when the broker starts (expireNow, which also
 * starts the thread) and then every poll interval. A subscription of a connected client is left
 * alone.
 */
public class SubscriptionExpirator extends DebugThread
{
    private final AgentRegistrar m_reg;
    private final ExpirationQueue m_queue;
    private final long m_pollInterval;

    public SubscriptionExpirator(AgentRegistrar reg, ExpirationQueue queue, long pollInterval)
    {
        super("SubscriptionExpirator");
        m_reg = reg;
        m_queue = queue;
        // A zero or negative interval falls back to 60000 ms (one minute).
        m_pollInterval = pollInterval > 0 ? pollInterval : 60000;
        // Daemon, so this thread alone does not keep the broker's JVM running.
        setDaemon(true);
    }

    /** Expires what is due now, on the calling thread, then starts the polling thread. */
    public void expireNow()
    {
        try
        {
            expireDue();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        startIfNotStartedOrShutdown();
    }

    public void threadMain() throws Exception
    {
        while (!isShuttingDown())
        {
            try
            {
                // It sleeps first, because expireNow already made the startup pass.
                Thread.sleep(m_pollInterval);
                expireDue();
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    private void expireDue() throws InterruptedException
    {
        // Taken once per pass: subscriptions that fall due during the pass wait for the next poll,
        // which keeps the loop finite.
        long now = System.currentTimeMillis();
        while (true)
        {
            BrokerSubscription bs;
            // The queue is locked only to look at and take the soonest entry; the unsubscribe runs
            // outside the lock. A negative soonest time means the queue is empty.
            synchronized (m_queue)
            {
                long soonest = m_queue.getSoonestTime();
                if (soonest < 0 || soonest > now)
                    return;
                bs = (BrokerSubscription)m_queue.extractSoonest();
            }
            if (bs == null)
                return;
            if (DEBUG)
                debug("expiring " + bs.getSubject() + " of client " + bs.getClientId());
            try
            {
                m_reg.unsubscribe(new UnsubscribeEvt(null, bs.getClientId(), bs.getSubject()), true);
            }
            catch (EUserAlreadyConnected e)
            {
                // the client is connected: its subscription stays
            }
            catch (EClientNotRegistered e)
            {
                // the client is gone already
            }
            catch (EOldVirtualClockException e)
            {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
    }
}

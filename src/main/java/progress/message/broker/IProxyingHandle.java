package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.zclient.Label;

/**
 * A client context that is proxied on other brokers, with its in-doubt proxy messages.
 */
public interface IProxyingHandle
{
    public void addInDoubtProxyMessages(IClientContext proxy, IndexedList messages);
    public void addLiveInboundProxy(long clientID);
    public void addStartedInboundProxy(long clientID);
    public void addSubscribeEvt(SubscribeEvt se);
    public int forward(IMgram m, Label opts, PublishLimiter pubLimiter);
    /**
     * A restored message that is already present surfaces as EDuplicateKey; the call may block and
     * be interrupted.
     */
    public boolean forwardRestored(IMgram msg) throws EDuplicateKey, InterruptedException;
    /**
     * freezeProxy is undone by unfreezeProxy, and lockProxy by unlockProxy; each pair is called
     * together.
     */
    public void freezeProxy();
    public void lockProxy();
    public void notifyProxyDoubtResolved(IClientContext proxy);
    public void notifyProxyInDoubt(IClientContext proxy);
    public void postDisconnect(boolean proxyDisconnect, IClientContext proxy);
    /**
     * Pairs with postDisconnect, which takes the same proxyDisconnect flag and a proxy context.
     */
    public IClientContext preDisconnect(boolean proxyDisconnect);
    public boolean redirectToProxy();
    public void removeLiveInboundProxy(long clientID);
    public void removeStartedInboundProxy(long clientID);
    public void removeSubscribeEvt(SubscribeEvt se);
    public void saveUnsentProxyMessages();
    public void unfreezeProxy();
    public void unlockProxy();
    /**
     * Blocks until the proxy acknowledgements are in, and can be interrupted.
     */
    public void waitForProxyAcks() throws InterruptedException;
    public void removeInDoubtProxyMessage(long tracking);
    public void notifyProxyRestoreComplete(IClientContext proxy);
    public void onInboundProxyDisconnect(IClientContext inboundProxy);
    public void addDisconnectingProxy(IClientContext proxy);
    public void removeDisconnectingProxy(IClientContext proxy);
}

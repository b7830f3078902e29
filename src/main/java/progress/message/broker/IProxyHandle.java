package progress.message.broker;

import progress.message.client.ENotConnected;
import progress.message.zclient.FastVector;

/**
 * A proxy client context for a durable subscriber that is active on another broker.
 */
public interface IProxyHandle
{
    /**
     * Pairs with proxyingDisconnectComplete, which takes the same proxying handle once the
     * disconnect is done.
     */
    public boolean prepareProxyingDisconnect( IProxyingHandle proxying );
    public void proxyDoubtResolved( boolean replicated );
    /**
     * May block and be interrupted, and can throw ENotConnected.
     */
    public void proxyRegister( IClientContext proxying ) throws ENotConnected, InterruptedException;
    public void proxyUnregister( IClientContext proxying );
    public void proxyingDisconnectComplete( IProxyingHandle proxying );
    public void registerDisconnectNotication( IProxyingHandle proxying );
    public void registerInDoubt( IClientContext proxying );
    /**
     * Recipient lists are looked up by tracking number; setProxyRecips stores what this returns.
     */
    public FastVector getProxyRecips( long guarTracking );
    public void setProxyRecips( long guarTracking, FastVector recips );
    public void unregisterDisconnectNotication( IProxyingHandle proxying );
    public void unregisterInDoubt( IClientContext proxying );
}

package com.bradetec.mq.provision.spi;

/**
 * The provisioning check a site plugs into the broker (the class named by the broker's
 * provision SPI class name setting, with a public no-argument constructor). The broker calls
 * initialize once, then checkProvisioning at every provision interval on its own thread, and
 * close when the check stops or the class name changes.
 */
public interface ProvisionControl
{
    /**
     * This is called once, before the first checkProvisioning.
     */
    public void initialize();

    /**
     * @return true while the broker is provisioned; false marks it deprovisioned (what
     *         ProvisionMonitor.isProvisioning reports) until a later check returns true
     */
    public boolean checkProvisioning();

    /**
     * This is the last call on this instance; a changed class name leads to a new instance.
     */
    public void close();
}

package com.bradetec.sonicmq.util.action;

/**
 * The work an {@link Event} carries out once all its {@link PreCondition}s have fired.
 */
public interface Action
{
    /**
     * Called on the firing thread just before the action is run or queued.
     */
    public void prepareToFire();

    /**
     * Carries out the action.
     */
    public void exec();

    /**
     * @return the memory, in bytes, the action holds while it waits in an {@link ActionProcessor}
     */
    public int memsize();
}

package com.bradetec.sonicmq.util.action;

/**
 * A condition an {@link Event} waits on; the holder reports its completion with
 * {@link Event#firePreCondition(PreCondition)}. Conditions are matched by {@code equals}.
 */
public interface PreCondition
{
}

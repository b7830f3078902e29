package com.bradetec.sonicmq.util.action;

import progress.message.util.EAssertFailure;

/**
 * The {@code Event} class triggers an associated {@link Action}'s processing via notification from {@link PreCondition} objects.
 *
 * The {@code Event} class implements a generic {@link Action} processor. The {@code Event} contains an {@link Action} and a zero or
 * more {@link PreCondition} objects in order to perform processing.
 * {@link Event} is a dependent object of {@link ActionProcessor}. {@link Event}
 * is added to the {@link ActionProcessor} but will not permit
 * the associated {@link Event#m_action} '{@link Action#exec} method to be called
 * until all of its associated {@link PreCondition}s have been completed.
 *
 */

public final class Event {
    /**
     * Used by the single-argument constructor: at most four preconditions.
     */
    static final int DEFAULT_MAX_PRECONDITIONS = 4;

    /**
     * @param action the {@link Action} executed by the {@link Event}
     * @param maxPreConditions the maximum number of associated {@link PreCondition} objects which trigger the {@link Event}
     */
    public Event(Action action, int maxPreConditions) {
        m_action =  action;
        // With maxPreConditions of zero or less no array is created, so every addPreCondition call
        // throws.
        if (maxPreConditions > 0) {
            m_conditions = new PreCondition[maxPreConditions];
        }
    }

    /**
     * @param action the {@link Action} executed by the {@link Event}
     */
    public Event(Action action) {
        this(action, DEFAULT_MAX_PRECONDITIONS);
    }

    /**
     * @param condition add a {@link PreCondition} object to the {@link Event}.
     */
    public synchronized void addPreCondition(PreCondition condition) {
        // Conditions are stored from index 0 in the order they are added. Adding is refused once
        // the event has been given a processor.
        if (m_conditions != null && m_pending < m_conditions.length) {
            if (m_processor != null)
                throw new EAssertFailure("Can't add precondition to event already in action processor queue");
            else {
                m_conditions[m_pending] = condition;
                m_pending++;
            }
        } else {
            // Thrown both when the capacity is used up and when no array was created.
            throw new ArrayIndexOutOfBoundsException("Number of preconditions exceeded");
        }
    }

/**
     * Reports completion of the specified {@link PreCondition}.
     * <p>
     * When the last pending {@link PreCondition} completes and the {@link Event}
     * has been added to an {@link ActionProcessor}, the {@link Action} is either
     * executed on the calling thread (after the {@link Event} is removed from the
     * {@link ActionProcessor}'s pending set) or enabled on the {@link ActionProcessor}.
     * </p>
     * @param condition is the {@link PreCondition} which has completed.
     * @param syncAction if true indicates that when the last {@link PreCondition}
     * has completed that the {@code exec()} method should be performed on the same
     * thread as when the {@link PreCondition} completes. This allows the specified
     * {@link PreCondition} to provide a simultaneously created resource(s) to
     * the {@code Action}
     * @return true if the specified {@link PreCondition} was the last pending one,
     * false if it was not found or other {@link PreCondition} objects are still pending
     */
    public synchronized boolean firePreCondition(PreCondition condition, boolean syncAction) {
        int size = m_conditions.length;
        int i;

        // Only the first matching slot is cleared, so a condition added twice must fire twice
        // before the count reaches zero.
        for (i = 0; i < size; i++) {
            if (m_conditions[i] != null && m_conditions[i].equals(condition)) {
                m_conditions[i] = null;
                m_pending--;
                break;
            }
        }
        // The loop found no match, so nothing changed. The condition was unknown or had already
        // fired.
        if (i == size) {
            return false;
        } else {
            boolean ret = false;
            if (m_pending == 0) {
                ret = true;
                if (m_processor != null) {
                    if (syncAction) {
                        // Removing the event from the processor before running the action keeps
                        // the processor from running it as well. A false return means it was
                        // already enabled there.
                        if (!m_processor.removeEvent(this)) {
                            throw new EAssertFailure("Event already enabled");
                        }
                        m_action.prepareToFire();
                        m_action.exec();
                    } else {
                        // prepareToFire always runs before the action is handed to the processor.
                        m_action.prepareToFire();

                        /* check for enableing the event */
                        m_processor.enable(this);
                    }
                } else {
                    // Without a processor only the synchronous path can run the action, and
                    // prepareToFire is not called on it.
                    if (syncAction)
                        m_action.exec();
                    else
                        throw new EAssertFailure("Event not added to action processor queue");
                }
            }
            return ret;
        }

    }
/**
     * Reports completion of the specified {@link PreCondition}; when it is the last pending one,
     * the {@link Event} is enabled on its {@link ActionProcessor}.
     *
     * @param condition is the {@link PreCondition} which has completed.
     * @return true if the specified {@link PreCondition} was the last pending one
     * @exception InterruptedException
     */
    public boolean firePreCondition(PreCondition condition) throws InterruptedException {
        return firePreCondition(condition, false);
    }

    @Override
    public String toString() {
        return " action event of " + m_action;
    }

    boolean isEnabled() {
        // An event with no preconditions added counts as enabled.
        return (m_pending == 0);
    }
    Action getAction() {
        return m_action;
    }
    void setActionProcessor(ActionProcessor pr) {
        m_processor = pr;
    }
    public int memsize() {
        return m_action.memsize();
    }


    /**
     * Guarded by the event's monitor in the synchronized methods. m_pending equals the number of
     * non-null slots.
     */
    PreCondition[] m_conditions = null;
    Action m_action = null;
    ActionProcessor m_processor = null;
    int m_pending;
}

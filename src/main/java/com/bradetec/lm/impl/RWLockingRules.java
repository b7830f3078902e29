package com.bradetec.lm.impl;

/**
 * LockingRules methods.
 *
 * IMPORTANT NOTE: the lock modes defined here are used as an index into an array. The value of these constants
 * is important to preserve for correct lock behavior.
 *
 */
class RWLockingRules implements ILockingRules
{
	/**
	 * These values index the tables below, so renumbering them, or adding a mode without growing
	 * every table, breaks all lookups.
	 */
	static final int LOCK_MODE_NONE = 0;
	static final int LOCK_MODE_S = 1;
    static final int LOCK_MODE_X = 2;

    /**
     * Returns true if mode1 is compatible with mode2.
     */
    public boolean isLockCompatible( int mode1, int mode2){
        // The table is symmetric, so the order of the two modes does not matter; only NONE is
        // compatible with X.
        return LOCK_COMPAT[mode1][mode2];
    }


    /**
     * Get the maximum lock mode between two locks.
     */
    public int getMaxLockMode( int mode1, int mode2)
    {
        return MAX_LOCK_MODE[mode1][mode2];
    }


	/**
	 * Attempts to update the current lock mode with a new lock mode.
	 * This can occur when a lock is granted or when the lock manager downgrades a lock
	 */
    public int getConvertedLockMode(int currentMode, int newMode) {
        return CONVERTED_LOCK_MODE[currentMode][newMode];
    }


	/**
	 * Get the mode after a downgrade is performed.
	 */
    public int getDowngradedMode(int mode) {
        return DOWNGRADED_MODE[mode];
    }

	/**
	 * Determines if a certain lock mode is a permit.
	 */
	public boolean isPermit(int mode)
	{
		// we support no permits in this implementation.
		return false;
	}


	/**
	 * Map a public lock mode to an internal one; public modes may differ from internal modes
     * to support customized locking rules. Throw an exception if the public lock mode is invalid.
	 */
	public int getInternalLockMode(int publicMode) throws IllegalArgumentException
    {
        int mode = 0;
        // Public modes 1 and 2 match the internal values, but callers must still map through here;
        // any other value, including 0, is rejected.
        if(publicMode == 1)
            mode = LOCK_MODE_S;
        else if(publicMode == 2)
            mode = LOCK_MODE_X;
        else
            throw new IllegalArgumentException("Lock.getInternalLockMode(): Invalid lock mode " +
                publicMode);
		return mode;
	}


    /**
	 * Map an internal lock mode to a public mode; public modes may differ from internal modes
	 * to support customized locking rules.
	 */
	public int getPublicLockMode(int internalMode) throws IllegalArgumentException
    {
        int mode = 0;
        // Internal NONE maps to public 0 rather than throwing, so getLockMode can report a
        // requestor without a lock.
        if(internalMode == LOCK_MODE_S)
            mode = 1;
        else if(internalMode == LOCK_MODE_X)
            mode = 2;
		else if(internalMode != LOCK_MODE_NONE)
			throw new IllegalArgumentException("Lock.getPublicLockMode(): Invalid lock mode " +
				internalMode);
		return mode;
	}


    /**
     * Define the possibility of granting a lock depending on which granted
     * modes have already been granted.
     * value in first dimension is class variable LOCK_MODE_NONE, LOCK_MODE_S, LOCK_MODE_X
     * second dimension is the requested lock mode.
     */
    private static boolean [][] LOCK_COMPAT =
        {
        //               LOCK_MODE_NONE LOCK_MODE_S   LOCK_MODE_X
        /* NONE */        { true,          true,         true      },
        /* S    */        { true,          true,         false     },
        /* X    */        { true,          false,        false     }
        };


    /**
     * Define the result lock mode when more than one lock is requested for the
     * same object and the same requestor.
     * Values are LOCK_MODE_NONE, LOCK_MODE_S, LOCK_MODE_X.
     */
    private static int [][] MAX_LOCK_MODE =
        {
        //               LOCK_MODE_NONE LOCK_MODE_S   LOCK_MODE_X
        /* NONE */        { 0,          1,        2        },
        /* S    */        { 1,          1,        2        },
        /* X    */        { 2,          2,        2,       }
    };


    /**
     * Define the result lock mode when the current lock mode is converted to a new mode.
     * Values are LOCK_MODE_NONE, LOCK_MODE_S, LOCK_MODE_X.
     */
    private static int [][] CONVERTED_LOCK_MODE =
        {
        //               LOCK_MODE_NONE LOCK_MODE_S   LOCK_MODE_X
        /* NONE */        { 0,          1,        2         },
        /* S    */        { 1,          1,        2         },
        /* X    */        { 2,          2,        2         },
    };


    /**
     * Define the next lock mode when a lock is downgraded; every mode is downgraded to LOCK_MODE_NONE.
     */
    private static int [] DOWNGRADED_MODE =
        {
            /* NONE */        0,
            /* S    */        0,
	        /* X    */        0,
        };
}

package com.bradetec.lm.impl;

/**
 * Lock modes are small ints used directly as row and column indexes into the tables below, so
 * every mode value must stay in the range 0..3.
 */
class CRWLockingRules implements ILockingRules 
{   
    final static int  LOCK_MODE_NONE = 0;
    final static int  LOCK_MODE_S    = 1;   
    final static int  LOCK_MODE_X    = 2;
    final static int  LOCK_MODE_PERMIT = 3;   
    
    /**
     * Row is the held mode and column the requested mode. Permit is compatible with shared and
     * with another permit, but nothing is compatible with an already held exclusive lock.
     */
    static private boolean LOCK_COMPAT[][] =
    {   
    //   If held lock is                    ..and request mode is 
    //                                       NONE     S       X       Permit
        /* LOCK_MODE_NONE   { NONE       } */ {true,   true,   true,   true},       // there is no held lock
        /* LOCK_MODE_S        S          } */ {true,   true,   false,  true},      // held lock is shared
        /* LOCK_MODE_X        X          } */ {true,   false,  false,  false},      // held lock is exclusive
        /* LOCK_MODE_PERMIT   PERMIT     } */ {true,   true,   false,  true}       // held lock is permit 
    }; 
    
   
    /**
     * Gives the stronger of held and requested mode; for example held S plus requested Permit
     * stays S, and anything combined with X gives X.
     */
    static private int MAX_LOCK_MODE[][] =
    {
    //   If held lock is                    ..and request mode is 
    //                                       NONE         S          X          Permit
        /* LOCK_MODE_NONE   { NONE       } */ {LOCK_MODE_NONE, LOCK_MODE_S, LOCK_MODE_X, LOCK_MODE_PERMIT},
        /* LOCK_MODE_S        S          } */ {LOCK_MODE_S,    LOCK_MODE_S, LOCK_MODE_X, LOCK_MODE_S},
        /* LOCK_MODE_X        X          } */ {LOCK_MODE_X,    LOCK_MODE_X, LOCK_MODE_X, LOCK_MODE_X},
        /* LOCK_MODE_PERMIT   PERMIT     } */ {LOCK_MODE_PERMIT,LOCK_MODE_S, LOCK_MODE_X, LOCK_MODE_PERMIT}
    };   
    
    /**
     * Currently holds the same values as MAX_LOCK_MODE, so a conversion always lands on the
     * stronger of the two modes.
     */
    static private int CONVERTED_LOCK_MODE[][] =
    {
    //   If held lock is                    ..and request mode is 
    //                                       NONE         S          X          Permit
        /* LOCK_MODE_NONE   { NONE       } */ {LOCK_MODE_NONE, LOCK_MODE_S, LOCK_MODE_X, LOCK_MODE_PERMIT},
        /* LOCK_MODE_S        S          } */ {LOCK_MODE_S,    LOCK_MODE_S, LOCK_MODE_X, LOCK_MODE_S},
        /* LOCK_MODE_X        X          } */ {LOCK_MODE_X,    LOCK_MODE_X, LOCK_MODE_X, LOCK_MODE_X},
        /* LOCK_MODE_PERMIT   PERMIT     } */ {LOCK_MODE_PERMIT,LOCK_MODE_S, LOCK_MODE_X, LOCK_MODE_PERMIT}
    };    
    
    /**
     * Indexed by held mode: S and X both drop to Permit, and NONE stays NONE.
     */
    static private int DOWNGRADED_MODE[] = 
    {
     // lock mode to downgrade to..
     /* NONE   } */  LOCK_MODE_NONE,
     /* S      } */  LOCK_MODE_PERMIT,
     /* X      } */  LOCK_MODE_PERMIT,
     /* Permit } */  LOCK_MODE_PERMIT         
    };
    
    public CRWLockingRules() 
    {
    	super();
    }
    
    /**
     * Both arguments index LOCK_COMPAT directly, so a value outside 0..3 throws
     * ArrayIndexOutOfBoundsException rather than IllegalArgumentException.
     */
    public boolean isLockCompatible(int heldMode, int requestMode) 
    {
        return LOCK_COMPAT[heldMode][requestMode];
    }
    
    public int getMaxLockMode(int heldMode, int requestMode) 
    {
        return MAX_LOCK_MODE[heldMode][requestMode];
    }
    
    public int getConvertedLockMode(int heldMode, int requestMode)
    {
      return CONVERTED_LOCK_MODE[heldMode][requestMode];
    }
    
    public boolean isPermit(int lockMode)
    {
     return lockMode == LOCK_MODE_PERMIT;   
    }
    
    public int getDowngradedMode(int heldMode)
    {
     return DOWNGRADED_MODE[heldMode];   
    }
    
    /**
     * NONE is rejected here because it is not a requestable mode; any value other than S, X or
     * Permit throws.
     */
    public int getInternalLockMode(int lockMode)
    throws IllegalArgumentException      
    {
     int internalMode = LOCK_MODE_NONE;
     
     if ( lockMode == LOCK_MODE_S )
     {
      internalMode = LOCK_MODE_S;   
     }
     else if ( lockMode == LOCK_MODE_X )
     {
      internalMode = LOCK_MODE_X;   
     }
     else  if ( lockMode == LOCK_MODE_PERMIT )
     {
      internalMode = LOCK_MODE_PERMIT;   
     }
     else
     {
      throw new IllegalArgumentException("Lock.getInternalLockMode(): Invalid lock mode " + lockMode) ;
     }
     return internalMode;   
    }
    
    /**
     * Unlike getInternalLockMode, this accepts NONE, since a held mode may legitimately be none.
     */
    public int getPublicLockMode(int lockMode)
    throws IllegalArgumentException      
    {
     int publicMode = LOCK_MODE_NONE;
     
     if ( lockMode == LOCK_MODE_S )
     {
      publicMode = LOCK_MODE_S;   
     }
     else if ( lockMode == LOCK_MODE_X )
     {
      publicMode = LOCK_MODE_X;   
     }
     else  if ( lockMode == LOCK_MODE_PERMIT )
     {
      publicMode = LOCK_MODE_PERMIT;   
     }
     else if ( lockMode == LOCK_MODE_NONE )
     {
      publicMode = LOCK_MODE_NONE;
     }
     else
     {
      throw new IllegalArgumentException("Lock.getPublicLockMode(): Invalid lock mode " + lockMode) ;  
     }
     return publicMode;   
    }    
}

package progress.message.zclient;

/**
*  Just a lightweight class to static + final int 
*  values used as bitwise flags for printing debug statements
*  These values can be OR'ed together.
*/
public class DebugMasks
{
     // debug flags for old bitwise guys...
     public static final int DIAG_MGRAM =                                      1;
     public static final int DIAG_STATS =                                      2;
     public static final int DIAG_IDLE_TIMEOUT =                               4;
     public static final int DIAG_PTP_FLOW_CTRL_OPS =                          8;
     public static final int DIAG_PTP_GLOBAL_ROUTING_OPS =                    16;

     public static final int DIAG_LEVEL0 =                                    32;
     public static final int DIAG_LEVEL1 =                                    64;
     public static final int DIAG_LEVEL2 =                                   128;

     public static final int DIAG_ACK =                                      256;
     public static final int DIAG_THREADS =                                  512;
     public static final int DIAG_CALLBACK =                                1024;
     public static final int DIAG_TXN =                                     2048;
     public static final int DIAG_RECOVERY =                                4096;
     public static final int DIAG_UNEXPECTED =                              8192;
     public static final int DIAG_MESSAGE_GROUP_PROTO =                    16384;

     // synonyms
     public static final int DIAG_MSG_HIST = DIAG_UNEXPECTED;

     public static final int DIAG_THREAD_NAMES =                           32768;

    /**
    * Makes the diagnostic levels cumulative: a higher level also
    * turns on the lower levels, and level 0 turns on DIAG_UNEXPECTED.
    */
    public static int adjustFlags(int value)
    {
      int result = value;

      // see if they set Level 2 ... throw in the Level 1 and 0 stuff...
      if ((result & DIAG_LEVEL2) > 0)
      {
           // set lower bits of this level
           result |= DIAG_LEVEL1;
      }

      // see if they set Level 1 ... throw in the Level 0 stuff...
      if ((result & DIAG_LEVEL1) > 0)
      {
           // set lower bits of this level
           result |= DIAG_LEVEL0;
      }

      // Checked last so that level 0 set by the earlier steps also turns on DIAG_UNEXPECTED.
      if ((result & DIAG_LEVEL0) > 0)
      {
         result |= DIAG_UNEXPECTED;
      }

      return result;
    }

}

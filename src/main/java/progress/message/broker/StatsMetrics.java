/*
 * Turns the comma-separated Config.METRICS_ENABLE list into a bit mask held in a static field, and
 * answers per-facility queries against that mask. A facility index from 0 to 7 selects its config
 * code, display name and mask from parallel arrays, and the mask at index i equals 1 shifted left
 * by i. The constructor sets the shared mask, so areStatsEnabled reports false for every facility
 * until an instance has been built.
 */
package progress.message.broker;

import java.util.StringTokenizer;

import progress.message.zclient.DebugObject;

/**
Determines for which statistics facilities metrics are collected.
**/

public final class StatsMetrics extends DebugObject {
  public static final int ENABLE_STATS_MISC            = 1;
  public static final int ENABLE_STATS_SYSTEM         = 2;
  public static final int ENABLE_STATS_LOG             = 4;
  public static final int ENABLE_STATS_DATABASE         = 8;
  public static final int ENABLE_STATS_PUBSUB         = 16;
  public static final int ENABLE_STATS_PTP             = 32;
  public static final int ENABLE_STATS_TRANSACTION     = 64;
  public static final int ENABLE_STATS_FLOW_CONTROL     = 128;
  /**
   * ALL is the OR of the eight facility bits: 1+2+4+...+128 = 255.
   */
  public static final int ENABLE_STATS_ALL             = 255;
  public static final int ENABLE_STATS_NONE             = 0;


  public static final int FACILITY_MISC             = 0;
  public static final int FACILITY_SYSTEM             = 1;
  public static final int FACILITY_LOG              = 2;
  public static final int FACILITY_DATABASE         = 3;
  public static final int FACILITY_PUBSUB         = 4;
  public static final int FACILITY_PTP             = 5;
  public static final int FACILITY_TRANSACTION         = 6;
  public static final int FACILITY_FLOW_CONTROL     = 7;

  public static final int NUM_FACILITIES = 8;

  /**
   * Index i here, in facilityMasks and in facilityDisplayNames must refer to the same facility,
   * and the parser compares these codes with upper-cased tokens.
   */
  public static final String[] facilityConfigCodes = {
      "MISC",
      "SYSTEM",
      "LOG",
      "DATABASE",
      "PUBSUB",
      "PTP",
      "TRANSACTION",
      "FLOW_CONTROL"
  };

  public static final int[] facilityMasks = {
      ENABLE_STATS_MISC,
      ENABLE_STATS_SYSTEM,
      ENABLE_STATS_LOG,
      ENABLE_STATS_DATABASE,
      ENABLE_STATS_PUBSUB,
      ENABLE_STATS_PTP,
      ENABLE_STATS_TRANSACTION,
      ENABLE_STATS_FLOW_CONTROL
  };

  public static final String[] facilityDisplayNames = {
      "MISC",
      "SYSTEM",
      "LOG",
      "DATABASE",
      "PUBSUB",
      "PTP",
      "TRANSACTION",
      "FLOW_CONTROL"
  };

  /**
  Defines the metric id for each facility.
  Each element in this array should correspond to an
  element in the array facilityConfigCodes (see above)
  **/
      public static int[] metricIds = {
          2,
          8,
          2,
          0,
	  5,
	  6,
	  2,
	  0
      };


      /**
       * Shared by all instances, so each new instance overwrites the mask set by the last one.
       */
      private static int statsEnable;

  StatsMetrics() {
    super("StatsMetrics");
    StringTokenizer tokenizer = new StringTokenizer(Config.METRICS_ENABLE,",");
    
    statsEnable = 0;
    while (tokenizer.hasMoreTokens()) {
      // Tokens are upper-cased but not trimmed, so "pubsub" matches while " PUBSUB" with a leading
      // space matches nothing and is ignored.
      String entry = tokenizer.nextToken().toUpperCase();
      // ALL or NONE stops parsing and replaces any bits set before it, so "PTP,NONE" gives 0 and
      // "ALL,PTP" gives 255.
      if (entry.equals("ALL")) {
	statsEnable = ENABLE_STATS_ALL;
        if (DEBUG) debug ("StatsMetrics: Enabling stats for " + entry);
	break;
      }
      if (entry.equals("NONE")) {
	statsEnable = ENABLE_STATS_NONE;
        if (DEBUG) debug ("StatsMetrics: Enabling stats for " + entry);
	break;
      }
	// An unknown code matches nothing and is skipped, and "LOG,PTP" gives 4 | 32 = 36.
	for (int i = 0; i < facilityConfigCodes.length; i++) {
	    if (facilityConfigCodes[i].equals(entry)) {
		statsEnable |= facilityMasks[i];
                if (DEBUG) debug ("StatsMetrics: Enabling stats for " + entry);
		break;
	    }
	}
    }
    if (DEBUG) debug("StatsEnable= " + statsEnable);
  }

  /** 
  Return true if stats are enabled for the specified metric
  facility id.
  **/
  public static boolean  areStatsEnabled(int facilityCode) {
      // facilityCode indexes facilityMasks directly, so it must be from 0 to 7; with mask 36, code
      // 5 gives 36 & 32 = 32, which is true.
      if ( (statsEnable & StatsMetrics.facilityMasks[facilityCode]) > 0 ) 
	  return true;
      else
	  return false;
  }


  public static String getFacilityName(int facility) {
    // An index at or beyond the eight names returns null instead of throwing.
    if (facility < StatsMetrics.facilityDisplayNames.length) {
      return StatsMetrics.facilityDisplayNames[facility];
    } else {
      return null;
    }
  } 

}

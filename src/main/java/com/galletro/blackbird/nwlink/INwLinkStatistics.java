/*
 * Per-link statistics type; it adds no members to the system statistics contract.
 */
package com.galletro.blackbird.nwlink;

import com.galletro.blackbird.sys.ISysStatistics;

public interface INwLinkStatistics extends ISysStatistics {
}

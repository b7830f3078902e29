/*
 * Strategy that picks, for a flow id, among the given connections and returns an int.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.io.IIOConnection;

public interface IIOMultiConnectionFlowBalancer
{
  int assignFlow(
    long flowId, IIOConnection[] connections, IOMultiConnection.Parameters parameters
  );
}

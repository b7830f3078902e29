/*
 * Picks, for a new flow, the index of the connection reporting the highest weight through its
 * ioctl "getprop" "weight" query. Connections that do not implement ISysIoctl, or whose query
 * fails or does not yield an Integer, are skipped.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.sys.ISysIoctl;

/**
 * Flow balancer that assigns a flow to the connection with the highest weight.
 */
public final class IOMultiConnectionWeightedFlowBalancer
    extends IOMultiObject
    implements
        IIOMultiConnectionFlowBalancer
{

    /**
     * Constructor.
     */
    private IOMultiConnectionWeightedFlowBalancer()
    {
    }

    /**
     * Creates a flow balancer.
     */
    public static IIOMultiConnectionFlowBalancer create()
    {
        return new IOMultiConnectionWeightedFlowBalancer();
    }

    /**
     * @see com.galletro.blackbird.io.multi.IIOMultiConnectionFlowBalancer#assignFlow(long,com.galletro.blackbird.io.IIOConnection[],com.galletro.blackbird.io.multi.IOMultiConnection.Parameters)
     */
    public final int assignFlow(
        long flow,
        IIOConnection[] connection,
        IOMultiConnection.Parameters parmList)
    {
        // The result defaults to index 0 when no connection yields a weight, including for an
        // empty array; w starts at Integer.MIN_VALUE so any returned weight wins.
        int n = 0;
        int w = Integer.MIN_VALUE;
        if (trace.debug)
        {
            trace.debugln("Assigning flow to connection by weight...");
        }
        for (int i = 0; i < connection.length; i++)
        {
            if (connection[i] instanceof ISysIoctl)
            {
                try
                {
                    // A null or non-Integer result throws during the cast or unboxing, and the
                    // catch below skips that connection.
                    int weight =
                        (Integer) ((ISysIoctl) connection[i]).ioctl(
                            "getprop", "weight");
                    if (trace.debug)
                    {
                        trace.debugln(
                            "Connection #" + i + " has weight " + weight);
                    }
                    // Strict comparison keeps the earliest connection on ties: weights 3, 7, 7
                    // assign index 1.
                    if (weight > w)
                    {
                        w = weight;
                        n = i;
                    }
                }
                catch (Exception e)
                {
                    // Ignore!
                }
            }
        }
        if (trace.debug)
        {
            trace.debugln("Assigned connection #" + n + " to flow");
        }
        return n;
    }

}

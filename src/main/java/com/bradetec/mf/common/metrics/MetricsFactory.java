package com.bradetec.mf.common.metrics;

import com.bradetec.mf.common.metrics.impl.AggregateMetric;
import com.bradetec.mf.common.metrics.impl.Alert;
import com.bradetec.mf.common.metrics.impl.HistoricalMetric;
import com.bradetec.mf.common.metrics.impl.Metric;
import com.bradetec.mf.common.metrics.impl.MetricIdentity;
import com.bradetec.mf.common.metrics.impl.MetricInfo;
import com.bradetec.mf.common.metrics.impl.MetricsData;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Creates the metric model objects (identities, infos, alerts, metric values and data sets).
 */
public final class MetricsFactory
{
    private MetricsFactory()
    {
    }

    public static IMetricIdentity createMetricIdentity(String[] nameComponents)
    {
        // Only the array is checked; null or empty components inside it are accepted.
        if (nameComponents == null || nameComponents.length == 0)
        {
            throw new IllegalArgumentException("A metric identity needs at least one name component.");
        }
        return new MetricIdentity(nameComponents);
    }

    /**
     * Parses an absolute name: components are separated by '.', and '%' escapes the next
     * character, so "a.b%.c" has the components "a" and "b.c". "a.b..*" gives "a", "b", "", "*".
     */
    public static IMetricIdentity createMetricIdentity(String absoluteName)
    {
        // An empty name is refused, but "." is accepted and gives two empty components.
        if (absoluteName == null || absoluteName.length() == 0)
        {
            throw new IllegalArgumentException("A metric name cannot be empty.");
        }
        ArrayList components = new ArrayList();
        StringBuffer current = new StringBuffer();
        for (int i = 0; i < absoluteName.length(); i++)
        {
            char c = absoluteName.charAt(i);
            // A '%' with nothing after it escapes nothing and is kept: "a%" gives the single
            // component "a%".
            if (c == '%' && i + 1 < absoluteName.length())
            {
                current.append(absoluteName.charAt(++i));
            }
            else if (c == '.')
            {
                components.add(current.toString());
                current.setLength(0);
            }
            else
            {
                current.append(c);
            }
        }
        // The last component is added even when empty, so "a." gives "a" and "".
        components.add(current.toString());
        return new MetricIdentity((String[]) components.toArray(new String[components.size()]));
    }

    /**
     * The identity of one instance of an instance metric: the parent's components plus the
     * instance name.
     */
    public static IMetricIdentity createMetricIdentity(IMetricIdentity parent, String instanceName)
    {
        // A null parent throws NullPointerException; the instance name is not checked and may be
        // null or contain '.'.
        String[] parentComponents = parent.getNameComponents();
        String[] components = new String[parentComponents.length + 1];
        System.arraycopy(parentComponents, 0, components, 0, parentComponents.length);
        components[parentComponents.length] = instanceName;
        return new MetricIdentity(components);
    }

    public static IMetricInfo createMetricInfo(IMetricIdentity id,
                                               short valueType,
                                               String description,
                                               String extendedDescription,
                                               boolean isInstanceMetric,
                                               boolean isDynamic,
                                               boolean supportsHighThresholdAlerts,
                                               boolean supportsLowThresholdAlerts,
                                               String units)
    {
        return new MetricInfo(id, valueType, description, extendedDescription, isInstanceMetric, isDynamic,
                              supportsHighThresholdAlerts, supportsLowThresholdAlerts, units);
    }

    public static IAlert createAlert(IMetricIdentity id, boolean isHighThreshold, long threshold)
    {
        return new Alert(id, isHighThreshold, threshold);
    }

    /**
     * One alert per threshold in a comma (or blank) separated list, e.g. "100,200".
     */
    public static IAlert[] createAlerts(IMetricIdentity id, boolean isHighThreshold, String thresholds)
    {
        ArrayList alerts = new ArrayList();
        // Comma, space and tab all separate, so "100, 200" gives two alerts and ",," adds none; an
        // empty list gives an empty array, a null list throws NullPointerException.
        StringTokenizer st = new StringTokenizer(thresholds, ", \t");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            try
            {
                alerts.add(new Alert(id, isHighThreshold, Long.parseLong(token)));
            }
            catch (NumberFormatException e)
            {
                // The first bad token aborts the whole list, so no partial array is returned; the
                // parse exception is not chained as cause.
                throw new IllegalArgumentException("Invalid threshold \"" + token + "\" for metric " + id);
            }
        }
        return (IAlert[]) alerts.toArray(new IAlert[alerts.size()]);
    }

    public static IMetric createMetric(IMetricIdentity id, long value, long currencyTimestamp)
    {
        return new Metric(id, value, currencyTimestamp);
    }

    /** The stored form of a metric value, with its source. */
    public static IHistoricalMetric createMetric(String source, IMetric metric)
    {
        // Only identity, value and timestamp are copied; the metric's triggered alerts are not
        // carried over.
        return new HistoricalMetric(source, metric.getMetricIdentity(), metric.getValue(), metric.getCurrencyTimestamp());
    }

    public static IAggregateMetric createMetric(String[] sources, IMetricIdentity id, long[] values, long currencyTimestamp)
    {
        // Nothing checks that sources and values have the same length; both arrays are passed on
        // as given.
        return new AggregateMetric(sources, id, values, currencyTimestamp);
    }

    public static IMetricsData createMetricsData(IMetric[] metrics, long currencyTimestamp)
    {
        return new MetricsData(metrics, currencyTimestamp);
    }
}

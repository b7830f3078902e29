package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Filters metrics properties by a name pattern and computes the
 * differences between successive filtered snapshots.
 **/
public class MetricsAnalysis {
  String m_pattern;
  Properties m_oldFiltered;
  Properties m_filtered;
  Properties m_incremental;
  Properties m_oldIncremental;

  public MetricsAnalysis(String s) {
    m_pattern = s;
  }

  /**
   * The previous snapshot is kept so getIncremental can diff against it.
   */
  public Properties filterMetrics(Properties prop) {
    m_oldFiltered = m_filtered;
    m_filtered = new Properties();
    Enumeration enumx = prop.propertyNames();
    while (enumx.hasMoreElements()) {
      String propName = (String)enumx.nextElement();
      // Matches any property whose name contains the pattern, not only prefixes.
      if (propName.indexOf(m_pattern) != -1) {
        m_filtered.setProperty(propName, prop.getProperty(propName));
      }
    }

    return m_filtered;
  }

  public Properties getIncremental() {
    m_oldIncremental = m_incremental;
    m_incremental = new Properties();

    // On the first snapshot the filtered values themselves are returned as the increment.
    if (m_oldFiltered == null) {
      m_incremental = m_filtered;
      return m_filtered;
    }

    Enumeration enumx = m_filtered.propertyNames();
    while (enumx.hasMoreElements()) {
      String propName = (String)enumx.nextElement();
      Long newVal = new Long(m_filtered.getProperty(propName));
      // A property absent from the previous snapshot counts from 0; every value must parse as a long.
      Long oldVal = new Long(m_oldFiltered.getProperty(propName, "0"));
      Long increDif = new Long(newVal.longValue() - oldVal.longValue());
      m_incremental.setProperty(propName, increDif.toString());
    }

    return m_incremental;
  }

  public Properties getPrecentIncrease() {
    Properties percentIncrease = new Properties();

    if (m_oldIncremental == null) {
      return new Properties();
    }

    Enumeration enumx = m_incremental.propertyNames();
    while (enumx.hasMoreElements()) {
      String propName = (String)enumx.nextElement();
      Long newVal = new Long(m_incremental.getProperty(propName));
      Long oldVal = new Long(m_oldIncremental.getProperty(propName, "0"));
      // Floating-point division keeps the fraction, and a zero divisor yields Infinity or NaN.
      Float increDif = new Float(newVal.longValue() * 100f / oldVal.longValue());
      percentIncrease.setProperty(propName, increDif.toString());
    }

    return percentIncrease;
  }
}

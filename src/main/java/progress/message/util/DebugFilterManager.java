package progress.message.util;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import progress.message.zclient.SessionConfig;

/**
 * Receives filter commands, validates them, and filters remote log messages.
 * <p/>
 * A command from the debug tool is given in the form
 * {@code &lt;filtername&gt;=value}, which is split into name and value,
 * validated, and then placed in the filter table.<br/>
 * There is a filter generation, which changes whenever the filters change; a
 * message whose state was computed under the current generation is not
 * evaluated again, its state flag is examined instead. The general
 * purpose of this is to prevent the need to recompute the filter state
 * each time a message that has already passed through this manager is encountered.
 * Once filters are received, messages are either passed or filtered out
 * as they are received, until the debug tool is used to remove the current
 * filters or add new ones.
 */
public class DebugFilterManager {

    public static final String FILTER_START_TOKEN = "[";
    
    public static final String FILTER_END_TOKEN = "]";
    
    protected static final String FILTER_SEPARATOR = ",";
    
    protected static final String FILTER_VALUE_SEPARATOR = "|";

    
    private Hashtable<String, Hashtable<String, IFilter>> m_filters;
    
    private static DebugFilterManager debugFilterManager = new DebugFilterManager();
    
    private int m_filterGeneration;

    
    /**
     * Returns the singleton instance of this class.
     *  
     * @return The debug filter manager.
     */
    public static final DebugFilterManager getInstance() {
        return debugFilterManager;
    }
    
    /**
     * Constructor.
     */
    private DebugFilterManager() {
        m_filters = new Hashtable<String, Hashtable<String, IFilter>>();
    }
    
  
    public boolean isValidFilterName(String filterName) {
        return (null != FilterTypeEnumeration.fromString(filterName));
    }
    
    /**
     * Parse the filter value into individual filter components.
     * 
     * @param value A formatted string of filter components.
     */
    public void parseFilterValue(String className, String value) {
        IFilter filter;
        // Leading "[" and trailing "]" are stripped independently, so a value missing either
        // bracket still parses.
        if (value.startsWith(FILTER_START_TOKEN)) {
            value = value.substring(1);
        }
        if (value.endsWith(FILTER_END_TOKEN)) {
            value = value.substring(0, value.length() - 1);
        }
        // Every call discards all filters for every class first, then installs defaults for this
        // class only; filters set earlier for another class do not survive.
        resetFilterValues(className);
        // Entries are comma separated, so a string filter's own alternatives must use "|" rather
        // than ",".
        StringTokenizer st = new StringTokenizer(value, FILTER_SEPARATOR);
        while (st.hasMoreTokens()) {
            String entry = st.nextToken();
            String valueToken = "";
            String name = "";
            FilterTypeEnumeration.Type type = null;
            // Only the first "=" splits name from value, so "a=b=c" gives name "a" and value
            // "b=c".
            int i = entry.indexOf("=");
            if (i > -1) {
                name = entry.substring(0, i);
                if (!isValidFilterName(name)) {
                    SessionConfig.logln("Invalid filter name: " + name);
                    continue;
                }
                valueToken = entry.substring(i + 1);
                type = FilterTypeEnumeration.fromString(name).getType();
                if (FilterTypeEnumeration.Type.STRING == type) {
                    filter = new StringFilter(valueToken);
                } else {
                    // Any value other than a case-insensitive "true" becomes false, so a
                    // misspelled value silently yields a false filter.
                    filter = new BooleanFilter(Boolean.parseBoolean(valueToken));
                }
                // A later entry with the same name replaces an earlier one, so the last one wins.
                addFilter(name, filter, className);
            } else {
                SessionConfig.logln("Improperly formatted filter " + entry + ": missing =");
                continue;
            }
        }
    }
    
    private void addFilter(String name, IFilter filter, String className) {
        // The outer table is keyed by class name and the inner one by filter name; at most one
        // filter exists per name and class.
        Hashtable<String, IFilter> filterTable = m_filters.get(className);
        if (null == filterTable) {
            filterTable = new Hashtable<String, IFilter>();
            m_filters.put(className, filterTable);
        }
        
        filterTable.put(name, filter);
        // Any change to the filters starts a new generation, so cached states on data objects are
        // re-evaluated.
        m_filterGeneration++;
    }
    
    /**
     * Compare the current filter states and values against the filterData and
     * returns true or false depending on its match.
     * 
     * @param filterData The data to match against.
     * @return True if filtered out, false otherwise.
     */
    public boolean isFilteredOut(DebugFilterData filterData) {
        boolean filterOut = false;
        if (null == filterData) {
            SessionConfig.logln("filterData cannot be null");
            return false;
        }
        
        // A cached state is trusted only if it was computed under the current filter generation; a
        // state that is neither FILTERED_OUT nor FILTERED_IN always falls through to full evaluation.
        int generation = m_filterGeneration;
        if (DebugFilterData.State.FILTERED_OUT == filterData.getState()
                && generation == filterData.getFilterGeneration()) {
            return true;
        } else if (DebugFilterData.State.FILTERED_IN == filterData.getState()
                && generation == filterData.getFilterGeneration()) {
            return false;
        }
        String className = filterData.getClassName();
        
        // These early returns leave the data's state untouched, so the same data is evaluated again
        // next time.
        if (m_filters.isEmpty()) {
            return false;
        }
        
        Hashtable<String, IFilter> filterTable = m_filters.get(className);
        if (null == filterTable || filterTable.isEmpty()) {
            return false;
        }
        
        for (String name : filterTable.keySet()) {
            IFilter filter = filterTable.get(name);
            String data = filterData.get(name);
            // All filters must match; the first mismatch filters the message out, and the order of
            // table iteration does not change the result.
            if (null != filter && !filter.matches(data)) {
                filterOut = true;
                break;
            }
            
        }
        
        if (filterOut) {
            filterData.setState(DebugFilterData.State.FILTERED_OUT);
        } else {
            filterData.setState(DebugFilterData.State.FILTERED_IN);
        }
        // The state is trusted by later calls only until the filters change.
        filterData.setFilterGeneration(generation);
        return filterOut;
    }
    
    /**
     * Discards all filters and installs the default filters for the given class.
     */
    public void resetFilterValues(String className) {
        // The whole table is replaced, not only the entry for this class.
        m_filters = new Hashtable<String, Hashtable<String, IFilter>>();
        for (FilterTypeEnumeration type : FilterTypeEnumeration.values()) {
            // Types with no default value get no filter, so data for them is never checked until
            // one is set explicitly.
            if (null != type.getDefaultValue()) {
                IFilter filter;
                if (type.getType() == FilterTypeEnumeration.Type.BOOLEAN) {
                    boolean defaultValue = Boolean.parseBoolean(type.getDefaultValue());
                    filter = new BooleanFilter(defaultValue);
                    addFilter(type.getName(), filter, className);
                } else if (type.getType() == FilterTypeEnumeration.Type.STRING) {
                    filter = new StringFilter(type.getDefaultValue());
                    addFilter(type.getName(), filter, className);
                }
            }
        }
        m_filterGeneration++;
    }
    
    /**
     * A contract for applying filters to various filter types like:
     * message type, thread name, class name, etc.
     */
    private interface IFilter {
        
        /**
         * @param data The data to check.
         * @return True if the data passes this filter.
         */
        boolean matches(String data);
    }
    
    /**
     * A boolean filter type.
     */
    private class BooleanFilter implements IFilter {
        
        private boolean m_value;
        
        public BooleanFilter(boolean value) {
            this.m_value = value;
        }
        
        /**
         * {@inheritDoc}
         */
        public boolean matches(String data) {
            // A true filter passes everything; a false filter rejects only data that parses as
            // true, so null or "false" still passes.
            return m_value || !Boolean.parseBoolean(data);
        }
    }
    
    /**
     * A string filter type.
     */
    private class StringFilter implements IFilter {
        
        private HashSet<String> m_values;
        
        public StringFilter(String value) {
            m_values = new HashSet<String>();
            parseValue(value);
        }
        
        /*
         * If the value contains the FILTER_VALUE_SEPARATOR, those values are filtered
         * on. Otherwise, the value is put into a collection of 1.
         * @param value The value to filter against.
         */
        private final void parseValue(String value) {
            // A value such as "a|b" becomes two alternatives, while "a" or null becomes a set of
            // one; empty pieces between separators are dropped by the tokenizer.
            if (null != value && value.indexOf(FILTER_VALUE_SEPARATOR) != -1) {
                StringTokenizer st = new StringTokenizer(value, FILTER_VALUE_SEPARATOR);
                while (st.hasMoreTokens()) {
                    m_values.add(st.nextToken());
                }
            } else {
                m_values.add(value);
            }
        }
        
        /**
         * {@inheritDoc}
         */
        public boolean matches(String data) {
            // Matching is substring containment: data passes if it contains any alternative. A
            // null alternative matches any data.
            for (String value : m_values) {
                // Null data passes only when the first alternative seen is null; an empty set
                // makes every data fail.
                if (null == data && null != value) {
                    return false;
                } else if (null == data) {
                    return true;
                }
                if (null != value && (data.indexOf(value) == -1)) {
                    continue;
                }
                return true;
            }
            return false;
        }
    }
}

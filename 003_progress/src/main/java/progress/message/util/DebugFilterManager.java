package progress.message.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import progress.message.zclient.SessionConfig;

/**
 * Debug Filter Manager
 */
public class DebugFilterManager
{
    /**
     * Prepend this string to every filter
     */
    public static final String FILTER_START_TOKEN   = "["; 

    /**
     * Append this string to every filter
     */
    public static final String FILTER_END_TOKEN     = "]";

    /**
     * Filters are separated by this string
     */
    protected static final String FILTER_SEPARATOR   = ",";
    
    /**
     *  Filter values are separated by this string
     */
    protected static final String FILTER_VALUE_SEPARATOR = "|";

    /**
     *  filters is a Hashtable that maintains the filters that apply on severl Specific classes
     *  The key for the hashtable is the name of the class the filter applies to
     *  The value for this key is another hashtable which maintains the actual filters
     *  that apply to the class
     */
    private Hashtable<String, Hashtable<String, IFilter> > filters;

    /**
     * evaluatedEntries is an internal state used to optimize filtering and logging
     * If one or more filter values have changed, we need to go through
     * the filters again to filter in or filter out log entries, so the set is cleared
     * Only entries evaluated since the last filter change may reuse their cached state
     * The corner cases is when someone reverses the filter. If, before the change,
     * the log entry was filtered out, now it must be filtered in, and the other way around
     * Entries are held weakly, so the entry of a finished connection is not kept.
     */
    private final Set<DebugFilterData> evaluatedEntries =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<DebugFilterData, Boolean>()));

    /**
     * The single instance is created when the class is loaded, so getInstance never returns null.
     */
    private static DebugFilterManager debugFilterManager = new DebugFilterManager();

    /**
     * Public class method to access the DebugFilterManager instance
     * @return DebugFilterManager instance
     */
    public static final DebugFilterManager getInstance()
    {
        return (debugFilterManager);
    }
    /**
     * Private constructor
     */
    private DebugFilterManager()
    {

        filters = new Hashtable<String, Hashtable<String, IFilter> >();
    }

    public boolean isValidFilterName(String filterName)
    {
        return (null != FilterTypeEnumeration.fromString(filterName));
    }

    /**
     * Accepts "[name=value,name=value]" with the brackets optional. Every call first drops all
     * existing filters for all classes and reinstalls the defaults for className, so the result is
     * the defaults plus the entries in this string. Entries with no "=" or with an unknown name
     * are logged and skipped.
     */
    public void parseFilterValue(String className, String filterValueParam)
    {
        String                      filterValue = filterValueParam;

        if (filterValue.startsWith(DebugFilterManager.FILTER_START_TOKEN))
        {
            // Only one leading "[" and one trailing "]" are removed, so "[[a=b]]" keeps one
            // bracket on each side.
            filterValue = filterValue.substring(1);
        }

        if (filterValue.endsWith(DebugFilterManager.FILTER_END_TOKEN))
        {
            filterValue = filterValue.substring(0, filterValue.length() - 1);
        }

        // This runs before the first entry is parsed, so a value string with no valid entries
        // still leaves only the defaults in place.
        resetFilterValues(className);

        // StringTokenizer skips empty tokens, so ",," or a trailing "," adds no entries.
        StringTokenizer        st = new StringTokenizer(filterValue, DebugFilterManager.FILTER_SEPARATOR);

        while (st.hasMoreTokens())
        {
            String entry = st.nextToken();
            String value = "";
            String name = "";

            // The first "=" splits the entry, so "a=b=c" gives the name "a" and the value "b=c".
            int    i = entry.indexOf("=");

            if (i > -1)
            {
                name = entry.substring(0, i);
                if (! isValidFilterName(name))
                {
                    SessionConfig.logln("Invalid filter name: " + name);
                    continue;
                }
                value = entry.substring(i + 1);
            } 
            else
            {
                SessionConfig.logln("Improperly formatted filter " + entry + ": missing =");
                continue;
            }

            // fromString cannot return null here because the name has already passed
            // isValidFilterName.
            FilterTypeEnumeration.Type type = FilterTypeEnumeration.fromString(name).getType();

            if (FilterTypeEnumeration.Type.STRING == type)
            {
                IFilter filter = new StringFilter(value);
                addFilter(name, filter, className);
            }
            else
            {
                // Boolean.parseBoolean is true only for "true" in any letter case; any other text,
                // including "", gives false.
                IFilter filter = new BooleanFilter(Boolean.parseBoolean(value));
                addFilter(name, filter, className);
            }
        }

        return;
    }

    /**
     * addFilter adds the filter to the filter Hashtable of the proper class
     * @param className     name of the class the filter applies to
     */
    private void addFilter(String name, IFilter filter, String className)
    {
        // Adding a name that already exists for this class replaces that filter, so the last entry
        // with a given name wins.
        Hashtable<String, IFilter> filterTable = filters.get(className);

        if (null == filterTable)
        {
            filterTable = new Hashtable<String, IFilter>();
            filters.put(className, filterTable);
        }

        filterTable.put(name, filter);
        evaluatedEntries.clear();

        return;
    }

    /**
     *  The structure of the filter is: AND(OR(string filters), boolean filter, OR(string filters))
     *  Therefore, all filters have to apply in order for a log entry to be filtered in
     *  Starting from this observation, we can optimize the filtering by returning early
     *  false if all filters are not cleared
     *
     *  Filter using the data in filterData
     *  @return false if the entry can be logged, true if filtered out for any of the known filters
     *  @see DebugFilterData
     */
    public boolean isFilteredOut(DebugFilterData filterData)
    {
        boolean filterOut = false;

        if (null == filterData)
        {
            SessionConfig.logln("filterData cannot be null");
            return (false);
        }

        // These cached results are used only while no filter has changed since the last
        // evaluation. After any change, every entry is evaluated again, including entries whose
        // earlier result was reversed.
        if (filterData.getState() == DebugFilterData.State.FILTERED_OUT && evaluatedEntries.contains(filterData))
        {
            return (true);
        }

        if (filterData.getState() == DebugFilterData.State.FILTERED_IN && evaluatedEntries.contains(filterData))
        {
            return (false);
        }

        String className = filterData.getClassName();

        // With no filters for this class, the entry is logged. Its cached state is left as it was.
        if (filters.isEmpty())
        {
            return (false);
        }

        Hashtable<String, IFilter> filterTable = filters.get(className);

        if (null == filterTable || filterTable.isEmpty())
        {
            return (false);
        }


        // at this point we know that we have to evaluate the log entry
        for (String name : filterTable.keySet())
        {
            // A filter name with no matching data passes null to matches. A string filter then
            // rejects the entry unless one of its values is null, and a boolean filter treats null
            // as false.
            IFilter filter = filterTable.get(name);
            String data = filterData.get(name);
            if (null != filter)
            {
                if (! filter.matches(data))
                    {
                        filterOut = true;
                        break;
                    }
            }
        }

        if (filterOut)
        {
            filterData.setState(DebugFilterData.State.FILTERED_OUT);
        }
        else
        {
            filterData.setState(DebugFilterData.State.FILTERED_IN);
        }

        // Only this entry is marked as evaluated; other entries are evaluated again after the
        // last filter change.
        evaluatedEntries.add(filterData);

        return (filterOut);
    }

    public void resetFilterValues(String className)
    {

        // This replaces the table for all classes, not just className, so filters added for any
        // other class are discarded.
        filters = new Hashtable<String, Hashtable<String, IFilter> >();

        for(FilterTypeEnumeration type:FilterTypeEnumeration.values())
        {
            // Only types that have a default value get a filter. Types without a default stay
            // unfiltered until they are set explicitly.
            if (null != type.getDefaultValue()) 
            {
                if (type.getType() == FilterTypeEnumeration.Type.BOOLEAN)
                {
                    boolean defaultValue = Boolean.parseBoolean(type.getDefaultValue());
                    IFilter filter = new BooleanFilter(defaultValue);
                    addFilter(type.getName(), filter, className);
                }
                else if (type.getType() == FilterTypeEnumeration.Type.STRING) 
                {
                    IFilter filter = new StringFilter(type.getDefaultValue());
                    addFilter(type.getName(), filter, className);
                }
            }
        }

        evaluatedEntries.clear();
    }

    private class StringFilter implements IFilter
    {
        private HashSet<String> values = new HashSet<String>();

        public StringFilter(String value)
        {
            parseValue(value);
        }

        private final void parseValue(String value)
        {
            StringTokenizer tokenizer;

            // A value with no "|" is stored whole, and a null value is stored as null. A null
            // value then matches any data, including null.
            if (null != value && value.indexOf(DebugFilterManager.FILTER_VALUE_SEPARATOR) != -1)
            {
                tokenizer = new StringTokenizer(value, DebugFilterManager.FILTER_VALUE_SEPARATOR);
                while (tokenizer.hasMoreTokens())
                {
                    values.add(tokenizer.nextToken());
                }
            }
            else
            {
                values.add(value);
            }
        }

        public boolean matches(String data)
        {
            // The data matches if it contains any one of the values as a substring. For example,
            // "abc" matches the values "x|b" through "b".
            for (String value : values)
            {
                // Null data matches only when the first value iterated is null. HashSet order
                // decides which value that is.
                if (null == data && null != value)
                {
                    return false; //don't filter in
                }
                else if (null == data)
                {
                    return true;    // filter in
                }

                if (null == value || -1 != data.indexOf(value)) 
                {
                    return true; //filter in
                }
            }

            return false;
        }
    }

    private interface IFilter
    {
        boolean matches(String filterData);
    }

    private class BooleanFilter implements IFilter
    {
        private boolean value;

        public BooleanFilter(boolean value)
        {
            this.value = value;
        }

        public boolean matches(String data)
        {
            // A true filter passes any data. A false filter passes only data that does not parse
            // as true. For example, with value=false, "true" is rejected and "yes" passes.
            return value || ! Boolean.parseBoolean(data);
        }
    }
}

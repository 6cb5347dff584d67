package progress.message.db.pse.util;

import java.util.Properties;

/**
 * Holds a database counter.
 */

public class DbCounter
{
    // name in db for which stats are collected
    String m_dbName;

    // name as we want it to appear in output
    String m_name;

    // the last value retrieved for this ctr from the db
    long m_lastDbValue;

    // the difference between the last two values retrieved for this ctr.
    long m_currentValue;

    public DbCounter(String dbname, String name)
    {
        m_dbName = dbname;
        m_name = name;
    }

    /*
     * given a new set of db value, calculate the current value of this
     * counter.
     */
    public void calcNextValue(Properties props)
    {
        // A missing property resets both values to 0, so the next reading is reported in full.
        String val = props.getProperty(m_dbName);
        if (val == null) {
            m_lastDbValue = 0;
            m_currentValue = 0;
        }
        else {
            // For example, readings of 100 then 150 give current values of 100 then 50, because
            // the first reading counts from 0. parseLong throws on a non-numeric value.
            long lval = Long.parseLong(val);
            m_currentValue = lval - m_lastDbValue;
            m_lastDbValue = lval;
        }
    }

    /**
     * Returns the name
     */
    public String getName()
    {
        return m_name;
    }
    /**
     * Returns the current value
     */
    public long getValue()
    {
        return m_currentValue;
    }

    public String toString()
    {
        return "DbCounter " + m_name;
    }

}

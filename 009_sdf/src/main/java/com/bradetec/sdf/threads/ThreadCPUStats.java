/*
 * Keeps one usage snapshot per thread id, each stamped with its creation time; a caller pairs a
 * snapshot with an earlier one for the same thread through computeUsageInLastPeriod, and the
 * resulting rate orders entries via compareTo.
 */
package com.bradetec.sdf.threads;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ThreadCPUStats {
    
    private Map<Long, StatEntry> m_stats;
    
    public ThreadCPUStats(int initialCapacity) {
        m_stats = new HashMap<Long, StatEntry>(initialCapacity);
    }
    
    public void addStat(long threadId, long totalUsage) {
        // A second call with the same id replaces the earlier entry.
        m_stats.put(Long.valueOf(threadId), new StatEntry(threadId, totalUsage));
    }
    
    public StatEntry getStat(long threadId) {
        return m_stats.get(Long.valueOf(threadId));
    }
    
    public Collection<StatEntry> getAllStats() {
        // Returns the HashMap's live values view, so later additions show up in it.
        return m_stats.values();
    }
    
    public class StatEntry implements Comparable<StatEntry> {
        private long m_threadId;
        private long m_time;
        
        private long m_totalUsage;
        private long m_usageLastPeriod = -1;
        /**
         * Until computeUsageInLastPeriod runs, getPercentInLastPeriod reports -100.0 and
         * getUsageInLastPeriod reports -1.
         */
        private long m_percentLastPeriod = -1000000; // scaled by 10000, see getPercentInLastPeriod
        
        StatEntry(long threadId, long totalUsage) {
            m_time = System.currentTimeMillis();
            m_threadId = threadId;
            m_totalUsage = totalUsage;
        }
        
        public void computeUsageInLastPeriod(StatEntry lastPeriodStats) {
            m_usageLastPeriod = m_totalUsage-lastPeriodStats.m_totalUsage;
            long millis = m_time-lastPeriodStats.m_time;
            // Integer division of the usage delta by elapsed millis; for example 5,000,000 over
            // 1000 ms gives 5000, read back as 0.5. A zero or negative interval, or a negative
            // delta, yields 0.
            m_percentLastPeriod = (millis<=0 ? 0 : ((m_usageLastPeriod/millis)));
            m_percentLastPeriod = m_percentLastPeriod<0 ? 0 : m_percentLastPeriod;
        }
        
        public long getThreadId() {
            return m_threadId;
        }
        
        public long getTime() {
            return m_time;
        }
        
        public long getTotalUsage() {
            return m_totalUsage;
        }
        
        public long getUsageInLastPeriod() {
            return m_usageLastPeriod;
        }
        
        public float getPercentInLastPeriod() {
            return ((float)m_percentLastPeriod)/10000.0F;
        }
        
        /**
         * Orders ascending by the stored rate, so entries with equal rates compare as 0.
         */
        public int compareTo(StatEntry o) {
            if (m_percentLastPeriod == o.m_percentLastPeriod) {
                return 0;
            } else if (m_percentLastPeriod > o.m_percentLastPeriod) {
                return 1;
            } else {
                return -1;
            }
        }
    }

}

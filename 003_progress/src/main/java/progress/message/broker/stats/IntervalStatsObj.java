/*
 * Adds a rolling window of long samples, kept in a LongDataCollector, on top of StatsObj. The
 * window has STATS_COLLECTION_INTERVAL / STATS_REFRESH_INTERVAL slots, and each intervalEnd pushes
 * the superclass's getLastDataValue into it. getStatistic turns numeric type codes into figures
 * from that window. init or reset must run before intervalEnd, fill or getStatistic, because each
 * of those dereferences the collector.
 */
package progress.message.broker.stats;

import progress.message.broker.StatsManager;

public class IntervalStatsObj extends StatsObj {

    /**
     * Null until the first init or reset. Every access to it happens while holding this object's
     * lock.
     */
    protected LongDataCollector data;

    public IntervalStatsObj() {
        super();
    }

    public IntervalStatsObj(int facilityId, ICounterProvider counter) {
        super(facilityId, counter);
    }

    public IntervalStatsObj(int facilityId, 
                            ICounterProvider counter, 
                            String statName, 
                            int type) {
        this(facilityId, counter);
        outputStatistic(statName, type);
    }

    public IntervalStatsObj(int facilityId, 
                            ICounterProvider counter, 
                            int statId, 
                            int type) {
        this(facilityId, counter);
        outputStatistic(statId, type);    
    }


    // For use by subclasses without a counter provider.
    public IntervalStatsObj(String statsName) {
        super(statsName);
    }


    /**
     * The superclass step runs first and outside this object's lock. Only the push of the sample
     * into the window is synchronized.
     */
    public void intervalEnd() {
        super.intervalEnd();
        synchronized (this) {
            // set the next data value.
            data.setNextDataValue(getLastDataValue());
        }
    }
    
    /**
     * The collector is created only once, so a repeated init keeps existing samples. The slot
     * count uses integer division: if the intervals were 60000 and 5000 there would be 12 slots,
     * and any remainder is dropped.
     */
    public synchronized void init() {
        super.init();
        if (data == null) {
            data = new LongDataCollector();
            // set the data values...
            data.setNumDataValues((int) (StatsManager.
                                         STATS_COLLECTION_INTERVAL/
                                         StatsManager.STATS_REFRESH_INTERVAL)); 
        }
    }

    /**
     * Unlike init, reset keeps an existing collector and sets every slot to zero rather than
     * allocating a new one.
     */
    public synchronized void reset() {
        super.reset();
        if (data == null) {
            data = new LongDataCollector(); 
            data.setNumDataValues((int) (StatsManager.
                                         STATS_COLLECTION_INTERVAL/
                                         StatsManager.STATS_REFRESH_INTERVAL)); 
        } else { 
            data.resetDataValues(0L);
        }
    }

    /**
     * After fill, every slot equals the latest sample, so min, max and average all equal that
     * value.
     */
    protected synchronized void fill() {
        // set all data values to the most recent one.
        data.resetDataValues((data.getLastDataValue()));
    }

    /**
     * Codes 1 to 5 return the window's total, last value, min, max and average. Codes 6 and 8 pass
     * the total to compute together with the time keeper's statistic 1, with a factor of 1000 or
     * 100. Codes 7 and 9 pass the max with the refresh interval and the same two factors.
     */
    public synchronized long getStatistic(int type) {
        switch (type) {
        case 1: 
            return data.getTotal();
        case 2: 
            return data.getLastDataValue();
        case 3: 
            return data.getMin();
        case 4: 
           return data.getMax();
        case 5: 
            return data.getAvg();
        case 6: // msgs per sec
            return compute(data.getTotal(),
                           StatsManager.getTimeKeeper().getStatistic
                           (1),
                           1000);
        case 7: // msgs per sec
            return compute(data.getMax(),
                           StatsManager.STATS_REFRESH_INTERVAL,
                           1000);
        case 8: // percentage msgs per sec
            return compute(data.getTotal(),
                           StatsManager.getTimeKeeper().getStatistic
                           (1),
                           100);
        case 9: // percentage msgs per sec
            return compute(data.getMax(),
                           StatsManager.STATS_REFRESH_INTERVAL,
                           100);
        // This uses the same formula as the slot count in init, so it matches the window size that
        // was allocated.
        case 10: 
            // return the number of values this thing has stored!
            return (StatsManager.STATS_COLLECTION_INTERVAL/
                           StatsManager.STATS_REFRESH_INTERVAL); 
        }

        // other types fall through to the superclass
        return super.getStatistic(type);
    }

}

package progress.message.broker.stats;

/**
 * Intended for use where there is a counter which needs
 * to be rolled over and data values need to be collected on
 * the fly.  That is, the statistic is tracked in the object
 * at all times, not just when collection is initiated.
 * Note that min is useless in this situation except when the
 * upper bound has not been reached.  ie.  that min is most likely
 * 0.
 */
public class LTotStatsObj extends IntervalStatsObj implements ICounterProvider {
    /**
     * Running total sampled in difference mode, so each sample is the increase since the last one.
     */
    private long currentValue;
    private boolean useCounter;
    /**
     * Second total that counts operations, created by init only when type 5 is requested.
     */
    private LTotStatsObj counter;

    public LTotStatsObj() {
        super();
        setDifferenceMode(true);
        setCounterProvider(this);
    }

    public LTotStatsObj(int facilityId) {
        super();
        setDifferenceMode(true);
        setFacilityId(facilityId);
        setCounterProvider(this);
    }

    public LTotStatsObj(int facilityId, String name, int type) {
        this(facilityId);
        outputStatistic(name, type);
    }

    public LTotStatsObj(int facilityId, int id, int type) {
        this(facilityId);
        outputStatistic(id, type);
    }

    public LTotStatsObj(String name) {
        super(name);
        setDifferenceMode(true);
        setCounterProvider(this);
    }


    /**
     * outputStatistic must be called before init; otherwise counter is never created, and add and
     * intervalEnd would reach a null counter.
     */
    public final void outputStatistic(int id, int type) {
        switch(type) {
        case 5: 
            useCounter = true;
            break;
        }
        super.outputStatistic(id, type);
    }

    public synchronized long getCurrentValue() {
        return currentValue;
    }


    public synchronized void add(long inc) {
        add(inc, 1);
    }

    public synchronized void add(long inc, long count) {
        currentValue += inc;
        // count is added separately from inc, so one call can record several operations.
        if (useCounter) counter.add(count);
    }


    public synchronized void intervalEnd() {
        super.intervalEnd();
        if (useCounter) {
            counter.intervalEnd();
        }
    }
    
    public synchronized void init() {
        currentValue = 0;
        super.init();
        if (useCounter) {
            // The inner object is its own counter provider and never has useCounter set, so it
            // does not nest further.
            counter = new LTotStatsObj();
            counter.init();
        }
    }

    public synchronized void reset() {
        currentValue = 0;
        super.reset();
        if (useCounter) {
            counter.reset();
        }
    }


    public synchronized long getStatistic(int type) {
        long result = 0L;
        switch (type) {
        case 5:
            if (useCounter) {
                // Average per operation over the window: the total of inc divided by the total of
                // count, for example 500 / 20 = 25.
                result = compute(getStatistic(1), 
                                 counter.getStatistic
                                 (1),
                                 1);
            } else {
                result = super.getStatistic(type);
            }
            break;
        case 10:
            if (useCounter) {
                // With the counter in use, type 10 gives the number of operations instead of the
                // number of samples.
                result = counter.getStatistic(1);
            } else {
                result = super.getStatistic(10);
            }
            break;
        default: result = super.getStatistic(type);
        }
        return result;
    }

}

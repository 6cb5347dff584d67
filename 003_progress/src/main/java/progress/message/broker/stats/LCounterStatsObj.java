/*
 * Keeps the count in its own field and registers itself as the counter provider in every
 * constructor. add changes the count under this object's lock, and init and reset clear the count
 * before the superclass step runs. As a result, any read of getCurrentValue during that step sees
 * 0.
 */
package progress.message.broker.stats;

/**
 * A counter statistic which keeps its own running value and acts as
 * its own counter provider.
 */
public class LCounterStatsObj extends StatsObj implements ICounterProvider {
    /**
     * Guarded by this object's lock. A negative increment lowers it, and no bound is applied.
     */
    private long currentValue;

    public LCounterStatsObj() {
        super();
        setCounterProvider(this);
    }

    /**
     * This constructor relies on the implicit no-argument super() and then sets the facility id.
     */
    public LCounterStatsObj(int facilityId) {
        setFacilityId(facilityId);
        setCounterProvider(this);
    }


    public LCounterStatsObj(int facilityId, String name, int type) {
        this(facilityId);
        outputStatistic(name, type);
    }

    public LCounterStatsObj(int facilityId, int id, int type) {
        this(facilityId);
        outputStatistic(id, type);
    }

    public LCounterStatsObj(String name) {
        super(name);
        setCounterProvider(this);
    }

    
    public synchronized void init() {
        // reset
        currentValue = 0;
        super.init();
    }

    public synchronized void reset() {
        currentValue = 0;
        super.reset();
    }


    public synchronized long getCurrentValue() {
        return currentValue;
    }


    /**
     * Example: add(5) followed by add(-2) leaves the count at 3.
     */
    public synchronized void add(long inc) {
        currentValue += inc;
    }

}

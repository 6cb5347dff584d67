/*
 * Exposes a running long count through getCurrentValue. LCounterStatsObj implements it by
 * returning its own field.
 */
package progress.message.broker.stats;

public interface ICounterProvider {

    public long getCurrentValue();

}

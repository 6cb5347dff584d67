/*
 * Exposes only the kilobyte form of a save threshold.
 */
package progress.message.broker;

public interface ISavableAgentQueue
{
    public int getSaveThresholdInKiloBytes();

    public void setSaveThresholdInKiloBytes(int saveThreshold);
}

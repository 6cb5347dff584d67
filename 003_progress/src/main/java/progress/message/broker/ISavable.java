/*
 * Exposes a save threshold and a restore from a consolidation list that returns an int.
 */
package progress.message.broker;

import java.util.List;

public interface ISavable
{
    /**
     * Bytes are read as a long and kilobytes as an int, yet both setters take an int.
     */
    public long getSaveThresholdInBytes();

    public int getSaveThresholdInKiloBytes();

    public void setSaveThresholdInBytes(int saveThreshold);

    public void setSaveThresholdInKiloBytes(int saveThreshold);

    public int restore(List consolidater);

    public void forcedSave();
}

package progress.message.broker;

import java.util.Properties;

/**
 * This interface provides a way set the values of the various plugin configurations to standard values.
 */
public interface IBrokerConfig {

    /**
     * Set the given property
     * 
     * @param property -
     *            property name
     */
    public void set(String property);

    /**
     * Set the value of the property to the given value
     * 
     * @param property -
     *            name of the property
     * @param value -
     *            value to be set
     */
    public void set(String property, String value);

    /**
     * Returns the accumulated settings. It may throw if the configuration cannot be built.
     */
    public Properties getPropertyObject() throws Exception;
}

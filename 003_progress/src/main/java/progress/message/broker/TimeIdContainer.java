package progress.message.broker;

import java.util.Vector;

/**
 * Three parallel vectors of message ids, publish flags and expiration times.
 */
public class TimeIdContainer {

    /* This is a vector of Longs representing Message IDs */
    private Vector id_vector;

    /* This is a vector of Booleans representing publishedness */
    private Vector flag_vector;

    /* This is a vector of Longs representing Time To Expire */
    private Vector time_vector;

    public TimeIdContainer(Vector message_ids,
                           Vector publish_flags,
                           Vector expiration_times) {
        // The vectors are kept as given, not copied, so callers share them.
        id_vector = message_ids;
        flag_vector = publish_flags;
        time_vector = expiration_times;

    } /* method TimeIdContainer */

    Vector getIdVector() {
        return id_vector;
    }

    Vector getFlagVector() {
        return flag_vector;
    }

    Vector getTimeVector() {
        return time_vector;
    }

}

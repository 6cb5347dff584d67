/*
 * Applies a debug callback's argument as the HttpRemoteBroker idle timeout, logging the new value
 * when debugging.
 */
package com.bradetec.net.http;

import progress.message.zclient.DebugObject;
import progress.message.zclient.IDebugCallback;

public class HttpDirectDispatchThreadPoolCallback extends DebugObject implements IDebugCallback {
    
    public HttpDirectDispatchThreadPoolCallback() {
        super ("HttpDirectDispatchThreadPoolCallback");
    }

    @Override
    public void callback(String text, int method, Object idleTimout) {
        // The third argument must be a Long in milliseconds and the text and method arguments are
        // ignored; any other type throws ClassCastException.
        HttpRemoteBroker.debugSetIdleTimeout((Long)idleTimout);
        if (DEBUG) {
            debug("Set idle timeout for HRBs to " + ((Long)idleTimout).longValue() + " msec.");
        }
    }

}

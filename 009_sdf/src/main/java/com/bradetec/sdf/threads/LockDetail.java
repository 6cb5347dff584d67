/*
 * Captures a lock object's class name and identity hash, read through reflective Method fields
 * held in ThreadDump, and prints them as name@hex, so a hash of 255 gives "Name@ff".
 */
package com.bradetec.sdf.threads;

import java.lang.reflect.InvocationTargetException;

class LockDetail {
    String className = null;
    int hashCode = 0;
    int stackDepth = -1; // unavailable

    public LockDetail(Object lockInfo) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        className = (String) ThreadDump.getLockClassName_METHOD.invoke(lockInfo);
        hashCode = ((Integer) ThreadDump.getLockIdentityHashCode_METHOD.invoke(lockInfo)).intValue();
        // Stack depth is read only when the object is an instance of ThreadDump.MonitorInfo_CLASS;
        // otherwise it stays -1.
        if (ThreadDump.MonitorInfo_CLASS.isInstance(lockInfo)) {
            stackDepth = ((Integer) ThreadDump.getLockedStackDepth_METHOD.invoke(lockInfo)).intValue();
        }
    }
    
    public String getClassName() {
        return className;
    }
    
    public int getIdentityHashCode() {
        return hashCode;
    }
    
    public int getLockedStackDepth() {
        return stackDepth;
    }
    
    public String toString() {
        return className+'@'+Integer.toHexString(hashCode);
    }
}

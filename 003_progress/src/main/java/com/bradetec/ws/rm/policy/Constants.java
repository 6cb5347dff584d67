/*
 * Numeric codes for the three delivery assurance levels that RMPolicy stores as a short.
 */
package com.bradetec.ws.rm.policy;

/**
 *
 * Constants for wsrmpolicy
 * 
 */

public final class Constants
{
    public static final short ATLEASTONCE = 0;
    public static final short ATMOSTONCE = 1;
    public static final short EXACTLYONCE = 2;
}

/* eof */

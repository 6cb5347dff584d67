package com.bradetec.util.debug;

/**
 * Debug trace output; callers trace only when their own debug switch is on.
 */
public final class Debug
{
    private Debug()
    {
    }

    public static void trace(String message)
    {
        // There is no switch here: every call prints to standard output.
        System.out.println(message);
    }
}

package com.bradetec;

/**
 * Common base of the version classes of the products' parts. Each part's Version declares its
 * own version numbers, product name and build number as static fields, with static accessors
 * and a main that prints them; nothing of it is shared, so this base holds no state.
 */
public class Version
{
    /**
     * Protected, so only the parts' Version subclasses create instances.
     */
    protected Version()
    {
    }
}

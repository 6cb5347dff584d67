// Stand-in for the management framework's config API IConfigPath (outside code we do not have).
package com.bradetec.mx.config;

/**
 * A path to a (nested) attribute of a configuration bean: components separated by '.'.
 */
public interface IConfigPath extends Cloneable
{
    int size();

    String getComponent(int index);

    String getFirstComponent();

    String getLastComponent();

    /** Adds the components of the other path to this one; returns this path. */
    IConfigPath append(IConfigPath path);

    /** Adds one component; returns this path. */
    IConfigPath append(String component);

    /** Adds the components in order; returns this path. */
    IConfigPath append(String[] components);

    /** The path without its last component (a new path). */
    IConfigPath getParent();

    /** The components from start (inclusive) to end (exclusive), as a new path. */
    IConfigPath subPath(int start, int end);

    Object clone();
}

// Stand-in for the form framework's ObjectCopier (outside code we do not have).
package modelobjects.util;

/**
 * Makes a copy of an object, for edits that must not touch the original.
 */
public interface ObjectCopier
{
    Object copyObject(Object source);
}

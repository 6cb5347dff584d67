// Stand-in for the management framework's IDeltaAttributeSet (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * The changes to one attribute set: which attributes were added, modified and deleted, and their
 * new values. The new value of a modified nested set is itself an IDeltaAttributeSet.
 */
public interface IDeltaAttributeSet
{
    String[] getNewAttributesNames();

    String[] getModifiedAttributesNames();

    String[] getDeletedAttributesNames();

    Object getNewValue(String name) throws NotModifiedAttException;
}

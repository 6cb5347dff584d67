// Stand-in for the management framework's IBasicElement, the common view of elements and element deltas (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * What every configuration element and element delta has: an identity.
 */
public interface IBasicElement
{
    IElementIdentity getIdentity();
}

// Stand-in for the directory service's IValidationElementChange (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * A change about to be applied by the directory service, handed to validators.
 */
public interface IValidationElementChange
{
    /** 0 created, 1 updated, 2 deleted. */
    short getChangeType();

    IBasicElement getBeforeImage();

    IBasicElement getAfterImage();

    boolean skipValidation();
}

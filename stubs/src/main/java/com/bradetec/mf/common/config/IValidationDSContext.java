// Stand-in for the directory service's IValidationDSContext (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * What a validator sees of the directory service while changes are validated.
 */
public interface IValidationDSContext
{
}

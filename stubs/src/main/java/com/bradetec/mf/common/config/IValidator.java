// Stand-in for the directory service's IValidator, the trigger interface (outside code we do not have).
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A directory service trigger: validates changes before they are applied and reacts to them after.
 * Only elements whose type is in {@link #getElementTypesValidated()} are passed in.
 */
public interface IValidator
{
    String getReleaseVersion();

    String[] getElementTypesValidated();

    void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception;

    void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages) throws DirectoryServiceException;

    void onUpdate(ITriggerDSContext dsContext, IDirElement[] beforeImages, IDeltaElement[] afterImages) throws DirectoryServiceException;

    void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages) throws DirectoryServiceException;
}

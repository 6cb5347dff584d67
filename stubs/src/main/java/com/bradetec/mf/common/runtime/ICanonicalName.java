// Stand-in for the management framework's canonical component name (outside code we do not have).
package com.bradetec.mf.common.runtime;

/**
 * The name of a deployed component: "Domain.Container:ID=Component".
 */
public interface ICanonicalName
{
    String getDomainName();

    String getContainerName();

    String getComponentName();

    String getCanonicalName();
}

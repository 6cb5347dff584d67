/*
 * Contract with three calls: initialize, checkProvisioning, which returns a boolean and may throw
 * InterruptedException, and close.
 */
package com.bradetec.mq.provision.spi;

public interface ProvisionControl
{
    public void         initialize ();

    public boolean      checkProvisioning () throws InterruptedException;

    public void         close ();
}

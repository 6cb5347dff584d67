/*
 * Callback given a delay in milliseconds, installed through the manager's setShutdownInterface.
 */
package com.bradetec.sdf;

public interface IShutdown
	{
	public void shutdownCallback(long msSecDelay);
	}

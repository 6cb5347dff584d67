/*
 * Empty type implemented by SimpleContext and accepted by the agent callbacks.
 */
package com.bradetec.interceptor;

public interface IContext
{
}

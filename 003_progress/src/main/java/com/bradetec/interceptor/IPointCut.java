/*
 * Empty interface that declares no methods and serves only as a type.
 */
package com.bradetec.interceptor;

public interface IPointCut
{
}

package com.bradetec.mq.mgmtapi.runtime;

/**
 * Marks the states a store compaction can report through the broker's DB compact state
 * attribute. The states themselves (not applicable, in progress, completed ok, completed failed)
 * are the CompactStatus values of the broker's CompactStatusMonitor, which implements this.
 */
public interface ICompactStatusConstants
{
}

package com.fensaria.muse;

/**
 * Outcome of a call the user can back out of. UnityHelper sends the ordinal, so the order stays.
 */
public enum CancelableResult
{
    success,
    error
}

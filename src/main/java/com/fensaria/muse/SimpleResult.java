package com.fensaria.muse;

/**
 * Outcome of a call that either works or fails. UnityHelper sends the ordinal, so the order stays.
 */
public enum SimpleResult
{
    success,
    error
}

package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (Play services is a host app that is not here):
 * the outcome of a connection or availability check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}

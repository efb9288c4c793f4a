package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api (Play services is a host app that is not here): names a
 * service that a {@link GoogleApiClient} is built with.
 */
public final class Api {
}

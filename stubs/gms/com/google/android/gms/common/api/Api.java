// Stand-in for com.google.android.gms.common.api.Api of Google Play services:
// names an API a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}

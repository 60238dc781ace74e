// Stand-in for com.google.android.gms.common.api.Result of Google Play services:
// the outcome of a call, read through getStatus().
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

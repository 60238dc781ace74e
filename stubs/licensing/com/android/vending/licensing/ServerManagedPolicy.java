/*
 * Stand-in for the licence client library's server-managed policy (com.android.vending.licensing,
 * not served here). NvSecureInterfaceUtil only constructs it for LicenseChecker; it keeps nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * The policy a LicenseChecker is built with.
 */
public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}

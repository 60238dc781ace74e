/*
 * Stand-in for the licence client library's obfuscator of stored policy data
 * (com.google.android.vending.licensing, not served here). LightspeedLVLUpdater only constructs
 * it for ServerManagedPolicy; it stores nothing and obfuscates nothing.
 */
package com.google.android.vending.licensing;

/**
 * The obfuscator a ServerManagedPolicy is built with, keyed by salt, package and device id.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

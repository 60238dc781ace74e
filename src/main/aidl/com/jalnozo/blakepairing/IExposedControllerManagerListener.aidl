package com.jalnozo.blakepairing;

/**
 * Events the accessory service sends to a registered client, each naming the accessory by its token.
 */
interface IExposedControllerManagerListener {
    void onDeviceAdded(String token);
    void onDeviceChanged(String token, int changeType);
    void onDeviceRemoved(String token);
    void onGroupDone();
}

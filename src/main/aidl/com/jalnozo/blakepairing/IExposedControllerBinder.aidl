package com.jalnozo.blakepairing;

import com.jalnozo.blakepairing.IExposedControllerManagerListener;

/**
 * The accessory service's calls. Accessories are named by token; enum values travel as their
 * position in the matching Accessory enum.
 */
interface IExposedControllerBinder {
    boolean startPairingActivity();
    boolean startQuickGuideActivity();
    boolean startFirmwareUpgrade(String token);
    int getType(String token);
    int getCategory(String token);
    String getNickname(String token);
    boolean setNickname(String token, String nickname);
    int getIndex(String token);
    String getFirmwareVersion(String token);
    String getAvailableFirmwareVersion(String token);
    int getBatteryLevel(String token);
    int getChargingState(String token);
    int getConnectionState(String token);
    int getConnectionType(String token);
    int getFirmwareUpgradeStatus(String token);
    int getInputDeviceId(String token);
    boolean identify(String token);
    boolean unpair(String token);
    int getFeature(String token, String feature);
    boolean setFeature(String token, String feature, int value);
    boolean vibrate(String token, int leftAmount, int rightAmount);
    boolean vibrateTimelimit(String token, int leftAmount, int rightAmount, long milliseconds);
    int setOnDeviceListener(IExposedControllerManagerListener listener);
    boolean removeOnDeviceListener(int listenerToken);
}

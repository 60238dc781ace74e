/*
 * Each callback receives only a device id and hands it straight to a static InputSystem method, so
 * no state is kept here, and onInputDeviceChanged does nothing.
 */
package com.jalnozo.forge;

import android.hardware.input.InputManager;

/**
 * Passes the system's input device connections and disconnections to InputSystem.
 */
public class DeviceChangeListener implements InputManager.InputDeviceListener
{
    @Override
    public void onInputDeviceAdded(int deviceId)
    {
        InputSystem.deviceAdded(deviceId);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId)
    {
        InputSystem.deviceRemoved(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId)
    {
    }
}

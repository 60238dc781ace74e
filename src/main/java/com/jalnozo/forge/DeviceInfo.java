package com.jalnozo.forge;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.jalnozo.shieldtech.accessories.Accessory;

/**
 * One connected gamepad or joystick: its input device id, its system controller number and the
 * axes it has. Two DeviceInfo objects are equal when they name the same input device.
 */
public class DeviceInfo
{
    public static final String TAG = "input";

    /**
     * The axis behind each mAxes entry, in the order processMotionEvent reads them: left stick,
     * right stick, the trigger pair, the hat, then gas (right) and brake (left).
     */
    static final int[] AXES = {
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
        MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE
    };

    public static class Axis
    {
        /** True when the device reports a motion range for the axis. */
        public boolean mPresent;
    }

    public int mID;
    /** System controller number minus one: the index of the device in InputSystem.mGameControllerMap. */
    public int mOriginalNumber;
    /** The slot the device was given. */
    public int mNumber;
    public String mName;
    public Axis[] mAxes = new Axis[AXES.length];
    public Accessory mAccessory = null;

    /**
     * Returns null unless the device is a gamepad or joystick whose controller number fits the
     * map. That number is mapped to a slot with InputSystem.findDeviceSlot, unless it already
     * holds one. notFirst is false only on the first initDevices, which alone traces the axes
     * found.
     */
    public static DeviceInfo collect(int deviceID, boolean notFirst)
    {
        InputDevice device = InputDevice.getDevice(deviceID);
        if (device == null)
            return null;

        int sources = device.getSources();
        if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD &&
            (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
        {
            return null;
        }

        DeviceInfo info = new DeviceInfo();
        info.mID = deviceID;
        info.mName = device.getName();
        info.mOriginalNumber = device.getControllerNumber() - 1;
        if (info.mOriginalNumber < 0 || info.mOriginalNumber >= InputSystem.mGameControllerMap.length)
            return null;

        for (int i = 0; i < AXES.length; ++i)
        {
            info.mAxes[i] = new Axis();
            info.mAxes[i].mPresent = device.getMotionRange(AXES[i]) != null;

            if (!notFirst && info.mAxes[i].mPresent)
                Debug.trace(TAG, "device " + deviceID + " has axis " + MotionEvent.axisToString(AXES[i]) + "\n");
        }

        if (InputSystem.mGameControllerMap[info.mOriginalNumber] != -1)
        {
            info.mNumber = InputSystem.mGameControllerMap[info.mOriginalNumber];
        }
        else
        {
            info.mNumber = InputSystem.findDeviceSlot(info.mOriginalNumber);
        }

        return info;
    }

    public void attachAccessory(Accessory accessory)
    {
        mAccessory = accessory;
    }

    /**
     * The device is gone: its accessory is let go.
     */
    public void remove()
    {
        mAccessory = null;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof DeviceInfo && ((DeviceInfo) other).mID == mID;
    }

    @Override
    public int hashCode()
    {
        return mID;
    }

    @Override
    public String toString()
    {
        return "'" + mName + "' (id " + mID + ", controller " + (mOriginalNumber + 1) + ")";
    }
}

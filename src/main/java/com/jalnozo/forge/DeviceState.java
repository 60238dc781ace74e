package com.jalnozo.forge;

/**
 * One gamepad slot as the engine sees it: the button bits, both thumbsticks and both triggers.
 * refresh hands the whole state to the engine for the given slot.
 */
public class DeviceState
{
    public int mButtons = 0;

    public float mThumbLX = 0;
    public float mThumbLY = 0;
    public float mThumbRX = 0;
    public float mThumbRY = 0;

    public float mLTrigger = 0;
    public float mRTrigger = 0;

    private static native void nativeRefresh(int slot, int buttons, float thumbLX, float thumbLY,
                                             float thumbRX, float thumbRY, float lTrigger, float rTrigger);

    public void refresh(int slot)
    {
        nativeRefresh(slot, mButtons, mThumbLX, mThumbLY, mThumbRX, mThumbRY, mLTrigger, mRTrigger);
    }
}

package com.jalnozo.forge;

import android.view.MotionEvent;

/**
 * The mouse cursor's last position and its movement since the previous update. The first update
 * has no previous position, so it reports no movement.
 */
public class CursorPos
{
    private int mX = 0;
    private int mY = 0;
    private int mRelativeX = 0;
    private int mRelativeY = 0;
    private boolean mKnown = false;

    public void update(MotionEvent event)
    {
        int x = (int) event.getX();
        int y = (int) event.getY();

        mRelativeX = mKnown ? x - mX : 0;
        mRelativeY = mKnown ? y - mY : 0;

        mX = x;
        mY = y;
        mKnown = true;
    }

    public int getX()
    {
        return mX;
    }

    public int getY()
    {
        return mY;
    }

    public int getRelativeX()
    {
        return mRelativeX;
    }

    public int getRelativeY()
    {
        return mRelativeY;
    }
}

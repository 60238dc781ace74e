/*
 * Turns Android input events into game input and passes it to native code. Gamepad axis and key
 * events become per-slot button masks and axis values in DeviceState, and each is pushed on with
 * refresh. Mouse moves, buttons and wheel steps, and keyboard keys, go out through the native add*
 * methods together with the display size. initDevices must run first: it resets the tables,
 * enumerates devices, registers a device listener and sets mInitialized; before that the process
 * methods return true and do nothing. deviceAdded and deviceRemoved keep the gamepad list current,
 * and the static state is reached from the UI thread, timer threads and accessory callbacks.
 */
package com.jalnozo.forge;

import android.content.Context;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.jalnozo.shieldtech.accessories.Accessory;
import com.jalnozo.shieldtech.accessories.AccessoryManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every member is static, so all callers share one set of device tables and mouse state.
 */
public class InputSystem 
{
    public static final String TAG = "input";	
    /**
     * Number of DeviceState slots; getDeviceNumber only returns map entries below this, and
     * findDeviceSlot never assigns a slot at or above it.
     */
    public static final int GAMEPAD_COUNT = 4;
    /**
     * Same value as an unused entry in mGameControllerMap, so a cleared entry and "no device"
     * compare equal.
     */
    public static final int INVALID_DEVICE = -1;
    /**
     * Milliseconds deviceAdded waits before it collects information about a newly connected
     * device.
     */
    public static final int DEVICE_ADD_DELAY = 1500;
    /**
     * Milliseconds without scrolling after which a partial wheel delta is dropped instead of
     * carried into the next scroll.
     */
    public static final int MOUSE_WHEEL_CLEAR_TIME = 50;

    public static int[] mGameControllerMap = new int[8]; // system controller number -> slot
    /** Copy-on-write, since the timer's thread adds hot-plugged gamepads while the UI thread walks it. */
    public static CopyOnWriteArrayList<DeviceInfo> mGameControllerInfo;
    /**
     * Indexed by slot, 0 to GAMEPAD_COUNT-1; null until initDevices runs and again after clear.
     */
    public static DeviceState[] mGameControllerState;
    public static InputManager mInputManager = null;
    /**
     * Held so that a repeated initDevices can unregister the previous listener before it registers
     * a new one.
     */
    private static InputManager.InputDeviceListener mDeviceListener = null;

    /**
     * Display size in pixels from collectDisplaySize; it is the width and height sent with every
     * native mouse event and the target scale in warpToPoint.
     */
    public static int mDisplayWidth = 0;
    public static int mDisplayHeight = 0;

    /**
     * Mouse button mask from the previous mouse event, compared with the new mask to find which
     * buttons changed.
     */
    public static int mMouseButtonState = 0;

    /**
     * Time of the last scroll event, from System.currentTimeMillis; mMouseWheelX and mMouseWheelY
     * hold fractional scroll until it reaches a whole step.
     */
    public static long mMouseWheelTime = 0;
    public static float mMouseWheelX = 0;
    public static float mMouseWheelY = 0;

    public static boolean mCursorVisible = false;
    /**
     * True until the first initDevices finishes; its negation is passed to DeviceInfo.collect, so
     * only the first enumeration passes false.
     */
    public static boolean mFirstInit = true;
    /**
     * Gates all three process methods; set only at the very end of initDevices.
     */
    private static boolean mInitialized = false; 
    /**
     * Created at most once and never reset, so connecting and registering the accessory listener
     * happen on one initDevices call only.
     */
    public static AccessoryManager mAccessoryManager = null;

    public native static void initInputSystem();
    public native static void clearDevices();

    /**
     * Every call site here passes mDisplayWidth and mDisplayHeight as width and height, along with
     * the position.
     */
    public native static void addMouseMoveEvent(int deltaX, int deltaY, int x, int y, int width, int height);
    public native static void addMouseButtonEvent(int button, boolean released, int x, int y, int width, int height);
    public native static void addMouseWheelEvent(int deltaX, int deltaY, int x, int y, int width, int height);
    public native static void addKeyboardEvent(int keyCode, boolean released, boolean repeat);
    
    public native static void onPause();
    public native static void onResume();
    public native static void onRestart();
    public native static void onStart();
    public native static void onStop();
    public native static void onCreate();
    public native static void onDestroy();
    public native static void onGamepadsLost();
    public native static void setScreenSize(int x, int y);

    /**
     * When true, hover moves report the real pointer position and warpToPoint only logs an error.
     * When false, a fake cursor in mFakeMouseWarpX/Y is moved by relative deltas and placed by
     * warpToPoint.
     */
    public static boolean mAndroidMouseWarping = true;
    public static int mFakeMouseWarpX = 0;
    public static int mFakeMouseWarpY = 0;

    /**
     * Updated from each hover-move event before its relative and absolute coordinates are read.
     */
    private static CursorPos mCursorPos = new CursorPos();

    /**
     * Stores the flag only once initDevices has set mInputManager; earlier calls are ignored, and
     * initDevices applies the stored value again at its end.
     */
    public static void setCursorVisibility(boolean visible)
    {
        if (mInputManager != null)
        {
            mCursorVisible = visible;
            return;
        }
    }

    /**
     * Calls remove on each DeviceInfo, drops the list and the slot states, sets every map entry to
     * -1 and tells native code to clear its devices. The device listener and the accessory manager
     * stay registered.
     */
    private static void clear()
    {
        if (mGameControllerInfo != null)
        {
            for (DeviceInfo dev : mGameControllerInfo)
            {
                dev.remove();
            }

            mGameControllerInfo.clear();
        }
        mGameControllerInfo = null;

        if (mGameControllerState != null)
        {
            for (int i = 0; i < GAMEPAD_COUNT; ++i)
            {
                mGameControllerState[i] = null;
            }
        }
        mGameControllerState = null;

        for (int i = 0; i < mGameControllerMap.length; ++i)
            mGameControllerMap[i] = -1;

        clearDevices();
    }

    /**
     * Scales a point from the caller's screenW x screenH space to display pixels, e.g. x=320,
     * screenW=640 and mDisplayWidth=1920 give 320*1920/640 = 960. The product is taken as a long
     * so large sizes can't overflow int; screenW and screenH must not be zero.
     */
    public static void warpToPoint(int x, int y, int screenW, int screenH)
    {
        if (mAndroidMouseWarping)
        {
            Debug.err(TAG, "ERROR-> real mouse warping not supported\n");
        }
        else
        {
            mFakeMouseWarpX = (int)((long)x * mDisplayWidth / screenW);
            mFakeMouseWarpY = (int)((long)y * mDisplayHeight / screenH);
        }
    }

    /**
     * Stores the default display's size and sends the same size to native code through
     * setScreenSize.
     */
    public static void collectDisplaySize(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();

        display.getSize(size);
        mDisplayWidth = size.x;
        mDisplayHeight = size.y;

        setScreenSize(size.x, size.y);
    }

    /**
     * Finds the gamepad by Android device ID with a linear search. Nothing happens when no gamepad
     * matches or when no accessory has been attached to it yet. The list must already exist, so
     * initDevices has to run first.
     */
    public static void setDeviceVibrationState(int deviceID, int leftSpeed, int rightSpeed)
    {
        DeviceInfo info = null;

        for(DeviceInfo current : mGameControllerInfo)
        {
            if(current.mID == deviceID)
            {
                info = current;
                break;
            }
        }

        if(info != null)
        {
            if(info.mAccessory != null)
            {
                info.mAccessory.vibrate(leftSpeed, rightSpeed);
            }
        }
    }

    /**
     * Rebuilds all device state from scratch, since every call starts with clear(). The slot
     * states and map are reset before the listener is registered and devices are enumerated. The
     * accessory setup and the cursor flag follow, and mInitialized is set last so events are only
     * processed once the tables are complete.
     */
    public static void initDevices(Context context) 
    {
        clear();

        // The ID list covers every input device, not only gamepads; DeviceInfo.collect decides
        // which ones are kept.
        int[] devices = InputDevice.getDeviceIds();
        DeviceArraySort.sortByDevice(devices);

        mGameControllerInfo = new CopyOnWriteArrayList<DeviceInfo>();

        mGameControllerState = new DeviceState[GAMEPAD_COUNT];
        for (int i = 0; i < GAMEPAD_COUNT; ++i) 
        {
            mGameControllerState[i] = new DeviceState();
        }

        for (int i = 0; i < mGameControllerMap.length; ++i)
        {
            mGameControllerMap[i] = -1;
        }

        mInputManager = (InputManager)context.getSystemService(Context.INPUT_SERVICE);

        // A null handler delivers device callbacks on the calling thread's looper. The listener of
        // an earlier call is replaced, so each connection event is handled once.
        if (mDeviceListener != null)
            mInputManager.unregisterInputDeviceListener(mDeviceListener);
        mDeviceListener = new DeviceChangeListener();
        mInputManager.registerInputDeviceListener(mDeviceListener, null);

        //Collect the info about each attached device.
        for (int deviceID : devices)
        {
            // A null result means collect did not accept the device, and it is skipped. Accepted
            // devices start with mNumber equal to mOriginalNumber.
            DeviceInfo newDev = DeviceInfo.collect(deviceID, !mFirstInit);

            if (newDev != null)
            {
                Debug.trace(TAG, "found gamepad " + newDev.toString() + " at slot " + newDev.mOriginalNumber + "\n");
                newDev.mNumber = newDev.mOriginalNumber;

                // contains compares with DeviceInfo's equality, so a device that is already listed
                // is not added twice.
                if (!mGameControllerInfo.contains(newDev))
                {
                    mGameControllerInfo.add(newDev);
                }
            }
        }
        
        //Connect to the accessory service unless the
        //.norumble marker file is present
        if (mAccessoryManager == null && !PreferencesManager.checkForMarkerFile(context, ".norumble"))
        {
            // Runs only when no manager exists and no ".norumble" marker file is found, so
            // vibration support is skipped entirely when the marker exists.
            mAccessoryManager = AccessoryManager.getInstance(context);
            mAccessoryManager.connect();

            mAccessoryManager.registerListener(new AccessoryManager.Listener() 
            {
                @Override
                public void onDeviceAdded(Accessory accessory) 
                {
                    // Accessories are matched to gamepads by input device ID; if the gamepad is
                    // not in the list yet, the accessory is not attached here.
                    int id = accessory.getInputDeviceId();

                    Debug.trace(TAG, "the accessory '" + accessory.toString() + "' for device " + id + " was added.\n");

                    for (DeviceInfo dev : mGameControllerInfo)
                    {
                        if (dev.mID == id)
                        {
                            Debug.trace(TAG, "found the device.  Attaching accessory.\n");
                            dev.attachAccessory(accessory);
                            break;
                        }
                    }
                }
            });
        }

        // Applies the stored visibility again now that mInputManager is set, so a value requested
        // before initialization takes effect.
        setCursorVisibility(mCursorVisible);

        mFirstInit = false;
        mInitialized = true;
    }

    /**
     * Android controller numbers start at 1, and 0 means the device is not a game controller, so
     * subtracting 1 gives a map index or -1. For example, controller number 2 with map[1]=0 yields
     * slot 0. An unmapped entry holds -1, which passes the < GAMEPAD_COUNT test and comes back as
     * -1, the same as INVALID_DEVICE.
     */
    static int getDeviceNumber(InputEvent event)
    {
        int systemNumber = event.getDevice().getControllerNumber() - 1; //map to [0, n)

        //Make sure the device is connected and that it's mapped to a slot that
        //we have
        if (systemNumber < mGameControllerMap.length &&
            systemNumber >= 0 &&
            mGameControllerMap[systemNumber] < GAMEPAD_COUNT)
        {
            return mGameControllerMap[systemNumber];
        }

        return INVALID_DEVICE;
    }

    /**
     * Applies a dead zone using the device's flat value for the axis, e.g. flat 0.1 and value 0.06
     * give 0, while 0.25 is returned unchanged, without rescaling.
     */
    static float getAxisValue(int axis, MotionEvent event) 
    {
        float flat = event.getDevice().getMotionRange(axis).getFlat();
        float value = event.getAxisValue(axis);

        //Try to smooth out the axes a little
        if (Math.abs(value) < flat)
            return 0.0f;

        return value;
    }

    /**
     * Returns whether the event was consumed, and true before initialization. Gamepad, joystick
     * and dpad moves update one slot's state. Pointer sources produce native mouse moves and wheel
     * steps, keyboard motion returns false, and unknown sources are logged and return false.
     */
    public static boolean processMotionEvent(MotionEvent event) 
    {
        boolean ret = false;
        int source = event.getSource();

        if (!mInitialized)
        {
            ret = true;
        }
        else if ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK || 
            (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) 
        {
            //Only move events update the gamepad state
            if (event.getAction() == android.view.MotionEvent.ACTION_MOVE)
            {
                // A move from a device with no slot still returns true through the else branch
                // below, so it is consumed without changing any state.
                int number = getDeviceNumber(event);

                if (number != INVALID_DEVICE)
                {
                    int deviceID = event.getDeviceId();
                    DeviceInfo deviceInfo = null;

                    // The matching DeviceInfo supplies the per-axis mPresent flags that say which
                    // axes this device reports.
                    for(DeviceInfo dev : mGameControllerInfo)
                    {
                        if(dev.mID == deviceID)
                        {
                            deviceInfo = dev;
                            break;
                        }
                    }

                    if(deviceInfo == null)
                    {
                        Debug.warn(TAG, "couldn't find deviceInfo for gamepad\n");
                        return false;
                    }

                    //Update the state
                    if(deviceInfo.mAxes[0].mPresent)
                        mGameControllerState[number].mThumbLX = getAxisValue(MotionEvent.AXIS_X, event);

                    if(deviceInfo.mAxes[1].mPresent)
                        mGameControllerState[number].mThumbLY = getAxisValue(MotionEvent.AXIS_Y, event);

                    if(deviceInfo.mAxes[2].mPresent)
                        mGameControllerState[number].mThumbRX = getAxisValue(MotionEvent.AXIS_Z, event);

                    if(deviceInfo.mAxes[3].mPresent)
                        mGameControllerState[number].mThumbRY = getAxisValue(MotionEvent.AXIS_RZ, event);
                        
                    if(deviceInfo.mAxes[4].mPresent)
                        mGameControllerState[number].mLTrigger = getAxisValue(MotionEvent.AXIS_LTRIGGER, event);

                    if(deviceInfo.mAxes[5].mPresent)
                        mGameControllerState[number].mRTrigger = getAxisValue(MotionEvent.AXIS_RTRIGGER, event);

                    // Brake and gas are written after LTRIGGER and RTRIGGER, so when both kinds
                    // are present the brake and gas readings win.
                    if(deviceInfo.mAxes[9].mPresent)
                        mGameControllerState[number].mLTrigger = getAxisValue(MotionEvent.AXIS_BRAKE, event);

                    if(deviceInfo.mAxes[8].mPresent)
                        mGameControllerState[number].mRTrigger = getAxisValue(MotionEvent.AXIS_GAS, event);

                    // Triggers should map to triggers (discrete and buttons)
                    mGameControllerState[number].mButtons &= ~0xc00;

                    // The two trigger bits were just cleared, so they follow the analog value:
                    // LTrigger 0.7 sets 0x400, a later 0.3 leaves it clear, and exactly 0.5 does
                    // not count as pressed.
                    if(mGameControllerState[number].mLTrigger > 0.5f)
                        mGameControllerState[number].mButtons |= 0x400; //left trigger

                    if(mGameControllerState[number].mRTrigger > 0.5f)
                        mGameControllerState[number].mButtons |= 0x800; //right trigger

                    // hasKeys returns one flag per keycode passed. If the device declares DPAD_UP,
                    // its dpad is handled from key events in processButtonEvent and the hat axes
                    // are ignored here.
                    boolean dPadCapable = event.getDevice().hasKeys(KeyEvent.KEYCODE_DPAD_UP)[0];

                    //Some controllers report dpad as just axis not keys
                    if (!dPadCapable)
                    {
                        // Hat values map to the same bits setDPadState uses: X -1 sets 4 (left), X
                        // +1 sets 8 (right), Y -1 sets 1 (up) and Y +1 sets 2 (down). Values
                        // within ±0.5 leave that direction clear.
                        float dPadAxisX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                        float dPadAxisY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

                        //Clear dpad
                        mGameControllerState[number].mButtons &= ~0xf;

                        //left - right (x)
                        if (dPadAxisX < -0.5f)
                            mGameControllerState[number].mButtons |= 4;
                        else if (dPadAxisX > 0.5f)
                            mGameControllerState[number].mButtons |= 8;

                        //up - down (y)
                        if (dPadAxisY < -0.5f)
                            mGameControllerState[number].mButtons |= 1;
                        else if (dPadAxisY > 0.5f)
                            mGameControllerState[number].mButtons |= 2;
                    }

                    ret = true;

                    // Called once, after every axis and bit of the slot has been updated for this
                    // event.
                    mGameControllerState[number].refresh(number);
                }
                else
                {
                    ret = true;
                }
            }
        }
        else if ((source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
        {
            //Keyboard motion events are ignored
        }
        else if ((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE || 
            (source & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS ||
            (source & InputDevice.SOURCE_TOUCH_NAVIGATION) == InputDevice.SOURCE_TOUCH_NAVIGATION ||
            (source & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN ||
            (source & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD ||
            (source & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL) 
        {
            // The masked action drops the pointer-index bits, so only the action type is compared.
            int action = event.getActionMasked();

            switch(action)
            {
            case MotionEvent.ACTION_HOVER_MOVE:

                    if (mInputManager != null)
                    {
                        mCursorPos.update(event);

                        int relx = mCursorPos.getRelativeX();
                        int rely = mCursorPos.getRelativeY();

                        // Both branches send the same relative delta and differ only in the
                        // absolute position reported.
                        if (mAndroidMouseWarping)
                        {

                            //Use the coordinates we got from hover-move
                            addMouseMoveEvent(relx,
                                              rely,
                                              mCursorPos.getX(), 
                                              mCursorPos.getY(),
                                              mDisplayWidth,
                                              mDisplayHeight);
                        }
                        else
                        {
                            //Use the fake coordinates
                            mFakeMouseWarpX += relx;
                            mFakeMouseWarpY += rely;

                            addMouseMoveEvent(relx,
                                              rely,
                                              mFakeMouseWarpX,
                                              mFakeMouseWarpY,
                                              mDisplayWidth,
                                              mDisplayHeight);
                        }

                        ret = true;
                    }
                break;

            case MotionEvent.ACTION_SCROLL:
                {
                    // Scroll accumulates across events, e.g. VSCROLL 0.4 three times within 50 ms
                    // gives 0.4, 0.8, then 1.2, which sends one wheel step of 1 and resets to 0. A
                    // gap longer than MOUSE_WHEEL_CLEAR_TIME drops the partial sum before adding.
                    long now = System.currentTimeMillis();

                    if ((now - mMouseWheelTime) > MOUSE_WHEEL_CLEAR_TIME)
                    {
                        mMouseWheelX = 0;
                        mMouseWheelY = 0;
                    }
                    mMouseWheelTime = now;

                    float dx = event.getAxisValue(MotionEvent.AXIS_HSCROLL); //x
                    if (dx != 0)
                    {
                        //horizontal wheel delta
                        mMouseWheelX += dx;

                        // The cast truncates and the remainder is discarded, so 1.7 sends 1 and
                        // the 0.7 is lost when the sum is reset to 0.
                        if (mMouseWheelX >= 1.0 ||
                            mMouseWheelX <= -1.0)
                        {
                            addMouseWheelEvent((int) mMouseWheelX, 0, (int) event.getX(), (int)event.getY(), mDisplayWidth, mDisplayHeight);
                            ret = true;
                            mMouseWheelX = 0;
                        }
                    }

                    float dy = event.getAxisValue(MotionEvent.AXIS_VSCROLL); //y
                    if (dy != 0)
                    {
                        //vertical wheel delta
                        mMouseWheelY += dy;

                        if (mMouseWheelY >= 1.0 ||
                            mMouseWheelY <= -1.0)
                        {
                            addMouseWheelEvent(0, (int) mMouseWheelY, (int) event.getX(), (int)event.getY(), mDisplayWidth, mDisplayHeight);
                            ret = true;
                            mMouseWheelY = 0;
                        }
                    }
                }
                break;
            }
        }
        else 
        {
            // Sources not matched above are only logged, and ret stays false.
            Debug.fixme(TAG, "Unknown input source for motion event! {event = " + event.toString() + "}\n");
        }

        return ret;
    }

    /**
     * Produces native button events only for mouse-source events; returns true before
     * initialization and false for other sources. pressed compares the unmasked action with
     * ACTION_DOWN, so any other action is treated as a release.
     */
    public static boolean processTouchEvent(MotionEvent event)
    {
        boolean pressed = event.getAction() == MotionEvent.ACTION_DOWN;
        int source = event.getSource();

        boolean ret = true;

        if (mInitialized)
        {
            ret = false;

            if ((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) 
            {
                int delta = 0;

                // The current mask is compared with the stored one below, and stored for the next
                // event whatever this event reports.
                int buttonState = event.getButtonState();

                //If we're pressed then the current state
                //has the added bits.  If we've released
                //the button then the current state may
                //not have the removed bits.  The mask
                //from the last frame is more accurate.
                if (pressed)
                {
                    //bits that were added
                    delta = buttonState & ~mMouseButtonState;
                }
                else
                {
                    //bits that were removed
                    delta = mMouseButtonState & ~buttonState;
                }

                //Track the state for the next frame
                mMouseButtonState = buttonState;

                //0th bit
                if ((delta & MotionEvent.BUTTON_PRIMARY) != 0)
                {
                    // The else-if chain reports at most one button per event, checking primary
                    // first. For example, from mask 0, a press with primary and secondary gives
                    // delta 3 and only button 0 is sent.
                    addMouseButtonEvent(0, pressed == false, (int) event.getX(), (int) event.getY(), mDisplayWidth, mDisplayHeight);
                    ret = true;
                }
                else
                //1st bit
                if ((delta & MotionEvent.BUTTON_SECONDARY) != 0)
                {
                    addMouseButtonEvent(1, pressed == false, (int) event.getX(), (int) event.getY(), mDisplayWidth, mDisplayHeight);
                    ret = true;
                }
                else
                //2nd bit
                if ((delta & MotionEvent.BUTTON_TERTIARY) != 0)
                {
                    addMouseButtonEvent(2, pressed == false, (int) event.getX(), (int) event.getY(), mDisplayWidth, mDisplayHeight);
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Sets or clears the given bits in the slot's button mask; number must be a valid slot index.
     */
    static void setButtonState(int number, int button, boolean down)
    {
        if (down)
            mGameControllerState[number].mButtons |= button;
        else
            mGameControllerState[number].mButtons &= (~button);
    }

    /**
     * Clears the opposite direction before setting or clearing this one, so a press of left after
     * right leaves only bit 4, while a release clears only its own bit. Returns false for any
     * other scan code.
     */
    static boolean setDPadStateByScancode(int number, int scanCode, boolean down)
    {
        boolean ret = true;

        switch (scanCode)
        {
        case 704: //left
            mGameControllerState[number].mButtons &= ~8;
            setButtonState(number, 4, down);
            break;

        case 705: //right
            mGameControllerState[number].mButtons &= ~4;
            setButtonState(number, 8, down);
            break;

        case 706: //up
            mGameControllerState[number].mButtons &= ~2;
            setButtonState(number, 1, down);
            break;

        case 707: //down
            mGameControllerState[number].mButtons &= ~1;
            setButtonState(number, 2, down);
            break;

        default:
            ret = false;
            break;
        }

        return ret;
    }

    /**
     * Uses the same opposite-direction rule as setDPadStateByScancode; DPAD_CENTER clears all four
     * direction bits, and any other keycode returns false.
     */
    static boolean setDPadState(int number, int key, boolean down)
    {
        boolean ret = true;

        switch (key) 
        {
        case KeyEvent.KEYCODE_DPAD_UP:
            mGameControllerState[number].mButtons &= ~2;
            setButtonState(number, 1, down);
            break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            mGameControllerState[number].mButtons &= ~1;
            setButtonState(number, 2, down);
            break;

        case KeyEvent.KEYCODE_DPAD_LEFT:
            mGameControllerState[number].mButtons &= ~8;
            setButtonState(number, 4, down);
            break;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
            mGameControllerState[number].mButtons &= ~4;
            setButtonState(number, 8, down);
            break;

        case KeyEvent.KEYCODE_DPAD_CENTER:
            mGameControllerState[number].mButtons &= ~0xf;
            break;

        default:
            ret = false;
            break;
        }

        return ret;
    }

    /**
     * Returns whether the key event was consumed, and true before initialization. Gamepad keys
     * update a slot's button mask and refresh it. Keyboard keys go to native code, except SEARCH,
     * which becomes a button on slot 0.
     */
    public static boolean processButtonEvent(KeyEvent event) 
    {
        boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
        int source = event.getSource();

        boolean ret = true;

        if (mInitialized)
        {
            ret = false;

            //A dpad only counts here when it isn't also a keyboard
            if ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & (InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD)) == InputDevice.SOURCE_DPAD) 
            {
                boolean refresh = false;

                int number = getDeviceNumber(event);
                int keyCode = event.getKeyCode();

                //Ignore canceled events or anything from an unmapped device
                if ((event.getFlags() & KeyEvent.FLAG_CANCELED) != 0 ||
                    number == INVALID_DEVICE)
                {
                    // Canceled events and events from devices with no slot are consumed without
                    // any state change.
                    return true;
                }

                ret = true;

                switch (keyCode) 
                {
                // A press sets the button's bit and the release clears it, e.g. A down sets 0x1000
                // in the slot's mask.
                case KeyEvent.KEYCODE_BUTTON_A:
                    setButtonState(number, 0x1000, pressed);
                    refresh = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_B:
                    setButtonState(number, 0x2000, pressed);
                    refresh = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_X:
                    setButtonState(number, 0x4000, pressed);
                    refresh = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_Y:
                    setButtonState(number, 0x8000, pressed);
                    refresh = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_L1:
                    setButtonState(number, 0x100, pressed);
                    refresh = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_R1:
                    setButtonState(number, 0x200, pressed);
                    refresh = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    setButtonState(number, 0x40, pressed);
                    refresh = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    setButtonState(number, 0x80, pressed);
                    refresh = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_START:
                    setButtonState(number, 0x10, pressed);
                    refresh = true;
                    break;

                // These three keycodes share bit 0x20, so releasing any one of them clears the bit
                // even if another is still held.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                case KeyEvent.KEYCODE_PROG_RED:
                    setButtonState(number, 0x20, pressed);
                    refresh = true;
                    break;

                // Keys that are not dpad keys make setDPadState return false, so the event is
                // reported as unconsumed, though refresh still runs. Java matches case labels
                // whatever their order, so KEYCODE_UNKNOWN below still reaches its own case.
                default:
                    //For these devices dpad comes through as button events
                    //rather than joystick events
                    refresh = true;
                    ret = setDPadState(number, keyCode, pressed);
                    break;

                case KeyEvent.KEYCODE_UNKNOWN:
                    {
                        refresh = true;
                        // Keys without a keycode are checked against the dpad scan codes instead.
                        ret = setDPadStateByScancode(number, event.getScanCode(), pressed);
                    }
                    break;
                }

                if (refresh)
                    mGameControllerState[number].refresh(number);
            }
            else if ((source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
            {
                boolean refresh = false;

                int keyCode = event.getKeyCode();

                ret = true;

                switch (keyCode)
                {
                case KeyEvent.KEYCODE_SEARCH:
                    //The search key is reported as a button on the first gamepad
                    refresh = true;
                    // Slot 0's state is changed whether or not a gamepad uses that slot.
                    setButtonState(0, 0x10000, pressed);
                    break;

                default:
                    // Multi-key events are logged and dropped, yet ret stays true, so they still
                    // count as consumed.
                    if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
                    {
                        Debug.fixme(TAG, "ACTION_MULTIPLE not yet supported\n");
                        break;
                    }

                    // Reported as released for ACTION_UP and as a repeat when the repeat count is
                    // not zero.
                    addKeyboardEvent(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_UP, event.getRepeatCount() != 0);
                    break;
                }

                if (refresh)
                    mGameControllerState[0].refresh(0);
            }
            else if ((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) 
            {
            }
            else if ((source & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS) 
            {
            }
            else if ((source & InputDevice.SOURCE_TOUCH_NAVIGATION) == InputDevice.SOURCE_TOUCH_NAVIGATION) 
            {
            }
            else if ((source & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) 
            {
            }
            else if ((source & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) 
            {
            }
            else if ((source & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL) 
            {
            }
            else 
            {
                // Key events from the mouse, stylus, touch and trackball sources fall into the
                // empty branches above and, like unknown sources, leave ret false.
                Debug.fixme(TAG, "Unknown input source for key event! {event = " + event.toString() + "}\n");
            }
        }

        return ret;
    }

    /**
     * Returns the lowest free slot and records it for systemNumber, or -1 if the number is out of
     * range or every usable slot is taken. For example, map entries 0 and 1 already used give
     * reverse slots 0 and 1, so slot 2 is chosen.
     */
    public static int findDeviceSlot(int systemNumber)
    {
        Debug.trace(TAG, "searching for an open slot for the system device number " + systemNumber + ".\n");

        if (systemNumber >= mGameControllerMap.length ||
            systemNumber < 0)
        {
            return -1;
        }

        // Reverse map from slot to system number, where -1 marks a slot no system number owns.
        int[] reverseMap = new int[mGameControllerMap.length];

        for (int j = 0; j < reverseMap.length; ++j)
        {
            reverseMap[j] = -1;
        }

        for (int i = 0; i < mGameControllerMap.length; ++i)
        {
            if (mGameControllerMap[i] != -1)
                reverseMap[mGameControllerMap[i]] = i;
        }

        for (int k = 0; k < reverseMap.length; ++k)
        {
            //If we find a -1 then we've found a free slot
            if (reverseMap[k] == -1)
            {
                Debug.trace(TAG, "found an empty slot at " + k + ".  Mapping the system device number " + systemNumber + " to slot " + k + ".\n");

                // The first free index may lie past the usable slots, e.g. 4 when slots 0 to 3 are
                // taken; that counts as full and returns -1 without a mapping.
                if (k < GAMEPAD_COUNT)
                    mGameControllerMap[systemNumber] = k;
                else
                    break;

                return k;
            }
        }

        Debug.trace(TAG, "ERROR-> the device table is full.  No where to store the new device with number " + systemNumber + ".\n");
        return -1;
    }

    //===-------------------------------------------------------===//
    // CheckDeviceTask
    //===-------------------------------------------------------===//

    private static class CheckDeviceTask extends TimerTask 
    {
        public int mDeviceID;
        public Timer mTimer;

        public CheckDeviceTask(int deviceID, Timer timer)
        {
            mDeviceID = deviceID;
            mTimer = timer;
        }

        /**
         * Runs once on the Timer's own thread. It adds the device when collect accepts it and it
         * is not already listed, and cancels its Timer on both paths so that thread ends.
         */
        @Override
        public void run() 
        {
            Debug.trace(TAG, "device " + mDeviceID + " was added to the system.\n");

            DeviceInfo newDev =  DeviceInfo.collect(mDeviceID, true);
            if (newDev == null)
            {
                Debug.err(TAG, "ERROR-> failed collect info on the new device.  This may not be a gamepad.  Ignoring...\n");

                mTimer.cancel();
                mTimer = null;
            }
            else
            {
                if (!mGameControllerInfo.contains(newDev))
                {
                    mGameControllerInfo.add(newDev);
                }

                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * Each connection creates its own Timer, so several devices added close together are checked
     * independently.
     */
    public static void deviceAdded(int deviceID)
    {
        Debug.trace(TAG, "got a device connection event for device ID " + deviceID + ".  Checking on the device in " + DEVICE_ADD_DELAY + " milliseconds.\n");

        Timer timer = new Timer();
        timer.schedule(new CheckDeviceTask(deviceID, timer), DEVICE_ADD_DELAY);
    }

    /**
     * Removes the gamepad with this Android device ID; an unknown ID is only logged.
     */
    public static void deviceRemoved(int deviceID)
    {
        int idx = INVALID_DEVICE;

        Debug.trace(TAG, "device " + deviceID + " was removed from the system\n");

        for (int j = 0; j < mGameControllerInfo.size(); ++j)
        {
            if (mGameControllerInfo.get(j).mID == deviceID)
            {
                idx = j;
                break;
            }
        }

        if (idx == INVALID_DEVICE)
        {
            Debug.err(TAG, "ERROR-> failed to find the device " + deviceID + " in the devices list.\n");
        }
        else
        {
            DeviceInfo dev = mGameControllerInfo.get(idx);

            // Clears the map entry at the device's mOriginalNumber, then releases the device
            // before it leaves the list.
            mGameControllerMap[dev.mOriginalNumber] = INVALID_DEVICE;
            dev.remove();
            mGameControllerInfo.remove(idx);
            
            // When the last gamepad is removed, a toast is shown and native code is told through
            // onGamepadsLost.
            if(mGameControllerInfo.size() == 0)
            {
                MainActivity.setDebugToastText("Gamepad Disconnected...");
                onGamepadsLost();
            }
        }
    }
}

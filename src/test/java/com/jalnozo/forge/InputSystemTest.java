/*
 * Checks how InputSystem routes gamepad, keyboard and mouse input to the engine. Gamepads are
 * registered with Robolectric's InputManager shadow, then initDevices runs, then synthetic
 * KeyEvents and MotionEvents go through processButtonEvent, processMotionEvent and
 * processTouchEvent. Results are read two ways: from the per-slot DeviceState objects, and from
 * the "engine: ..." lines recorded in a temp file named by the "engine.log" system property. setUp
 * and tearDown both clear InputSystem's statics, so each test starts with no accessory manager,
 * mouse warping on, no mouse buttons and a 1920x1080 display. The accessory tests route
 * bindService to an AccessoryBinder before initDevices and idle the main looper so the connection
 * completes.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.RemoteException;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalnozo.blakepairing.stub.AccessoryBinder;
import com.jalnozo.shieldtech.accessories.Accessory;
import com.jalnozo.shieldtech.accessories.AccessoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gamepads, keyboard and mouse through InputSystem after initDevices, with gamepads added to
 * Robolectric's input devices; what reached the engine is read back from the engine stand-in's log.
 * Controller accessories and rumble, with the accessory-service stand-in bound.
 */
@RunWith(RobolectricTestRunner.class)
public class InputSystemTest {

    /**
     * GAMEPAD is the source that key events carry, while PAD_SOURCES is set on every device addPad
     * builds; stick and hat motion events use SOURCE_JOYSTICK instead.
     */
    static final int GAMEPAD = InputDevice.SOURCE_GAMEPAD, PAD_SOURCES = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
    /**
     * These eight axes each get a range from -1 to 1, which covers both sticks, both analog
     * triggers and the two hat axes.
     */
    static final int[] STICK_AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};

    Application app;
    ShadowInputManager inputs;
    /**
     * Each test gets a new temp file, and its path is published through the "engine.log" property
     * so engine() can read back what reached the engine.
     */
    File engineLog;

    @Before
    public void setUp() throws Exception {
        // Loaded before any InputSystem call, because native methods cannot be called until their
        // library is loaded.
        System.loadLibrary("forge");
        app = RuntimeEnvironment.getApplication();
        inputs = shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE));
        engineLog = File.createTempFile("engine", ".log");
        // Set before any InputSystem call so every engine line of this test lands in this test's
        // file.
        System.setProperty("engine.log", engineLog.getPath());
        // Cleared before each test as well as after, so a test never sees static state left behind
        // by another test class that uses the same statics.
        resetStatics();
    }

    @After
    public void tearDown() {
        resetStatics();
        System.clearProperty("engine.log");
        engineLog.delete();
    }

    /** The input classes keep their state in statics, which outlive one test's application. */
    void resetStatics() {
        // Only theNoRumbleMarkerSkipsTheAccessoryService creates this marker, and deleting it here
        // keeps it from suppressing the accessory service in later tests.
        new File(app.getExternalFilesDir(null), ".norumble").delete();
        InputSystem.mAccessoryManager = null;
        InputSystem.mAndroidMouseWarping = true;
        // The mouse tests rely on a button state of 0, so the first BUTTON_PRIMARY press shows up
        // as a change.
        InputSystem.mMouseButtonState = 0;
        // The width and height set here appear as the last two arguments of every mouse call the
        // engine receives, for example "addMouseMoveEvent(10, -5, 110, 195, 1920, 1080)".
        InputSystem.mDisplayWidth = 1920;
        InputSystem.mDisplayHeight = 1080;
        PreferencesManager.externalStorage = null;
        // The singleton is cleared through reflection, so each test's initDevices builds a new
        // manager bound to that test's own binder.
        ReflectionHelpers.setStaticField(AccessoryManager.class, "sInstance", null);
        // The hot-plug test asserts that this field stays null until the last gamepad is removed,
        // so it must not carry text over from an earlier test.
        ReflectionHelpers.setStaticField(MainActivity.class, "mOSDToastText", null);
        MainActivity.g_instance = null;
    }

    /** A gamepad with both sticks, analog triggers and a hat, each axis with a flat zone of 0.1. */
    InputDevice addPad(int id, int controllerNumber) {
        // The id is the device id that events carry, and the controller number decides the slot;
        // slots are handed out in controller order, not in the order devices are added.
        InputDevice.Builder b = new InputDevice.Builder().setId(id).setControllerNumber(controllerNumber)
                .setName("pad " + id).setSources(PAD_SOURCES);
        // The arguments are axis, source, min, max, flat, fuzz and resolution, so values with a
        // magnitude under 0.1 fall inside the flat zone.
        for (int axis : STICK_AXES)
            b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f);
        InputDevice device = b.build();
        // Registering with the shadow makes the device visible to InputDevice.getDevice and to the
        // device enumeration inside initDevices.
        inputs.addInputDevice(device);
        return device;
    }

    /**
     * Builds a KeyEvent with repeat count 0, meta state 0 and scan code 0, then attaches the
     * registered device for deviceId.
     */
    static KeyEvent key(int action, int code, int deviceId, int source) {
        return withDevice(new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, source));
    }

    /** Robolectric's events answer getDevice only with the device the test gives them. */
    static <T extends InputEvent> T withDevice(T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(event.getDeviceId()));
        return event;
    }

    /**
     * axisValues holds (axis, value) pairs, so an odd count would index past the end. For example,
     * (AXIS_X, 100f, AXIS_Y, 200f) sets x=100 and y=200 on the single pointer.
     */
    static MotionEvent motion(int action, int deviceId, int source, int buttons, float... axisValues) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        // Mouse events get TOOL_TYPE_MOUSE, and every other source gets TOOL_TYPE_UNKNOWN.
        p.toolType = source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2)
            c.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        // Creates one pointer with meta state 0 and precision 1 in both directions; the button
        // state comes from the buttons argument and the source from the source argument.
        return withDevice(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, buttons, 1f, 1f, deviceId, 0, source, 0));
    }

    /**
     * The whole file is re-read on each call, so a test can compare line counts before and after
     * an event to prove nothing was sent.
     */
    List<String> engine() throws Exception {
        return Files.readAllLines(engineLog.toPath());
    }

    String lastEngineCall() throws Exception {
        List<String> lines = engine();
        // Returns "" when nothing has been logged, so a startsWith or equals check fails as an
        // ordinary assertion rather than an index error.
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    /** The input-device listeners registered with the system's input manager. */
    static List<Object> inputDeviceListeners() throws Exception {
        // Reads the framework's private listener list through reflection; each entry is a delegate
        // whose mListener field holds the registered listener.
        Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.hardware.input.InputManagerGlobal"), "getInstance");
        List<Object> listeners = new ArrayList<>();
        for (Object delegate : (List<?>) ReflectionHelpers.getField(global, "mInputDeviceListeners"))
            listeners.add(ReflectionHelpers.getField(delegate, "mListener"));
        return listeners;
    }

    /**
     * The index is a slot number, not a device id; mGameControllerMap translates between the two.
     */
    static DeviceState slot(int n) {
        return InputSystem.mGameControllerState[n];
    }

    @Test
    public void gamepadsTakeSlotsInControllerOrderAndButtonsReachTheEngine() throws Exception {
        // Device 3 (controller 2) is added before device 8 (controller 1).
        addPad(3, 2);
        addPad(8, 1);
        InputSystem.initDevices(app);

        // Map entries sit at index controller number minus one and hold the slot: controller 1
        // (device 8) gets slot 0, and controller 2 (device 3) gets slot 1.
        assertEquals(0, InputSystem.mGameControllerMap[0]);
        assertEquals(1, InputSystem.mGameControllerMap[1]);
        assertEquals(2, InputSystem.mGameControllerInfo.size());

        // Pairs of key code and expected mButtons bit; BACK, SELECT and PROG_RED all map to the
        // same bit, 0x20.
        int[][] bits = {{KeyEvent.KEYCODE_BUTTON_A, 0x1000}, {KeyEvent.KEYCODE_BUTTON_B, 0x2000},
                {KeyEvent.KEYCODE_BUTTON_X, 0x4000}, {KeyEvent.KEYCODE_BUTTON_Y, 0x8000},
                {KeyEvent.KEYCODE_BUTTON_L1, 0x100}, {KeyEvent.KEYCODE_BUTTON_R1, 0x200},
                {KeyEvent.KEYCODE_BUTTON_THUMBL, 0x40}, {KeyEvent.KEYCODE_BUTTON_THUMBR, 0x80},
                {KeyEvent.KEYCODE_BUTTON_START, 0x10}, {KeyEvent.KEYCODE_BACK, 0x20},
                {KeyEvent.KEYCODE_BUTTON_SELECT, 0x20}, {KeyEvent.KEYCODE_PROG_RED, 0x20}};
        // Each key is released before the next one is pressed, so mButtons holds exactly the one
        // expected bit at each check.
        for (int[] b : bits) {
            // Device 3 is controller 2, so slot 1.
            assertTrue(InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, b[0], 3, GAMEPAD)));
            assertEquals(b[1], slot(1).mButtons);
            // The engine line begins with the slot and then the buttons in hex; for BUTTON_A this
            // is "nativeRefresh(1, 0x1000,". The last line is also used as the failure message.
            assertTrue(lastEngineCall(), lastEngineCall().startsWith(
                    "engine: DeviceState.nativeRefresh(1, 0x" + Integer.toHexString(b[1]) + ","));
            InputSystem.processButtonEvent(key(KeyEvent.ACTION_UP, b[0], 3, GAMEPAD));
            assertEquals(0, slot(1).mButtons);
        }
        // Every event came from device 3, so the other pad's slot is never touched.
        assertEquals(0, slot(0).mButtons);
    }

    @Test
    public void dPadKeysScanCodesAndHatSetOneDirectionPerAxis() throws Exception {
        addPad(4, 1);
        addPad(5, 2);
        // Only device 4 reports a d-pad key. That makes it the pad whose d-pad comes from keys,
        // while device 5 must report its d-pad through the hat axes.
        inputs.addInputDeviceKeys(4, new int[] {KeyEvent.KEYCODE_DPAD_UP});
        InputSystem.initDevices(app);

        InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 4, GAMEPAD));
        InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 4, GAMEPAD));
        InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 4, GAMEPAD));
        // Traced through the code: pressing right (8) replaced left (4) on the same axis, and up
        // (1) was then added, giving 8|1.
        assertEquals(8 | 1, slot(0).mButtons);
        // Unknown key code: the d-pad comes from the scan code (707 = down clears up).
        assertTrue(InputSystem.processButtonEvent(withDevice(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 0, 0, 0, 4, 707, 0, GAMEPAD))));
        assertEquals(8 | 2, slot(0).mButtons);
        // A pad with d-pad keys keeps them while its sticks move; the hat is not read.
        InputSystem.processMotionEvent(motion(MotionEvent.ACTION_MOVE, 4, InputDevice.SOURCE_JOYSTICK, 0,
                MotionEvent.AXIS_HAT_X, -1f));
        assertEquals(8 | 2, slot(0).mButtons);
        // CENTER clears both axes, taking the buttons from 8|2 to 0.
        InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 4, GAMEPAD));
        assertEquals(0, slot(0).mButtons);
        // A non-d-pad key on a gamepad is left to the system.
        assertFalse(InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 4, GAMEPAD)));

        // Pad 5 reports its d-pad only as hat axes.
        InputSystem.processMotionEvent(motion(MotionEvent.ACTION_MOVE, 5, InputDevice.SOURCE_JOYSTICK, 0,
                MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, 1f));
        // A hat reading of x=-1 and y=1 gives left (4) plus down (2).
        assertEquals(4 | 2, slot(1).mButtons);
        InputSystem.processMotionEvent(motion(MotionEvent.ACTION_MOVE, 5, InputDevice.SOURCE_JOYSTICK, 0,
                MotionEvent.AXIS_HAT_X, 1f));
        // HAT_Y is absent from this event and reads 0, so the down bit is dropped and only right
        // (8) remains.
        assertEquals(8, slot(1).mButtons);
    }

    @Test
    public void axesHonourTheFlatZoneAndTriggersSetTheirBits() throws Exception {
        addPad(6, 1);
        InputSystem.initDevices(app);

        // X at 0.05 and RZ at -0.09 fall inside the 0.1 flat zone. Y at -0.5 and Z at 0.25 pass
        // through unchanged. Of the two triggers, only the left one at 0.8 sets a button bit; the
        // right one at 0.4 does not.
        assertTrue(InputSystem.processMotionEvent(motion(MotionEvent.ACTION_MOVE, 6, InputDevice.SOURCE_JOYSTICK, 0,
                MotionEvent.AXIS_X, 0.05f, MotionEvent.AXIS_Y, -0.5f, MotionEvent.AXIS_Z, 0.25f,
                MotionEvent.AXIS_RZ, -0.09f, MotionEvent.AXIS_LTRIGGER, 0.8f, MotionEvent.AXIS_RTRIGGER, 0.4f)));
        DeviceState s = slot(0);
        assertEquals(0f, s.mThumbLX, 0f);
        assertEquals(-0.5f, s.mThumbLY, 0f);
        assertEquals(0.25f, s.mThumbRX, 0f);
        assertEquals(0f, s.mThumbRY, 0f);
        assertEquals(0x400, s.mButtons);
        // The arguments are slot, buttons, left stick x/y, right stick x/y, left trigger and right
        // trigger, with three decimals. The triggers go to the engine as raw values even when they
        // set no bit.
        assertEquals("engine: DeviceState.nativeRefresh(0, 0x400, 0.000, -0.500, 0.250, 0.000, 0.800, 0.400)",
                lastEngineCall());

        InputSystem.processMotionEvent(motion(MotionEvent.ACTION_MOVE, 6, InputDevice.SOURCE_JOYSTICK, 0,
                MotionEvent.AXIS_RTRIGGER, 0.9f));
        // The right trigger at 0.9 sets 0x800, and the left trigger, absent from this event, reads
        // 0, which clears 0x400.
        assertEquals(0x800, s.mButtons);
    }

    @Test
    public void eventsFromAnUnmappedDeviceAreConsumedAndChangeNothing() throws Exception {
        // A named device that is not a gamepad (id 0, no controller number) gets no slot.
        inputs.addInputDevice(ShadowInputDevice.makeInputDeviceNamed("not a pad"));
        addPad(2, 1);
        InputSystem.initDevices(app);
        // Only the real pad is counted, even though two devices are registered.
        assertEquals(1, InputSystem.mGameControllerInfo.size());
        // Records the line count so the check at the end can prove no engine call was made.
        int calls = engine().size();

        // Both events are reported as handled, even though they come from a device with no slot.
        assertTrue(InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, GAMEPAD)));
        assertTrue(InputSystem.processMotionEvent(motion(MotionEvent.ACTION_MOVE, 0, InputDevice.SOURCE_JOYSTICK, 0,
                MotionEvent.AXIS_X, 1f)));
        assertEquals(0, slot(0).mButtons);
        assertEquals(calls, engine().size());
    }

    @Test
    public void keyboardKeysGoToTheEngineAndSearchIsAButtonOfSlotZero() throws Exception {
        InputSystem.initDevices(app);
        int kb = InputDevice.SOURCE_KEYBOARD;

        InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 1, kb));
        // Built without withDevice and with a repeat count of 3, this event is the one logged as
        // "(51, false, true)".
        InputSystem.processButtonEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 3, 0, 1, 0, 0, kb));
        InputSystem.processButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, 1, kb));
        List<String> calls = engine();
        // KEYCODE_W is 51. The second flag is set only on release and the third only on the
        // repeated press.
        assertTrue(calls.contains("engine: InputSystem.addKeyboardEvent(51, false, false)"));
        assertTrue(calls.contains("engine: InputSystem.addKeyboardEvent(51, false, true)"));
        assertTrue(calls.contains("engine: InputSystem.addKeyboardEvent(51, true, false)"));

        // No gamepad is registered, yet SEARCH still sets a bit in slot 0 and refreshes that slot
        // in the engine.
        assertTrue(InputSystem.processButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH, 1, kb)));
        assertEquals(0x10000, slot(0).mButtons);
        assertTrue(lastEngineCall().startsWith("engine: DeviceState.nativeRefresh(0, 0x10000,"));
        InputSystem.processButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH, 1, kb));
        assertEquals(0, slot(0).mButtons);
    }

    @Test
    public void mouseButtonsHoverWarpAndWheel() throws Exception {
        InputSystem.initDevices(app);
        int mouse = InputDevice.SOURCE_MOUSE;
        float[] at = {MotionEvent.AXIS_X, 100f, MotionEvent.AXIS_Y, 200f};

        // Buttons: the changed bit names the button, release compares with the previous state.
        InputSystem.processTouchEvent(motion(MotionEvent.ACTION_DOWN, 1, mouse, MotionEvent.BUTTON_PRIMARY, at));
        // The first argument is the button number (0 for primary), then the released flag,
        // position, and display size.
        assertEquals("engine: InputSystem.addMouseButtonEvent(0, false, 100, 200, 1920, 1080)", lastEngineCall());
        InputSystem.processTouchEvent(motion(MotionEvent.ACTION_DOWN, 1, mouse,
                MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY, at));
        // Only the secondary bit changed from the previous state, so this is button 1.
        assertEquals("engine: InputSystem.addMouseButtonEvent(1, false, 100, 200, 1920, 1080)", lastEngineCall());
        // The previous state was primary plus secondary and the new state is secondary only, so
        // primary (0) is reported as released.
        InputSystem.processTouchEvent(motion(MotionEvent.ACTION_UP, 1, mouse, MotionEvent.BUTTON_SECONDARY, at));
        assertEquals("engine: InputSystem.addMouseButtonEvent(0, true, 100, 200, 1920, 1080)", lastEngineCall());

        // Hover with real warping: the absolute position and the move since the last one.
        InputSystem.processMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, 1, mouse, 0, at));
        assertTrue(InputSystem.processMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, 1, mouse, 0,
                MotionEvent.AXIS_X, 110f, MotionEvent.AXIS_Y, 195f)));
        // Moving from (100, 200) to (110, 195) gives a move of (10, -5) along with the absolute
        // position.
        assertEquals("engine: InputSystem.addMouseMoveEvent(10, -5, 110, 195, 1920, 1080)", lastEngineCall());

        // Fake warping: warpToPoint scales to the display, hover moves add up from there.
        InputSystem.mAndroidMouseWarping = false;
        // The point is scaled from 1280x720 to 1920x1080: 640 becomes 960 and 360 becomes 540.
        InputSystem.warpToPoint(640, 360, 1280, 720);
        InputSystem.processMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, 1, mouse, 0,
                MotionEvent.AXIS_X, 130f, MotionEvent.AXIS_Y, 190f));
        // The hover moved by (20, -5) from the previous (110, 195), and that move added to (960,
        // 540) gives (980, 535).
        assertEquals("engine: InputSystem.addMouseMoveEvent(20, -5, 980, 535, 1920, 1080)", lastEngineCall());

        // Wheel: half steps add up to one; whole steps go at once, either way.
        int calls = engine().size();
        // The first 0.5 is only accumulated and returns false; the second brings the total to 1,
        // returns true and makes exactly one engine call.
        assertFalse(InputSystem.processMotionEvent(motion(MotionEvent.ACTION_SCROLL, 1, mouse, 0, MotionEvent.AXIS_VSCROLL, 0.5f)));
        assertTrue(InputSystem.processMotionEvent(motion(MotionEvent.ACTION_SCROLL, 1, mouse, 0, MotionEvent.AXIS_VSCROLL, 0.5f)));
        assertEquals(calls + 1, engine().size());
        // The horizontal amount comes before the vertical one, so a vertical step of 1 is written
        // as "(0, 1, ...)".
        assertEquals("engine: InputSystem.addMouseWheelEvent(0, 1, 0, 0, 1920, 1080)", lastEngineCall());
        InputSystem.processMotionEvent(motion(MotionEvent.ACTION_SCROLL, 1, mouse, 0, MotionEvent.AXIS_HSCROLL, -2f));
        // A horizontal value of -2 is sent in one call, as -2 steps.
        assertEquals("engine: InputSystem.addMouseWheelEvent(-2, 0, 0, 0, 1920, 1080)", lastEngineCall());
    }

    @Test
    public void hotPlugAddsAfterTheDelayAndTheLastRemovalTellsTheEngine() throws Exception {
        addPad(11, 1);
        addPad(12, 2);
        addPad(14, 0); // controller numbers outside the map are not listed, so unplugging them is harmless
        // Controller 9 is also removed below without ever having been given a slot.
        addPad(19, 9);
        InputSystem.initDevices(app);
        InputSystem.initDevices(app); // as a recreated game screen does: still one listener
        // Exactly one registered listener is a DeviceChangeListener, even though initDevices ran
        // twice.
        assertEquals(1, inputDeviceListeners().stream().filter(l -> l instanceof DeviceChangeListener).count());
        // A separate instance is driven directly; this works because it acts on InputSystem's
        // static state.
        DeviceChangeListener system = new DeviceChangeListener();
        // Removing devices that never got a slot must not fail or change the list.
        system.onInputDeviceRemoved(14);
        system.onInputDeviceRemoved(19);

        // Pad 13 is new; pad 12 was already collected by initDevices and must not be listed twice.
        addPad(13, 3);
        // If the delayed add changed a fail-fast list in place, calling next() on this iterator
        // later would throw ConcurrentModificationException.
        Iterator<DeviceInfo> walk = InputSystem.mGameControllerInfo.iterator(); // the UI thread's walk
        long start = System.currentTimeMillis();
        system.onInputDeviceAdded(13);
        system.onInputDeviceAdded(12);
        // Adds are delayed, so the list still holds two pads right after both callbacks.
        assertEquals(2, InputSystem.mGameControllerInfo.size());
        // Polls for up to 10 s for the delayed add of pad 13 to land.
        while (InputSystem.mGameControllerInfo.size() < 3 && System.currentTimeMillis() - start < 10000)
            Thread.sleep(50);
        // Allows 100 ms of slack below DEVICE_ADD_DELAY for timer precision.
        assertTrue(System.currentTimeMillis() - start >= InputSystem.DEVICE_ADD_DELAY - 100);
        // Waits a little longer so a second, duplicate add of pad 12 would have time to appear
        // before the size is checked.
        Thread.sleep(300);
        assertEquals(3, InputSystem.mGameControllerInfo.size());
        assertEquals(11, walk.next().mID); // the timer thread's add left the walk intact
        // Controllers 2 and 3 hold slots 1 and 2.
        assertEquals(1, InputSystem.mGameControllerMap[1]);
        assertEquals(2, InputSystem.mGameControllerMap[2]);

        // Removal frees the slot; only the last one shows the HUD text and tells the engine.
        inputs.removeInputDevice(12);
        system.onInputDeviceRemoved(12);
        assertEquals(-1, InputSystem.mGameControllerMap[1]);
        system.onInputDeviceRemoved(11);
        // One pad (13) is still connected here, so neither the HUD text nor onGamepadsLost has
        // happened yet.
        assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "mOSDToastText"));
        assertFalse(engine().contains("engine: InputSystem.onGamepadsLost()"));
        system.onInputDeviceRemoved(13);
        assertEquals(0, InputSystem.mGameControllerInfo.size());
        assertEquals("Gamepad Disconnected...", ReflectionHelpers.getStaticField(MainActivity.class, "mOSDToastText"));
        assertEquals("engine: InputSystem.onGamepadsLost()", lastEngineCall());
    }

    /** The accessory-service stand-in bound as the system would, with one pad listed and the accessories already paired. */
    AccessoryBinder bindServiceWithPad(int padId, AccessoryBinder.Item... paired) {
        // The paired items are in the binder before it is bound, so the manager finds them as soon
        // as it connects.
        AccessoryBinder service = new AccessoryBinder();
        service.items.addAll(java.util.Arrays.asList(paired));
        // Any bindService call for AccessoryBinder.COMPONENT is routed to this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(AccessoryBinder.COMPONENT, service);
        addPad(padId, 1);
        InputSystem.initDevices(app);
        // Robolectric posts onServiceConnected to the main looper, so the binding is not complete
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void aPairedAccessoryIsAttachedToItsGamepadAndVibratesIt() throws Exception {
        // The item's second argument matches the pad's device id 21, and that is how the accessory
        // ends up attached to the pad.
        AccessoryBinder.Item item = new AccessoryBinder.Item("pad-21", 21, 0);
        AccessoryBinder service = bindServiceWithPad(21, item);
        // Added after binding. Id 99 has no input device, so no gamepad carries this accessory and
        // vibrating 99 below does nothing.
        service.add(new AccessoryBinder.Item("remote", 99, 1));

        DeviceInfo pad = InputSystem.mGameControllerInfo.get(0);
        assertEquals("pad-21", pad.mAccessory.getToken());
        // The left and right strengths reach the paired item unchanged.
        InputSystem.setDeviceVibrationState(21, 120, 250);
        assertEquals(120, item.vibrateLeft);
        assertEquals(250, item.vibrateRight);
        InputSystem.setDeviceVibrationState(99, 1, 1);
        assertEquals(0, service.find("remote").vibrateLeft);

        // A battery or index change re-reads that value from the service.
        item.battery = Accessory.BatteryLevel.LOW.ordinal();
        item.index = 3;
        service.changed("pad-21", Accessory.ChangeType.BATTERY_LEVEL.ordinal());
        assertEquals(Accessory.BatteryLevel.LOW, pad.mAccessory.getBatteryLevel());
        // Only the battery level was re-read; the index stays at its old value of 0 until an INDEX
        // change is announced.
        assertEquals(0, pad.mAccessory.getIndex());
        service.changed("pad-21", Accessory.ChangeType.INDEX.ordinal());
        assertEquals(3, pad.mAccessory.getIndex());

        // An accessory the service announces while a new listener is handed the known ones reaches it too.
        List<Accessory> heard = new ArrayList<>();
        // The listener receives the two known accessories, and during the first callback the
        // service announces a third one, pad-30.
        InputSystem.mAccessoryManager.registerListener(a -> {
            heard.add(a);
            try {
                if (heard.size() == 1) service.add(new AccessoryBinder.Item("pad-30", 30, 2));
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        // Two accessories were known and one was added during the hand-off, so the listener heard
        // three.
        assertEquals(3, heard.size());
    }

    @Test
    public void disconnectUnbindsAndRemovesTheAccessories() throws Exception {
        AccessoryBinder service = bindServiceWithPad(22);
        AccessoryBinder.Item item = new AccessoryBinder.Item("pad-22", 22, 0);
        // Added after binding, so it reaches the pad through the service's announcement rather
        // than the initial list.
        service.add(item);
        Accessory accessory = InputSystem.mGameControllerInfo.get(0).mAccessory;

        // A disconnect removes the manager's listener from the service, unbinds once, empties the
        // accessory list and clears each accessory's token.
        InputSystem.mAccessoryManager.disconnect();
        assertEquals(0, service.listeners.size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(0, InputSystem.mAccessoryManager.getAccessories().length);
        assertNull(accessory.getToken());
        // setNickname is called through reflection and returns false once the accessory has been
        // detached.
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(accessory, "setNickname",
                ReflectionHelpers.ClassParameter.from(String.class, "p1")));
        InputSystem.mAccessoryManager.disconnect(); // one too many: nothing is left to unbind
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // After the disconnect, vibration no longer reaches the item, whose left strength stays at
        // 0.
        InputSystem.setDeviceVibrationState(22, 50, 50);
        assertEquals(0, item.vibrateLeft);
    }

    @Test
    public void theNoRumbleMarkerSkipsTheAccessoryService() throws Exception {
        // The marker is created before initDevices, because initDevices checks for it when
        // deciding whether to bind.
        new File(app.getExternalFilesDir(null), ".norumble").createNewFile();
        addPad(23, 1);
        InputSystem.initDevices(app);

        assertNull(InputSystem.mAccessoryManager);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}

/*
 * Hosts a native game engine in one full-screen activity. onCreate builds the window, the
 * on-screen control, the FPS meter and the splash, then waitForStartup loads the native libraries
 * on a worker thread. Meanwhile a 50 ms timer task polls until the library flag and a surface
 * holder are both set. On the first such tick it passes version data, the activity and the surface
 * to native code; once the activity has resumed and checkStartupProgress reports true, it starts
 * audio and input devices and calls the game entry point. The UI, loader and timer threads share
 * plain fields such as mGameLibraryLoaded and mSurfaceHolder, and several lifecycle callbacks skip
 * native calls until the library flag is set. Static debug methods store overlay and toast text
 * that may arrive before any activity exists, and render it once setDebugInstance registers one.
 */
package com.jalnozo.forge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.games.Games;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Activity that hosts the native game engine: it loads the native libraries,
 * handles the surface callbacks, shows the splash screen and forwards input.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "FORGELIB";
    /**
     * Set by onCreate through setDebugInstance and not cleared here; the static debug-text methods
     * and startFullscreenActivity reach the activity through it.
     */
    public static MainActivity  g_instance            = null;
    /**
     * Persistent overlay lines, each ending in a newline; static so text added before any activity
     * exists is kept and shown once setDebugInstance runs.
     */
    private static String       mOSDExtraMessage      = null;
    /**
     * Last text from setDebugTextFps, rendered after the persistent and snippet text.
     */
    private static String       mOSDHudText           = null;
    /**
     * Snippet text from setSnippetHUDtext, stored with a trailing newline.
     */
    private static String       mOSDNvsiText          = null;
    /**
     * Pending toast; cleared right after it is queued for display, so each text is shown once.
     */
    private static String       mOSDToastText         = null;
    /**
     * Created lazily on the UI thread by createOSDcontrol and added to the root view group.
     */
    TextView                    mOSDTextView          = null;
    /**
     * Static sign-in, achievements and save-game helpers; when mGPGSSignIn is null, onCreate,
     * onStart, onStop and the startup task skip them.
     */
    public  static GoogleServicesSignIn mGPGSSignIn   = null;
    public  static AchievementsManager  mGPGSAchievementsManager = null;
    public  static SaveGameManager      mGPGSSaveGameManager     = null;
    /**
     * The splash view currently in the root layout; nulled once gameDidFirstFlip removes it.
     */
    View                        mSplashView           = null;        
    /**
     * Runs StartupTimerTask every 50 ms until startup completes or the device is refused.
     */
    private Timer               mStartupTimer         = null;
    /**
     * When true, onPause finishes the activity; startFullscreenActivity clears it so the pause
     * caused by the launched activity is let through, and onPause then sets it back to true.
     */
    private static boolean      mExitOnPause          = true;        
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * timer thread run on the UI thread.
     */
    private Handler             mUiHandler            = new Handler();       
    /**
     * Written by the surface callbacks on the UI thread and read by the timer thread; a non-null
     * value is one of the two conditions for startup to go on.
     */
    private SurfaceHolder       mSurfaceHolder        = null;
    /**
     * Set by the loader thread after both loadLibrary calls return; native methods are not called
     * by the startup task before that.
     */
    private boolean             mGameLibraryLoaded    = false;
    /**
     * Set by onResume and not cleared here; the startup task waits for it before checking native
     * startup progress.
     */
    private boolean             mHasResumed           = false;
    private boolean             mSurfaceInitDone      = false;
    private VideoView           mVideoView = null;
    /**
     * Reposts itself every 10 s to rotate the splash message; removed in gameDidFirstFlip and
     * onDestroy.
     */
    private Runnable            mFadeText = null;
    /** The auto mode's watch for gamepads, let go at destroy. */
    private InputManager.InputDeviceListener mPadListener = null;
    /**
     * Index into the splash message array, wrapped modulo its length.
     */
    private int                 mFadeIndex = 0;
    /**
     * Makes updateAudioInfo start sound once and lets onStop stop it only if it was started.
     */
    private boolean             mAudioInitialized     = false;

    /**
     * Receives the three static helpers; the startup task calls it only when mGPGSSignIn is
     * non-null.
     */
    public static native void nvidiaInitGPGS(GoogleServicesSignIn gps,
            AchievementsManager agm,
            SaveGameManager sgm);
    public static native void googlePlayHasBeenInitialized();
    public static native void setMainActivity(Object mainActivity);
    public static native void setEngineVersion(String app_version, String build_id, String app_id, String app_name, String package_name);
    public static native void setSystemVersion(String codename, String incremental, String release, int sdk_int);
    /**
     * Takes the locale as language_country, built in callGameEntryPoint.
     */
    public static native void nativeMainCreate(String lang);
    /**
     * Polled on each tick after resume; true lets the startup task finish and start the game.
     */
    public static native boolean checkStartupProgress();
    public static native void nativeGfxSetSurface(Surface surface);
    public static native void nativeGfxSetSplashTeardown();
    public static native void nativeOnSndStart();
    public static native void nativeOnSndStop();

    public static native void nativeOnSndPause();
    public static native void nativeOnSndResume();
    /**
     * Called once from updateAudioInfo, before nativeOnSndStart, with the device's output buffer
     * size and sample rate.
     */
    public static native void updateSlesDeviceData(int samplesPerBuffer, int sampleRate, int format,
                                                   int bitsPerSample, int channels);
    public static native void stopSlesDevice();
    public static native void forceExit();

    /**
     * Hands the active activity to the NVSI utility class through reflection.
     * Shows an error toast and finishes the activity if that fails.
     */
    private void initNVSIResources() {
        try {
            // Access the com.jalnozo.nvsi.NvSecureInterfaceUtil class using reflection
            Class<?> NvSecureInterfaceUtilClass = Class.forName("com.jalnozo.nvsi.NvSecureInterfaceUtil");

            // Get the static singleton instance
            Method getInstanceMethod = NvSecureInterfaceUtilClass.getDeclaredMethod("getInstance");
            // getInstance is static, so invoke is given a null receiver.
            Object instance = getInstanceMethod.invoke(null);

            // Set current application activity context
            Method setActivityMethod = instance.getClass().getMethod("setActivity", Activity.class);
            // Any failure in the lookups or invocations, including a missing class, lands in the
            // catch below.
            setActivityMethod.invoke(instance, this);
        }
        catch (Exception error) {
            // Display a toast error message in case the underlying NVSI library is unavailable or not visible in this environment.
            // Shown from the UI thread, since this runs on the startup timer's thread, which has no looper.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(MainActivity.this, "NVSI Error", Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            Log.e(TAG, "NVSI Error: " + error);

            // Finishing does not stop the caller: the startup task goes on with the rest of its
            // first tick after this returns.
            finish();
        }
    }

    /*
     * Loads the native libraries on a background thread.
     */
    private class GameLibraryLoader implements Runnable {
        /**
         * Runs on its own thread started from waitForStartup. The nvsi library loads before the
         * game library, and mGameLibraryLoaded is set only after both loads return, so if a load
         * throws the flag stays false and the startup task keeps waiting.
         */
        public void run() {
            Context ctx = MainActivity.this;

            // Load the NVSI library first
            System.loadLibrary("nvsi");

            // Load the game library whose name is given in the resources
            String libname = MainActivity.this.getString(
                    PreferencesManager.getResource(ctx,"string/forgelib_libraryname"));
            // The name comes from the forgelib_libraryname string resource, resolved by name at
            // run time.
            System.loadLibrary(libname);
            MainActivity.this.mGameLibraryLoaded = true;
        }
    }
    
    // Runs on the timer thread: finishes the initialization once the library is loaded and
    // the surface exists, then polls the JNI for startup progress before starting the game.
    private class StartupTimerTask extends TimerTask {

    	/**
    	 * Makes InputSystem.onResume run once from this task, on the first tick after mHasResumed.
    	 */
    	private boolean         mResumeHandled = false;
        private MainActivity    mMainActivity = null;
        /**
         * Makes the one-time setup block run on the first tick where the library is loaded and a
         * surface holder exists.
         */
        private boolean         mJNIInitDone = false;
        
    	public StartupTimerTask(MainActivity mainActivity) {
    		mMainActivity = mainActivity;
    	}
    	
        @Override
        public void run() {
        	// Base context used for resource lookups during the tick.
        	Context ctx = MainActivity.this.getBaseContext();
        	// Until both conditions hold the tick does nothing and the timer tries again 50 ms
        	// later.
        	if (MainActivity.this.mGameLibraryLoaded && MainActivity.this.mSurfaceHolder != null) {
        		if (!mJNIInitDone){
        			// Set first so the setup block does not repeat on later ticks, even when it
        			// returns early below.
        			mJNIInitDone = true;
                    // Fetch application version identifiers from the resources
                    String configuration_app_version = MainActivity.this.getString(PreferencesManager.getResource(ctx, "string/app_version"));
                    String configuration_build_id = MainActivity.this.getString(PreferencesManager.getResource(ctx, "string/bender_build_id"));
                    String configuration_app_id = MainActivity.this.getString(PreferencesManager.getResource(ctx, "string/app_id"));
                    String configuration_app_name = MainActivity.this.getString(PreferencesManager.getResource(ctx, "string/app_name"));
                    String package_name = ctx.getPackageName();

                    // Pass the OS version to the native engine
                    setSystemVersion(Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);

                    // Pass the application version metadata to the native engine
                    setEngineVersion(configuration_app_version, configuration_build_id, configuration_app_id, configuration_app_name, package_name);

                    // Pass the main activity to the native engine
                    setMainActivity(mMainActivity);

                    // Hand this activity to the NVSI library
                    MainActivity.this.initNVSIResources();

                    // Initialize the input system and collect the display size
                    InputSystem.initInputSystem();
                    // Display size is collected before InputSystem.onCreate, in that order.
                    InputSystem.collectDisplaySize(MainActivity.this.getBaseContext());
                    InputSystem.onCreate();

                    // Second initPaths call, now with true; onCreate made the first one with
                    // false.
                    PreferencesManager.initPaths(MainActivity.this.getBaseContext(), true);

                    // Refuse to run on unsupported devices
                    if (!PreferencesManager.isX1OrHigher()) {
                        // The dialog is built on the UI thread; its OK button finishes the
                        // activity, and setCancelable(false) leaves that button as the way out.
                        mMainActivity.runOnUiThread(new Runnable(){
                            public void run(){
                                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                                builder.setMessage("Unsupported device!")
                                        .setCancelable(false)
                                        .setPositiveButton(MainActivity.this.getString(PreferencesManager.getResource(ctx, "string/btn_ok")), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                MainActivity.this.finish();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                        // Cancelling from inside the task stops later ticks; nulling the field
                        // makes onDestroy skip its own cancel.
                        MainActivity.this.mStartupTimer.cancel();
                        MainActivity.this.mStartupTimer = null;
                        // Because of this return, InputSystem.onStart is skipped on unsupported
                        // devices.
                        return;
                    }
                    // Runs once, at the end of the setup block, and only on supported devices.
                    InputSystem.onStart();
                }
        		// Passes the holder's current surface to native code on each tick while
        		// mSurfaceInitDone is false.
        		if (!MainActivity.this.mSurfaceInitDone){
                    MainActivity.nativeGfxSetSurface(mSurfaceHolder.getSurface());
                }

        		// Native startup progress is checked only after the activity has resumed; before
        		// that, a tick ends after the surface handoff.
        		if (MainActivity.this.mHasResumed) {
        		    if (!mResumeHandled) {
        		        mResumeHandled = true;
        		        // onResume may have run before the library loaded and skipped
        		        // InputSystem.onResume, so it is called here once.
        		        InputSystem.onResume();
        		    }
                    // When native startup reports done, this branch cancels the timer on that
                    // tick, so the entry point is called once.
                    if (MainActivity.checkStartupProgress()) {
        				// Audio is configured on the timer thread before the game starts.
        				MainActivity.this.updateAudioInfo();
        				// initDevices is posted to the UI thread rather than run on the timer
        				// thread.
        				MainActivity.this.mUiHandler.post(new Runnable() {
        					@Override
                            public void run() {
        						InputSystem.initDevices(MainActivity.this.getBaseContext());
        					}
        				});
        				// cancel only stops later ticks; the rest of this tick still runs.
        				MainActivity.this.mStartupTimer.cancel();
        				// The sign-in helpers go to native code only if a sign-in object exists.
        				if (MainActivity.mGPGSSignIn!=null){
        					nvidiaInitGPGS(MainActivity.mGPGSSignIn,
        							MainActivity.mGPGSAchievementsManager,
        							MainActivity.mGPGSSaveGameManager);
        					googlePlayHasBeenInitialized(); 
        				}
        				// Called last, after audio setup and the optional sign-in handoff.
        				MainActivity.this.callGameEntryPoint();
        			}
        		}
        	}
        }
    }
    
    /**
     * Resolved by resource name on each call; createOSDcontrol and showSplash check for a null
     * result.
     */
    public final ViewGroup getRootViewGroup(){

    		return (ViewGroup)findViewById(
					PreferencesManager.getResource(this, "id/root_linear_layout"));
    }

    
    /**
     * Posts splash teardown to the UI thread: stops the video, cancels the rotating message and
     * clears its text, then removes the splash view.
     */
    public void gameDidFirstFlip(){
    	mUiHandler.post(new Runnable(){
    		@Override
            public void run() {
    			// mVideoView is set only when the video splash layout was inflated.
    			if (mVideoView!=null){
    				mVideoView.stopPlayback();
    				mUiHandler.removeCallbacks(mFadeText);
    				TextView tv =
    						(TextView)findViewById(PreferencesManager.getResource(MainActivity.this, "id/overlayMessage"));
    				if (tv!=null)
						tv.setText("");
    			}
    			if (mSplashView!=null){
                	((ViewGroup)mSplashView.getParent()).removeView(mSplashView);
                	// Nulled so a second call does nothing here.
                	mSplashView = null;
                }
    		}
    	});
    }

    // Tears down the splash in native code and starts the game with the current locale.
    private void callGameEntryPoint() {
    		// Native code is told to tear down its splash before the game is created.
    		nativeGfxSetSplashTeardown();
    		Locale locale = getResources().getConfiguration().locale;
        	// For example an English locale for the United States gives "en_US"; a locale with an
        	// empty country gives "en_".
        	nativeMainCreate(locale.getLanguage() + "_" + locale.getCountry());
    }
    
    /**
     * requestWindowFeature has to run before setContentView, so the window is configured first;
     * the surface view then reports its holder through the callbacks below.
     */
    private void setupWindowSurface() {
        // Setup main content window, and taskbar info
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout is looked up by name, and the surfaceview and root_linear_layout ids used
        // elsewhere must exist in it.
        setContentView(PreferencesManager.getResource(this, "layout/main"));
        
        // Get a handle to the view we are going to render to
        SurfaceView surfaceView = (SurfaceView) findViewById(PreferencesManager.getResource(this, "id/surfaceview"));
        
        // Get a handle to the SurfaceHolder to receive lifetime events
        surfaceView.getHolder().addCallback(this);
        
    }

    /**
     * Adds the on-screen gamepad over the game surface as AjustesMGS2.controles says: "nunca" adds
     * nothing, "sempre" keeps it shown, and "auto" shows it only while no gamepad or joystick is
     * connected.
     */
    private void poeControle() {
        String modo = AjustesMGS2.controles(this);
        if ("nunca".equals(modo)) return;
        // Created only for the modes that show it, and inserted at child index 1 of the root view
        // group.
        final ControleNaTela controle = new ControleNaTela(this, false);
        getRootViewGroup().addView(controle, 1);
        // In this mode the control stays visible and no device watch is registered.
        if ("sempre".equals(modo)) return;
        InputManager.InputDeviceListener ver = new InputManager.InputDeviceListener() {
            public void onInputDeviceAdded(int id) { onInputDeviceChanged(id); }
            public void onInputDeviceRemoved(int id) { onInputDeviceChanged(id); }
            // Rescans all devices on each event, so removing one of two connected pads still
            // leaves the control hidden.
            public void onInputDeviceChanged(int id) {
                boolean pad = false;
                for (int d : InputDevice.getDeviceIds()) {
                    InputDevice dev = InputDevice.getDevice(d);
                    // A device id that no longer resolves counts as having no sources.
                    int s = dev == null ? 0 : dev.getSources();
                    // Each source is compared against its whole mask, so a device must carry every
                    // bit of SOURCE_GAMEPAD or of SOURCE_JOYSTICK to count.
                    pad |= (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                            || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
                }
                controle.setVisibility(pad ? View.GONE : View.VISIBLE);
            }
        };
        // Called once directly so the control starts in the right state before any device event
        // arrives; the scan does not use the id passed.
        ver.onInputDeviceChanged(0);
        // Kept so onDestroy can unregister it; with a null handler, events arrive on the calling
        // thread's looper, here the main thread.
        mPadListener = ver;
        ((InputManager) getSystemService(INPUT_SERVICE)).registerInputDeviceListener(ver, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes first because the debug text, FPS meter, control and splash below all attach to
        // the views it creates.
        setupWindowSurface();
        // Registered once the layout is set so debug text queued before the activity existed is rendered.
        setDebugInstance(this);
        // Adds the FPS meter to the decor view when enabled in settings; it skips adding a second
        // one.
        MedidorFps.poe(this);
        poeControle();
    	// First initPaths call, with false; the startup task repeats it with true once the library
    	// has loaded.
    	PreferencesManager.initPaths(getBaseContext(), false);
        showSplash("loading_splash");
        if (mGPGSSignIn!=null){
	    	// Sign-in popups are anchored to the gps_popup view only when a sign-in object was set
	    	// beforehand.
	    	Games.setViewForPopups(mGPGSSignIn.getApiClient(), 
	                findViewById(
	                PreferencesManager.getResource(this, "id/gps_popup")));
        }
        // Starts the background load and the polling timer last, once the splash is in place.
        waitForStartup();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
    	super.onStart();
        if (mGPGSSignIn!=null){
        	mGPGSSignIn.onStart();
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // Skipped before the library loads; the startup task then calls InputSystem.onResume once
        // itself.
        if (mGameLibraryLoaded){
            InputSystem.onResume();
        }
    	mHasResumed = true;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

        // By default leaving the activity ends it; a pause started by startFullscreenActivity is
        // let through once and the flag is set again for the next pause.
        if (MainActivity.mExitOnPause) {
            // Detach the content view from its parent before finishing
            Window window = getWindow();
            View decor = window.findViewById(android.R.id.content);
            ViewGroup decorParent = (ViewGroup)decor.getParent();
            // The content view, which holds the game surface, is detached from its parent before
            // finishing.
            decorParent.removeView(decor);

            // The native calls are linked only once the library has loaded, which may still be
            // under way when the user leaves during the splash.
            if (mGameLibraryLoaded) {
                stopSlesDevice();
                InputSystem.onPause();
            }
            // finish runs in this branch whether or not the library has loaded.
            finish();
        }
        else
            MainActivity.mExitOnPause = true;
    }
    
    @Override
    protected void onStop() {
    	super.onStop();    	
        // Sound stops only if it was started and the activity is finishing; a plain stop leaves it
        // running.
        if (mAudioInitialized) {
            if (isFinishing()) {
                nativeOnSndStop();
                mAudioInitialized = false;
            }
        }
    	
    	// InputSystem.onStop likewise runs only when finishing and only after the library loaded.
    	if (isFinishing() && mGameLibraryLoaded) 
    		InputSystem.onStop();
        
        if (mGPGSSignIn!=null){
        	mGPGSSignIn.onStop();
        }
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();

        // The startup task, the splash's rotating text and the gamepad watch end with the activity.
        Timer startupTimer = mStartupTimer;
        if (startupTimer != null)
            startupTimer.cancel();
        mUiHandler.removeCallbacks(mFadeText);
        if (mPadListener != null)
            ((InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(mPadListener);

        // Input is torn down before the native engine is forced to exit; both only once the
        // library has loaded.
        if (mGameLibraryLoaded) {
            InputSystem.onDestroy();

            // Force the native engine to exit
            forceExit();
        }
	}

	@Override
	public void onRestart() {
		super.onRestart();
        InputSystem.onRestart();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Debug.trace(TAG, "Main::onConfigurationChanged " + newConfig + "\n");
    }

    // Loads the native libraries on a background thread after a short delay and starts
    // a timer that repeatedly runs the startup task.
    private void waitForStartup() {
    	
    	// The loader thread is started 50 ms later from the main thread's queue, so the splash set
    	// up in onCreate comes first.
    	new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	new Thread(new GameLibraryLoader()).start();
            }
        }, 50);
        
        // The timer starts at once and ticks every 50 ms; early ticks find no library or surface
        // yet and return.
        mStartupTimer = new Timer();
        mStartupTimer.schedule(new StartupTimerTask(this), 0, 50);
    }

    public static void setExitOnPause(boolean state) {
    	MainActivity.mExitOnPause = state;
    }
    
    /* Surface Change */
    public void surfaceChanged(SurfaceHolder holder,int format, int w, int h) {
    	// Either callback may deliver the holder first; the startup task only needs it to be
    	// non-null.
    	mSurfaceHolder = holder;
    }
    
    /* Surface Creation */
    public void surfaceCreated(SurfaceHolder holder) {
    	mSurfaceHolder = holder;
    }
    
    /* Surface Destruction */
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    
    private void createOSDcontrol(MainActivity parent){
    	
    	// Creates the view once and reuses it later; if the root view group is missing, it stays
    	// null and callers skip rendering.
    	if (mOSDTextView==null) {

            ViewGroup rootView = getRootViewGroup();
            if (rootView == null) {
                Log.e(TAG, "createOSDcontrol: Failed to get rootViewGroup");
            } else {
                mOSDTextView = new TextView(parent);
                mOSDTextView.setTypeface(Typeface.MONOSPACE);
                rootView.addView(mOSDTextView);
            }
    	}
    }
    
    /**
     * Appends text only when it is not already contained, ignoring case. Example: with "Low
     * memory\n" stored, adding "LOW MEMORY" changes nothing and skips the render, while adding
     * "Disk full" stores "Low memory\nDisk full\n".
     */
    public static void addDebugPersistentText(String text){
    	if (text!=null && text.length()!=0){
    		if (mOSDExtraMessage==null){
    			mOSDExtraMessage = new String(text);
    		}
    		else if (!mOSDExtraMessage.toLowerCase().contains(text.toLowerCase())){
    			mOSDExtraMessage += text; 
    		} else return;
    		
    		// Stored messages end with a newline so the next one starts on its own line.
    		if(!mOSDExtraMessage.endsWith("\n"))
    			mOSDExtraMessage+="\n";
    		
    		// Before an activity is registered the text is only stored; setDebugInstance renders
    		// it later.
    		if (g_instance!=null){
    			g_instance.renderHudText();
    		}
    	}
    }
    
    /**
     * Clears the stored lines without rendering; the old text stays on screen until the next
     * render.
     */
    public static void clearDebugPersistentText(){
    	mOSDExtraMessage = null;
    }
    
    /**
     * If no activity is registered yet the toast waits for setDebugInstance, and a later call
     * replaces the pending text.
     */
    public static void setDebugToastText(String toast) {
    	mOSDToastText = toast;
    	if (g_instance!=null){
			showDebugToastText();
    	}
    }
    
    private static void showDebugToastText(){
		// Values are captured before mOSDToastText is cleared so the queued runnable keeps its own
		// text.
		final String text = mOSDToastText;
		final MainActivity activity = g_instance;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
		mOSDToastText=null;
    }
    /**
     * Registers the activity and flushes what was queued before it: non-empty persistent text
     * triggers a render, which also resets the FPS line to empty, and a pending toast is shown.
     */
    private static void setDebugInstance(MainActivity instance) { 
    	  g_instance = instance;
    	  if (mOSDExtraMessage!=null && mOSDExtraMessage.length()>0){
    		  g_instance.setDebugTextFps("");
    	  }
    	  if (mOSDToastText!=null && mOSDToastText.length()>0){
    		  showDebugToastText();
    	  }
    }  
    
    
    /**
     * Runs on the UI thread, creating the overlay view if needed, and joins persistent text,
     * snippet text and the FPS line in that order. Example: persistent "A\n", snippet "B\n" and
     * FPS "60" show as three lines A, B and 60.
     */
    public void renderHudText(){
        this.runOnUiThread(new Runnable() {
        
        	@Override
            public void run() {
    			String text = "";
    			createOSDcontrol(MainActivity.this);
    			// With no root view group nothing is shown, and the text stays stored for a later
    			// render.
    			if (mOSDTextView!=null){
    				if (mOSDExtraMessage!=null)
    					text += mOSDExtraMessage;

    					if (mOSDNvsiText!=null)
    					text += mOSDNvsiText;

    				if (mOSDHudText!=null)
    					text += mOSDHudText;

    				mOSDTextView.setText(text);
    			}
    		}
        });
    }
    public void setDebugTextFps(final String fps){
		mOSDHudText = fps;
		renderHudText();
    }
    
    /**
     * Adds the newline only when missing, so "x" and "x\n" both store "x\n".
     */
    public void setSnippetHUDtext(final String text){ 
		if(text.endsWith("\n"))
			mOSDNvsiText = text;
		else 
			mOSDNvsiText = text + "\n";
		renderHudText();
    }
    
    /**
     * Size is in points; a missing overlay view is created first so the style can be set before
     * any text is rendered.
     */
    public void setDebugFontStyle(final float size, final int color, final int shadowColor){
        this.runOnUiThread(new Runnable() {
        
			@Override
            public void run() {
				createOSDcontrol(MainActivity.this);
				if (mOSDTextView!=null){
					mOSDTextView.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);	
					mOSDTextView.setShadowLayer(4.0f, 1.0f, 1.0f, shadowColor);
					mOSDTextView.setTextColor(color);
				}
			}
        });
    }
    /**
     * Shows the looping video splash when a raw resource with the given name exists and playback
     * starts, otherwise the static splash layout; a missing layout resource is logged instead of
     * thrown.
     */
    public void showSplash(final String splashVideo) {
    
		try {
		    // Inflate splash screen
		    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

			ViewGroup rootView = getRootViewGroup();
			if (rootView == null) {
				Log.e(TAG, "showSplash: Failed to get rootViewGroup");
			} else {
                boolean playingVideo = false;

                // getIdentifier returns 0 when no raw resource has that name, which goes straight
                // to the static splash.
                int splashid = getResources().getIdentifier(splashVideo, "raw", getPackageName());
                if (splashid != 0)
                {
                    // Restarts the video on completion so it loops until gameDidFirstFlip stops
                    // it.
                    OnCompletionListener loopVideo = new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mVideoView.start();
                        }
                    };

                    mSplashView = inflater.inflate(PreferencesManager.getResource(this, "layout/splashvideo"), null);
                    rootView.addView(mSplashView);

                    int videoViewId = PreferencesManager.getResource(this, "id/videoview");
                    // Found through the activity only because the splash view was just added to
                    // the root.
                    View videoView = this.findViewById(videoViewId);
                    mVideoView = (VideoView) videoView;

                    // The result of playSplashVideo decides between the video branch and the
                    // static layout below.
                    if (videoView != null && NvidiaSplashVideoActivity.playSplashVideo(splashVideo, mVideoView, this, this, loopVideo))
                    {
                        playingVideo = true;
                        TextView tv =
                                (TextView)findViewById(PreferencesManager.getResource(this, "id/overlayMessage"));
                        if(tv!=null){
                            // Message ids rotated by mFadeText; an id of 0 is skipped while the
                            // index still advances.
                            final int[] messages = new int[]{
                                    PreferencesManager.getResource(this, "string/state_buildingcache"),
                                    PreferencesManager.getResource(this, "string/state_loading")
                            };
                            try {
                                // A missing font asset is ignored and the default typeface kept.
                                Typeface loadingFont = Typeface.createFromAsset(this.getAssets(), "fonts/loadingfont.otf");
                                if (loadingFont!=null)
                                    tv.setTypeface(loadingFont);
                            }
                            catch (Exception e){

                            }
                            final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                            mFadeText = new Runnable(){

                                @Override
                                public void run() {
                                    try{
                                        if (messages[mFadeIndex]!=0){
                                            tv.setText(messages[mFadeIndex]);
                                            tv.startAnimation(fadeIn);
                                        }
                                        // With two messages the index goes 0, 1, 0, and so on: the
                                        // building-cache text first, then the loading text.
                                        mFadeIndex = (mFadeIndex+1)%messages.length;
                                    }finally{
                                        // Reposted in finally so the rotation goes on even if
                                        // setting a message throws; only removeCallbacks stops it.
                                        mUiHandler.postDelayed(mFadeText, 10000);
                                    }
                                }
                            };
                            // First rotation after 20 s, then every 10 s; until then the loading
                            // message set below is shown.
                            mUiHandler.postDelayed(mFadeText, 20000);
                            tv.setText(PreferencesManager.getResource(this, "string/state_loading"));
                            tv.startAnimation(fadeIn);
                            // The fade lasts 800 ms and keeps its final opacity; the same
                            // animation object is reused on every rotation.
                            fadeIn.setDuration(800);
                            fadeIn.setFillAfter(true);
                        }
                    }
                    else
                    {
                        // The video layout is removed and the static splash is inflated below
                        // instead.
                        rootView.removeView(mSplashView);
                        Log.e(TAG, "Failed to get start splashvideo.");
                    }
                }

                // Covers both a missing video resource and a failed start.
                if (!playingVideo)
                {
                    mSplashView = inflater.inflate(PreferencesManager.getResource(this, "layout/splash"), null);
                    rootView.addView(mSplashView);
                }
			}
		} catch (Resources.NotFoundException e) {
			Debug.err(TAG, "missing splash layout\n");
		}
    }
    
    // Android InputEvent listener for Motion Events.
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Each input callback offers the event to InputSystem first and falls back to the default
        // handling only when it reports the event unhandled.
        boolean eventHandled = InputSystem.processMotionEvent(event);
    	return (!eventHandled) ? super.onGenericMotionEvent(event) : true;
    }

    // Android InputEvent listener for Touch Motion Events.
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled = InputSystem.processTouchEvent(event);
        return (!eventHandled) ? super.onTouchEvent(event) : true;
    }

    // Android InputEvent listener for Button Events.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key down and key up go through the same InputSystem method; the KeyEvent carries the
        // action.
        boolean eventHandled = InputSystem.processButtonEvent(event);
    	return (!eventHandled) ? super.onKeyDown(keyCode, event) : true;
    }
    
    // Android InputEvent listener for Button Events.
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean eventHandled = InputSystem.processButtonEvent(event);
    	return (!eventHandled) ? super.onKeyUp(keyCode, event) : true;
    }
    
    public void onBackPressed() {
    	// The back button is ignored.
    }

    /**
     * Runs once.
     */
    public void updateAudioInfo(){
        // Reads the device's output buffer size and sample rate and passes them to native code
        // with the other arguments fixed as written, then starts native sound. Example: a device
        // reporting 240 frames and 48000 Hz passes 240 and 48000.
        if (!mAudioInitialized) {
            AudioManager am = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);
            int samplesPerBuffer, sampleRate;

            String numFramesPerBufferStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            samplesPerBuffer = Integer.parseInt(numFramesPerBufferStr);
            sampleRate = Integer.parseInt(sampleRateStr);

            updateSlesDeviceData(samplesPerBuffer, sampleRate, 2, 16, 16);
            nativeOnSndStart();

            // Set last, so onStop stops sound only once it was actually started.
            mAudioInitialized = true;
        }
    }

    /**
     * Launches an activity through the registered instance without ending the game, since the
     * pause it causes is let through once.
     */
    public static void startFullscreenActivity(Intent intent, int requestCode) {
        MainActivity.setExitOnPause(false);
        MainActivity.g_instance.startActivityForResult(intent, requestCode);
    }
}

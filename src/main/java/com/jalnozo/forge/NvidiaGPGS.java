/*
 * Runs a startup activity that checks for a network connection, signs in to Google Play Game
 * Services, sets up save-game and achievement managers, and then hands over to the splash video
 * activity. A background thread posts the connectivity check to the UI thread. With a connection,
 * the sign-in helper starts and calls back onSignInCompleted or onSignInFailed; without one, a
 * dialog offers retry, offline play or exit. After sign-in, a second thread waits for any
 * save-game sync to finish, then either moves on or, if a gamepad button combination was held,
 * shows a static options menu whose entries onCreate registers. A marker file can switch off the
 * service path so the activity forwards at once.
 */
package com.jalnozo.forge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as the sign-in listener; the helper and managers it creates are also published through
 * static fields of MainActivity.
 */
public class NvidiaGPGS extends android.app.Activity 
	implements GoogleServicesSignIn.Listener {
	/**
	 * This class wraps the code required for initializing and maintaining the connection
	 * to the Google Play Game Services.
	 */
	private class Network_connect_watchdog extends Thread
	{
		/**
		 * The thread does no work of its own: it posts the whole check to the UI thread, where the
		 * dialog below has to be built and shown.
		 */
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					final int NO_ERROR = 0;
					
					ConnectivityManager	ConnManager;
					NetworkInfo			Info;
					boolean				HaveInternet = false;
					int					InternetError = NO_ERROR;
					
					ConnManager = (ConnectivityManager)getApplicationContext( ).getSystemService(
						Context.CONNECTIVITY_SERVICE );
					// A missing connectivity service and the absence of an active network both
					// count as offline.
					Info = ( ConnManager != null ) ? ConnManager.getActiveNetworkInfo( ) : null;							
					HaveInternet =  ( Info != null ) ? Info.isConnected( ) : false;
						
					if( HaveInternet == true )
					{
						// We seem to have internet, so we can create our sign-in manager
						mSignIn =
								new GoogleServicesSignIn( "googleplay", NvidiaGPGS.this, 3 );
						// A new helper is made on each check that finds a network; setup receives
						// this activity, which implements the listener, and onStart begins
						// connecting.
						mSignIn.setTag( "googleplay");
						mSignIn.setup( NvidiaGPGS.this );
						mSignIn.onStart( );
					}
					else if( InternetError == NO_ERROR )
					{
						// Every offline check reaches this branch, since InternetError stays at
						// NO_ERROR.
						Log.i( "googleplay", "No internet GPGS cannot connect" );
						AlertDialog.Builder ad = new AlertDialog.Builder( NvidiaGPGS.this );
						
						ad.setMessage(PreferencesManager.getResource(g_context, "string/gpgs_offline_msg"));
						ad.setNeutralButton( PreferencesManager.getResource(g_context, "string/gpgs_offline_retry"), new DialogInterface.OnClickListener() 
						{
							public void onClick( DialogInterface dialog, int id )
							{
								dialog.dismiss( );
								// Retry starts a fresh watchdog thread, so the check and, if
								// online, the sign-in setup run again.
								connectToGPGS();
							}
						});
						
						ad.setNegativeButton( PreferencesManager.getResource(g_context, "string/gpgs_offline_play"), new DialogInterface.OnClickListener() 
						{
							public void onClick( DialogInterface dialog, int id )
							{
								dialog.dismiss( );
								// Offline play takes the same path as a failed sign-in, forwarding
								// to the splash video.
								onSignInFailed( );
							}
						});
						
						ad.setOnCancelListener(new DialogInterface.OnCancelListener() 
						{
							public void onCancel(DialogInterface dialog)
							{
								dialog.dismiss();
								// Cancelling the dialog ends the whole process rather than
								// continuing offline.
								System.exit(0);
							}
						});
						
						AlertDialog dialog = ad.create( );
						// Touches outside the dialog are ignored, but it stays cancelable, so a
						// back press still reaches the exit handler above.
						dialog.setCanceledOnTouchOutside( false );
						dialog.setCancelable( true );
						dialog.show( );
					}
				}
			});
		}
	}
	
	private void connectToGPGS()
	{
		Network_connect_watchdog NCW= new Network_connect_watchdog();
		NCW.start();
	}
	
	/**
	 * Context shared by every instance and by OptionsMenu for resource lookups; onCreate fills it
	 * only when setContext has not, and addMenu skips registration while it is null.
	 */
	private static Context g_context;
	public static void setContext(Context ctx) {
		g_context = ctx;
	}

    // This is unique tag that identifies Google Play Game Services message. 
    private static final String TAG = "googleplay";
    
    // Simplified wrapper around Google Play Game Services, used to initiate the connection.
    private GoogleServicesSignIn mSignIn;
    // Wrappers around Google Play Game Services SaveGames and Achievements APIs.
    // They are initialized only when the NvidiaGPGS.onSignInCompleted functions is called and remain active for entire game.
    private SaveGameManager mSaveGameManager;
    private AchievementsManager mAchievementsManager;
    /**
     * Request code 0x70000000 (1879048192) marks results that onActivityResult routes to
     * options-menu callbacks instead of the sign-in helper.
     */
    public static final int GPGS_requestCode = 0x70000000;
    
    // Everything beyond this point contains secret menu for clearing cloud progress.
    // Key masks for the button combination that enables the secret menu.
	private static final int DPAD_Up_Mask = 0x00000001;
	/**
	 * Each mask is a separate bit, so the full combination is 0x8301: up 0x0001, L1 0x0100, R1
	 * 0x0200 and Y 0x8000.
	 */
	private static final int L1_Mask     = 0x00000100;
	private static final int R1_Mask     = 0x00000200;
	private static final int Y_Mask      = 0x00008000;
	/**
	 * Bit set of combination keys currently held; onKeyDown sets bits and onKeyUp clears them.
	 */
	private int mKeysPressed = 0;
    /**
     * Set once the combination is seen and never reset; the post-sign-in thread reads it to choose
     * between the menu and going straight on.
     */
    private boolean	bShowOptionsMenu = false;
    private Toast mToastMsg = null; 
	private boolean mGPGSEnabled = true;

   // called after GoogleServicesSignIn completed
    public void onSignInCompleted() {
    	// The same intent is handed to each menu callback so whichever entry runs can continue to
    	// the splash video.
    	final Intent nextIntent = new Intent(this, NvidiaSplashVideoActivity.class); 
    	new Handler( );    	
    	File extDir = this.getExternalFilesDir(null);
    	Log.e(TAG, "Sign in completed");
    	// Without external storage the managers are never created and the game proceeds as if
    	// sign-in had failed.
    	if (extDir == null) {
    		Log.e(TAG, "onSignInCompleted: Failed due to getExternalFilesDir path not available");
    		NvidiaGPGS.this.onSignInFailed();
    		return;
    	}
    	
    	GoogleApiClient googleApiClient = mSignIn.getApiClient();
    	
    	mSaveGameManager = new SaveGameManager("googleplay", this);
    	mAchievementsManager = new AchievementsManager("googleplay", this);
    	
    	mSignIn.onStart();
    	mAchievementsManager.initialize(googleApiClient);
    	mSignIn.onStart();
    	// Local save data lives under PreferencesManager.pdrivePath, which initPaths prepares in
    	// onCreate before connecting.
    	mSaveGameManager.initialize(this, googleApiClient, mSignIn, new File(PreferencesManager.pdrivePath), mSignIn.getPlayerId());
    	
    	// Publishing the helper and managers lets the rest of the game reuse this connection after
    	// this activity finishes.
    	MainActivity.mGPGSSignIn = mSignIn;
    	MainActivity.mGPGSSaveGameManager = mSaveGameManager;
    	MainActivity.mGPGSAchievementsManager = mAchievementsManager;
    	
    	// Runs off the UI thread because it sleeps while polling the sync state.
    	Thread thread = new Thread()
    	{  
    		public void run()
    		{  	    		
        		int timeSlept = 0;
    	   		while (mSaveGameManager.isSyncing()) {
    	   			Log.i("googleplay", "SaveGameManager:: delaying secret menu, waiting for current sync to finish");
    	   			try {
    	   				Thread.sleep(1000);
    	   				timeSlept += 1000;
    	   			} catch (InterruptedException e) {
    	   				Log.e("googleplay", "sleep error");
    	   				e.printStackTrace();
    	   			}
    	   		}
    	   		
    	   		// Guarantees about two seconds after sign-in before deciding: with no sync it
    	   		// sleeps 2000 ms, after one poll (1000) it sleeps 1000 more, and after two or more
    	   		// polls it does not sleep. An interrupted sleep adds nothing to timeSlept.
    	   		if (timeSlept < 2000) {
    	   			try {
    	   				//have a calming period after the sync before allowing secret menu
    	   				Thread.sleep(2000 - timeSlept);
    	   			} catch (InterruptedException e) {
    	   				Log.e("googleplay", "sleep error");
    	   				e.printStackTrace();
    	   			}
    	   		}
    	   		
    	   		// The flag is read only now, so the combination can still be entered during the
    	   		// sync and the calm period.
    	   		if ( bShowOptionsMenu == true ) {
    				runOnUiThread(new Runnable() {
    					public void run() {
    	    	    		ArrayList<OptionsMenu.OptionsGroup> menuItems = OptionsMenu.menuItems;
    	    	    		// Sorts the shared list in place, highest priority first and names
    	    	    		// alphabetically on ties; e.g. continue (2) comes before flush cloud
    	    	    		// (0). Sorting in place keeps the click index below aligned with
    	    	    		// menuopts.
    	    	    		Collections.sort(menuItems, new Comparator<OptionsMenu.OptionsGroup>() {
    	    	    		    public int compare(OptionsMenu.OptionsGroup o1, OptionsMenu.OptionsGroup o2) {
    	    	    		    	if (o2.priority != o1.priority) {
    	    	    		    		return o2.priority - o1.priority;
    	    	    		    	} else {
    	    	    		    		return o1.name.compareTo(o2.name);
    	    	    		    	}
    	    	    		    }
    	    	    		});
    	    	    		
    	    	    		CharSequence[] menuopts = new CharSequence[menuItems.size()];
    	    	    		
    	    	    		int index = 0;
    	    	    		for (OptionsMenu.OptionsGroup g : menuItems) {
    	    	    			menuopts[index++] = g.name;
    	    	    		}
    	    	    		
							int userSelection = 0;
    	    	            if (userSelection == 0) {
    	    	       
    	    	            	// Hides the combination toast before the menu appears; the toast
    	    	            	// exists because bShowOptionsMenu is only set alongside it.
    	    	            	mToastMsg.cancel();

    	    	            	// Then create a dialog listing the options menu entries
    	    	            	AlertDialog.Builder builder = new AlertDialog.Builder(NvidiaGPGS.this);
    	    	            	builder.setTitle(PreferencesManager.getResource(g_context, "string/options_menu"));
    	    	            	builder.setItems(menuopts, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										
										try {
											// which indexes the sorted list, in the same order as
											// menuopts; any exception from the callback is only
											// logged, leaving this activity on screen.
											OptionsMenu.OptionsGroup g = menuItems.get(which);
											g.func.onExecute(nextIntent, NvidiaGPGS.this);
										} catch (Exception e) {
											Log.i("googleplay", "optionsMenu exception " + e);
										}
										
									}
								});
    	    	            	builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
    	    		            {
    	    		            	public void onCancel(DialogInterface dialog)
    	    		            	{
									dialog.dismiss();
    	    		            		// Backing out of the menu ends the process, as with the
    	    		            		// offline dialog.
    	    		            		System.exit(0);
    	    		            	}
    	    					});
    	    	            	builder.show();
    	    	            }
    	    			}
    	    		});
    	    	} else {
    				// Without the combination, the activity hands over to the splash video and
    				// closes.
    				startActivity(nextIntent);
    				NvidiaGPGS.this.finish();
    	    	}
    		}  
	   	};  
	   	  
	   	thread.start();
    }

	/**
	 * Static registry of startup menu entries shared across activity instances; entries last for
	 * the process lifetime and nothing here removes them.
	 */
	public static class OptionsMenu {

		public interface CustomFunction {
			public void onExecute(Intent nextIntent, Activity activity);
			public void onActivityResult(int resultCode, Intent data, Activity activity);
		}
		
		private static ArrayList<OptionsGroup> menuItems = new ArrayList<OptionsGroup>();
		
		/**
		 * Names are resolved through g_context and compared as text, so a later registration with
		 * the same name is dropped and the first callback, priority and request code are kept.
		 */
		public static void addMenu(int nameID, int requestCode, int priority, CustomFunction exec) {
			if (g_context != null) {
				String name = g_context.getString(nameID);
				for (OptionsGroup g : menuItems) {
					if (g.name.equals(name)) {
						return;
					}
				}
				menuItems.add(new OptionsGroup(name, exec, priority, requestCode));
			} else {
				Log.e(TAG, "addMenu: g_context not initalized");
			}
		}
		public static final int Priority_Low = 0;
		public static final int Priority_Medium = 1;
		public static final int Priority_High = 2;
		/**
		 * Shorthand that registers at the lowest priority.
		 */
		public static void addMenu(int nameID, int requestCode, CustomFunction exec) {
			addMenu(nameID, requestCode, Priority_Low, exec);
		}
		/**
		 * Plain holder; requestCode links an entry to the dispatch in onActivityResult.
		 */
		private static class OptionsGroup {
			OptionsGroup(String _name, CustomFunction _func, int _priority,
					int _requestCode) {
				func = _func;
				name = _name;
				priority = _priority;
				requestCode = _requestCode;
			}

			public CustomFunction func;
			public String name;
			public int priority;
			public int requestCode;
		}
	}

    @Override 
    protected void onDestroy()
    {
    	// remove the splash image from its parent before the activity is destroyed
    	final ImageView imageView = (ImageView)findViewById( PreferencesManager.getResource(g_context, "id/splash") );
    	((ViewGroup)imageView.getParent( )).removeView( imageView );
    	super.onDestroy( );
    }
	
    @Override
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (g_context == null) {
			g_context = this;
		}
    	
    	// A marker file named .nogpgs switches off the whole service path for this run.
    	mGPGSEnabled = !PreferencesManager.checkForMarkerFile(getApplicationContext(), ".nogpgs");
    	int layout_resource = PreferencesManager.getResource(g_context, "layout/gpgs");
    	// getResource yields 0 when the layout is not found; the activity then continues without
    	// content.
    	if (layout_resource != 0) {
    		setContentView(layout_resource);
    	} else {
    		Log.e(TAG, "failed to get layout/gpgs");
    	}
        
		// Duplicates are ignored, so later instances keep this first callback; it therefore works on
		// the activity it is handed (the one showing the menu), not on the one that registered it.
		OptionsMenu.addMenu(PreferencesManager.getResource(g_context, "string/options_menu_flushcloud"), GPGS_requestCode,  new OptionsMenu.CustomFunction(){
			@Override
			public void onExecute(Intent nextIntent, Activity activity) {
				((NvidiaGPGS) activity).mSaveGameManager.purgeCloud("");
	    		activity.startActivity(nextIntent);
	    		activity.finish();
			}

			@Override
			public void onActivityResult(int resultCode, Intent data, Activity activity) {
				
			}
		});
        
		// Registered at high priority so the continue entry heads the sorted menu.
		OptionsMenu.addMenu(PreferencesManager.getResource(g_context, "string/options_menu_continue"), GPGS_requestCode, OptionsMenu.Priority_High, new OptionsMenu.CustomFunction(){
			@Override
			public void onExecute(Intent nextIntent, Activity activity) {
	    		activity.startActivity(nextIntent);
	    		activity.finish();				
			}

			@Override
			public void onActivityResult(int resultCode, Intent data, Activity activity) {
				
			}
		});

		// Paths must be ready before sign-in, since onSignInCompleted builds the save manager on
		// PreferencesManager.pdrivePath.
		PreferencesManager.initPaths(this, false);
		
	    if (mGPGSEnabled) {
	    	connectToGPGS();
	    } else {
			final Intent nextIntent = new Intent(this, NvidiaSplashVideoActivity.class);
			startActivity(nextIntent);
			finish();
	    }
    }
    
    
     
    @Override
    protected void onStart() {
		super.onStart();
		Log.v(TAG, "NvidiaGPGS::onStart");
		// mSignIn stays null until a connectivity check finds a network.
		if (mSignIn != null) {
			mSignIn.onStart();
		}
	}
 
    @Override
    protected void onStop() {
    	super.onStop();
		Log.v(TAG, "NvidiaGPGS::onStop");
    	
    	// The thread only waits and logs: it polls once a second until no sync is running, and
    	// ends at once if the manager was never created.
    	if (mGPGSEnabled) {
    		//Wait for a running save game sync on a background thread so onStop
    		//itself is not blocked.
    		Thread thread = new Thread()
    		{  
    			public void run()
    			{  	    		
    				while (mSaveGameManager != null && mSaveGameManager.isSyncing()) {
    					Log.i("googleplay", "delaying NvidiaGPGS::onStop during sync");
    					try {
    						Thread.sleep(1000);
    					} catch (InterruptedException e) {
    						Log.e("googleplay", "sleep error");
    						e.printStackTrace();
    					}
    				}
    				Log.i("googleplay", "NvidiaGPGS::onStop");
    			}
    		};  
    		
    		thread.setName("NvidiaGPGS disconnect thread");
    		thread.start();
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.v(TAG, "NvidiaGPGS::onConfigurationChanged " + newConfig + "\n");
    }
  
    /**
     * Static helper that shows a one-button message on any activity, passing both listeners
     * straight to the builder.
     */
    public static void showInfoDialog(String text, String buttonLabel, final Activity activity, final DialogInterface.OnClickListener clickListner, final DialogInterface.OnCancelListener cancelListner) {
    	new AlertDialog.Builder(activity).setMessage(text)
    	.setPositiveButton(buttonLabel, clickListner)
        .setCancelable(true)
        .setOnCancelListener(cancelListner).show();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	boolean activityHandled = false;
    	// Every entry with a matching code is called, not just the first; both entries registered
    	// in onCreate share GPGS_requestCode, so both receive such a result.
    	for (OptionsMenu.OptionsGroup g : OptionsMenu.menuItems) {
    		if (g.requestCode == requestCode) {
    			activityHandled = true;
    			g.func.onActivityResult(resultCode, data, this);
    		}
    	}
    	if (!activityHandled) {
    		// Other codes go to the sign-in helper, but only while the service path is enabled and
    		// the helper exists.
    		if (mGPGSEnabled && mSignIn != null) {
    			mSignIn.onActivityResult(requestCode, resultCode, data);
    		}
    	}
    }
    
    // called if GoogleServicesSignIn failed to complete
    public void onSignInFailed() {
    	// still show the home screen even without Google Play Game Services
	    Log.e(TAG, "Sign in failed");
	    // Also reached on offline play and when external storage is unavailable.
	    final Intent nextIntent = new Intent(this, NvidiaSplashVideoActivity.class); 
	    startActivity(nextIntent);
	    finish();
    }
    
    /**
     * Back presses are swallowed, so this screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys may be pressed in any order; each press only adds its bit, and other keys change
		// nothing.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				mKeysPressed|=DPAD_Up_Mask;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				mKeysPressed|=Y_Mask;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				mKeysPressed|=L1_Mask;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				mKeysPressed|=R1_Mask;
				break;
			default:
				break;
		}
		// once the whole combination is held, show the toast and enable the options menu
		if((mKeysPressed & (DPAD_Up_Mask | L1_Mask | R1_Mask | Y_Mask))==(DPAD_Up_Mask | L1_Mask | R1_Mask | Y_Mask) && !bShowOptionsMenu)
		{
			// Triggers at most once per activity because bShowOptionsMenu stays true; e.g. holding
			// up, L1 and R1 gives 0x0301, and adding Y reaches 0x8301, which matches.
			mToastMsg = Toast.makeText (getApplicationContext( ),
					PreferencesManager.getResource(g_context, "string/purge_cloud_toast"),
										Toast.LENGTH_LONG);
            mToastMsg.show( );
            bShowOptionsMenu = true;
		}

    	return super.onKeyDown(event.getKeyCode(), event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing a key clears its bit, so all four must be held at the same moment.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				mKeysPressed&=~DPAD_Up_Mask;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				mKeysPressed&=~Y_Mask;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				mKeysPressed&=~L1_Mask;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				mKeysPressed&=~R1_Mask;
				break;
			default:
				break;
		}

    	return super.onKeyUp(event.getKeyCode(), event);
    }
    
}

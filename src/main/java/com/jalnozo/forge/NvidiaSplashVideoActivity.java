package com.jalnozo.forge;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

/** This activity plays back the splash video then starts the MainActivity.*/
public class NvidiaSplashVideoActivity extends android.app.Activity implements android.media.MediaPlayer.OnCompletionListener {
	private static final String TAG = "splashvideo";
	private android.widget.VideoView mVideoView;
	
	@Override
    public void onResume() {
    	// All setup happens here, so each resume after a pause restarts the video from the
    	// beginning.
    	super.onResume();
		
		// Read the video file name from strings.xml so we can change this parameter in the future without modifying Java.
		// The name of the video should be provided without extension.
		final String splashVideo = getString( PreferencesManager.getResource(this, "string/splash_video") );
		
		int layout = PreferencesManager.getResource(this, "layout/splashvideo");
		if (layout != 0) {
			setContentView(layout);
		} else {
			Log.e(TAG, "Failed to get layout/splashvideo.");
			// Without the layout, the video is skipped.
			startMainActivity();
			return;
		}
		
		int viewId = PreferencesManager.getResource(this, "id/videoview");
		mVideoView = (VideoView) findViewById(viewId);
		
		// Moves on to MainActivity here only when playback could not start. Otherwise onCompletion
		// moves on.
		if (mVideoView != null && !playSplashVideo(splashVideo, mVideoView, this, this, this)) {
			startMainActivity();
		}
    }
    
    
    /** Plays the video with the video view. Returns false if the video could not be played.*/
    public static boolean playSplashVideo(final String splashVideo, android.widget.VideoView vView, android.app.Activity act, android.content.Context ctx, android.media.MediaPlayer.OnCompletionListener complListner) {
		// Look up the raw resource ID of the video by its name
		int videoID = ctx.getResources().getIdentifier(splashVideo, "raw", ctx.getPackageName());
		
		// if resource splash video is specified
		if (splashVideo.length() != 0 && videoID != 0)
		{
			// if resource splash video can be played
			String uri = "android.resource://" + ctx.getPackageName() + "/" + videoID; 
			try {
		        // No playback controls are shown.
		        vView.setMediaController(null);
		        vView.setVideoURI(Uri.parse(uri));
		        // On completion, onCompletion starts MainActivity.
		        vView.setOnCompletionListener(complListner);
		        vView.start();                
		        vView.setVisibility(View.VISIBLE);  
		    }
		    // exception is called in case the video view can't play the video
		    catch(Exception ex) {
				Log.e(TAG, "Failed to find splash video.");
				return false;
		    }      
			
		}
		else {
			// No valid video resource is given.
			return false;		
		}
		
		return true;
    }
    
    @Override 
    protected void onPause() {
    	super.onPause();
    	
    	if (mVideoView != null) {
    		// Stopped and hidden on pause. onResume sets everything up again.
    		mVideoView.stopPlayback();
        	mVideoView.setVisibility(View.INVISIBLE);
    	}
    }

	/** Helper function to move from this activity to the MainActivity */
	private void startMainActivity() {
		// Start the main activity then terminate this one
		final Intent nextIntent = new Intent(this, MainActivity.class); 
		startActivity(nextIntent);
		finish();
	}

	/** Implementation of MediaPlayer.OnCompletionListener interface */
	@Override
	public void onCompletion(android.media.MediaPlayer mp) {
		// Stops the player before leaving for MainActivity.
		mVideoView.stopPlayback();
		startMainActivity();
	}

	/** Key events are passed on to the default handling */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return super.onKeyUp(keyCode, event);
    }
    /**
     * Back is ignored, so the video cannot be skipped with it.
     */
    @Override
    public void onBackPressed() {}
}

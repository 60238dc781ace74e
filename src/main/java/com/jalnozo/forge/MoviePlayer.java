/*
 * Plays a video file with MediaPlayer into a nearly transparent TextureView added to the
 * activity's root view, and copies each rendered frame into an ARGB_8888 Bitmap that callers pull
 * out as raw bytes. setFilename or setFilenameEx only records the source and adds the view on the
 * UI thread; the player is built and prepared once the view's SurfaceTexture becomes available,
 * which sets mIsReady. The video-size callback allocates the bitmap, each texture update copies
 * the current frame into it and marks it dirty, and copyFrameToBuffer hands that frame out and
 * clears the mark. A one-permit semaphore keeps bitmap allocation, frame capture, frame copy-out
 * and destroy from overlapping, while every MediaPlayer control call is posted to the UI thread.
 */
package com.jalnozo.forge;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class MoviePlayer implements MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener, MediaPlayer.OnVideoSizeChangedListener {
	
	private static String TAG = "player";

    private String  mFilename               = null;
    private boolean mRequestedLooping       = false;
    /**
     * Byte offset into the file, used only when mLength is nonzero.
     */
    private long    mOffset                 = 0;
    /**
     * Zero plays the whole file by path and ignores mOffset; nonzero plays just that byte range
     * through a file descriptor.
     */
    private long    mLength                 = 0;
    private Bitmap  mBitmap ;
    private MediaPlayer mMediaPlayer        = null;
    private TextureView mVideoTextureView;
    private Surface     mSurface;

	/**
	 * Set only after prepare() succeeds; until then start, pause and resume requests log a warning
	 * and are dropped rather than queued.
	 */
	public boolean mIsReady                 = false;
	public boolean mIsPlaying               = false;
	public boolean mIsPaused                = false;
	public boolean mIsComplete              = false;
	/**
	 * Set by each texture update and cleared by copyFrameToBuffer, so two updates with no copy
	 * between them count one dropped frame.
	 */
	public boolean mIsDirtyFrame            = false;     // does the frame contain new data yet.
	public int     mDroppedFrameCount       = 0;
	public int     mCurrentFrame            = 0;
	public int     mFrameWidth              = 0;
	public int     mFrameHeight             = 0;
	/**
	 * Size of the bitmap's pixel allocation, for example 640 by 480 at 4 bytes per pixel gives
	 * 1,228,800; a buffer passed to copyFrameToBuffer needs at least this much space left.
	 */
	public int     mBitmapBufferByteCount   = 0;

    public MoviePlayer()
    {
    	Debug.trace (TAG,"MoviePlayer\n");
    	// A single permit makes the semaphore a mutual-exclusion lock around the bitmap.
    	semaphore = new Semaphore(1);
    }

    /**
     * Recycling the bitmap under the lock makes later frame updates and copies return early, while
     * the player teardown runs later on the UI thread.
     */
    protected void destroy() 
    {
    	try{
    		Debug.trace (TAG, "destroy\n");
    		
            semaphore.acquire();
    		if (mMediaPlayer != null) {
    			stopVideoPlayback ();
    		}
    		if (mBitmap != null) {
    			mBitmap.recycle();
    		}
    		semaphore.release();
    	}catch (Exception e){
    		Debug.err(TAG, e.getMessage());
    	}
    }

    /**
     * No player exists yet; onSurfaceTextureAvailable reads the stored name once the new view's
     * texture is ready.
     */
    public void setFilename(final String filename) 
    {
		Debug.trace (TAG,"setFilename: {" + filename + "}\n");
		
        mFilename = filename;
        
    	MainActivity.g_instance.runOnUiThread(new Runnable() {
    	  public void run() {
    		    // create the TextureView
    		  	ViewGroup rootViewGroup =  MainActivity.g_instance.getRootViewGroup();
                mVideoTextureView = new TextureView(MainActivity.g_instance);
    		    
                // not sure why I have to set this, but this ensures hw rendering as when not visible then transparent part undoes what's under me
                // TODO: if video's actually black, this will make it transparent;.-)
                mVideoTextureView.setAlpha(0.0001f);   
                
                // Add the new TextureView to the root view group.
                rootViewGroup.addView(mVideoTextureView);
                mVideoTextureView.setSurfaceTextureListener(MoviePlayer.this);
    	  }
    	});
    }

    /**
     * Offset and length are stored before setFilename posts view creation, so they are in place
     * when onSurfaceTextureAvailable opens the file.
     */
    public void setFilenameEx(String filename, long offset, long length) 
    {
        mOffset   = offset;
        mLength    = length;
        setFilename(filename);
    }

    public void startVideoPlayback() 
    {
		Debug.trace(TAG,"startVideoPlayback\n");

        if(!mIsReady){
        	Debug.warn(TAG, "not yet ready to start video playback\n");
        }else{
            // Only the first call after readiness starts the player; a later call resumes it only
            // if it is paused.
            if(!mIsPlaying){
                mIsPlaying = true;
            	MainActivity.g_instance.runOnUiThread(new Runnable() {
            	  public void run() {
            		  mMediaPlayer.start();
            	  }
            	});
            }
            if(mIsPaused){
                mIsPaused = false;
                startVideoPlaybackInternal();
            }
        }
    }

    /**
     * All work is posted to the UI thread, so it runs after this method returns.
     */
    public void stopVideoPlayback() 
    {
 		Debug.trace(TAG,"stopVideoPlayback\n");
 		
         MainActivity.g_instance.runOnUiThread(new Runnable() {
        	  public void run() {
      			// Removing the listener first stops further frame captures and texture callbacks
      			// from reaching this object during teardown.
      			mVideoTextureView.setSurfaceTextureListener(null);
      			if (mMediaPlayer != null) {
      	            if (mMediaPlayer.isPlaying()) {
      	                mMediaPlayer.stop();
      	            }

      	            mMediaPlayer.reset();
      	            mMediaPlayer.release();
      	            mMediaPlayer = null;
      	            // The Surface is released only when a player existed, since it is created
      	            // together with the player.
      	            mSurface.release();
      			}
      			ViewGroup rootViewGroup =  MainActivity.g_instance.getRootViewGroup();
      			rootViewGroup.removeView(mVideoTextureView);
        	  }
        });
    }

    public void setVideoPlaybackPaused(boolean state) 
    {
    	Debug.trace (TAG, "setVideoPlaybackPaused\n");

        if (!mIsReady) {
        	Debug.warn(TAG, "not yet ready to play/pause, ignoring\n");
        }else{
            // True pauses a playing, unpaused player; false resumes only a paused one and
            // otherwise does nothing.
            if (state) {
                // A player that was never started cannot be paused; the request is ignored.
                if(!mIsPaused && mIsPlaying) {
                    mIsPaused = true;
                	MainActivity.g_instance.runOnUiThread(new Runnable() {
                   	  public void run() {
                  		  mMediaPlayer.pause();
                   	  }
                   	});
                }
            }else{
                if(mIsPaused) {
                    mIsPaused = false;
                    startVideoPlaybackInternal();
                }
            }
        }
    }

    /**
     * The flag is read only when the player is created, so changing it afterwards does not affect
     * the current player.
     */
    public void setLooping(boolean loop) 
    {
        Debug.trace (TAG, "setLooping\n");
        mRequestedLooping = loop;
    }

    private void startVideoPlaybackInternal()
    {
        MainActivity.g_instance.runOnUiThread(new Runnable() {
        	  public void run() {
        		  mMediaPlayer.start();
        	  }
        	});
    }

    public void onCompletion(MediaPlayer mp)
    {
    	Debug.trace (TAG,"onCompletion called\n");
    	mIsComplete = true;
    }

    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) 
    {
        Debug.trace (TAG,"onVideoSizeChanged\n");

        // Same-size notifications keep the existing bitmap; a new size replaces it, under the
        // semaphore so a copy in progress finishes first.
        try {
            semaphore.acquire();
            if(mBitmap != null){
                if(mFrameWidth==width && mFrameHeight==height){
                    Debug.trace(TAG, "onVideoSizeChanged bitmap already created. Ignoring\n");
                    return;
                }else{
                    Debug.trace(TAG, "onVideoSizeChanged bitmap already created but different size. Re-creating new size\n");
                	mBitmap.recycle();
                }
            }

			mFrameWidth  = width;
	        mFrameHeight = height;
	        // For example, a 1280 by 720 video gets a 1280 by 720 bitmap, 3,686,400 bytes at 4
	        // bytes per pixel.
	        mBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
	        mBitmapBufferByteCount = mBitmap.getAllocationByteCount();
        }catch(Exception e){
     		Debug.err(TAG, e.getMessage());
        } finally {
            semaphore.release();
        }
    }
    
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) 
	{
		Debug.trace(TAG,"onSurfaceTextureSizeChanged\n");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
	{
		Debug.trace(TAG,"onSurfaceTextureDestroyed\n");
		
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) 
	{
        try {
			semaphore.acquire();

			// A bitmap recycled by destroy leaves nothing to draw into.
			if(mBitmap.isRecycled()){
                return;
            }

            // Track frame count
            mCurrentFrame++;
            Debug.trace (TAG,"onSurfaceTextureUpdated: " + surface + " frameCount:" + mCurrentFrame + "\n");


            // Check if we've managed to read the last frame yet
            if(mIsDirtyFrame){
                Debug.warn (TAG,"dropped frame\n");
                mDroppedFrameCount++;
            }
            mIsDirtyFrame = true;
			
			// copy out each frame into the bitmap
			mVideoTextureView.getBitmap(mBitmap);
        }catch(Exception e){
            Debug.err(TAG, e.getMessage());
        }finally{
        	semaphore.release();
        }
       }


	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) 
	{
		Debug.trace(TAG,"onSurfaceTextureAvailable\n");

        // The Surface wraps the view's texture so the decoder renders its frames straight into the
        // TextureView.
        mSurface = new Surface(surface);
		FileInputStream fis = null;

        try {
            mMediaPlayer = new MediaPlayer();
            if (mLength == 0) {
                mMediaPlayer.setDataSource(mFilename);
            }else{
                fis = new FileInputStream(new File(mFilename));
                // The descriptor form lets the video live inside a larger file, such as a packed
                // archive.
                mMediaPlayer.setDataSource(fis.getFD(), mOffset, mLength);
            }
            if (mRequestedLooping) {
                mMediaPlayer.setLooping(mRequestedLooping);
            }
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            // prepare() blocks until the source is ready; any failure is logged and leaves
            // mIsReady false.
            mMediaPlayer.prepare();
            mIsReady = true;
        }catch (Exception e){
            Debug.err(TAG, e.getMessage());
        }
        finally {
            if (fis != null) {
                try {
                    // MediaPlayer no longer needs the stream once setDataSource has returned, so
                    // it is closed here whether or not preparation succeeded.
                    fis.close ();
                }
                catch (Exception e) {
                }
            }
        }
	}

	private final Semaphore semaphore;

	/**
	 * Copies the latest captured frame into the caller's buffer under the lock, so a frame capture
	 * cannot overwrite the bitmap partway through a copy.
	 */
	public void copyFrameToBuffer (ByteBuffer userBuffer)
	{
        try {
            semaphore.acquire();

            Debug.trace (TAG,"copyFrameToBuffer\n");
            if(mBitmap.isRecycled()){
                return;
            }

			if (!mIsDirtyFrame) {
				// The copy still proceeds and returns the same frame again.
				Debug.warn(TAG, "optimize_me, caller getting frame even though not yet dirtied\n");
			}

			mIsDirtyFrame = false;
			// Raw ARGB_8888 pixels are written from the buffer's current position, which advances
			// by the bytes copied; a buffer too small throws, and that is caught and logged below.
			mBitmap.copyPixelsToBuffer (userBuffer);
		}catch(Exception e){
			Debug.err(TAG, e.getMessage());
		}finally{
            semaphore.release();
        }
	}
}

/*
 * Drives MoviePlayer through the calls the engine and the device make. setUp creates the game
 * activity and an empty movie file, and it captures each MediaPlayer that Robolectric creates into
 * media, so tests can inspect the player MoviePlayer builds for itself. The first test walks
 * through filename, surface arrival, start, pause, resume, completion and stop against the
 * shadow's state machine. The second plays part of the file with looping, feeds frame updates and
 * copies a frame into a buffer. It then holds MoviePlayer's semaphore from the test thread to show
 * that a resize waits for a copy in progress before it recycles the old bitmap.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Semaphore;

/** Video for the engine, driven as the engine drives MoviePlayer. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    private MainActivity game;
    private File movie;
    private MediaPlayer media;
    /**
     * A texture with name 0 serves as the device surface; the tests only pass it to the listener
     * callbacks.
     */
    private final SurfaceTexture surface = new SurfaceTexture(0);

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        game = Robolectric.buildActivity(MainActivity.class).create().get();
        movie = new File(game.getFilesDir(), "intro.mp4");
        // An empty file is enough because ShadowMediaPlayer answers from the MediaInfo registered
        // for a data source, not from the file's bytes.
        movie.createNewFile();
        // MoviePlayer creates its MediaPlayer internally, so this listener is how the tests reach
        // it; each new creation overwrites media.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
    }

    private TextureView lastView() {
        ViewGroup root = game.getRootViewGroup();
        // The newest child is checked because MoviePlayer's view is added last. The result is null
        // when that child is not a TextureView.
        View v = root.getChildAt(root.getChildCount() - 1);
        return v instanceof TextureView ? (TextureView) v : null;
    }

    @Test
    public void playsPausesAndStopsAFileOverTheGame() {
        // MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay, so preparation
        // finishes at once and the 1100 ms idle below runs past the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new MediaInfo(1000, 0));
        MoviePlayer player = new MoviePlayer();
        player.setFilename(movie.getPath());
        TextureView view = lastView();
        assertSame(player, view.getSurfaceTextureListener());

        player.startVideoPlayback();                       // not prepared yet: ignored
        assertFalse(player.mIsPlaying);
        player.onSurfaceTextureAvailable(surface, 320, 240); // the device's surface arrives
        assertTrue(player.mIsReady);
        shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.setVideoPlaybackPaused(true);               // not started yet: ignored
        player.startVideoPlayback();
        assertTrue(media.isPlaying());
        player.setVideoPlaybackPaused(true);
        assertFalse(media.isPlaying());
        player.setVideoPlaybackPaused(false);
        assertTrue(media.isPlaying());

        // Idling 1100 ms, past the 1000 ms duration, lets the shadow fire completion, which
        // MoviePlayer records in mIsComplete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(player.mIsComplete);
        player.stopVideoPlayback();
        // Stopping removes the TextureView, so the last child is no longer the same view.
        assertNotSame(view, lastView());
        // END is the state a MediaPlayer reaches once it is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
    }

    @Test
    public void playsAPartOfAFileLoopingAndCopiesFramesToTheEngine() throws Exception {
        // Each file-descriptor data source is named "part@<offset>", so the MediaInfo below is
        // found only if MoviePlayer opens the file at offset 16.
        DataSource.setFileDescriptorTransform((fd, offset) -> "part@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("part@16"), new MediaInfo(1000, 0));
        MoviePlayer player = new MoviePlayer();
        player.setLooping(true);
        player.setFilenameEx(movie.getPath(), 16, 100);
        player.onSurfaceTextureAvailable(surface, 320, 240);
        assertTrue(player.mIsReady);
        assertTrue(media.isLooping());

        // A 4x2 frame at 4 bytes per pixel gives 4*2*4 = 32 bytes, the size the engine's buffer is
        // allocated with.
        player.onVideoSizeChanged(media, 4, 2);
        assertEquals(4 * 2 * 4, player.mBitmapBufferByteCount);
        // Each update counts a frame. The second update arrives while the first is still unread,
        // which gives 2 frames with 1 dropped.
        player.onSurfaceTextureUpdated(surface);
        player.onSurfaceTextureUpdated(surface);           // not read in between: dropped
        assertEquals(2, player.mCurrentFrame);
        assertEquals(1, player.mDroppedFrameCount);

        ByteBuffer engine = ByteBuffer.allocate(player.mBitmapBufferByteCount);
        // The copy fills all 32 bytes, moves the buffer position to 32 and clears the dirty flag.
        player.copyFrameToBuffer(engine);
        assertEquals(32, engine.position());
        assertFalse(player.mIsDirtyFrame);

        // The video size changes while the engine's reader is copying a frame: the old bitmap
        // stays until the copy is done.
        Bitmap old = ReflectionHelpers.getField(player, "mBitmap");
        // Holding this semaphore plays a reader that is in the middle of copyFrameToBuffer.
        Semaphore copying = ReflectionHelpers.getField(player, "semaphore");
        copying.acquire();
        Thread resize = new Thread(() -> player.onVideoSizeChanged(media, 8, 4));
        resize.start();
        // The 300 ms wait gives the resize time to block on the semaphore; while it is blocked,
        // the old bitmap must still be usable.
        resize.join(300);
        assertFalse(old.isRecycled());
        // Once the semaphore is released, the resize finishes, recycles the old bitmap and sets
        // the new size to 8*4*4 = 128 bytes.
        copying.release();
        resize.join();
        assertTrue(old.isRecycled());
        assertEquals(8 * 4 * 4, player.mBitmapBufferByteCount);
    }
}

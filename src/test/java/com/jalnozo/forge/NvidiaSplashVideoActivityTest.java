/*
 * Checks that NvidiaSplashVideoActivity plays its raw splash video in the VideoView, and that it
 * starts MainActivity and finishes only when playback completes. If setting the video fails, the
 * activity moves on at once. The NoPlayback shadow replaces VideoView.setVideoURI with a version
 * that throws, which plays a device with no decoder.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/** The splash video. */
@RunWith(RobolectricTestRunner.class)
public class NvidiaSplashVideoActivityTest {

    /** A device that cannot play the video. */
    @Implements(VideoView.class)
    public static class NoPlayback extends ShadowVideoView {
        /**
         * Throwing on every setVideoURI call forces the activity down its failure path.
         */
        @Implementation protected void setVideoURI(Uri uri) { throw new IllegalStateException("no decoder"); }
    }

    @Test
    public void playsTheSplashVideoThenStartsTheGame() {
        NvidiaSplashVideoActivity a = Robolectric.buildActivity(NvidiaSplashVideoActivity.class).setup().get();
        VideoView video = a.findViewById(R.id.videoview);
        // The URI is built from the package name and the resource id of R.raw.splash_video.
        assertEquals("android.resource://com.jalnozo.forge/" + R.raw.splash_video,
                shadowOf(video).getVideoURIString());
        // Nothing is started before the video completes.
        assertNull(shadowOf(a).getNextStartedActivity());

        // Calls the registered completion listener directly, with null as the player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(shadows = NoPlayback.class)
    public void movesOnAtOnceWhenNoVideoPlays() {
        NvidiaSplashVideoActivity a = Robolectric.buildActivity(NvidiaSplashVideoActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}

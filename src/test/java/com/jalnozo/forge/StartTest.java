/*
 * Starts the activity that the package manager names as the launch target, using the same intent a
 * tap on the icon sends, then draws its window to a PNG and checks that the content frame holds a
 * view. The static foto helper is also called from TelaInicialTest. It first runs pending
 * main-looper work so that posted changes land before measuring, then lays the window out at the
 * display's pixel size and encodes it. Native graphics mode and the fixed landscape qualifiers
 * make the drawn pixels real and the image size predictable.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the manifest's launcher activity as a tap on the icon does,
 * lets the main looper run and writes the screen to target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class StartTest {

    @Test
    public void launcherActivityStartsAndShowsItsScreen() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // getLaunchIntentForPackage returns null when no activity carries the MAIN/LAUNCHER
        // filter, and the next assert turns that into a readable failure.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertNotNull("the manifest has a launcher activity", launch);
        // The class name comes from the intent's component; asSubclass throws ClassCastException
        // if the named class is not an Activity.
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup() drives the activity through create, start, resume and visible, so its layout is
        // attached before the check.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        foto(activity, cls.getSimpleName());
        // android.R.id.content is the frame that setContentView fills, so zero children means the
        // activity set no layout.
        assertTrue("the launcher shows its layout", ((android.view.ViewGroup) activity
                .findViewById(android.R.id.content)).getChildCount() > 0);
    }

    /** Draws the activity's window at the display's size into target/screens/<name>.png. */
    static void foto(Activity act, String nome) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // With w640dp-h360dp at xhdpi (density 2), this gives 1280 by 720 pixels.
        int w = act.getResources().getDisplayMetrics().widthPixels;
        int h = act.getResources().getDisplayMetrics().heightPixels;
        View tela = act.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full display size; without measure and layout
        // the view has zero size and draws nothing.
        tela.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        tela.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(b));
        File png = new File("target/screens/" + nome + ".png");
        // mkdirs creates target/screens on the first run, relative to the working directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

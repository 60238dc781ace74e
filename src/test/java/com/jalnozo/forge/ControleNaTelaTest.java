/*
 * Robolectric tests that drive the game's activities with synthetic touches and check the results
 * in a log file whose path each test puts in the engine.log system property. The slot0 and
 * leituras helpers read that file back line by line. The editor test drags the A button and saves.
 * It then checks that a newly built ControleNaTela finds A at the new spot, and that after
 * "Restaurar padrão" A is back at its default spot. The game-screen tests write the "controles"
 * and "medidor_fps" settings before building MainActivity. They check the button masks sent to
 * slot 0, that meter reads stop once the activity is destroyed, and that destroying the game
 * screen removes one input-device listener.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor opened from the start screen; the on-screen gamepad and the FPS meter
 * on the game screen. What reached the engine is read back from the engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class ControleNaTelaTest {

    Application app;
    File engineLog;

    @Before
    public void setUp() throws Exception {
        System.loadLibrary("forge");
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new empty file, so slot0 and leituras only see lines written during
        // that test.
        engineLog = File.createTempFile("engine", ".log");
        System.setProperty("engine.log", engineLog.getPath());
    }

    /** Centre of the A button and of the d-pad's left edge in the default layout of v. */
    static float[] pontos(View v) {
        // Offsets are in dp and are scaled by density to pixels. With xhdpi density 2 and a 1280 x
        // 720 px view, A is at (1280-156, 720-252) = (1124, 468) and the d-pad point is at (42*2,
        // 720-102) = (84, 618).
        float d = v.getResources().getDisplayMetrics().density, w = v.getWidth(), h = v.getHeight();
        return new float[]{w - 78 * d, h - 126 * d, 36 * d + 6 * d, h - 51 * d};
    }

    /**
     * A full tap, DOWN then UP at one point, followed by the control's current selection. The
     * editor test expects "A" on the A button and null where no button sits.
     */
    static String seleciona(ControleNaTela c, float x, float y) {
        Telas.toca(c, MotionEvent.ACTION_DOWN, x, y);
        Telas.toca(c, MotionEvent.ACTION_UP, x, y);
        return c.selecionado();
    }

    @Test
    public void editorArrastaSalvaERestauraPadrao() {
        TelaInicial act = Robolectric.buildActivity(TelaInicial.class).setup().get();
        View raiz = act.findViewById(android.R.id.content);
        // Opening the editor posts work to the main looper, so the looper is idled before the
        // ControleNaTela is looked up.
        Telas.clica(raiz, Textos.t("Controles na tela"));
        shadowOf(Looper.getMainLooper()).idle();
        ControleNaTela ctl = Telas.todos(raiz, ControleNaTela.class).get(0);
        float[] a = pontos(ctl);
        // Pressing A in the editor should show A's label with the drag and pinch hint. The assert
        // only checks that a view with that exact text exists.
        Telas.toca(ctl, MotionEvent.ACTION_DOWN, a[0], a[1]);
        assertNotNull(Telas.texto(raiz, ControleNaTela.rotulo("A")
                + Textos.t(" — arraste para mover, pinça para o tamanho")));
        // The drag target is the horizontal centre at 55% of the height. For a 720 px high view
        // that is y = 396.
        float x = ctl.getWidth() / 2f, y = ctl.getHeight() * 0.55f;
        Telas.toca(ctl, MotionEvent.ACTION_MOVE, x, y);
        Telas.toca(ctl, MotionEvent.ACTION_UP, x, y);
        Telas.clica(raiz, Textos.t("Salvar"));

        ControleNaTela novo = new ControleNaTela(act, true);
        // A newly built view has zero size, and both pontos and hit-testing depend on width and
        // height. So it is given the editor control's bounds before it is tapped.
        novo.layout(0, 0, ctl.getWidth(), ctl.getHeight());
        assertEquals("A", seleciona(novo, x, y));

        Telas.clica(raiz, Textos.t("Controles na tela"));
        Telas.clica(raiz, Textos.t("Restaurar padrão"));
        Telas.clica(raiz, Textos.t("Salvar"));
        // Restoring the default and saving removes the stored "ctl_p_A" entry instead of writing
        // the default coordinates.
        assertNull(AjustesMGS2.de(act).getString("ctl_p_A", null));
        novo = new ControleNaTela(act, true);
        novo.layout(0, 0, ctl.getWidth(), ctl.getHeight());
        assertNull(seleciona(novo, x, y));
        assertEquals("A", seleciona(novo, a[0], a[1]));
    }

    MainActivity jogo(String controles, boolean medidor) {
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage, home of the OBB dir
        // commit() writes synchronously, so the settings are in place before MainActivity is
        // created and reads them.
        AjustesMGS2.de(app).edit().putString("controles", controles).putBoolean("medidor_fps", medidor).commit();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /**
     * The meter is found by its text prefix "FPS". Null means no meter is on screen.
     */
    static TextView medidor(MainActivity act) {
        for (TextView t : Telas.todos(act.getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().startsWith("FPS")) return t;
        return null;
    }

    /** The button masks handed to the engine's slot 0, in order. */
    List<String> slot0() throws Exception {
        List<String> mascaras = new ArrayList<>();
        // Each nativeRefresh call for slot 0 is one log line. The second ", "-separated field is
        // kept, which the asserts compare as a hex mask such as "0x1000".
        for (String l : Files.readAllLines(engineLog.toPath()))
            if (l.startsWith("engine: DeviceState.nativeRefresh(0, "))
                mascaras.add(l.split(", ")[1]);
        return mascaras;
    }

    @Test
    public void toqueNoAENaCruzetaChegaAoMotor() throws Exception {
        MainActivity act = jogo("sempre", true);
        assertNotNull(medidor(act));
        ControleNaTela ctl = Telas.todos(act.getRootViewGroup(), ControleNaTela.class).get(0);
        assertTrue(ctl.isShown());
        float[] p = pontos(ctl);
        Telas.toca(ctl, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // After the DOWN on A, the last mask sent is 0x1000, and after the UP it is 0x0.
        assertEquals("0x1000", slot0().get(slot0().size() - 1));
        Telas.toca(ctl, MotionEvent.ACTION_UP, p[0], p[1]);
        assertEquals("0x0", slot0().get(slot0().size() - 1));
        Telas.toca(ctl, MotionEvent.ACTION_DOWN, p[2], p[3]);
        // The d-pad press is checked with contains rather than the last entry, so it only requires
        // 0x4 to have been sent at some point.
        assertTrue(slot0().contains("0x4"));
        Telas.toca(ctl, MotionEvent.ACTION_UP, p[2], p[3]);
        assertEquals("0x0", slot0().get(slot0().size() - 1));

        // A cancel while two fingers hold the d-pad and A lets both go, so A takes a new touch.
        Telas.toca(ctl, MotionEvent.ACTION_DOWN, p[2], p[3]);
        // The pointer index 1 is shifted into the action's pointer-index bits. With four
        // coordinates, pointer 0 stays on the d-pad and pointer 1 lands on A, giving 0x4 | 0x1000
        // = 0x1004.
        Telas.toca(ctl, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p[2], p[3], p[0], p[1]);
        assertEquals("0x1004", slot0().get(slot0().size() - 1));
        Telas.toca(ctl, MotionEvent.ACTION_CANCEL, p[2], p[3], p[0], p[1]);
        Telas.toca(ctl, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // After the cancel, a new DOWN on A sends 0x1000 alone, so the d-pad bit was cleared and A
        // was not left held.
        assertEquals("0x1000", slot0().get(slot0().size() - 1));
    }

    long leituras() throws Exception {
        // Each meter read writes one line containing MedidorFps.contadores, so the line count is
        // the number of reads so far.
        return Files.readAllLines(engineLog.toPath()).stream().filter(l -> l.contains("MedidorFps.contadores")).count();
    }

    @Test
    public void medidorParaQuandoOJogoFecha() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        AjustesMGS2.de(app).edit().putBoolean("medidor_fps", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // idleFor advances the looper clock by one second, so timed meter reads get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(leituras() > 0);
        c.pause().stop().destroy();
        // The count is taken after destroy. Two more simulated seconds must add no reads, which
        // shows the meter's repeating work ended with the activity.
        long antes = leituras();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(antes, leituras());
    }

    @Test
    public void semControleComNuncaNemComGamepadNoAuto() throws Exception {
        // With "nunca" and the meter off, no ControleNaTela and no FPS text view exist on the game
        // screen.
        MainActivity act = jogo("nunca", false);
        assertTrue(Telas.todos(act.getRootViewGroup(), ControleNaTela.class).isEmpty());
        assertNull(medidor(act));

        // A gamepad device (id 9, controller number 1) is registered, so the next game screen in
        // "auto" mode has the control present but not shown.
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(
                new InputDevice.Builder().setId(9).setControllerNumber(1).setName("pad")
                        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        act = jogo("auto", false);
        assertFalse(Telas.todos(act.getRootViewGroup(), ControleNaTela.class).get(0).isShown());

        // The auto mode's gamepad watch ends with its game screen.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Other MainActivity instances from this test are still alive, so the count is compared
        // before and after rather than as an absolute number. Destroying one game screen must
        // remove exactly one listener.
        long vigias = vigiasDoJogo();
        c.pause().stop().destroy();
        assertEquals(vigias - 1, vigiasDoJogo());
    }

    static long vigiasDoJogo() throws Exception {
        // Only listeners whose class is nested in MainActivity are counted, from the list kept by
        // InputSystemTest.inputDeviceListeners().
        return InputSystemTest.inputDeviceListeners().stream().filter(l -> l.getClass().getEnclosingClass() == MainActivity.class).count();
    }
}

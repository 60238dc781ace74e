/*
 * Drives the settings screen through its visible labels: each test opens it from the start screen,
 * changes values by clicking, then checks what was persisted. The first test checks that leaving
 * with Voltar persists nothing, while Salvar writes both the shared preferences and a text file of
 * key=value lines for the engine. The second feeds documents to the import through a simulated
 * picker result. It checks that a valid DLL is copied byte for byte, and that a short file is
 * refused without touching the earlier copy or leaving a temporary file.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The settings screen opened from the start screen, and the Lossless.dll import. */
@RunWith(RobolectricTestRunner.class)
public class TelaAjustesTest {

    /**
     * Both fields are rebuilt before each test in abreAjustes, so every test starts on the
     * settings screen.
     */
    TelaInicial act;
    View raiz;

    @Before
    public void abreAjustes() {
        act = Robolectric.buildActivity(TelaInicial.class).setup().get();
        raiz = act.findViewById(android.R.id.content);
        // Telas.clica throws AssertionError when no shown view carries the text, so a renamed or
        // hidden button fails here.
        Telas.clica(raiz, Textos.t("Ajustes"));
    }

    /** Moves every setting off its default: the three switches flip, the bar goes to 30%. */
    void mudaTudo() {
        for (String s : new String[]{"Sem limite", "Esticar", "2x (120)", "50%", "Nunca"})
            Telas.clica(raiz, Textos.t(s));
        // Each switch is clicked once to flip it from its default; after Salvar the test expects
        // medidor_fps on and vibrar and pulo off.
        for (Switch s : Telas.todos(raiz, Switch.class)) s.performClick();
        // Progress 20 is expected to be stored as ctl_opacidade 30, an offset of 10 between the
        // bar and the saved value.
        Telas.todos(raiz, SeekBar.class).get(0).setProgress(20);
    }

    @Test
    public void voltarNaoGravaNadaESalvarGravaTudoEOArquivoDoMotor() throws Exception {
        File nativo = new File(act.getExternalFilesDir(null), AjustesMGS2.ARQUIVO_NATIVO);
        mudaTudo();
        Telas.clica(raiz, Textos.t("Voltar"));
        // getAll().isEmpty() means no key at all was written, not merely that defaults were kept.
        assertTrue(AjustesMGS2.de(act).getAll().isEmpty());
        assertFalse(nativo.exists());

        Telas.clica(raiz, Textos.t("Ajustes"));
        mudaTudo();
        Telas.clica(raiz, Textos.t("Salvar"));
        SharedPreferences p = AjustesMGS2.de(act);
        // "Sem limite" is stored as fps 0. Each read uses a default that differs from the expected
        // value, so a missing key fails.
        assertEquals(0, p.getInt("fps", -1));
        assertTrue(p.getBoolean("esticar", false));
        assertTrue(p.getBoolean("medidor_fps", false));
        assertEquals("nunca", p.getString("controles", null));
        assertEquals(30, p.getInt("ctl_opacidade", -1));
        assertFalse(p.getBoolean("vibrar", true));
        assertFalse(p.getBoolean("pulo", true));
        // "2x (120)" is expected as lsfg 1 and "50%" as lsfg_fluxo 50.
        assertEquals(1, p.getInt("lsfg", -1));
        assertEquals(50, p.getInt("lsfg_fluxo", -1));
        // The engine file is compared line by line in order, so changing the write order breaks
        // this assert.
        assertEquals(Arrays.asList("fps=0", "esticar=1", "medidor_fps=1", "vibrar=0", "pulo=0",
                "controles=nunca", "lsfg=1", "lsfg_fluxo=50"), Files.readAllLines(nativo.toPath()));
        assertNotNull("back at the start screen", Telas.texto(raiz, Textos.t("Jogar")));
    }

    /** Picks a document through the Importar button and hands it back as the picker would. */
    void escolhe(String uri, byte[] dados) {
        Telas.clica(raiz, Textos.t("Importar"));
        // The recorded request carries the intent and request code that receiveResult needs to
        // route the answer back to the activity.
        ShadowActivity.IntentForResult pedido = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.getAction());
        assertEquals(TelaAjustes.PEDIDO_DLL, pedido.requestCode);
        Uri u = Uri.parse(uri);
        // The shadow content resolver serves these bytes when the activity opens this uri.
        shadowOf(act.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(dados));
        shadowOf(act).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(u));
    }

    @Test
    public void importaUmMiBComMZERecusaArquivoCurtoMantendoODll() throws Exception {
        TextView status = Telas.texto(raiz, TelaAjustes.textoDll(act));
        // 1 << 20 is 1,048,576 bytes, which the toast reports as 1024 KB.
        byte[] dll = new byte[1 << 20];
        dll[0] = 'M';
        dll[1] = 'Z';
        // A nonzero byte deep in the file lets the byte comparison catch a truncated copy.
        dll[4096] = 42;
        escolhe("content://docs/Lossless.dll", dll);
        File destino = AjustesMGS2.arquivoDll(act);
        assertArrayEquals(dll, Files.readAllBytes(destino.toPath()));
        assertEquals(Textos.f("Lossless.dll importado (%d KB).", 1024L), ShadowToast.getTextOfLatestToast());
        assertTrue(AjustesMGS2.temDll(act));
        assertEquals(TelaAjustes.textoDll(act), status.getText().toString());

        // These five bytes start with MZ yet are still refused for their size, so the check covers
        // more than the header.
        escolhe("content://docs/curto.dll", new byte[]{'M', 'Z', 1, 2, 3});
        assertArrayEquals(dll, Files.readAllBytes(destino.toPath()));
        assertEquals(Textos.f("Falhou: %s", "não é o Lossless.dll (5 bytes)"), ShadowToast.getTextOfLatestToast());
        // The refused import must not leave its temporary file next to the target.
        assertFalse(new File(destino.getPath() + ".tmp").exists());
    }
}

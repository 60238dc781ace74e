package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J3: the start screen opens the session log, shows Jogar, Ajustes and Controles na tela, and each
 * leads where it should. Pictures of the three screens go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class TelaInicialTest {

    @Test
    public void tresBotoesLevamAoJogoAosAjustesEAoEditor() throws Exception {
        TelaInicial act = Robolectric.buildActivity(TelaInicial.class).setup().get();
        View raiz = act.findViewById(android.R.id.content);
        assertTrue(new File(act.getExternalFilesDir(null), LogArquivo.NOME).exists());
        foto(act, "TelaInicial-menu");

        Telas.clica(raiz, Textos.t("Jogar"));
        Intent jogo = shadowOf(act).getNextStartedActivity();
        assertEquals(ForgeDownloaderActivity.class.getName(), jogo.getComponent().getClassName());

        Telas.clica(raiz, Textos.t("Ajustes"));
        assertNotNull(Telas.texto(raiz, Textos.t("AJUSTES")));
        foto(act, "TelaInicial-ajustes");
        Telas.clica(raiz, Textos.t("Voltar"));

        Telas.clica(raiz, Textos.t("Controles na tela"));
        assertTrue(Telas.todos(raiz, ControleNaTela.class).get(0).editando);
        assertNotNull(Telas.texto(raiz, Textos.t("Nenhum selecionado. Toque num botão.")));
        foto(act, "TelaInicial-editor");
        Telas.clica(raiz, Textos.t("Voltar"));
        assertNotNull(Telas.texto(raiz, Textos.t("Jogar")));
    }

    static void foto(Activity act, String nome) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        int w = act.getResources().getDisplayMetrics().widthPixels;
        int h = act.getResources().getDisplayMetrics().heightPixels;
        View tela = act.getWindow().getDecorView();
        tela.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        tela.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(b));
        File png = new File("target/screens/" + nome + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

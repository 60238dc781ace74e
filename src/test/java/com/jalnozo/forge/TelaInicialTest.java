package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start screen opens the session log, shows Jogar, Ajustes and Controles na tela, and each
 * leads where it should. Pictures of the three screens go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class TelaInicialTest {

    @Test
    public void tresBotoesLevamAoJogoAosAjustesEAoEditor() throws Exception {
        // Girar a tela recria a activity, mas nao e uma nova abertura: o log da sessao fica.
        TelaInicial act = Robolectric.buildActivity(TelaInicial.class).setup().recreate().get();
        View raiz = act.findViewById(android.R.id.content);
        assertTrue(new File(act.getExternalFilesDir(null), LogArquivo.NOME).exists());
        assertFalse(new File(act.getExternalFilesDir(null), LogArquivo.ANTERIOR).exists());

        Telas.clica(raiz, Textos.t("Jogar"));
        Intent jogo = shadowOf(act).getNextStartedActivity();
        assertEquals(ForgeDownloaderActivity.class.getName(), jogo.getComponent().getClassName());

        Telas.clica(raiz, Textos.t("Ajustes"));
        assertNotNull(Telas.texto(raiz, Textos.t("AJUSTES")));
        StartTest.foto(act, "TelaInicial-ajustes");
        Telas.clica(raiz, Textos.t("Voltar"));

        Telas.clica(raiz, Textos.t("Controles na tela"));
        assertTrue(Telas.todos(raiz, ControleNaTela.class).get(0).editando);
        assertNotNull(Telas.texto(raiz, Textos.t("Nenhum selecionado. Toque num botão.")));
        StartTest.foto(act, "TelaInicial-editor");
        Telas.clica(raiz, Textos.t("Voltar"));
        assertNotNull(Telas.texto(raiz, Textos.t("Jogar")));
    }
}

/*
 * Calls LogArquivo.inicia and then LogArquivo.anexa for three sessions in one application, then
 * triggers the default uncaught-exception handler with an IllegalStateException. Afterwards the
 * external files directory must hold only LogArquivo.NOME and LogArquivo.ANTERIOR. The current
 * file holds the third session and the fatal error, and the other file holds only the second
 * session.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Each app open rotates the log, keeping exactly one previous session, and records fatal errors. */
@RunWith(RobolectricTestRunner.class)
public class LogArquivoTest {

    static String le(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void guardaSoASessaoAnteriorEGravaErroFatal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(null);
        // The previous handler is saved and cleared, so the handler fetched below can only be one
        // that inicia installed; it is restored in finally so other tests keep theirs.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            for (String sessao : new String[]{"um", "dois", "tres"}) {
                LogArquivo.inicia(app);
                LogArquivo.anexa("sessao " + sessao);
            }
            // Called directly, the way the runtime would call it for an uncaught exception on this
            // thread.
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("quebrou"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        String[] nomes = dir.list();
        // File.list returns names in no fixed order, so they are sorted; the expected list
        // therefore assumes NOME sorts before ANTERIOR.
        Arrays.sort(nomes);
        assertEquals(Arrays.asList(LogArquivo.NOME, LogArquivo.ANTERIOR), Arrays.asList(nomes));
        String atual = le(new File(dir, LogArquivo.NOME));
        String anterior = le(new File(dir, LogArquivo.ANTERIOR));
        assertTrue(atual.contains("==== app aberto") && atual.contains("sessao tres"));
        assertTrue(atual.contains("ERRO FATAL") && atual.contains("quebrou"));
        assertTrue(anterior.contains("sessao dois"));
        // The first session was rotated out entirely, and the second appears only in the previous
        // file.
        assertFalse(anterior.contains("sessao um") || atual.contains("sessao dois"));
    }
}

/*
 * Keeps a plain-text, timestamped log in the app's external files directory. inicia must run
 * first: it picks the file, renames the last session's log to the backup name, writes a header
 * with the device, Android and app version, and installs a default uncaught-exception handler.
 * That handler appends the stack trace and then calls whatever handler was installed before. anexa
 * appends one line per call and does nothing if inicia has not set the file.
 */
package com.jalnozo.forge;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log em arquivo no diretório externo de arquivos do app (mgs2_log.txt).
 * A cada abertura do app o log anterior vira mgs2_log_anterior.txt.
 * Também grava erros fatais Java — mas um SIGSEGV nativo não passa por aqui.
 */
final class LogArquivo {

    static final String NOME = "mgs2_log.txt";
    static final String ANTERIOR = "mgs2_log_anterior.txt";

    /**
     * Null until inicia finds the external files directory; every write checks it first.
     */
    private static File arquivo;

    private LogArquivo() {}

    static void inicia(final Context context) {
        // getExternalFilesDir returns null when that storage is unavailable, and then nothing is
        // logged for the session.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return;
        arquivo = new File(dir, NOME);

        // Guarda a sessão anterior antes de começar a nova.
        File anterior = new File(dir, ANTERIOR);
        // The old backup is deleted first so the rename never has to replace an existing file;
        // neither result is checked.
        if (arquivo.exists()) {
            anterior.delete();
            arquivo.renameTo(anterior);
        }

        String versao = "?";
        // Any failure in the package lookup leaves the version as "?".
        try {
            versao = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        anexa("==== app aberto: " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT
                + "), versao " + versao + " ====");

        // Captured before the replacement so the new handler can pass each crash on to it.
        final Thread.UncaughtExceptionHandler antes =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        // Every Throwable from writing is swallowed so the previous handler still
                        // runs; the file is opened in append mode.
                        try {
                            FileWriter fw = new FileWriter(arquivo, true);
                            PrintWriter pw = new PrintWriter(fw);
                            pw.println(hora() + " ERRO FATAL (Java) na thread " + t.getName() + ":");
                            e.printStackTrace(pw);
                            pw.close();
                        } catch (Throwable ignored) {
                        }
                        if (antes != null) {
                            antes.uncaughtException(t, e);
                        }
                    }
                });
    }

    /** Anexa uma linha ao log. */
    static void anexa(String linha) {
        // Opens, appends and closes the file for each line; write errors are ignored.
        if (arquivo == null) return;
        try (FileWriter fw = new FileWriter(arquivo, true)) {
            fw.write(hora() + " " + linha + "\n");
        } catch (Exception ignored) {
        }
    }

    /**
     * A new formatter per call means no SimpleDateFormat is shared between threads, including the
     * crash handler's thread; Locale.ROOT keeps the digit format fixed.
     */
    private static String hora() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }
}

package com.jalnozo.forge;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Ajustes do porte, guardados nas SharedPreferences com as chaves que a
 * TelaAjustes grava. gravaNativo copia os valores salvos para um arquivo
 * chave=valor que o motor le ao iniciar (a biblioteca do jogo nao esta
 * carregada na tela de ajustes, entao nao ha JNI aqui).
 */
final class AjustesMGS2 {

    static final String PREFS = "ajustes_mgs2";
    /** Arquivo lido pelo motor, no diretorio externo de arquivos do app. */
    static final String ARQUIVO_NATIVO = "mgs2_ajustes.txt";
    static final String DLL = "Lossless.dll";

    private AjustesMGS2() {}

    static SharedPreferences de(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static int fps(Context ctx) { return de(ctx).getInt("fps", 60); }

    static boolean esticar(Context ctx) { return de(ctx).getBoolean("esticar", false); }

    static boolean medidorFps(Context ctx) { return de(ctx).getBoolean("medidor_fps", false); }

    static boolean vibrar(Context ctx) { return de(ctx).getBoolean("vibrar", true); }

    static boolean pulo(Context ctx) { return de(ctx).getBoolean("pulo", true); }

    /** "auto", "sempre" ou "nunca". */
    static String controles(Context ctx) { return de(ctx).getString("controles", "auto"); }

    static int lsfg(Context ctx) { return de(ctx).getInt("lsfg", 0); }

    static int lsfgFluxo(Context ctx) { return de(ctx).getInt("lsfg_fluxo", 100); }

    /** O Lossless.dll importado pelo usuario; nulo sem diretorio externo de arquivos. */
    static File arquivoDll(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        return dir == null ? null : new File(dir, DLL);
    }

    static boolean temDll(Context ctx) {
        File f = arquivoDll(ctx);
        return f != null && f.isFile();
    }

    /** Grava os valores salvos em ARQUIVO_NATIVO, uma linha chave=valor cada. */
    static void gravaNativo(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) return;
        try (FileWriter w = new FileWriter(new File(dir, ARQUIVO_NATIVO))) {
            w.write("fps=" + fps(ctx) + "\n");
            w.write("esticar=" + (esticar(ctx) ? 1 : 0) + "\n");
            w.write("medidor_fps=" + (medidorFps(ctx) ? 1 : 0) + "\n");
            w.write("vibrar=" + (vibrar(ctx) ? 1 : 0) + "\n");
            w.write("pulo=" + (pulo(ctx) ? 1 : 0) + "\n");
            w.write("controles=" + controles(ctx) + "\n");
            w.write("lsfg=" + lsfg(ctx) + "\n");
            w.write("lsfg_fluxo=" + lsfgFluxo(ctx) + "\n");
        } catch (IOException e) {
            Debug.err("AjustesMGS2", "gravaNativo: " + e);
        }
    }
}

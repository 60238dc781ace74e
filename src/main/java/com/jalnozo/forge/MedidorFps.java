package com.jalnozo.forge;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Medidor leve de FPS, desenhado por cima de tudo na decorView da Activity.
 * Os contadores de frames vêm do lado nativo.
 */
final class MedidorFps {

    /**
     * Refresh period; also the time base for each rate.
     */
    private static final long PERIODO_MS = 500L;

    private MedidorFps() {}

    /** Contadores acumulados de frames, lidos do lado nativo. */
    static native long[] contadores();
    /**
     * Compared by identity, so only this object marks an existing meter.
     */
    private static final Object MARCA = new Object();

    /** Acende o medidor de FPS uma vez (se ligado nos ajustes). */
    static void poe(final Activity activity) {
        if (!AjustesMGS2.medidorFps(activity)) return;

        final ViewGroup dec = (ViewGroup) activity.getWindow().getDecorView();

        // Se já existe um medidor nesta janela, não cria outro.
        for (int i = 0; i < dec.getChildCount(); i++) {
            // Only direct children of the decor view are checked, so repeated calls add no second
            // meter.
            if (dec.getChildAt(i).getTag() == MARCA) return;
        }

        // Sizes scale with density. At d = 2 padding is 16 by 8 px and margins are 28 and 20 px.
        float d = activity.getResources().getDisplayMetrics().density;
        final TextView tv = new TextView(activity);
        tv.setTag(MARCA);                                    // marca pra achar este medidor depois
        tv.setTypeface(android.graphics.Typeface.MONOSPACE, Typeface.BOLD);
        tv.setTextSize(12f);
        tv.setTextColor(0xFF7FD6A0);
        tv.setShadowLayer(2 * d, 0, 0, 0xFF000000);          // contorno preto pra ler em qualquer cena
        tv.setBackground(TelaAjustes.caixa(0x99050806, 0x557FD6A0, 6, d));
        int pad = (int)(8 * d), v = (int)(4 * d);
        tv.setPadding(pad, v, pad, v);
        tv.setText("FPS ...");
        // Not clickable or focusable, so it takes no touches or focus from the game.
        tv.setClickable(false); tv.setFocusable(false);
        tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        lp.leftMargin = (int)(14 * d); lp.topMargin = (int)(10 * d);
        dec.addView(tv, lp);

        // Mede e atualiza de meio em meio segundo.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            // antes starts null, so the first tick only stores a baseline and "FPS ..." stays for
            // about 500 ms.
            long[] antes; long tAntes;
            @Override public void run() {
                // Se a TextView saiu da janela ou a Activity foi destruída, para de atualizar.
                if (tv.getParent() == null || activity.isDestroyed()) return;
                long[] atual;
                try { atual = contadores(); } catch (Throwable t) { atual = null; } // falha na leitura não derruba a atualização
                long t = SystemClock.elapsedRealtimeNanos();
                // Needs two successful reads and elapsed time above zero, so dt is never zero.
                if (atual != null && antes != null && t > tAntes) {
                    double dt = (t - tAntes) / 1e9;
                    double realfps = (atual[0] - antes[0]) / dt;
                    double fps     = (atual[1] - antes[1]) / dt;
                    double lsfgfps = (atual[2] - antes[2]) / dt;
                    // Real FPS as a percentage of 60, capped at 100. 45 fps gives 75%, 72 fps
                    // gives 100%.
                    double vel = Math.min(100.0, realfps * 100.0 / 60.0);
                    // 50 fps gives 20.0 ms; zero fps shows 0 instead of dividing by zero.
                    double cpums = fps > 0 ? 1000.0 / fps : 0; // tempo médio por frame
                    
					// Locale.ROOT keeps a dot as the decimal separator on every device.
					String s = String.format(java.util.Locale.ROOT, "FPS %3.0f  %4.1f ms", fps, cpums);
											
					if (atual[3] != 0)
                        s += String.format(java.util.Locale.ROOT, "  LSFG +%.0f", lsfgfps); // só quando o LSFG está ativo
					
                    s += String.format(java.util.Locale.ROOT, "\n%s %3.0f%%", Textos.t("VELOCIDADE"), vel);
					
					tv.setText(s);
                }
                // A failed read keeps the old baseline, so the next rate spans the whole gap.
                if (atual != null) { antes = atual; tAntes = t; } // só atualiza a referência se a leitura deu certo
                h.postDelayed(this, PERIODO_MS);
            }
        });
    }
}

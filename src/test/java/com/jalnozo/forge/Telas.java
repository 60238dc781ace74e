package com.jalnozo.forge;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helpers for screens built in code: find views by type or text, and touch a view. */
final class Telas {

    private Telas() {}

    static <T extends View> List<T> todos(View v, Class<T> tipo) {
        List<T> achados = new ArrayList<>();
        if (tipo.isInstance(v)) achados.add(tipo.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) achados.addAll(todos(g.getChildAt(i), tipo));
        }
        return achados;
    }

    /** The shown TextView whose text is exactly texto (case as displayed), or null. */
    static TextView texto(View raiz, String texto) {
        for (TextView t : todos(raiz, TextView.class))
            if (t.isShown() && t.getText().toString().equalsIgnoreCase(texto)) return t;
        return null;
    }

    static void clica(View raiz, String texto) {
        TextView t = texto(raiz, texto);
        if (t == null) throw new AssertionError("no view shows \"" + texto + "\"");
        t.performClick();
    }

    static void toca(View v, int acao, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, acao, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }
}

package com.jalnozo.forge;

import android.os.SystemClock;
import android.view.InputDevice;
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

    /** One touch event with a finger at each (x, y) pair, their ids 0, 1, ... in order. */
    static void toca(View v, int acao, float... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent ev = MotionEvent.obtain(t, t, acao, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }
}

package com.jalnozo.forge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the text of raw/eula or raw/credits in a dialog with one OK button. While one of them is
 * up, isDialogOpen() is true; the downloader waits on it before launching the game.
 */
public class EULADialogFragment extends DialogFragment {
    private static final String TAG = "EULADialogFragment";
    private static final String ARG_RAW = "raw";
    private static final String ARG_CANCELABLE = "cancelable";

    /** Set as soon as a dialog is asked for, cleared when it is dismissed. */
    private static volatile boolean sDialogOpen = false;

    private DialogInterface.OnDismissListener mListener;

    public static boolean isDialogOpen() {
        return sDialogOpen;
    }

    /**
     * Shows raw/eula. cancelable false means only OK closes it (back does not); listener, when
     * not null, is told once it is closed.
     */
    public static void showEULADialog(Context ctx, Activity activity, boolean cancelable,
                                      DialogInterface.OnDismissListener listener) {
        show(activity, "eula", cancelable, listener);
    }

    /** Shows raw/credits, as showEULADialog does. */
    public static void showCreditsDialog(Context ctx, Activity activity, boolean cancelable,
                                         DialogInterface.OnDismissListener listener) {
        show(activity, "credits", cancelable, listener);
    }

    private static void show(final Activity activity, String raw, boolean cancelable,
                             DialogInterface.OnDismissListener listener) {
        sDialogOpen = true;
        final EULADialogFragment fragment = new EULADialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RAW, raw);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        fragment.mListener = listener;
        // The downloader calls this from its worker threads as well.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                fragment.show(activity.getFragmentManager(), TAG);
            }
        });
    }

    /** The raw resource's text, or "" when it cannot be read. */
    private static String readRaw(Context ctx, String name) {
        int id = PreferencesManager.getResource(ctx, "raw/" + name);
        try (InputStream in = ctx.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot read raw/" + name + ": " + e);
            return "";
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE));
        return new AlertDialog.Builder(activity)
                .setMessage(readRaw(activity, getArguments().getString(ARG_RAW)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        sDialogOpen = false;
        if (mListener != null) {
            mListener.onDismiss(dialog);
        }
    }
}

package com.jalnozo.nvsi;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner of the waiting dialog shown while the licence check runs (see
 * NvSecureInterfaceUtil.buildProgressBar): an indeterminate, circular ProgressBar.
 */
public class NvProgressBar extends ProgressBar {

    public NvProgressBar(Context context) {
        super(context);
        setIndeterminate(true);
    }
}

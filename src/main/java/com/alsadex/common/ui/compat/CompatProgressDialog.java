/*
 * Each newInstance call builds a new indeterminate ProgressDialog on the stored context; the
 * dialog is not shown, so the caller shows it.
 */
package com.alsadex.common.ui.compat;

import android.app.ProgressDialog;
import android.content.Context;

/** Builds the app's indeterminate progress dialog. */
public class CompatProgressDialog {

    private final Context mContext;

    public CompatProgressDialog(Context context) {
        mContext = context;
    }

    public ProgressDialog newInstance() {
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setIndeterminate(true);
        return dialog;
    }
}

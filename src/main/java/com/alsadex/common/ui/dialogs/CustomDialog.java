/*
 * Keeps type, titles and messages in fragment arguments set by newInstance, while the list adapter
 * and click listener are plain fields set afterwards through setAdapterAndListener. onCreateDialog
 * prefers a string title to a resource id and, except for TYPE_LIST, a string message to a
 * resource id; a null string or a 0 id counts as absent, so when both are absent there is no title
 * or no message.
 */
package com.alsadex.common.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

/**
 * The app's dialog: a title (text or resource) and either a message or, for TYPE_LIST, the rows of
 * an adapter whose tap hands the row position to the listener.
 */
public class CustomDialog extends DialogFragment {

    public static final int TYPE_LIST = 3;

    private static final String ARG_TYPE = "arg_type";
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_TITLE_ID = "arg_title_id";
    private static final String ARG_MESSAGE_ID = "arg_message_id";
    private static final String ARG_MESSAGE = "arg_message";

    /**
     * Read only in onCreateDialog, so setAdapterAndListener must run before the dialog is created.
     */
    private ListAdapter mAdapter;

    private DialogInterface.OnClickListener mListener;

    public static CustomDialog newInstance(int type, String title, int titleId, int messageId, String message) {
        CustomDialog dialog = new CustomDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    public void setAdapterAndListener(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        mAdapter = adapter;
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Example: title "Scan" with titleId set shows "Scan"; a null title with titleId 0 shows
        // no title.
        if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        } else if (args.getInt(ARG_TITLE_ID) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE_ID));
        }
        // TYPE_LIST ignores both messages; the listener gets the tapped row's position as which.
        if (args.getInt(ARG_TYPE) == TYPE_LIST) {
            builder.setAdapter(mAdapter, mListener);
        } else if (args.getString(ARG_MESSAGE) != null) {
            builder.setMessage(args.getString(ARG_MESSAGE));
        } else if (args.getInt(ARG_MESSAGE_ID) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE_ID));
        }
        return builder.create();
    }
}

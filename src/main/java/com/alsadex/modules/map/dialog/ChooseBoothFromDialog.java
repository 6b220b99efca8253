/*
 * Offers four ways of choosing a route end and forwards the user's pick to a listener. newInstance
 * stores the event id and isStart in the arguments. The listener is kept only in a field set by
 * setOnChooseBoothFromListener, so picks do nothing until a listener has been set. onCreateDialog
 * builds an item list whose indexes map to the listener's callbacks.
 */
package com.alsadex.modules.map.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.alsadex.R;

/**
 * Asks where a route end (the start when isStart, else the end) comes from: the selected booth,
 * a click on the map, the booth list or a QR code.
 */
public class ChooseBoothFromDialog extends DialogFragment {

    private static final String KEY_EVENT_ID = "key_event_id";
    private static final String KEY_IS_START = "key_is_start";

    private OnChooseBoothFromListener mListener;

    public static ChooseBoothFromDialog newInstance(long eventId, boolean isStart) {
        ChooseBoothFromDialog dialog = new ChooseBoothFromDialog();
        Bundle args = new Bundle();
        args.putLong(KEY_EVENT_ID, eventId);
        args.putBoolean(KEY_IS_START, isStart);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnChooseBoothFromListener(OnChooseBoothFromListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so the click callback can pass it on.
        final boolean isStart = getArguments().getBoolean(KEY_IS_START);
        // The order of these labels fixes the indexes the switch below relies on: 0 is the active
        // booth, 1 is a click on the map, 2 is the booth list and 3 is the QR code.
        String[] choices = {getString(R.string.map_choose_active_booth), getString(R.string.map_choose_click_on_map),
                getString(R.string.map_choose_booth_list), getString(R.string.map_choose_qrcode)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.map_choose_booth_from)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener the pick is dropped, and the item list closes the
                        // dialog anyway.
                        if (mListener == null) {
                            return;
                        }
                        switch (which) {
                            case 0:
                                mListener.onActiveBoothClicked(isStart);
                                break;
                            case 1:
                                mListener.onClickOnMapClicked(isStart);
                                break;
                            case 2:
                                mListener.onExhibitorListClicked(isStart);
                                break;
                            // Every index other than 0 to 2, which means the QR item, lands here;
                            // it is the only callback given no isStart.
                            default:
                                mListener.onQRCodeClicked();
                                break;
                        }
                    }
                })
                .create();
    }

    public interface OnChooseBoothFromListener {
        void onGeolocClicked();

        void onQRCodeClicked();

        void onActiveBoothClicked(boolean isStart);

        void onClickOnMapClicked(boolean isStart);

        void onExhibitorListClicked(boolean isStart);
    }
}

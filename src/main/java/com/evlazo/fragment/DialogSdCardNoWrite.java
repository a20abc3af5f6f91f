/*
 * Builds a notice that new downloads go to internal memory, with a checkbox and an OK button, and
 * chooses the message text by API level. When OK is pressed with the checkbox ticked, it stores
 * false under the key TAG in a private preferences file that is also named TAG. onDestroy notifies
 * a thread waiting on this fragment's monitor, so such a thread can block until the dialog is
 * destroyed.
 */
package com.evlazo.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evlazo.R;

public class DialogSdCardNoWrite extends DialogFragment {

    /**
     * Used on KITKAT (API 19) and later; the other message is for older versions.
     */
    private static final String OVER_19_MESSAGE = "By default lecture will downloaded in phone's " +
            "internal memory. " +
            "You can move them later to external SD Card by export/import functionality provided in the settings";

    private static final String UNDER_19_MESSAGE = "By default lecture will downloaded in phone's" +
            " internal memory. You can change the download location from settings";


    /**
     * Kept as a field so the OK handler can read the checkbox state after the layout is inflated.
     */
    private CheckBox checkBox;
    private TextView textView;

    public static boolean show(Context context) {
        return false;
    }

    public static final String TAG = DialogSdCardNoWrite.class.getSimpleName();

    @Override
    public void onDestroy() {
        // notify wakes a single thread waiting on this object and must be called while holding its
        // monitor, hence the synchronized block.
        super.onDestroy();
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_sdcard_no_write, null);
        checkBox = (CheckBox) dialogLayout.findViewById(R.id.check_box);
        textView = (TextView) dialogLayout.findViewById(R.id.message);
        // For example, a device on API 19 or above gets OVER_19_MESSAGE, while one on API 18 gets
        // UNDER_19_MESSAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            textView.setText(OVER_19_MESSAGE);
        } else {
            textView.setText(UNDER_19_MESSAGE);
        }
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogLayout)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing is written when the box is unchecked, so the stored value stays
                        // whatever it was before.
                        if (checkBox.isChecked()) {
                            SharedPreferences settings = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(TAG, false);
                            // commit writes synchronously and returns only once the preferences
                            // have been saved.
                            editor.commit();
                        }
                    }
                }).setCancelable(false);
        AlertDialog dialog = builder.create();
        // Taps outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}

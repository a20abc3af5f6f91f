/*
 * Shows a report dialog with two checkboxes and report and cancel actions, and keeps at most one
 * copy on screen through a static flag. The flag is guarded by a static lock in the same way as
 * the category picker. Both actions only close the dialog. The checkboxes do nothing except
 * recolour the report action. checkAndShow attaches the caller's Bundle as the fragment arguments
 * without reading it. dismiss, onCancel and onDestroy reset the flag.
 */
package com.evlazo.screens.resources.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evlazo.R;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReportErrorDialog extends DialogFragment {

    private static final String TAG = ReportErrorDialog.class.getSimpleName();
    /**
     * This lock and the flag below belong to this class alone. A report dialog and a category
     * picker therefore do not block each other and can be open at the same time.
     */
    private static final Lock lock = new ReentrantLock();
    private static boolean added = false;
    private CheckBox inappropriateCheckbox;
    private CheckBox outdatedCheckbox;
    private TextView reportView;
    private TextView cancelView;

    /**
     * The flag is set before show, so repeat calls are turned away until the dialog is dismissed.
     * If show throws, for example because the host state has already been saved, the flag is reset
     * so the next call can try again.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager, Bundle args) {
        try {
            lock.lock();
            if (!added) {
                added = true;
                ReportErrorDialog reportErrorDialog = new ReportErrorDialog();
                reportErrorDialog.setArguments(args);
                reportErrorDialog.show(fragmentManager, "TAG");
            } else {
                Log.i(TAG, "dialog already added");
            }
        } catch (Exception e) {
            Log.e(TAG, "caught exception in showing dialog fragment", e);
            added = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void dismiss() {
        try {
            lock.lock();
            super.dismiss();
            added = false;
        } catch (Exception e) {
            Log.e(TAG, "caught exception in  dismissing o net dialog", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        if (activity != null && activity.isFinishing()) {
            lock.lock();
            try {
                added = false;
            } finally {
                lock.unlock();
            }
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.articles_error_dialog, null);
        // This must run before the listeners are attached, because it is what fills the view
        // fields they use.
        loadViews(dialogView);
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        inappropriateCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener checks both boxes, so the colour reflects whether any box is
                // ticked. For example, if "inappropriate" is ticked and "outdated" is not, the
                // report action turns teal. Unticking the only ticked box turns it back to the
                // secondary colour.
                if (inappropriateCheckbox.isChecked() || outdatedCheckbox.isChecked()) {
                    reportView.setTextColor(ContextCompat.getColor(getActivity(), R.color.teal_links));
                } else {
                    reportView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                }
            }
        });
        outdatedCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outdatedCheckbox.isChecked() || inappropriateCheckbox.isChecked()) {
                    reportView.setTextColor(ContextCompat.getColor(getActivity(), R.color.teal_links));
                } else {
                    reportView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSecondary));
                }
            }
        });
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Outside taps do not cancel this dialog, so a stray touch cannot close it while the user
        // is choosing.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void loadViews(View view) {
        this.reportView = (TextView) view.findViewById(R.id.report);
        this.cancelView = (TextView) view.findViewById(R.id.cancel);
        this.inappropriateCheckbox = (CheckBox) view.findViewById(R.id.inappropriate_checkbox);
        this.outdatedCheckbox = (CheckBox) view.findViewById(R.id.outdated_checkbox);
    }
}

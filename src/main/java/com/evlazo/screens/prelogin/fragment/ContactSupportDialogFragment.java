/*
 * Shows one static dialog instance, guarded by a lock and an instance flag: checkAndShow sets the
 * flag and shows the dialog, and onDestroyView clears it, with each write made while holding the
 * lock. onCreateDialog builds an alert whose positive button opens a mail composer addressed to
 * the support address. Both buttons are restyled once the dialog is on screen. Cancel, back press
 * and an outside touch all end in dismiss, which removes the fragment and so reaches
 * onDestroyView.
 */
package com.evlazo.screens.prelogin.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.evlazo.R;
import com.evlazo.utils.Constants;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Tells a user who cannot reset the password how to reach support, and offers to write to the
 * support address. One shared instance serves the whole process, so at most one is shown at a
 * time.
 */
public class ContactSupportDialogFragment extends DialogFragment {

    private static final String TAG = ContactSupportDialogFragment.class.getSimpleName();

    /**
     * The support address the app's log mail also goes to.
     */
    private static final String SUPPORT_EMAIL = "support@app.example";

    /**
     * Shared by checkAndShow and onDestroyView so that setting and clearing the flag never
     * interleave.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Created once when the class loads and reused for every show, so its flag carries over from
     * one show to the next.
     */
    private static final ContactSupportDialogFragment contactSupportDialogFragment = new ContactSupportDialogFragment();

    /**
     * True from the moment a show is requested until the view is destroyed; blocks a second show.
     */
    private boolean added = false;

    public static synchronized void checkAndShow(FragmentManager fragmentManager) {
        try {
            lock.lock();
            if (!contactSupportDialogFragment.added) {
                // Set before show because show only queues a transaction; a repeat call made
                // before the dialog appears still finds the flag set.
                contactSupportDialogFragment.added = true;
                contactSupportDialogFragment.show(fragmentManager, TAG);
            } else {
                Log.i(TAG, "dialog already added");
            }
        } catch (Exception e) {
            Log.e(TAG, "caught exception in showing dialog fragment", e);
            // Cleared when show throws so that later calls can try again.
            contactSupportDialogFragment.added = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            lock.lock();
            super.onDestroyView();
            // Cleared when the view is torn down, which follows every dismiss, so the shared
            // instance can be shown again.
            added = false;
        } catch (Exception e) {
            Log.e(TAG, "caught exception in  dismissing contact support dialog", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Contact Support")
                .setMessage("Did not receive the OTP? Write to us at " + SUPPORT_EMAIL
                        + " with your registered phone number and we will help you reset your password.")
                .setPositiveButton("EMAIL US", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog closes first; the mail app then opens over the host screen.
                        dismiss();
                        // ACTION_SENDTO with a mailto URI offers only mail apps and fills in the
                        // recipient; the subject is filled in too.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Password reset");
                        try {
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            // Reached when no installed app handles mailto, so the user gets a
                            // toast instead of a crash.
                            Toast.makeText(getActivity(), "No email app found", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // Buttons exist only once the dialog is shown, so they are styled in onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The color lookup needs the activity, so it is skipped once the fragment is
                // detached; the size and font below are set regardless.
                if (getActivity() != null) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                }
                // Both buttons get 14sp text in the app's medium font.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
            }
        });
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }
}

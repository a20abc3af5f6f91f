/*
 * Shows the invalid-login alert with RETRY, which only closes it, and FORGOT PASSWORD, which
 * closes it and opens ForgotPasswordActivity. One instance is created in a static initializer and
 * reused for the life of the process. checkAndShow checks and sets its added flag under a static
 * lock before showing, and onDestroy clears the flag under the same lock. As a result, repeated
 * login failures show this dialog at most once until the previous showing is destroyed, and a show
 * that throws resets the flag so a later call can try again.
 */
package com.evlazo.screens.prelogin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.screens.prelogin.activity.ForgotPasswordActivity;
import com.evlazo.utils.Constants;

import java.util.concurrent.locks.ReentrantLock;

public class InvalidLoginDialogFragment extends DialogFragment {

    private static final String TAG = InvalidLoginDialogFragment.class.getSimpleName();


    /**
     * True from the moment a show is requested until onDestroy or a failed show, and it blocks any second show of
     * the shared instance.
     */
    private boolean added;

    private TextView errorText;
    private TextView errorMessage;

    /**
     * Shared by checkAndShow and onDestroy so that the check-and-set of added and its reset cannot
     * interleave; onDestroy does not take the class monitor that checkAndShow also holds.
     */
    private final static ReentrantLock lock = new ReentrantLock();

    /**
     * The single reused fragment; it is never replaced, so its added flag is what stops a second
     * show.
     */
    static InvalidLoginDialogFragment invalidLoginDialogFragment;

    static {
        invalidLoginDialogFragment =
                new InvalidLoginDialogFragment();
    }


    public InvalidLoginDialogFragment() {
        added = false;
    }

    public synchronized static void checkAndShow(FragmentManager fragmentManager) {

        try {
            lock.lock();

            if (!invalidLoginDialogFragment.added) {
                // The flag is set before show because show commits its transaction later; a second
                // call arriving before that commit already sees the dialog as added.
                invalidLoginDialogFragment.added = true;
                invalidLoginDialogFragment.show(fragmentManager, TAG);

            } else {
                Log.i(TAG, "dialog already added");
            }

        } catch (Exception e) {
            Log.e(TAG, "caught exception in showing dialog fragment",
                    e);
            // show can throw, for example IllegalStateException when called after the activity has
            // saved its state; clearing the flag lets a later call show the dialog.
            invalidLoginDialogFragment.added = false;
        } finally {

            lock.unlock();
        }
    }

    @Override
    public void onDestroy() {
        try {
            lock.lock();

            super.onDestroy();

            // Reached only if super.onDestroy returns normally; if it throws, the catch logs the
            // error and added stays true.
            added = false;

        } catch (Exception e) {
            Log.e(TAG,
                    "caught exception in  dismissing o login dialog",
                    e);
        } finally {
            lock.unlock();

        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.error_invalid_login_popup, null);
        errorText = (TextView) view.findViewById(R.id.error_text);
        errorText.setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
        errorMessage = (TextView) view.findViewById(R.id.error_message);
        errorMessage.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        // Add action buttons
        builder.setView(view)
                .setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closing removes the fragment, which leads to onDestroy and frees the
                        // flag for the next show.
                        dismiss();
                    }
                })
                .setNegativeButton("FORGOT PASSWORD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // getActivity() is still usable on the next line because dismiss schedules
                        // the fragment removal rather than performing it at once.
                        dismiss();
                        Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                        startActivity(intent);
                    }
                });

        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.create();
        // Styling waits for onShow because AlertDialog creates its buttons only when shown, and
        // getButton returns null before then.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Skips styling if the fragment has been detached by the time the dialog appears,
                // because ContextCompat.getColor needs the activity as its context.
                if (getActivity() != null) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));

                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
                }
            }
        });

        // Tapping outside cancels this dialog, which goes through onCancel and then dismiss.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }
}

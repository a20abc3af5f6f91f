/*
 * Shows one shared error dialog instance, at most once at a time, and uses it to abort pending
 * network work. checkAndShow sets the static added flag before calling show, and onDestroyView
 * clears it. Both steps run under the same lock, so calls made in between only log. Pressing GO
 * BACK or cancelling the dialog dismisses it and interrupts every thread registered in
 * HttpAgent.THREAD_HASH_SET. It then swaps in a fresh empty set and posts a CancelRefreshEvent on
 * the application bus from the UI thread.
 */
package com.evlazo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;

import com.evlazo.R;
import com.evlazo.events.CancelRefreshEvent;
import com.evlazo.utils.Constants;
import com.evlazo.utils.HttpAgent;
import com.evlazo.utils.MainApplication;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class ApiFatiFragment extends DialogFragment {

    private static final String TAG = ApiFatiFragment.class.getSimpleName();

    /**
     * The single instance that checkAndShow shows; because the flag and lock are static as well,
     * every caller shares this one dialog.
     */
    public static final ApiFatiFragment API_FATI_FRAGMENT = new ApiFatiFragment();

    /**
     * Set before show() and cleared in onDestroyView or when show() throws. While the dialog's view exists, further
     * checkAndShow calls only log.
     */
    private static volatile boolean added = false;
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Holds both the class monitor and the lock. The lock is what orders this against
     * onDestroyView clearing the flag. An exception from show() is logged, not rethrown, and added
     * is cleared again so a later call can show the dialog.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager){
        try{
            // For example, with two calls in a row, the first finds added false, sets it and shows
            // the dialog. The second finds it true and only logs, until onDestroyView clears it.
            lock.lock();
            if(!added){
                added = true;
                API_FATI_FRAGMENT.show(fragmentManager,TAG);
            }else{
                Log.i(TAG,"dialog already added");
            }
        }catch (Exception e){
            added = false;
            Log.e(TAG,"caught exception in showing dialog fragment",e);
        }finally {
            lock.unlock();
        }
    }

    @Override
    public void onDestroyView() {
        try{
            lock.lock();
            // Clearing added follows the superclass call, so it happens only when that call
            // returns normally; an exception there is logged and swallowed.
            super.onDestroyView();
            added = false;
        }catch (Exception e){
            Log.e(TAG,"caught exception in  dismissing o net dialog",e);
        }finally {
            lock.unlock();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
        // Each thread tracked by HttpAgent is interrupted, then the static field is pointed at a
        // new empty set, so the loop finishes on the old set and later registrations go into the
        // fresh one.
        for (Thread t : HttpAgent.THREAD_HASH_SET) {
            t.interrupt();
        }
        HttpAgent.THREAD_HASH_SET = new HashSet<>();
        // runOnUiThread runs the runnable at once if already on the UI thread and queues it
        // otherwise, so bus subscribers receive CancelRefreshEvent on the UI thread either way.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainApplication.BUS.post(new CancelRefreshEvent());
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // GO BACK repeats the abort steps of onCancel: dismiss, interrupt and reset the tracked
        // threads, then post CancelRefreshEvent.
        alertDialogBuilder.setPositiveButton("GO BACK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dismiss();
                for (Thread t : HttpAgent.THREAD_HASH_SET) {
                    t.interrupt();
                }
                HttpAgent.THREAD_HASH_SET = new HashSet<>();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.BUS.post(new CancelRefreshEvent());
                    }
                });
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("We're sorry! Something unexpected happened. Our team is working towards resolving this error.");
        alertDialog.setIcon(R.mipmap.alert_icon);
        // Taps outside the dialog do not cancel it, so it closes through the button or another
        // cancel path that reaches onCancel.
        alertDialog.setCanceledOnTouchOutside(false);
        // Styling waits for onShow because getButton returns null before the dialog is shown. Both
        // buttons get 15 sp dark green text, bold on the positive button and regular on the
        // negative one.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontBold"));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
            }
        });
        return alertDialog;
    }
}

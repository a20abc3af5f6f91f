/*
 * Shows a single shared No Connection dialog offering GO TO DOWNLOADS and RETRY, and ties its
 * buttons to pending network work. Two checkAndShow overloads set the singleton's added flag
 * before show, one of them also storing a NegativeButtonListener. onDestroyView clears the flag,
 * and all of this runs under one static lock, so repeated calls while the view exists only log.
 * Going to downloads or cancelling interrupts every thread in HttpAgent.THREAD_HASH_SET, replaces
 * the set and posts CancelRefreshEvent. RETRY instead posts RefreshNeededEvent, calls the listener
 * if one is set, and wakes all threads waiting on HttpAgent.OBJECT.
 */
package com.evlazo.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.events.CancelRefreshEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.interfeces.NegativeButtonListener;
import com.evlazo.screens.sidebar.activity.DownloadActivity;
import com.evlazo.utils.Constants;
import com.evlazo.utils.HttpAgent;
import com.evlazo.utils.MainApplication;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class NoNetDialogFragment extends DialogFragment {

    private static final String TAG = NoNetDialogFragment.class.getSimpleName();
    /**
     * The only instance shown; both the flag and the listener are read and written through this
     * reference.
     */
    private static final NoNetDialogFragment noNetDialogFragment = new NoNetDialogFragment();

    private static final ReentrantLock lock = new ReentrantLock();
    private boolean added = false;
    private TextView checkInternetView, orView, watchDownloadedView,noConnectionView,retryButton;
    /**
     * Package-private; the two-argument checkAndShow stores it on the singleton, and RETRY calls
     * it when it is non-null.
     */
    NegativeButtonListener negativeButtonListener;

    /**
     * For example, a call made while added is true only logs. If show throws, added is reset and
     * the exception logged, so a later call can try again.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager){
        try{
            lock.lock();
            if(!noNetDialogFragment.added){
                noNetDialogFragment.added = true;
                noNetDialogFragment.show(fragmentManager,TAG);
            }else{
                Log.i(TAG,"dialog already added");
            }
        }catch (Exception e){
            noNetDialogFragment.added = false;
            Log.e(TAG,"caught exception in showing dialog fragment",e);
        }finally {
            lock.unlock();
        }
    }
    public static synchronized void checkAndShow(FragmentManager fragmentManager, NegativeButtonListener negativeButtonListener){
        try{
            lock.lock();
            if(!noNetDialogFragment.added){
                noNetDialogFragment.added = true;
                // The listener is stored before show, so it is in place before any button can be
                // pressed.
                noNetDialogFragment.negativeButtonListener = negativeButtonListener;
                noNetDialogFragment.show(fragmentManager,TAG);
            }else{
                Log.i(TAG,"dialog already added");
            }
        }catch (Exception e){
            noNetDialogFragment.added = false;
            Log.e(TAG,"caught exception in showing dialog fragment",e);
        }finally {
            lock.unlock();
        }
    }

    @Override
    public void onDestroyView() {
        try{
            lock.lock();
            // added is cleared only after the superclass call returns; an exception from it is
            // logged and swallowed.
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
        // The same abort as GO TO DOWNLOADS, without opening a screen. Tracked threads are
        // interrupted and an empty set swapped in, then CancelRefreshEvent is posted through
        // runOnUiThread so subscribers get it on the UI thread.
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The flag is false here, so the GO TO DOWNLOADS button is always added.
        Boolean disableExoPlayer = false;
        if(!disableExoPlayer){
            alertDialogBuilder.setPositiveButton("GO TO DOWNLOADS", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                    // getActivity returns null once the fragment is detached; in that case no
                    // screen opens, no threads are interrupted and no event is posted.
                    if (getActivity() != null) {
                        // DownloadActivity is started before the tracked threads are interrupted
                        // and the set replaced.
                        Intent intent = new Intent(getActivity(), DownloadActivity.class);
                        getActivity().startActivity(intent);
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
                }
            });
        }
        alertDialogBuilder.setNegativeButton("RETRY", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Runs in this order: dismiss, post RefreshNeededEvent, call the optional
                // listener, then notifyAll. notifyAll needs the HttpAgent.OBJECT monitor and wakes
                // every thread waiting on it.
                dismiss();
                MainApplication.BUS.post(new RefreshNeededEvent());
                if(negativeButtonListener !=null)
                    negativeButtonListener.onNegativeButtonCLicked();
                synchronized (HttpAgent.OBJECT) {
                    HttpAgent.OBJECT.notifyAll();
                }
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("No Connection");
        alertDialog.setMessage("Please check your internet connection");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Colours need a context, so they are skipped when the fragment has no activity,
                // while sizes and fonts are applied regardless. GO TO DOWNLOADS gets 15 sp bold
                // and RETRY gets 15 sp regular. This runs in onShow because getButton returns null
                // before the dialog is shown.
                if (getActivity() != null) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                }
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontBold"));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
            }
        });
        return alertDialog;
    }
}

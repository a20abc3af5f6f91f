/*
 * Shows a single shared no-connection notice for the login flow, built from a custom layout, with
 * an OKAY button that only dismisses it. checkAndShow and onDestroyView guard the singleton's
 * added field with a static lock. While the dialog's view exists, further checkAndShow calls just
 * log. Unlike the other network dialogs in this package, it can be closed by tapping outside, and
 * it neither interrupts threads nor posts events.
 */
package com.evlazo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.utils.Constants;

import java.util.concurrent.locks.ReentrantLock;

public class NoInternetConnectionLoginDialogFragment extends DialogFragment {

    private static final String TAG = NoInternetConnectionLoginDialogFragment.class.getSimpleName();
    /**
     * The only instance ever shown. checkAndShow reads and writes added through this reference,
     * and onDestroyView clears the same field on itself.
     */
    private static final NoInternetConnectionLoginDialogFragment noInternetConnectionLoginDialogFragment = new NoInternetConnectionLoginDialogFragment();

    private static final ReentrantLock lock = new ReentrantLock();
    private boolean added = false;
    private TextView errorText;
    private TextView errorMessage;

    /**
     * Holds both the class monitor and the lock; the lock is what orders this against
     * onDestroyView. If show throws, the flag is reset and the exception logged, so a later call
     * can retry. For example, a second call made before the first dialog's view is destroyed finds
     * added true and only logs.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager){
        try{
            lock.lock();
            if(!noInternetConnectionLoginDialogFragment.added){
                noInternetConnectionLoginDialogFragment.added = true;
                noInternetConnectionLoginDialogFragment.show(fragmentManager,TAG);
            }else{
                Log.i(TAG,"dialog already added");
            }
        }catch (Exception e){
            noInternetConnectionLoginDialogFragment.added = false;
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.no_internet_login, null);
        // Both text views take their fonts from the shared factory: bold for the heading and
        // regular for the message.
        errorText = (TextView) view.findViewById(R.id.error_text);
        errorText.setTypeface(Constants.FONT_FACTORY.getFont("fontBold"));
        errorMessage = (TextView) view.findViewById(R.id.error_message);
        errorMessage.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        // Only a negative button is set; pressing it dismisses the dialog, which leads to
        // onDestroyView clearing added.
        builder.setView(view)
            .setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        // Styling waits for onShow because getButton returns null before the dialog is shown; both
        // buttons get 14 sp medium dark green text.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
            }
        });
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }
}

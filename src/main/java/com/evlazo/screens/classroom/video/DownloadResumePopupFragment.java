package com.evlazo.screens.classroom.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DownloadResumePopupFragment extends DialogFragment {

    private String source = "";
    /**
     * Stays CANCEL unless a button is pressed, so closing with back or a touch outside the dialog
     * reports CANCEL.
     */
    private ResumeEnum result = ResumeEnum.CANCEL;

    public static DownloadResumePopupFragment getInstance(String source) {
        DownloadResumePopupFragment downloadResumePopupFragment = new DownloadResumePopupFragment();
        downloadResumePopupFragment.source = source;
        // The same instance outlives a rotation, so a caller waiting on it gets the user's answer.
        downloadResumePopupFragment.setRetainInstance(true);
        return downloadResumePopupFragment;
    }

    public ResumeEnum getResult() {
        return result;
    }

    @Override
    public void onDestroyView() {
        // On a rotation the old dialog is dismissed after the new one shows; that late dismissal
        // must not close the kept fragment.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Wakes every thread waiting on this fragment's monitor once the dialog is destroyed (not on
        // a rotation, which keeps it), so a caller blocked on it can go on and read getResult().
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // The button labels are the upper-cased constant names, so renaming a constant changes the
        // text the user sees.
        alertDialogBuilder.setPositiveButton(ResumeEnum.RESUME.toString().toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                result = ResumeEnum.RESUME;
            }
        }).setNegativeButton(ResumeEnum.DELETE.toString().toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                result = ResumeEnum.DELETE;
            }
        }).setNeutralButton(ResumeEnum.CANCEL.toString().toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                result = ResumeEnum.CANCEL;
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Do you want to resume or delete ?");
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;

    }

    public static enum ResumeEnum {
        CANCEL, RESUME, DELETE;
    }
}

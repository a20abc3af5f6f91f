/*
 * Shows a dialog of checkable feedback reasons plus a free-text comment. Once at least one reason
 * is picked, it hands a JoinClassroom request to the host activity as either a join or a leave.
 * Callers go through checkAndShow, which uses a class-wide flag guarded by a static lock so that
 * only one such dialog shows at a time. Dismiss, cancel and the destruction of a finishing
 * activity clear that flag again. Inputs are assigned to public fields before show, and
 * onCreateDialog reads them to build the checkboxes, the title and the request.
 */
package com.evlazo.screens.classroom.fragment.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.models.classroom.FeedbackReasons;
import com.evlazo.models.classroom.JoinClassroom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JoinNowClassroomFeedbackReasonsDialogFragment extends android.support.v4.app.DialogFragment{
    public ClassroomDownloaded classroomToLeave;
    private static final String TAG =  JoinNowClassroomFeedbackReasonsDialogFragment.class.getSimpleName();
    /**
     * The lock and the added flag are static, so every instance of this class shares them,
     * separately from the lecture feedback dialog's own pair.
     */
    private static final Lock lock = new ReentrantLock();
    public FeedbackReasons[] feedbackReasonses;
    private static boolean added = false;
    public boolean leaveClassroom;
    /**
     * Holds the ids of the checked reasons. Because it is a set, checking and then unchecking a
     * box leaves no entry behind.
     */
    public HashSet<Long> selectedReasons = new HashSet<>();

    /**
     * Copied into the request's leaveClassroomId for both a join and a leave.
     */
    private long joinClassroomId;


    int checkedPosition = -1;


    private JoinClassroomSelectableListener listener;

    public JoinNowClassroomFeedbackReasonsDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement JoinClassroomSelectableListener, or this cast throws
        // ClassCastException on attach.
        listener = (JoinClassroomSelectableListener) activity;
        super.onAttach(activity);

    }

    /**
     * Returns without effect while a dialog of this class is showing. The method is synchronized
     * on the class and also takes the lock, so the flag check and set cannot interleave with
     * dismiss or onDestroy, which take only the lock.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager, FeedbackReasons[] reasons, ClassroomDownloaded classroomToLeave, boolean leaveClassroom, long joinClassroomId){
        try{
            lock.lock();
            if (added){
                return;
            }
            // The flag is set before show(). An exception from show() is logged and not rethrown,
            // and the flag is cleared again.
            added  = true;
            JoinNowClassroomFeedbackReasonsDialogFragment dialog = new JoinNowClassroomFeedbackReasonsDialogFragment();
            dialog.feedbackReasonses = reasons;
            dialog.classroomToLeave = classroomToLeave;
            dialog.leaveClassroom = leaveClassroom;
            dialog.joinClassroomId = joinClassroomId;
            dialog.show(fragmentManager, "TAG");
        }catch (Exception exception){
            Log.e(TAG, "caught exception in showing dialog fragment", exception);
            added = false;
        }finally {
            lock.unlock();
        }
    }

    @Override
    public void dismiss() {
        try{
            lock.lock();
            super.dismiss();
            added = false;
        }catch (Exception exception){
            Log.e(TAG, "caught exception in  dismissing o net dialog", exception);
        }finally {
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.join_now_dialog, null);

        final LinearLayout llFeedbackList = (LinearLayout) view.findViewById(R.id.ll_feedback_reasons);

        final EditText etComments = (EditText) view.findViewById(R.id.et_comment);
        final TextView tvPleaseSelectReason = (TextView) view.findViewById(R.id.tv_please_select_reason);

        final TextView btnNegative = (TextView) view.findViewById(R.id.bt_cancel);
        TextView btnPositive = (TextView) view.findViewById(R.id.bt_select);

        // Builds one checkbox per reason, tagged with the reason's id so the change listener can
        // read it back. An empty array gives a dialog with no choices, and the select button then
        // only turns the hint red.
        for (final FeedbackReasons feedbackReason : feedbackReasonses) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            checkBox.setText(feedbackReason.text);
            checkBox.setTag(feedbackReason.id);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any change to a check resets the hint to gray, undoing the red set by a
                    // rejected submit.
                    tvPleaseSelectReason.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                    long id = (long) buttonView.getTag();
                    if (isChecked){
                        selectedReasons.add(id);
                    }
                    else {
                        selectedReasons.remove(id);
                    }
                }
            });
            llFeedbackList.addView(checkBox);
        }

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, the hint turns red and the dialog stays open, and no
                // callback fires.
                if (selectedReasons.size() <= 0) {
                    tvPleaseSelectReason.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    return;
                }

                String comment = "";
                if (etComments.getText() != null){
                    comment = etComments.getText().toString();
                }
                JoinClassroom joinClassroom = new JoinClassroom();
                joinClassroom.comment = comment;
                joinClassroom.feedbackReasons = new ArrayList<>();
                // Entries follow the order of the reasons array, not the order of checking. With
                // ids 3, 7 and 9, checking 9 and then 3 gives the list [{reasonId: 3}, {reasonId:
                // 9}].
                for (int i = 0; i < feedbackReasonses.length; i++) {
                    FeedbackReasons feedbackReason = feedbackReasonses[i];
                    if (selectedReasons.contains(feedbackReason.id)){
                        HashMap<String, Long> feedbackResaonMap = new HashMap<>();
                        feedbackResaonMap.put("reasonId", feedbackReason.id);
                        joinClassroom.feedbackReasons.add(feedbackResaonMap);
                    }
                }

                joinClassroom.leaveClassroomId = joinClassroomId;
                // The leaveClassroom flag picks which host callback receives the request object.
                if (leaveClassroom){
                    listener.leaveClassroom(joinClassroom);
                }
                else {
                    listener.joinClassroom(joinClassroom);
                }
                // Dismissing after the callback clears the show flag, so checkAndShow can open a
                // new dialog.
                dismiss();
            }
        });

        builder.setView(view);

        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.create();

        final LayoutInflater inflate = LayoutInflater.from(getActivity());
        View titleView = inflate.inflate(R.layout.custom_dialog_title, null);

        String title = "Give reason for leaving this classroom";
        // The title depends on leaveClassroom: a leave names this classroom, while a join names
        // the other classroom being left.
        if(!leaveClassroom)
            title = "Give reason for leaving the other classroom";
        final TextView titleText = (TextView) titleView.findViewById(R.id.title_text);
        titleText.setText(title);
        alertDialog.setCustomTitle(titleView);
        // A touch outside cancels the dialog, which reaches onCancel and so dismiss.
        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;
    }
}

/*
 * Shows a checklist of feedback reasons for one lecture. Once at least one is picked, it sends the
 * host activity a LectureFeedbackReason carrying the lecture id, the chosen reason ids and the
 * stored user's id. checkAndShow uses a static flag under a static lock so that only one dialog of
 * this class is open at a time. Dismiss, cancel and a finishing activity's destroy clear that
 * flag. Inputs are assigned to public fields before show and read in onCreateDialog, which reuses
 * the join dialog's layout with the comment box hidden.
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
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.UserData;
import com.evlazo.models.classroom.FeedbackReasons;
import com.evlazo.models.classroom.LectureFeedbackReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LectureFeedbackReasonDialog extends android.support.v4.app.DialogFragment{
    private static final String TAG =  LectureFeedbackReasonDialog.class.getSimpleName();
    /**
     * The flag is shared by every instance of this class. It is true from a successful
     * checkAndShow until the dialog is dismissed or its finishing activity destroys it.
     */
    private static boolean added = false;
    private static final Lock lock = new ReentrantLock();
    public FeedbackReasons[] feedbackReasonses;
    public LectureDownloadStatus lectureForFeedback;
    /**
     * Holds the ids of the checked reasons, which each checkbox's listener keeps up to date.
     */
    public HashSet<Long> selectedReasons = new HashSet<>();

    public LectureFeedbackListener listener;

    public LectureFeedbackReasonDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement LectureFeedbackListener is still accepted. The listener
        // then stays null unless it is assigned directly, and submitting only dismisses the
        // dialog.
        if(activity instanceof LectureFeedbackListener)
            listener = (LectureFeedbackListener) activity;
        super.onAttach(activity);
    }


    /**
     * Returns without effect while a dialog of this class is showing. Otherwise it creates a
     * dialog with the given reasons and lecture and shows it, holding the same lock that dismiss
     * and onDestroy use.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager, FeedbackReasons[] reasons, LectureDownloadStatus lectureForFeedback){
        try{
            lock.lock();
            if (added){
                return;
            }
            // The flag is set before show(). An exception from show() is logged and not rethrown,
            // and the flag is cleared again.
            added  = true;
            LectureFeedbackReasonDialog dialog = new LectureFeedbackReasonDialog();
            dialog.feedbackReasonses = reasons;
            dialog.lectureForFeedback = lectureForFeedback;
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
        // The layout is shared with the join dialog. The comment box is hidden here, and no
        // comment goes into the report.
        etComments.setVisibility(View.GONE);

        final TextView tvPleaseSelectReason = (TextView) view.findViewById(R.id.tv_please_select_reason);

        final TextView btnNegative = (TextView) view.findViewById(R.id.bt_cancel);
        TextView btnPositive = (TextView) view.findViewById(R.id.bt_select);

        // Builds one checkbox per reason, tagged with its id, which is read back from the tag when
        // the box toggles.
        for (final FeedbackReasons feedbackReason : feedbackReasonses) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setGravity(Gravity.TOP);
            checkBox.setText(feedbackReason.text);
            checkBox.setTag(feedbackReason.id);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Resets the hint to gray after a rejected submit turned it red.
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
                // Submitting with nothing checked turns the hint red and keeps the dialog open.
                if (selectedReasons.size() <= 0) {
                    tvPleaseSelectReason.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    return;
                }

                LectureFeedbackReason lectureFeedbackReason = new LectureFeedbackReason();
                lectureFeedbackReason.feedbackReasons = new ArrayList<>();
                // Entries keep the array's order. With ids 4 and 8, checking 8 and then 4 still
                // gives [{reasonId: 4}, {reasonId: 8}].
                for (int i = 0; i < feedbackReasonses.length; i++) {
                    FeedbackReasons feedbackReason = feedbackReasonses[i];
                    if (selectedReasons.contains(feedbackReason.id)){
                        HashMap<String, Long> feedbackResaonMap = new HashMap<>();
                        feedbackResaonMap.put("reasonId", feedbackReason.id);
                        lectureFeedbackReason.feedbackReasons.add(feedbackResaonMap);
                    }
                }

                lectureFeedbackReason.lectureId = lectureForFeedback.getLectureId();
                // The database handler is started on demand, so the user lookup below works even
                // if nothing started it earlier.
                if (!DbHandler.isStarted()){
                    DbHandler.start(getActivity());
                }
                UserData userData = DbHandler.getDbHandler().getUserData();
                // Without stored user data, personId is left unset and the report is still sent.
                if (userData != null){
                    lectureFeedbackReason.personId = userData.getId();
                }
                // The dialog is dismissed whether or not a listener received the report.
                if (listener != null)
                    listener.sendLectureFeedbackReason(lectureFeedbackReason);
                dismiss();
            }
        });

        builder.setView(view);

        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.create();

        final LayoutInflater inflate = LayoutInflater.from(getActivity());
        View titleView = inflate.inflate(R.layout.custom_dialog_title, null);

        // The title is fixed, unlike the join dialog's title, which depends on its mode.
        String title = "Report a problem";
        final TextView titleText = (TextView) titleView.findViewById(R.id.title_text);
        titleText.setText(title);
        alertDialog.setCustomTitle(titleView);
        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;
    }
}

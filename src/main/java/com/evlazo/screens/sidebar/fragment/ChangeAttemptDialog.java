/*
 * Shows the attempts passed in the "attemptList" argument in a RecyclerView filled by
 * ProfileAttemptChangeAdapter, inside an AlertDialog with a custom "Attempt" title. A touch
 * listener on the list spots single taps, reads the tapped row's name and id text and passes them
 * to the host, which onAttach casts to ExamAttemptSelectedListener, then dismisses. The static
 * added flag is set in checkAndShow before the dialog is shown. It is cleared by dismiss (onCancel
 * routes through it), by onDestroy when the activity is finishing, or when showing throws; the
 * static lock guards every change.
 */
package com.evlazo.screens.sidebar.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.interfeces.ExamAttemptSelectedListener;
import com.evlazo.screens.exam.viewHolder.ExamAttemptViewHolder;
import com.evlazo.screens.sidebar.adapter.ProfileAttemptChangeAdapter;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lists the user's selected attempts on the profile screen; a tap reports the attempt's name and
 * id to the host and closes the dialog. The static added flag allows only one of these dialogs at
 * a time.
 */
public class ChangeAttemptDialog extends DialogFragment {

    private static final String TAG = ChangeAttemptDialog.class.getSimpleName();

    /**
     * Static, so one lock guards the added flag across all instances of this dialog.
     */
    private static final Lock lock = new ReentrantLock();
    private static boolean added = false;

    private ExamAttemptSelectedListener listener;

    @Override
    public void onAttach(Activity activity) {
        // The host must implement ExamAttemptSelectedListener, or this cast throws.
        listener = (ExamAttemptSelectedListener) activity;
        super.onAttach(activity);
    }

    /**
     * Shows a new dialog only when none is added; a call while one is shown is only logged. The
     * bundle must hold the attempts under "attemptList".
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager, Bundle bundle) {
        try {
            lock.lock();
            // The flag is set before show, so a second call made while this one is still showing
            // already sees it.
            if (!added) {
                added = true;
                ChangeAttemptDialog dialog = new ChangeAttemptDialog();
                dialog.setArguments(bundle);
                dialog.show(fragmentManager, "TAG");
            } else {
                Log.i(TAG, "dialog already added");
            }
        } catch (Exception e) {
            // A show that throws resets the flag, so a later call can try again instead of being
            // refused for good.
            added = false;
            Log.e(TAG, "caught exception in showing dialog fragment", e);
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
        // A destroy while the activity is only being recreated leaves the flag set, as the
        // restored dialog is still showing; when the activity finishes, dismiss may never run, so
        // the flag is cleared here.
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
        // Back press and outside touches go through dismiss, so the flag is cleared.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Unchecked cast; the list is whatever the bundle given to checkAndShow holds under this
        // key.
        ArrayList<SelectedAttempt> attemptList = (ArrayList<SelectedAttempt>) getArguments().getSerializable("attemptList");

        View view = getActivity().getLayoutInflater().inflate(R.layout.recycler_view_layout, null);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ProfileAttemptChangeAdapter adapter = new ProfileAttemptChangeAdapter(getActivity(), attemptList);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // onSingleTapUp returning true makes onTouchEvent report true only for the up event of a
        // plain tap, so scrolls and flings never select a row.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                // Every intercepted event goes through the detector so it can follow the whole
                // gesture; the check passes only on the up event of a tap that lands on a row.
                if (child != null && gestureDetector.onTouchEvent(motionEvent)) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    // Rows whose holder is not an ExamAttemptViewHolder are ignored and keep the
                    // dialog open.
                    if (holder instanceof ExamAttemptViewHolder) {
                        ExamAttemptViewHolder attemptHolder = (ExamAttemptViewHolder) holder;
                        // Name and id come from the row's text views, so what is reported is
                        // exactly what the row displays.
                        String attemptName = attemptHolder.getExamAttemptView().getText().toString();
                        String attemptId = attemptHolder.getExamAttemptIdView().getText().toString();
                        if (listener != null) {
                            listener.onExamAttemptSelected(attemptName, attemptId);
                        }
                        dismiss();
                    }
                }
                // Returning false leaves every event with the RecyclerView, so scrolling keeps
                // working and the onTouchEvent below is never called.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        builder.setView(view);
        AlertDialog dialog = builder.create();

        View customTitleView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_title, null);
        ((TextView) customTitleView.findViewById(R.id.title_text)).setText("Attempt");
        dialog.setCustomTitle(customTitleView);
        // An outside touch cancels the dialog, which reaches onCancel and so clears the flag
        // through dismiss.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}

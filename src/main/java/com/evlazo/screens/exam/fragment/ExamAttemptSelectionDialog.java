/*
 * Builds an attempt picker from the Exam passed in its arguments and keeps one process-wide flag
 * saying whether such a dialog is up. checkAndShow sets the flag before showing, onCreate sets it
 * again when the framework recreates the dialog, and dismiss and onDestroy clear it, with every
 * write made while holding the static lock. onCreateDialog copies the exam's attempts into the
 * adapter's list. A touch listener on the list turns a completed tap on a row into a call to the
 * listener captured in onAttach, then dismiss.
 */
package com.evlazo.screens.exam.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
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
import android.view.Window;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.interfeces.ExamAttemptSelectedListener;
import com.evlazo.models.exam.Exam;
import com.evlazo.screens.exam.adapter.ExamAttemptAdapter;
import com.evlazo.screens.exam.viewHolder.ExamAttemptViewHolder;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lists the attempts of the chosen exam; a tap reports the attempt's name and id to the host and
 * closes the dialog. The static lock and flag allow only one of these dialogs at a time.
 */
public class ExamAttemptSelectionDialog extends DialogFragment {
    private static final String TAG = ExamAttemptSelectionDialog.class.getSimpleName();
    private RecyclerView recyclerView;
    private ExamAttemptSelectedListener examAttemptSelectedListener;
    /**
     * Held around every write to added in this class, by checkAndShow and by the lifecycle methods
     * alike.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Static, so all instances share it and it outlives any one fragment object; it is true from a
     * show request until dismiss or destruction.
     */
    private static boolean added = false;

    private ExamAttemptAdapter examAttemptAdapter;

    public ExamAttemptSelectionDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement ExamAttemptSelectedListener, or this cast throws.
        examAttemptSelectedListener = (ExamAttemptSelectedListener) activity;
        super.onAttach(activity);
    }

    /**
     * Shows a new dialog only if none is showing; otherwise the call is logged and ignored.
     * Exceptions are logged, not rethrown, and the lock is always released.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager, Exam exam) {
        try {
            lock.lock();
            if (!added) {
                // Set before show because show only queues a fragment transaction, so a second
                // call that arrives before onCreate still finds the flag set.
                added = true;
                ExamAttemptSelectionDialog fragment = new ExamAttemptSelectionDialog();

                Bundle bundle = new Bundle();
                bundle.putSerializable("exam", exam);
                fragment.setArguments(bundle);

                fragment.show(fragmentManager, "TAG");
            } else {
                Log.i(TAG, "dialog already added");
            }
        } catch (Exception e) {
            // A failed show would otherwise leave the flag set and block every later call.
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
            // Cleared only after the close succeeds and while the lock is held, so checkAndShow
            // cannot run between the two steps.
            added = false;
        } catch (Exception e) {
            Log.e(TAG, "caught exception in  dismissing o net dialog", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lock.lock();
        // A dialog that the framework recreates, for example after a rotation, never passes
        // through checkAndShow, so the flag is set here too.
        added = true;
        lock.unlock();
    }

    @Override
    public void onDestroy() {
        lock.lock();
        // Clears the flag even when the dialog goes away without dismiss, such as when the host
        // activity finishes.
        added = false;
        lock.unlock();
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back press or by an outside touch goes through dismiss so the shown flag
        // is reset.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null exam or a null attempt list leaves the list empty, which gives an empty dialog
        // rather than an exception.
        Exam exam = (Exam) getArguments().getSerializable("exam");
        ArrayList<ExamAttempt> examAttempts = new ArrayList<>();
        if (exam != null && exam.getExamAttempts() != null) {
            examAttempts.addAll(exam.getExamAttempts());
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.recycler_view_layout, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        examAttemptAdapter = new ExamAttemptAdapter(getActivity(), examAttempts);
        recyclerView.setAdapter(examAttemptAdapter);
        examAttemptAdapter.notifyDataSetChanged();
        // Only a finished single tap counts as a selection; scrolls and flings do not.
        final GestureDetector mGestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
                // Touches that land between rows or outside them give null and are ignored.
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                // The detector sees every intercepted event and returns true only on the up event
                // that completes a single tap, so one tap gives one selection.
                if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder instanceof ExamAttemptViewHolder) {
                        // The name and id come from the row's text views as the adapter bound
                        // them, so both reach the listener as strings.
                        String attemptName = ((ExamAttemptViewHolder) holder).getExamAttemptView().getText().toString();
                        String attemptId = ((ExamAttemptViewHolder) holder).getExamAttemptIdView().getText().toString();
                        examAttemptSelectedListener.onExamAttemptSelected(attemptName, attemptId);
                        dismiss();
                    }
                }
                // Returning false leaves each event to the list, so scrolling keeps working and
                // the onTouchEvent below is never called.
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

        AlertDialog alertDialog = builder.create();

        // add a custom title
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_title, null);
        ((TextView) headerView.findViewById(R.id.title_text)).setText("Attempt");
        alertDialog.setCustomTitle(headerView);
        // An outside touch cancels the dialog, and onCancel turns that into dismiss.
        alertDialog.setCanceledOnTouchOutside(true);

        final Rect displayRectangle = new Rect();
        final Window window = alertDialog.getWindow();
        // Fills the rect with the visible part of the display the host window sits in; a 1080 by
        // 1794 frame yields a 1080 by 897 dialog.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Full width of the visible frame and half its height, as in the pricing attempt dialog.
        alertDialog.getWindow().setLayout(displayRectangle.width(), (int) (displayRectangle.height() * 0.5f));
        return alertDialog;
    }
}

/*
 * Shows exam categories in a dialog and reports the exam the user taps to the hosting activity. A
 * static lock and flag, shared by all instances, are used to avoid showing a second dialog while
 * one is already up. checkAndShow raises the flag before showing, onCreate raises it again, and
 * dismiss and onDestroy clear it. The categories arrive as a serialized wrapper in the fragment
 * arguments and are rendered through ExamListAdapter. An item touch listener turns taps on child
 * rows into a selection.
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
import com.evlazo.interfeces.ExamSelectedListener;
import com.evlazo.models.exam.ExamCategory;
import com.evlazo.models.exam.ExamCategoryWrapper;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.exam.adapter.ExamListAdapter;
import com.evlazo.screens.exam.viewHolder.ExamChildViewHolder;
import com.evlazo.screens.exam.viewHolder.ExamParentViewHolder;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ExamSelectionDialog extends DialogFragment {
    private static final String TAG = ExamSelectionDialog.class.getSimpleName();
    private RecyclerView recyclerView;
    private ExamSelectedListener examSelectedListener;
    private static final Lock lock = new ReentrantLock();
    /**
     * Static, so the flag belongs to the class rather than to one fragment object and is seen by
     * every new instance.
     */
    private static boolean added = false;
    private String examCategoryName;

    private ExamListAdapter examListAdapter;

    public ExamSelectionDialog() {
    }
    @Override
    public void onAttach(Activity activity) {
        // The host must be an ExamEnrollmentActivity; any other activity fails this cast with a
        // ClassCastException.
        examSelectedListener = (ExamEnrollmentActivity) activity;
        super.onAttach(activity);
    }

    /**
     * Shows a new dialog only when the flag is down; a call made while one is up is logged and
     * ignored. The lifecycle methods below guard the same flag with the lock alone.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager, ExamCategoryWrapper wrapper) {
        try {
            lock.lock();
            if (!added) {
                added = true;
                ExamSelectionDialog fragment = new ExamSelectionDialog();

                Bundle bundle = new Bundle();
                bundle.putSerializable("examCategoryWrapper", wrapper);
                fragment.setArguments(bundle);

                // The flag is raised before show, since the fragment's own onCreate runs only
                // later, when the transaction executes.
                fragment.show(fragmentManager, "TAG");
            } else {
                Log.i(TAG, "dialog already added");
            }
        } catch (Exception e) {
            Log.e(TAG, "caught exception in showing dialog fragment", e);
            // If building or showing fails, the flag is cleared so that a later call can try
            // again.
            added = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void dismiss() {
        try {
            lock.lock();
            super.dismiss();
            // The flag is cleared only after super.dismiss returns; if that throws, the flag stays
            // set until onDestroy clears it.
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
        // Raising the flag here also covers a dialog the framework recreates from saved state
        // without going through checkAndShow.
        added = true;
        lock.unlock();
    }

    @Override
    public void onDestroy() {
        lock.lock();
        // Clearing on destroy covers any way the dialog goes away, not only a call to dismiss.
        added = false;
        lock.unlock();
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back presses and outside touches cancel the dialog; they are routed through dismiss so
        // the flag is cleared.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The key must match the one checkAndShow uses; without those arguments getArguments would
        // be null here.
        ExamCategoryWrapper wrapper = (ExamCategoryWrapper) getArguments().getSerializable("examCategoryWrapper");
        final List<ExamCategory> examCategories = wrapper.getExamCategories();

        View view = getActivity().getLayoutInflater().inflate(R.layout.recycler_view_layout, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        examListAdapter = new ExamListAdapter(examCategories, getActivity());
        recyclerView.setAdapter(examListAdapter);
        examListAdapter.notifyDataSetChanged();
        // onDown is left false and only onSingleTapUp returns true, so the detector reports taps
        // and not scrolls or flings.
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
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder instanceof ExamParentViewHolder) {
                        // The name stored from a parent tap is not what gets reported; the child
                        // branch below recomputes it from the list.
                        examCategoryName = ((ExamParentViewHolder) holder).getExamCategoryName().getText().toString();
                    }
                    // A child tap reports the exam together with its own category, the one of
                    // the nearest parent row above it, then closes the dialog.
                    if (holder instanceof ExamChildViewHolder) {
                        int categoryIndex = -1;
                        // Example: rows are parent, child, child, parent, child. Tapping the last
                        // child (position 4) counts positions 0 and 3 as categories, so
                        // categoryIndex goes from -1 to 1 and category 1 is used. This counting
                        // relies on all child rows sharing one view type.
                        for (int position = 0; position < holder.getAdapterPosition(); position++) {
                            // Rows are parents or children, so a row of another type is a category.
                            if (examListAdapter.getItemViewType(position) != holder.getItemViewType())
                                categoryIndex++;
                        }
                        examCategoryName = examCategories.get(categoryIndex).getDisplayName();
                        String examName = ((ExamChildViewHolder) holder).getExamName().getText().toString();
                        String examId = ((ExamChildViewHolder) holder).getExamId().getText().toString();
                        examSelectedListener.onExamSelected(examCategoryName, examName, examId);
                        dismiss();
                    }
                }
                // The touch is never consumed, so parent rows still receive their own clicks for
                // expanding and collapsing.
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
        ((TextView) headerView.findViewById(R.id.title_text)).setText("Exam");
        alertDialog.setCustomTitle(headerView);
        alertDialog.setCanceledOnTouchOutside(true);

        final Rect displayRectangle = new Rect();
        final Window window = alertDialog.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The dialog is sized to the full visible width and 90 percent of the visible height. For
        // example, a 1080 by 1920 frame gives 1080 by 1728.
        alertDialog.getWindow().setLayout(displayRectangle.width(), (int) (displayRectangle.height() * 0.9f));
        return alertDialog;
    }
}

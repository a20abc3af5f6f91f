/*
 * Shows a list of exam attempts in a dialog that fills the visible width and half the visible
 * height, and refuses to show a second one while one is pending. checkAndShow sets a static flag
 * under a static lock before showing, and dismiss, onCancel and onDestroy clear it so a later call
 * can show again. onAttach takes the host activity as the listener. onCreateDialog passes that
 * listener, the attempt list from the arguments and the dialog itself to
 * ExamAttemptPricingAdapter.
 */
package com.evlazo.screens.pricingPlan.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.screens.exam.fragment.ExamSelectionDialog;
import com.evlazo.screens.pricingPlan.activity.PricingPlansActivity;
import com.evlazo.screens.pricingPlan.adapter.ExamAttemptPricingAdapter;
import com.evlazo.screens.pricingPlan.events.ExamAttemptSelectedPricingListener;
import com.evlazo.screens.sidebar.activity.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ExamAttemptSelectionPricingDialog  extends DialogFragment {
    /**
     * The log tag comes from ExamSelectionDialog's class, so entries from this dialog appear under
     * that class's name.
     */
    private static final String TAG = ExamSelectionDialog.class.getSimpleName();

    /**
     * Static so the static checkAndShow and every instance guard the shared added flag with one
     * lock.
     */
    private static final Lock lock = new ReentrantLock();

    private ExamAttemptPricingAdapter examAttemptAdapter;

    /**
     * True from a successful checkAndShow until dismiss or destroy. Only read or written while holding lock.
     * Because it is static, it is shared by every instance in the process.
     */
    private static boolean added = false;

    /**
     * Set only when the host is a BaseActivity or a PricingPlansActivity. It stays null for any
     * other host and is still passed to the adapter.
     */
    private ExamAttemptSelectedPricingListener listener;

    @Override
    public void onAttach(Activity activity) {
        // Both checks run in order, so a host matching both types is assigned twice. Both casts
        // yield the same object.
        if (activity instanceof BaseActivity) {
            listener = (BaseActivity) activity;
        }
        if (activity instanceof PricingPlansActivity) {
            listener = (PricingPlansActivity) activity;
        }
        super.onAttach(activity);
    }


    /**
     * The flag is set before show, so a second call made before dismissal only logs. If building
     * or showing throws, the catch clears the flag so a later call can retry. The finally releases
     * the lock on every path.
     */
    public static synchronized void checkAndShow(final FragmentManager fmg, final ArrayList<ExamAttempt> attemptList) {
        try {
            lock.lock();
            if (!added) {
                added = true;

                ExamAttemptSelectionPricingDialog dialog = new ExamAttemptSelectionPricingDialog();
                Bundle b = new Bundle();
                // The list travels in the fragment arguments rather than in a field, so
                // onCreateDialog can read it again after the framework recreates the fragment.
                b.putSerializable("attemptList", attemptList);
                dialog.setArguments(b);
                dialog.show(fmg, "TAG");
            } else {
                Log.i(TAG, "dialog already added");
            }
        } catch (Exception e) {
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
            // Cleared only after super.dismiss returns. If that throws, the catch logs and the
            // flag stays set until onDestroy clears it.
            added = false;

        } catch (Exception e) {
            Log.e(TAG, "caught exception in  dismissing o net dialog", e);
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press, or a touch outside (enabled in onCreateDialog), is routed through dismiss
        // so the static flag is cleared.
        dismiss();
    }

    @Override
    public void onDestroy() {
        // Clears the flag even when the fragment is destroyed without going through dismiss, so
        // checkAndShow is not blocked afterwards.
        super.onDestroy();
        lock.lock();
        try {
            added = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Same key as in checkAndShow. The unchecked cast relies on that method having stored an
        // ArrayList of ExamAttempt.
        ArrayList<ExamAttempt> attemptList = (ArrayList<ExamAttempt>) getArguments().getSerializable("attemptList");

        View view = getActivity().getLayoutInflater().inflate(R.layout.recycler_view_layout, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // Besides the items, the adapter gets the host listener and this dialog.
        examAttemptAdapter = new ExamAttemptPricingAdapter(getActivity(), attemptList, listener, this);

        recyclerView.setAdapter(examAttemptAdapter);
        examAttemptAdapter.notifyDataSetChanged();

        builder.setView(view);

        AlertDialog dialog = builder.create();


        View customTitleView = LayoutInflater.from(getActivity())
                .inflate(R.layout.custom_dialog_title, null);
        TextView title = (TextView) customTitleView.findViewById(R.id.title_text);
        title.setText("Attempt");
        dialog.setCustomTitle(customTitleView);
        dialog.setCanceledOnTouchOutside(true);
        Rect displayRectangle = new Rect();

        // The decor view's visible display frame bounds the window. The layout below uses its full
        // width and half its height, so a 1080 by 1800 frame gives a 1080 by 900 dialog.
        Window window = dialog.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);


        ((AlertDialog) dialog).getWindow().setLayout(displayRectangle.width(), (int) (displayRectangle.height() * 0.5f));
        return dialog;
    }
}

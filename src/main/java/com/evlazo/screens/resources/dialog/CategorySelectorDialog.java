/*
 * Shows the article categories in a scrolling list inside an AlertDialog and closes itself when
 * the list reports a choice. checkAndShow is the entry point. It packs the category wrapper into
 * the fragment arguments, and onCreateDialog unpacks it and builds the RecyclerView and its
 * adapter. The adapter is given this dialog as its DialogDismissListener. A choice in the list, a
 * cancel, or an outside tap all end in dismiss, which resets the shared static flag under the
 * shared static lock.
 */
package com.evlazo.screens.resources.dialog;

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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.models.resources.ArticleCategory;
import com.evlazo.models.resources.ArticleCategoryWrapper;
import com.evlazo.screens.resources.DialogDismissListener;
import com.evlazo.screens.resources.adapter.CategorySelectorAdapter;
import com.evlazo.utils.Constants;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Single-instance category picker. The static added flag is set when the dialog is shown and
 * cleared in dismiss or when the host finishes, so only one picker is on screen at a time.
 */
public class CategorySelectorDialog extends DialogFragment implements DialogDismissListener {

    private static final String TAG = CategorySelectorDialog.class.getSimpleName();
    /**
     * Static, so one lock is shared by every instance. checkAndShow, dismiss and onDestroy each
     * hold it while they read or write the added flag.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Because it is static, the flag outlives any single dialog instance. While it stays true,
     * every call to checkAndShow only logs and returns.
     */
    private static boolean added = false;
    private TextView  categoryDialogHeadingView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CategorySelectorAdapter adapter;
    private CategorySelectorAdapter categorySelectorAdapter;

    /**
     * The flag is set to true before show runs, so a second call made while the first dialog is
     * still appearing is turned away. For example, with two quick taps the first shows the dialog
     * and the second only logs. If creating or showing the dialog throws, the flag is reset so a
     * later call can try again.
     */
    public static synchronized void checkAndShow(FragmentManager fragmentManager, ArticleCategoryWrapper
            articleCategoryWrapper) {
        try {
            lock.lock();
            if (!added) {
                added = true;
                CategorySelectorDialog categorySelectorDialog = new CategorySelectorDialog();
                Bundle args = new Bundle();
                // This key must match the one onCreateDialog reads. A dialog created without going
                // through this method has no wrapper to read.
                args.putSerializable("articleCategoryWrapper", articleCategoryWrapper);
                categorySelectorDialog.setArguments(args);
                categorySelectorDialog.show(fragmentManager, "TAG");
            } else {
                Log.i(TAG, "dialog already added");
            }
        } catch (Exception e) {
            Log.e(TAG, "caught exception in showing dialog fragment", e);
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
    public void onPause() {
        super.onPause();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArticleCategoryWrapper articleCategoryWrapper = (ArticleCategoryWrapper)
                getArguments().getSerializable("articleCategoryWrapper");
        List<ArticleCategory> articleCategories = articleCategoryWrapper.getArticleCategories();
        long selectedCategory = articleCategoryWrapper.getSelectedCategoryId();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.category_parent_view, null);
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);
        categoryDialogHeadingView = (TextView) dialogView.findViewById(R.id.category_dialog_heading);
        categoryDialogHeadingView.setTypeface(Constants.FONT_FACTORY.getFont("fontMedium"));
        categoryDialogHeadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter receives the selected id and this dialog as its dismiss listener, so it can
        // close the picker through onDialogDismiss.
        this.categorySelectorAdapter = new CategorySelectorAdapter(getActivity(), articleCategories, this,
                selectedCategory);
        recyclerView.setAdapter(categorySelectorAdapter);
        categorySelectorAdapter.notifyDataSetChanged();
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Outside taps cancel the dialog, which reaches onCancel and from there dismiss.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDialogDismiss() {
        dismiss();
    }
}

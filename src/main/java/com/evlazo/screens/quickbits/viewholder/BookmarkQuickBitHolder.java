/*
 * Row holder for a bookmarked quick bit. It looks up the title, date and image views once, and a
 * tap anywhere on the row passes the row's bookmark to the activity's itemClicked.
 */
package com.evlazo.screens.quickbits.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.R;
import com.evlazo.database.tables.QuickbitsBookmarkTable;
import com.evlazo.screens.quickbits.activity.BookmarkedQuickbitActivity;

public class BookmarkQuickBitHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView tvTitle;
    public TextView tvDate;
    public ImageView ivImage;


    BookmarkedQuickbitActivity activity;

    /**
     * Set by the binder through setBookmarkQuickbit; if it is never set, a click passes null to
     * the activity.
     */
    QuickbitsBookmarkTable bookmarkQuickbit;

    public BookmarkQuickBitHolder(View itemView, BookmarkedQuickbitActivity activity) {
        super(itemView);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_qbit_item_bookmark);
        tvDate = (TextView) itemView.findViewById(R.id.tv_date);
        ivImage = (ImageView) itemView.findViewById(R.id.iv_qbit_item_bookmark);
        this.activity = activity;
        this.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        activity.itemClicked(bookmarkQuickbit);
    }

    // getters setters
    public QuickbitsBookmarkTable getBookmarkQuickbit() {
        return bookmarkQuickbit;
    }

    public void setBookmarkQuickbit(QuickbitsBookmarkTable bookmarkQuickbit) {
        this.bookmarkQuickbit = bookmarkQuickbit;
    }
}

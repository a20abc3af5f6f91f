/*
 * Binds each bookmarked quickbit to a BookmarkQuickBitHolder row that shows the image of its first
 * bit, its pub_date and its title. Each holder receives the owning activity and the bookmark
 * record. setArticleImage decides from the first bit's image path whether to load a picture with
 * Picasso or to hide the image view.
 */
package com.evlazo.screens.quickbits.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.evlazo.R;
import com.evlazo.database.tables.QuickbitsBookmarkTable;
import com.evlazo.models.quickbits.Bit;
import com.evlazo.screens.quickbits.activity.BookmarkedQuickbitActivity;
import com.evlazo.screens.quickbits.viewholder.BookmarkQuickBitHolder;
import com.evlazo.utils.UrlConstants;

import java.util.List;

public class BookmarkListAdapter extends RecyclerView.Adapter<BookmarkQuickBitHolder> {
    List<QuickbitsBookmarkTable> bookmarkTables;
    LayoutInflater inflater;
    BookmarkedQuickbitActivity activity;

    public BookmarkListAdapter(BookmarkedQuickbitActivity activity,List<QuickbitsBookmarkTable> bookmarkTables) {
        this.activity  = activity;
        this.bookmarkTables = bookmarkTables;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public BookmarkQuickBitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_quickbit_bookmark, parent, false);
        // Each holder is given the activity so that it can work with the screen that shows the
        // list.
        BookmarkQuickBitHolder bookmarkQuickBitHolder = new BookmarkQuickBitHolder(itemView,activity);
        return bookmarkQuickBitHolder;
    }

    @Override
    public void onBindViewHolder(BookmarkQuickBitHolder holder, int position) {
        QuickbitsBookmarkTable quickbit = bookmarkTables.get(position);
        holder.setBookmarkQuickbit(quickbit);
        // Only bits.get(0) supplies the image, so each bookmark must carry at least one bit.
        setArticleImage(holder.ivImage, quickbit.bits.get(0));
        holder.tvDate.setText(quickbit.pub_date);
        holder.tvTitle.setText(quickbit.title);
    }

    @Override
    public int getItemCount() {
        return bookmarkTables.size();
    }

    /**
     * The image path picks the URL. A path like "x/no_img" hides the view. A path starting with
     * "http" is used as-is. Anything else is appended to QUICK_BITS_MEDIA_BASE after
     * "/media/media/" is collapsed, so "/media/media/a.png" becomes QUICK_BITS_MEDIA_BASE +
     * "/media/a.png".
     */
    public void setArticleImage(ImageView articleImage, Bit bit) {
        try {
            String imageUrl = "";
            if (bit.image != null && bit.image.endsWith("no_img")) {
                articleImage.setVisibility(View.GONE);
            } else if (bit.image != null && bit.image.startsWith("http"))
                imageUrl = bit.image;
            else
                imageUrl = UrlConstants.QUICK_BITS_MEDIA_BASE + bit.image.replace("/media/media/", "/media/");
            // Visibility is decided separately, on the trimmed path. An empty path "" builds a URL
            // from the base alone but still ends in the hidden branch, as does " x/no_img ".
            if (bit.image != null && !bit.image.trim().isEmpty() && !bit.image.trim().endsWith("no_img")) {
                articleImage.setVisibility(View.VISIBLE);
                Picasso.with(activity).load(imageUrl).
                        fit().
                        into(articleImage);
            } else {
                // Setting white before hiding clears any image left over from a recycled row.
                articleImage.setImageResource(R.color.white);
                articleImage.setVisibility(View.GONE);
            }
        } catch (NullPointerException exp) {
            articleImage.setImageResource(R.color.white);
            articleImage.setVisibility(View.GONE);
        }

    }
}

/*
 * Supplies the rows of an expandable drawer menu, inflating separate layouts for parent and child
 * items. Parent rows only toggle an image, which is hidden for the row at position 0. A child row
 * shows its item's name with either the active icon in deep orange or the inactive icon in the
 * primary color. The choice comes from comparing the row's position with the static selected_item.
 * Because that field is static, every adapter instance reads the same value, which the drawer
 * fragment's tap handler and other screens write before calling notifyDataSetChanged.
 */
package com.evlazo.screens.sidebar.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.evlazo.R;
import com.evlazo.models.MenuChildItem;
import com.evlazo.models.sidebar.MenuParentItem;
import com.evlazo.screens.sidebar.viewHolder.NavigationChildViewHolder;
import com.evlazo.screens.sidebar.viewHolder.NavigationParentViewHolder;

import java.util.List;

public class NavigationDrawerAdapter extends ExpandableRecyclerAdapter<NavigationParentViewHolder, NavigationChildViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Flat adapter position, counting parents and children together, of the highlighted child; it
     * starts at 1, which is the first child when the parent at 0 is expanded.
     */
    public static int selected_item=1;
    /**
     * Only a list built with true shows a highlight; for false every child is drawn inactive,
     * whatever selected_item holds.
     */
    public boolean isDefaultList;


    public NavigationDrawerAdapter(Context context,@NonNull List<MenuParentItem> parentItemList,boolean isDefaultList) {
        super(parentItemList);
        this.context=context;
        mInflater = LayoutInflater.from(context);
        this.isDefaultList=isDefaultList;
    }

    @Override
    public NavigationParentViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.navigation_list_item_parent, viewGroup, false);
        return new NavigationParentViewHolder(view);
    }

    @Override
    public NavigationChildViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.navigation_list_item_child, viewGroup, false);

        return new NavigationChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(NavigationParentViewHolder navigationParentViewHolder, int position, ParentListItem parentListItem) {
        // Only the parent at position 0 hides its image. Other positions show it, so a recycled
        // holder does not keep it hidden.
        if(position==0){
            navigationParentViewHolder.getImageView().setVisibility(View.GONE);
        } else {
            navigationParentViewHolder.getImageView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindChildViewHolder(NavigationChildViewHolder navigationChildViewHolder, int position, Object childListItem) {
        MenuChildItem menuChildItem=((MenuChildItem) childListItem);


        // Both branches set the visibility, so a recycled holder does not keep the previous item's
        // state.
        if(menuChildItem.isExpand())
            navigationChildViewHolder.getExpandView().setVisibility(View.VISIBLE);
        else
            navigationChildViewHolder.getExpandView().setVisibility(View.GONE);

        // Example: with selected_item at 3, the child bound at position 3 gets orange text and the
        // active icon, and every other child gets the inactive style.
        if(position==selected_item && isDefaultList) {

            navigationChildViewHolder.getTextView().setText(menuChildItem.getName());
            navigationChildViewHolder.getTextView().setTextColor(ContextCompat.getColor(context, R.color.deep_orange));
            navigationChildViewHolder.getIconView().setImageDrawable(menuChildItem.getIconActive());
        }
        else {
            navigationChildViewHolder.getTextView().setText(menuChildItem.getName());
            navigationChildViewHolder.getTextView().setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            navigationChildViewHolder.getIconView().setImageDrawable(menuChildItem.getIconInactive());
        }

    }


}

package com.evlazo.models.sidebar;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.evlazo.models.MenuChildItem;

import java.util.List;

/**
 * A group of drawer rows: the parent row of its MenuChildItem children in the drawer lists.
 */
public class MenuParentItem implements ParentListItem {

    private List<MenuChildItem> childItemList;
    private boolean initiallyExpanded;

    /**
     * A group shown open, with its rows visible from the start.
     */
    public MenuParentItem(List<MenuChildItem> childItemList) {
        this(childItemList, true);
    }

    public MenuParentItem(List<MenuChildItem> childItemList, boolean initiallyExpanded) {
        this.childItemList = childItemList;
        this.initiallyExpanded = initiallyExpanded;
    }

    @Override
    public List<MenuChildItem> getChildItemList() {
        return childItemList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return initiallyExpanded;
    }
}

package com.evlazo.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.evlazo.R;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.models.MenuChildItem;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.models.sidebar.MenuParentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the navigation drawer's two lists. Each parent is a group (its row is the divider
 * above the group); each child shows a label that is the MenuOptionsMap string of its option, or
 * an exam attempt name in the user list. Flat positions count the parent rows, so the dashboard
 * is row 1 and study row 2, the rows the drawer highlights for them.
 */
public class MainMenu {

    /**
     * The default list: the study group (dashboard, study, pricing plans, resources, doubts) and
     * the app group (downloads, feedback, settings).
     */
    public static List<MenuParentItem> loadDefaultData(Context context) {
        List<MenuParentItem> parentItems = new ArrayList<>();

        List<MenuChildItem> studyItems = new ArrayList<>();
        studyItems.add(menuItem(context, MenuOptions.DASHBOARD, android.R.drawable.ic_media_play, false));
        // Study opens the subject list inside the drawer, hence its expand mark.
        studyItems.add(menuItem(context, MenuOptions.STUDY, android.R.drawable.ic_menu_agenda, true));
        studyItems.add(menuItem(context, MenuOptions.PRICING_PLANS, android.R.drawable.ic_menu_sort_by_size, false));
        studyItems.add(menuItem(context, MenuOptions.RESOURCES, android.R.drawable.ic_menu_info_details, false));
        studyItems.add(menuItem(context, MenuOptions.MAH_DOUBTS, android.R.drawable.ic_menu_help, false));
        parentItems.add(new MenuParentItem(studyItems));

        List<MenuChildItem> appItems = new ArrayList<>();
        appItems.add(menuItem(context, MenuOptions.DOWNLOADS, android.R.drawable.stat_sys_download, false));
        appItems.add(menuItem(context, MenuOptions.FEEDBACK, android.R.drawable.ic_menu_send, false));
        appItems.add(menuItem(context, MenuOptions.SETTINGS, android.R.drawable.ic_menu_preferences, false));
        parentItems.add(new MenuParentItem(appItems));

        return parentItems;
    }

    /**
     * The user list, shown from the header's arrow: the user's exam attempts (a tap switches to
     * that attempt), then add exam, edit profile and sign out.
     */
    public static List<MenuParentItem> loadUserData(Context context, List<SelectedAttempt> selectedAttempts) {
        List<MenuParentItem> parentItems = new ArrayList<>();

        List<MenuChildItem> attemptItems = new ArrayList<>();
        if (selectedAttempts != null) {
            int id = 0;
            for (SelectedAttempt selectedAttempt : selectedAttempts) {
                attemptItems.add(new MenuChildItem(id++, selectedAttempt.getExamAttemptName(),
                        icon(context, android.R.drawable.ic_menu_my_calendar, R.color.colorPrimary),
                        icon(context, android.R.drawable.ic_menu_my_calendar, R.color.deep_orange)));
            }
        }
        parentItems.add(new MenuParentItem(attemptItems));

        List<MenuChildItem> accountItems = new ArrayList<>();
        accountItems.add(menuItem(context, MenuOptions.ADD_EXAM, android.R.drawable.ic_menu_add, false));
        accountItems.add(menuItem(context, MenuOptions.EDIT_PROFILE, android.R.drawable.ic_menu_edit, false));
        accountItems.add(menuItem(context, MenuOptions.SIGN_OUT, android.R.drawable.ic_lock_power_off, false));
        parentItems.add(new MenuParentItem(accountItems));

        return parentItems;
    }

    /**
     * The inactive icon takes the label's normal colour, the active one the highlight colour.
     */
    private static MenuChildItem menuItem(Context context, MenuOptions menuOption, int iconId, boolean isExpand) {
        return new MenuChildItem(menuOption.ordinal(), MenuOptionsMap.getMenuString(menuOption),
                icon(context, iconId, R.color.colorPrimary), icon(context, iconId, R.color.deep_orange), isExpand);
    }

    private static Drawable icon(Context context, int iconId, int colorId) {
        Drawable drawable = ContextCompat.getDrawable(context, iconId);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}

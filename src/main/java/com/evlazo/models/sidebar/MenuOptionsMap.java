package com.evlazo.models.sidebar;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each drawer option to the label the drawer shows, and a label back to its option. The
 * label is what a tapped drawer row reports and what the "showFragment" extra carries.
 */
public final class MenuOptionsMap {

    private static final Map<MenuOptions, String> MENU_STRINGS = new EnumMap<>(MenuOptions.class);
    private static final Map<String, MenuOptions> MENU_OPTIONS = new HashMap<>();

    static {
        put(MenuOptions.DASHBOARD, "Dashboard");
        put(MenuOptions.STUDY, "Study");
        put(MenuOptions.PRICING_PLANS, "Pricing Plans");
        put(MenuOptions.FEEDBACK, "Feedback");
        put(MenuOptions.ADD_EXAM, "Add Exam");
        put(MenuOptions.EDIT_PROFILE, "Edit Profile");
        put(MenuOptions.DOWNLOADS, "Downloads");
        put(MenuOptions.SETTINGS, "Settings");
        put(MenuOptions.RESOURCES, "Resources");
        put(MenuOptions.MAH_DOUBTS, "My Doubts");
        put(MenuOptions.SIGN_OUT, "Sign Out");
    }

    private MenuOptionsMap() {
    }

    private static void put(MenuOptions option, String label) {
        MENU_STRINGS.put(option, label);
        MENU_OPTIONS.put(label, option);
    }

    public static String getMenuString(MenuOptions menuOption) {
        return MENU_STRINGS.get(menuOption);
    }

    /**
     * Null for a label that is no drawer option, such as an exam attempt name from the user list.
     */
    public static MenuOptions getMenuOption(String menuString) {
        if (menuString == null) {
            return null;
        }
        return MENU_OPTIONS.get(menuString);
    }
}

package com.evlazo.models.sidebar;

/**
 * The entries of the navigation drawer. Their labels, which are also the "showFragment" values,
 * come from MenuOptionsMap.
 */
public enum MenuOptions {
    DASHBOARD,
    STUDY,
    PRICING_PLANS,
    FEEDBACK,
    ADD_EXAM,
    EDIT_PROFILE,
    DOWNLOADS,
    SETTINGS,
    RESOURCES,
    MAH_DOUBTS,
    SIGN_OUT
}

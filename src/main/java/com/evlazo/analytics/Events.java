package com.evlazo.analytics;

/**
 * Class for all the events we track in the app.
 *
 * Use the extras in the respective analytics class
 * to track these events
 */
@SuppressWarnings("unused")
public class Events {

    //Categories

    /**
     * When user performs an action to trigger an screen
     */
    public static final String CATEGORY_PAGE = "Page";
    /**
     * User performed a click event
     */
    public static final String CATEGORY_CLICK = "Click";

    /**
     * User filled some form
     */
    public static final String CATEGORY_FORM = "Form";

    /**
     * User watched the video lectures
     */
    public final static String CATEGORY_VIDEO = "Video";

    /**
     * App launch screen
     */
    public final static String CATEGORY_SIGNUP = "signup-page";

    /**
     * Dashboard screen
     */
    public final static String CATEGORY_DASHBOARD = "dashboard";

    /**
     * Study screen explains more about the plan
     * categories
     */
    public final static String CATEGORY_STUDY = "study";

    /**
     * Articles home page
     */
    public final static String CATEGORY_ARTICLE_MAIN = "article-main";

    /**
     * Articles list screen
     */
    public final static String CATEGORY_ARTICLE_LIST = "article-list";

    /**
     * Individual article view
     */
    public final static String CATEGORY_ARTICLE = "article";

    /**
     * The subscription plan screen
     */
    public final static String CATEGORY_PRICING = "pricing";

    /**
     * The list of all classes in subscription
     * plan screen
     */
    public final static String  CATEGORY_CLASSROOM = "classroom";

    /**
     * Up next unit click
     */
    public final static String CATEGORY_UNIT = "unit";

    /**
     * Download screen
     */
    public final static String CATEGORY_DOWNLOAD = "download";


    /**
     * Feedback screen
     */
    public final static String CATEGORY_FEEDBACK = "feedback";

    /**
     * Side menu is clicked
     */
    public final static String CATEGORY_SIDE_MENU = "side_menu";

    //Event Types

    /**
     * When user lands on the app first screen
     */
    public static final String SPLASH_SCREEN = "Viewed Splash Screen";

    /**
     * When user lands on sign in screen
     */
    public static final String SIGNIN_SCREEN = "Viewed Signin Screen";
    /**
     * Follows the "Viewed ... Screen" pattern of its neighbours; editing the string produces a new
     * event name, separate from the one recorded before.
     */
    public static final String EXAM_DETAILS_SCREEN = "Viewed Exam Details Screen";

    /**
     * When user lands on sign up screen
     */
    public static final String SIGNUP_SCREEN = "Viewed Signup Screen";

    /**
     * When user lands on forgot password screen
     */
    public static final String FORGOT_PASSWORD_SCREEN = "Viewed Forgot Password Screen";

    /**
     * When user resets the password
     */
    public static final String RESET_PASSWORD_SCREEN = "Viewed Reset Password Screen";

    /**
     * When the homepage is loaded
     */
    public static final String HOME_SCREEN = "Viewed Home Screen";

    /**
     * When the dashboard is loaded
     */
    public static final String DASHBOARD_SCREEN = "Viewed Dashboard (Explore)";

    /**
     * When user selects from a category
     */
    public static final String CLICKED_DROPDOWN = "Clicked on Dropdown";

    /**
     * When user clicks on a new Plan card
     */
    public static final String CLICKED_ON_PLAN = "Clicked on Plan";

    /**
     * When user clicks on pay
     */
    public static final String CLICKED_ON_PAY = "Clicked on Pay";

    /**
     * When user views the order summary
     */
    public static final String VIEWED_ORDER_SUMMARY = "Viewed Order Summary";

    /**
     * When user clicks on payment retry
     */
    public static final String CLICKED_ON_PAYMENT_RETRY = "Clicked on Payment Retry";

    /**
     * When user views payment fail
     */
    public static final String VIEWED_PAYMENT_FAILED_SCREEN = "Viewed Payment Failed Screen";

    /**
     * When user views the payment screen
     */
    public static final String VIEWED_PAYMENT_SCREEN = "Viewed Payment Screen";

    /**
     * When user views the payment success screen
     */
    public static final String VIEWED_PAYMENT_SUCCESS_SCREEN = "Viewed Payment Success Screen";

    /**
     * When user views the payment error screen
     */
    public static final String VIEWED_PAYMENT_ERROR_SCREEN = "Viewed Payment Error Screen";

    /**
     * Device details when user opens popular plan
     * screen
     */
    public static final String VIEWED_POPULAR_PLAN = "Viewed Popular Plan Screen";

    /**
     * Device details when user opens custom plan
     * screen
     */
    public static final String VIEWED_CUSTOM_PLAN = "Viewed Custom Plan Screen";

    /**
     * When user opens the selected custom plan
     */
    public static final String SELECTED_CUSTOM_PLAN = "Selected Custom Plan";

    /**
     * When user uses invalid coupon
     */
    public static final String USED_INVALID_COUPON = "Used Invalid Coupon";

    /**
     * When user uses coupon
     */
    public static final String USED_COUPON = "Used Coupon";

    /**
     * When user clicks on continue
     */
    public static final String CLICKED_CONTINUE_EXAM_SCREEN = "Clicked on Continue";

    /**
     * When user views what they get
     */
    public static final String VIEWED_WHAT_YOU_GET = "Viewed What You Get";

    /**
     * When had any issues with LSB
     */
    public static final String MOBILE_LSB = "Viewed Mob_LSB";

    /**
     * When professors detail is viewed
     */
    public static final String PROFESSOR_DETAIL = "Viewed Professor";

    /**
     * When user checks on to lectures tab
     */
    public static final String LECTURE_TAB = "Clicked on Lectures Tab";

    /**
     * Gets triggered when user clicks on "Download"
     * in LectureDownload
     */
    public static final String LECTURE_DOWNLOAD = "Clicked on Download";

    /**
     * Gets triggered when user clicks on "Cancel"
     * in LectureDownload
     */
    public static final String LECTURE_DOWNLOAD_CANCEL = "Clicked on Cancel(Download Pop up)";

    /**
     * Gets triggered when user clicks on "Note"
     */
    public static final String NOTE_CLICK = "Clicked on Note";

    /**
     * Gets triggered when user clicks on "Note"
     * when video is full screen
     */
    public static final String NOTES_CLICK_FULLSCREEN = "Clicked on Note (In Full Screen Mode)";



    //Attributes

    /**
     * Id of the exam we are checking
     */
    public static final String PROPERTY_EXAM_ID = "value";

    /**
     * Plan id we are purchasing
     */
    public static final String PROPERTY_PLAN_ID = "Property Plan Id";

    /**
     * List all the plan Ids user is purchasing
     */
    public static final String PROPERTY_PLAN_IDS = "Property Plan Ids";

    /**
     * The category name on the dashboard
     */
    public static final String PROPERTY_CATEGORY_NAME = "label";

    /**
     * The name of the coupon the user is trying to use
     */
    public static final String PROPERTY_COUPON_CODE = "Property Coupon code";


    //User Event Strings



    /**
     * General click events
     */
    public static final String CLICKED_UNLIKE = "click-unlike";
    /**
     * Click values below use lowercase hyphenated names, unlike the title-case "Clicked on ..."
     * names above. Keep new entries in the style of their block.
     */
    public static final String CLICKED_LIKE = "click-like";
    public static final String CLICKED_STUDY = "click-study";
    public static final String CLICKED_MENU = "click-menu";
    public static final String CLICKED_SEE_MORE = "click-see-more";
    /**
     * CLICKED_ARTICLE_LIST below holds this same "click-article" value, so both constants record
     * one event name.
     */
    public static final String CLICKED_ARTICLE = "click-article";
    public static final String CLICKED_BOOKMARKS = "click-bookmarks";
    public static final String CLICKED_DASHBOARD = "click-dashboard";
    public static final String CLICKED_PRICING_PLANS = "click-pricing-plans";
    public static final String CLICKED_CLASSROOM_LIST = "click-classroom-list";
    public static final String CLICKED_CLASSROOM_CARD = "click-classroom-card";
    public static final String CLICKED_DOWNLOADS = "click-downloads";
    /**
     * Shares "click-settings" with CLASS_MAIN_SETTINGS_CLICK, so the event name alone does not
     * tell these two apart.
     */
    public static final String CLICKED_SETTINGS = "click-settings";
    public static final String CLICKED_FEEDBACK = "click-feedback";
    public static final String CLICKED_SIGN_OUT = "click-sign-out";

    /**
     * Article events
     */
    public static final String CLICKED_ARTICLE_LIST = "click-article";
    /**
     * The only "view-" value in this block. Every other value here starts with "click-".
     */
    public static final String VIEWED_ARTICLE = "view-article";
    /**
     * Each _LIST variant here holds the same string as its base constant. Only an added property,
     * such as the category put by SegmentIOUtils, can show where the click came from.
     */
    public static final String CLICKED_CHOOSE_CATEGORY = "click-choose-category";
    public static final String CLICKED_CHOOSE_CATEGORY_LIST = "click-choose-category";
    public static final String CLICKED_CATEGORIES_POPUP = "click-categories-popup";
    public static final String CLICKED_CATEGORIES_POPUP_LIST = "click-categories-popup";

    /**
     * Article options click evets
     */
    public static final String CLICKED_OPTIONS_BOOKMARK = "click-options-bookmark";
    /**
     * All three OPTIONS_CATEGORIES constants hold one value. Both OPTIONS_REFRESH constants below
     * also share one value.
     */
    public static final String CLICKED_OPTIONS_CATEGORIES = "click-options-categories";
    public static final String CLICKED_OPTIONS_CATEGORIES_LIST = "click-options-categories";
    public static final String CLICKED_OPTIONS_CATEGORIES_ARTICLE = "click-options-categories";
    public static final String CLICKED_OPTIONS_REFRESH = "click-options-refresh";
    public static final String CLICKED_OPTIONS_REFRESH_LIST = "click-options-refresh";
    public static final String CLICKED_OPTIONS_SETTINGS = "click-options-settings";
    public static final String CLICKED_OPTIONS_UNBOOKMARK = "click-options-unbookmark";
    public static final String CLICKED_OPTIONS_REPORT = "click-options-report";

    /**
     * Study click events
     */
    public static final String CLICKED_SUBJECT = "click-subject-expand";
    public static final String CLICKED_ADD_EXAM = "click-add-exam";
    public static final String CLICKED_POPULAR = "click-popular";

    /**
     * Classroom
     */
    public static final String CLASS_VIEW_CLASS = "click-view-plans";
    public static final String CLICKED_UNIT = "click-unit";
    /**
     * Constant names in this block do not match their strings. For example, CLASS_VIEW_CLASS sends
     * "click-view-plans", so search by value.
     */
    public static final String CLASS_JOIN_NOW = "click-join";
    public static final String CLICKED_CONTINUE_TAB = "click-continue";
    /**
     * These two use sentence-style names instead of the hyphenated "click-" form used by the rest
     * of this block.
     */
    public static final String ATTACHMENT_CLICKED = "Clicked on attachment";
    public static final String ATTACHMENT_DOWNLOAD_CLICKED = "Download clicked on attachment";

    /**
     * Profesor panel click events
     */
    public static final String CLICKED_PROFESSOR_ICON = "click-professor_icon";
    /**
     * Values here are fully hyphenated, unlike CLICKED_PROFESSOR_ICON above, whose value contains
     * an underscore.
     */
    public static final String CLICKED_PROFESSOR_CLOSE = "click-professor-close";
    public static final String CLICKED_OTHER_CLASS = "click-professor-other-classes";

    /**
     * Video player click events
     */
    public static final String CLASS_REPORT_VIDEO_CLICK = "click-report-video";
    /**
     * Same "click-lecture" value as CLASS_LECTURE_TAB below.
     */
    public static final String CLASS_LECTURE = "click-lecture";
    public static final String CLASS_DOWNLOAD_CLICK = "click-download";
    /**
     * CLASS_DOWNLOAD is the confirmation click and CLASS_DOWNLOAD_CLICK is the first tap. The
     * constant names alone do not show this.
     */
    public static final String CLASS_DOWNLOAD = "click-download-confirmation";
    public static final String CLASS_DOWNLOAD_CANCEL = "click-download-cancel";
    /**
     * Same "click-settings" as CLICKED_SETTINGS. CLASS_SETTINGS_CLICK below sends a different
     * value, "click-settings-video".
     */
    public static final String CLASS_MAIN_SETTINGS_CLICK = "click-settings";
    public static final String  CLASS_BACK = "click-back";
    public static final String  CLASS_VIDEO_PAUSE = "click-pause-video";
    /**
     * Same "click-replay-video" as CLASS_SEEK_BACK, so a replay and a backward seek record one
     * name.
     */
    public static final String  CLASS_VIDEO_REPLAY = "click-replay-video";

    /**
     * Look for this event tracking in login screen
     */
    public static final String CLICKED_SIGNUP_WITH_EMAIL = "click-signup-with-email";
    public static final String CLICKED_SIGNUP = "click-signup";
    /**
     * Login values mix "clicked-" and "click-" prefixes. Match the exact string, not a shared
     * prefix, when selecting these events.
     */
    public static final String CLICKED_FACEBOOKLOGIN = "clicked-facebook-login";
    public static final String CLICKED_GOOGLELOGIN = "clicked-google-login";
    public static final String CLICKED_TERMS_AND_CONDITIONS = "clicked-terms-and-conditions";
    public static final String CLICKED_SIGIN_WITH_EMAIL = "clicked-signin-with-email";
    public static final String CLICKED_SIGNIN = "click-signin";
    public static final String CLICKED_RESET_PASSWORD = "clicked-reset-password";

    /**
     * These events should be called when any change is done in settings page
     *
     * Password reset and progress in completed in dashboard
     */
    public static final String CLICKED_EDIT_PROFILE = "click-edit-profile";
    public static final String CLASS_PROFESSOR_TAB = "click-professor";
    public static final String CLICKED_CONTINUE_PASSWORD = "click-continue-password";

    /**
     * Use this for sending messages from feedback page
     */
    public static final String CLICKED_FEEDBACK_SUBMIT = "click-submit";
    public static final String CLICKED_EXAM_NAME = "click-exam-name";

    /**
     * Videoplayer events
     */
    public static final String CLASS_VIDEO_PLAY = "click-play-video";
    /**
     * CLASS_ATTACHEMNT_TAB sends "click-attachment", a different string from ATTACHMENT_CLICKED in
     * the classroom block.
     */
    public static final String CLASS_NOTES_TAB = "click-notes";
    public static final String CLASS_DESC_TAB = "click-description";
    public static final String CLASS_ATTACHEMNT_TAB = "click-attachment";
    public static final String CLASS_SETTINGS_CLICK = "click-settings-video";
    public static final String CLASS_SETTINGS_FULLSCREEN = "click-fullscreen-video";
    /**
     * Holds the same value as CLASS_LECTURE.
     */
    public static final String CLASS_LECTURE_TAB = "click-lecture";
    public static final String CLASS_SEEK_FORWARD = "click-forward-video";
    /**
     * Holds the same value as CLASS_VIDEO_REPLAY.
     */
    public static final String CLASS_SEEK_BACK = "click-replay-video";

}

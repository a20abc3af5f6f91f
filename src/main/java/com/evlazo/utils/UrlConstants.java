package com.evlazo.utils;

/**
 * Every backend URL the app calls. All of them are built on one base URL, read once from the
 * system property "evlazo.api.url" (default "http://localhost:8080/"), so a run or a test points
 * the app at another server without editing code.
 *
 * The fields are static but not final, so javac inlines none of them into callers; the quick-bits
 * ones are also reassigned at run time by UrlService from the server's meta configuration.
 *
 * Placeholders, by how callers fill them:
 * - "{0}", "{1}": MessageFormat.format(pattern, args...). MessageFormat groups numbers (1234 gives
 *   "1,234"), which is why most callers pass ids as strings.
 * - "?": String.replace("?", id), which swaps every "?" in the URL, so these URLs carry no query.
 * - "#": replaceFirst("#", value), once per "#" in order.
 * - no placeholder, used as a prefix: the caller appends an id (CLASSROOM + id + "/join").
 */
public class UrlConstants {

    /**
     * Where the app runs: the names of the deployments the payment page and the debug toasts tell
     * apart.
     */
    public enum ENV {
        DEVELOPMENT, STAGING, PRODUCTION
    }

    /**
     * The environment named by the system property "evlazo.env" (DEVELOPMENT, STAGING or
     * PRODUCTION); DEVELOPMENT when unset or unknown.
     */
    private static ENV env = readEnv();

    /**
     * Shows player error messages as toasts in a production build, for debugging it.
     */
    public static boolean debugProduction = false;

    /**
     * Leads the signed string of every access log (see AccessLog.generateHash); the server checks
     * the hash with the same key.
     */
    public static String ACCESS_LOG_SECRET_KEY = "evlazo-access-log-key-1";

    /**
     * The one base-URL setting, always ending with "/".
     */
    public static String BASE_URL = withSlash(System.getProperty("evlazo.api.url", "http://localhost:8080/"));

    private static String API = BASE_URL + "api/v1/";

    // ---------------------------------------------------------------- sign-in, sign-up, password
    public static String POST_LOGIN = API + "auth/login";
    public static String POST_SOCIAL_SIGN_IN = API + "auth/social";
    public static String POST_FORGOT_PASSWORD = API + "auth/password/forgot";
    public static String POST_RESET_PASSWORD = API + "auth/password/reset";
    public static String POST_ALL_USER_DATA = API + "users";
    public static String POST_ALL_SOCIAL_USER_DATA = API + "users/social";
    /** {0}: email */
    public static String GET_IF_USER_EXISTS = API + "users/exists/{0}";

    // ---------------------------------------------------------------- user, phone, attempts
    /** {0}: user id */
    public static String UPDATE_PROFILE = API + "users/{0}";
    /** {0}: user id */
    public static String RESEND_OTP = API + "users/{0}/otp";
    /** {0}: user id */
    public static String CHECK_PHONE_VERIFY = API + "users/{0}/phone/verified";
    public static String VERIFY_PHONE = API + "users/phone/verify";
    public static String SAVE_USER_ATTEMPT = API + "users/me/attempts";
    public static String SWITCH_USER_ATTEMPT = API + "users/me/attempts/switch";
    public static String USER_TOKEN_UPDATE = API + "users/me/device-token";
    /** {0}: user id */
    public static String PERSON_JOINED_CLASSROOM = API + "users/{0}/classrooms";

    // ---------------------------------------------------------------- exams, subjects, units
    public static String GET_ALL_EXAMS = API + "exams";
    /** {0}: exam id */
    public static String GET_ALL_SUBJECTS = API + "exams/{0}";
    /** {0}: subject id */
    public static String GET_UNITS_WITH_CLASSROOM = API + "subjects/{0}/units";
    /** {0}: subject id */
    public static String GET_ALL_UNITS = API + "subjects/{0}";
    /** {0}: unit id */
    public static String GET_ALL_CLASSROOMS = API + "units/{0}";
    /** {0}: exam id */
    public static String GET_CONTINUE_WATCHING = API + "exams/{0}/continue-watching";
    /** {0}: professor id, {1}: unit id */
    public static String GET_PROFESSOR_DETAILS = API + "professors/{0}/units/{1}";

    // ---------------------------------------------------------------- classrooms and lectures
    /** prefix: + classroom id, + id + "/join", "/leave", "/notes" */
    public static String CLASSROOM = API + "classrooms/";
    /** ?: classroom id */
    public static String CLASSROOM_ATTACHMENT = API + "classrooms/?/attachments";
    public static String FEEDBACK_REASONS = API + "classrooms/feedback-reasons";
    /** prefix: + lecture id */
    public static String LECTURE_VIDEO_NOTES = API + "lectures/";
    public static String LECTURE_FEEDBACK = API + "lectures/feedback-reasons";
    public static String LECTURE_FEEDBACK_POST = API + "lectures/feedback";
    /** ?: lecture id */
    public static String POST_NOTES = API + "lectures/?/notes";
    /** prefix: + note id */
    public static String NOTE_UPDATE = API + "notes/";
    public static String BULK_NOTE_UPLOAD = API + "notes/bulk";
    public static String ACCESS_LOG_URL = API + "access-logs";
    public static String OLD_CLASSROOM_MAPPING = API + "mappings/classrooms";
    public static String OLD_LECTURE_NEW_MAPPING = API + "mappings/lectures";
    /** plain text: the server's time in epoch seconds */
    public static String GET_EPOCH_TIME = API + "time";

    // ---------------------------------------------------------------- articles
    /** {0}: exam id */
    public static String GET_ALL_ARTICLES = API + "exams/{0}/article-categories";
    /** {0}: exam id */
    public static String GET_POPULAR_ARTICLE = API + "exams/{0}/articles/popular";
    /** {0}: user id */
    public static String GET_BOOKMARKED_ARTICLE = API + "users/{0}/bookmarks";
    /** {0}: article id */
    public static String GET_ARTICLE = API + "articles/{0}";
    /** {0}: article id */
    public static String POST_LIKE_ARTICLE = API + "articles/{0}/like";
    /** {0}: article id */
    public static String POST_DISLIKE_ARTICLE = API + "articles/{0}/unlike";
    /** {0}: article id */
    public static String POST_BOOKMARK_ARTICLE = API + "articles/{0}/bookmark";
    /** {0}: article id */
    public static String POST_UN_BOOKMARK_ARTICLE = API + "articles/{0}/unbookmark";

    // ---------------------------------------------------------------- quick bits
    /**
     * Replaced together by UrlService from the meta configuration's quickBitUrl; the defaults
     * follow the same scheme.
     */
    public static String QUICK_BITS = BASE_URL + "quickbits";
    public static String QUICK_BITS_BASE = QUICK_BITS + "/qbits/";
    /** + a bit's image path */
    public static String QUICK_BITS_MEDIA_BASE = QUICK_BITS;
    /** #: article id */
    public static String GET_DOWNLOAD_Q_BITS_FOR_ID = QUICK_BITS_BASE + "article/#";
    /** #: exam id, from and to in epoch seconds */
    public static String GET_DOWNLOAD_Q_BITS_FOR_DATE = QUICK_BITS_BASE + "article/dated/#/#/#";

    // ---------------------------------------------------------------- pricing and payment
    /** {0}: exam attempt id */
    public static String GET_PLANS = API + "attempts/{0}/plans";
    /** {0}: exam id */
    public static String GET_PRICING_BENEFITS = API + "exams/{0}/pricing-benefits";
    public static String APPLY_COUPON = API + "coupons/apply";
    public static String CREATE_ORDER = API + "orders";

    // ---------------------------------------------------------------- feedback, configuration
    /** prefix: + "genric", "class" or "lecture" */
    public static String PERSON_FEEDBACK = API + "feedback/";
    public static String FEEDBACK_SUBMIT = API + "feedback/submit";
    public static String SAVE_FEEDBACK = API + "feedback/app";
    public static String NPS = API + "nps";
    public static String META_CONFIGURATION = API + "meta/configuration";

    public static ENV getEnv() {
        return env;
    }

    public static boolean isProduction() {
        return env == ENV.PRODUCTION;
    }

    private static ENV readEnv() {
        String name = System.getProperty("evlazo.env", ENV.DEVELOPMENT.name());
        for (ENV value : ENV.values()) {
            if (value.name().equalsIgnoreCase(name.trim())) {
                return value;
            }
        }
        return ENV.DEVELOPMENT;
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}

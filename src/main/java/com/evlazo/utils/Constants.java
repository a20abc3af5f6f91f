/*
 * Collects the app's shared keys and fixed values as public static fields that other classes read
 * directly by name; there are no methods. Most fields are String keys whose text is exactly what
 * gets stored or looked up, so two constants with equal text address the same entry even under
 * different names. Loading the class runs its static initializers once, which is when FONT_FACTORY
 * is fetched. The two non-final fields, CONFIGURATION and USER_FACEBOOK_ID, act as global state
 * that any class can reassign.
 */
package com.evlazo.utils;

/**
 * Every member is static, so callers reach them through the class name and no per-instance state
 * exists.
 */
public class Constants {

    /**
     * Evaluated once, when Constants is first initialized, and whatever
     * MainApplication.getInstance returns at that moment, null included, stays in this final
     * field. Reading a static final String constant here is inlined at compile time and does not
     * trigger that initialization, but reading FONT_FACTORY, CONFIGURATION or USER_FACEBOOK_ID
     * does.
     */
    public static final MainApplication FONT_FACTORY = MainApplication.getInstance ();
	public static final String BASE_FOLDER_NAME = "evlazo";
	public static final String ANDROID = "android";
	/**
	 * Not final, so any class may replace this value at runtime and every later reader sees the
	 * replacement; unlike the final String keys it is read from the field each time rather than
	 * inlined.
	 */
	public static String CONFIGURATION = "configuration";
	/**
	 * Evaluated left to right: the int part 5*24*60*60 is 432000, which fits in an int, and the
	 * trailing 1000L makes the last multiplication long arithmetic, giving 432000000.
	 */
	public static final long TIMEOUT = 5 *
            24 * 60 * 60 * 1000L;          // 5 days in milliseconds
	
	
	public static final String IS_BOOKMARKED = "IS_BOOKMARKED";
	public static final String TOKEN = "token";
	public static final String ARTICLE_CATEGORY_ID = "article_category_id";
	public static final String ARTICLE_CATEGORY_NAME = "article_category_name";
	public static final String ARTICLE_CATEGORY_TOTALCOUNT = "article_category_totalcount";
	public static final String USER_ID = "user_id";
	public static final String REFERRAL_CODE = "referralCode";
	/**
	 * These five values match the standard UTM campaign parameter names letter for letter.
	 */
	public static final String UTM_SOURCE = "utm_source";
	public static final String UTM_MEDIUM = "utm_medium";
	public static final String UTM_CAMPAIGN = "utm_campaign";
	public static final String UTM_CONTENT = "utm_content";
	public static final String UTM_TERM = "utm_term";
	public static final String REFERRER = "referrer";
	public static final String USER = "user";
	public static final String NAME = "fullName";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String EMAIL = "email";
	public static final String LAST_LOGIN_EMAIL = "lastLoginEmail";
	public static final String PASSWORD = "password";
	public static final String REFRESH_TOKEN = "refreshToken";
	public static final String ACCESS_TOKEN ="accessToken";
	public static final String GET = "get";
	public static final String POST = "post";
	public static final String CHAPTERS = "chapters";
	public static final String LECTURE = "lectures";
	public static final String LOCATION = "location";
	public static final String RANK = "rank";
	public static final String EXAM = "exam";
	public static final String ATTEMPT_LIST = "attemptList";
	public static final String SUBJECT = "subject";
	public static final String COURSE = "course";
	public static final String CLASSROOM = "classroom";
	public static final String QUESTION = "question";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String DEVICE_NAME = "deviceName";
	public static final String CREATE_ORDER_STRING = "create_order_string";
	public static final String NOTIFICATION_TITLE = "Notification_Title";
	public static final String QUICK_BIT = "quickBit";
	public static final String EXAM_CATEGORY = "examCategory";
	/**
	 * A file name rather than a lookup key, like ATTACHMENT_DATA_FILE further down.
	 */
	public static final String LECTURE_DATA_FILE = "lectures.bin";
	public static final String LECTURE_NAME = "lectureName";
	public static final String LECTURE_ID = "lectureId";
	public static final String EXAM_ATTEMPT = "examAttempt";
	public static final String COURSE_NAME = "courseName";
	public static final String PROFESSOR_NAME = "professorName";
	public static final String PROFESSOR_ID = "professorId";
	public static final String ATTEMPT_ID = "attemptId";
	public static final String EXAM_ID = "examId";
	public static final String COURSE_ID = "courseId";
	public static final String CLASSROOM_ID = "clasroomId";
	public static final String EXAM_NAME = "examName";
	public static final String EXAM_CATEGORY_WRAPPER = "examCategoryWrapper";
	public static final String ARTICLE_CATEGORY_WRAPPER = "articleCategoryWrapper";
	public static final String EXAM_ATTEMPT_WRAPPER = "examAttemptWrapper";
	public static final String QUESTION_NUMBER = "questionNumber";
	public static final String UNIT_ID = "unitId";
	public static final String QUESTION_TEMPLATE = "questionTemplate";
	public static final String OTP = "otp";
	public static final String SUBJECT_ID = "subjectId";
	public static final String PLATFORM = "platform";
	public static final String UNIQUE_DEVICE_ID = "deviceId";
	public static final String ATTACHMENT = "attachment";
	public static final String ATTACHMENT_DATA_FILE = "attachment.bin";
	public static final String TEST_QUESTIONS = "questionList";
	/**
	 * Unlike the other keys, this value contains a space and capital letters.
	 */
	public static final String PLAN_IDS = "Plan Ids";
	public static final String NUMBER = "number";
	public static final String VERSION = "androidVersion";
	public static final String APP_VERSION = "appVersion";
	public static final String APP_VERSION_CODE = "appVersionCode";
	public static final String ACTIVITY_NAME = "activityName";
	public static final String WARNING_SHOWN = "warningShown";
	public static final String SHOW_WARNING = "showWarning";
	public static final String LAST_UPDATED_TIME = "lastUpdateTime";
	public static final String SHOULD_REFRESH = "shouldRefresh";
	public static final String UPDATE_ALL = "updateAll";
	public static final String DISCUSSION_URL = "discussionUrl";
	public static final String SELECTED_EXAM_CATEGORY = "selectedExamCategory";
	/**
	 * Same text as SELECTED_EXAM_ID further down, so both constants name one and the same entry.
	 */
	public static final String SELECTED_EXAM_ID_P = "selectedExamId";
	public static final String PAGE_NUMBER = "pg_num";
	public static final String ERROR_CODE = "error_code";
	public static final String IS_OFFLINE = "isOffline";
	/**
	 * Non-final and null until some class assigns it; nothing in this class sets it, so readers
	 * must handle null.
	 */
	public static String USER_FACEBOOK_ID = null;

	public static final String COUPON_CODE = "couponCode";
	public static final String COUPON_CODE_DISCOUNT = "couponCodeDiscount";
	public static final String LAUNCH_WALLET_DISCOUNT_EVENT = "launchWalletDiscountEvent";

	/**
	 * The camel-case name marks no difference in kind: it is a String key like the rest, as are
	 * isJoinTourShown and isChatTourShown at the end.
	 */
	public static final String tourShown = "tour_shown";
	/**
	 * Both seek steps share a unit, so a forward step (30000) is three times a backward one
	 * (10000).
	 */
	public static final long SEEK_TIME_DELTA = 30000;
	public static final long SEEK_BACK_TIME_DELTA = 10000;
	/**
	 * ARTICLEID holds upper-case text while ARTICLE_ID further down holds lower-case text, so
	 * despite their similar names they are two separate keys.
	 */
	public static final String ARTICLEID = "ARTICLE_ID";
	public static final String DETAILED_URL = "DETAILED_URL";
	public static final String SHARE_URL = "SHARE_URL";
	public static final String ARTICLE_URI = "article_url";
	public static final String ARTICLE_NAME = "articleName";
	public static final String CONTINUE_DATA_RECEIVED = "continueDataReceived";
	public static final String CONTINUE_DATA = "continueData";
	public static final String EXAM_SELECTED = "examSelected";
	public static final String SUBJECTED_SELECTED = "subjectSelected";
	public static final String SUBJECTED_SELECTED_FORMATTED = "subjectSelectedFormatted";
	public static final String ARTICLE_FROM_CATEGORY_PAGE = "article_from_category_page";
	public static final String IS_ANDROID = "isAndroid";
	public static final String CHANGED_MOBILE_NUMBER = "changedMobileNumber";
	public static final String FORGOT_PASSWORD_DATA = "forgot_password_data";
	public static final String FORGOT_PASSWORD_OTP = "otp_token";
	public static final String IMAGE_URL = "imageUrl";
	/**
	 * Four distinct keys, one per font weight name.
	 */
	public static final String FONT_THIN = "fontThin";
	public static final String FONT_MEDIUM= "fontMedium";
	public static final String FONT_REGULAR = "fontRegular";
	public static final String FONT_BOLD = "fontBold";

	public static final String FROM_NOTIFICATION = "fromNotification";
	/**
	 * A display and dialing string rather than a key; the dashes are part of the value.
	 */
	public static final String CALL_PHONE = "1800-000-0000";
	/**
	 * Feedback kinds as ints: generic 0, class 1, lecture 2. The three values are distinct, so a
	 * switch over them can tell each kind apart.
	 */
	public static final int CLASS_FEEDBACK=1;
	public static final int LECTURE_FEEDBACK=2;
	public static final int GENERIC_FEEDBACK=0;
	public static final String ARTICLE_ID="article_id";
	public static final String ARTICLE_DATE="art_date";
	public static final String ARTICLE_LIKE="art_like";
	public static final String SELECTED_UNIT="selectedUnit";
	public static final String UserPhoneNumber="user_phone_number";

	public static final String IMAGE_GET="image_get";
	public static final String SELECTED_OLD_EXAM_ID="old_selected_classroom_id";
	/**
	 * User-facing text rather than a key, trailing dots included.
	 */
	public static final String SENDING_OTP="Sending OTP ...";

	public static final String FEEDBACK_CATEGORY="feedback_category";
	public static final String FEEDBACK_STATE="feedback_st";
	public static final String FEEDBACK="feedback";

	public static final String PROFESSOR_DETAIL = "professorDetail";
	public static final String HAS_CLASSROOM = "hasClassroom";
	public static final String CLASSROOMS = "classroomList";
	public static final String PROFESSOR_CITY = "professorCity";
	public static final String SHOW_CITY = "showCity";
	public static final String TOTAL_SAVE_PRICE = "totalSavePrice";

	public static final String TOTAL_PRICE_AS_STRING = "totalPriceAsString";
	public static final String SIGNUP_DATA = "signupData";
	public static final String SOCIAL_USER = "socialUser";

	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Same text as APP_VERSION above, so both constants name one entry.
	 */
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String GCM_SHARED_PREFERENCE = "gcm_shared_preference";
	public static final String SELECTED_EXAM = "selectedExam";
	public static final String PRACTICE_TEST_DATA = "practiceTestData";
	public static final String ORDER_ID = "orderId";
	public static final String ORDER_RESPONSE = "orderResponse";
	public static final String PLAN_DETAIL = "planDetails";
	public static final String PAY_U_DATA = "payUData";
	public static final String PAY_U_DATA_NEW = "payUDataNew";
	public static final String TOTAL_MARKS = "totalMarks";
	public static final String TOTAL_ATTEMPTS = "totalAttempts";
	public static final String PERCENTILE = "percentile";
	public static final String PLAN_VISIBLE = "planVisible";
	public static final String BIG_DECIMAL_VALUES = "bigDecimalValues";
	public static final String SHOW_FRAGMENT = "showFragment";
	public static final String ATTACHMENT_ID = "attachmentId";
	public static final String IS_DASHBOARD = "isDashBoard";
	public static final String PERSON_ID = "personId";
	public static final String SELECTED_ATTEMPT_ID = "selectedAttemptId";
	public static final String SELECTED_EXAM_ID = "selectedExamId";
	public static final String SELECTED_SUBJECT = "selectedSubject";
	public static final String SELECTED_ATTEMPT = "selectedAttempt";
	public static final String SELECTED_EXAM_DATA = "selectedExamData";
	public static final String IS_CONTINUE = "isContinue";
	public static final String EXAM_SLUG = "examSlug";
	public static final String isJoinTourShown = "is_join_tour_shown";
	public static final String isChatTourShown = "is_chat_tour_shown";
}

/*
 * Hosts the main signed-in screen: a left navigation drawer and a content frame whose fragment
 * changes as drawer items are chosen. onCreate reads the user and the selected exam attempt from
 * the database and the "selectedExamData" preferences, builds the views and the drawer fragment,
 * then requests the exam's subjects. When that response arrives and the continue data flag is also
 * set, redirectToDashBoardOrStudy unlocks the drawer once and shows the first content fragment.
 * Drawer selections either swap the content fragment, open another activity or the sign-out
 * dialog, or, for an attempt name, switch the attempt on the server and restart the activity.
 * NavigationDrawerAdapter.selected_item is static state that several methods keep in step with the
 * shown fragment.
 */
package com.evlazo.screens.sidebar.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.applozic.mobicomkit.uiwidgets.conversation.activity.ConversationActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ExamAttempt;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.database.tables.UserData;
import com.evlazo.gcm.RegistrationIntentService;
import com.evlazo.interfeces.NavigationDrawerCallbacks;
import com.evlazo.interfeces.OnDrawerCloseRequestListener;
import com.evlazo.models.Subject;
import com.evlazo.models.continueWatching.ContinueObject;
import com.evlazo.models.exam.Exam;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.models.user.User;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.classroom.activity.preferences.SettingsActivityNew;
import com.evlazo.screens.classroom.fragment.DownloadedClassroomFragment;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.feedback.activity.activity.FeedbackActivity;
import com.evlazo.screens.pricingPlan.events.ExamAttemptSelectedPricingListener;
import com.evlazo.screens.pricingPlan.fragment.PricingPlansFragment;
import com.evlazo.screens.professor.activity.ProfessorListActivity;
import com.evlazo.screens.resources.activity.ArticleWebActivity;
import com.evlazo.screens.resources.fragment.ArticlesFragment;
import com.evlazo.screens.sidebar.adapter.NavigationDrawerAdapter;
import com.evlazo.screens.sidebar.fragment.NavigationDrawerFragment;
import com.evlazo.screens.sidebar.fragment.SubjectListFragment;
import com.evlazo.screens.subject.fragment.ContinueWatchingFragment;
import com.evlazo.screens.subject.fragment.StudyFragment;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.UrlConstants;
import com.evlazo.utils.UserSetupUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseActivity extends AppCompatActivity implements NavigationDrawerCallbacks, OnDrawerCloseRequestListener, ExamAttemptSelectedPricingListener {

    /**
     * Log tag, taken from the simple class name, also used by ClearQuickBits.
     */
    private static final String TAG = BaseActivity.class.getSimpleName();
    public Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    private ActionBar actionBar;
    /**
     * Obtained in a field initializer, so at construction before onCreate, and used for every
     * fragment transaction in this activity.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Loaded from the database in getUserExamAndAttemptData and passed unchanged to the drawer
     * setup.
     */
    private List<SelectedAttempt> selectedAttempts;
    /**
     * currentFragment is the last fragment put into content_frame from a menu option;
     * firstFragment is the one checkForFirstFragment last recognised as the landing fragment.
     */
    public Fragment currentFragment, firstFragment;
    public Subject selectedSubject;
    public Exam exam;
    /**
     * Filled from the "selectedExamData" preferences, with the database's selected attempt as
     * fallback for name, id and exam name; examId is read separately in onCreate.
     */
    public String selectedExamName, selectedAttemptId, selectedAttemptName, examId, selectedExamCategoryName;
    /**
     * progressDialog covers sign out and loadingDialog covers the subjects request; both are
     * created in loadViews and cannot be cancelled by the user.
     */
    public ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    public NavigationDrawerAdapter navigationDrawerAdapter;
    /**
     * Static, so it is one value across every instance: loadViews sets it false and
     * setNavigationDrawer sets it true.
     */
    public static boolean isNavigationDrawerSetup;
    private FrameLayout subjectListlayout;
    private SubjectListFragment subjectListFragment;
    /**
     * All three maps are keyed by attempt name and give the attempt id, exam id and exam name. Two
     * attempts with the same name keep only the later one's values.
     */
    public Map<String, String> attemptExamIdMap, attemptIdMap, attemptExamNameMap;
    private GoogleApiClient mGoogleApiClient;
    public boolean isFirstFragment;
    /**
     * Reset by initializeVariables on each onCreate; redirected makes the drawer setup and first
     * navigation happen at most once per instance.
     */
    private boolean continueDataReceived, examReceived, redirected;
    public ArticlesFragment articlesFragment;
    /**
     * Static flag set true in onResume and false in onPause.
     */
    private static boolean isActive = false;
    public DownloadedClassroomFragment downloadFragment;
    private ContinueWatchingFragment continueWatchingFragment;
    /**
     * Continue-watching entries; getContinueData assigns a fresh empty list, and a non-empty list
     * makes the dashboard the landing screen.
     */
    private ArrayList<ContinueObject> continueObjects;
    public PricingPlansFragment pricingPlansFragment;
    public UserData userData;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database must be running before getUserData and getUserExamAndAttemptData read from
        // it.
        if (!DbHandler.isStarted()) {
            DbHandler.start(this);
        }

        userData = DbHandler.getDbHandler().getUserData();

        // Flags are cleared before the subjects request starts so a response cannot see stale
        // values.
        initializeVariables();

        getUserExamAndAttemptData();

        setContentView(R.layout.activity_base);

        // Must run before getSubjectsForExam, which calls loadingDialog.isShowing, and before any
        // redirect, which uses toolbar and drawerLayout.
        loadViews();

        // The drawer fragment is committed here so it exists when setNavigationDrawer calls setUp
        // on it.
        setDefaultNavigation();

        //get exams and subjects data
        examId = getSharedPreferences("selectedExamData", 0).getString("selectedExamId", "");
        // An empty stored exam id (the default above) makes getSubjectsForExam send no request, so
        // no redirect follows from it.
        getSubjectsForExam();


        // Sets continueDataReceived, which the subjects response checks before redirecting.
        getContinueData();

        // Removes the window background drawable, so only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);

        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);

        buildGoogleApiClient();
    }


    private void buildGoogleApiClient() {
        // The null check keeps repeated calls from building a second client.
        if (mGoogleApiClient == null) {
            // Sign-in asks for email, profile and an ID token for the server client id stored in
            // resources.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().requestProfile().requestIdToken(getString(R.string.server_client_id)).build();

            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

        }
    }

    /**
     * gets exam subject for a particular user belonging to an exam like bank PO, clerk
     */
    public void getSubjectsForExam() {
        // The loading dialog is shown before the request and is dismissed either in handleError or
        // in redirectToDashBoardOrStudy; with no exam id there is no request, so it is not shown.
        if (!examId.isEmpty() && !isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        if (!examId.isEmpty()) {
            // examId is a String, so MessageFormat inserts it as is, without number grouping.
            SimpleHttpAgent<Exam> simpleAgent = new SimpleHttpAgent<Exam>(this,
                    MessageFormat.format(UrlConstants.GET_ALL_SUBJECTS, examId), new ResponseListener<Exam>() {
                @Override
                public void response(Exam response) {
                    // Only a non-null response updates exam state or can trigger the redirect.
                    if (response != null) {
                        // The callback may run when the database is not started, so it is started
                        // again with the activity as context.
                        if (!DbHandler.isStarted()) {
                            DbHandler.start(BaseActivity.this);
                        }
                        exam = response;
                        // Stored so the pricing plans case can later read all attempts back from
                        // the database.
                        DbHandler.getDbHandler().saveAllExamAttempts(exam.getExamAttempts());
                        // The first subject becomes the default for the Study screen; an empty
                        // list leaves selectedSubject as it was, null on a fresh start.
                        if (response.getSubjects().size() > 0) {
                            selectedSubject = exam.getSubjects().get(0);
                        }

                        examReceived = true;
                        // Both the exam and the continue data are needed before choosing the
                        // landing fragment.
                        if (continueDataReceived) {
                            redirectToDashBoardOrStudy();
                        }
                    }
                }
            }, new ContextErrorListener() {
                @Override
                public void handleError(int errorCode, String error) {
                    // Dismissing a dialog of a finishing activity is avoided, and the null check
                    // covers the dialog not being created.
                    if (!BaseActivity.this.isFinishing() && (loadingDialog != null && loadingDialog.isShowing())) {
                        loadingDialog.dismiss();
                    }
                }
            }, Exam.class);

            simpleAgent.get();
        }
    }

    /**
     * Opens or closes the drawer on the left edge depending on its current state.
     */
    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }


    /**
     * initializes an empty list of continueObjects and marks the continue data as received
     */
    public void getContinueData() {
        SharedPreferences settings = getSharedPreferences("selectedExamData", 0);
        settings.getString("selectedExamId", "");

        // Each call replaces the list with a new empty one, so any earlier entries are dropped.
        continueObjects = new ArrayList<>();

        // Lets a later subjects response go on to redirectToDashBoardOrStudy.
        continueDataReceived = true;
    }

    private void redirectToDashBoardOrStudy() {
        // The loading dialog is dismissed on every call, even when the redirect itself was already
        // done.
        if (!isFinishing() && (loadingDialog != null && loadingDialog.isShowing())) {
            loadingDialog.dismiss();
        }
        if (!redirected) {
            redirected = true;
            setNavigationDrawer(exam);
            // The toolbar was made invisible in loadViews and is shown only once content is
            // chosen.
            toolbar.setVisibility(View.VISIBLE);
            // Example: with zero continue entries the Study branch runs and selected_item becomes
            // 2; with one or more, Dashboard runs and it becomes 1, the same indices
            // checkForFirstFragment uses.
            if (continueObjects != null && continueObjects.size() > 0) {
                onNavigationDrawerItemSelected(MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
                NavigationDrawerAdapter.selected_item = 1;
            } else {
                onNavigationDrawerItemSelected(MenuOptionsMap.getMenuString(MenuOptions.STUDY));
                NavigationDrawerAdapter.selected_item = 2;
            }
            // Redraws the drawer list so the highlighted row follows the new selected_item.
            navigationDrawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This method shows the fragment or starts the screen for the selected drawer item;
     * an item that is no menu option is taken as an exam attempt to switch to
     *
     * @param currentSelectedItem the selected drawer item, a menu option or an exam attempt name
     */

    @Override
    public void onNavigationDrawerItemSelected(final String currentSelectedItem) {

        // The selection is handled on the UI thread, where fragment state is read and fragment
        // transactions are committed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A name with no menu option mapping gives null and is handled as an exam attempt
                // name below.
                final MenuOptions menuOptions = MenuOptionsMap.getMenuOption(currentSelectedItem);

                if (menuOptions != null) {
                    // currentFragment is written on the UI thread.
                    currentFragment = selectedFragment(menuOptions);
                    // A null fragment means an activity or dialog was opened instead, so the
                    // content frame stays as it is.
                    if (currentFragment != null) {
                        // Runs before the commit so isFirstFragment and selected_item already
                        // match the fragment being shown.
                        checkForFirstFragment(currentFragment);
                        // replace leaves a single content fragment in content_frame; this
                        // transaction is not added to the back stack.
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, currentFragment).setTransition(FragmentTransaction.TRANSIT_NONE)
                                .commit();
                    } else {
                        Log.i(TAG, "in Else");
                    }
                } else {
                    // Switches the attempt on the server; the activity restarts only if the
                    // returned attempts are saved.
                    saveChangedAttempt(currentSelectedItem);
                }
            }
        });

    }

    /**
     * This method closes the navigation drawer if it is open
     */

    @Override
    public void onDrawerCloseRequest() {
        // Only an open left drawer is closed, using closeDrawers.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * returns Reference of current activity's toolbar
     *
     * @return ref of toolbar
     */

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * returns Reference of current activity's actionBar
     *
     * @return ref of actionBar
     */

    public ActionBar getActivityActionBar() {
        return actionBar;
    }


    /**
     * This method records whether the given fragment is the first fragment of the activity
     * the first fragment differs among users
     * 1. Without continue data the first fragment is Study fragment
     * 2. With continue data the first fragment is Dashboard
     *
     * @param fragment the current fragment of Activity
     */

    private void checkForFirstFragment(Fragment fragment) {
        // Example: with continueObjects empty and a StudyFragment given, the fragment becomes
        // firstFragment; with two entries a StudyFragment only clears isFirstFragment.
        // continueObjects must already be set, which getContinueData does in onCreate.
        if ((continueObjects.size() > 0 && fragment instanceof ContinueWatchingFragment) ||
                (continueObjects.size() == 0 && fragment instanceof StudyFragment)) {
            isFirstFragment = true;
            firstFragment = fragment;
        } else {
            isFirstFragment = false;
        }

        // Reads the currentFragment field rather than the parameter; the caller in this activity
        // passes the same object.
        if (currentFragment instanceof StudyFragment) {
            NavigationDrawerAdapter.selected_item = 2;
        } else if (currentFragment instanceof ContinueWatchingFragment) {
            NavigationDrawerAdapter.selected_item = 1;
        }

    }

    /**
     * This method redirects to Fragments corresponding to each drawerItem
     *
     * @param menuOptions the drawer Item like continueWatching , profile
     * @return the selected fragment, or null if another screen or a dialog is opened instead
     */

    private Fragment selectedFragment(MenuOptions menuOptions) {
        Fragment fragment = null;
        switch (menuOptions) {
            // The dashboard fragment receives the continue list and the received flag through its
            // arguments.
            case DASHBOARD: //first fragment of the main page
                SegmentIOUtils.sendClickEvent(this, "side_menu", "click-dashboard", null);
                continueWatchingFragment = new ContinueWatchingFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("continueData", continueObjects);
                bundle.putSerializable("continueDataReceived", continueDataReceived);
                continueWatchingFragment.setArguments(bundle);

                fragment = continueWatchingFragment;
                break;
            case STUDY:
                SegmentIOUtils.sendClickEvent(this, "side_menu", "click-study", null);
                StudyFragment studyFragment = new StudyFragment();
                fragment = studyFragment;

                Bundle exploreBundle = new Bundle();
                // selectedSubject and exam may still be null if the subjects response has not
                // arrived.
                exploreBundle.putSerializable("subject", selectedSubject);
                exploreBundle.putSerializable("exam", exam);
                studyFragment.setArguments(exploreBundle);
                break;
            case PRICING_PLANS:
                SegmentIOUtils.sendClickEvent(this, "side_menu", "click-pricing-plans", null);
                // With no selected attempt there is no attempt id to show plans for, so the
                // current screen stays.
                if (selectedAttemptId == null || selectedAttemptId.isEmpty()) {
                    break;
                }
                pricingPlansFragment = new PricingPlansFragment();
                Bundle bundle2 = new Bundle();
                // Reads the attempts stored by the subjects response; the list is copied into an
                // ArrayList for the bundle.
                ArrayList<ExamAttempt> attemptsArrayList = new ArrayList<>((DbHandler.getDbHandler()
                        .getAllExamAttempts()));
                bundle2.putString("examId", examId);
                // Long.valueOf parses the stored id, so "42" gives 42L and a non-numeric id throws
                // NumberFormatException.
                bundle2.putLong("attemptId", Long.valueOf(selectedAttemptId));
                bundle2.putString("examName", selectedExamName);
                bundle2.putString("selectedExamCategory", selectedExamCategoryName);
                bundle2.putSerializable("attemptList", attemptsArrayList);
                pricingPlansFragment.setArguments(bundle2);
                fragment = pricingPlansFragment;
                break;
            case FEEDBACK:
                SegmentIOUtils.sendClickEvent(this, "side_menu", "click-feedback", null);
                // This case and the other activity cases leave fragment null, so the current
                // content stays beneath the new screen.
                Intent feebackIntent = new Intent(this, FeedbackActivity.class);
                startActivity(feebackIntent);
                break;
            case ADD_EXAM:
                SegmentIOUtils.sendClickEvent(this, "side_menu", "click-add-exam", null);
                Intent intent = new Intent(this, ExamEnrollmentActivity.class);
                intent.putExtra("showCity", false);
                intent.putExtra("selectedAttemptId", selectedAttemptId);
                startActivity(intent);
                break;
            case EDIT_PROFILE:
                SegmentIOUtils.sendClickEvent(this, "side_menu", "click-edit-profile", null);
                Intent profileIntent = new Intent(this, ProfileActivity.class);
                profileIntent.putExtra("selectedAttempt", selectedAttemptName);
                startActivity(profileIntent);
                break;
            case DOWNLOADS:
                SegmentIOUtils.sendClickEvent(this, "side_menu", "click-downloads", null);

                downloadFragment = new DownloadedClassroomFragment();
                fragment = downloadFragment;
                break;
            case SETTINGS:
                // The category is read from the fragment still shown, as this case does not change
                // currentFragment.
                SegmentIOUtils.sendClickEvent(this, this.getCategoryFromCurrentFragment(), "click-settings", null);
                Intent settingsIntent = new Intent(this, SettingsActivityNew.class);
                startActivity(settingsIntent);
                break;
            // RESOURCES and MAH_DOUBTS open their activities without sending a click event.
            case RESOURCES:
                Intent chatIntent = new Intent(this, ArticleWebActivity.class);
                startActivity(chatIntent);
                break;
            case MAH_DOUBTS:
                Intent artticleIntent = new Intent(this, ConversationActivity.class);
                startActivity(artticleIntent);
                break;
            case SIGN_OUT:
                SegmentIOUtils.sendClickEvent(this, "side_menu", "click-sign-out", null);
                // Dialogs must be built and shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both buttons share dialogClickListener, which tells them apart by the
                        // button id.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                        builder.setMessage("Are you sure you want to sign out ?")
                                .setPositiveButton("SIGN OUT", dialogClickListener)
                                .setNegativeButton("CANCEL", dialogClickListener);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // getButton returns null until the dialog has been created, so the colours
                        // are set after show.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(BaseActivity.this, R.color.dark_green));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(BaseActivity.this, R.color.dark_green));
                    }
                });
                break;
        }
        // Options with no case, and the cases above that open activities or dialogs, return null.
        return fragment;
    }

    /**
     * This method switches the user's selected exam attempt on the server, stores the returned
     * attempts and restarts the activity
     *
     * @param currentSelectedItem the selected Item from side bar drawer
     */

    private void saveChangedAttempt(String currentSelectedItem) {
        Map<String, String> saveData = new HashMap<>();
        // The request body maps "examAttempt" to the id of the named attempt; a name absent from
        // attemptIdMap puts null.
        saveData.put("examAttempt", attemptIdMap.get(currentSelectedItem));

        // PUT to the switch-attempt URL; the response is parsed as a User carrying the updated
        // attempts.
        SimpleHttpAgent<User> saveAttemptAgent =
                new SimpleHttpAgent<User>(this, UrlConstants.SWITCH_USER_ATTEMPT, new ResponseListener<User>() {
                    @Override
                    public void response(User userObject) {

                        // The cached user row takes the exam id of the chosen attempt and is saved
                        // back.
                        if (userData != null) {
                            userData.setExamId(attemptExamIdMap.get(currentSelectedItem));
                            DbHandler.getDbHandler().saveUserData(userData);
                        }
                        boolean isSaved = false;
                        // The save result decides below whether the activity restarts or shows a
                        // toast.
                        isSaved = DbHandler.getDbHandler().saveSelectedAttempts(userObject.getSelectedAttempts());

                        SharedPreferences settings = getSharedPreferences("selectedExamData", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        settings.getString("selectedExamId", "");
                        // Only the first attempt marked selected is written to preferences; if
                        // none is marked, no values change before the commit.
                        for (SelectedAttempt attempt : userObject.getSelectedAttempts()) {
                            if (!attempt.getSelected()) {
                                continue;
                            }
                            editor.putString("selectedAttempt", attempt.getExamAttemptName());
                            editor.putString("selectedExam", attempt.getExamName());
                            editor.putString("selectedAttemptId", attempt.getExamAttemptId());
                            editor.putString("selectedExamId", attempt.getExamId());
                            editor.putString("selectedExamCategory", attempt.getExamCategoryName());

                            // Stores the exam id a second time under "old_selected_classroom_id".
                            editor.putString("old_selected_classroom_id", attempt.getExamId());
                            break;
                        }
                        // commit writes synchronously, so the restarted activity reads the new
                        // exam id and attempt in onCreate.
                        editor.commit();

                        // Quick bits are cleared on a background thread and this method does not
                        // wait for it.
                        clearQuickBits();
                        Intent ServiceIntent = new Intent(BaseActivity.this, RegistrationIntentService.class);
                        startService(ServiceIntent);

                        // Resets the drawer highlight to the dashboard row before the restart.
                        NavigationDrawerAdapter.selected_item = 1;

                        if (isSaved) {
                            // Relaunches this activity's own intent with CLEAR_TOP and finishes
                            // the current instance, so onCreate reloads all exam and attempt
                            // state.
                            Intent intent = getIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            // With the attempts not saved, the current screen stays and only the
                            // toast is shown.
                            Toast.makeText(BaseActivity.this, "Attempt Not Saved", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, User.class);

        saveAttemptAgent.put(saveData);
    }

    /**
     * Clears old Quick Bits from database
     */

    private void clearQuickBits() {
        ClearQuickBits task = new ClearQuickBits();
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // queuing on the serial default; this activity is passed as the Context.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }


    /**
     * This method initializes all views with appropriate values
     */

    private void loadViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Signing out...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading Classrooms...");
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Stays invisible until redirectToDashBoardOrStudy shows it.
        toolbar.setVisibility(View.INVISIBLE);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer cannot be opened by swiping until setNavigationDrawer unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Marks the static flag false until the drawer is set up again for this instance.
        isNavigationDrawerSetup = false;
        drawerLayout.closeDrawers();
        subjectListlayout = (FrameLayout) findViewById(R.id.subject_list_container);

    }

    /**
     * returns category name according to the current fragment used for analytics
     *
     * @return categoryName
     */

    public String getCategoryFromCurrentFragment() {
        // ProfessorListActivity, a subclass using this code, always reports "unit", as does a null
        // currentFragment.
        if (currentFragment == null || this instanceof ProfessorListActivity) {
            return "unit";
        } else if (currentFragment instanceof ContinueWatchingFragment) {
            // Example: the dashboard fragment gives "dashboard"; a StudyFragment matches none of
            // these checks and falls through to "dashboard" at the end.
            return "dashboard";
        } else if (currentFragment instanceof SubjectListFragment) {
            return "study";
        } else if (currentFragment instanceof DownloadedClassroomFragment) {
            return "download";
        } else if (currentFragment instanceof PricingPlansFragment) {
            return "pricing";
        }
        return "dashboard";
    }

    /**
     * This attach the drawer toggle on navigation click to a particular activity
     */

    public void attachMenuToggleOnNavigation() {
        // Replaces any earlier navigation click handler on the toolbar with the drawer toggle.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
    }

    /**
     * Gets exam and attempt data of a user
     */

    private void getUserExamAndAttemptData() {
        selectedAttempts = DbHandler.getDbHandler().getSelectedAttempts();
        attemptExamIdMap = new HashMap<>();
        attemptIdMap = new HashMap<>();
        attemptExamNameMap = new HashMap<>();

        // Preference values come first; the database fills name, id and exam name only when no
        // attempt name was stored.
        SharedPreferences settings = getSharedPreferences("selectedExamData", 0);
        selectedExamCategoryName = settings.getString("selectedExamCategory", "");
        selectedExamName = settings.getString("selectedExam", "");
        selectedAttemptId = settings.getString("selectedAttemptId", "");
        selectedAttemptName = settings.getString("selectedAttempt", "");
        for (SelectedAttempt selectedAttempt : selectedAttempts) {
            // Once the first selected attempt sets selectedAttemptName, this condition fails, so
            // the first selected attempt wins. Example: with no stored name and attempts A, B
            // (selected) and C (selected), B's values are used.
            if (selectedAttemptName.isEmpty() && selectedAttempt.getSelected()) {
                selectedExamName = selectedAttempt.getExamName();
                selectedAttemptId = selectedAttempt.getExamAttemptId();
                selectedAttemptName = selectedAttempt.getExamAttemptName();
            }
            // Every attempt, selected or not, is added to the three name-keyed maps.
            attemptIdMap.put(selectedAttempt.getExamAttemptName(), selectedAttempt.getExamAttemptId());
            attemptExamIdMap.put(selectedAttempt.getExamAttemptName(), selectedAttempt.getExamId());
            attemptExamNameMap.put(selectedAttempt.getExamAttemptName(), selectedAttempt.getExamName());
        }
    }

    /**
     * Maintains the visibility of the bar on scroll event
     *
     * @param on to maintain the scroll behavour
     */

    public void setToolbarScrollOnOff(boolean on) {
        // The cast needs the toolbar to sit inside an AppBarLayout.
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (on) {
            // SCROLL lets the toolbar scroll out with content and ENTER_ALWAYS brings it back on
            // any upward scroll.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        } else {
            // No flags pins the toolbar in place.
            params.setScrollFlags(0);
        }

    }


    /**
     * Loads the nabigation container at activity start
     */

    public void setDefaultNavigation() {
        // A new drawer fragment replaces whatever is in the navigation container; it is set up
        // later by setNavigationDrawer.
        mNavigationDrawerFragment = new NavigationDrawerFragment();
        fragmentManager.beginTransaction().replace(R.id.navigation_container, mNavigationDrawerFragment)
                .setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }

    /**
     * Shows subject list in side panel view
     */

    public void showSubjectList() {
        // The container is made visible before the fragment is added and is not hidden again by
        // hideSubjectList.
        subjectListlayout.setVisibility(View.VISIBLE);
        subjectListFragment = new SubjectListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("exam", exam);
        subjectListFragment.setArguments(bundle);
        // Added to the back stack as "subject_list" so hideSubjectList and the back key can pop
        // it.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.slide_in_left, R.anim.slide_in_right)
                .replace(R.id.subject_list_container, subjectListFragment)
                .addToBackStack("subject_list")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    /**
     * Hides subject list in side panel view
     */

    public void hideSubjectList() {
        // Pops the most recent back stack entry, which is the subject list when it was the last
        // one added.
        fragmentManager.popBackStack();
    }

    /**
     * selects the given subject and shows it in the study fragment
     */

    public void fetchSubjectDetails(Subject subject) {
        // The subject is set before Study is selected so the new StudyFragment's arguments carry
        // it.
        selectedSubject = subject;
        drawerLayout.closeDrawers();
        onNavigationDrawerItemSelected(MenuOptionsMap.getMenuString(MenuOptions.STUDY));
    }


    /**
     * to refresh side bar on selection from drop down
     *
     * @param selectedSubject the selected subject
     * @param position        position of selected subject in the list
     */

    public void refreshSideBarOnDropdownSelection(Subject selectedSubject, int position) {
        // Does nothing until showSubjectList has created the list fragment.
        if (subjectListFragment != null) {
            subjectListFragment.refreshList(selectedSubject, position);
        }
    }

    /**
     * passes the selected exam attempt on to the pricing plans fragment
     *
     * @param examAttempt contains data about the selected subscription plan
     */

    @Override
    public void onExamAttemptSelected(ExamAttempt examAttempt) {
        // Does nothing unless the pricing plans screen was opened at least once in this instance.
        if (pricingPlansFragment != null) {
            pricingPlansFragment.onExamAttemptSelected(examAttempt);
        }
    }

    /**
     * this method sets up the navigation drawer
     */

    public void setNavigationDrawer(Exam exam) {
        isNavigationDrawerSetup = true;
        this.exam = exam;

        // Unlocks the drawer that loadViews locked closed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.setDrawerShadow(R.drawable.navdrawer_shadow, GravityCompat.START);
        // userData must be non-null here because its first name is read for the drawer.
        mNavigationDrawerFragment.setUp(drawerLayout, toolbar, selectedAttempts, selectedAttemptName, userData.getFirstName(), exam);
        // The adapter is taken after setUp, which the redirect then uses to refresh the highlight.
        navigationDrawerAdapter = mNavigationDrawerFragment.getAdapter();

    }

    /**
     * sets up the values of boolean variable used for data checking
     */
    private void initializeVariables() {
        // Called from onCreate before the subjects request is sent.
        continueDataReceived = false;
        examReceived = false;
        redirected = false;
    }

    @Override
    protected void onResume() {
        // The static flag is set before the superclass resume runs.
        isActive = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    /**
     * This class clears old quick bits from the database
     */

    class ClearQuickBits extends AsyncTask<Context, Integer, Integer> {

        /**
         * Starts the database from the passed context if needed, then clears quick bits; any
         * exception is logged and the task returns null.
         */
        @Override
        protected Integer doInBackground(Context... params) {
            try {
                Context context = params[0];
                if (context != null && !DbHandler.isStarted()) {
                    DbHandler.start(context);
                }
                DbHandler.getDbHandler().clearQuickbits();
            } catch (Exception ex) {
                AppUtils.log(TAG, ex);
            }
            return null;
        }
    }

    /**
     * Handles the sign out confirmation dialog; the positive button logs the user out
     */

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        // Confirms sign out from the SIGN_OUT dialog; the negative button does nothing beyond
        // closing the dialog.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // While the progress dialog is already showing, a second positive click
                        // does not log out again.
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                            // The progress dialog is dismissed only after logOut returns.
                            UserSetupUtils.logOut(BaseActivity.this);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        // A failure during logout is reported to the user as a toast with the
                        // exception message.
                        Toast.makeText(BaseActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };
}

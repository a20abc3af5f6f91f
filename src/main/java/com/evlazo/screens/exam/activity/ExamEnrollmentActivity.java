/*
 * Lets a user choose an exam, then an attempt of that exam, and optionally a city, then posts the
 * choice to the server and opens the dashboard. onCreate requests every exam category, and once a
 * non-empty list arrives the exam field opens ExamSelectionDialog. onExamSelected finds the
 * matching Exam and makes the attempt field open ExamAttemptSelectionDialog.
 * onExamAttemptSelected, and onCitySelected (reached from the Places autocomplete screen through
 * onActivityResult), fill the shared saveData map. The confirm button checks the selections in
 * order before saveUserAttemptInformation posts saveData, and bus events about network failures
 * are handled only between onResume and onPause.
 */
package com.evlazo.screens.exam.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.database.tables.UserData;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.gcm.RegistrationIntentService;
import com.evlazo.interfeces.ExamAttemptSelectedListener;
import com.evlazo.interfeces.ExamSelectedListener;
import com.evlazo.models.exam.Exam;
import com.evlazo.models.exam.ExamCategory;
import com.evlazo.models.exam.ExamCategoryWrapper;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.models.user.User;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.exam.fragment.ExamAttemptSelectionDialog;
import com.evlazo.screens.exam.fragment.ExamSelectionDialog;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.Constants;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onExamSelected and onExamAttemptSelected are this activity's implementations of the two listener
 * interfaces, and they hold the selection state that the confirm button later checks.
 */
public class ExamEnrollmentActivity extends AppCompatActivity implements ExamSelectedListener, ExamAttemptSelectedListener {
    private RelativeLayout parentView;
    private Exam selectedExam;
    private String selectedAttemptName;
    private String selectedExamName;
    private String selectedExamId;
    private String selectedAttemptId;
    private String selectedExamCategoryName;
    private List<ExamCategory> examCategories;
    private TextView examText;
    private TextView attemptText;
    /**
     * onActivityResult matches this code to recognise the result of the autocomplete screen
     * started in handleCitySelectionClick.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private TextView confirmView;
    private LinearLayout topLayout;
    private ProgressBar progressBar;
    private String location;
    private boolean showCity;
    private ProgressDialog progressDialog;
    private TextView userName;
    /**
     * Request body for SAVE_USER_ATTEMPT, keyed "examAttempt" and "location"; one map is kept for
     * the activity's lifetime, so later selections overwrite earlier values.
     */
    private Map<String, String> saveData;
    private FrameLayout confirmFrameLayout;
    /**
     * Reset to false on every exam choice, so changing the exam forces the user to pick an attempt
     * again before confirming.
     */
    private boolean isAttemptSelected;
    private boolean isExamSelected;
    private TextView cityText;
    private ImageView cityImage;
    private ImageView attemptArrow;
    private ImageView examArrow;
    private ImageView locationArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_enrollment);
        loadViews();

        SegmentIOUtils.sendScreenEvent(this, "Viewed Exam Details Screen");

        // The handler must be started before getUserData below reads from it.
        if (!DbHandler.isStarted()) {
            DbHandler.start(this);
        }
        // Defaults to true when the extra is missing; false hides the city row, takes the location
        // from stored user data, skips saving the choice locally and sends back presses to the
        // dashboard.
        showCity = getIntent().getBooleanExtra("showCity", true);
        isAttemptSelected = false;
        isExamSelected = false;
        // The form stays hidden, with the progress bar showing, until the response handler reveals
        // it, which it does only for a non-empty category list.
        getAllExamData();
        final UserData userData = DbHandler.getDbHandler().getUserData();
        userName.setText("Hi " + userData.getFirstName() + "!");
        // Disabled until the exam field is first tapped, which enables it.
        attemptText.setEnabled(false);
        topLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        saveData = new HashMap<String, String>();
        if (!showCity) {
            cityText.setVisibility(View.GONE);
            cityImage.setVisibility(View.GONE);
            locationArrow.setVisibility(View.GONE);
        } else {
            cityText.setVisibility(View.VISIBLE);
            cityImage.setVisibility(View.VISIBLE);
            locationArrow.setVisibility(View.VISIBLE);
        }

        confirmView.setTypeface(Constants.FONT_FACTORY.getFont("fontBold"));
        // The checks run in order: exam chosen, attempt chosen, attempt not already stored
        // locally; only when all pass is the request posted.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isExamSelected) {
                    Snackbar snackbar = Snackbar.make(parentView, "Select Exam", Snackbar.LENGTH_LONG);
                    snackbar.show();
                } else if (!isAttemptSelected) {
                    Snackbar snackbar = Snackbar.make(parentView, "Select when you are taking the Exam", Snackbar.LENGTH_LONG);
                    snackbar.show();
                } else if (attemptExist()) {
                    Snackbar snackbar = Snackbar.make(parentView, "You have already added this particular Exam Attempt", Snackbar.LENGTH_LONG);
                    snackbar.show();
                } else if (isAttemptSelected) {
                    progressBar.setVisibility(View.VISIBLE);
                    saveUserAttemptInformation(userData);
                }
            }
        });
        handleCitySelectionClick();
    }

    /**
     * Opens a full-screen autocomplete limited to cities; the chosen place comes back through
     * onActivityResult, and either Play Services exception is shown as a toast instead.
     */
    private void handleCitySelectionClick() {
        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                            .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                            .build();
                    // These two corners form the rectangle used by setBoundsBias, which favours
                    // results inside it without excluding others.
                    LatLng southwest = new LatLng(8.64076, 68.90635);
                    LatLng northeast = new LatLng(34.89945, 95.2294);
                    LatLngBounds bounds = new LatLngBounds(southwest, northeast);
                    Intent intent =
                            new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                                    .setFilter(typeFilter)
                                    .setBoundsBias(bounds)
                                    .build(ExamEnrollmentActivity.this);
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException e) {
                    Toast.makeText(ExamEnrollmentActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (GooglePlayServicesNotAvailableException e) {
                    Toast.makeText(ExamEnrollmentActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * When the city row is hidden, the stored user location is put into saveData, replacing any
     * earlier value. On a response, with showCity true, the user record gets the exam id and the
     * server's location and the selection names go into the "selectedExamData" preferences. In
     * either mode the returned attempts are saved, the registration service is started and the
     * dashboard opens.
     */
    private void saveUserAttemptInformation(final UserData userData) {
        if (!showCity) {
            saveData.put("location", userData.getLocation());
        }
        SimpleHttpAgent<User> httpAgent = new SimpleHttpAgent<User>(this, UrlConstants.SAVE_USER_ATTEMPT, new ResponseListener<User>() {
            @Override
            public void response(User responseObject) {
                Properties properties = new Properties();
                properties.put("Exam ID", selectedExamId);
                if (showCity) {
                    if (userData != null) {
                        userData.setExamId(selectedExamId);
                        userData.setLocation(responseObject.getLocation());
                        DbHandler.getDbHandler().saveUserData(userData);
                    }
                    SharedPreferences.Editor editor = getSharedPreferences("selectedExamData", MODE_PRIVATE).edit();
                    editor.putString("selectedAttempt", selectedAttemptName);
                    editor.putString("selectedExam", selectedExamName);
                    editor.putString("selectedExamId", selectedExamId);
                    editor.putString("selectedAttemptId", selectedAttemptId);
                    editor.putString("selectedExamCategory", selectedExamCategoryName);
                    editor.commit();
                }
                // attemptExist reads these stored attempts, so confirming the same attempt again
                // is refused with a snackbar.
                DbHandler.getDbHandler().saveSelectedAttempts(responseObject.getSelectedAttempts());
                progressBar.setVisibility(View.GONE);
                Intent gcmIntent = new Intent(ExamEnrollmentActivity.this, RegistrationIntentService.class);
                ExamEnrollmentActivity.this.startService(gcmIntent);
                redirectToDashBoard();
            }
        }, User.class);
        httpAgent.post(saveData);
    }

    /**
     * finish() removes this screen so back from the dashboard does not return here;
     * overridePendingTransition follows it so the custom animation applies to this switch.
     */
    private void redirectToDashBoard() {
        Intent intent = new Intent(ExamEnrollmentActivity.this, GlobalActivity.class);
        intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    private void loadViews() {
        parentView = (RelativeLayout) findViewById(R.id.parent_view);
        examText = (TextView) findViewById(R.id.exam_text);
        attemptText = (TextView) findViewById(R.id.attempt_text);
        cityText = (TextView) findViewById(R.id.city_text);
        confirmView = (TextView) findViewById(R.id.confirm_enrollment);
        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        userName = (TextView) findViewById(R.id.user_name);
        cityImage = (ImageView) findViewById(R.id.line3);
        confirmFrameLayout = (FrameLayout) findViewById(R.id.confirm_frame_layout);
        attemptArrow = (ImageView) findViewById(R.id.attempt_arrow);
        examArrow = (ImageView) findViewById(R.id.exam_arrow);
        locationArrow = (ImageView) findViewById(R.id.location_arrow);
        // Cannot be cancelled by the user, so onExamSelected must dismiss it on every path.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading Exam Attempts...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * An empty category array changes nothing, leaving the form hidden with the progress bar
     * showing. Each tap on the exam field first greys out the attempt field and the confirm
     * background, then shows the dialog and enables the attempt field.
     */
    private void getAllExamData() {
        SimpleHttpAgent<ExamCategory[]> httpAgent = new SimpleHttpAgent<ExamCategory[]>(this, UrlConstants.GET_ALL_EXAMS, new ResponseListener<ExamCategory[]>() {
            @Override
            public void response(final ExamCategory[] examCategories) {
                if (examCategories.length > 0) {
                    setData(Arrays.asList(examCategories));
                    examText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmFrameLayout.setBackgroundColor(ContextCompat.getColor(ExamEnrollmentActivity.this, R.color.color_disabled_attempt));
                            attemptText.setTextColor(ContextCompat.getColor(ExamEnrollmentActivity.this, R.color.color_disabled_attempt));
                            attemptArrow.setColorFilter(ContextCompat.getColor(ExamEnrollmentActivity.this, R.color.color_disabled_attempt), PorterDuff.Mode.MULTIPLY);
                            ExamCategoryWrapper wrapper = new ExamCategoryWrapper(Arrays.asList(examCategories));
                            ExamSelectionDialog.checkAndShow(ExamEnrollmentActivity.this.getSupportFragmentManager(), wrapper);
                            attemptText.setEnabled(true);
                        }
                    });
                    topLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, ExamCategory[].class);
        httpAgent.get();
    }

    /**
     * With the city row shown, back simply closes this screen; otherwise it goes to the dashboard.
     */
    @Override
    public void onBackPressed() {
        if (showCity)
            finish();
        else
            redirectToDashBoard();
    }

    private void setData(List<ExamCategory> categories) {
        this.examCategories = categories;
    }

    @Override
    public void onExamSelected(String examCategoryName, final String examName, final String selectedExamId) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        attemptText.setText("When are you taking the exam?");
        attemptText.setTextColor(ContextCompat.getColor(ExamEnrollmentActivity.this, R.color.color_enabled_attempt));
        attemptArrow.setColorFilter(ContextCompat.getColor(ExamEnrollmentActivity.this, R.color.color_enabled_attempt), PorterDuff.Mode.MULTIPLY);
        isAttemptSelected = false;
        isExamSelected = true;
        this.selectedExamCategoryName = examCategoryName;
        this.selectedExamName = examName;
        examText.setText(examName);
        this.selectedExamId = selectedExamId;
        examText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        examArrow.setColorFilter(ContextCompat.getColor(this, R.color.color_enabled_attempt), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);
        all:
        for (ExamCategory examCategory : examCategories) {
            if (examCategory.getDisplayName().equals(examCategoryName)) {
                for (Exam exam : examCategory.getExams()) {
                    if (exam.getDisplayName().equals(examName)) {
                        // The progress dialog cannot be cancelled by the user, so it is dismissed
                        // here and again after the search if nothing matched.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        selectedExam = exam;
                        break all;
                    }
                }
                // only the first category with a matching name is searched
                break;
            }
        }
        // Also reached after a match, where the dialog is already dismissed, so the isShowing
        // check avoids a second dismiss.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressBar.setVisibility(View.GONE);
        // Replaced on each exam choice; it reads selectedExam when tapped, and a null exam makes
        // the tap do nothing.
        attemptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedExam != null) {
                    ExamAttemptSelectionDialog.checkAndShow(ExamEnrollmentActivity.this.getSupportFragmentManager(), selectedExam);
                }
            }
        });
    }

    /**
     * The attempt id goes into saveData for the request, while id and name are kept for the
     * preferences written after a successful save; the confirm background turns deep orange to
     * show it can be pressed.
     */
    @Override
    public void onExamAttemptSelected(String name, final String id) {
        this.selectedAttemptId = id;
        this.selectedAttemptName = name;
        attemptText.setText(name);
        attemptText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        confirmFrameLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.deep_orange));
        saveData.put("examAttempt", id);
        isAttemptSelected = true;
    }

    /**
     * Puts the city name into saveData, where saveUserAttemptInformation replaces it with the
     * stored location when showCity is false.
     */
    public void onCitySelected(String name) {
        cityText.setText(name);
        cityText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        location = name;
        saveData.put("location", name);
    }

    /**
     * Only the autocomplete request code is handled; a cancelled result is ignored, and an error
     * result only has its status message logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                onCitySelected(place.getAddress().toString());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i("TAG", status.getStatusMessage());
            }
        }
    }

    /**
     * Compares each locally stored attempt id with selectedAttemptId; an empty stored list gives
     * false.
     */
    private boolean attemptExist() {
        List<SelectedAttempt> selectedAttempts = DbHandler.getDbHandler().getSelectedAttempts();
        for (SelectedAttempt attempt : selectedAttempts) {
            if (attempt.getExamAttemptId().equals(selectedAttemptId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posted on the bus when a refresh is needed; shows the no-network dialog through its
     * checkAndShow.
     */
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    /**
     * Uses the platform fragment manager, unlike the refresh handler, which uses the support one.
     */
    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        ApiFatiFragment.checkAndShow(this.getFragmentManager());
    }

    /**
     * Unregistering here, paired with registering in onResume, means bus events posted while the
     * activity is paused are not handled by it.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainApplication.BUS.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.BUS.register(this);
    }
}

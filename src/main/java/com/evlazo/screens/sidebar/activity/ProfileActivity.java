/*
 * Shows the signed-in user's stored profile and lets the user edit the name, pick a city and
 * switch exam attempt, then sends the changes to the server. onCreate makes sure the database is
 * running, binds the views, fills them from the stored UserData and wires the click listeners. The
 * save menu item calls updateProfile, which sends a profile PUT and, when onExamAttemptSelected
 * has recorded a new attempt, a second PUT for the attempt switch. Both requests run side by side
 * and share userData and the progress dialog, and isExamAttemptChanged decides which reply shows
 * the success toast and returns to the dashboard. Bus events reach this screen only between
 * onResume and onPause.
 */
package com.evlazo.screens.sidebar.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.database.tables.UserData;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoNetDialogFragment;
import com.evlazo.gcm.RegistrationIntentService;
import com.evlazo.interfeces.ExamAttemptSelectedListener;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.models.user.User;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ErrorModel;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.sidebar.fragment.ChangeAttemptDialog;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.TypeFaceSpan;
import com.evlazo.utils.UrlConstants;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * User profile is shown here an option to change attempt and location is given here
 */
public class ProfileActivity extends AppCompatActivity implements ExamAttemptSelectedListener {
    /**
     * Holds first and last name as one string; saveUserProfile splits it again at the last space.
     */
    private EditText nameEditText;
    private TextView changeLocation;
    private EditText email;
    private EditText mobileNumber;
    private EditText location;
    private EditText attempt;
    private TextView changeAttemptView;
    private UserData userData;
    /**
     * Set only by onExamAttemptSelected and sent as the "examAttempt" value by saveChangedAttempt.
     */
    private String examAttemptId;
    private CircleImageView profileImage;
    /**
     * Reset to false in initializeAndSetData and set to true by onExamAttemptSelected; it decides
     * whether saveChangedAttempt runs and which success reply navigates away.
     */
    private boolean isExamAttemptChanged;
    /**
     * Shared by both save requests; every callback checks isShowing before dismissing, so
     * whichever reply arrives first closes it.
     */
    private ProgressDialog progressDialog;
    private android.support.v7.widget.Toolbar toolbar;
    /**
     * Matched in onActivityResult to pick out the place picker's result.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Anchor view for the Snackbars shown on 400 error replies.
     */
    private LinearLayout parentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The database is started before anything reads it, since getSelectedAttempts and
        // getUserData below go through DbHandler.getDbHandler().
        if (!DbHandler.isStarted()) {
            DbHandler.start(this);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Must run before setFonts and the toolbar listener, because both use fields that
        // loadViews assigns.
        loadViews();
        setFonts();
        // The navigation arrow goes through onBackPressed, so it opens the dashboard the same way
        // as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        DeviceUtils.changeStatusBarColor(this, R.color.status_bar_color);
        String selectedAttempt = getIntent().getStringExtra("selectedAttempt");
        List<SelectedAttempt> selectedAttemptList = DbHandler.getDbHandler().getSelectedAttempts();
        // Switching is offered only when more than one attempt is stored; with zero or one stored
        // the button is hidden.
        if (selectedAttemptList.size() > 1) {
            changeAttemptView.setVisibility(View.VISIBLE);
        } else {
            changeAttemptView.setVisibility(View.GONE);
        }
        initializeAndSetData(selectedAttempt);
        setLocationClickListener();
        // The list is read once here, so the dialog always gets this snapshot, not a fresh
        // database read.
        setChangeExamListener(selectedAttemptList);
        // Keeps the keyboard from popping up over the form when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Subscribe
    public void onNoNetEvent(NoNetEvent noNetEvent) {
        // The dialog cannot be cancelled by the user, so it is closed here before the no-network
        // dialog is shown.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        NoNetDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    /**
     * Every field except the name is disabled; the location only changes through the place picker
     * and the attempt through the change dialog.
     */
    private void initializeAndSetData(String selectedAttempt) {
        email.setEnabled(false);
        attempt.setEnabled(false);
        location.setEnabled(false);
        mobileNumber.setEnabled(false);
        userData = DbHandler.getDbHandler().getUserData();
        // Starts the image download before the text fields are filled; the bitmap is set later by
        // its own callback.
        getUserImageBitmap();
        // With first name "Sam" and a null last name the field shows "Sam"; with last name "Lee"
        // it shows "Sam Lee".
        if (userData.getLastName() != null) {
            nameEditText.setText(userData.getFirstName() + " " + userData.getLastName());
        } else {
            nameEditText.setText(userData.getFirstName());
        }
        email.setText(userData.getEmailAddresses());
        mobileNumber.setText(userData.getPhone());
        location.setText(userData.getLocation());
        attempt.setText(selectedAttempt);
        // The label reads "Add" for an empty stored location and "Change" otherwise; getLocation
        // must not return null here.
        if (userData.getLocation().isEmpty()) {
            changeLocation.setText("Add");
        } else {
            changeLocation.setText("Change");
        }
        // A freshly loaded screen starts with no pending attempt change, so saving sends only the
        // profile request.
        isExamAttemptChanged = false;
    }

    private void setChangeExamListener(final List<SelectedAttempt> selectedAttemptList) {

        changeAttemptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Copied into an ArrayList because putSerializable needs a Serializable value; the
                // dialog reports the user's choice back through onExamAttemptSelected.
                ArrayList<SelectedAttempt> selectedAttempts = new ArrayList<>(selectedAttemptList);
                bundle.putSerializable("attemptList", selectedAttempts);
                ChangeAttemptDialog.checkAndShow(getSupportFragmentManager(), bundle);
            }
        });
    }

    private void setLocationClickListener() {
        changeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Limits suggestions to cities.
                    AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder().setTypeFilter
                            (AutocompleteFilter.TYPE_FILTER_CITIES).build();

                    //bounds for the whole country (India)
                    LatLng southWest = new LatLng(8.64076, 68.90635);
                    LatLng northEast = new LatLng(34.89945, 95.2294);

                    // These bounds only bias the ranking of suggestions through setBoundsBias;
                    // places outside them can still be chosen.
                    LatLngBounds latLngBounds = new LatLngBounds(southWest, northEast);

                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .setFilter(autocompleteFilter)
                            .setBoundsBias(latLngBounds)
                            .build(ProfileActivity.this);
                    // The chosen place comes back in onActivityResult under
                    // PLACE_AUTOCOMPLETE_REQUEST_CODE.
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException e) {
                    // When Play services can't open the picker, its message is shown as a toast
                    // and nothing else changes.
                    Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (GooglePlayServicesNotAvailableException e) {
                    Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void updateProfile() {
        // Only checks that the text is non-empty, so a name of only spaces passes here and trims
        // to an empty first name in saveUserProfile.
        if (isFirstNameValid(nameEditText.getText().toString())) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // Both requests are sent without waiting for each other, so the order of their replies
            // is not fixed.
            saveUserProfile();
            if (isExamAttemptChanged) {
                saveChangedAttempt();
            }
        } else {
            // Nothing is sent; the error shows on the name field.
            nameEditText.setError("Enter First Name");
        }
    }

    private void saveUserProfile() {
        Map<String, String> map = new HashMap<String, String>();
        String fullName = nameEditText.getText().toString().trim();
        // Splits at the last space: "Mary Ann Smith" gives first "Mary Ann" and last "Smith",
        // while "Cher" gives first "Cher" and an empty last name.
        int spaceIndex = fullName.lastIndexOf(" ");
        String firstName;
        String lastName;
        if (spaceIndex == -1) {
            firstName = fullName;
            lastName = "";
        } else {
            firstName = fullName.substring(0, spaceIndex);
            lastName = fullName.substring(spaceIndex + 1, fullName.length());
        }
        map.put("firstName", firstName);
        // An empty last name is left out of the request instead of being sent as "".
        if (!lastName.isEmpty()) {
            map.put("lastName", lastName);
        }
        // The location key is sent only when the field has text.
        if (!location.getText().toString().isEmpty()) {
            map.put("location", location.getText().toString());
        }
        // String.valueOf keeps MessageFormat from formatting the id as a number, which would add
        // grouping, e.g. 1234 as "1,234" in the URL.
        SimpleHttpAgent<User> httpAgent = new SimpleHttpAgent<User>(this, MessageFormat.format(UrlConstants.UPDATE_PROFILE,
                String.valueOf(userData.getId())), new ResponseListener<User>() {
            @Override
            public void response(User responseObject) {
                // The server's reply, not the form, becomes the stored profile, phone number
                // included.
                userData.setFirstName(responseObject.getFirstName());
                userData.setLastName(responseObject.getLastName());
                userData.setLocation(responseObject.getLocation());
                userData.setPhone(responseObject.getPhoneNumber());
                DbHandler.getDbHandler().saveUserData(userData);
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                // When an attempt switch is also pending, this reply only saves; the toast and
                // navigation are left to saveChangedAttempt's reply.
                if (!isExamAttemptChanged) {
                    Toast.makeText(ProfileActivity.this, "Profile Updated Successfully", Toast.LENGTH_LONG).show();
                    redirectToDashBoard();
                }

            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
              // If the error body doesn't parse, only the dialog is dismissed and nothing is
              // shown.
              final ErrorModel errorModel =  JsonHandler.parseNormal(error, ErrorModel.class);
                if (errorModel!=null) {
                    // Posted with runOnUiThread so the Snackbar is built on the main thread,
                    // whatever thread runs this callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only status 400 shows anything; the break after the first key means
                            // at most one Snackbar, holding that key's first message.
                            if (errorModel.getStatus() == 400) {
                                Set<String> keyset = errorModel.getErrors().keySet();
                                for (String key : keyset) {
                                    // With errors {"firstName": ["required"]}, the Snackbar reads
                                    // "required".
                                    String messages = errorModel.getErrors().get(key).get(0).toString();
                                    if (messages != null) {
                                        final Snackbar snackbar = Snackbar.make(parentView, messages, Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    } else {
                                        final Snackbar snackbar = Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG)
                                                .setAction("RETRY", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                    }
                                                });
                                        snackbar.show();
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        }, User.class);
        httpAgent.put(map);
    }

    private void saveChangedAttempt() {
        Map<String, String> map = new HashMap<>();
        // Holds the id reported by the change dialog through onExamAttemptSelected.
        map.put("examAttempt", examAttemptId);
        SimpleHttpAgent<User> httpAgent = new SimpleHttpAgent<User>(this, UrlConstants.SWITCH_USER_ATTEMPT, new ResponseListener<User>() {
            @Override
            public void response(User responseObject) {
                SelectedAttempt selectedAttempt = null;
                // Takes the first attempt flagged as selected; if none is flagged, nothing is
                // saved, the dialog stays up and the screen stays open.
                for (SelectedAttempt attempt : responseObject.getSelectedAttempts()) {
                    if (attempt.getSelected()) {
                        selectedAttempt = attempt;
                        break;
                    }
                }

                if (selectedAttempt != null) {
                    if (userData != null) {
                        // The location is left to the profile's own reply: this request runs
                        // beside it, and its copy may be taken before the new location is saved.
                        userData.setExamId(selectedAttempt.getExamId());
                        DbHandler.getDbHandler().saveUserData(userData);
                    }
                    // The reply's full attempt list replaces the stored one.
                    DbHandler.getDbHandler().saveSelectedAttempts(responseObject.getSelectedAttempts());
                    // Mirrors the new selection into the "selectedExamData" preferences; commit
                    // writes synchronously, before the dashboard opens.
                    SharedPreferences.Editor editor = getSharedPreferences("selectedExamData",
                            MODE_PRIVATE).edit();
                    editor.putString("selectedAttempt", selectedAttempt.getExamAttemptName());
                    editor.putString("selectedExam", selectedAttempt.getExamName());
                    editor.putString("selectedExamId", selectedAttempt.getExamId());
                    editor.putString("selectedAttemptId", selectedAttempt.getExamAttemptId());
                    editor.commit();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Runs on a background thread and may still be running when this screen
                    // finishes.
                    clearQuickBits();
                    // Starts RegistrationIntentService again once the attempt has switched.
                    Intent refreshIntent = new Intent(ProfileActivity.this, RegistrationIntentService.class);
                    startService(refreshIntent);
                    Toast.makeText(ProfileActivity.this, "Profile Updated Successfully", Toast.LENGTH_LONG).show();
                    redirectToDashBoard();

                }

            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final ErrorModel errorModel =  JsonHandler.parseNormal(error, ErrorModel.class);
                if (errorModel!=null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errorModel.getStatus() == 400) {
                                Set<String> keyset = errorModel.getErrors().keySet();
                                for (String key : keyset) {
                                    String messages = errorModel.getErrors().get(key).get(0).toString();
                                    if (messages != null) {
                                        final Snackbar snackbar = Snackbar.make(parentView, messages, Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    } else {
                                        final Snackbar snackbar = Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG)
                                                .setAction("RETRY", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                    }
                                                });
                                        snackbar.show();
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        }, User.class);
        httpAgent.put(map);
    }

    private void clearQuickBits() {
        ClearQuickBits clearQuickBits = new ClearQuickBits();
        // Runs on the shared thread pool and passes this activity as the Context.
        clearQuickBits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    private void getUserImageBitmap() {
        // The image URL comes from the stored userData; a failure is only logged, and the image
        // view keeps whatever it showed.
        SimpleHttpAgent<Bitmap> httpAgent = new SimpleHttpAgent<Bitmap>(this, userData.getImageUrl(),
                new com.evlazo.network.ImageResponseListener() {
            @Override
            public void onResponse(Bitmap image) {
                profileImage.setImageBitmap(image);
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                Log.e("TAG", error);
            }
        });
        httpAgent.getImage();
    }

    private void loadViews() {
        profileImage = (CircleImageView) findViewById(R.id.prof_icon);
        nameEditText = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.user_email_or_phone);
        mobileNumber = (EditText) findViewById(R.id.email_or_mobile_number);
        location = (EditText) findViewById(R.id.user_location);
        attempt = (EditText) findViewById(R.id.user_attempt);
        changeAttemptView = (TextView) findViewById(R.id.change_attempt);
        changeLocation = (TextView) findViewById(R.id.change_location);
        parentView = (LinearLayout) findViewById(R.id.parent_view);
        // Not cancellable by back press or outside touch, so only the request callbacks and
        // onNoNetEvent close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Updating Profile...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow whose clicks go to the listener set in onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    public void redirectToDashBoard() {
        Intent globalIntent = new Intent(this, GlobalActivity.class);
        globalIntent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
        // CLEAR_TOP reuses a GlobalActivity already in the task and closes the activities above
        // it; finish then removes this screen in every case.
        globalIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(globalIntent);
        finish();
    }

    private void setFonts() {
        nameEditText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        email.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        mobileNumber.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        location.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        attempt.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, intent);
                // The chosen place's address replaces the field text; it is sent only when the
                // user saves.
                location.setText(place.getAddress());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, intent);
                // A picker error is only logged; the location field keeps its current text.
                Log.i("TAG", status.getStatusMessage());

            } else if (resultCode == RESULT_CANCELED) {
                // On cancel the field goes back to the stored location, dropping any place picked
                // earlier but not saved.
                location.setText(userData.getLocation());
            }
        }
    }

    @Override
    public void onExamAttemptSelected(String attemptName, String examAttemptId) {
        // Only records the choice; nothing goes to the server until the user saves.
        this.examAttemptId = examAttemptId;
        attempt.setText(attemptName);
        isExamAttemptChanged = true;
    }

    @Override
    public void onBackPressed() {
        Intent globalIntent = new Intent(this, GlobalActivity.class);
        globalIntent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
        globalIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(globalIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so no bus events reach a paused
        // screen.
        MainApplication.BUS.unregister(this);
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume, so events posted from then on are delivered.
        MainApplication.BUS.register(this);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SpannableString s = new SpannableString("Profile");
        // Applies the regular font to the whole title, from 0 to its length.
        s.setSpan(new TypeFaceSpan(Constants.FONT_FACTORY.getFont("fontRegular")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The parameter has the same name as the field but receives plain text; TextUtils.isEmpty is
     * true for null or zero length.
     */
    private boolean isFirstNameValid(CharSequence nameEditText) {
        return !TextUtils.isEmpty(nameEditText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_profile:
                // The keyboard is hidden first so it doesn't cover the progress dialog or
                // Snackbars; with no focused view there is nothing to hide.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);

                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
                updateProfile();
                break;


        }
        // Returns the superclass result even after the save item has been handled.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Clears quick bits off the main thread; the Context is passed as a parameter to
     * doInBackground.
     */
    class ClearQuickBits extends AsyncTask<Context, Integer, Integer> {
        @Override
        protected Integer doInBackground(Context... contexts) {
            Context context = contexts[0];
            // Starts the database from the passed Context if it isn't running, so clearQuickbits
            // has a handler to use.
            if (context != null && !DbHandler.isStarted()) {
                DbHandler.start(context);
            }
            DbHandler.getDbHandler().clearQuickbits();
            // The result is never used, so the task returns null.
            return null;
        }
    }
}

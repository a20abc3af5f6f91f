/*
 * Runs the sign-in screen: it checks the typed email or phone and password locally, posts them as
 * JSON to the login endpoint, and on a returned user stores tokens, the user row and selected exam
 * attempts, then sends the user to the next screen based on phone verification and enrollment. The
 * three validity flags are shared state: each listener recomputes them from the fields just before
 * calling validateAndSend, which only reads them. Event-bus handlers receive events only between
 * onResume, which registers the activity, and onPause, which unregisters it. A failed request is
 * routed to one of the dialog fragments by error code and network state.
 */
package com.evlazo.screens.prelogin.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.database.tables.UserData;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoInternetConnectionLoginDialogFragment;
import com.evlazo.gcm.RegistrationIntentService;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.models.user.ImageSize;
import com.evlazo.models.user.User;
import com.evlazo.models.user.UserImage;
import com.evlazo.models.user.UserUtmEnum;
import com.evlazo.network.BaseHttpAgent;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.screens.classroom.service.ClassroomSubscriptionService;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.prelogin.fragment.InvalidLoginDialogFragment;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Constants;
import com.evlazo.utils.Device;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;
import com.evlazo.utils.UserParamterUtils;
import com.evlazo.utils.UserSetupUtils;

import java.util.HashMap;
import java.util.Map;

public class SignInActivity extends AppCompatActivity {
    private RelativeLayout parentView;
    private EditText emailOrPhoneEditText;
    private EditText passwordEditText;
    private TextView signInText;
    private TextView showHidePasswordText;
    private TextView forgotPasswordText;
    private GoogleApiClient client;
    private ProgressDialog progressDialog;
    /**
     * Starts false, so the first tap on the toggle switches the field to plain text and the label
     * to "Hide".
     */
    private boolean showPassword = false;
    /**
     * Written by the listeners just before validateAndSend reads them; validateAndSend never
     * recomputes them itself.
     */
    private boolean validEmail = false;
    private boolean validPassword = false;
    private boolean validPhone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_email_signin);

        // Only READ_PHONE_STATE is checked, so storage is requested only while phone-state
        // permission is missing. The request is asynchronous and onCreate continues without
        // waiting for the answer.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
        }


        // Sent on every onCreate, so a recreated activity reports the screen view again.
        SegmentIOUtils.sendScreenEvent(SignInActivity.this, "signup-page", "Viewed Signin Screen", new Properties());
        loadViews();
        setShowHidePassword();
    }

    private void loadViews() {
        parentView = (RelativeLayout) findViewById(R.id.parent_view);
        emailOrPhoneEditText = (EditText) findViewById(R.id.user_email_or_phone);
        passwordEditText = (EditText) findViewById(R.id.user_password);
        signInText = (TextView) findViewById(R.id.signin);
        showHidePasswordText = (TextView) findViewById(R.id.show_hide_password);
        forgotPasswordText = (TextView) findViewById(R.id.forgot_password_text);

        // For setting custom fonts
        emailOrPhoneEditText.setTypeface(Constants.FONT_FACTORY
                .getFont("fontRegular"));
        passwordEditText.setTypeface(Constants.FONT_FACTORY
                .getFont("fontRegular"));
        forgotPasswordText.setTypeface(Constants.FONT_FACTORY
                .getFont("fontBold"));

        // Not cancellable by back or outside touch while the request is pending; the success path
        // dismisses it before the database writes and the error handler dismisses it on failure.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying Credentials...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // for showing errors on the email/phone field
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                validEmail = UserParamterUtils.isEmailValid(emailOrPhoneEditText.getText().toString());
                validPhone = UserParamterUtils.isPhoneValid(emailOrPhoneEditText.getText().toString());
                if ((!validEmail) && (!validPhone)) {
                    emailOrPhoneEditText.setError("Enter valid Email or Phone Number");
                }
                return false;
            }
        });

        // All three flags are refreshed on any editor action, but only IME_ACTION_DONE submits.
        // Returning false keeps the keyboard's default handling.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validPassword = UserParamterUtils.isPasswordValid(passwordEditText.getText().toString());
                validEmail = UserParamterUtils.isEmailValid(emailOrPhoneEditText.getText().toString());
                validPhone = UserParamterUtils.isPhoneValid(emailOrPhoneEditText.getText().toString());
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSend();
                }
                return false;
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        signInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sent before validation, so taps with invalid input are counted too.
                SegmentIOUtils.sendClickEvent(SignInActivity.this, "signup-page", "click-signin", new Properties());
                validPassword = UserParamterUtils.isPasswordValid(passwordEditText.getText().toString());
                validEmail = UserParamterUtils.isEmailValid(emailOrPhoneEditText.getText().toString());
                validPhone = UserParamterUtils.isPhoneValid(emailOrPhoneEditText.getText().toString());
                validateAndSend();
            }
        });


    }

    private void validateAndSend() {
        // Either format passing is enough for the first field, but the password must pass as well.
        // Example: a valid email with a failing password takes the else branch and marks only the
        // password field.
        if (((validEmail || validPhone) && validPassword)) {
            // Avoids calling show on a dialog already visible from an earlier tap.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            DeviceUtils.hideSoftKeyboard(this);
            postLoginUserData();
        } else {
            if (!validPassword) {
                passwordEditText.setError("Enter valid password");
            }
            if (!validEmail && !validPhone) {
                emailOrPhoneEditText.setError("Enter valid Email Id");
            }
        }
    }

    /**
     * The raw text of the first field is sent under "username" whether it is an email or a phone
     * number.
     */
    private void postLoginUserData() {
        String url = UrlConstants.POST_LOGIN;
        Map<String, String> mapUser = new HashMap<>();
        mapUser.put("username", emailOrPhoneEditText.getText().toString());
        mapUser.put("password", passwordEditText.getText().toString());

        // The listener pair handles the two outcomes: a parsed User on success, an error code and
        // message on failure. The final two arguments pass the target class and a flag to the
        // agent.
        BaseHttpAgent<User> httpAgent = new BaseHttpAgent<>(this, new HashMap<String, String>(), url, new ResponseListener<User>() {
            @Override
            public void response(User user) {

                if (user != null) {
                    // Tokens go to preferences before any database work, so they are kept even if
                    // the later saves fail.
                    storeAuthData(user);
                    // Started with the application context so the database handler does not hold
                    // this activity.
                    if(!DbHandler.isStarted()){
                        DbHandler.start(getApplicationContext());
                    }
                    DbHandler dbhandler = DbHandler.getDbHandler();
                    // The access token object is read here and in storeAuthData, so a user without
                    // it cannot complete this path.
                    UserData userData = new UserData(
                            user.getId(),
                            user.getFirstName(),
                            user.getLastName(),
                            user.getPhoneNumber(),
                            user.getEmail(),
                            user.getOauth2AccessToken().getAccess_token(),
                            user.getOauth2AccessToken().getRefresh_token(),
                            user.getOauth2AccessToken().getExpires_in(),
                            user.isPhoneNumberVerified());
                    userData.setLocation(user.getLocation());

                    // The first attempt marked selected wins: its exam id goes on the user row and
                    // its names and ids go to the "selectedExamData" preferences, written
                    // synchronously by commit. If none is selected, nothing is written and the
                    // exam id stays unset.
                    for (SelectedAttempt selectedAttempt : user.getSelectedAttempts()) {
                        if (selectedAttempt.getSelected()) {
                            userData.setExamId(selectedAttempt.getExamId());
                            SharedPreferences.Editor editor = getSharedPreferences("selectedExamData", 0).edit();
                            editor.putString("selectedAttempt", selectedAttempt.getExamAttemptName());
                            editor.putString("selectedExam", selectedAttempt.getExamName());
                            editor.putString("selectedExamId", selectedAttempt.getExamId());
                            editor.putString("selectedExamCategory", selectedAttempt.getExamCategoryName());
                            editor.putString("selectedAttemptId", selectedAttempt.getExamAttemptId());
                            editor.commit();
                            break;
                        }
                    }
                    // Started before the saves, so registration runs whether or not the saves
                    // succeed.
                    Intent gcmIntent = new Intent(SignInActivity.this, RegistrationIntentService.class);
                    startService(gcmIntent);

                    // Takes the first image whose type string equals the small size; if none
                    // matches, the image URL stays unset.
                    if (user.getImages().size() > 0) {
                        for (UserImage userImage : user.getImages()) {
                            if (userImage.getType().equals(ImageSize.SMALL.getSize())) {
                                userData.setImageUrl(userImage.getUrl());
                                break;

                            }
                        }
                    }
                    // Dismissed before saving, so the dialog is gone before either the next screen
                    // opens or the error snackbar appears.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Both saves run as separate statements, so the attempts are saved even when
                    // the user row fails; navigation needs both to return true.
                    boolean userDataSaved = dbhandler.saveUserData(userData);
                    boolean isAttemptSaved = dbhandler.saveSelectedAttempts(user.getSelectedAttempts());
                    if (userDataSaved && isAttemptSaved) {
                        String displayName;
                        // A space and the last name are added only when it is non-null: first "A",
                        // last "B" gives "A B"; first "A", last null gives "A".
                        if (userData.getLastName() != null) {
                            displayName = userData.getFirstName() + " " + userData.getLastName();
                        } else {
                            displayName = userData.getFirstName();
                        }
                        UserSetupUtils.setUpAppLogic(displayName, userData.getEmailAddresses(), SignInActivity.this);
                        Intent serviceIntent = new Intent(getApplicationContext(), ClassroomSubscriptionService.class);
                        startService(serviceIntent);
                        AppUtils.setupUser(userData.getFirstName(), userData.getEmailAddresses());
                        UserSetupUtils.storeCampaignData(SignInActivity.this, UserUtmEnum.LOGIN);
                        // The overload with the phone number is tried first; if it throws
                        // NullPointerException, the call is repeated without the phone.
                        try {
                            SegmentIOUtils.setUpUser(SignInActivity.this, displayName, userData.getEmailAddresses(), String.valueOf(userData.getId()), userData.getPhone());
                        } catch (NullPointerException e) {
                            SegmentIOUtils.setUpUser(SignInActivity.this, displayName, userData.getEmailAddresses(), String.valueOf(userData.getId()));
                        }
                        DeviceUtils.sendRegistrationIdToBackend(SignInActivity.this);

                        // Routing: verified with attempts opens the dashboard; verified without
                        // attempts opens exam enrollment; unverified with a phone number opens
                        // verification with id, number and examSelected; unverified without one
                        // opens phone entry with examSelected.
                        Intent intent;
                        if (user.isPhoneNumberVerified()) {
                            if (user.getSelectedAttempts().size() > 0) {
                                intent = new Intent(SignInActivity.this, GlobalActivity.class);
                                intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
                            } else {
                                intent = new Intent(SignInActivity.this, ExamEnrollmentActivity.class);
                            }
                        } else {
                            boolean examSelected = user.getSelectedAttempts().size() > 0;
                            if (user.getPhoneNumber() != null) {
                                intent = new Intent(SignInActivity.this, MobileVerificationActivity.class);
                                intent.putExtra("user_id", String.valueOf(user.getId()));
                                intent.putExtra("phoneNumber", user.getPhoneNumber());
                                intent.putExtra("examSelected", examSelected);
                            } else {
                                intent = new Intent(SignInActivity.this, PhoneActivity.class);
                                intent.putExtra("examSelected", examSelected);
                            }

                        }
                        // Clearing the task removes this screen from the back stack, so back from
                        // the next screen does not return to sign-in.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                    } else {
                        Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();
                    }
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                // Null-checked because this handler can run on its own failure path, separate from
                // the success code.
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                signInText.setEnabled(true);
                // A 500 code shows nothing from this handler. Any other code shows the
                // invalid-login dialog when a connection is active; otherwise the refresh handler
                // is called directly to show the no-internet dialog, the same one a bus event
                // would show.
                if (errorCode != 500) {
                    if(Device.isActiveNetConnectionAvailable(SignInActivity.this)) {
                        InvalidLoginDialogFragment.checkAndShow(getSupportFragmentManager());
                    } else {
                        onRefreshNeededEvent(new RefreshNeededEvent());
                    }
                }
            }
        }, User.class, true);
        // The map is sent as a JSON body; the request starts here and the listeners run later.
        httpAgent.post(JsonHandler.stringifyNormal(mapUser));

    }

    /**
     * Mode 0 is private to the app. commit writes synchronously and its boolean result is not
     * checked.
     */
    private void storeAuthData(User user) {
        SharedPreferences settings = getSharedPreferences("accessToken", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("refreshToken", user.getOauth2AccessToken().getRefresh_token());
        editor.putString("accessToken", user.getOauth2AccessToken().getAccess_token());
        editor.commit();
    }

    /**
     * Each tap flips between masked and plain text, and the label names the next action.
     */
    private void setShowHidePassword() {
        showHidePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showPassword) {
                    showPassword = false;
                    showHidePasswordText.setText("Show");
                    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    showPassword = true;
                    showHidePasswordText.setText("Hide");
                    passwordEditText.setTransformationMethod(new HideReturnsTransformationMethod());
                }
                // Puts the cursor back at the end, where changing the transformation method would
                // otherwise not leave it.
                passwordEditText.setSelection(passwordEditText.length());
            }
        });
    }

    /**
     * Also called directly from the login error handler when no connection is active.
     */
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent o) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onNoNetEvent(NoNetEvent o) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        // Uses the framework fragment manager, unlike the two handlers above, which use the
        // support manager.
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with register in onResume; the Otto bus throws on a second register or on
        // unregistering an object it does not hold, so the two calls must stay matched.
        MainApplication.BUS.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.BUS.register(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation is applied after super so it replaces the default transition for the
        // closing activity.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

/*
 * Runs the sign-up screen: it collects name, email, mobile number and password, checks them
 * through UserParamterUtils, and posts them as JSON to the sign-up endpoint through BaseHttpAgent.
 * A successful response stores the OAuth tokens in shared preferences and the user row through
 * DbHandler, sets up analytics and services, then replaces the task with either exam enrollment or
 * mobile verification. A failure re-enables the button and shows a Snackbar built from the parsed
 * error body. The static active flag is switched on in onResume and off in onPause. It decides
 * whether a result is handled at once or parked in the pending fields and replayed by onResume.
 * Bus events are received only between onResume and onPause.
 */
package com.evlazo.screens.prelogin.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoInternetConnectionLoginDialogFragment;
import com.evlazo.models.user.ImageSize;
import com.evlazo.models.user.User;
import com.evlazo.models.user.UserImage;
import com.evlazo.models.user.UserUtmEnum;
import com.evlazo.network.BaseHttpAgent;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ErrorModel;
import com.evlazo.network.ResponseListener;
import com.evlazo.screens.classroom.service.ClassroomSubscriptionService;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Implements the javax.xml.transform ErrorListener interface with three empty callbacks. Network
 * failures reach this screen through the ContextErrorListener passed in postAllUserData.
 */
public class SignUpActivity extends AppCompatActivity implements ErrorListener {

    /**
     * Static, so it is shared by every instance of this screen. It is true only between onResume
     * and onPause. A sign-up response or error that arrives while it is false is held until
     * onResume.
     */
    static boolean active = false;

    private TextView termsConditionTextView;
    private TextView signUpText;
    private TextView showHidePasswordText;

    /**
     * These flags are recomputed only by the touch, editor-action and click listeners set in
     * loadViews. validateAndSendData reads them as they were last set, so each caller refreshes
     * the flags it depends on before calling it.
     */
    private boolean validEmail = false;
    private boolean validPhoneNumber = false;
    private boolean validName = false;
    private boolean validPassword = false;
    /**
     * True while the password is shown as plain text; flipped by the show/hide toggle.
     */
    private boolean showPassword = false;

    private ProgressDialog progressDialog;

    private EditText nameEditText;
    private EditText emailEditText;
    private EditText mobileEditText;
    private EditText passwordEditText;

    private RelativeLayout parentView;

    /**
     * Sign-up result that arrived while the screen was not active. The listener fields also act as
     * the pending markers: onResume replays a result only when its listener is non-null.
     */
    private User pendingSignUpUser;
    private ResponseListener<User> pendingSignUpListener;
    /**
     * Code and body of a parked error, replayed together with pendingSignUpErrorListener.
     */
    private int pendingSignUpErrorCode;
    private String pendingSignUpError;
    private ContextErrorListener pendingSignUpErrorListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_signup);
        //send segment event
        SegmentIOUtils.sendScreenEvent(this, "signup-page", "Viewed Signup Screen", new Properties());
        // setShowHidePassword must run after loadViews, because it uses showHidePasswordText and
        // passwordEditText, which are looked up there.
        loadViews();
        setShowHidePassword();
    }

    private void loadViews() {

        parentView = (RelativeLayout) findViewById(R.id.parent_view);
        nameEditText = (EditText) findViewById(R.id.name);
        emailEditText = (EditText) findViewById(R.id.user_email_or_phone);
        mobileEditText = (EditText) findViewById(R.id.email_or_mobile_number);
        signUpText = (TextView) findViewById(R.id.sign_up_text);
        showHidePasswordText = (TextView) findViewById(R.id.show_hide_password);
        passwordEditText = (EditText) findViewById(R.id.user_password);
        passwordEditText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());


        // One non-cancelable dialog is reused for every attempt. Only the response and error
        // handlers dismiss it, so it stays up while a request is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying Credentials...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        nameEditText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        emailEditText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        mobileEditText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));

        termsConditionTextView = (TextView) findViewById(R.id.terms_condition_text);
        String termsAndCondition = "By signing up I agree to the terms & conditions";
        Spannable termsAndConditionSpannable = new SpannableString(termsAndCondition);
        ClickableSpan termsAndConditionClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                //segment event for terms and condition
                SegmentIOUtils.sendClickEvent(SignUpActivity.this, "signup-page", "clicked-terms-and-conditions", new Properties());

                // With no connection the terms page is not opened. The no-internet dialog is shown
                // instead by calling the bus handler directly.
                if (Device.isActiveNetConnectionAvailable(SignUpActivity.this)) {
                    Intent intent = new Intent(getBaseContext(), TermsAndConditionActivity.class);
                    startActivity(intent);
                } else {
                    onRefreshNeededEvent(new RefreshNeededEvent());
                }


            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the colour from the ForegroundColorSpan but drops the default link
                // underline.
                ds.setUnderlineText(false);

            }
        };
        termsAndConditionSpannable.setSpan(termsAndConditionClickable, 29, termsAndConditionSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.dark_green));
        termsAndConditionSpannable.setSpan(foregroundColorSpan, 29, termsAndConditionSpannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        termsConditionTextView.setText(termsAndConditionSpannable, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        termsConditionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Each touch listener checks the field before the one touched: touching email checks the
        // name, touching password checks the email, and touching mobile checks the password.
        // Returning false lets the touch still focus the field and place the cursor.
        emailEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validName = UserParamterUtils.isFirstNameValid(nameEditText.getText().toString());
                if (!validName) nameEditText.setError("Enter First Name");
                return false;
            }
        });

        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validEmail = UserParamterUtils.isEmailValid(emailEditText.getText().toString());
                if (!validEmail) emailEditText.setError("Enter valid Email Id");
                return false;
            }
        });

        mobileEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validPassword = UserParamterUtils.isPasswordValid(passwordEditText.getText().toString());
                if (!validPassword)
                    passwordEditText.setError("Password can not be empty");
                return false;
            }
        });

        // Any editor action refreshes all four flags, but only the Done action submits. Returning
        // false leaves the editor's default handling of the action in place.
        mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                validName = UserParamterUtils.isFirstNameValid(nameEditText.getText().toString());
                validPassword = UserParamterUtils.isPasswordValid(passwordEditText.getText().toString());
                validPhoneNumber = UserParamterUtils.isPhoneValid(mobileEditText.getText().toString());
                validEmail = UserParamterUtils.isEmailValid(emailEditText.getText().toString());

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSendData();
                }
                return false;
            }
        });

        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SegmentIOUtils.sendScreenEvent(SignUpActivity.this, "signup-page", "Viewed Signin Screen", new Properties());

                // All four flags are recomputed here from the current text, so a tap on the button
                // never relies on values left by the touch listeners.
                validName = UserParamterUtils.isFirstNameValid(nameEditText.getText().toString());
                validPassword = UserParamterUtils.isPasswordValid(passwordEditText.getText().toString());
                validPhoneNumber = UserParamterUtils.isPhoneValid(mobileEditText.getText().toString());
                validEmail = UserParamterUtils.isEmailValid(emailEditText.getText().toString());
                validateAndSendData();
            }
        });

    }

    private void validateAndSendData() {
        // Submits only when all four flags hold. The button is disabled first so repeated taps
        // can't post twice. It is enabled again only by a failed save or by the error handler,
        // since a successful sign-up leaves the screen.
        if (validEmail && validPhoneNumber && validName && validPassword) {
            signUpText.setEnabled(false);
            DeviceUtils.hideSoftKeyboard(SignUpActivity.this);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            postAllUserData();
        } else {
            // Name, phone and email errors are set here. A password error comes only from the
            // mobile field's touch listener.
            if (!validName) nameEditText.setError("Enter Name");
            if (!validPhoneNumber) mobileEditText.setError("Enter valid 10 digit Mobile Number");
            if (!validEmail) emailEditText.setError("Enter valid Email Id");
        }
    }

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
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text.
                passwordEditText.setSelection(passwordEditText.length());

            }
        });

    }

    private void postAllUserData() {


        Map<String, String> mapUser = getUserPostData();


        // The response listener and the error listener are both anonymous. Each one stores itself
        // in the pending fields when the screen is inactive, so onResume can call it again later.
        BaseHttpAgent<User> httpAgent = new BaseHttpAgent<User>(this, new HashMap<String, String>(), UrlConstants.POST_ALL_USER_DATA, new ResponseListener<User>() {
            @Override
            public void response(User user) {

                // When inactive, the result is parked in the else branch. This same method then
                // runs again from onResume, where active is true.
                if (active) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (user != null) {

                        // Tokens go in the private "accessToken" preferences file. commit writes
                        // synchronously, so the tokens are stored before the database and
                        // navigation steps run.
                        SharedPreferences settings = getSharedPreferences("accessToken", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("refreshToken", user.getOauth2AccessToken().getRefresh_token());
                        editor.putString("accessToken", user.getOauth2AccessToken().getAccess_token());
                        editor.commit();

                        // DbHandler is started here if needed, because getDbHandler is called on
                        // the next step.
                        if (!DbHandler.isStarted()) {
                            DbHandler.start(getApplicationContext());
                        }

                        DbHandler dbHandler = DbHandler.getDbHandler();
                        UserData userData = new UserData(user.getId(), user.getFirstName(), user.getLastName(), user.getPhoneNumber(), user.getEmail(), user.getOauth2AccessToken().getAccess_token(), user.getOauth2AccessToken().getRefresh_token(), user.getOauth2AccessToken().getExpires_in(), user.isPhoneNumberVerified());

                        // The image URL comes from the first image whose type equals
                        // ImageSize.SMALL's size. If no image matches, the URL stays unset.
                        if (user.getImages().size() > 0) {
                            for (UserImage userImage : user.getImages()) {
                                if (userImage.getType().equals(ImageSize.SMALL.getSize())) {
                                    userData.setImageUrl(userImage.getUrl());
                                    break;
                                }
                            }
                        }

                        boolean userDataSaved = dbHandler.saveUserData(userData);

                        // If the save fails, there is no navigation: a message is shown and the
                        // sign-up button is enabled again.
                        if (userDataSaved) {
                            // The last name can be null, because getUserPostData leaves it out for
                            // a one-word name. For example, "Ana" gives the username "Ana", and
                            // "Ana Lopez" gives "Ana Lopez".
                            String username;
                            if (userData.getLastName() != null) {
                                username = userData.getFirstName() + " " + userData.getLastName();
                            } else {
                                username = userData.getFirstName();
                            }
                            UserSetupUtils.setUpAppLogic(username, userData.getEmailAddresses(), SignUpActivity.this);

                            //Start the classroom subscription service for the new user
                            Intent serviceIntent = new Intent(getApplicationContext(), ClassroomSubscriptionService.class);
                            startService(serviceIntent);
                            DeviceUtils.sendRegistrationIdToBackend(SignUpActivity.this);

                            AppUtils.setupUser(userData.getFirstName(), userData.getEmailAddresses());
                            SegmentIOUtils.setUpUser(SignUpActivity.this, username, user.getEmail(), String.valueOf(user.getId()), user.getPhoneNumber());

                            /*
                             * Storing user campaign data.
                             * */
                            UserSetupUtils.storeCampaignData(SignUpActivity.this, UserUtmEnum.SIGN_UP);

                            Intent intent;
                            // A verified phone goes straight to exam enrollment. Otherwise mobile
                            // verification receives the user id as a string, the phone number, and
                            // examSelected, which is true when the user has at least one selected
                            // attempt.
                            if (user.isPhoneNumberVerified()) {
                                intent = new Intent(SignUpActivity.this, ExamEnrollmentActivity.class);
                            } else {
                                intent = new Intent(SignUpActivity.this, MobileVerificationActivity.class);
                                intent.putExtra("user_id", String.valueOf(user.getId()));
                                intent.putExtra("phoneNumber", user.getPhoneNumber());
                                intent.putExtra("examSelected", user.getSelectedAttempts().size() > 0);

                            }
                            // NEW_TASK together with CLEAR_TASK removes this screen and the rest
                            // of the back stack, so Back from the next screen can't return to
                            // sign-up.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else {
                            signUpText.setEnabled(true);
                            Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Parks the user together with this listener itself. onResume clears both
                    // before calling response again.
                    pendingSignUpUser = user;
                    pendingSignUpListener = this;
                }

            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(final int errorCode, final String error) {

                if (active) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Re-enabled before parsing, so the user can retry even if no message ends up
                    // being shown.
                    signUpText.setEnabled(true);

                    // JSON parsing runs on a one-off background thread, and each Snackbar is
                    // posted back with runOnUiThread because views may be touched only on the UI
                    // thread. Calling shutdown right after execute lets the queued task finish and
                    // then ends the thread.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {

                            // 409: user already exists
                            if (errorCode == 409) {

                                // A Snackbar with the detail text appears only when the parsed
                                // body also reports status 409. A body that fails to parse shows
                                // nothing.
                                final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (errorModel != null && errorModel.getStatus() == 409) {
                                            Snackbar snackbar = Snackbar.make(parentView, errorModel.getDetail().toString(), Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                        }
                                    }
                                });

                            } else {

                                final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 400: show the first field error
                                        if (errorModel != null && errorModel.getStatus() == 400) {
                                            // Only one message is shown: the loop breaks after the
                                            // first key and uses that key's first error. For codes
                                            // other than 409, a body whose status isn't 400 shows
                                            // no message.
                                            Set<String> keys = errorModel.getErrors().keySet();
                                            for (String key : keys) {
                                                String errorString = errorModel.getErrors().get(key).get(0).toString();
                                                if (errorString != null) {
                                                    Snackbar snackbar = Snackbar.make(parentView, errorString, Snackbar.LENGTH_LONG);
                                                    snackbar.show();
                                                } else {
                                                    Snackbar snackbar = Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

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
                    });
                    executorService.shutdown();
                } else {
                    // Stores the code and body together with this listener. onResume clears only
                    // the listener, which is what marks an error as pending.
                    pendingSignUpErrorCode = errorCode;
                    pendingSignUpError = error;
                    pendingSignUpErrorListener = this;
                }
            }
        }, User.class, true);
        // The map is serialized to a JSON string by JsonHandler and sent as the POST body.
        httpAgent.post(JsonHandler.stringifyNormal(mapUser));


    }

    private Map<String, String> getUserPostData() {
        // The trimmed full name is split at its last space. "Ana Maria Lopez" gives first "Ana
        // Maria" and last "Lopez". "Ana" gives first "Ana" and an empty last name, which is then
        // left out of the map. Email is trimmed too; phone and password are sent exactly as typed.
        String fullName = nameEditText.getText().toString().trim();
        String firstName, lastName;
        int lastSpace = fullName.lastIndexOf(" ");
        if (lastSpace == -1) {
            firstName = fullName;
            lastName = "";
        } else {
            firstName = fullName.substring(0, lastSpace);
            lastName = fullName.substring(lastSpace + 1, fullName.length());
        }

        Map<String, String> mapUser = new HashMap<>();
        mapUser.put("firstName", firstName);
        if (!lastName.isEmpty()) {
            mapUser.put("lastName", lastName);
        }
        mapUser.put("email", emailEditText.getText().toString().trim());
        mapUser.put("phoneNumber", mobileEditText.getText().toString());
        mapUser.put("password", passwordEditText.getText().toString());
        return mapUser;
    }

    /**
     * This and the next two callbacks have empty bodies: the reported exception is neither handled
     * nor rethrown.
     */
    @Override
    public void warning(TransformerException e) throws TransformerException {

    }

    @Override
    public void error(TransformerException e) throws TransformerException {

    }

    @Override
    public void fatalError(TransformerException e) throws TransformerException {

    }

    /**
     * Otto delivers these events only while this screen is registered, between onResume and
     * onPause. The terms link also calls this method directly.
     */
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onNoNetEvent(NoNetEvent event) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        // Uses the platform fragment manager, where the two handlers above use the support one.
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.BUS.unregister(this);
        // Once this is false, any network result that arrives is parked until the next onResume.
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen registers with the bus and sets active before replaying, so a replayed result
        // takes the active branch instead of being parked again.
        MainApplication.BUS.register(this);
        active = true;
        // A parked response is replayed before a parked error. Each pending listener is cleared
        // before its call, so a replay runs once.
        if (pendingSignUpListener != null) {
            ResponseListener<User> listener = pendingSignUpListener;
            User user = pendingSignUpUser;
            pendingSignUpListener = null;
            pendingSignUpUser = null;
            listener.response(user);
        }
        if (pendingSignUpErrorListener != null) {
            ContextErrorListener errorListener = pendingSignUpErrorListener;
            pendingSignUpErrorListener = null;
            errorListener.handleError(pendingSignUpErrorCode, pendingSignUpError);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the finishing screen uses the back slide animation.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


}

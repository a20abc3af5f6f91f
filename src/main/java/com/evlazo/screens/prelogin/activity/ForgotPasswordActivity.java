/*
 * Runs the screen where a user asks for a password reset by entering a phone number or an email
 * address. Pressing Done on the keyboard or tapping Continue validates the text and posts it as
 * JSON to the forgot-password endpoint. A response carrying a phone number leads to
 * ResetPasswordActivity once its snackbar is dismissed; any other response message sends the user
 * to MainActivity on a fresh task. Error callbacks parse the error body into snackbars. The
 * activity is on the application bus only between onResume and onPause, so network and API events
 * open dialogs only while it is in the foreground.
 */
package com.evlazo.screens.prelogin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoInternetConnectionLoginDialogFragment;
import com.evlazo.models.prelogin.ForgotPassword;
import com.evlazo.network.BaseHttpAgent;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ErrorModel;
import com.evlazo.network.ResponseListener;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;
import com.evlazo.utils.UserParamterUtils;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView continueText;
    private TextView forgotPasswordText;
    private EditText emailOrMobileText;
    /**
     * Both flags are recomputed from the current field text on every validation attempt, so they
     * never carry over from an earlier entry.
     */
    private boolean validPhoneNumber = false;
    private boolean validEmail = false;
    private boolean isPhone = true;
    private String userPhoneOrEmail, userEmail;
    /**
     * Anchor view for every snackbar shown by the response and error callbacks.
     */
    private RelativeLayout parentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Runs on every onCreate, so a recreated activity logs the view event again.
        SegmentIOUtils.sendClickEvent(this, "signup-page","Viewed Forgot Password Screen", new Properties());

        loadViews();
    }

    private void loadViews() {
        parentView = (RelativeLayout) findViewById(R.id.parent_view);
        forgotPasswordText = (TextView) findViewById(R.id.forgot_password_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        continueText = (TextView) findViewById(R.id.continue_text);
        emailOrMobileText = (EditText) findViewById(R.id.email_or_mobile_number);

        emailOrMobileText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));

        emailOrMobileText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action submits. Returning false lets the system still apply its
                // default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    validateAndSendData();
                return false;
            }
        });

        continueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logged before validation, so taps with invalid input are counted too.
                SegmentIOUtils.sendClickEvent(ForgotPasswordActivity.this, "signup-page","click-continue-password", new Properties());

                DeviceUtils.hideSoftKeyboard(ForgotPasswordActivity.this);
                validateAndSendData();
            }
        });
    }

    /**
     * The phone check takes priority: input that passes it is sent under phoneNumber even if it
     * would also pass the email check. The request body carries exactly one key, so it looks like
     * {"phoneNumber": "..."} or {"email": "..."}.
     */
    private void validateAndSendData() {
        userPhoneOrEmail = emailOrMobileText.getText().toString();
        validPhoneNumber = UserParamterUtils.isPhoneValid(userPhoneOrEmail);
        validEmail = UserParamterUtils.isEmailValid(userPhoneOrEmail);

        Map<String, String> mapUser = new HashMap<>();
        if (validPhoneNumber) {

            progressBar.setVisibility(View.VISIBLE);
            DeviceUtils.hideSoftKeyboard(ForgotPasswordActivity.this);
            mapUser.put("phoneNumber", userPhoneOrEmail);
            postForgotPassword(mapUser);
        } else if (validEmail) {

            progressBar.setVisibility(View.VISIBLE);
            DeviceUtils.hideSoftKeyboard(ForgotPasswordActivity.this);
            userPhoneOrEmail = emailOrMobileText.getText().toString();
            mapUser.put("email", userPhoneOrEmail);
            postForgotPassword(mapUser);
        } else {
            // No request is sent and the progress bar is not shown. The message appears as the
            // field's error indicator.
            emailOrMobileText.setError("Enter valid Email or Phone Number");
        }
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        // Events arrive only while the activity is registered on the bus, between onResume and
        // onPause.
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onNoNetEvent(NoNetEvent event) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        // Uses the framework fragment manager, whereas the two connectivity handlers use the
        // support manager.
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here balances the register call in onResume, so each resume and pause pair
        // leaves the bus with at most one registration.
        MainApplication.BUS.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.BUS.register(this);
    }

    /**
     * Headers are an empty map. The response JSON is parsed into ForgotPassword, which is handed
     * to the response listener.
     */
    private void postForgotPassword(Map map) {

        BaseHttpAgent<ForgotPassword> baseHttpAgent = new BaseHttpAgent<ForgotPassword>(this, new HashMap<String, String>(),
                UrlConstants.POST_FORGOT_PASSWORD, new ResponseListener<ForgotPassword>() {
            @Override
            public void response(final ForgotPassword data) {

                if (data != null) {

                    // The path depends on whether the server returns a phone number, not on
                    // whether the user typed a phone number or an email.
                    if (!TextUtils.isEmpty(data.getPhoneNumber())) {

                        progressBar.setVisibility(View.INVISIBLE);
                        Snackbar snackbar = Snackbar.make(parentView, data.getMessage().toString(), Snackbar.LENGTH_LONG);
                        snackbar.show();

                        // Navigation waits for onDismissed, so the user reads the message until it
                        // times out or is swiped away before the reset screen opens.
                        snackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {

                                Intent intent = new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class);
                                // The reset screen receives the phone number taken from the
                                // response, not the raw text the user typed.
                                intent.putExtra("user_phone_number", data.getPhoneNumber());
                                startActivity(intent);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                            }
                        });

                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        Snackbar snackbar = Snackbar.make(parentView, data.getMessage().toString(), Snackbar.LENGTH_LONG);
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        // Raises the snackbar's line limit so that longer server messages stay
                        // readable.
                        textView.setMaxLines(4);
                        snackbar.show();

                        snackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                Intent intent = new Intent(ForgotPasswordActivity.this, MainActivity.class);
                                // CLEAR_TASK together with NEW_TASK empties the back stack, so
                                // Back from MainActivity cannot return to this screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        });
                    }

                }
            }
        }, new ContextErrorListener() {

            @Override
            public void handleError(int errorCode, String errorMessage) {

                // Hidden for every error code before any parsing, so the spinner stops even when
                // the body cannot be parsed.
                progressBar.setVisibility(View.INVISIBLE);

                // A 404 shows the detail text from the parsed error body, allowing up to five
                // lines.
                if (errorCode == 404) {

                    final ErrorModel errorModel = JsonHandler.parseNormal(errorMessage, ErrorModel.class);
                    if (errorModel != null) {
                        // The snackbar is built inside runOnUiThread, so the view work happens on
                        // the main thread.
                        ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Snackbar snackbar = Snackbar.make(parentView, errorModel.getDetail(), Snackbar.LENGTH_LONG);
                                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
                                snackbar.show();
                            }
                        });
                    }
                } else {

                    // For any code other than 404, only a parsed body whose own status is 400
                    // produces a message. Other statuses just leave the spinner hidden.
                    final ErrorModel errorModel = JsonHandler.parseNormal(errorMessage, ErrorModel.class);
                    if (errorModel != null) {
                        ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (errorModel.getStatus() == 400) {
                                    // only the first field's first error is shown
                                    for (String field : errorModel.getErrors().keySet()) {
                                        // Which field counts as first depends on the iteration
                                        // order of the map returned by getErrors().
                                        String error = errorModel.getErrors().get(field).get(0).toString();
                                        if (!TextUtils.isEmpty(error)) {

                                            Snackbar snackbar = Snackbar.make(parentView, error, Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                        } else {
                                            // Shown when the first error string is empty, as a
                                            // generic message with a RETRY action.
                                            Snackbar snackbar = Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG)
                                                    .setAction("RETRY", new View.OnClickListener() {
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
            }
        }, ForgotPassword.class, true);

        // The map is serialised to JSON here, so the keys chosen in validateAndSendData become the
        // request's field names.
        baseHttpAgent.post(JsonHandler.stringifyNormal(map));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide animations, mirroring the enter and exit pair used when moving
        // forward to the reset screen.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

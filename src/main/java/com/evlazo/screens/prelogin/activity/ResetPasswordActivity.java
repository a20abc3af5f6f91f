/*
 * Runs the second step of a password reset: the user enters an OTP and a new password for the
 * phone number passed in the launching intent. onCreate stores that number and shows a prompt with
 * only its last three digits. loadViews wires the buttons. Reset, or the keyboard's Done action,
 * checks that the OTP is non-empty and that the password is 6 to 12 characters long, then posts
 * password, phone number and OTP. After a success it goes to SignInActivity. Resend OTP posts only
 * the stored phone number. Event-bus handlers are active only between onResume and onPause.
 */
package com.evlazo.screens.prelogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.evlazo.screens.prelogin.fragment.ContactSupportDialogFragment;
import com.evlazo.utils.Constants;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ResetPasswordActivity extends AppCompatActivity {

    private EditText passwordEditText;
    private EditText otpEditText;
    private TextView showHidePasswordText;
    private TextView resetText;
    private TextView resendOtpText;
    private TextView contactSupportText;
    private TextView forgotPasswordText;
    /**
     * Both values are copied from the input fields at send time by postResetPassword; they hold
     * the last values submitted.
     */
    private String otp;
    private String resetPassword;
    /**
     * Starts false, so the password field starts masked; each tap on the Show/Hide label flips it.
     */
    private boolean showPassword = false;
    /**
     * Recomputed from the current field text on every submit attempt, so an old result is never
     * reused.
     */
    private boolean validPassword = false;
    private ProgressBar progressBar;
    private RelativeLayout parentView;
    /**
     * Stays null when the intent carries no phone number extra.
     */
    private String lastThreeNumber;
    /**
     * Shared by both requests: resend-OTP sends it alone, and reset sends it with the password and
     * token.
     */
    private String userPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        SegmentIOUtils.sendScreenEvent(this,"signup-page","Viewed Reset Password Screen",new Properties());
        loadViews();
        // Must follow loadViews, because the listener is attached to showHidePasswordText, which
        // is only assigned there.
        setShowHidePassword();
        Bundle extras = getIntent().getExtras();
        if(extras.getString("user_phone_number") != null){
            userPhoneNumber = extras.getString("user_phone_number");
            // last three digits of a ten-digit phone number
            lastThreeNumber = userPhoneNumber.substring(7,10);
        }
        // For a stored number 0123456789, lastThreeNumber is "789", so the prompt reads "+91 ****
        // ***789".
        forgotPasswordText.setText("Enter the OTP sent to +91 **** ***" + lastThreeNumber + " for resetting the password");
    }

    /**
     * Needs setContentView to have run first, since every findViewById here looks up a view in
     * that layout.
     */
    private void loadViews() {
        parentView = (RelativeLayout)findViewById(R.id.parent_view);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        forgotPasswordText = (TextView) findViewById(R.id.forgot_password_text);
        passwordEditText = (EditText)findViewById(R.id.user_new_password);
        otpEditText = (EditText)findViewById(R.id.otp_text);
        showHidePasswordText = (TextView) findViewById(R.id.show_hide_password);
        passwordEditText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        resetText = (TextView) findViewById(R.id.reset_text);
        resendOtpText = (TextView) findViewById(R.id.resend_otp_text);
        contactSupportText = (TextView) findViewById(R.id.contact_support_text);
        resendOtpText.setTypeface(Constants.FONT_FACTORY.getFont("fontBold"));
        contactSupportText.setTypeface(Constants.FONT_FACTORY.getFont("fontBold"));
        contactSupportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactSupportDialogFragment.checkAndShow(getSupportFragmentManager());
            }
        });
        // Resending needs no user input; the request body is just {"phoneNumber":
        // userPhoneNumber}.
        resendOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner shown here is hidden again in each branch of postForgotPassword's
                // success and error callbacks.
                progressBar.setVisibility(View.VISIBLE);
                hideSoftKeyboard(ResetPasswordActivity.this);
                Map<String, String> mapUser = new HashMap<String, String>();
                mapUser.put("phoneNumber", userPhoneNumber);
                postForgotPassword(mapUser);
            }
        });
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Runs for every editor action, not just Done, so validPassword tracks the latest
                // text even when nothing is submitted.
                validPassword = isPasswordValid(passwordEditText.getText().toString());
                // Returning false below lets the editor's default handling for the action still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Both errors can be set in one pass. The length check below flags the same
                    // passwords isPasswordValid rejects, including an empty one (length 0 < 6).
                    // For example, "abc" (3) and a 13-character password both get the error.
                    if (TextUtils.isEmpty(otpEditText.getText().toString()) || !validPassword) {
                        if (TextUtils.isEmpty(otpEditText.getText().toString())) {
                            otpEditText.setError("OTP cannot be empty");
                        }
                        if (passwordEditText.getText().toString().length() < 6 ||
                                passwordEditText.getText().toString().length() > 12) {
                            passwordEditText.setError("Enter valid password(min:6 max:12)");
                        }
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        hideSoftKeyboard(ResetPasswordActivity.this);
                        postResetPassword();
                    }
                }
                return false;
            }
        });
        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SegmentIOUtils.sendClickEvent(ResetPasswordActivity.this,"signup-page","clicked-reset-password",new Properties());
                validPassword = isPasswordValid(passwordEditText.getText().toString());
                if (TextUtils.isEmpty(otpEditText.getText().toString()) || !validPassword) {
                    if (TextUtils.isEmpty(otpEditText.getText().toString())) {
                        // Same checks as the Done-key path, but the OTP error text differs between
                        // the two.
                        otpEditText.setError("Enter valid OTP sent to your registered Mobile number");
                    }
                    if (passwordEditText.getText().toString().length() < 6 ||
                            passwordEditText.getText().toString().length() > 12) {
                        passwordEditText.setError("Enter valid password(min:6 max:12)");
                    }
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    hideSoftKeyboard(ResetPasswordActivity.this);
                    postResetPassword();
                }
            }
        });
    }

    /**
     * True only for lengths 6 to 12 inclusive: "abcdef" (6) passes, and 13 characters or an
     * empty/null value fail.
     */
    private boolean isPasswordValid(CharSequence target) {
        return !(TextUtils.isEmpty(target) || target.length() > 12 || target.length() < 6);
    }

    private void postForgotPassword(Map mapUser) {
        // Sent with an empty header map; the response is parsed as ForgotPassword and passed to
        // the listener below.
        BaseHttpAgent<ForgotPassword> httpAgent = new BaseHttpAgent<>(this, new HashMap<String, String>(),
                UrlConstants.POST_FORGOT_PASSWORD, new ResponseListener<ForgotPassword>() {
            @Override
            public void response(ForgotPassword forgotPassword) {
                // A non-null body means an OTP was sent again, so the old OTP is cleared and Reset
                // is enabled. A null body disables Reset and points the user to an email link.
                if (forgotPassword != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Snackbar snackbar = Snackbar.make(parentView, "OTP has been resent", Snackbar.LENGTH_LONG);
                    snackbar.show();
                    otpEditText.setText("");
                    resetText.setEnabled(true);
                } else {
                    resetText.setEnabled(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    Snackbar snackbar = Snackbar.make(parentView, "Click the link sent to your email", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                // Reset is re-enabled and the spinner hidden before parsing, so the screen is
                // usable again even when the body can't be parsed and the method returns early.
                resetText.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                if (errorModel == null) {
                    return;
                }
                ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only status 400 produces a message; any other parsed status just leaves
                        // the spinner hidden.
                        if (errorModel.getStatus() == 400) {

                            // Only the first key the iterator returns, and the first message in
                            // its list, is shown, however many field errors come back.
                            Set<String> listKeys = errorModel.getErrors().keySet();
                            Iterator<String> iterator = listKeys.iterator();
                            if (iterator.hasNext()) {
                                String key = iterator.next();
                                String msg = errorModel.getErrors().get(key).get(0).toString();
                                if (msg != null) {
                                    Snackbar snackbar = Snackbar.make(parentView, msg, Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                } else {
                                    Snackbar snackbar = Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG)
                                            .setAction("RETRY", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                }
                                            });
                                    snackbar.show();
                                }
                            }
                        }
                    }
                });
            }
        }, ForgotPassword.class, true);
        // The map is serialized to JSON by JsonHandler and sent as the POST body.
        httpAgent.post(JsonHandler.stringifyNormal(mapUser));
    }
    /**
     * Hides the keyboard tied to the window of the currently focused view; flag 0 asks for no
     * special hide behavior.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    private void setShowHidePassword() {
        showHidePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label always names the next action: after the first tap the text is plain
                // and the label reads "Hide".
                if (showPassword) {
                    showPassword = false;
                    showHidePasswordText.setText("Show");
                    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    showPassword = true;
                    showHidePasswordText.setText("Hide");
                    passwordEditText.setTransformationMethod(new HideReturnsTransformationMethod());
                }
                // Puts the cursor back at the end of the text after the transformation is swapped.
                passwordEditText.setSelection(passwordEditText.length());
            }
        });
    }


    /**
     * Sends {"password", "phoneNumber", "token"}, with the OTP as the token, using the field text
     * read at call time.
     */
    private void postResetPassword() {
        resetPassword = passwordEditText.getText().toString();
        otp = otpEditText.getText().toString();
        Map<String, String> mapUser = new HashMap<String, String>();
        mapUser.put("password", resetPassword);
        mapUser.put("phoneNumber", userPhoneNumber);
        mapUser.put("token", otp);
        BaseHttpAgent<Object> httpAgent = new BaseHttpAgent<>(this, new HashMap<String, String>(),
                UrlConstants.POST_RESET_PASSWORD, new ResponseListener<Object>() {
            @Override
            public void response(Object object) {
                // The response body is ignored; any successful response counts as a completed
                // reset.
                progressBar.setVisibility(View.INVISIBLE);
                Snackbar snackbar = Snackbar.make(parentView, "Password has been reset successfully", Snackbar.LENGTH_LONG);
                snackbar.show();
                // Navigation waits until the snackbar is dismissed (timeout or swipe), so the
                // success message stays visible first.
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        Intent homeIntent = new Intent(ResetPasswordActivity.this, SignInActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes the existing task's
                        // activities, so Back from sign-in can't return to this screen.
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(homeIntent);
                    }
                });
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, String error) {
                // Unlike the resend path, Reset is re-enabled here only in the empty-errors branch
                // below.
                progressBar.setVisibility(View.INVISIBLE);
                final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                if (errorModel == null) {
                    return;
                }
                ResetPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorModel.getStatus() == 400) {
                            Set<String> listKeys = errorModel.getErrors().keySet();
                            // A 400 with no field errors shows the response's detail text, clears
                            // the OTP and re-enables Reset so a new OTP can be entered.
                            if (listKeys.size() != 0) {
                                Iterator<String> iterator = listKeys.iterator();
                                if (iterator.hasNext()) {
                                    String key = iterator.next();
                                    // As in the resend handler, only the first key's first message
                                    // is shown.
                                    String msg = errorModel.getErrors().get(key).get(0).toString();
                                    if (msg != null) {
                                        Snackbar snackbar = Snackbar.make(parentView, msg, Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    } else {
                                        Snackbar snackbar = Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG)
                                                .setAction("RETRY", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                    }
                                                });
                                        snackbar.show();
                                    }
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(parentView, errorModel.getDetail().toString(), Snackbar.LENGTH_LONG);
                                otpEditText.setText("");
                                resetText.setEnabled(true);
                                snackbar.show();
                            }
                        }
                    }
                });
            }
        }, Object.class, true);
        httpAgent.post(JsonHandler.stringifyNormal(mapUser));
    }

    /**
     * Otto dispatches by parameter type, so this handler and the same-named one below receive
     * different events but both show the no-connection dialog.
     */
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onRefreshNeededEvent(NoNetEvent event) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        // Uses the framework FragmentManager, unlike the other dialogs, which use the support
        // manager.
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with register in onResume, so bus events reach this screen only while it is in
        // the foreground.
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
        // Applied after the default back handling, to replace the default transition with a slide.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}

/*
 * Finishes sign-up for a user who arrives with a SocialUser extra: it shows the user's name and
 * profile image, asks for a mobile number, and posts the whole SocialUser as JSON. onCreate first
 * removes any stored value from the "accessToken" preference. A successful post saves a UserData
 * row through DbHandler and writes the new token to that same preference. It then opens exam
 * enrollment or mobile verification on a fresh task. Failures are sorted by error code on a
 * one-shot background executor and reported on the UI thread as dialogs or Snackbars, and the
 * activity is on the event bus only while resumed.
 */
package com.evlazo.screens.prelogin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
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
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoInternetConnectionLoginDialogFragment;
import com.evlazo.models.Social.SocialUser;
import com.evlazo.models.user.User;
import com.evlazo.models.user.UserUtmEnum;
import com.evlazo.network.BaseHttpAgent;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ErrorModel;
import com.evlazo.network.ImageResponseListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Constants;
import com.evlazo.utils.Device;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;
import com.evlazo.utils.UserSetupUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SignUpSocialActivity extends AppCompatActivity {

    private TextView userName;
    private RelativeLayout parentView;
    private TextView signUpText;
    private EditText mobileEditText;
    private CircleImageView profileImage;
    private ProgressBar progressBar;
    private SocialUser socialUser;
    /**
     * Recomputed on every editor action and every sign-up click, and read only right after it is
     * set.
     */
    private boolean validPhoneNumber = false;
    private TextView termsConditionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_signup);

        // The success callback in postAllSocialData calls DbHandler.getDbHandler(), so the
        // database must be started before any post can complete.
        if (!DbHandler.isStarted()) {
            DbHandler.start(getApplicationContext());
        }
        loadViews();
        // Clears any earlier token from the private "accessToken" preference file; commit() writes
        // synchronously, so the removal is done before the rest of onCreate runs.
        SharedPreferences settings = getSharedPreferences("accessToken", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("accessToken");
        editor.commit();

        // Precondition: the launching Intent must carry a serializable SocialUser under
        // "socialUser" with signup data, because the next two lines dereference it without a null
        // check.
        socialUser = (SocialUser) getIntent().getSerializableExtra("socialUser");
        getUserImage(socialUser.getImageUrl());
        userName.setText("Hi " + socialUser.getSignupData().getFirstName() + "!");
        setTermsAndConditions();
    }

    private void loadViews() {
        parentView = (RelativeLayout) findViewById(R.id.parent_view);
        userName = (TextView) findViewById(R.id.user_name);
        mobileEditText = (EditText) findViewById(R.id.email_or_mobile_number);
        mobileEditText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        profileImage = (CircleImageView) findViewById(R.id.user_profile_image);
        termsConditionTextView = (TextView) findViewById(R.id.terms_condition_text);

        // The number is checked on every editor action, but a post is sent only for
        // IME_ACTION_DONE; returning false leaves the keyboard's default handling of the action in
        // place.
        mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validPhoneNumber = isPhoneValid(mobileEditText.getText().toString());
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validPhoneNumber) {
                        progressBar.setVisibility(View.VISIBLE);
                        postAllSocialData();
                    } else {
                        mobileEditText.setError("Enter valid 10 digit Mobile Number");
                    }
                }
                return false;
            }
        });

        signUpText = (TextView) findViewById(R.id.sign_up_text);
        // Same check and post as the keyboard's Done action, so either path leads to one
        // postAllSocialData call when the number passes.
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validPhoneNumber = isPhoneValid(mobileEditText.getText().toString());
                if (validPhoneNumber) {
                    progressBar.setVisibility(View.VISIBLE);
                    postAllSocialData();
                } else {
                    mobileEditText.setError("Enter valid 10 digit Mobile Number");
                }
            }
        });
    }

    /**
     * Loads the image asynchronously through SimpleHttpAgent; a null url sends no request, and a
     * null bitmap or any error keeps the layout's default image.
     */
    private void getUserImage(String url) {
        if (url != null) {
            SimpleHttpAgent<Bitmap> httpAgent = new SimpleHttpAgent<>(
                    this, url, new ImageResponseListener() {
                @Override
                public void onResponse(Bitmap image) {
                    if (image != null) {
                        profileImage.setImageBitmap(image);
                    }
                }
            }, new ContextErrorListener() {
                @Override
                public void handleError(int errorCode, String error) {

                }
            }
            );
            httpAgent.getImage();
        }
    }

    /**
     * Only the length is checked: "98765 43210" has 11 characters and fails, while any 10
     * characters, letters included, pass.
     */
    private boolean isPhoneValid(CharSequence phone) {
        return !TextUtils.isEmpty(phone) && phone.length() == 10;
    }

    /**
     * Copies the entered number and a password into socialUser's signup data, then posts
     * socialUser as JSON with an empty header map to POST_ALL_SOCIAL_USER_DATA. The reply is
     * parsed as a User.
     */
    private void postAllSocialData() {
        socialUser.getSignupData().setPhoneNumber(mobileEditText.getText().toString());
        socialUser.getSignupData().setPassword("PASSWORD_PLACEHOLDER");
        BaseHttpAgent<User> httpAgent = new BaseHttpAgent<>(this, new HashMap<String, String>(), UrlConstants.POST_ALL_SOCIAL_USER_DATA,
                new ResponseListener<User>() {
                    @Override
                    public void response(User user) {
                        // With a null user, nothing below runs and the progress bar stays visible.
                        if (user != null) {
                            DbHandler dbhandler = DbHandler.getDbHandler();
                            UserData userData = new UserData(user.getId(), user.getFirstName(),
                                    user.getLastName(), user.getPhoneNumber(), user.getEmail(), user.getOauth2AccessToken().getAccess_token(),
                                    user.getOauth2AccessToken().getRefresh_token(), user.getOauth2AccessToken().getExpires_in(), user.isPhoneNumberVerified());
                            // The token is stored and the user is moved on only when saveUserData
                            // returns true.
                            boolean userDataSaved = dbhandler.saveUserData(userData);
                            if (userDataSaved) {
                                SharedPreferences settings = SignUpSocialActivity.this.getSharedPreferences("accessToken", 0);
                                SharedPreferences.Editor editor = settings.edit();
                                // Same key that onCreate cleared, so the preference now holds only
                                // this new session's token.
                                editor.putString("accessToken", user.getOauth2AccessToken().getAccess_token());
                                editor.commit();

                                AppUtils.setupUser(userData.getFirstName(), userData.getEmailAddresses());
                                UserSetupUtils.storeCampaignData(SignUpSocialActivity.this, UserUtmEnum.SIGN_UP);
                                progressBar.setVisibility(View.INVISIBLE);
                                Intent intent;
                                // A verified phone goes straight to ExamEnrollmentActivity with no
                                // extras. Otherwise MobileVerificationActivity gets the user id as
                                // a string, the phone number, and a flag that is true when the
                                // server returned at least one selected attempt.
                                if (user.isPhoneNumberVerified()) {
                                    intent = new Intent(SignUpSocialActivity.this, ExamEnrollmentActivity.class);
                                } else {
                                    intent = new Intent(SignUpSocialActivity.this, MobileVerificationActivity.class);
                                    intent.putExtra("user_id", String.valueOf(user.getId()));
                                    intent.putExtra("phoneNumber", user.getPhoneNumber());
                                    // check for exam selection
                                    intent.putExtra("examSelected", user.getSelectedAttempts().size() > 0);
                                }
                                // NEW_TASK plus CLEAR_TASK drops this activity and everything
                                // under it from the back stack, so Back cannot return to sign-up.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                            }
                        }
                    }
                }, new ContextErrorListener() {
            @Override
            public void handleError(final int errorCode, final String error) {
                progressBar.setVisibility(View.INVISIBLE);
                // The error code is branched on a single-thread executor, and each branch posts
                // its UI work back with runOnUiThread; shutdown() lets that thread end once the
                // one queued task has run.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // No connection and a time-out both show the no-internet dialog through
                        // onRefreshNeededEvent, while a server failure shows ApiFatiFragment.
                        if (errorCode == NO_NET_CONNECTION) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onRefreshNeededEvent(new RefreshNeededEvent());
                                }
                            });
                        } else if (errorCode == SERVER_FAILED) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onApiErrorEvent(new ApiErrorEvent());
                                }
                            });
                        } else if (errorCode == TIMED_OUT) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onRefreshNeededEvent(new RefreshNeededEvent());
                                }
                            });
                        } else if (errorCode == CREDENTIAL_CONFLICT) {
                            // The error body is parsed on the background thread, and only the
                            // resulting model is handed to the UI thread.
                            final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A parsed model with status 409 shows its detail text, and
                                    // any other status shows nothing. A null model makes
                                    // getStatus() throw, which lands in the catch and shows the
                                    // fixed "already exists" message.
                                    try {
                                        boolean status = errorModel != null;
                                        status &= errorModel.getStatus() == 409;
                                        if (status) {
                                            Snackbar snackbar = Snackbar.make(parentView, errorModel.getDetail(), Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                        }
                                    } catch (Exception e) {
                                        Snackbar snackbar = Snackbar.make(parentView, "User already exists with this mobile number", Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    }

                                }
                            });

                        } else {
                            final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With no parsed model or no errors map, a generic Snackbar is
                                    // shown, and only if parentView is set.
                                    if (errorModel == null || errorModel.getErrors() == null) {
                                        if (parentView != null) {
                                            Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // The break at the end of the loop body means only the first
                                    // key the map yields is used. For example, {"phone_number":
                                    // ["taken"], "email": ["bad"]} shows just one of the two
                                    // messages, depending on iteration order.
                                    Set<String> keys = errorModel.getErrors().keySet();
                                    for (String key : keys) {
                                        String message = errorModel.getErrors().get(key).get(0).toString();
                                        if (message != null && parentView != null) {
                                            Snackbar snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                        } else if (parentView != null) {
                                            Snackbar snackbar = Snackbar.make(parentView, "Some error occurred", Snackbar.LENGTH_LONG)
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
                            });
                        }
                    }
                });
                executorService.shutdown();
            }
        }, User.class, true);
        httpAgent.post(JsonHandler.stringifyNormal(socialUser));
    }

    /**
     * Called directly from this class and, while registered, by the bus; it checks before showing,
     * through checkAndShow.
     */
    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent refreshNeededEvent) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }

    /**
     * Paired with the registration in onResume, so bus events posted while the screen is paused
     * are not delivered here.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    private void setTermsAndConditions() {
        final Spannable termsAndConditionSpannable = new SpannableString("By signing up I agree to the terms & conditions");

        ClickableSpan termsAndConditionClickable;
        termsAndConditionClickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                SegmentIOUtils.sendClickEvent(SignUpSocialActivity.this, "signup-page", "clicked-terms-and-conditions", new Properties());
                // The tap is logged to analytics first; without an active connection the
                // no-internet dialog is shown instead of the terms screen.
                if (Device.isActiveNetConnectionAvailable(SignUpSocialActivity.this)) {
                    Intent intent = new Intent(getBaseContext(), TermsAndConditionActivity.class);
                    startActivity(intent);
                } else {
                    onRefreshNeededEvent(new RefreshNeededEvent());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        termsAndConditionSpannable.setSpan(termsAndConditionClickable, 29, termsAndConditionSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.dark_green));
        termsAndConditionSpannable.setSpan(fcs, 29, termsAndConditionSpannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        termsConditionTextView.setText(termsAndConditionSpannable, TextView.BufferType.SPANNABLE);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        termsConditionTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

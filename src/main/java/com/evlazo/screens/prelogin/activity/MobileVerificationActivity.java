/*
 * Runs the one-time-password phone check after sign-up. It shows the number the code went to and
 * lets the user submit the code, resend it, change the number or sign out. A submitted code goes
 * to the verify endpoint. A verified user, confirmed either by that call or by a background poll
 * started in onCreate, is marked verified in the local database and sent on to the dashboard or to
 * exam enrollment. Network listeners first close their progress dialog, then check the static
 * active flag before touching views. Error and connectivity events posted on the app's Otto bus
 * open shared dialog fragments while the screen is resumed.
 */
package com.evlazo.screens.prelogin.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applozic.mobicomkit.api.account.user.UserClientService;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.UserData;
import com.evlazo.events.ApiErrorEvent;
import com.evlazo.events.NoNetEvent;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.ApiFatiFragment;
import com.evlazo.fragment.NoInternetConnectionLoginDialogFragment;
import com.evlazo.interfeces.PhoneNumberChangedListener;
import com.evlazo.models.prelogin.ResendOtpResponse;
import com.evlazo.models.prelogin.UserPhoneVerified;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.models.user.User;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ErrorModel;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.exam.activity.ExamEnrollmentActivity;
import com.evlazo.screens.prelogin.fragment.ChangePhoneNumberDialog;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.Constants;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;
import com.evlazo.utils.UserSetupUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MobileVerificationActivity extends AppCompatActivity implements PhoneNumberChangedListener {
    /**
     * Static flag set in onResume and cleared in onPause. Network callbacks close their progress
     * dialog, then check it and skip view work while no instance of this screen is in the foreground.
     */
    static boolean active = false;
    /**
     * MessageFormat pattern where {0} becomes the phone number. The closing phrase "change mobile
     * number" is exactly 20 characters, and setEnterOtpText places its clickable span on the last
     * 20 characters, so that phrase must stay at the end.
     */
    private static final String ENTER_OTP = "Enter One Time Password sent to {0} or change mobile number";
    private TextView createAccount;
    private TextView otpText;
    private EditText enterOtp;
    private String userId;
    private ProgressDialog progressDialog, verifyProgressDialog;
    private TextView resendOtp;
    private ImageView closeButtonView;
    private String phoneNumber;
    private int resendCount;
    /**
     * Read from the intent, defaulting to false. True sends a verified user to GlobalActivity on
     * the dashboard, and false sends them to ExamEnrollmentActivity.
     */
    private boolean examSelected;
    private RelativeLayout parentView;
    /**
     * Polling timer created by checkUserVerified. It is cancelled on sign-out, on any verify
     * response received while active, on a successful poll, after the three-minute deadline, and
     * in onDestroy.
     */
    private Timer timer;
    /**
     * Shared by both buttons of the sign-out confirmation. Only BUTTON_POSITIVE has a case, so
     * CANCEL just closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // Polling is stopped before logging out so the timer thread cannot
                        // redirect into the app afterwards.
                        if (timer != null)
                            timer.cancel();
                        // Sign-out only runs while the screen is in the foreground and the shared
                        // progressDialog is not already in use by a resend. It logs out of the
                        // chat client first, then out of the app.
                        if (active && !progressDialog.isShowing()) {
                            progressDialog.show();
                            new UserClientService(MobileVerificationActivity.this).logout();
                            UserSetupUtils.logOut(MobileVerificationActivity.this);
                            // Both logout calls return before this check, so the dialog only
                            // covers their synchronous part.
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        // Any exception from logout is shown as a toast with its message, and the
                        // user stays on this screen.
                        Toast.makeText(MobileVerificationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started here if needed because redirectToExamOrDashboard and onPhoneNumberChanged read
        // and save user data through it.
        if (!DbHandler.isStarted())
            DbHandler.start(this);
        setContentView(R.layout.activity_mobile_verification);
        // user_id is sent as personId in every request and formatted into the resend, poll and
        // profile URLs. phoneNumber is only used for the prompt text.
        userId = getIntent().getStringExtra("user_id");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        examSelected = getIntent().getBooleanExtra("examSelected", false);
        resendCount = 0;
        loadViews();
        setEnterOtpText(phoneNumber);
        resendOtpListener();
        // The first poll runs 15 seconds after creation.
        checkUserVerified();
        setCloseButtonListener();
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before verifyUser runs, and verifyUser dismisses it on empty
                // input, on a response or on an error.
                if (!verifyProgressDialog.isShowing())
                    verifyProgressDialog.show();
                DeviceUtils.hideSoftKeyboard(MobileVerificationActivity.this);
                verifyUser();
            }
        });
    }

    private void setCloseButtonListener() {
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MobileVerificationActivity.this)
                        .setMessage("Are you sure you want to sign out ?")
                        .setPositiveButton("SIGN OUT", dialogClickListener)
                        .setNegativeButton("CANCEL", dialogClickListener).show();
            }
        });
    }

    private void resendOtpListener() {
        resendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!progressDialog.isShowing())
                    progressDialog.show();
                resendOtp();

            }
        });
    }

    /**
     * Posts personId to the resend URL, with userId formatted into it. The caller must show
     * progressDialog first, because both listeners only dismiss it. A null response posts
     * ApiErrorEvent, which onApiErrorEvent turns into the API failure dialog while the screen is
     * registered.
     */
    private void resendOtp() {
        Map<String, String> map = new HashMap<>();
        map.put("personId", userId);
        SimpleHttpAgent<ResendOtpResponse>
                httpAgent = new SimpleHttpAgent<>(this,
                MessageFormat.format(UrlConstants.RESEND_OTP, userId),
                new ResponseListener<ResendOtpResponse>() {
                    @Override
                    public void response(ResendOtpResponse resendOtpResponse) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (active) {
                            if (resendOtpResponse != null) {
                                // A count of 2 leaves the link alone. A count of 0 disables the
                                // resend link for the rest of this activity's life.
                                if (resendOtpResponse.getRemainingAttempt() == 0) {
                                    Toast.makeText(MobileVerificationActivity.this
                                            , "You have exceeded the maximum limit for resending OTP.", Toast.LENGTH_LONG).show();
                                    resendOtp.setEnabled(false);
                                    resendOtp.setClickable(false);
                                }
                            } else
                                MainApplication.BUS.post(new ApiErrorEvent());
                        }
                    }
                }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, final String error) {
                // The error listener hops to the UI thread before touching the dialog, unlike the
                // response listener above.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                });
            }
        }, ResendOtpResponse.class);
        httpAgent.post(map);
    }

    /**
     * Rebuilds the whole prompt each call, so calling it again after a number change replaces the
     * old number and re-attaches the span.
     */
    private void setEnterOtpText(String phoneNumber) {
        String finalString = MessageFormat.format(ENTER_OTP, phoneNumber);
        SpannableString ss = new SpannableString(finalString);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                ChangePhoneNumberDialog.checkAndShow(getSupportFragmentManager());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super applies the link colour and underline, and only the underline is then
                // turned off.
                ds.setUnderlineText(false);
            }
        };
        // The trailing "change mobile number" part opens the change-number dialog
        ss.setSpan(clickableSpan, finalString.length() - 20, finalString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        otpText.setText(ss);
        // LinkMovementMethod is what delivers taps to the ClickableSpan. The transparent highlight
        // hides the pressed background.
        otpText.setMovementMethod(LinkMovementMethod.getInstance());
        otpText.setHighlightColor(Color.TRANSPARENT);
    }


    private void loadViews() {
        createAccount = (TextView) findViewById(R.id.create_account);
        otpText = (TextView) findViewById(R.id.enter_otp_text);
        enterOtp = (EditText) findViewById(R.id.otp_text);
        enterOtp.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        resendOtp = (TextView) findViewById(R.id.resend_otp);
        closeButtonView = (ImageView) findViewById(R.id.close_button);
        parentView = (RelativeLayout) findViewById(R.id.parent_view);
        // progressDialog is shared by resend, the resend after a number change, and sign-out. Both
        // dialogs are non-cancellable, so only code can dismiss them while a request is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Resending One Time Password...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        verifyProgressDialog = new ProgressDialog(this);
        verifyProgressDialog.setMessage("Verifying OTP...");
        verifyProgressDialog.setCancelable(false);
        verifyProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Empty input sets an error on the field and sends no request. Otherwise it posts otp and
     * personId to the verify URL. A response only redirects when the returned user has a verified
     * phone, so any other response leaves the user on this screen.
     */
    private void verifyUser() {
        String otp = enterOtp.getText().toString();
        if (otp.isEmpty()) {
            if (verifyProgressDialog.isShowing())
                verifyProgressDialog.dismiss();
            enterOtp.setError("Enter OTP sent to your mobile number");
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("otp", otp);
            map.put("personId", userId);
            SimpleHttpAgent<User>
                    httpAgent = new SimpleHttpAgent<>(this,
                    UrlConstants.VERIFY_PHONE,
                    new ResponseListener<User>() {
                        @Override
                        public void response(User user) {
                            if (verifyProgressDialog.isShowing())
                                verifyProgressDialog.dismiss();
                            if (active) {
                                // Polling stops on any response received while active, even when
                                // the user comes back unverified.
                                timer.cancel();
                                if (user != null && user.isPhoneNumberVerified()) {
                                    redirectToExamOrDashboard();
                                }
                            }
                        }
                    }, new ContextErrorListener() {
                @Override
                public void handleError(final int errorCode, final String error) {
                    if (verifyProgressDialog.isShowing())
                        verifyProgressDialog.dismiss();
                    if (active) {
                        // A one-shot executor parses the error body off the listener's thread.
                        // shutdown lets the queued task finish and then ends its thread.
                        final ExecutorService executorService = Executors.newSingleThreadExecutor();
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                final ErrorModel errorModel;
                                errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                                // Only an HTTP 404 whose parsed body also reports status 404 shows
                                // a message. Every other error just closes the dialog.
                                if (errorCode == 404) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (errorModel != null && errorModel.getStatus() == 404) {
                                                // A duration of 0 is Snackbar.LENGTH_LONG.
                                                Snackbar snackbar = Snackbar.make(parentView, errorModel.getDetail().toString(), 0);
                                                snackbar.show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        executorService.shutdown();
                    }
                }
            }, User.class);
            httpAgent.post(map);
        }
    }

    /**
     * Stores the verified flag locally before leaving, then starts the next screen with NEW_TASK
     * and CLEAR_TASK, which removes this screen and the back stack so Back cannot return here. It
     * is called from both the verify response and the polling timer.
     */
    private void redirectToExamOrDashboard() {
        UserData userData = DbHandler.getDbHandler().getUserData();
        userData.setPhoneNumberVerified(true);
        DbHandler.getDbHandler().saveUserData(userData);
        Intent intent;
        if (examSelected) {
            intent = new Intent(this, GlobalActivity.class);
            intent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
        } else {
            intent = new Intent(this, ExamEnrollmentActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }


    // Polls every 15 seconds, for up to three minutes, whether the phone number has been verified
    private void checkUserVerified() {
        // A fresh Timer is created, and onCreate is the only caller.
        timer = new Timer();
        // Deadline of 180000 ms, three minutes. With a 15000 ms period that allows roughly twelve
        // polls: at 15 s, 30 s, and so on up to about 180 s.
        final long end = System.currentTimeMillis() + 180000;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first tick past the deadline cancels the timer instead of polling.
                if (System.currentTimeMillis() > end)
                    timer.cancel();
                else {
                    SimpleHttpAgent<UserPhoneVerified> httpAgent =
                            new SimpleHttpAgent<>(MobileVerificationActivity.this,
                                    MessageFormat.format(UrlConstants.CHECK_PHONE_VERIFY, userId),
                                    new ResponseListener<UserPhoneVerified>() {
                                        @Override
                                        public void response(UserPhoneVerified object) {
                                            // Only a non-null, successful result redirects and
                                            // stops the timer. A null or unsuccessful result waits
                                            // for the next tick, and no error listener is passed
                                            // for this request.
                                            if (null != object && object.isSuccess()) {
                                                redirectToExamOrDashboard();
                                                timer.cancel();
                                            }

                                        }
                                    }, UserPhoneVerified.class);
                    httpAgent.get();
                }
            }
        }, 15000, 15000);
    }

    @Override
    public void onPhoneNumberChanged(final String phoneNumber) {
        Map<String, String> map = new HashMap<>();
        map.put("phoneNumber", phoneNumber);
        SimpleHttpAgent<User>
                httpAgent = new SimpleHttpAgent<>(this, MessageFormat.format(UrlConstants.UPDATE_PROFILE, userId),
                new ResponseListener<User>() {
                    @Override
                    public void response(User object) {
                        if (object == null) {
                            MainApplication.BUS.post(new ApiErrorEvent());
                            return;
                        }
                        setEnterOtpText(phoneNumber);
                        UserData userData = DbHandler.getDbHandler().getUserData();
                        userData.setPhone(object.getPhoneNumber());
                        DbHandler.getDbHandler().saveUserData(userData);
                        if(!progressDialog.isShowing())
                            progressDialog.show();
                        resendOtp();
                    }
                }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, final String error) {
                final ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                        if (errorModel != null)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only status 400 bodies are shown. The errors map is keyed by
                                    // field, and each value is a list of messages.
                                    if (errorModel.getStatus() == 400) {
                                        Set<String> keys = errorModel.getErrors().keySet();
                                        Iterator<String> iterator = keys.iterator();
                                        // Only the first field error is shown
                                        if (iterator.hasNext()) {
                                            String key = iterator.next();
                                            // Takes the first message of the first key. For errors
                                            // {"phoneNumber": ["A", "B"]}, the snackbar shows "A".
                                            String errorM = errorModel.getErrors().get(key).get(0).toString();
                                            if (errorM != null) {
                                                // A duration of 0 is Snackbar.LENGTH_LONG.
                                                Snackbar snackbar = Snackbar.make(parentView, errorM, 0);
                                                snackbar.show();
                                            } else {
                                                Snackbar snackbar = Snackbar.make(parentView, "Some error occurred", 0)
                                                        .setAction("RETRY", new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                            }
                                                        });
                                                snackbar.show();
                                            }
                                        }
                                    }
                                }
                            });
                    }
                });
                executorService.shutdown();
            }
        }, User.class);
        httpAgent.put(map);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing active and unregistering together means background callbacks skip view work,
        // and this screen stops receiving bus events while paused.
        active = false;
        MainApplication.BUS.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // Registering in onResume pairs with unregistering in onPause, so the subscriber methods
        // below only run while the screen is resumed.
        MainApplication.BUS.register(this);
    }

    @Override
    protected void onDestroy() {
        // Stops polling once the screen is destroyed, so no further requests are started for it.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        // Refresh events and no-network events both open the same no-connection dialog through the
        // support fragment manager.
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onNoNetEvent(NoNetEvent event) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        // Uses the framework fragment manager, not the support one used by the two handlers above.
        ApiFatiFragment.checkAndShow(getFragmentManager());
    }
}

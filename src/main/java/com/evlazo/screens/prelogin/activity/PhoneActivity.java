/*
 * Collects a ten-digit mobile number from a signed-in user, saves it to their profile, has the
 * server send an OTP, and then opens MobileVerificationActivity. The get-OTP button starts a
 * two-step chain: savePhoneAndSendOtp sends a PUT with the number, and only on a non-null response
 * does it store the phone locally and call resendOtp, which sends a POST and navigates on success.
 * The static active flag, set in onResume and cleared in onPause together with event-bus
 * registration, decides whether the progress dialog is shown and whether navigation happens. A
 * close button offers sign-out behind a confirmation dialog, and bus events raise no-internet or
 * API-failure fragments.
 */
package com.evlazo.screens.prelogin.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import com.evlazo.models.prelogin.ResendOtpResponse;
import com.evlazo.models.user.User;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ErrorModel;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.utils.Constants;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.MainApplication;
import com.evlazo.utils.UrlConstants;
import com.evlazo.utils.UserSetupUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhoneActivity extends AppCompatActivity {

    private TextView getOtpView;
    private EditText mobileEditText;
    /**
     * Overwritten on every button press, so it reflects only the most recent attempt.
     */
    private boolean validPhoneNumber = false;
    /**
     * Read from the launching intent in onCreate and passed unchanged to the verification screen.
     */
    private boolean examSelected;
    private TextView userName;
    private RelativeLayout parentView;
    /**
     * Loaded once in onCreate. It supplies the greeting name and the user id for both requests,
     * and it receives the phone number returned by the server.
     */
    private UserData userData;
    /**
     * Progress dialog for the OTP request. progressDialog below is a separate one, used only for
     * sign-out.
     */
    private ProgressDialog dialog;
    private ImageView closeButtonView;
    private ProgressDialog progressDialog;
    /**
     * Static, so it is shared by every instance of this activity. It is true only between onResume
     * and onPause.
     */
    static boolean active = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        // The database handler is started here if needed, before getDbHandler is used a few lines
        // below.
        if (!DbHandler.isStarted()) {
            DbHandler.start(this.getApplicationContext());
        }
        loadViews();
        // Defaults to false when the launching intent carries no such extra.
        examSelected = getIntent().getBooleanExtra("examSelected", false);
        userData = DbHandler.getDbHandler().getUserData();
        userName.setText("Hi " + userData.getFirstName() + "!");
        setCloseButtonListener();
        getOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the character count is checked, so "12345" shows the field error while any
                // ten characters pass.
                validPhoneNumber = isPhoneValid(mobileEditText.getText().toString());
                if (validPhoneNumber)
                    savePhoneAndSendOtp(mobileEditText.getText().toString(), String.valueOf(userData.getId()));
                else
                    mobileEditText.setError("Enter valid 10 digit Mobile Number");
            }
        });
    }

    /**
     * Sends the number as a PUT to the profile URL built from userId. The OTP is requested only
     * after this call succeeds.
     */
    private void savePhoneAndSendOtp(final String phoneNumber, final String userId) {
        Map<String, String> map = new HashMap<>();
        map.put("phoneNumber", phoneNumber);
        SimpleHttpAgent<User> userSimpleHttpAgent = new SimpleHttpAgent<>
                (this, MessageFormat.format(UrlConstants.UPDATE_PROFILE, userId), new ResponseListener<User>() {
                    @Override
                    public void response(User responseObject) {
                        // A null body is treated as an API failure. The event is posted on the bus
                        // and shows ApiFatiFragment if this activity is registered.
                        if (responseObject == null) {
                            MainApplication.BUS.post(new ApiErrorEvent());
                            return;
                        }
                        // The local copy stores the number as the server returned it, not the text
                        // that was typed.
                        userData.setPhone(responseObject.getPhoneNumber());
                        DbHandler.getDbHandler().saveUserData(userData);
                        resendOtp(phoneNumber,userId);
                    }
                }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, final String error) {
                // The error body is parsed on a one-off background thread, and any UI work is
                // posted back with runOnUiThread. Calling shutdown right after execute still lets
                // the queued task run, and the thread ends afterwards.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        final ErrorModel errorModel = JsonHandler.parseNormal(error, ErrorModel.class);
                        if (errorModel != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A Snackbar appears only for status 400. Other statuses, or a
                                    // body that does not parse, show nothing to the user.
                                    if (errorModel.getStatus() == 400) {
                                        Set<String> keys = errorModel.getErrors().keySet();
                                        // Only the first error entry is shown
                                        for (String errorKey : keys) {
                                            // Takes the first message listed under the current
                                            // key. Together with the break below, only the first
                                            // key is ever reported.
                                            String message = errorModel.getErrors().get(errorKey).get(0).toString();
                                            if (message != null) {
                                                Snackbar snackbar = Snackbar.make(parentView,
                                                        message,
                                                        Snackbar.LENGTH_LONG);
                                                snackbar.show();
                                            } else {
                                                Snackbar snackbar = Snackbar.make(parentView, "Some error occurred",
                                                        Snackbar.LENGTH_LONG)
                                                        .setAction("RETRY", new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                            /*Do nothing*/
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
            }
        }, User.class);
        userSimpleHttpAgent.put(map);
    }

    private void loadViews() {
        getOtpView = (TextView) findViewById(R.id.get_otp);
        parentView = (RelativeLayout) findViewById(R.id.parent_view);
        userName = (TextView) findViewById(R.id.user_name);
        mobileEditText = (EditText) findViewById(R.id.email_or_mobile_number);
        closeButtonView = (ImageView) findViewById(R.id.close_button);
        mobileEditText.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
        // Sign-out dialog. It is non-cancelable so the user cannot dismiss it while logout runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Signing out...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown while the OTP request is in flight, and dismissed when the request succeeds or
        // fails.
        dialog = new ProgressDialog(PhoneActivity.this);
        dialog.setMessage("Sending OTP...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    private void setCloseButtonListener() {
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PhoneActivity.this)
                        .setMessage("Are you sure you want to sign out ?")
                        .setPositiveButton("SIGN OUT", dialogClickListener)
                        .setNegativeButton("CANCEL", dialogClickListener).show();
            }
        });
    }

    /**
     * The positive button signs the user out, and the negative button only closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // The isShowing check ignores a second sign-out press while one is already
                        // in progress.
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                            // Logs out of the chat client service first, then runs the app's own
                            // logout. Any exception from either call is shown as a Toast with its
                            // message.
                            new UserClientService(PhoneActivity.this).logout();
                            UserSetupUtils.logOut(PhoneActivity.this);
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PhoneActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    private boolean isPhoneValid(CharSequence phone) {
        // Returns true for any input of exactly ten characters. Empty or null input returns false.
        return !TextUtils.isEmpty(phone) && phone.length() == 10;
    }

    private void resendOtp(final String phoneNumber, final String userId) {
        // The dialog is shown only while the activity is in the foreground. This avoids showing a
        // window from a paused activity.
        if (active) {
            if (!dialog.isShowing())
                dialog.show();
        }
        Map<String, String> map = new HashMap<>();
        map.put("personId", userId);
        // Sends a POST to the resend-OTP URL with personId in the body.
        SimpleHttpAgent<ResendOtpResponse> addressAgent = new SimpleHttpAgent<>
                (this, MessageFormat.format(UrlConstants.RESEND_OTP, userId), new ResponseListener<ResendOtpResponse>() {
                    @Override
                    public void response(ResendOtpResponse responseObject) {
                        // Dismissed before any navigation, so the dialog does not stay on screen
                        // after this activity goes away.
                        if (dialog.isShowing())
                            dialog.dismiss();
                        // If the user left this screen while the request ran, no navigation
                        // happens and the user stays here on return.
                        if(active){
                            Intent intent = new Intent(PhoneActivity.this, MobileVerificationActivity.class);
                            intent.putExtra("user_id", String.valueOf(userData.getId()));
                            intent.putExtra("phoneNumber", phoneNumber);
                            intent.putExtra("examSelected", examSelected);
                            // NEW_TASK together with CLEAR_TASK removes this activity from the
                            // back stack, so Back from verification does not return here.
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                }, new ContextErrorListener() {
            @Override
            public void handleError(int errorCode, final String error) {
                // On failure the progress dialog is only dismissed on the UI thread. No message is
                // shown for an OTP error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            }
        }, ResendOtpResponse.class);
        addressAgent.post(map);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, means bus events are handled
        // only while the activity is in the foreground.
        MainApplication.BUS.unregister(this);
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.BUS.register(this);
        active = true;
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent refreshNeededEvent) {
        // A refresh request and a lost connection both bring up the same no-internet fragment.
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onNoNetEvent(NoNetEvent nodInternetEvent) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {
        // This one uses the platform fragment manager, while the two handlers above use the
        // support fragment manager.
        ApiFatiFragment.checkAndShow(this.getFragmentManager());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

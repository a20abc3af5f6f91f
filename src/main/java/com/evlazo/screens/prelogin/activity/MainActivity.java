/*
 * Landing screen shown before login: it cycles feature text and images, links to email sign-up,
 * email sign-in and public quick bits, and runs Facebook and Google login. Both social paths fill
 * a SocialUser and pass it to checkIfUserExist, which asks the server whether the email is
 * registered. A registered user goes on to socialSignIn, which posts the credentials, stores
 * tokens, user data and the selected exam, then routes by phone and exam state; an unknown user
 * goes to SignUpSocialActivity. The shared progressDialog spans these network steps, and the
 * static isRunning flag set in onResume and onPause decides whether a late reply may touch the UI.
 * onCreate must build gso before loadViews, and loadViews before setFacebookCallBack, because each
 * reads fields the earlier step assigns.
 */
package com.evlazo.screens.prelogin.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.SelectedAttempt;
import com.evlazo.database.tables.UserData;
import com.evlazo.events.RefreshNeededEvent;
import com.evlazo.fragment.NoInternetConnectionLoginDialogFragment;
import com.evlazo.gcm.RegistrationIntentService;
import com.evlazo.models.Social.SignupData;
import com.evlazo.models.Social.SocialUser;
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
import com.evlazo.screens.prelogin.Animation.KunmiViewFade_Animator;
import com.evlazo.screens.prelogin.Animation.KunmiViewFade_AnimatorImage;
import com.evlazo.screens.quickbits.activity.PublicExamSelectionctivity;
import com.evlazo.screens.quickbits.activity.PublicQuickbitActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.Constants;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.UrlConstants;
import com.evlazo.utils.UserSetupUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code shared by signIn's startActivityForResult and the matching branch in
     * onActivityResult; any other code there is left to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * True only between onResume and onPause. The network listeners in checkIfUserExist read it
     * before showing a snackbar or starting an activity. Because it is static, every instance of
     * this screen shares the one flag.
     */
    public static boolean isRunning=false;
    private LoginButton fbSignInButton;
    private SignInButton googleSignInButton;
    /**
     * Receives every activity result that onActivityResult forwards and dispatches it to the
     * Facebook callback registered in setFacebookCallBack; without that forwarding the Facebook
     * login never completes.
     */
    private CallbackManager callbackManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Kept as a field because loadViews reads its scope array to configure the Google button after
     * onCreate builds it.
     */
    private GoogleSignInOptions gso;
    private ImageView iconImage;
    private TextView iconTitleTextView, quickStartTextView, signupTextView, loginTextView, iconSubTitleTextView, tvViewQuickBits;
    /**
     * Not cancelable by the user. It is shown when a social profile arrives and dismissed by the
     * listeners in checkIfUserExist or after a successful socialSignIn.
     */
    private ProgressDialog progressDialog;
    private LinearLayout view;
    /**
     * Replaced on every Facebook login success. The Google path builds its own local SocialUser
     * instead and does not touch this field.
     */
    SocialUser socialUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs before setContentView because the layout inflates the Facebook LoginButton, which
        // expects the SDK to be initialized already.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);
        getPermissions();

        // The ID token requested with the server client id is what handleSignInResult later sends
        // to the server as the access token.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(getString(R.string.server_client_id))
                .build();



        // This client is only used in signIn, to obtain the Google sign-in intent.
        mGoogleApiClient = new GoogleApiClient.Builder(getBaseContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        callbackManager = CallbackManager.Factory.create();
        // Every view field is null until this call, so the listeners below and setFacebookCallBack
        // must come after it.
        loadViews();

        signupTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SegmentIOUtils.sendClickEvent(MainActivity.this, "signup-page", "click-signup-with-email", new Properties());

                Intent intent = new Intent(MainActivity.this, SignUpActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });


        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SegmentIOUtils.sendClickEvent(MainActivity.this, "signup-page", "clicked-signin-with-email", new Properties());

                Intent intent = new Intent(MainActivity.this, SignInActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        // Needs fbSignInButton, which loadViews assigns, and callbackManager, which is created
        // above.
        setFacebookCallBack();

        // Sent on every creation of this screen.
        SegmentIOUtils.sendClickEvent(this, "Viewed Home Screen");
    }

    /**
     * Requests both permissions together, but only when neither is granted; if either one is
     * already granted, nothing is requested. The request code 0 is not checked by
     * onRequestPermissionsResult.
     */
    private void getPermissions() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 0);


        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs the check again after a result, so the request is shown again while both
        // permissions are still denied and the system can still ask for them.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getPermissions();
        }
    }

    /**
     * Finds the views, wires the Google, Facebook and quick bits controls, builds the progress
     * dialog and starts the intro animations. It reads gso, so onCreate must build that first.
     */
    public void loadViews() {

        googleSignInButton = (SignInButton) findViewById(R.id.google_login_button);

        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached only to the Google button, so this single case always
                // matches.
                switch (v.getId()) {
                    case R.id.google_login_button:
                        signIn();
                        break;
                }
            }
        });

        googleSignInButton.setSize(SignInButton.SIZE_STANDARD);
        // Gives the button the same scopes that gso requests (email, profile, ID token).
        googleSignInButton.setScopes(gso.getScopeArray());
        setGooglePlusButtonText(googleSignInButton);

        fbSignInButton = (LoginButton) findViewById(R.id.fb_login_button);
        fbSignInButton.setReadPermissions("email");
        fbSignInButton.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));

        // Clears any Facebook session left from earlier so the login button starts logged out;
        // onResume repeats this on every return to the screen.
        if (LoginManager.getInstance() != null)
            LoginManager.getInstance().logOut();

        view = (LinearLayout) findViewById(R.id.parent_view);
        iconImage = (ImageView) findViewById(R.id.icons);
        iconTitleTextView = (TextView) findViewById(R.id.icon_titleview);
        iconSubTitleTextView = (TextView) findViewById(R.id.icon_subtitleview);
        quickStartTextView = (TextView) findViewById(R.id.quick_start_text);
        loginTextView = (TextView) findViewById(R.id.login_text);
        signupTextView = (TextView) findViewById(R.id.signup_text);
        tvViewQuickBits = (TextView) findViewById(R.id.tv_quick_bits);

        tvViewQuickBits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the exam id that socialSignIn stores under the same file and key. The
                // default is an empty string, and a blank value such as "  " trims to empty, so
                // both send the user to exam selection; any other value opens the public quick
                // bits screen directly.
                SharedPreferences selectedExamData = getSharedPreferences("selectedExamData", Context.MODE_PRIVATE);
                String examId = selectedExamData.getString("selectedExamId", "");
                if (examId == null || examId.trim().isEmpty()) {
                    Intent intent = new Intent(MainActivity.this, PublicExamSelectionctivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, PublicQuickbitActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Not cancelable, so the user can't close it by back press or an outside touch while
        // credentials are being checked.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying Credentials...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // The title, subtitle and image animators use the same timing arguments, and their
        // three-entry arrays are listed in matching order.
        KunmiViewFade_Animator kunmiViewFade_animator = new KunmiViewFade_Animator(iconTitleTextView, 500, 1000, 2000,
                new String[]{"Study Offline", "Revise Effectively", "Clear Doubts"});
        kunmiViewFade_animator.startAnimation();

        KunmiViewFade_Animator kunmiViewFade_subText_animator = new KunmiViewFade_Animator(iconSubTitleTextView, 500, 1000, 2000,
                new String[]{"Download video lectures", "Take notes on video timeline", "Connect with professors on chat"});
        kunmiViewFade_subText_animator.startAnimation();

        KunmiViewFade_AnimatorImage kunmiViewFade_image_animator = new KunmiViewFade_AnimatorImage(iconImage, 500, 1000, 2000,
                new int[]{R.mipmap.study_offline, R.mipmap.revise_effectively, R.mipmap.clear_doubt});
        kunmiViewFade_image_animator.startAnimation();

        android.view.animation.Animation anim= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.quick_bit_text);
        tvViewQuickBits.startAnimation(anim);

    }

    /**
     * On a successful login, runs a Graph "me" request for id, names and email. The reply arrives
     * in onCompleted, which either rejects it or hands a filled SocialUser to checkIfUserExist.
     */
    private void setFacebookCallBack() {

        fbSignInButton.registerCallback(callbackManager, new
                FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final AccessToken accessToken = loginResult.getAccessToken();
                        socialUser = new SocialUser();
                        GraphRequest request = GraphRequest.newMeRequest(
                                accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                        // A null body from the Graph request is treated as a
                                        // connection failure and shown as a toast; nothing else
                                        // happens.
                                        if (jsonObject != null) {
                                            SegmentIOUtils.sendClickEvent(MainActivity.this, "signup-page","clicked-facebook-login", new Properties());

                                            // optString returns an empty string when a field is
                                            // absent, so a profile without an email lands here.
                                            // The session is logged out so the user can try again,
                                            // and no server call or progress dialog follows.
                                            if (StringUtils.isEmpty(jsonObject.optString("email"))) {
                                                Snackbar siginInSnackbar = Snackbar.make(view, "Email is mandatory field", Snackbar.LENGTH_SHORT);
                                                siginInSnackbar.show();
                                                LoginManager.getInstance().logOut();
                                            } else {

                                                // Guards against showing the dialog a second time if
                                                // a reply arrives while it is already up.
                                                if(!progressDialog.isShowing()) {
                                                    progressDialog.show();
                                                }

                                                String fbId = jsonObject.optString("id");

                                                SignupData signupData = new SignupData(jsonObject.optString("first_name"), jsonObject.optString("last_name"), jsonObject.optString("email"));
                                                socialUser.setSourceUserId(fbId);
                                                socialUser.setSourceType("Facebook");
                                                if (accessToken != null) {
                                                    socialUser.setAccessToken(accessToken.getToken());
                                                }

                                                socialUser.setSignupData(signupData);
                                                // The picture URL is built from the Facebook id
                                                // alone, so it needs no extra request.
                                                socialUser.setImageUrl("http://graph.facebook.com/v2.5/" + fbId + "/picture?redirect=true&type=large");

                                                // The preferences file and the key use the same
                                                // constant. commit writes synchronously, so the id
                                                // is on disk before checkIfUserExist runs.
                                                SharedPreferences settings = getSharedPreferences(Constants.USER_FACEBOOK_ID, MODE_PRIVATE);
                                                SharedPreferences.Editor editor = settings.edit();
                                                editor.putString(Constants.USER_FACEBOOK_ID, fbId);
                                                editor.commit();

                                                checkIfUserExist(socialUser);

                                            }

                                        } else {
                                            Toast.makeText(getBaseContext(), "Cannot establish connection with facebook server. Try after sometime.", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                });
                        Bundle parameters = new Bundle();
                        // Only these fields are requested, so they are the only values that
                        // optString above can read.
                        parameters.putString("fields", "id,first_name,last_name, email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancel only logs; the screen stays as it is, with no message.
                        Log.i(TAG, "Login cancelled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, "Try login with facebook again");
                        // Logging out after an error drops any partial session, so the next tap
                        // starts a fresh login.
                        LoginManager.getInstance().logOut();
                    }
                });
    }

    /**
     * Walks the button's children and restyles the first TextView it finds, then returns at once;
     * if there is no TextView child, the button keeps its default look. Text size 14 is in sp, the
     * unit setTextSize(float) uses.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton) {
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextSize(14);
                tv.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
                tv.setText("Sign up with Google");
                tv.setTextColor(ContextCompat.getColor(this, R.color.colorSecondary));
                tv.setBackground(ContextCompat.getDrawable(this, R.color.white));
                tv.setCompoundDrawables(ContextCompat.getDrawable(this, R.mipmap.ic_google_24dp), null, null, null);
                return;
            }
        }
    }

    /**
     * Sends a GET to the existence URL with the email substituted into the template and expects a
     * Boolean reply. true leads to socialSignIn; false and null both open SignUpSocialActivity
     * with the SocialUser as an extra, so that screen can finish the sign-up with the same data.
     */
    private void checkIfUserExist(final SocialUser socialUser) {

        BaseHttpAgent<Boolean> socialSignupAgent = new BaseHttpAgent<>(MainActivity.this, new HashMap<String, String>(),
                MessageFormat.format(UrlConstants.GET_IF_USER_EXISTS, socialUser.getSignupData().getEmail()),
                new ResponseListener<Boolean>() {
                    @Override
                    public void response(Boolean user) {
                        // The progress dialog is always dismissed. When the screen is not in the
                        // foreground, the rest of the reply is dropped.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if(isRunning) {

                            // A null reply is treated like false: for example, a body that parses
                            // to null sends the user to SignUpSocialActivity.
                            if (user != null) {
                                if (user) {
                                    socialSignIn(socialUser);
                                } else {
                                    Intent intent=new Intent(MainActivity.this,SignUpSocialActivity.class);
                                    intent.putExtra("socialUser",socialUser);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.enter, R.anim.exit);

                                }
                            } else {
                                Intent intent=new Intent(MainActivity.this,SignUpSocialActivity.class);
                                intent.putExtra("socialUser",socialUser);
                                startActivity(intent);
                                overridePendingTransition(R.anim.enter, R.anim.exit);
                            }
                        }
                    }
                }, new ContextErrorListener() {
            @Override
            public void handleError(int code, String message) {
                    // If dismiss throws, the error is logged rather than passed on, so the
                    // snackbar check below still runs.
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            AppUtils.log("SOCIAL_SIGN_IN", e);
                        }
                    }
                if(isRunning) {
                    Snackbar snackbar = Snackbar
                            .make(view, "Error Sign In", Snackbar.LENGTH_LONG)
                            .setAction("RETRY", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });

                    snackbar.show();
                }
            }
        }, Boolean.class, true);

        // Starts the request; the two listeners above handle its reply.
        socialSignupAgent.get();
    }

    /**
     * Posts the email, the token, the provider name and the provider's user id as JSON. For
     * Facebook the token is the OAuth access token; for Google it is the ID token from
     * handleSignInResult.
     */
    private void socialSignIn(SocialUser user) {

        Map<String, String> m = new HashMap<>();
        m.put("email",user.getSignupData().getEmail());
        m.put("accessToken",user.getAccessToken());
        m.put("sourceType",user.getSourceType());
        m.put("sourceUserId",user.getSourceUserId());

        BaseHttpAgent<User> signUp = new BaseHttpAgent<>(MainActivity.this, new HashMap<String, String>(), UrlConstants.POST_SOCIAL_SIGN_IN, new ResponseListener<User>() {
            @Override
            public void response(User user) {
                // A null user is ignored with no message.
                if(user !=null) {
                    // Tokens are written to preferences before any database work, so they are
                    // stored even if the database saves below fail.
                    storeAuthData(user);
                    // Starts the database handler if it is not already started, because
                    // getDbHandler is used right after.
                    if(!DbHandler.isStarted()) {
                        DbHandler.start(getApplicationContext());
                    }
                    DbHandler dbhandler = DbHandler.getDbHandler();
                    UserData userData = new UserData(user.getId(), user.getFirstName(), user.getLastName(), user.getPhoneNumber(), user.getEmail(), user.getOauth2AccessToken().getAccess_token(), user.getOauth2AccessToken().getRefresh_token(), user.getOauth2AccessToken().getExpires_in(), user.isPhoneNumberVerified());

                    userData.setLocation(user.getLocation());
                    // Takes the first attempt whose selected flag is true, copies its exam id into
                    // userData and writes its names and ids to selectedExamData, the file that the
                    // quick bits button reads. If no attempt is selected, neither userData nor
                    // that file gets an exam.
                    for(SelectedAttempt attempt:user.getSelectedAttempts()) {
                        if(!attempt.getSelected())
                            continue;

                        userData.setExamId(attempt.getExamId());
                        SharedPreferences selectedExamData = getSharedPreferences("selectedExamData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = selectedExamData.edit();
                        editor.putString("selectedAttempt", attempt.getExamAttemptName());
                        editor.putString("selectedExam", attempt.getExamName());
                        editor.putString("selectedExamId", attempt.getExamId());
                        editor.putString("selectedAttemptId",attempt.getExamAttemptId());
                        editor.putString("selectedExamCategory",attempt.getExamCategoryName());
                        editor.commit();
                        break;
                    }
                    // The registration service starts whether or not the saves below succeed.
                    Intent registrationIntent = new Intent(MainActivity.this, RegistrationIntentService.class);
                    startService(registrationIntent);


                    if(user.getImages().size() >0) {
                        // Uses the URL of the first image whose type equals the SMALL size; if
                        // none match, userData keeps no image URL.
                        for(UserImage image:user.getImages()) {
                            if(image.getType().equals(ImageSize.SMALL.getSize())) {
                                userData.setImageUrl(image.getUrl());
                                break;
                            }
                        }
                    }

                    AppUtils.setupUser(user.getFirstName(), user.getEmail());
                    // A null last name gives the first name alone, for example first name F with
                    // no last name gives "F", and F with L gives "F L".
                    SegmentIOUtils.setUpUser(MainActivity.this, user.getLastName() != null ? user.getFirstName()+" "+user.getLastName() : user.getFirstName(), user.getEmail(), String.valueOf(user.getId()),user.getPhoneNumber());

                    // Both saves always run, since each result is stored before the check, even
                    // when the first save fails.
                    boolean isUserDataSaved = dbhandler.saveUserData(userData);
                    boolean isAttemptsSaved = dbhandler.saveSelectedAttempts(user.getSelectedAttempts());

                    // Navigation happens only when both saves succeed; otherwise the user stays
                    // here with an error snackbar.
                    if(isUserDataSaved && isAttemptsSaved) {
                        String userName;

                        if(userData.getLastName() !=null) {
                            userName = userData.getFirstName() + " " + userData.getLastName();
                        } else {
                            userName = userData.getFirstName();
                        }

                        UserSetupUtils.setUpAppLogic(userName, userData.getEmailAddresses(), MainActivity.this);
                        UserSetupUtils.storeCampaignData(MainActivity.this, UserUtmEnum.LOGIN);

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Intent intent = new Intent(MainActivity.this, ClassroomSubscriptionService.class);
                        startService(intent);

                        Intent mainActivityIntent;
                        // Routing: a null or empty phone number opens PhoneActivity; a verified
                        // number opens the dashboard when there are attempts, otherwise exam
                        // enrollment; an unverified number opens MobileVerificationActivity.
                        // examSelected counts all attempts, not only selected ones, so two
                        // attempts with none flagged still pass true.
                        if (user.getPhoneNumber() == null || user.getPhoneNumber().isEmpty()) {
                            mainActivityIntent = new Intent(MainActivity.this, PhoneActivity.class);
                            mainActivityIntent.putExtra("examSelected", user.getSelectedAttempts().size() > 0);

                        } else if (user.isPhoneNumberVerified()) {
                            if (user.getSelectedAttempts().size() > 0) {
                                mainActivityIntent = new Intent(MainActivity.this, GlobalActivity.class);
                                // NEW_TASK with CLEAR_TASK removes this screen from the back
                                // stack, so back does not return to login. The phone and
                                // verification screens keep it underneath.
                                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mainActivityIntent.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.DASHBOARD));
                            } else {
                                mainActivityIntent = new Intent(MainActivity.this, ExamEnrollmentActivity.class);
                                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }

                        } else {
                            mainActivityIntent = new Intent(MainActivity.this, MobileVerificationActivity.class);
                            mainActivityIntent.putExtra("user_id", String.valueOf(user.getId()));
                            mainActivityIntent.putExtra("phoneNumber", user.getPhoneNumber());
                            mainActivityIntent.putExtra("examSelected", user.getSelectedAttempts().size()>0);
                         }
                        startActivity(mainActivityIntent);
                        overridePendingTransition(R.anim.enter, R.anim.exit);
                    } else {
                        Snackbar snackbar = Snackbar
                                .make(view, "Error Sign In", Snackbar.LENGTH_LONG)
                                .setAction("RETRY", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });

                        snackbar.show();
                    }
                }
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int i, String responseObject) {
                Snackbar snackbar = Snackbar
                        .make(view, "Error Social Sign In", Snackbar.LENGTH_LONG)
                        .setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });

                snackbar.show();
            }
        },User.class, true);

        // The map is serialized to JSON and sent as the POST body.
        signUp.post(JsonHandler.stringifyNormal(m));
    }

    /**
     * Saves both OAuth tokens in the "accessToken" preferences file; commit writes synchronously,
     * so they are stored before socialSignIn continues.
     */
    private void storeAuthData(User user) {

        SharedPreferences settings = getSharedPreferences("accessToken", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("refreshToken", user.getOauth2AccessToken().getRefresh_token());
        editor.putString("accessToken", user.getOauth2AccessToken().getAccess_token());
        editor.commit();
    }

    /**
     * The Google result is handled first when the code is RC_SIGN_IN. Every result, including that
     * one, is then passed to the Facebook callback manager, which handles only its own logins.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the Google account picker; its result comes back through onActivityResult with
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("TAG", "handleSignInResult:" + (result != null && result.isSuccess()));
        // A null or failed result does nothing, with no message and no dialog.
        if (result != null && result.isSuccess()) {
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }

            SegmentIOUtils.sendClickEvent(this, "signup-page","clicked-google-login", new Properties());

            GoogleSignInAccount acct = result.getSignInAccount();
            // The display name is split on runs of whitespace: "A B C" gives first name "A" and
            // last name "B", and "C" is dropped. A single word gives a null last name. A missing
            // name becomes "", which splits into one empty string, so the first name is "".
            String[] userName = (acct.getDisplayName() != null ? acct.getDisplayName() : "").split("\\s+");

            SignupData signupData;

            if (userName.length > 1) {
                signupData = new SignupData(userName[0], userName[1], acct.getEmail());
            } else {
                signupData = new SignupData(userName[0], null, acct.getEmail());
            }

            // A local SocialUser, separate from the field that the Facebook path fills.
            SocialUser socialUser = new SocialUser();

            socialUser.setSourceType("Google");
            socialUser.setSourceUserId(acct.getId());
            if (acct.getPhotoUrl() != null) {
                socialUser.setImageUrl(acct.getPhotoUrl().toString());
            }
            // The ID token, present because gso asks for it, is sent in the accessToken field.
            String accessToken = acct.getIdToken();
            socialUser.setAccessToken(accessToken);

            socialUser.setSignupData(signupData);
            checkIfUserExist(socialUser);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen as foreground for the network listeners and logs out of Facebook again,
        // so every return to this screen starts logged out.
        isRunning=true;
        AppEventsLogger.activateApp(this);
        if (LoginManager.getInstance() != null)
            LoginManager.getInstance().logOut();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once cleared, checkIfUserExist replies that arrive while another screen covers this one
        // still dismiss the dialog but show nothing and start nothing.
        isRunning=false;
        AppEventsLogger.deactivateApp(this);
    }

    @Subscribe
    public void onRefreshNeededEvent(RefreshNeededEvent event) {
        NoInternetConnectionLoginDialogFragment.checkAndShow(getSupportFragmentManager());
    }

}

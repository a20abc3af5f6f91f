package com.evlazo.prelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.MobileVerificationActivity;
import com.evlazo.screens.prelogin.activity.SignUpSocialActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLPeerUnverifiedException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SocialSignInTest extends AppTest {

    @After
    public void noGraphProfile() {
        ResponseCache.setDefault(null);
    }

    @Test
    public void explore() throws Exception {
        String[] account = newAccount(true);
        MainActivity main = openMain();
        // Google
        ((ViewGroup) main.findViewById(R.id.google_login_button)).getChildAt(0).performClick();
        Intent google = nextStarted(main);
        System.out.println("DEBUG google " + google);
        GoogleSignInAccount acct = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"google-id-token\",\"email\":\"" + account[0]
                + "\",\"displayName\":\"Asha Rao\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"profile\",\"email\"]}");
        shadowOf(main).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", acct));
        System.out.println("DEBUG google next " + started(main));

        // Facebook
        MainActivity main2 = openMain();
        final String email = "fb." + System.nanoTime() + "@example.com";
        ResponseCache.setDefault(new GraphProfile("{\"id\":\"10001\",\"first_name\":\"Meera\",\"last_name\":\"Nair\",\"email\":\"" + email + "\"}"));
        main2.findViewById(R.id.fb_login_button).performClick();
        Intent fb = nextStarted(main2);
        System.out.println("DEBUG fb " + fb + " " + fb.getExtras());
        Parcelable request = fb.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-access-token", FacebookSdk.getApplicationId(), "10001", Arrays.asList("email", "public_profile"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000L), new Date());
        Parcel parcel = Parcel.obtain();
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(token, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(request, 0);
        parcel.writeInt(-1);
        parcel.setDataPosition(0);
        Parcelable result = (Parcelable) ((Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result")
                .getField("CREATOR").get(null)).createFromParcel(parcel);
        System.out.println("DEBUG result " + result);
        try { shadowOf(main2).receiveResult(fb, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result)); } catch (Throwable e) { e.printStackTrace(System.out); }
        System.out.println("DEBUG current " + AccessToken.getCurrentAccessToken());
        try { started(main2); } catch (Throwable e) { System.out.println("DEBUG " + e); }
        com.facebook.GraphResponse r = com.facebook.GraphRequest.newMeRequest(token, null).executeAndWait();
        System.out.println("DEBUG direct " + r + " " + (r.getError() != null ? r.getError().getException() : null));
        if (r.getError() != null && r.getError().getException() != null) r.getError().getException().printStackTrace(System.out);
        System.out.println("DEBUG toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " exec " + FacebookSdk.getExecutor());
        for (Thread t : Thread.getAllStackTraces().keySet()) { StackTraceElement[] st = t.getStackTrace(); StringBuilder b = new StringBuilder(); for (int i = 0; i < Math.min(8, st.length); i++) b.append(" | ").append(st[i]); System.out.println("DEBUG thread " + t.getName() + b); }
        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) if (l.type >= 4 || l.throwable != null) System.out.println("DEBUG log " + l.tag + " " + l.msg + " " + l.throwable);
        Intent signUp = started(main2);
        System.out.println("DEBUG fb next " + signUp + " " + signUp.getExtras());
    }

    static MainActivity openMain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(start)).setup().get();
    }

    static Intent started(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted(activity);
                return next[0] != null && !next[0].getComponent().getClassName().endsWith("Service");
            }
        });
        return next[0];
    }

    /** Facebook's Graph server as far as the app asks it: the signed-in person's profile ("me"). */
    static final class GraphProfile extends ResponseCache {
        private final String profile;

        GraphProfile(String profile) {
            this.profile = profile;
        }

        @Override
        public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            System.out.println("DEBUG graph " + method + " " + uri);
            if (!"GET".equals(method) || uri.getHost() == null || !uri.getHost().startsWith("graph.") || !uri.getPath().endsWith("/me")) {
                return null;
            }
            return new SecureCacheResponse() {
                @Override
                public Map<String, List<String>> getHeaders() {
                    Map<String, List<String>> headers = new HashMap<>();
                    headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
                    headers.put("Content-Type", Collections.singletonList("application/json; charset=UTF-8"));
                    return headers;
                }

                @Override
                public InputStream getBody() {
                    return new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8));
                }

                @Override
                public String getCipherSuite() {
                    return "TLS_AES_128_GCM_SHA256";
                }

                @Override
                public List<Certificate> getLocalCertificateChain() {
                    return null;
                }

                @Override
                public List<Certificate> getServerCertificateChain() throws SSLPeerUnverifiedException {
                    throw new SSLPeerUnverifiedException("a stand-in answer");
                }

                @Override
                public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
                    throw new SSLPeerUnverifiedException("a stand-in answer");
                }

                @Override
                public Principal getLocalPrincipal() {
                    return null;
                }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection connection) {
            return null;
        }
    }
}

package com.evlazo.prelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evlazo.AppTest;
import com.evlazo.R;
import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.SignInActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the prelogin tests share: the screens a new user passes through, and what they show. */
abstract class PreloginTest extends AppTest {

    /** A ten-digit number no account has yet. */
    static String freshPhone() {
        return String.valueOf(9000000000L + (System.nanoTime() % 1000000000L));
    }

    /** An account signed up on another device whose phone is not verified yet: {email, phone}. */
    static String[] unverifiedAccount() throws Exception {
        String email = "new." + System.nanoTime() + "@example.com";
        String phone = freshPhone();
        JsonNode user = api("POST", "api/v1/users", null, map("firstName", "Ravi", "lastName", "Iyer",
                "email", email, "phoneNumber", phone, "password", PASSWORD));
        assertTrue(user.toString(), user.has("id"));
        return new String[]{email, phone};
    }

    /** MainActivity, as the launcher opens it on a fresh install. */
    static MainActivity openMain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(start)).setup().get();
    }

    static SignInActivity openSignIn() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.login_text).performClick();
        return follow(main, SignInActivity.class);
    }

    /** Waits for the screen the activity opens next, checks it is of the given class and runs it. */
    static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent next = next(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Waits for the next screen the activity opens. */
    static Intent next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        await("the next screen after " + from.getClass().getSimpleName(), () -> (next[0] = nextStarted(from)) != null);
        return next[0];
    }

    /**
     * AppTest.waitFor with a faster clock: some screens move on only once their snackbar has
     * timed out (2.75 s of the main looper's clock).
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Types into a field as a user does: the field takes the focus first. */
    static EditText type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.requestFocus();
        // Robolectric's activity reports the focused view only when told.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
        return field;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits until a snackbar on the screen shows the text. */
    static void waitForSnackbar(final Activity activity, final String text) throws Exception {
        await("a snackbar saying \"" + text + "\"", () -> snackbars(activity.getWindow().getDecorView(), new ArrayList<String>()).contains(text));
    }

    private static List<String> snackbars(View view, List<String> texts) {
        if (view.getId() == R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                snackbars(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}

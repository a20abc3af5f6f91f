package com.evlazo;

import android.content.Intent;

import com.evlazo.screens.prelogin.activity.MainActivity;
import com.evlazo.screens.prelogin.activity.StartActivity;
import com.evlazo.screens.sidebar.activity.GlobalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void freshInstallLandsOnMainActivity() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = nextStarted(start);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void signedInUserWithAnAttemptStartsOnTheDashboard() throws Exception {
        String[] account = newAccount(true);
        assertEquals(GlobalActivity.class.getName(), signIn(account[0]).getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = nextStarted(start);
        assertEquals(GlobalActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(GlobalActivity.class, next).setup();
    }
}

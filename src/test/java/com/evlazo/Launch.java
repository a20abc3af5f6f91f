package com.evlazo;

import android.app.Activity;
import android.content.Intent;

import com.evlazo.screens.prelogin.activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The program's start on this machine (README: mvn test -Dtest=Launch): the stand-in API server runs
 * in-process, and the launcher activity starts under Robolectric, its host here; it prints the
 * screen that the launcher hands on to.
 */
public class Launch extends AppTest {

    @Test
    public void start() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = nextStarted(start);
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Stand-in API server: " + server.baseUrl());
        System.out.println("StartActivity (the launcher) landed on: " + screen.getClass().getSimpleName());
    }
}

package com.wellanor;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://www.trips.example";
    static final String TRACKED_HOME = HOME + "/?utm_source=application&utm_medium=mobile";
    static final String TRIP = HOME + "/trip/7";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ShadowWebView page;

    @Before
    public void resetNextUrl() {
        MainActivity.nextUrl = MainActivity.initialUrlFirstTime;
    }

    // as the launcher starts the app: the manifest's MAIN/LAUNCHER activity, created and resumed
    void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.wellanor");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        page = shadowOf(webView);
        shadowOf(activity).clearNextStartedActivities(); // the permission request
    }

    @Test
    public void startsFullScreenOnTheTrackedHomePageAndAsksForLocation() {
        launch();
        assertEquals(TRACKED_HOME, page.getLastLoadedUrl());
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getGeolocationEnabled() && settings.getDomStorageEnabled());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        MainActivity.nextUrl = "trips";
        launch();
        assertEquals(HOME, page.getLastLoadedUrl());
    }

    @Test
    public void openedNotificationShowsItsUrlOnResume() throws Exception {
        launch();
        OneSignal.notificationOpened("New trip", "In the north", new JSONObject().put("url", TRIP));
        controller.pause().resume();
        assertEquals(TRIP, page.getLastLoadedUrl());

        OneSignal.notificationOpened("Hello", "No page", new JSONObject().put("id", 3));
        webView.loadUrl(HOME);
        controller.pause().resume();
        assertEquals(TRIP, page.getLastLoadedUrl());
    }
}

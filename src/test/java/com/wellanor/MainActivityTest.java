/*
 * Robolectric tests that start MainActivity as the launcher would, then feed its WebViewClient and
 * WebChromeClient the calls the page engine would make, and check the URL the WebView last loaded,
 * the intent the activity started and the dialogs it showed. MainActivity.nextUrl is static, so it
 * outlives each activity and is reset before every test. launch() fills the controller, activity,
 * webView and page fields and must run before any helper. open() feeds one URL through the client,
 * assertStarted() consumes one started intent, and install() makes an implicit intent resolvable
 * so the activity's "app present" branches can be reached.
 */
package com.wellanor;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.Intent.ACTION_VIEW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * TRACKED_HOME is what a first launch loads, and HOME is what later launches and the
     * resume-after-failure path load.
     */
    static final String HOME = "https://www.trips.example";
    static final String TRACKED_HOME = HOME + "/?utm_source=application&utm_medium=mobile";
    static final String TRIP = HOME + "/trip/7";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ShadowWebView page;

    @Before
    public void resetNextUrl() {
        // Without this, a value left by an earlier test would make launch() start as a relaunch
        // and load HOME instead of TRACKED_HOME.
        MainActivity.nextUrl = MainActivity.initialUrlFirstTime;
    }

    // as the launcher starts the app: the manifest's MAIN/LAUNCHER activity, created and resumed
    void launch() {
        // Asking the package manager for the launch intent resolves the manifest's MAIN/LAUNCHER
        // entry, so the activity gets the same intent the home screen would send.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.wellanor");
        // setup() drives create, start, post-create, resume and visible, so everything
        // MainActivity does on start has run before the test continues.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        page = shadowOf(webView);
        // Drops whatever was started while the activity was being created, so assertStarted() in a
        // test sees only intents caused by that test's own calls.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
    }

    // what the page engine hands the client for a url
    WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed URL and every other method with false, so the
        // client may only call methods on it that return boolean or Uri.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
    }

    boolean open(String url) {
        // True means the client took the URL over itself (loaded it, started an intent or ignored
        // it), and false would leave the load to the WebView.
        return page.getWebViewClient().shouldOverrideUrlLoading(webView, request(url));
    }

    void assertStarted(Intent expected) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Intent has no value equality, so both sides are compared as toUri(0) strings; a null
        // expected means nothing must have been started since the last check.
        assertEquals(expected == null ? null : expected.toUri(0), started == null ? null : started.toUri(0));
    }

    void install(String action, String scheme) {
        // Registers a fake activity "app.<scheme>/App" whose filter has the DEFAULT category,
        // which implicit startActivity resolution needs, so intents for that action and scheme
        // resolve.
        ComponentName app = new ComponentName("app." + scheme, "App");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void startsFullScreenOnTheTrackedHomePageAndAsksForLocation() {
        launch();
        assertEquals(TRACKED_HOME, page.getLastLoadedUrl());
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getGeolocationEnabled() && settings.getDomStorageEnabled());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With nextUrl no longer the first-time value, a relaunch loads the plain HOME without the
        // tracking parameters.
        MainActivity.nextUrl = "trips";
        launch();
        assertEquals(HOME, page.getLastLoadedUrl());
    }

    @Test
    public void spinnerShowsWhileAPageLoads() {
        launch();
        View spinner = activity.findViewById(R.id.progressBar);
        page.getWebViewClient().onPageFinished(webView, TRACKED_HOME);
        assertEquals(View.GONE, spinner.getVisibility());
        page.getWebViewClient().onPageStarted(webView, TRIP, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void rationaleDialogAsksForLocationOnlyOnConfirm() {
        // When the rationale should be shown, launch opens the explanation dialog first instead of
        // requesting the permission directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("אשר בקשת גישה למיקומך לאפליקציית 'מסלולים'", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click handler is posted, so the main looper must run before the missing request can
        // be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // the site's geolocation prompt asks again, and gets no answer while the permission is missing
        List<String> answers = new ArrayList<>();
        // While the permission is missing, the site's prompt reopens the dialog and the callback
        // is never called, so the list stays empty.
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> answers.add(origin));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("אשר", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void geolocationIsGrantedToTheAppOriginOnly() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        launch();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, callback);
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.other.example", callback);
        // The app's own origin is allowed and retained; any other origin gets false for both.
        assertEquals(List.of(HOME + " true true", "https://maps.other.example false false"), answers);
    }

    @Test
    public void telLinkDialsWhenTheDeviceHasADialer() {
        launch();
        // Without a dialer the link is still taken over (true) but nothing starts; once a DIAL
        // handler exists, ACTION_DIAL with the same tel: URI is started and the page stays on
        // TRACKED_HOME.
        assertTrue(open("tel:0501234567"));
        assertStarted(null);
        install(Intent.ACTION_DIAL, "tel");
        open("tel:0501234567");
        assertStarted(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0501234567")));
        assertEquals(TRACKED_HOME, page.getLastLoadedUrl());
    }

    @Test
    public void whatsappLinkSendsTheAppLinkOrOpensItsStorePage() {
        launch();
        // With the trip link left unencoded in the query, only TRIP becomes EXTRA_TEXT; with it
        // encoded, the whole decoded text "Look " + TRIP is sent, both aimed at the com.whatsapp
        // package.
        String share = "https://api.whatsapp.com/send?text=Look%20" + TRIP;
        assertTrue(open(share));
        assertStarted(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, TRIP).setType("text/plain").setPackage("com.whatsapp"));
        open("https://api.whatsapp.com/send?text=Look%20" + Uri.encode(TRIP));
        assertStarted(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Look " + TRIP).setType("text/plain").setPackage("com.whatsapp"));

        // With checkActivities on, startActivity throws when nothing resolves; only an https VIEW
        // handler is installed, so the WhatsApp send fails and its Play Store page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(ACTION_VIEW, "https");
        open(share);
        assertStarted(new Intent(ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
    }

    @Test
    public void wazeLinkNavigatesOrOpensTheMarket() {
        launch();
        assertTrue(open("https://waze.com/ul?ll=32.08,34.78"));
        assertStarted(new Intent(ACTION_VIEW, Uri.parse("https://www.waze.com/ul?ll=32.08,34.78&navigate=yes")));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only a market: handler exists, so the rewritten https intent cannot resolve and the
        // market details page for com.waze is opened.
        install(ACTION_VIEW, "market");
        open("https://waze.com/ul?ll=32.08,34.78");
        assertStarted(new Intent(ACTION_VIEW, Uri.parse("market://details?id=com.waze")));

        // Other waze.com pages are taken over but neither opened outside nor loaded inside.
        assertTrue(open("https://www.waze.com/live-map"));
        assertStarted(null);
        assertEquals(TRACKED_HOME, page.getLastLoadedUrl());
    }

    @Test
    public void facebookShareOpensOutsideTheApp() {
        launch();
        String share = "https://www.facebook.com/sharer/sharer.php?u=" + TRIP;
        assertTrue(open(share));
        assertStarted(new Intent(ACTION_VIEW, Uri.parse(share)));
    }

    @Test
    public void shopAndPartnerPagesOpenInTheBrowserButPartnerLoginStaysInside() {
        launch();
        String login = "https://www.travelpartner.example/he/user/login";
        // The partner's login page is loaded in the WebView, not handed to the browser.
        open(login);
        assertEquals(login, page.getLastLoadedUrl());
        assertStarted(null);

        for (String outside : new String[] {"https://shop.trips.example/boots", "https://www.travelpartner.example/he/trek"}) {
            assertTrue(open(outside));
            assertStarted(new Intent(ACTION_VIEW, Uri.parse(outside)));
            // After each outside link the very next in-app link is swallowed: true is returned,
            // nothing starts and the WebView stays on the login page.
            assertTrue(open(TRIP)); // the page's next link is ignored
            assertStarted(null);
            assertEquals(login, page.getLastLoadedUrl());
        }
    }

    @Test
    public void otherLinksLoadInsideAndShowOnResumeInvalidOnesAreBlocked() {
        launch();
        assertTrue(open(TRIP));
        assertEquals(TRIP, page.getLastLoadedUrl());
        // A URL with a space is refused, so the last loaded URL stays TRIP.
        assertTrue(open(HOME + "/a trip"));
        assertEquals(TRIP, page.getLastLoadedUrl());
        // Loading HOME directly and then pausing and resuming shows that resume reloads the last
        // URL accepted through the client, TRIP.
        webView.loadUrl(HOME);
        controller.pause().resume();
        assertEquals(TRIP, page.getLastLoadedUrl());
        assertStarted(null);
    }

    @Test
    public void backGoesBackThroughHistoryToThePlainHomePageThenCloses() {
        launch();
        page.pushEntryToHistory(TRACKED_HOME);
        page.pushEntryToHistory(HOME + "/trips");
        page.pushEntryToHistory(TRIP);
        // With three history entries, the first back press goes back once; the second loads HOME
        // instead of another goBack and keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(HOME, page.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        launch();
        // A fresh launch has no history, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedNotificationShowsItsUrlOnResume() throws Exception {
        launch();
        // The handler registered at init receives the notification; its additionalData "url" is
        // loaded on the next resume.
        OneSignal.notificationOpened("New trip", "In the north", new JSONObject().put("url", TRIP));
        controller.pause().resume();
        assertEquals(TRIP, page.getLastLoadedUrl());

        // A notification without a "url" key changes nothing, so resume still shows TRIP rather
        // than the HOME loaded meanwhile.
        OneSignal.notificationOpened("Hello", "No page", new JSONObject().put("id", 3));
        webView.loadUrl(HOME);
        controller.pause().resume();
        assertEquals(TRIP, page.getLastLoadedUrl());
    }

    @Test
    public void failedTelOrWhatsappLoadGoesBackOtherFailuresResumeHome() {
        launch();
        page.pushEntryToHistory(HOME);
        page.pushEntryToHistory(TRIP);
        page.pushEntryToHistory(HOME + "/trips");
        WebResourceError error = new WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "not found"; }
        };
        // Failures on a tel: or whatsapp: request each go back one entry, giving two goBack calls.
        page.getWebViewClient().onReceivedError(webView, request("tel:0501234567"), error);
        page.getWebViewClient().onReceivedError(webView, request("whatsapp://send?text=" + TRIP), error);
        assertEquals(2, page.getGoBackInvocations());

        // Failure on an ordinary page does not go back; instead the next resume loads HOME.
        page.getWebViewClient().onReceivedError(webView, request(TRIP), error);
        assertEquals(2, page.getGoBackInvocations());
        controller.pause().resume();
        assertEquals(HOME, page.getLastLoadedUrl());
    }
}

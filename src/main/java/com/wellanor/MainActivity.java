/*
 * Hosts a full-screen WebView that opens the site's landing address and sends each link the page
 * follows through shouldOverrideUrl. That method either loads the link in place or hands it to a
 * dialer, share, navigation or browser intent. The static nextUrl is shared state: onCreate and
 * onResume load it, while in-place navigation and opened push notifications overwrite it. A failed
 * load resets it to the plain landing address, so the page shown on returning to the activity
 * depends on whichever of these wrote it last. Location permission is asked for at startup and
 * again whenever a page on the landing origin requests geolocation.
 */
package com.wellanor;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code that tags the location permission request so a result callback can tell it
     * apart from other requests.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    static String initialUrl = "https://www.trips.example";

    //used for installation tracking
    static String initialUrlFirstTime = initialUrl+"/?utm_source=application&utm_medium=mobile";


    /**
     * Static, so it outlives a single activity instance while the process lives. It starts with
     * the tracking parameters so the first load is tagged, and onBackPressed compares history
     * entries against that tracked address.
     */
    static String nextUrl = initialUrlFirstTime;

    private WebView webView;
    private ProgressBar spinner;

    /**
     * Links starting with this prefix leave the app for an external browser, except the pages
     * listed in inAppLametayel.
     */
    private String lametayelPrefix = "https://www.travelpartner.example";
    private String whatsappPrefix = "https://api.whatsapp.com/send?text=";
    private String navigatePrefix = "https://waze.com/";
    private String facebookPrefix = "https://www.facebook.com/sharer/sharer.php?u=";
    /**
     * sendToWaze builds its outgoing link as wazeUrlPrefix, then the coordinates, then
     * wazeUrlSufix.
     */
    private String wazeUrlPrefix = "https://www.waze.com/ul?ll=";
    private String wazeUrlSufix = "&navigate=yes";
    private String telPrefix = "tel:";
    private String ignoreWazeUrlPrefix = "https://www.waze.com/";
    private String ignoreWhatsappPrefix = "whatsapp://send?";

    /**
     * Checked before the in-app exceptions, so any link with this prefix goes to the browser
     * regardless of inAppLametayel.
     */
    private String adPrefix = "https://shop";

    /**
     * Matched with startsWith, so the last entry also keeps every deeper path under /he/user
     * inside the WebView, along with the login entry it already covers.
     */
    private String[] inAppLametayel = {"https://www.travelpartner.example/fblogin.php", "https://www.travelpartner.example/he/user/login", "https://www.travelpartner.example/he/user"};

    //set after a url was handed to the browser, the next url override is then ignored
    private Boolean wasSentToBrowser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // Remember that you should never show the action bar if the
        // status bar is hidden, so hide that too if necessary.
        ActionBar actionBar = getActionBar();
        // getActionBar returns the framework action bar, which can be null under an AppCompat
        // theme; hence the check.
        if (actionBar!=null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_main);

        spinner = findViewById(R.id.progressBar);


        //start requesting location information permission so it can be used in the webiew
        checkLocationPermission();

        // OneSignal Initialization
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // JavaScript, geolocation and DOM storage are enabled before the first load so the initial
        // page can use them.
        webView = findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);

        //enable in web view location information use
        webView.getSettings().setGeolocationEnabled(true);
        //enable local storage in web view
        webView.getSettings().setDomStorageEnabled(true);

        // A nextUrl that fails to parse as both a URL and a URI, such as a value stored by the
        // notification handler, falls back to the landing address without tracking parameters.
        if (!urlIsValid(nextUrl)) nextUrl = initialUrl;
        webView.loadUrl(nextUrl);


        webView.setWebChromeClient(new WebChromeClient() {
            // Geolocation is refused, without being remembered, for any origin whose scheme, host
            // or port differs from the landing address. For the landing origin it is granted and
            // remembered only when fine location is already held. Otherwise
            // checkLocationPermission starts a permission request and the callback is not answered
            // here.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (!isAppOrigin(origin))
                    callback.invoke(origin, false, false);
                else if (checkLocationPermission())
                    callback.invoke(origin, true, true);
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //show progressbar on page start
                spinner.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                //remove progressbar once the page finished loading
                spinner.setVisibility(View.GONE);
            }

            // Both overloads pass the URL to shouldOverrideUrl, so the routing rules live in one
            // place.
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                Log.e("Notification", "shouldOverrideUrlLoading with String");
                return shouldOverrideUrl(view, url);
            }

            // From API 24 on, the framework calls this request-based overload.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.e("Notification", "shouldOverrideUrlLoading with request");
                return shouldOverrideUrl(view, request.getUrl().toString());
            }

            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);

                Log.e("Notification", "url failed "+req.getUrl()+"error="+rerr.toString());

                if (req.getUrl().toString().startsWith(ignoreWhatsappPrefix) ||
                        req.getUrl().toString().startsWith(telPrefix)) {
                    //go back to last page, prevent replacement
                    webView.goBack();
                } else
                    nextUrl = initialUrl;


            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the foreground. This lets a URL stored by the
        // notification handler become the page shown when the notification brings the app forward.
        webView.loadUrl(nextUrl);
    }

    @Override
    public void onBackPressed() {
        // Looks one entry back in a copy of the history. If that entry's original URL is the
        // tracked first-launch address, the plain landing address is loaded as a new entry instead
        // of revisiting the tracked one.
        if (webView.canGoBack()) {
            WebBackForwardList ls = webView.copyBackForwardList();
            WebHistoryItem previousItem = ls.getItemAtIndex(ls.getCurrentIndex() - 1);
            // E.g. history [initialUrlFirstTime, page A] at index 1: the item at index 0 matches,
            // so initialUrl is loaded rather than going back.
            if (previousItem.getOriginalUrl().equals(initialUrlFirstTime))
                webView.loadUrl(initialUrl);
            else
                webView.goBack();
        }
        else {
            // With no history left, the default handling finishes the activity.
            super.onBackPressed();
        }
    }


    /****************************************

     Section for interpreting url and enabling native programs

     ****************************************/

    private Boolean shouldOverrideUrl(WebView view, String url) {
        // Every branch returns true, so the WebView never navigates on its own; in-place loads
        // happen through the explicit view.loadUrl in the last branch, which also records the URL
        // in nextUrl. Order matters: the one-shot wasSentToBrowser flag is checked first, tel:
        // links are handled before the validity check whether or not java.net.URL accepts that
        // scheme, and the browser check runs after the app-specific prefixes.
        Boolean res = false;
        Log.e("Notification", "shouldOverrideUrlLoading"+"url="+url+"  nextURL="+nextUrl);

        // After a link was handed to the browser, the next navigation reported here is swallowed
        // once and the flag clears.
        if (wasSentToBrowser) {
            wasSentToBrowser = false;
            res = true;
        } else if (url.startsWith(telPrefix)) {
            openCall(url);
            res = true;
        } else if (!urlIsValid(url)) {
            // Links that fail to parse are blocked without any other action.
            res = true;
        } else if (url.startsWith(whatsappPrefix)) {
            sendWhatapp(url);
            res = true;
        } else if (url.startsWith(navigatePrefix)) {
            sendToWaze(url);
            res = true;
        } else if (url.startsWith(facebookPrefix))
        {
            shareOnFacebook(view, url);
            res = true;
        } else if (url.startsWith(ignoreWazeUrlPrefix))
        {
            res = true;
        } else if (openInBrowser(url)) {
            // Set before startActivity so the next navigation the WebView reports is ignored.
            wasSentToBrowser = true;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(browserIntent);
            res = true;
        } else
        {
            // Loads in place and remembers the URL so onResume reopens this page.
            view.loadUrl(url);
            nextUrl = url;
            res = true;
        }
        return res;
    }

    private Boolean openInBrowser(String url)
    {
        // True for the ad prefix, or for lametayelPrefix pages not starting with an inAppLametayel
        // entry. E.g. .../he/user/settings matches the third entry and stays in the app, while
        // .../he/trips goes to the browser.
        Boolean res = false;

        if (url.startsWith(adPrefix))
            res = true;
        else
        {
            for (int i=0; i<inAppLametayel.length; i++)
                if (url.startsWith(inAppLametayel[i]))
                    return false;

            if (url.startsWith(lametayelPrefix)) res = true;
        }

        return res;
    }

    private boolean isAppOrigin(String origin)
    {
        if (origin == null) return false;
        Uri o = Uri.parse(origin);
        Uri base = Uri.parse(initialUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(o.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(o.getHost())
                && base.getPort() == o.getPort();
    }

    private Boolean urlIsValid(String url)
    {
        // The string must pass both URL parsing and conversion to URI; either failure prints the
        // stack trace and yields false. A null string makes the URL constructor throw
        // MalformedURLException, so null also gives false.
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        try {
            u.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void openCall(String telUrl)
    {
        Log.e("openCall", telUrl);
        try {
            // The number is everything after "tel:", e.g. tel:12345 gives 12345. ACTION_DIAL only
            // opens the dialer with the number filled in, and resolveActivity skips the launch
            // when no app handles it.
            int index = telPrefix.length();
            String number = telUrl.substring(index);
            Log.e("Telephone", number);
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel",number,null));
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivity(intent);

        } catch(ActivityNotFoundException e) {
            Log.e("telephone", e.getMessage());
        }
    }

    private void sendWhatapp(String whatsAppMessage)
    {
        Log.e("Notification", "Send whatsapp ");
        try {
            int appLinkIndex =  whatsAppMessage.indexOf(initialUrl);
            String text = appLinkIndex < 0 ? Uri.parse(whatsAppMessage).getQueryParameter("text")
                    : whatsAppMessage.substring(appLinkIndex);
            Log.e("Notification", "Send whatsapp, text="+text);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            // Restricted to this one package; when it is absent, startActivity throws
            // ActivityNotFoundException and the catch opens the store page instead.
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        } catch(ActivityNotFoundException e) {
            Log.e("Whatsapp", e.getMessage());
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
            startActivity(intent);
        }
    }


    private void sendToWaze(String url)
    {
        try {
            int index = url.indexOf("ll=");
            String location = url.substring(index+3);

            String wazeUrl = wazeUrlPrefix+location+wazeUrlSufix;
            Log.e("Notification", "Send to waze url="+wazeUrl);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeUrl));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Waze", e.getMessage());
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.waze"));
            startActivity(intent);
        }
    }


    private void shareOnFacebook(WebView view, String url)
    {

        // The sharer link opens as an ACTION_VIEW intent rather than in the WebView.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        startActivity(intent);
    }


    /****************************************

     Section for handling notifications

     ****************************************/

    private class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

            // Fires when a notification is opened; its "url" data becomes the next page to load.

            @Override
            public void notificationOpened(OSNotificationOpenResult result) {
                // additionalData can be null when the notification carries no custom data.
                // optString with a null fallback leaves url null when the key is absent.
                JSONObject data = result.notification.payload.additionalData;
                String url = null;
                if (data != null) {
                    url = data.optString("url", null);
                }

                Log.i("Notification received", "Title="+result.notification.payload.title+"  body="+result.notification.payload.body+"  url="+url);

                if (url != null) {
                    // Only stores the URL; the page changes when onResume or onCreate next loads
                    // nextUrl.
                    nextUrl = url;
                }

            }
        }

    /****************************************

     Section location permission setup

     ****************************************/

    public boolean checkLocationPermission() {
        //check permission
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Returns true only when fine location is already granted. Otherwise it starts a request,
        // showing an explanatory dialog first when the system says a rationale is due, and returns
        // false at once because the answer arrives later.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The request is made only if the user taps the positive button; the negative
                // button just closes the dialog.
                new AlertDialog.Builder(this, R.style.MyDialogTheme)
                        .setTitle("אשר בקשת גישה למיקומך לאפליקציית 'מסלולים'")
                        .setMessage("לצורך מיקומך על גבי המפה")
                        .setPositiveButton("אשר", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(MainActivity.this
                                        , new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .setNegativeButton("בטל", null)
                        .create()
                        .show();

            } else
                ActivityCompat.requestPermissions(this
                        , new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            return false;
        } else
            return true;
    }





}

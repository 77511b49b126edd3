/*
 * Drives OperatorActivity under Robolectric, reading its views by position and its WebView through
 * ShadowWebView. It plays the WebView's part by calling the client, chrome client, download
 * listener and JavaScript bridge directly. The page helper stands in for a real load, since the
 * shadow only records loadUrl. The menu helper opens the header's popup and picks an item by id.
 * Tests cover first-launch cache clearing, tabs, link routing, the error notice and refresh, the
 * overflow menu, geolocation prompts, the photo picker, fleet place lookups, and back navigation
 * with saved state.
 */
package in.weldano.operator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FleetPlacesTest.StoredGeocoder.class, OperatorActivityTest.PickedFiles.class})
public class OperatorActivityTest {
    /** Robolectric's WebView has no provider behind parseResult; this gives the picked URI as the platform does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PickedFiles {
        @Implementation
        protected static Uri[] parseResult(int result, Intent data) {
            // Gives one URI only for RESULT_OK with data carrying a URI; anything else yields
            // null, as for a cancelled pick.
            return result == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    // The address the activity is expected to load on launch and on refresh from an error.
    private static final String HOME = OperatorActivity.SITE + "/operator?app=operator";
    private ActivityController<OperatorActivity> controller;
    private OperatorActivity activity;
    private WebView portal;
    private ShadowWebView web;

    @Before public void launch() {
        // setup runs create, start and resume, so the home load and the cache check have already
        // happened when each test begins.
        controller = Robolectric.buildActivity(OperatorActivity.class).setup();
        activity = controller.get();
        portal = activity.findViewById(R.id.portal);
        web = shadowOf(portal);
    }

    // The activity's own layout root: header first, error notice third, tab bar last.
    private ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    private ViewGroup tabBar() { return (ViewGroup) root().getChildAt(root().getChildCount() - 1); }
    // Index of the first selected view among the first five tabs, or -1 when none is lit.
    private int litTab() { for (int i = 0; i < 5; i++) if (tabBar().getChildAt(i).isSelected()) return i; return -1; }

    /** Loads a page as the WebView would report it: the URL becomes current and the client hears of it. */
    private void page(String url) {
        // loadUrl alone only records the URL in the shadow. The client callbacks are then called
        // by hand, so the activity updates tabs and the notice as after a real load.
        portal.loadUrl(url);
        web.getWebViewClient().onPageStarted(portal, url, null);
        web.getWebViewClient().onPageFinished(portal, url);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Every request reports a GET with a gesture and no redirect, so only the URL and the
        // main-frame flag vary between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void menu(int item) {
        ((ViewGroup) root().getChildAt(0)).getChildAt(2).performClick();
        // The shadow keeps the popup just shown, and its listener is fired directly with the item
        // found by id. Item numbers passed to menu are therefore menu ids, not positions.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test public void launchShowsHeaderHomeAndClearsCacheOncePerLayout() {
        ViewGroup header = (ViewGroup) root().getChildAt(0);
        assertNotNull(((ImageView) header.getChildAt(0)).getDrawable());
        assertEquals("Tourist Bus  /  Operator", ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals(0, litTab());
        assertEquals(HOME, web.getLastLoadedUrl());
        // First launch finds no stored layout version, clears the WebView cache and stores the
        // current version. A second activity on the same preferences finds it and does not clear
        // again.
        assertTrue(web.wasClearCacheCalled());
        assertEquals("1.1.6", activity.getSharedPreferences("operator", Activity.MODE_PRIVATE).getString("layout_version", null));
        WebView second = Robolectric.buildActivity(OperatorActivity.class).setup().get().findViewById(R.id.portal);
        assertFalse(shadowOf(second).wasClearCacheCalled());
    }

    @Test public void tabsOpenTheirPathsAndFollowThePage() {
        // Tab 2 loads the drivers view, with app=operator added to the query.
        tabBar().getChildAt(2).performClick();
        assertEquals(OperatorActivity.SITE + "/operator/fleet?tab=drivers&app=operator", web.getLastLoadedUrl());
        // One page per tab, in tab order. The drivers query must light tab 2 while the bare fleet
        // path lights tab 1, and a path below buses lights tab 4.
        String[] pages = {"/operator", "/operator/fleet", "/operator/fleet?tab=drivers", "/operator/messages", "/operator/buses/new"};
        for (int i = 0; i < pages.length; i++) {
            page(OperatorActivity.SITE + pages[i]);
            assertEquals(i, litTab());
        }
    }

    @Test public void linksStayInPlaceGoOutsideOrAreRefused() {
        WebViewClient client = web.getWebViewClient();
        // A same-origin main-frame link loads in place, so it is not overridden.
        assertFalse(client.shouldOverrideUrlLoading(portal, request(OperatorActivity.SITE + "/operator/fleet", true)));
        // An embedded map in a subframe is allowed to load.
        assertFalse(client.shouldOverrideUrlLoading(portal, request("https://www.google.com/maps/embed?pb=1", false)));
        // Any other outside subframe load is blocked and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(portal, request("https://elsewhere.example/page", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An outside https link in the main frame is blocked here and handed to an ACTION_VIEW
        // intent instead.
        assertTrue(client.shouldOverrideUrlLoading(portal, request("https://elsewhere.example/page", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/page", view.getDataString());
        // An intent: link is refused with a toast and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(portal, request("intent://scan#Intent;end", true)));
        assertEquals("This link is not supported.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A download is passed to a viewer intent on its URL.
        web.getDownloadListener().onDownloadStart("https://files.example/report.pdf", "", "", "application/pdf", 1);
        assertEquals("https://files.example/report.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void failuresShowTheNoticeAndRefreshGoesHome() {
        // The notice is the layout root's third child and stays hidden while the page is fine.
        TextView notice = (TextView) root().getChildAt(2);
        page(OperatorActivity.SITE + "/operator/fleet");
        // An error on a subresource such as an image leaves the notice hidden; only a main-frame
        // error shows it.
        web.getWebViewClient().onReceivedError(portal, request(OperatorActivity.SITE + "/logo.png", false), null);
        assertEquals(View.GONE, notice.getVisibility());
        web.getWebViewClient().onReceivedError(portal, request(OperatorActivity.SITE + "/operator/fleet", true), null);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // Menu item 0 while the notice is up loads home rather than reloading the failed page.
        menu(0);
        assertEquals(HOME, web.getLastLoadedUrl());
        // A finished load hides the notice again.
        page(HOME);
        assertEquals(View.GONE, notice.getVisibility());
        // A 404 on the main frame keeps the notice hidden, while the 500 below shows it.
        web.getWebViewClient().onReceivedHttpError(portal, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertEquals(View.GONE, notice.getVisibility());
        web.getWebViewClient().onReceivedHttpError(portal, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 500, "Server Error", Map.of(), null));
        assertEquals(View.VISIBLE, notice.getVisibility());
        // With the page loaded and no notice, the same item reloads in place, adding exactly one
        // reload.
        page(HOME);
        int reloads = web.getReloadInvocations();
        menu(0);
        assertEquals(reloads + 1, web.getReloadInvocations());
    }

    @Test public void menuPrintShareAndSignOut() {
        page(OperatorActivity.SITE + "/operator/fleet");
        // Print on the fleet list without an open bus QR only shows a hint.
        menu(1);
        assertEquals("Open a bus QR from the Fleet tab first.", ShadowToast.getTextOfLatestToast());
        // Share starts a chooser wrapping a send intent whose text is the driver app address on
        // the site.
        menu(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(OperatorActivity.SITE + "/apps/driver", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Sign out runs a script that finds the site's logout form and submits it with
        // requestSubmit.
        menu(5);
        assertTrue(web.getLastEvaluatedJavascript().contains("form[action=\"" + OperatorActivity.SITE + "/logout\"]"));
        assertTrue(web.getLastEvaluatedJavascript().contains("requestSubmit()"));
    }

    @Test public void locationAsksForThePortalAndRefusesOthers() {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer.set(allow);
        // Another origin is denied at once, without a dialog.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example", callback);
        assertEquals(Boolean.FALSE, answer.get());
        answer.set(null);
        // The portal's own origin gets a dialog. Its positive button leads to a runtime request
        // with code 51, and the page's callback stays unanswered until the result arrives.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt(OperatorActivity.SITE, callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(51, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(answer.get());
        // Granting the permission and reporting the result under code 51 answers the callback with
        // allow true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(51, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, answer.get());
    }

    // Opens the file chooser for one image and returns the intent the activity started for a
    // result. answered is an array so the lambda can set it, and it shows whether the callback ran
    // even when the value is null.
    private Intent pick(AtomicReference<Uri[]> answer, boolean[] answered) {
        ValueCallback<Uri[]> callback = value -> { answer.set(value); answered[0] = true; };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // Returning true means the activity took the callback and will answer it.
        assertTrue(web.getWebChromeClient().onShowFileChooser(portal, callback, params));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test public void photoPickerReturnsOnlyContentImages() {
        page(HOME);
        AtomicReference<Uri[]> answer = new AtomicReference<>();
        boolean[] answered = {false};
        Intent picker = pick(answer, answered);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri photo = Uri.parse("content://photos.example/1");
        // The registered provider reports image/jpeg for the picked URI, so the content resolver
        // gives it an image type.
        ShadowContentResolver.registerProviderInternal("photos.example", new ContentProvider() {
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return "image/jpeg"; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] arguments) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
        });
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, answer.get());
        answered[0] = false;
        picker = pick(answer, answered);
        // A file URI is not a content image: the callback is still called, but with null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/photo.jpg")));
        assertTrue(answered[0]);
        assertNull(answer.get());
    }

    @Test public void fleetLookupAnswersOnlyTheSameFleetPage() {
        // Stored before the fleet page loads, so the geocoder answers with this address.
        FleetPlacesTest.StoredGeocoder.answer("MG Road", "Ashok Nagar", "Bengaluru", null, "Karnataka");
        page(OperatorActivity.SITE + "/operator/fleet");
        OperatorActivity.FleetPlaceBridge bridge = (OperatorActivity.FleetPlaceBridge) web.getJavascriptInterface("FleetPlaces");
        // This id evaluates no script at all, while 42 below evaluates a script selecting that
        // bus's element.
        bridge.lookup("0123", "k1");
        ShadowLooper.idleMainLooper();
        assertNull(web.getLastEvaluatedJavascriptCallback());
        bridge.lookup("42", "k1");
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastEvaluatedJavascript().contains("[data-bus=\"42\"]"));
        // Stands in for the script result: evaluateJavascript hands back a JSON-encoded string,
        // here holding the bus's latitude and longitude.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"latitude\\\":12.9716,\\\"longitude\\\":77.5946}\"");
        ShadowLooper.idleMainLooper();
        // The answer reaches the page as a fleet-place-result window event carrying road, place
        // and the bus id.
        String event = web.getLastEvaluatedJavascript();
        assertTrue(event, event.startsWith("window.dispatchEvent(new CustomEvent('fleet-place-result'"));
        assertTrue(event, event.contains("\"road\":\"MG Road\"") && event.contains("\"place\":\"Ashok Nagar, Bengaluru\"") && event.contains("\"id\":\"42\""));
        // The lookup for 43 is left pending while the same fleet page loads again. Its late answer
        // then dispatches nothing, so a reload of the same URL still counts as a new page.
        bridge.lookup("43", "k2");
        ShadowLooper.idleMainLooper();
        ValueCallback<String> old = web.getLastEvaluatedJavascriptCallback();
        page(OperatorActivity.SITE + "/operator/fleet");
        String before = web.getLastEvaluatedJavascript();
        old.onReceiveValue("\"{\\\"latitude\\\":12.9716,\\\"longitude\\\":77.5946}\"");
        ShadowLooper.idleMainLooper();
        assertEquals(before, web.getLastEvaluatedJavascript());
    }

    @Test public void backGoesBackOrFinishesAndStateIsKept() {
        // With history, back goes back one page and the activity stays; without history, back
        // finishes it.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Bundle state = new Bundle();
        // A pushed history entry is saved with the instance state and restored into a new
        // activity's WebView.
        web.pushEntryToHistory(OperatorActivity.SITE + "/operator/messages");
        controller.saveInstanceState(state);
        WebView restored = Robolectric.buildActivity(OperatorActivity.class).setup(state).get().findViewById(R.id.portal);
        assertEquals(OperatorActivity.SITE + "/operator/messages", restored.getUrl());
    }
}

/*
 * Hosts the operator portal in one WebView inside a screen built in code: a header with a menu
 * button, a thin progress bar, an error notice, the web view, and a five-tab bottom bar whose tabs
 * load fixed portal paths. A WebViewClient keeps same-origin navigation in place, sends other
 * main-frame links to external apps, and drives the progress bar, notice and tab highlight from
 * page events. Device features the page asks for (photo picking, geolocation, printing, place
 * lookups for fleet buses) go through callbacks held in fields, which are answered on result, on
 * replacement or on destroy. The counter fleetDocument rises on every page start, so asynchronous
 * place lookups can tell that the page they began on has gone.
 */
package in.weldano.operator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OperatorActivity extends Activity {
    static final String SITE = "https://operator-portal.example";
    private static final int RED = Color.rgb(216, 62, 88);
    private static final int GRAY = Color.rgb(247, 247, 250);
    private static final int INK = Color.rgb(35, 39, 47);
    /**
     * fileCallback holds the page's pending file-chooser request from onShowFileChooser until
     * onActivityResult answers it, and only one can be pending because a new request first answers
     * the old one with null.
     */
    private WebView portal; private ProgressBar progress; private TextView notice; private ValueCallback<Uri[]> fileCallback;
    /**
     * locationCallback and locationOrigin are set together only while the location dialog or the
     * permission request is open. failed records that the current page ended in showFailure, and
     * the Refresh menu item reads it.
     */
    private GeolocationPermissions.Callback locationCallback; private String locationOrigin; private boolean failed;
    /**
     * fleetDocument is a generation counter compared by FleetPlaceBridge. The four tab arrays are
     * indexed 0 to 4 in the order of the labels in onCreate, which is the order updateTabs
     * assumes.
     */
    private int fleetDocument; private FleetPlaces fleetPlaces; private final LinearLayout[] tabs = new LinearLayout[5];
    private final ImageView[] tabIcons = new ImageView[5]; private final TextView[] tabLabels = new TextView[5]; private final View[] tabIndicators = new View[5];

    /**
     * Converts density-independent pixels to real pixels, rounding to the nearest one: at density
     * 2.75, dp(3) = round(8.25) = 8.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Builds the compact header button, with a 48dp minimum height so it remains a full touch
     * target despite the small text.
     */
    private Button control(String text) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextSize(11); button.setTextColor(INK); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setMinimumWidth(0); button.setPadding(dp(4), dp(8), dp(4), dp(8)); button.setIncludeFontPadding(false); button.setBackground(rounded(GRAY, 14)); return button; }
    private GradientDrawable rounded(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Light bar flags make the system icons draw dark, so they stay visible over the light
        // window backgrounds.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(GRAY);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(16), dp(4), dp(8), dp(4)); header.setBackgroundColor(Color.WHITE);
        ImageView iconView = new ImageView(this); iconView.setImageResource(R.drawable.operator_icon); header.addView(iconView, new LinearLayout.LayoutParams(dp(28), dp(28)));
        // Zero width with weight 1 lets the title take all the space between the icon and the menu
        // button.
        TextView title = new TextView(this); title.setText("Tourist Bus  /  Operator"); title.setPadding(dp(8), 0, 0, 0); title.setTextColor(RED); title.setTextSize(14); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button menu = control("⋮"); menu.setContentDescription("App menu"); header.addView(menu, new LinearLayout.LayoutParams(dp(48), -2)); menu.setOnClickListener(view -> showMenu(menu)); root.addView(header);
        // The horizontal bar is 3dp tall and receives 0 to 100 from onProgressChanged.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(RED)); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        notice = new TextView(this); notice.setTextSize(14); notice.setTextColor(INK); notice.setPadding(dp(16), dp(8), dp(16), dp(8)); notice.setVisibility(View.GONE); root.addView(notice);
        // Height 0 with weight 1 makes the WebView fill whatever space the header, notice and tab
        // bar leave. The tab bar is appended to root after setContentView, so it still ends up at
        // the bottom.
        portal = new WebView(this); portal.setId(R.id.portal); portal.setBackgroundColor(GRAY); root.addView(portal, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        LinearLayout tabBar = new LinearLayout(this); tabBar.setBackgroundColor(Color.WHITE);
        // The three arrays are parallel, so index i is the same tab in each. updateTabs maps 0 to
        // Home, 1 to Fleet, 2 to Drivers, 3 to Messages and 4 to Add bus.
        String[] labels = {"Home", "Fleet", "Drivers", "Messages", "Add bus"}; int[] icons = {R.drawable.nav_home, R.drawable.nav_fleet, R.drawable.nav_drivers, R.drawable.nav_messages, R.drawable.nav_add_bus}; String[] paths = {"/operator", "/operator/fleet", "/operator/fleet?tab=drivers", "/operator/messages", "/operator/buses/new"};
        // Each tab is announced as a button through its content description. Its icon and text are
        // hidden from accessibility below, so a screen reader does not read the label twice.
        for (int i = 0; i < labels.length; i++) { final String path = paths[i]; LinearLayout tab = new LinearLayout(this); tab.setOrientation(LinearLayout.VERTICAL); tab.setGravity(Gravity.CENTER_HORIZONTAL); tab.setClickable(true); tab.setFocusable(true); tab.setContentDescription(labels[i]); TypedValue ripple = new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true); tab.setBackgroundResource(ripple.resourceId); tab.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName()); } });
            // path is a final copy made on each pass, so every tab opens its own path.
            // updateTabs(null) matches nothing and highlights Home at startup.
            View indicator = new View(this); indicator.setBackgroundColor(RED); LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(-1, dp(3)); indicatorParams.setMargins(dp(8), 0, dp(8), 0); tab.addView(indicator, indicatorParams); ImageView icon = new ImageView(this); icon.setImageResource(icons[i]); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(27), dp(27)); iconParams.setMargins(0, dp(10), 0, dp(5)); tab.addView(icon, iconParams); TextView text = new TextView(this); text.setText(labels[i]); text.setTextSize(12); text.setSingleLine(true); text.setIncludeFontPadding(false); text.setGravity(Gravity.CENTER); text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); tab.addView(text, new LinearLayout.LayoutParams(-1, -2)); tabs[i] = tab; tabIcons[i] = icon; tabLabels[i] = text; tabIndicators[i] = indicator; tabBar.addView(tab, new LinearLayout.LayoutParams(0, dp(76), 1)); tab.setOnClickListener(view -> open(path)); } updateTabs(null); root.addView(tabBar);
        // From API 33 back gestures go through the dispatcher to navigateBack, and older versions
        // reach the same method through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        // Example: with a 48px navigation bar and an 800px keyboard, the bottom padding is 800 and
        // the tab bar is gone. Once the keyboard closes the IME inset is 0, so the padding returns
        // to 48 and the tab bar shows again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // The tab bar hides while the keyboard covers the bottom inset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets cutouts = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); int keyboardBottom = insets.getInsets(WindowInsets.Type.ime()).bottom; root.setPadding(cutouts.left, cutouts.top, cutouts.right, Math.max(cutouts.bottom, keyboardBottom)); tabBar.setVisibility(keyboardBottom > cutouts.bottom ? View.GONE : View.VISIBLE); return insets; }
            // Below API 30 the root is only padded by the system window insets and the tab bar
            // stays visible.
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets;
        });

        // File access, popups and mixed content are off while JavaScript, DOM storage and
        // geolocation are on. The user-agent suffix lets the server recognise requests from this
        // app.
        WebSettings settings = portal.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setGeolocationEnabled(true); settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setUserAgentString(settings.getUserAgentString() + " TouristBusOperator/" + BuildConfig.VERSION_NAME);
        SharedPreferences launchPreferences = getSharedPreferences("operator", MODE_PRIVATE);
        // On a first install the stored value is the default empty string, so the cache is cleared
        // once. After that it is cleared only when the stored layout_version no longer matches.
        if (!BuildConfig.VERSION_NAME.equals(launchPreferences.getString("layout_version", ""))) {
            portal.clearCache(true);
            launchPreferences.edit().putString("layout_version", BuildConfig.VERSION_NAME).apply();
        }
        // Third-party cookies are refused for this WebView, and remote debugging of its content
        // stays off.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(portal, false); WebView.setWebContentsDebuggingEnabled(false);
        // Page script reaches the bridge as window.FleetPlaces. The FleetPlaces object is closed
        // in onDestroy.
        fleetPlaces = new FleetPlaces(this); portal.addJavascriptInterface(new FleetPlaceBridge(), "FleetPlaces");

        portal.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the URL itself, and true cancels the load.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return navigate(request.getUrl().toString(), request.isForMainFrame()); }
            // Raising the counter here makes place results from the previous document drop out. It
            // also clears the failure state left by the previous page.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { fleetDocument++; failed = false; notice.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); updateTabs(url); }
            // Flushing writes cookies to storage after each completed load, so the sign-in
            // survives the process being killed.
            @Override public void onPageFinished(WebView view, String url) { CookieManager.getInstance().flush(); progress.setVisibility(View.GONE); updateTabs(url); }
            // Only main-frame failures show the notice, so a failed image or script leaves the
            // page as it is.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) showFailure("Could not load the portal. Check your internet, then use Menu → Refresh."); }
            // Only status 500 and above count as failures, so 4xx pages render as the server sent
            // them.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame() && response.getStatusCode() >= 500) showFailure("The portal is unavailable. Use Menu → Refresh to retry."); }
            // Cancelling aborts the load instead of proceeding past the certificate error.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); showFailure("The secure connection could not be verified. Try again later."); }
        });
        portal.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false gives a page from another origin no chooser.
                if (!PortalNavigation.sameOrigin(SITE, view.getUrl())) return false;
                // The earlier callback is answered with null first so the page's previous request
                // is not left waiting forever.
                if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback;
                // Only images can be picked, and multi-select is allowed only when the page's
                // input asks for several files.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // Request code 50 is the one onActivityResult checks. If no picker exists, the
                // page is answered at once so it stops waiting.
                try { startActivityForResult(intent, 50); } catch (ActivityNotFoundException unavailable) { fileCallback.onReceiveValue(null); fileCallback = null; toast("No photo picker available on this phone."); }
                return true;
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { requestLocation(origin, callback); }
            @Override public void onGeolocationPermissionsHidePrompt() { finishLocation(false); }
            // Camera and microphone requests from any page are refused.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        // Downloads go through the same external-app path as links, including its filter.
        portal.setDownloadListener((url, agent, disposition, type, length) -> external(url));
        // restoreState returns null when nothing could be restored, and then home is loaded. After
        // a recreation the saved history comes back instead.
        if (saved == null || portal.restoreState(saved) == null) open("/operator");
    }

    /**
     * Appends app=operator to every portal load. The builder keeps the fragment after the query,
     * so "/apps/driver#operator-app" becomes SITE + "/apps/driver?app=operator#operator-app" and
     * "/operator/fleet?tab=drivers" gets "&app=operator".
     */
    void open(String path) { Uri base = Uri.parse(SITE + path); portal.loadUrl(base.buildUpon().appendQueryParameter("app", "operator").build().toString()); }

    // Keeps a place result only while the same fleet document is still shown and returns it
    // to the page through a dedicated event.
    public final class FleetPlaceBridge {
        /**
         * Runs on a WebView background thread. The id must be 1 to 18 digits without a leading
         * zero, so it can be placed straight into the selector, while the key, capped at 160
         * characters, goes in as a JSON-quoted string literal. Bad input returns without any
         * reply.
         */
        @JavascriptInterface public void lookup(final String busIdentifier, final String expectedKey) {
            if (busIdentifier == null || !busIdentifier.matches("[1-9][0-9]{0,17}") || expectedKey == null || expectedKey.length() > 160) return;
            // The WebView may only be touched on the UI thread, so all work on it moves there.
            runOnUiThread(() -> {
                if (!fleetPage()) return;
                // The generation at request time is captured so each later step can check that the
                // same document is still loaded.
                final int document = fleetDocument;
                // The script returns coordinates from the bus element's data attributes only when
                // its positionKey still equals expectedKey, and null otherwise.
                String script = "(function(){var c=document.querySelector('[data-bus=\"" + busIdentifier + "\"]');return c&&c.dataset.positionKey===" + JSONObject.quote(expectedKey) + "?JSON.stringify({latitude:Number(c.dataset.latitude),longitude:Number(c.dataset.longitude)}):null})()";
                portal.evaluateJavascript(script, value -> {
                    // A script result of null arrives as the text "null". The generation and the
                    // fleet path are checked again because the page may have changed while the
                    // script ran.
                    if (document != fleetDocument || !fleetPage() || value == null || value.equals("null")) return;
                    try {
                        // JSON.stringify yields a string, which evaluateJavascript encodes again
                        // as a JSON string literal. JSONTokener unwraps the literal and JSONObject
                        // parses the inner text. A non-numeric attribute becomes NaN, which
                        // stringify writes as null, so getDouble throws and the lookup is dropped.
                        Object decoded = new JSONTokener(value).nextValue(); JSONObject position = new JSONObject(decoded.toString());
                        // The callback is switched back to the UI thread, and either road or place
                        // may be null.
                        fleetPlaces.lookup(position.getDouble("latitude"), position.getDouble("longitude"), (road, place) -> runOnUiThread(() -> {
                            // A third check, since the place lookup can finish after navigation or
                            // after onDestroy has raised the counter.
                            if (document != fleetDocument || !fleetPage()) return;
                            try {
                                // Echoing the id and key lets the page match the result to its row
                                // and discard it if the row's position changed. Null names become
                                // JSON null.
                                JSONObject result = new JSONObject().put("id", busIdentifier).put("key", expectedKey).put("road", road == null ? JSONObject.NULL : road).put("place", place == null ? JSONObject.NULL : place);
                                // JSONObject's text is a valid JavaScript object literal, so it
                                // can be placed directly as the event detail.
                                portal.evaluateJavascript("window.dispatchEvent(new CustomEvent('fleet-place-result',{detail:" + result + "}))", null);
                            } catch (JSONException ignored) {}
                        }));
                    } catch (JSONException ignored) {}
                });
            });
        }
    }

    /**
     * The path must be exactly /operator/fleet, so the query in "?tab=drivers" still counts, while
     * "/operator/fleet/" or a bus page does not. It is false once the activity is destroyed.
     */
    private boolean fleetPage() {
        if (isDestroyed()) return false; String current = portal.getUrl();
        return PortalNavigation.sameOrigin(SITE, current) && "/operator/fleet".equals(Uri.parse(current).getPath());
    }

    private boolean navigate(String target, boolean mainFrame) { // Portal links stay here.
        // Same-origin targets, in any frame, load inside the WebView.
        if (PortalNavigation.sameOrigin(SITE, target)) return false;
        if (!mainFrame && PortalNavigation.embeddedMap(target)) return false; // Embedded map frames load in place.
        // A subframe that is neither same-origin nor an embedded map is blocked silently, while a
        // main-frame one is handed to another app.
        if (mainFrame) external(target);
        return true; // anything else never loads inside the portal
    }

    private void updateTabs(String location) {
        // The checks run in order messages, drivers, buses, fleet, home.
        // "/operator/fleet?tab=drivers" contains "/operator/fleet" but matches "tab=drivers"
        // first, giving 2. "/operator/buses/new" gives 4, and any unmatched URL gives Home.
        String url = location == null ? "" : location; int active = url.contains("/operator/messages") ? 3 : ((url.contains("tab=drivers") || url.contains("#drivers")) ? 2 : (url.contains("/operator/buses/") ? 4 : (url.contains("/operator/fleet") ? 1 : 0))); int inactive = Color.rgb(141, 142, 147);
        // INVISIBLE rather than GONE keeps the 3dp indicator space, so tabs do not shift when the
        // selection changes.
        for (int i = 0; i < tabs.length; i++) { int colour = i == active ? RED : inactive; tabs[i].setSelected(i == active); tabIcons[i].setImageTintList(ColorStateList.valueOf(colour)); tabLabels[i].setTextColor(colour); tabIndicators[i].setVisibility(i == active ? View.VISIBLE : View.INVISIBLE); }
    }

    private void external(String url) {
        // Links rejected by the externalLink check are never handed to another app.
        if (!PortalNavigation.externalLink(url)) { toast("This link is not supported."); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException unsupported) { toast("No app is available to open this link."); }
    }
    /**
     * Hides the progress bar too, because onPageFinished may still follow and would otherwise be
     * the only thing hiding it.
     */
    private void showFailure(String text) { failed = true; notice.setText(text); notice.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE); }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    private void showMenu(View anchor) {
        // Item ids are the indexes in labels, which the switch cases below match.
        PopupMenu menu = new PopupMenu(this, anchor); String[] labels = {"Refresh", "Print bus QR / save PDF", "Share driver app link", "Android app downloads", "Privacy notice", "Sign out"};
        for (int i = 0; i < labels.length; i++) menu.getMenu().add(0, i, i, labels[i]);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // A failed page is replaced with the home page instead of being reloaded.
                case 0: if (failed) open("/operator"); else portal.reload(); return true;
                // Printing is allowed only on a same-origin page whose path ends in /qr, and it
                // prints that page's rendered content.
                case 1: if (!PortalNavigation.sameOrigin(SITE, portal.getUrl()) || !Uri.parse(portal.getUrl()).getPath().endsWith("/qr")) { toast("Open a bus QR from the Fleet tab first."); return true; } ((PrintManager) getSystemService(PRINT_SERVICE)).print("Tourist Bus QR", portal.createPrintDocumentAdapter("Bus QR sticker"), null); return true;
                // Shares the driver app page URL as plain text through the system chooser.
                case 2: startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, SITE + "/apps/driver"), "Share driver app")); return true;
                case 3: open("/apps/driver#operator-app"); return true;
                case 4: open("/privacy"); return true;
                case 5:
                    // Submit the portal's own logout form.
                    if (PortalNavigation.sameOrigin(SITE, portal.getUrl()))
                        portal.evaluateJavascript("(function(){var form=document.querySelector('form[action=\"" + SITE + "/logout\"]');if(form){form.requestSubmit();}})()", null);
                    return true;
            }
            return true;
        });
        menu.show();
    }

    private void requestLocation(String origin, GeolocationPermissions.Callback callback) {
        // Other origins are refused at once and the choice is not retained.
        if (!PortalNavigation.sameOrigin(SITE, origin)) { callback.invoke(origin, false, false); return; }
        // Any earlier pending prompt is denied before the new callback is stored.
        finishLocation(false); locationOrigin = origin; locationCallback = callback;
        // Both Cancel and dismissing the dialog deny the request.
        new AlertDialog.Builder(this).setTitle("Refresh operating location?").setMessage("Use this phone's current location to fill your operating base. Review the coordinates and save the portal form to apply them. This app does not track you in the background.").setNegativeButton("Cancel", (dialog, choice) -> finishLocation(false)).setOnCancelListener(dialog -> finishLocation(false)).setPositiveButton("Use location", (dialog, choice) -> {
            // With permission already held, the page is allowed at once. Otherwise the system
            // request, code 51, decides in onRequestPermissionsResult.
            if (hasLocationPermission()) finishLocation(true); else requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 51);
        }).show();
    }
    /**
     * Does nothing when no prompt is pending, so the repeated calls from cancel, hide, a new
     * prompt and destroy are harmless. Retain false makes the WebView ask again next time.
     */
    private void finishLocation(boolean allow) { if (locationCallback != null) { locationCallback.invoke(locationOrigin, allow, false); locationCallback = null; locationOrigin = null; } }
    /**
     * Either fine or coarse location being granted is enough to allow the page.
     */
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] values) { super.onRequestPermissionsResult(request, names, values); if (request == 51) finishLocation(hasLocationPermission()); }
    private boolean hasLocationPermission() { return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED; }

    @Override protected void onActivityResult(int request, int result, Intent intent) {
        // parseResult gives null when the picker was cancelled.
        super.onActivityResult(request, result, intent); if (request != 50 || fileCallback == null) return; Uri[] value = WebChromeClient.FileChooserParams.parseResult(result, intent);
        // One selection that is not a content URI or not an image rejects the whole set, and the
        // page receives null.
        if (value != null) for (Uri selected : value) { String type = getContentResolver().getType(selected); if (!"content".equals(selected.getScheme()) || type == null || !type.startsWith("image/")) { value = null; break; } }
        fileCallback.onReceiveValue(value); fileCallback = null;
    }
    /**
     * Saves the WebView history so onCreate can restore it after a recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state) { portal.saveState(state); super.onSaveInstanceState(state); }
    /**
     * Steps back through the WebView history first and closes the screen only when none is left.
     */
    private void navigateBack() { if (portal.canGoBack()) portal.goBack(); else finish(); }
    @Override public void onBackPressed() { navigateBack(); }
    /**
     * On the fleet page a synthetic visibilitychange event is dispatched so page scripts listening
     * for it can run again after resume.
     */
    @Override protected void onResume() { super.onResume(); if (portal != null) { portal.onResume(); if (fleetPage()) portal.evaluateJavascript("document.dispatchEvent(new Event('visibilitychange'))", null); } }
    /**
     * Cookies are flushed on pause so a session is kept even if the process is stopped while in
     * the background.
     */
    @Override protected void onPause() { if (portal != null) portal.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    /**
     * Raising the counter invalidates pending place lookups, and open location and file requests
     * are answered with refusals. The WebView is detached from its parent before destroy.
     */
    @Override protected void onDestroy() { fleetDocument++; if (fleetPlaces != null) fleetPlaces.close(); finishLocation(false); if (fileCallback != null) fileCallback.onReceiveValue(null); portal.stopLoading(); ((ViewGroup) portal.getParent()).removeView(portal); portal.destroy(); super.onDestroy(); }
}

/*
 * Hosts the app's WebView page on top of MainActivity, whose bridge supplies the WebView. onCreate
 * takes the WebView and a fixed origin, enables JavaScript, DOM storage and cookies, and exposes
 * NativeAppBridge to the page. It also installs a back handler and opens any route carried by the
 * launch intent, and onNewIntent repeats that routing for later taps. On the home page, back
 * dispatches a cancelable page event, retried every 100 ms until the page cancels it or the retry
 * limit is hit. exitRequestPending and exitRequestAttempts are shared by that retry loop, the
 * bridge's exitApp and onDestroy. URL checks accept only URLs whose scheme, host and port equal
 * the origin's.
 */
package net.renlera.sinnaechurch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import java.net.URI;

public class SinnaeAppActivity extends MainActivity {
    /**
     * addJavascriptInterface exposes the bridge object to page scripts as a global with this name.
     */
    private static final String NATIVE_BRIDGE_NAME = "SinnaeAndroid";
    /**
     * dispatchEvent returns false only when a listener called preventDefault. The script returns
     * true if building or dispatching the event throws, so the native side then retries.
     */
    private static final String EXIT_REQUEST_SCRIPT =
        "(function(){" +
        "try{" +
        "var event=new CustomEvent('sinnae:native-exit-request',{cancelable:true});" +
        "return window.dispatchEvent(event);" +
        "}catch(error){" +
        "return true;" +
        "}" +
        "})();";
    /**
     * With a 100 ms delay, 60 retries give the page about 6 seconds after the first attempt to
     * cancel the event.
     */
    private static final int EXIT_RETRY_LIMIT = 60;
    private static final long EXIT_RETRY_DELAY_MS = 100L;

    private WebView appWebView;
    private String appOrigin;
    /**
     * True while an exit request waits for the page to cancel the event, which blocks duplicate
     * requests from repeated back presses.
     */
    private boolean exitRequestPending;
    private int exitRequestAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWebView = getBridge().getWebView();
        // The origin is set before routing, because openNotificationRoute and every URL check need
        // it.
        appOrigin = normalizedAppOrigin();
        if (appWebView != null) {
            configureTurnstileWebView();
            // The bridge is registered only when a WebView exists, and onDestroy removes it again.
            appWebView.addJavascriptInterface(new NativeAppBridge(), NATIVE_BRIDGE_NAME);
        }
        configureAppBackNavigation();
        openNotificationRoute(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openNotificationRoute(intent);
    }

    // A tapped notification carries its route; a launcher intent has none and changes nothing.
    private void openNotificationRoute(Intent intent) {
        String route = intent.getStringExtra(SinnaeFirebaseMessagingService.ROUTE_EXTRA);
        if (route != null && appWebView != null && appOrigin != null) {
            appWebView.loadUrl(appOrigin + SinnaeFirebaseMessagingService.sanitizeRoute(route));
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag makes any retry already posted stop at its first check.
        exitRequestPending = false;
        if (appWebView != null) {
            appWebView.removeJavascriptInterface(NATIVE_BRIDGE_NAME);
        }
        super.onDestroy();
    }

    private void configureTurnstileWebView() {
        if (appWebView == null) {
            return;
        }

        WebSettings settings = appWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed only for this WebView, while setAcceptCookie applies to
        // the whole process.
        cookieManager.setAcceptThirdPartyCookies(appWebView, true);
    }

    private void configureAppBackNavigation() {
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleAppBackPressed();
                }
            }
        );
    }

    private void handleAppBackPressed() {
        // Without a WebView or origin, back does nothing at all, not even finishing the activity.
        if (appWebView == null || appOrigin == null) {
            return;
        }

        // Home asks the page for its exit dialog. Other app pages step back or return home. Any
        // other page returns home and then asks there, as home does.
        String currentUrl = appWebView.getUrl();
        if (isAppHomeUrl(currentUrl)) {
            requestStyledExitDialog();
            return;
        }

        if (isInternalAppUrl(currentUrl)) {
            // The WebView steps back only when the previous entry is also an app page, so back
            // never leaves the origin.
            if (canGoBackWithinApp()) {
                appWebView.goBack();
            } else {
                appWebView.loadUrl(appOrigin + "/app");
            }
            return;
        }

        // loadUrl returns before home has loaded, so the request starts now and
        // tryDispatchStyledExitDialog keeps retrying until the URL is home.
        appWebView.loadUrl(appOrigin + "/app");
        requestStyledExitDialog();
    }

    private boolean canGoBackWithinApp() {
        if (appWebView == null || !appWebView.canGoBack()) {
            return false;
        }

        WebBackForwardList history = appWebView.copyBackForwardList();
        if (history == null) {
            return false;
        }

        // The index is -1 when the current page is the first history entry.
        int previousIndex = history.getCurrentIndex() - 1;
        if (previousIndex < 0) {
            return false;
        }

        WebHistoryItem previousItem = history.getItemAtIndex(previousIndex);
        return previousItem != null && isInternalAppUrl(previousItem.getUrl());
    }

    private boolean isAppHomeUrl(String url) {
        URI uri = parseMatchingAppUri(url);
        if (uri == null) {
            return false;
        }

        String path = uri.getPath();
        return "/app".equals(path) || "/app/".equals(path);
    }

    /**
     * The prefix check needs the slash, so "/app/events" matches but "/application" does not.
     */
    private boolean isInternalAppUrl(String url) {
        URI uri = parseMatchingAppUri(url);
        if (uri == null) {
            return false;
        }

        String path = uri.getPath();
        return path != null && (
            "/app".equals(path) ||
            "/app/".equals(path) ||
            path.startsWith("/app/")
        );
    }

    /**
     * This returns the parsed URI only when its scheme, host and port equal the origin's. A blank,
     * unparseable or foreign URL gives null.
     */
    private URI parseMatchingAppUri(String url) {
        if (url == null || url.trim().isEmpty() || appOrigin == null) {
            return null;
        }

        try {
            URI origin = new URI(appOrigin);
            URI candidate = new URI(url.trim());

            // A URL with no scheme yields a null candidate scheme, which equalsIgnoreCase rejects.
            if (!origin.getScheme().equalsIgnoreCase(candidate.getScheme())) {
                return null;
            }
            if (origin.getHost() == null || candidate.getHost() == null) {
                return null;
            }
            if (!origin.getHost().equalsIgnoreCase(candidate.getHost())) {
                return null;
            }

            int originPort = origin.getPort();
            int candidatePort = candidate.getPort();
            if (originPort != candidatePort) {
                return null;
            }

            return candidate;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trailing slashes are stripped so paths like "/app" can be appended directly. An empty result
     * gives null, which turns off routing and back handling.
     */
    private String normalizedAppOrigin() {
        String origin = "https://app.example".trim();
        while (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        return origin.isEmpty() ? null : origin;
    }

    private void requestStyledExitDialog() {
        // A back press while a request is pending is ignored, so retry loops never stack.
        if (appWebView == null || exitRequestPending) {
            return;
        }

        exitRequestPending = true;
        exitRequestAttempts = 0;
        tryDispatchStyledExitDialog();
    }

    private void tryDispatchStyledExitDialog() {
        // The loop stops and clears the flag once the activity is finishing or destroyed.
        if (!exitRequestPending || appWebView == null || isFinishing() || isDestroyed()) {
            exitRequestPending = false;
            return;
        }

        // While home is still loading, the event is not sent yet and a retry is posted instead.
        if (!isAppHomeUrl(appWebView.getUrl())) {
            scheduleStyledExitRetry();
            return;
        }

        appWebView.evaluateJavascript(EXIT_REQUEST_SCRIPT, value -> {
            // The flag may have been cleared by exitApp or onDestroy while the script ran.
            if (!exitRequestPending) {
                return;
            }
            // "false" means the page cancelled the event and handles the exit dialog itself.
            if ("false".equals(value)) {
                exitRequestPending = false;
                exitRequestAttempts = 0;
                return;
            }
            // Any other result, including "true" when no listener cancelled the event, counts as
            // not handled and is retried.
            scheduleStyledExitRetry();
        });
    }

    private void scheduleStyledExitRetry() {
        if (!exitRequestPending || appWebView == null) {
            return;
        }
        // After the limit the request is dropped silently and the app stays open.
        if (exitRequestAttempts >= EXIT_RETRY_LIMIT) {
            exitRequestPending = false;
            exitRequestAttempts = 0;
            return;
        }

        exitRequestAttempts += 1;
        // postDelayed runs the retry on the WebView's UI thread, where the WebView may be used.
        appWebView.postDelayed(this::tryDispatchStyledExitDialog, EXIT_RETRY_DELAY_MS);
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, so methods that touch
     * the WebView or activity switch to the UI thread.
     */
    private final class NativeAppBridge {
        @JavascriptInterface
        public String getVersionName() {
            return "0.9.0-beta.9";
        }

        @JavascriptInterface
        public int getVersionCode() {
            return 13;
        }

        @JavascriptInterface
        public void setAppAccessCode(String appAccessCode) {
            try {
                // A new store instance works here because every instance uses the same preferences
                // file and key alias that onNewToken reads.
                new SecureCredentialStore(SinnaeAppActivity.this).write(appAccessCode);
            } catch (Exception ignored) {
                // A blank code is refused by write; the page's call must not fail.
            }
        }

        @JavascriptInterface
        public void openUpdate(String apkUrl) {
            runOnUiThread(() -> {
                // Only URLs on the app origin are opened; any other URL is ignored with no
                // fallback.
                URI parsedUrl = parseMatchingAppUri(apkUrl);
                if (parsedUrl == null) {
                    return;
                }

                try {
                    // ACTION_VIEW hands the URL to another app. If startActivity throws, for
                    // example because no app can handle it, the in-app download page loads
                    // instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                    startActivity(intent);
                } catch (Exception ignored) {
                    if (appWebView != null && appOrigin != null) {
                        appWebView.loadUrl(appOrigin + "/app-download");
                    }
                }
            });
        }

        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(() -> {
                String currentUrl = appWebView != null ? appWebView.getUrl() : null;
                // Exit is honoured only on the home page, matching where the back handler asks for
                // the exit dialog.
                if (!isAppHomeUrl(currentUrl)) {
                    return;
                }

                // Clearing the flag stops pending retries. moveTaskToBack(true) then sends the
                // task to the background without finishing the activity.
                exitRequestPending = false;
                moveTaskToBack(true);
            });
        }
    }
}

/*
 * Drives SinnaeAppActivity, the manifest's launcher activity, under Robolectric and inspects its
 * WebView through ShadowWebView. The tests cover the start URL and settings, the SinnaeAndroid
 * JavaScript interface and its lifetime, back-button handling and the bridge methods. Before each
 * test, launch() adds the in-memory AndroidKeyStore provider, resolves the launch intent and runs
 * the activity through create, start and resume. callBridge reaches interface methods by
 * reflection on whatever object is registered under that name.
 */
package net.renlera.sinnaechurch;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SinnaeAppActivityTest {
    private static final String HOME = "https://app.example/app";

    private final Application app = RuntimeEnvironment.getApplication();
    private Intent launcher;
    private ActivityController<SinnaeAppActivity> controller;
    private SinnaeAppActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void launch() {
        Security.addProvider(new AndroidKeyStoreProvider());
        launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(SinnaeAppActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        page = shadowOf(webView);
    }

    private Object callBridge(String name, String... args) throws Exception {
        Object bridge = page.getJavascriptInterface("SinnaeAndroid");
        // Zero arguments select the no-argument overload, otherwise a single-String one, so only
        // methods of those two shapes can be called.
        Method method = args.length == 0
            ? bridge.getClass().getMethod(name)
            : bridge.getClass().getMethod(name, String.class);
        // Lets the call go through even when the interface object's class or method isn't public.
        method.setAccessible(true);
        // The varargs array becomes the argument list; for no arguments it is empty.
        return method.invoke(bridge, (Object[]) args);
    }

    @Test
    public void launcherStartsTheWebAppWithTheBridge() {
        assertEquals(SinnaeAppActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(HOME, page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(page.getJavascriptInterface("SinnaeAndroid"));

        // After destroy, the interface must no longer be registered.
        controller.pause().stop().destroy();
        assertNull(page.getJavascriptInterface("SinnaeAndroid"));
    }

    @Test
    public void backOnHomeAsksThePageToExitOnceAtATime() {
        // On the home page, back must evaluate a script that dispatches the exit-request event
        // instead of closing.
        activity.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("sinnae:native-exit-request"));
        ValueCallback<String> first = page.getLastEvaluatedJavascriptCallback();
        activity.onBackPressed();
        // While an answer is pending, a second press evaluates nothing new.
        assertSame(first, page.getLastEvaluatedJavascriptCallback());

        // "false": the page cancelled the event and shows its own dialog, so the request ends.
        first.onReceiveValue("false");
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        // A "false" answer ends the request: even after a second of idle time nothing is evaluated
        // again, and the next press starts a fresh request.
        assertSame(first, page.getLastEvaluatedJavascriptCallback());
        activity.onBackPressed();
        assertNotSame(first, page.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void unansweredExitRequestRetriesEvery100MsAtMost60Times() {
        activity.onBackPressed();
        // A "true" reply means the page left the event uncancelled, so the request is sent again
        // exactly 100 ms later: nothing at 99 ms, a new evaluation at 100 ms.
        for (int retry = 1; retry <= 60; retry++) {
            ValueCallback<String> last = page.getLastEvaluatedJavascriptCallback();
            last.onReceiveValue("true");
            ShadowLooper.idleMainLooper(99, MILLISECONDS);
            assertSame(last, page.getLastEvaluatedJavascriptCallback());
            ShadowLooper.idleMainLooper(1, MILLISECONDS);
            assertNotSame(last, page.getLastEvaluatedJavascriptCallback());
        }
        // After the first send and 60 retries (61 evaluations), a further "true" brings no more
        // retries within a second.
        ValueCallback<String> last = page.getLastEvaluatedJavascriptCallback();
        last.onReceiveValue("true");
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertSame(last, page.getLastEvaluatedJavascriptCallback());

        // Given up: the next press starts a new request.
        activity.onBackPressed();
        assertNotSame(last, page.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void backOnAppPagesStaysInTheApp() {
        // The entry behind is a foreign page: home is loaded instead.
        page.pushEntryToHistory("https://other.example/");
        // History here is other.example, then HOME/news as the current entry, so the entry behind
        // is foreign.
        page.pushEntryToHistory(HOME + "/news");
        webView.loadUrl(HOME + "/news");
        activity.onBackPressed();
        assertEquals(HOME, page.getLastLoadedUrl());
        // Home was loaded directly; the WebView's goBack was not called.
        assertEquals(0, page.getGoBackInvocations());

        // The entry behind is an app page: the WebView steps back to it.
        page.pushEntryToHistory(HOME + "/news/7");
        activity.onBackPressed();
        // Now the entry behind the current one is HOME/news, an app page, so back uses goBack
        // once.
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(HOME + "/news", webView.getUrl());

        // A foreign page, such as a login page, returns home and asks there for exit.
        webView.loadUrl("https://other.example/page");
        activity.onBackPressed();
        assertEquals(HOME, page.getLastLoadedUrl());
        // From a foreign page, back both loads HOME and sends the exit request.
        assertTrue(page.getLastEvaluatedJavascript().contains("sinnae:native-exit-request"));
    }

    @Test
    public void bridgeGivesTheVersion() throws Exception {
        assertEquals("0.9.0-beta.9", callBridge("getVersionName"));
        // getVersionCode must return an int: the boxed Integer 13 equals it, but a Long would not.
        assertEquals(13, callBridge("getVersionCode"));
    }

    @Test
    public void openUpdateOpensOnlyTheAppsOwnUrls() throws Exception {
        callBridge("openUpdate", "https://evil.example/app.apk");
        // A URL on another host starts no activity and leaves the WebView on HOME.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(HOME, page.getLastLoadedUrl());

        callBridge("openUpdate", "https://app.example/files/app.apk");
        // A URL on the app's host is handed to other apps as an ACTION_VIEW intent carrying the
        // same URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/files/app.apk", view.getDataString());

        // No app can open it: the in-app download page is shown.
        shadowOf(app).checkActivities(true);
        callBridge("openUpdate", "https://app.example/files/app.apk");
        // When no app can open the URL, the app's own /app-download page is loaded instead.
        assertEquals("https://app.example/app-download", page.getLastLoadedUrl());
    }

    @Test
    public void exitAppMovesTheTaskBackOnlyFromHome() throws Exception {
        webView.loadUrl(HOME + "/news");
        callBridge("exitApp");
        // exitApp from a page other than HOME must not send the task to the back.
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        webView.loadUrl(HOME);
        callBridge("exitApp");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pageStoresTheAccessCodeThroughTheBridge() throws Exception {
        callBridge("setAppAccessCode", " code-1 ");
        SecureCredentialStore store = new SecureCredentialStore(activity);
        // The code is kept as given, surrounding spaces included, and a new store instance reads
        // it, so it lives in preferences and the keystore rather than in one object.
        assertEquals(" code-1 ", store.read());
        // The stored ciphertext must not contain the plain code.
        assertFalse(activity.getSharedPreferences("sinnaechurch_native_secure", 0)
            .getString("credential_ciphertext", "").contains("code-1"));

        // A blank code must return normally, although store.write throws for blanks, and must
        // leave the earlier code in place.
        callBridge("setAppAccessCode", "  ");
        assertEquals(" code-1 ", store.read());
    }
}
